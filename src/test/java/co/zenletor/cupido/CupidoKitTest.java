package co.zenletor.cupido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job of the library, each from its start as an app runs it. */
public class CupidoKitTest extends CupidoHarness {

	@Test
	public void startReadsTheManifestAndOpensTheDatabase() {
		// These values come from the test manifest's meta-data, read when the application started.
		assertTrue(CupidoKit.DEBUG);
		assertEquals("123456789012", app.getGcmSenderID());
		assertEquals("android.app.Activity", CupidoKit.NOTIFICATION_ACTIVITY_NAME);
		assertEquals("cupido_alert", CupidoKit.ALERT_ICON_RESOURCE_NAME);
		assertEquals("http://localhost:8780/api/1.0", app.getServerURL());
		assertEquals("cupido-sample-app-key", CupidoKit.APPLICATION_KEY);
		assertNotNull(CupidoKit.cacheImage);
		// The database is created at schema version 5 as cupido.db under the app's database dir.
		assertEquals(5, CupidoKit.dbHelper.getReadableDatabase().getVersion());
		assertEquals(app.getDatabasePath("cupido.db").getPath(), CupidoKit.dbHelper.getReadableDatabase().getPath());
		// getInstance with a context returns the same object that the no-argument form gives
		// afterwards.
		CupidoKit kit = CupidoKit.getInstance(app);
		assertSame(kit, CupidoKit.getInstance());
		assertEquals(0, kit.queueCount());
	}

	@Test
	public void gcmRegisterReportsTheRegistrationId() {
		List<String> heard = new ArrayList<String>();
		app.gcmRegister(new CupidoKit.GCMRegisterListener() {
			public void onRegistered(String registrationId) { heard.add(registrationId); }
			public void onError(String errorId) { heard.add("error"); }
			public void onRecoverableError(String errorId) { heard.add("recoverable"); }
		});
		deliver();
		// The answer comes only after deliver has run the registration, so the test waits for it.
		await(() -> !heard.isEmpty());
		assertEquals(app.getRegistrationId(), heard.get(0));
		assertTrue(heard.get(0).startsWith("123456789012:"));
	}

	/**
	 * Collects, in order, the status of each onDone and the error text of each onFail.
	 */
	private List<Object> gcmListener() {
		List<Object> heard = new ArrayList<Object>();
		app.setGCMListener(new CupidoKit.GCMListener() {
			public void onDone(String action, Map<String, Object> bundle) { heard.add(bundle.get("status")); }
			public void onFail(String error_code) { heard.add(error_code); }
		});
		return heard;
	}

	@Test
	public void olderGcmRegisterRegistersTheDeviceThenUpdatesIt() {
		List<Object> heard = gcmListener();
		// The string form reports through the GCMListener; this first round registers the device
		// and gets a token.
		app.gcmRegister("123456789012");
		deliver();
		await(() -> heard.size() == 1);
		assertEquals(0, ((CupidoStatus)heard.get(0)).getCode());
		String token = app.getAuthenticationToken();
		assertNotNull(token);
		// A second registration updates the device and leaves the token unchanged.
		app.gcmRegister("123456789012");
		deliver();
		await(() -> heard.size() == 2);
		assertEquals(0, ((CupidoStatus)heard.get(1)).getCode());
		assertEquals(token, app.getAuthenticationToken());
		online(false);
		app.gcmRegister("123456789012");
		// Offline, the failure arrives before gcmRegister returns, so no deliver or wait is
		// needed; the expected text is the library's own message.
		assertEquals("ネットワーク接続できませんでした", heard.get(2));
	}

