/*
 * Stand-in for the maker's sign-in platform, which is not rebuilt here. No platform account exists
 * on this machine, so it is never initialized and CupidoKit takes its settings from the manifest.
 */
package co.zenletor.platform;

import org.json.JSONObject;

public class Leonis {

	private static final Leonis instance = new Leonis();

	public static Leonis getInstance() {
		return instance;
	}

	public boolean isInitialized() {
		return false;
	}

	public String getApplicationKey() {
		return null;
	}

	public JSONObject getServerAppInfo(String name) {
		return null;
	}

	public String uid() {
		return null;
	}

	public String getAuthenticationToken() {
		return null;
	}
}
