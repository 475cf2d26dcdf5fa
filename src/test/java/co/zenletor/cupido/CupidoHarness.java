package co.zenletor.cupido;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ApiServer;

/** The app as Robolectric builds it from the manifest, the stand-in server, and the waits between. */
@RunWith(RobolectricTestRunner.class)
public abstract class CupidoHarness {
	protected CupidoKit app;
	/**
	 * The network the test began with, kept so that online(true) can restore it after
	 * online(false).
	 */
	private NetworkInfo network;

	@BeforeClass
	public static void startServer() throws Exception {
		ApiServer.start(8780);
	}

	@Before
	public void setUp() {
		// The application is a CupidoKit because the manifest names it, and Robolectric builds it
		// before each test.
		app = (CupidoKit)RuntimeEnvironment.getApplication();
	}

	/** CupidoKit's statics outlive a test: the next test's app must start from none. */
	@After
	public void tearDown() throws Exception {
		// Closing before the field is nulled lets the next test's app open its own helper on the
		// same file.
		if (CupidoKit.dbHelper != null) CupidoKit.dbHelper.close();
		CupidoKit.dbHelper = null;
		CupidoKit.gcmListener = null;
		CupidoKit.gcmRegistListener = null;
		CupidoKit.gcmUnregisterListener = null;
		// context and instance are private, so they are cleared by reflection; otherwise
		// getInstance would hand the next test the old app.
		for (String name : new String[] { "context", "instance" }) {
			Field field = CupidoKit.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	protected static void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Answers are posted to the main looper, which Robolectric runs only when idled;
			// without this step the condition would not turn true.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives pool threads that are doing HTTP time to post their
				// answers.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Records whichever callback fires. done stays null after onFail, so get and code are meant
	 * only for calls that succeeded.
	 */
	static class Result implements CupidoKit.CupidoListener {
		Map<String, Object> done;
		String fail;
		/**
		 * Written by the callback and polled by the condition in await.
		 */
		volatile boolean finished;

		public void onDone(Map<String, Object> bundle) {
			done = bundle;
			finished = true;
		}

		public void onFail(String error_code) {
			fail = error_code;
			finished = true;
		}

		@SuppressWarnings("unchecked")
		<T> T get(String key) {
			return (T)done.get(key);
		}

		int code() {
			return ((CupidoStatus)done.get("status")).getCode();
		}
	}

	/**
	 * Starts the call with a fresh Result and returns only once it has answered, or fails the test
	 * after ten seconds.
	 */
	protected static Result call(Consumer<CupidoKit.CupidoListener> call) {
		Result result = new Result();
		call.accept(result);
		await(() -> result.finished);
		return result;
	}

	/** Loads the icon's picture, or its x2 picture, through the image cache and waits for it. */
	protected static Bitmap load(CupidoIcon icon, boolean x2) {
		// One-element arrays let the lambdas hand their results out.
		Bitmap[] got = new Bitmap[1];
		boolean[] done = new boolean[1];
		if (x2) icon.getImagex2Listener(null, (view, bitmap) -> { got[0] = bitmap; done[0] = true; });
		else icon.getImageListener(null, (view, bitmap) -> { got[0] = bitmap; done[0] = true; });
		await(() -> done[0]);
		return got[0];
	}

	/** Hands the sent broadcasts to GCMReceiver and runs each service that it starts, as Android would. */
	protected GCMIntentService deliver() {
		// Idling first delivers pending broadcasts to GCMReceiver, which starts the service
		// intents collected below.
		shadowOf(Looper.getMainLooper()).idle();
		GCMIntentService service = null;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// Each started service is created and run once; only the last one is returned.
			service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get();
		}
		return service;
	}

	/** Takes the network away, or gives back the one the test started with. */
	protected void online(boolean connected) {
		ConnectivityManager manager = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Captured only on the first call, so later calls restore the original network rather than
		// null.
		if (network == null) network = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(connected ? network : null);
	}

	protected static Bundle bundle(String key, String value) {
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		return bundle;
	}
}