	@Test
	public void gcmUnregisterAndErrorsReachTheirListeners() {
		List<String> heard = new ArrayList<String>();
		CupidoKit.GCMUnregisterListener unregister = new CupidoKit.GCMUnregisterListener() {
			public void onUnregistered() { heard.add("unregistered"); }
			public void onError(String errorId) { heard.add(errorId); }
			public void onRecoverableError(String errorId) { heard.add(errorId); }
		};
		// A null listener is accepted; only the unregistration below is heard.
		app.gcmRegister((CupidoKit.GCMRegisterListener)null);
		deliver();
		app.gcmUnregister(unregister);
		deliver();
		await(() -> heard.size() == 1);
		assertEquals("unregistered", heard.get(0));
		// Unregistering clears the stored registration id.
		assertEquals("", app.getRegistrationId());

		List<Object> older = gcmListener();
		// The no-argument unregister reports to the GCMListener, and the device is registered
		// first so that it has a token.
		call(app::deviceRegist);
		app.gcmUnregister();
		deliver();
		await(() -> older.size() == 1);
		assertEquals(0, ((CupidoStatus)older.get(0)).getCode());

		// A sender that is not a project number is refused and reaches the GCMListener as onError:
		// followed by the error id.
		app.gcmRegister("not-a-project-number");
		deliver();
		await(() -> older.size() == 2);
		assertEquals("onError:INVALID_SENDER", older.get(1));
		// With the sender id empty, the listener form hears INVALID_SENDER through onError.
		CupidoKit.GCM_SENDER_ID = "";
		CupidoKit.GCMRegisterListener register = new CupidoKit.GCMRegisterListener() {
			public void onRegistered(String registrationId) { heard.add(registrationId); }
			public void onError(String errorId) { heard.add("error " + errorId); }
			public void onRecoverableError(String errorId) { heard.add("recoverable " + errorId); }
		};
		app.gcmRegister(register);
		deliver();
		await(() -> heard.size() == 2);
		assertEquals("error INVALID_SENDER", heard.get(1));
		online(false);
		// Without a network, the same call ends in onRecoverableError.
		app.gcmRegister(register);
		deliver();
		await(() -> heard.size() == 3);
		assertEquals("recoverable SERVICE_NOT_AVAILABLE", heard.get(2));
		// The listener-form calls never reach the GCMListener set earlier.
		assertEquals(2, older.size());
	}

	@Test
	public void deviceCallsKeepTheServerInStep() {
		assertEquals(0, call(app::deviceRegist).code());
		assertNotNull(app.getAuthenticationToken());
		assertEquals(0, call(app::deviceUpdate).code());
		assertEquals(0, call(app::deviceUnregist).code());
		// Nothing answers on port 1, so the Http code stays -1 and onFail receives it as text.
		CupidoKit.SERVER_HOST = "localhost:1";
		assertEquals("-1", call(app::deviceRegist).fail);
		assertEquals("-1", call(app::deviceUpdate).fail);
		CupidoKit.SERVER_HOST = "localhost:8780/images/icons/1.png?"; // a 200 answer whose body is a picture
		// When the answer is not readable JSON, onFail receives the HTTP status as text.
		assertEquals("200", call(app::deviceRegist).fail);
	}

	@Test
	public void status400Or420ClearsTheToken() {
		call(app::deviceRegist);
		// After unregistering, the stored token is no longer known to the server, which answers
		// 420, and the token is dropped.
		call(app::deviceUnregist);
		assertEquals(420, call(app::getTimezone).code());
		assertNull(app.getAuthenticationToken());
		// A token the server never issued gets 400 and is dropped the same way.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CupidoAuthToken", "unknown").commit();
		assertEquals(400, call(app::getTimezone).code());
		assertNull(app.getAuthenticationToken());
	}

	@Test
	public void timezoneIsSetAndRead() {
		call(app::deviceRegist);
		// setTimezone takes its value from a Bundle under the timezone key.
		assertEquals(0, call(l -> app.setTimezone(bundle("timezone", "Asia/Tokyo"), l)).code());
		assertEquals("Asia/Tokyo", call(app::getTimezone).get("timezone"));
	}

	@Test
	public void categoriesCacheTheirIcons() {
		call(app::deviceRegist);
		// An icon row with only an id and no updated_at is stored before the categories are
		// fetched.
		ContentValues undated = new ContentValues();
		undated.put("id", 2);
		CupidoKit.dbHelper.insert(CupidoIcon.class, undated);
		List<CupidoCategory> categories = call(l -> app.categories(null, l)).get("categories");
		assertEquals(2, categories.size());
		assertEquals(2, categories.get(1).getIcon_id());
		// Fetching the categories fills in that icon's updated_at.
		assertNotNull(CupidoKit.dbHelper.getId(CupidoIcon.class, 2).getUpdated_at());
		CupidoCategory category = call(l -> app.category(1, l)).get("category");
		assertEquals("News", category.getTitle());
		Result missing = call(l -> app.category(99, l));
		// An unknown id answers status 100, and the bundle carries no category.
		assertEquals(100, missing.code());
		assertFalse(missing.done.containsKey("category"));
	}

