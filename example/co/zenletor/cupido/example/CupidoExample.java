/*
 * The start: Robolectric plays the Android host (CupidoHarness starts the stand-in server of
 * stubs/server, hands broadcasts to GCMReceiver and runs the services it starts, as Android
 * would), and this class uses the library as an app does, printing each result as it comes.
 * Run it with: mvn -B test -Pexample
 */
package co.zenletor.cupido.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import co.zenletor.cupido.CupidoHarness;
import co.zenletor.cupido.CupidoKit;
import co.zenletor.cupido.CupidoNotification;
import co.zenletor.cupido.CupidoStatus;
import co.zenletor.cupido.DialogActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CupidoExample extends CupidoHarness {

	/**
	 * Set true by whichever listener answers, and cleared by print; await polls it, so each wait
	 * covers the calls made after the latest print.
	 */
	private volatile boolean answered;

	/**
	 * Builds a listener that prints the result under the label what. It clears answered first, and
	 * runs as an argument before the call it listens to starts.
	 */
	private CupidoKit.CupidoListener print(String what) {
		answered = false;
		return new CupidoKit.CupidoListener() {
			public void onDone(Map<String, Object> bundle) {
				CupidoStatus status = (CupidoStatus)bundle.get("status");
				System.out.println(what + ": status " + status.getCode() + " " + status.getMessage());
				// When the bundle holds a notifications list, each entry is printed with its id,
				// title and unread flag.
				if (bundle.containsKey("notifications")) {
					for (CupidoNotification n : (List<CupidoNotification>)bundle.get("notifications")) {
						System.out.println("  notification " + n.getId() + " \"" + n.getTitle() + "\" unread " + n.isUnread());
					}
				}
				answered = true;
			}

			public void onFail(String error_code) {
				System.out.println(what + ": failed " + error_code);
				answered = true;
			}
		};
	}

	@Test
	public void run() {
		// app is the CupidoKit application Robolectric built from the manifest, so its settings
		// are already read.
		System.out.println("CupidoKit " + app.getVersion() + " started by the host, GCM sender " + app.getGcmSenderID()
				+ ", uid " + app.getCurrentUID());

		// All three callbacks end the wait, so a failed registration still lets the run go on.
		app.gcmRegister(new CupidoKit.GCMRegisterListener() {
			public void onRegistered(String registrationId) { System.out.println("GCM registered: " + registrationId); answered = true; }
			public void onError(String errorId) { System.out.println("GCM error: " + errorId); answered = true; }
			public void onRecoverableError(String errorId) { System.out.println("GCM error: " + errorId); answered = true; }
		});
		// deliver hands the broadcasts and services the registration produced to the app, as
		// Android would, before the wait begins.
		deliver();
		await(() -> answered);

		app.deviceRegist(print("deviceRegist"));
		System.out.println("authentication token: " + app.getAuthenticationToken());

		app.notifications(null, print("notifications"));
		await(() -> answered);

		// A push message as GCM brings it: cupido marks it for the library, and notification_id
		// becomes the id of the system notification read below.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("cupido", "1").putExtra("message", "Everything 20% off this week.").putExtra("notification_id", "2"));
		deliver();
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The test waits until the notification manager holds exactly one notification.
		await(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getNotification(2);
		System.out.println("system notification 2: " + notification.extras.getString(Notification.EXTRA_TITLE) + " - "
				+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));

		// A one-element array, so the lambda in await can hand the started intent out.
		Intent[] dialog = new Intent[1];
		await(() -> (dialog[0] = shadowOf(app).getNextStartedActivity()) != null);
		// Building and setting up DialogActivity from that intent shows the alert whose OK button
		// is clicked next.
		DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, dialog[0]).setup().get();
		System.out.println("dialog shown: " + dialog[0].getStringExtra("title") + " - " + dialog[0].getStringExtra("message"));
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted on the main looper before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		System.out.println("OK opened " + opened.getComponent().getClassName() + " with response_type "
				+ opened.getStringExtra("response_type") + " and id " + opened.getIntExtra("id", 0));
	}
}
