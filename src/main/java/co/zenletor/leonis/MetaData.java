/*
 * Reads typed values from the manifest's meta-data Bundle on every call. It falls back to an empty
 * Bundle, so each getter returns Bundle's default instead of failing.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from its manifest. An absent key, or a manifest that cannot be
 * read, gives false, null, 0 or 0.
 */
public class MetaData {

	private static Bundle getMetaData(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			// An application whose manifest has no meta-data entries gets a null metaData here.
			return (metaData != null)?metaData:new Bundle();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return new Bundle();
		}
	}

	public static boolean getMetaBoolean(Context context, String name) {
		return getMetaData(context).getBoolean(name);
	}

	public static String getMetaString(Context context, String name) {
		return getMetaData(context).getString(name);
	}

	public static int getMetaInt(Context context, String name) {
		return getMetaData(context).getInt(name);
	}

	public static float getMetaFloat(Context context, String name) {
		return getMetaData(context).getFloat(name);
	}
}