	@Test
	public void notificationsAreFetchedStoredAndReadOffline() {
		call(app::deviceRegist);
		List<CupidoNotification> list = call(l -> app.notifications(null, l)).get("notifications");
		assertEquals(3, list.size());
		// Entries in the list carry no detail; the single fetch below does.
		assertFalse(list.get(1).hasDetail());
		CupidoNotification detail = call(l -> app.notification(2, l)).get("notification");
		assertTrue(detail.getConversion().contains("SUMMER20"));
		assertEquals("Sale", detail.getCategoriesList().get(1).getTitle());
		List<CupidoAttachment> attachments = detail.getAttachmentsList();
		assertEquals(2, attachments.get(1).getId());
		assertTrue(attachments.get(1).getUrl().endsWith("/images/attachments/2.png"));
		// Offline, both the list and the detail are read back from the database with the same
		// content.
		online(false);
		assertEquals(3, call(l -> app.notifications(null, l)).<List<?>>get("notifications").size());
		CupidoNotification stored = call(l -> app.notification(2, l)).get("notification");
		assertEquals(detail.getConversion(), stored.getConversion());
		assertEquals(2, stored.getAttachmentsList().size());
	}

	@Test
	public void responseTypeOpensDeletesAndQueuesOffline() {
		call(app::deviceRegist);
		call(l -> app.notifications(null, l));
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A system notification with id 2 is posted by hand, so the open response can be seen to
		// cancel it.
		manager.notify(2, new Notification());
		assertEquals(0, call(l -> CupidoNotification.responseType(2, bundle("response_type", "open"), l)).code());
		assertEquals(0, shadowOf(manager).size());
		// Opening also marks the stored notification as read.
		assertFalse(call(l -> app.notification(2, l)).<CupidoNotification>get("notification").isUnread());
		assertEquals(0, call(l -> CupidoNotification.responseType(3, bundle("response_type", "delete"), l)).code());
		// Deleting removes the row, and the next list from the server is one entry shorter.
		assertNull(CupidoKit.dbHelper.getId(CupidoNotification.class, 3));
		assertEquals(2, call(l -> app.notifications(null, l)).<List<?>>get("notifications").size());
		online(false);
		// Offline, the response is queued and is still reported as status 0 with the library's
		// success message.
		Result queued = call(l -> CupidoNotification.responseType(1, bundle("response_type", "open"), l));
		assertEquals(0, queued.code());
		assertEquals("成功", ((CupidoStatus)queued.get("status")).getMessage());
		assertEquals(1, app.queueCount());
	}

	@Test
	public void objectivesAreFetchedAndReadOffline() {
		call(app::deviceRegist);
		CupidoNotification notification = call(l -> app.notification(2, l)).get("notification");
		List<CupidoObjective> objectives = call(notification::objectives).get("objectives");
		assertEquals(2, objectives.size());
		assertEquals(2, objectives.get(0).getNotificationId());
		online(false);
		Result stored = call(notification::objectives);
		// The stored answer has no status key, which marks a database read rather than a server
		// answer.
		assertNull(stored.get("status"));
		assertEquals("Sandals", stored.<List<CupidoObjective>>get("objectives").get(1).getProductName());
	}

	@Test
	public void iconsAreFetchedAndTheirImagesLoaded() {
		call(app::deviceRegist);
		assertEquals(3, call(app::icons).<List<?>>get("icons").size());
		CupidoIcon icon = call(l -> app.icon(1, l)).get("icon");
		// Icon 1's plain picture is 32 pixels wide and its x2 picture is 64.
		assertEquals(32, load(icon, false).getWidth());
		assertEquals(64, load(icon, true).getWidth());
		online(false);
		assertEquals(3, call(app::icons).<List<?>>get("icons").size());
		CupidoIcon noImage = call(l -> app.icon(3, l)).get("icon");
		// Icon 3 has no image URL, and loading it still answers, with a null bitmap.
		assertNull(noImage.getImage());
		assertNull(load(noImage, false));
		// The picture cached earlier still loads with the network gone.
		assertEquals(32, load(icon, false).getWidth());
	}

