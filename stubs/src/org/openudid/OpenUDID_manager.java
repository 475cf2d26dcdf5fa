/*
 * Stand-in for the OpenUDID library, which no registry serves: a random id made once for this app
 * on this device and kept in its preferences, so it stays the same across runs.
 */
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static String openUDID = null;

	/**
	 * Here sync sets the id before returning, unlike OpenUDID, which asks other apps and finishes
	 * later.
	 */
	public static void sync(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
		openUDID = preferences.getString("openudid", null);
		if (openUDID == null) {
			openUDID = Long.toHexString(new SecureRandom().nextLong());
			preferences.edit().putString("openudid", openUDID).commit();
		}
	}

	public static boolean isInitialized() {
		return openUDID != null;
	}

	public static String getOpenUDID() {
		return openUDID;
	}
}
