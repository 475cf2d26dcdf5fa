/*
 * Stand-in for the GCM client library and the push service behind it, which no registry serves
 * and which are not rebuilt here. register() plays the service on this device: it makes and keeps
 * a registration id and answers with the REGISTRATION broadcast, as the service would.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	public static void checkDevice(Context context) {
		// Checks only the API level. The library's checkDevice also throws when the Google
		// services framework package is missing.
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API level 8 or higher");
		}
	}

	/**
	 * The app must have a receiver for the REGISTRATION broadcast.
	 */
	public static void checkManifest(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + ACTION_REGISTRATION + " in " + context.getPackageName());
		}
	}

	public static String getRegistrationId(Context context) {
		// Unlike the library, this never clears the stored id when the app's version changes.
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	/**
	 * Answers SERVICE_NOT_AVAILABLE with no network and INVALID_SENDER for a sender id that is not
	 * a project number; else registers this app for the senders.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION);
		NetworkInfo network = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		String senders = TextUtils.join(",", senderIds);
		if (network == null || !network.isConnected()) {
			intent.putExtra("error", "SERVICE_NOT_AVAILABLE");
		} else if (senders.isEmpty() || !TextUtils.isDigitsOnly(senders.replace(",", ""))) {
			intent.putExtra("error", "INVALID_SENDER");
		} else {
			String registrationId = senders + ":" + UUID.randomUUID();
			preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
			intent.putExtra("registration_id", registrationId);
		}
		send(context, intent);
	}

	public static void unregister(Context context) {
		preferences(context).edit().remove(REGISTRATION_ID).commit();
		send(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
	}

	private static void send(Context context, Intent intent) {
		context.sendBroadcast(intent.addCategory(context.getPackageName()).setPackage(context.getPackageName()));
	}

	public static void onDestroy(Context context) {
	}
}
