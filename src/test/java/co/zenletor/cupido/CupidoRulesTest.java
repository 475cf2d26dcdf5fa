/*
 * Checks the rules CupidoKit relies on, using the loopback API server and the app's SQLite
 * database. The areas covered are schema upgrades, notification queries, which of two copies of a
 * row is kept, the request queue, push filtering, the image cache and status codes. Tests that
 * need server data first register the device with call(app::deviceRegist). Several tests then
 * repeat a query after online(false) and expect the answer the server gave.
 */
package co.zenletor.cupido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import co.zenletor.cupido.CupidoKit.CupidoKitStatusCode;

/** The rules and error paths that the jobs rest on. */
public class CupidoRulesTest extends CupidoHarness {

	@Test
	public void olderDatabasesAreUpgradedKeepingTheirRows() {
		for (int version = 3; version <= 4; version++) {
			// The helper is closed first so the file can be deleted and rebuilt by hand. The
			// asserts expect its next use, getId below, to upgrade the file from the version set
			// here to 5.
			CupidoKit.dbHelper.close();
			File file = app.getDatabasePath("cupido.db");
			SQLiteDatabase.deleteDatabase(file);
			SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
			// The old schema names the column attatchments. The attachment id asserted below
			// expects that column's JSON to survive the upgrade.
			old.execSQL(CupidoNotification.createTableSQL.replace("attachments", "attatchments"));
			old.execSQL(CupidoIcon.createTableSQL);
			old.execSQL(CupidoQueue.createTableSQL);
			// Only version 4 already has the objective table, so the expected objective count is
			// version - 3. That is 0 for version 3, whose table must start empty, and 1 for
			// version 4, whose row 7 must be kept.
			if (version == 4) {
				old.execSQL(CupidoObjective.createTableSQL);
				old.execSQL("INSERT INTO CupidoObjective(id, notification_id, title) VALUES (7, 1, 'kept')");
			}
			old.execSQL("INSERT INTO CupidoNotification(id, title, attatchments) VALUES (1, 'old', '[{\"id\":5}]')");
			old.setVersion(version);
			old.close();
			CupidoNotification kept = CupidoKit.dbHelper.getId(CupidoNotification.class, 1);
			assertEquals("old", kept.getTitle());
			assertEquals(5, kept.getAttachmentsList().get(0).getId());
			assertEquals(version - 3, CupidoKit.dbHelper.count(CupidoObjective.class, null, null));
			assertEquals(5, CupidoKit.dbHelper.getReadableDatabase().getVersion());
		}
	}

	/**
	 * Keeps the ids in the order notifications() delivered them, so the asserts check order as
	 * well as membership.
	 */
	private int[] ids(Bundle params) {
		List<CupidoNotification> list = call(l -> app.notifications(params, l)).get("notifications");
		return list.stream().mapToInt(CupidoNotification::getId).toArray();
	}

	@Test
	public void notificationQueriesFollowIdsOffsetLimitAndUpdatedAtFrom() {
		call(app::deviceRegist);
		assertArrayEquals(new int[] { 1, 2, 3 }, ids(null));
		Bundle page = new Bundle();
		page.putInt("offset", 1);
		page.putInt("limit", 1);
		// The server skips offset visible rows before it takes limit rows. Offset 1 drops id 1,
		// and limit 1 keeps only id 2.
		assertArrayEquals(new int[] { 2 }, ids(page));
		// The server keeps only rows whose updated_at string sorts after the bound, so row 1 is
		// dated at or before it.
		assertArrayEquals(new int[] { 2, 3 }, ids(bundle("updated_at_from", "2026-08-02 10:00:00")));
		// From here the same queries are asked offline, and the asserts expect the answers the
		// server gave above.
		online(false);
		assertArrayEquals(new int[] { 2 }, ids(page));
		assertArrayEquals(new int[] { 3 }, ids(bundle("ids", "3")));
		assertArrayEquals(new int[] { 1, 3 }, ids(bundle("ids", "1,3")));
		Bundle skip = new Bundle();
		skip.putInt("offset", 1);
		// An offset without a limit returns every row after the skipped one.
		assertArrayEquals(new int[] { 2, 3 }, ids(skip));
		assertArrayEquals(new int[] { 2, 3 }, ids(bundle("updated_at_from", "2026-08-02 10:00:00")));
		Bundle both = bundle("ids", "1");
		both.putString("updated_at_from", "2026-08-02 10:00:00");
		// The filters combine: id 1 is the only row asked for and it is not newer than the bound,
		// so nothing is left.
		assertArrayEquals(new int[0], ids(both));
	}