	@Test
	public void queuedRequestsAreReplayed() {
		call(app::deviceRegist);
		online(false);
		call(l -> CupidoNotification.responseType(1, bundle("response_type", "open"), l));
		// getQueues lists the queued requests, and getQueue reads one back by its _id.
		List<CupidoQueue> queues = call(app::getQueues).get("queues");
		CupidoQueue queue = call(l -> app.getQueue(queues.get(0).get_id(), l)).get("queue");
		assertEquals("notifications/1", queue.getApi());
		assertEquals("POST", queue.getMethod());
		online(true);
		// Replaying the queue empties it, and the server then has notification 1 as read.
		call(app::queueRequest);
		assertEquals(0, app.queueCount());
		assertFalse(call(l -> app.notification(1, l)).<CupidoNotification>get("notification").isUnread());
	}

	@Test
	public void pushMessageShowsANotificationAndTheDialog() {
		// A push broadcast as GCM delivers it: cupido marks it for the library, and
		// notification_id becomes the id of the system notification.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("cupido", "1").putExtra("message", "Summer sale").putExtra("notification_id", "2"));
		deliver();
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(manager).size() == 1);
		Notification notification = shadowOf(manager).getNotification(2);
		// The small icon is the drawable named by the manifest's alert icon setting.
		assertEquals(app.getResources().getIdentifier("cupido_alert", "drawable", app.getPackageName()), notification.icon);
		assertEquals("Cupido", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent content = shadowOf(notification.contentIntent).getSavedIntent();
		// Tapping the notification opens the manifest's notification activity with response_type
		// open and the notification's id.
		assertEquals(Activity.class.getName(), content.getComponent().getClassName());
		assertEquals("open", content.getStringExtra("response_type"));
		assertEquals(2, content.getIntExtra("id", 0));

		Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		Intent dialog = started[0];
		assertEquals(DialogActivity.class.getName(), dialog.getComponent().getClassName());
		Activity ok = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(ok).getNextStartedActivity();
		assertEquals(Activity.class.getName(), opened.getComponent().getClassName());
		assertEquals(2, opened.getIntExtra("id", 0));
		assertTrue(ok.isFinishing());
		Activity no = Robolectric.buildActivity(DialogActivity.class, dialog).setup().get();
		((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(no).getNextStartedActivity());
		assertTrue(no.isFinishing());
	}

	@Test
	public void resetClearsTokenAndContentAndTerminateReleases() throws IOException {
		call(app::deviceRegist);
		CupidoIcon icon = call(l -> app.icon(1, l)).get("icon");
		load(icon, false);
		// After the load, the only file in the cache dir is the icon's picture.
		File cached = app.getCacheDir().listFiles()[0];
		File twin = new File(app.getCacheDir(), "twin");
		// A second, unrelated file with the same modification time is added; after resetAll both
		// files are gone.
		assertTrue(twin.createNewFile() && twin.setLastModified(cached.lastModified()));
		// resetAll drops the token, the cache files and the stored icons.
		app.resetAll();
		assertNull(app.getAuthenticationToken());
		assertEquals(0, app.getCacheDir().listFiles().length);
		assertEquals(0, CupidoKit.dbHelper.count(CupidoIcon.class, null, null));
		// The library works again after a reset: a fresh registration stores the icon anew.
		call(app::deviceRegist);
		call(l -> app.icon(1, l));
		assertEquals(1, CupidoKit.dbHelper.count(CupidoIcon.class, null, null));
		CupidoKit before = CupidoKit.getInstance();
		SQLiteDatabase database = CupidoKit.dbHelper.getReadableDatabase();
		// onTerminate closes the database and releases the instance, so getInstance builds a new
		// one.
		app.onTerminate();
		assertFalse(database.isOpen());
		assertNotSame(before, CupidoKit.getInstance());
	}

	@Test
	public void identityIsPaddedAndStable() {
		app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().putString("openudid", "abc").commit();
		// The stored id is left-padded with zeros to 16 characters: abc becomes 13 zeros followed
		// by abc.
		assertEquals("0000000000000abc", app.getCurrentUID());
		assertEquals("2.1.0", app.getVersion());
	}
}