	@Test
	public void aStoredRowIsReplacedOnlyByANewerOne() {
		call(app::deviceRegist);
		// Row 1 is dated 2027 and row 2 is dated 2020. The asserts expect the server's copy to
		// replace only the older row.
		for (String[] row : new String[][] { { "1", "mine", "2027-01-01 00:00:00" }, { "2", "stale", "2020-01-01 00:00:00" } }) {
			ContentValues values = new ContentValues();
			values.put("id", row[0]);
			values.put("title", row[1]);
			values.put("updated_at", row[2]);
			CupidoKit.dbHelper.insert(CupidoNotification.class, values);
		}
		List<CupidoNotification> list = call(l -> app.notifications(null, l)).get("notifications");
		assertEquals("mine", list.get(0).getTitle());
		assertEquals("Summer sale", list.get(1).getTitle());
		// The replacement is checked in the database too, not only in the returned list.
		assertEquals("Summer sale", CupidoKit.dbHelper.getId(CupidoNotification.class, 2).getTitle());
	}

	@Test
	public void theQueueKeepsARequestThatGetsNoAnswer() {
		call(app::deviceRegist);
		// Offline, the response cannot be sent, and the replay below expects it to wait in the
		// queue.
		online(false);
		call(l -> CupidoNotification.responseType(1, bundle("response_type", "open"), l));
		online(true);
		// Nothing listens on loopback port 1, so the replayed request cannot connect. The entry
		// must stay queued, and no done result may be set.
		CupidoKit.SERVER_HOST = "localhost:1";
		Result replay = call(app::queueRequest);
		assertNull(replay.done);
		assertEquals(1, app.queueCount());
	}

	@Test
	public void aPushWithoutCupidoIsIgnored() {
		// The GCM receiver hands this broadcast to GCMIntentService. Its extras are only a message
		// and a notification_id, and the asserts expect neither a notification nor an activity to
		// come of it.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "not ours").putExtra("notification_id", "2"));
		GCMIntentService service = deliver();
		// An IntentService stops itself after its last intent, so waiting for the stop means the
		// message was handled before the checks run.
		await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(0, shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aCachedImageIsNotFetchedAgain() throws Exception {
		call(app::deviceRegist);
		CupidoIcon icon = call(l -> app.icon(2, l)).get("icon");
		// The first load caches the 32-pixel square the server draws for the plain image, leaving
		// exactly one file in the cache directory.
		load(icon, false);
		File small = app.getCacheDir().listFiles()[0];
		load(icon, true);
		for (File file : app.getCacheDir().listFiles()) {
			// The 64-pixel @2x file is copied over the small one. A width of 64 can then only come
			// from the cache, because the server would answer with 32 pixels.
			if (!file.equals(small)) Files.copy(file.toPath(), small.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		assertEquals(64, load(icon, false).getWidth());
	}

	@Test
	public void statusCodesMapToTheirConstants() throws Exception {
		CupidoKitStatusCode any = CupidoKitStatusCode.CupidoKitStatusSuccess;
		for (CupidoKitStatusCode code : CupidoKitStatusCode.values()) {
			// fromInt is called on an arbitrary constant. Every code must round-trip through
			// toInt, both directly and inside an API status object.
			assertSame(code, any.fromInt(code.toInt()));
			assertSame(code, app.StatusCodeFromApiResult(new JSONObject().put("status", new JSONObject().put("code", code.toInt()))));
		}
		// A number with no constant maps to UnknownError.
		assertSame(CupidoKitStatusCode.CupidoKitStatusUnknownError, any.fromInt(123));
		assertSame(CupidoKitStatusCode.CupidoKitStatusServerResponseError, app.StatusCodeFromApiResult(null));
		assertSame(CupidoKitStatusCode.CupidoKitStatusLocalLibraryError, app.StatusCodeFromApiResult(new JSONObject()));
		assertSame(CupidoKitStatusCode.CupidoKitStatusLocalLibraryError, app.StatusCodeFromStatusInfo(new JSONObject()));
	}
}
