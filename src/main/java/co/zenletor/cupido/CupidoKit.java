/*
 * Android Application subclass that keeps the kit's configuration, an SQLite helper, an image
 * cache and an HTTP client in static fields, and wraps a remote JSON API and GCM push
 * registration. init reads manifest metadata, or Leonis server info, into those fields, opens
 * "cupido.db" at schema version 5 and then runs the GCM checks; the API methods read dbHelper and
 * httpObject, so init must have run first. Device calls block on apiSync, while content calls go
 * through api's jdeferred promise. Both kinds parse the JSON "status" and pass a result map to a
 * CupidoListener. Notifications and icons are cached by id in the local database, which the kit
 * reads instead of the server when no network is detected. The auth token is kept in default
 * SharedPreferences, and api clears it when the server answers with code 400 or 420.
 */
package co.zenletor.cupido;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import co.zenletor.leonis.DB;
import co.zenletor.leonis.Http;
import co.zenletor.leonis.Image;
import co.zenletor.leonis.MetaData;
import co.zenletor.platform.Leonis;

import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

public class CupidoKit extends Application {

	/**
	 * Codes carried in the server's JSON "status.code" field, plus negative codes for local
	 * failures; the two StatusCode helpers below produce -200 and -1024 themselves.
	 */
	public enum CupidoKitStatusCode {
		CupidoKitStatusSuccess(0),
		CupidoKitStatusNotFound(100),
		CupidoKitStatusInvalidParameter(300),
		CupidoKitStatusAuthenticationFailed(400),
		CupidoKitStatusUserNotFound(420),
		CupidoKitStatusServerError(500),
		CupidoKitStatusNotModified(800),
		CupidoKitStatusPleaseRetry(950),
		CupidoKitStatusUnknownError(999),
		CupidoKitStatusLocalDatabaseError(-100),
		CupidoKitStatusServerResponseError(-200),
		CupidoKitStatusImplementError(-256),
		CupidoKitStatusLocalLibraryError(-1024);

		private final int value;

		CupidoKitStatusCode(int value) {
			this.value = value;
		}

		public int toInt() {
			return this.value;
		}

        /**
         * Linear search over values(). A number with no matching constant, for example 123, maps
         * to CupidoKitStatusUnknownError (999). The method is not static, so a caller needs some
         * constant to call it on, as StatusCodeFromStatusInfo does with its default value.
         */
        public CupidoKitStatusCode fromInt(int value) {
            for(CupidoKitStatusCode code : CupidoKitStatusCode.values()) if(code.value == value) return code;
            return CupidoKitStatusUnknownError;
        }
	}

	/**
	 * setServerInfo overwrites these connection settings, and getServerURL joins protocol, host
	 * and version into the API base. The defaults apply only until that happens.
	 */
	private static String SERVER_PROTOCOL = "https";
	protected static String SERVER_HOST = "";
	private static String SERVER_VERSION = "1.0";
	protected static String APPLICATION_KEY = "";
	private static String VERSION = "2.1.0";

	/**
	 * Singleton built lazily by getInstance and cleared by onTerminate. Configuration, helpers and
	 * listeners are static, so the object Android creates and this singleton share them.
	 */
	private static CupidoKit instance = null;
	/**
	 * Shared by every instance. It is set by the protected constructor, init(Context) or onCreate,
	 * and read by init, the preference helpers and every GCMRegistrar call, so it must be set
	 * before any of those run.
	 */
	private static Context context = null;
	/**
	 * Replaced by setServerDate each time a response carries a Date header, and cancelled in
	 * onDestroy.
	 */
	private static Timer timerServerDate = null;
	protected static String GCM_SENDER_ID = "";
	protected static String NOTIFICATION_ACTIVITY_NAME;
	protected static int ALERT_ICON_RESOURCE_ID;
	protected static String ALERT_ICON_RESOURCE_NAME;
	/**
	 * Built once by init and kept while the field is non-null. Every cache and queue method
	 * dereferences it directly.
	 */
	protected static DB dbHelper = null;
	protected static Image cacheImage = null;
	private static Http httpObject = null;
	public static boolean DEBUG = false;

	/**
	 * Preference key for the server-issued token. resetToken clears the same literal key.
	 */
	private final String CUPIDO_AUTH_TOKEN = "CupidoAuthToken";
	/**
	 * gcmRegistListener and gcmUnregisterListener hold one-shot wrappers that gcmRegister and
	 * gcmUnregister install; each wrapper sets its own field back to null after its first
	 * callback.
	 */
	protected static GCMListener gcmListener = null;
	protected static GCMRegisterListener gcmRegistListener = null;
	protected static GCMUnregisterListener gcmUnregisterListener = null;

	/**
	 * Stores the context in the shared static field only. Nothing else is initialised until
	 * onCreate or init runs.
	 */
	protected CupidoKit(Context _context) {
		context = _context;
	}
    /**
     * Used by Android and by getInstance. It leaves context untouched, so onCreate or
     * init(Context) has to supply it.
     */
    public CupidoKit() {
	}
    /**
     * Creates a bare object without calling init. It works only after onCreate or init(Context)
     * has filled the static configuration.
     */
    public static CupidoKit getInstance() {
		if(CupidoKit.instance == null) {
			CupidoKit.instance = new CupidoKit();
		}
		return instance;
	}
    /**
     * @deprecated
     */
    @Deprecated
    public static CupidoKit getInstance(Context applicationContext) {
		// Only the first call initialises. Later calls ignore the given context and return the
		// existing instance.
		if(CupidoKit.instance == null) {
			instance = getInstance();
			instance.init(applicationContext);
		}
		return instance;
	}

    /**
     * A context set earlier, by the protected constructor or by init(Context), is kept rather than
     * replaced by the application context.
     */
    public void onCreate() {
		if(context == null) context = getApplicationContext();
		init();
	}
	/**
	 * Releases GCM, the timer and the helpers before dropping the singleton, so the next
	 * getInstance builds a fresh, uninitialised object.
	 */
	public void onTerminate() {
		onDestroy();
		instance = null;
	}
	/**
	 * Overwrites the shared context on every call and then reruns the whole setup.
	 */
	public void init(Context applicationContext) {
		context = applicationContext;
		init();
	}
	/**
	 * Order matters. Context must already be set because every metadata read uses it, and
	 * setServerInfo runs before any request can be built. The database helper is built only when
	 * absent, so a repeated init keeps the open helper but still reapplies the debug flag.
	 */
	private void init() {
		// Debug mode
		CupidoKit.DEBUG = MetaData.getMetaBoolean(CupidoKit.context, "CUPIDO_DEBUG");

		// Get GCM Sender ID
		CupidoKit.GCM_SENDER_ID = MetaData.getMetaString(CupidoKit.context, "CUPIDO_GCM_SENDER_ID");
		// Strips a "project:" prefix, so a value such as "project:12345" becomes "12345" before it
		// is passed to GCMRegistrar.register.
		CupidoKit.GCM_SENDER_ID = CupidoKit.GCM_SENDER_ID.replace("project:", "");

		// Get Notification Activity Name
		CupidoKit.NOTIFICATION_ACTIVITY_NAME = MetaData.getMetaString(CupidoKit.context, "CUPIDO_NOTIFICATION_ACTIVITY_NAME");

		// Get Alert Icon Resource ID
		CupidoKit.ALERT_ICON_RESOURCE_ID = MetaData.getMetaInt(CupidoKit.context, "ALERT_ICON_RESOURCE_ID");
		CupidoKit.ALERT_ICON_RESOURCE_NAME = MetaData.getMetaString(CupidoKit.context, "ALERT_ICON_RESOURCE_NAME");

		// Set server info
		setServerInfo();

		// Create Image object
		CupidoKit.cacheImage = Image.getInstance(CupidoKit.context);
 
		//SQLを定義
		List<String> createSQLs = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				// Statements for a fresh database, run in list order by onCreate below. The
				// CupidoObjective table is written inline; the other statements come from their
				// model classes.
				add(CupidoNotification.createTableSQL);
				add(CupidoIcon.createTableSQL);
				add(CupidoQueue.createTableSQL);
				add("CREATE TABLE CupidoObjective (_id integer primary key autoincrement not null, id integer not null, notification_id integer, title text, product_name text, resource_type text, resource_id text, updated_at  text);");
			}
		};
		// Each SparseArray maps a schema version to the statements that bring a database up to
		// that version. onUpgrade walks them in list order.
		List<SparseArray<String[]>> upgradeSQLs = new ArrayList<SparseArray<String[]>>() {
			private static final long serialVersionUID = 1L;
			{
				add(CupidoNotification.upgradeSQLs);
				add(CupidoObjective.upgradeSQLs);
			}
		};
		List<String> dropSQLs = new ArrayList<String>() {
			private static final long serialVersionUID = 1L;
			{
				add(CupidoNotification.dropTableSQL);
				add(CupidoIcon.dropTableSQL);
				add(CupidoQueue.dropTableSQL);
			}
		};
		// Version 5 is the schema version handed to the helper. resetContent deletes this same
		// file and its "-journal" companion by path.
		if(CupidoKit.dbHelper == null) {
			CupidoKit.dbHelper = DB.getInstance(CupidoKit.context, CupidoKit.context.getDatabasePath("cupido.db").getPath(), 5, new DB.DBListener() {
				public void onCreate(SQLiteDatabase db) {
					for(int n=0; n < createSQLs.size(); n++) {
						db.execSQL(createSQLs.get(n));
					}
				}
				// SparseArray keeps its keys in ascending order, so each group's scripts run
				// oldest first. Every script whose key is above oldVersion runs, and newVersion is
				// not consulted. Example: upgrading from 3 with keys {2, 4, 5} runs the scripts
				// for 4 and 5 and skips 2. All CupidoNotification scripts run before any
				// CupidoObjective script, whatever their versions.
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					for(SparseArray<String[]> sqls : upgradeSQLs) {
						for(int n=0; n < sqls.size(); n++) {
							int version = sqls.keyAt(n);
							if(oldVersion < version) {
								String[] sqlArray = sqls.valueAt(n);
								for(String sql : sqlArray) db.execSQL(sql);
							}
						}
					}
				}
			});
		}
		// Reapplied on every init because the helper may already exist from an earlier call.
		CupidoKit.dbHelper.setDebug(CupidoKit.DEBUG);
		CupidoKit.httpObject = Http.getInstance();
		CupidoKit.httpObject.setDebug(CupidoKit.DEBUG);

		// GCM検証開始
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
	}
	
	/**
	 * Returns CupidoKitStatusLocalLibraryError (-1024) for a null status or a missing or
	 * non-integer "code". Otherwise fromInt maps the number: 420 gives
	 * CupidoKitStatusUserNotFound, and an unlisted 123 gives CupidoKitStatusUnknownError.
	 */
	protected CupidoKitStatusCode StatusCodeFromStatusInfo(JSONObject status) {
		CupidoKitStatusCode code = CupidoKitStatusCode.CupidoKitStatusLocalLibraryError;
		if(status != null) {
			try {
				code = code.fromInt(status.getInt("code"));
			} catch (JSONException e) {
				code = CupidoKitStatusCode.CupidoKitStatusLocalLibraryError;
				e.printStackTrace();
			}
		}
		return code;
	}
	/**
	 * A null result means no parsed response and gives CupidoKitStatusServerResponseError (-200).
	 * A result without a "status" object gives CupidoKitStatusLocalLibraryError.
	 */
	protected CupidoKitStatusCode StatusCodeFromApiResult(JSONObject results) {
		CupidoKitStatusCode code = CupidoKitStatusCode.CupidoKitStatusServerResponseError;
		if(results != null) {
			try {
				code = StatusCodeFromStatusInfo(results.getJSONObject("status"));
			} catch (JSONException e) {
				code = CupidoKitStatusCode.CupidoKitStatusLocalLibraryError;
				e.printStackTrace();
			}
		}
		return code;
	}
	
	/**
	 * Two sources. When Leonis is initialised, the key and the "Cupido" server entry come from
	 * Leonis, and a missing "version" falls back to "1.0". Host is assigned before protocol, so a
	 * missing protocol leaves the new host paired with the old protocol. Otherwise four manifest
	 * metadata entries are used.
	 */
	private void setServerInfo() {
		if(Leonis.getInstance().isInitialized()) {
			CupidoKit.APPLICATION_KEY = Leonis.getInstance().getApplicationKey();

			// A null entry leaves SERVER_HOST as it was. With the empty default, getServerURL
			// therefore calls this method again on its next request.
			JSONObject server_app_info = Leonis.getInstance().getServerAppInfo("Cupido");
			if(server_app_info != null) {
				try {
					JSONObject connection_info = server_app_info.getJSONObject("server");
					CupidoKit.SERVER_HOST = connection_info.getString("host");
					CupidoKit.SERVER_PROTOCOL = connection_info.getString("protocol");
					try {
						CupidoKit.SERVER_VERSION = connection_info.getString("version");
					} catch (JSONException e) {
						CupidoKit.SERVER_VERSION = "1.0";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				System.err.println("failed to initialize CupidoKit");
			}
		}
		else {
			CupidoKit.SERVER_PROTOCOL = MetaData.getMetaString(CupidoKit.context, "CUPIDO_SERVER_PROTOCOL");
			// The version is stored as a float and then stringified, so metadata 1 becomes "1.0"
			// and 1.5 becomes "1.5".
			CupidoKit.SERVER_VERSION = String.valueOf(MetaData.getMetaFloat(CupidoKit.context, "CUPIDO_SERVER_VERSION"));
			CupidoKit.SERVER_HOST = MetaData.getMetaString(CupidoKit.context, "CUPIDO_SERVER_HOST");
			CupidoKit.APPLICATION_KEY = MetaData.getMetaString(CupidoKit.context, "CUPIDO_APPLICATION_KEY");
		}
	}
	
	public String getVersion() {
		return VERSION;
	}
	
	/**
	 * Retries configuration while the host is still empty. The base is the protocol, then "://",
	 * the host, "/api/" and the version; generateApiRequest appends "/" and the endpoint name.
	 */
	protected String getServerURL() {
		if(TextUtils.isEmpty(CupidoKit.SERVER_HOST)) setServerInfo();
		StringBuilder builder = new StringBuilder().append(CupidoKit.SERVER_PROTOCOL)
				.append("://")
				.append(CupidoKit.SERVER_HOST)
				.append("/api/")
				.append(CupidoKit.SERVER_VERSION);
		return builder.toString();
	}
	
	
    protected static Context getContext() {
		return CupidoKit.context;
	}
    
	public String getGcmSenderID() {
		return GCM_SENDER_ID;
	}
	/**
	 * Prefers the Leonis uid. Otherwise it syncs OpenUDID and pads its id on the left with '0' to
	 * at least 16 characters, so "abc" becomes thirteen zeros followed by "abc". Longer ids are
	 * not cut, any space inside the id also becomes '0', and null is returned while OpenUDID is
	 * not initialised.
	 */
	final public String getCurrentUID() {
		if(Leonis.getInstance() != null && Leonis.getInstance().isInitialized()) {
			return Leonis.getInstance().uid();
		}
		else {
			String uid = null;
			OpenUDID_manager.sync(context);
			if (OpenUDID_manager.isInitialized()) {
				uid = String.format("%16s",OpenUDID_manager.getOpenUDID()).replace(' ', '0');
			}
			return uid;
		}
	}
	
	/**
	 * Returns null until deviceRegist stores a token, and again after resetToken.
	 */
	public String getAuthenticationToken() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		return preferences.getString(CUPIDO_AUTH_TOKEN, null);
	}
	/**
	 * commit() writes synchronously, so the token is persisted before deviceRegist goes on to call
	 * onDone.
	 */
	private void setAuthenticationToken(String token) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor preferencesEdit = preferences.edit();
		preferencesEdit.putString(CUPIDO_AUTH_TOKEN, token);
		preferencesEdit.commit();
	}

	/**
	 * Synchronized and static, so concurrent responses cannot interleave cancelling and replacing
	 * the timer. A parsed date cancels the previous Timer before scheduling a new one-second task,
	 * which leaves at most one timer from here active. A string that fails to parse only prints
	 * the ParseException and keeps the current timer.
	 */
	private static synchronized void setServerDate(String serverDateString) {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		try {
			final long serverDate = format.parse(serverDateString).getTime();
			if(timerServerDate != null) {
				timerServerDate.cancel();
			}
			timerServerDate = new Timer();
			timerServerDate.scheduleAtFixedRate(new TimerTask(){
			    @Override
			    public void run(){
			    }
			}, 1000, 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the full URL from getServerURL and the endpoint name. A null token means no
	 * Authentication-Token header is sent; the Accept header is always JSON.
	 */
	private Http.Request generateApiRequest(final String api, String method, String token, Object params) {
		Http.Request request = new Http.Request();
		request.url = new StringBuilder().append(getServerURL()).append("/").append(api).toString();
		// Maps the verb to Http's numeric method: POST 1, GET 0, PUT 2, DELETE 3. Any other string
		// leaves the method as the Http.Request constructor set it.
		if(method.equals("POST")) {
			request.method = 1;
		}
		else if(method.equals("GET")) {
			request.method = 0;
		}
		else if(method.equals("PUT")) {
			request.method = 2;
		}
		else if(method.equals("DELETE")) {
			request.method = 3;
		}

		if(token != null) {
			request.headers.add(new Http.Param("Authentication-Token", token));
		}
		request.headers.add(new Http.Param("Accept", "application/json"));

		if(params != null) {
			// Bundle entries become request params through toString(), and a null value is sent as
			// an empty string. A JSONObject instead becomes the raw body with a JSON Content-Type.
			// Params of any other type are ignored.
			if(params instanceof Bundle) {
				Bundle bundle = (Bundle)params;
				for(String key : bundle.keySet()) {
					String value = "";
					if(bundle.get(key) != null) value = bundle.get(key).toString();
					
					request.params.add(new Http.Param(key, value));
				}
			} else if(params instanceof JSONObject) {
				request.headers.add(new Http.Param("Content-Type", "application/json"));
				request.body = params.toString();
			}
		}
		return request;
	}
	/**
	 * Blocking variant. response_code is an out-parameter of length at least one that receives the
	 * HTTP status. The return value is the parsed body only for a 200 whose body is valid JSON;
	 * otherwise it is null. Callers therefore tell "HTTP failed" from "body unreadable" by
	 * checking code and result together.
	 */
	protected JSONObject apiSync(String api, String method, String token, Object params
			, int[] response_code) {
		Http.Request request = generateApiRequest(api, method, token, params);
		Http.Response response = CupidoKit.httpObject.requestSync(request, Http.StringResponseHandler.getInstance());
		if(response.headers != null && response.headers.containsKey("Date")) {
			setServerDate(response.headers.get("Date").toString());
		}

		JSONObject ret = null;
		// Set before the body is examined, so the caller sees the status even when null is
		// returned.
		response_code[0] = response.code;
		if(response.code.intValue() == 200) {
			String body = (String)response.value;
			try {
				ret = new JSONObject(body);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Asynchronous variant. The promise resolves with the raw Http.Response for any HTTP 200,
	 * whatever the body, and rejects with the Response otherwise; callbacks parse the body
	 * themselves.
	 */
	protected Promise<Object, Object, ?> api(String api, String method, String token, Object params) {
		final Deferred<Object, Object, ?> deferred = new DeferredObject<Object, Object, Object>();
		Http.Request request = generateApiRequest(api, method, token, params);
		CupidoKit.httpObject.request(request, new Http.StringResponseHandler() {
			@Override
			public void onFinish(Http.Response response) {
				if(response.headers != null && response.headers.containsKey("Date")) {
					setServerDate(response.headers.get("Date").toString());
				}

				if(response.code.intValue() == 200) {
					String body = (String)response.value;
					try {
						JSONObject object = new JSONObject(body);
						// A status code of 400 or 420 wipes the stored tokens before the promise
						// resolves, so getAuthenticationToken returns null until deviceRegist
						// stores a new one.
						if(
							object.getJSONObject("status").getInt("code") == CupidoKitStatusCode.CupidoKitStatusUserNotFound.toInt()
							||
							object.getJSONObject("status").getInt("code") == CupidoKitStatusCode.CupidoKitStatusAuthenticationFailed.toInt()
						) {
							CupidoKit.this.resetToken();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Resolved even when the body is not JSON or lacks "status"; that
					// JSONException is only printed here, and the done callback hits the same
					// error and calls onFail.
					deferred.resolve(response);
				} else {
					deferred.reject(response);
				}
			}
		});
		return deferred.promise();
	}

	/**
	 * onDone gets a map holding "status", a CupidoStatus or null on the offline paths, plus
	 * call-specific keys. The onFail string differs by path: the HTTP code for the synchronous
	 * device calls, and the response body for the promise-based ones.
	 */
	public static interface CupidoListener {
		public void onDone(Map<String, Object> results);
		public void onFail(String error_code);
	}
	@Deprecated
	public static interface GCMListener {
		public void onDone(String action, Map<String, Object> results);
		public void onFail(String error_code);
	}
	/**
	 * Implemented by callers of gcmRegister; it is stored only inside the one-shot wrapper that
	 * gcmRegister builds.
	 */
	public static interface GCMRegisterListener {
		public void onRegistered(String registrationId);
		public void onError(String errorId);
		public void onRecoverableError(String errorId);
	}
	public static interface GCMUnregisterListener {
		public void onUnregistered();
		public void onError(String errorId);
		public void onRecoverableError(String errorId);
	}
	
	/**
	 * Synchronous. Stores a new auth token only when the server status is 0. onDone runs only if
	 * the body parses. A body that does not parse, or lacks a field, calls onFail. onFail receives
	 * the HTTP code as a string.
	 */
	public void deviceRegist(CupidoListener listener) {
		// Sent with a null header token, because this call is what obtains the kit's token. The
		// Leonis token goes in as a body field only while Leonis is initialised.
		Bundle params = new Bundle();
		params.putString("device_token", getRegistrationId());
		params.putString("timezone", TimeZone.getDefault().getID());
		params.putString("platform", "GCM");
		params.putString("uid", getCurrentUID());
		params.putString("application_key", CupidoKit.APPLICATION_KEY);
		if(Leonis.getInstance().isInitialized()) {
			String token = Leonis.getInstance().getAuthenticationToken();
			params.putString("token", token);
		}

		int[] response_code = new int[1];
		JSONObject obj = apiSync("auth", "POST", null, params, response_code);
		int code = response_code[0];
		if(code == 200 && obj != null) {
			try {
				CupidoStatus status = new CupidoStatus(obj.getJSONObject("status"));
				if(status.getCode() == 0) {
					setAuthenticationToken(obj.getString("token"));
				}
				Map<String, Object> results = new HashMap<String, Object>();
				results.put("status", status);
				if(listener != null) {
					listener.onDone(results);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(listener != null) listener.onFail(String.valueOf(code));
			}
		} else {
			if(listener != null) {
				listener.onFail(String.valueOf(code));
			}
		}
	}
	/**
	 * Sends the current GCM registration id and the default time zone id with the stored token. It
	 * never changes the stored token. onFail receives, for example, "500" for a server error, or
	 * "200" when the body is unreadable or lacks "status".
	 */
	public void deviceUpdate(CupidoListener listener) {
		Bundle params = new Bundle();
		params.putString("device_token", getRegistrationId());
		params.putString("timezone", TimeZone.getDefault().getID());

		int[] response_code = new int[1];
		JSONObject obj = apiSync("device_token", "PUT", getAuthenticationToken(), params, response_code);
		int code = response_code[0];
		if(code == 200 && obj != null) {
			try {
				CupidoStatus status = new CupidoStatus(obj.getJSONObject("status"));
				Map<String, Object> results = new HashMap<String, Object>();
				results.put("status", status);
				if(listener != null) {
					listener.onDone(results);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(listener != null) listener.onFail(String.valueOf(code));
			}
		} else {
			if(listener != null) {
				listener.onFail(String.valueOf(code));
			}
		}
	}

	/**
	 * Same endpoint as deviceUpdate, but with DELETE and no params; result handling matches
	 * deviceUpdate.
	 */
	public void deviceUnregist(CupidoListener listener) {
		int[] response_code = new int[1];
		JSONObject obj = apiSync("device_token", "DELETE", getAuthenticationToken(), null, response_code);
		int code = response_code[0];
		if(code == 200 && obj != null) {
			try {
				CupidoStatus status = new CupidoStatus(obj.getJSONObject("status"));
				Map<String, Object> results = new HashMap<String, Object>();
				results.put("status", status);
				if(listener != null) {
					listener.onDone(results);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(listener != null) listener.onFail(String.valueOf(code));
			}
		} else {
			if(listener != null) {
				listener.onFail(String.valueOf(code));
			}
		}
	}
	
	/**
	 * The map gains "timezone" only when the status code is 0. A body that parses but lacks a
	 * needed field sends the whole body text to onFail. A non-200 response sends that response's
	 * value instead.
	 */
	public void getTimezone(final CupidoListener listener) {
		api("end_user_timezone", "GET", getAuthenticationToken(), null).done(new DoneCallback<Object>() {
			@Override
			public void onDone(Object result) {
				String body = (String)((Http.Response)result).value;
				try {
					JSONObject object = new JSONObject(body);
					Map<String, Object> results = new HashMap<String, Object>();
					CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
					if(status.getCode() == CupidoKitStatusCode.CupidoKitStatusSuccess.toInt()) {
						results.put("timezone", object.getString("timezone"));
					}
					results.put("status", status);
					if(listener != null) {
						listener.onDone(results);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener != null) listener.onFail(body);
				}
			}
		}).fail(new FailCallback<Object>() {
			@Override
			public void onFail(Object result) {
				String code = null;
				if(result != null) {
					code = (String)((Http.Response)result).value;
				}
				if(listener != null) {
					listener.onFail(code);
				}
			}
		});
	}
	/**
	 * The Bundle entries are sent as request params. The result map holds only "status", whatever
	 * code it carries.
	 */
	public void setTimezone(Bundle params, final CupidoListener listener) {
		api("end_user_timezone", "PUT", getAuthenticationToken(), params).done(new DoneCallback<Object>() {
			@Override
			public void onDone(Object result) {
				String body = (String)((Http.Response)result).value;
				try {
					JSONObject object = new JSONObject(body);
					Map<String, Object> results = new HashMap<String, Object>();
					results.put("status", new CupidoStatus(object.getJSONObject("status")));
					if(listener != null) {
						listener.onDone(results);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener != null) listener.onFail(body);
				}
			}
		}).fail(new FailCallback<Object>() {
			@Override
			public void onFail(Object result) {
				String code = null;
				if(result != null) {
					code = (String)((Http.Response)result).value;
				}
				if(listener != null) {
					listener.onFail(code);
				}
			}
		});
	}
	/**
	 * "categories" is always present, and empty when the status is not 0. A single malformed
	 * element sends the call to onFail, and the elements parsed before it are discarded.
	 */
	public void categories(Bundle params, final CupidoListener listener) {
		api("categories", "GET", getAuthenticationToken(), params).done(new DoneCallback<Object>() {
			@Override
			public void onDone(Object result) {
				String body = (String)((Http.Response)result).value;
				try {
					JSONObject object = new JSONObject(body);
					List<CupidoCategory> categories = new ArrayList<CupidoCategory>();
					CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
					if(status.getCode() == CupidoKitStatusCode.CupidoKitStatusSuccess.toInt()) {
						JSONArray arrayList = object.getJSONArray("categories");
						for(int n=0; n < arrayList.length(); n++) {
							JSONObject json = arrayList.getJSONObject(n);
							CupidoCategory category = new CupidoCategory(json);
							categories.add(category);
						}
					}
					Map<String, Object> results = new HashMap<String, Object>();
					results.put("status", status);
					results.put("categories", categories);
					if(listener != null) {
						listener.onDone(results);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener != null) listener.onFail(body);
				}
			}
		}).fail(new FailCallback<Object>() {
			@Override
			public void onFail(Object result) {
				String code = null;
				if(result != null) {
					code = (String)((Http.Response)result).value;
				}
				if(listener != null) {
					listener.onFail(code);
				}
			}
		});
	}
	/**
	 * The id is appended to the path, for example "categories/7". "category" is added only when
	 * the status code is 0.
	 */
	public void category(int id, final CupidoListener listener) {
		api("categories/" + id, "GET", getAuthenticationToken(), null).done(new DoneCallback<Object>() {
			@Override
			public void onDone(Object result) {
				String body = (String)((Http.Response)result).value;
				try {
					JSONObject object = new JSONObject(body);
					CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
					Map<String, Object> results = new HashMap<String, Object>();
					results.put("status", status);
					if(status.getCode() == CupidoKitStatusCode.CupidoKitStatusSuccess.toInt()) {
						CupidoCategory category = new CupidoCategory(object.getJSONObject("category"));
						results.put("category", category);
					}
					if(listener != null) {
						listener.onDone(results);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if(listener != null) listener.onFail(body);
				}
			}
		}).fail(new FailCallback<Object>() {
			@Override
			public void onFail(Object result) {
				String code = null;
				if(result != null) {
					code = (String)((Http.Response)result).value;
				}
				if(listener != null) {
					listener.onFail(code);
				}
			}
		});
	}
	
	
	
	public void notifications(Bundle params, final CupidoListener listener) {
		//ネットワーク繋がっている
		if(Http.isConencted(CupidoKit.context)) {
			
			api("notifications", "GET", getAuthenticationToken(), params).done(new DoneCallback<Object>() {
				@Override
				public void onDone(Object result) {
					String body = (String)((Http.Response)result).value;
					try {
						JSONObject object = new JSONObject(body);
						List<CupidoNotification> notifications = new ArrayList<CupidoNotification>();
						CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
						if(status.getCode() == CupidoKitStatusCode.CupidoKitStatusSuccess.toInt()) {
							JSONArray arrayList = object.getJSONArray("notifications");
							for(int n=0; n < arrayList.length(); n++) {
								JSONObject json = arrayList.getJSONObject(n);
								// Each item is looked up by server id. It is rewritten when there
								// is no row, no stored updated_at, or a stored updated_at that
								// sorts before the server's. The comparison is by characters, so
								// it follows time order only when both sides use one fixed-width
								// format; an equal string keeps the stored row.
								CupidoNotification notification = CupidoKit.dbHelper.getId(CupidoNotification.class, json.getInt("id"));
								//DBなければ追加
								if(notification == null || notification.getUpdated_at() == null || notification.getUpdated_at().compareTo(json.getString("updated_at")) < 0) {
									notification = new CupidoNotification(json);
									ContentValues values = notification.createContentValues();
									CupidoKit.dbHelper.upsert(CupidoNotification.class, "id == ?", new String[]{String.valueOf(json.getInt("id"))}, values);
								}
								// The list receives either the fresh object just upserted or the
								// stored row, in server order.
								notifications.add(notification);
							}
						}
						Map<String, Object> results = new HashMap<String, Object>();
						results.put("status", status);
						results.put("notifications", notifications);
						if(listener != null) {
							listener.onDone(results);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(listener != null) listener.onFail(body);
					}
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object result) {
					String code = null;
					if(result != null) {
						code = (String)((Http.Response)result).value;
					}
					if(listener != null) {
						listener.onFail(code);
						
					}
				}
			});
		}
		//ネットワーク繋がっていない
		else {
			// Offline branch. Filters come from the same Bundle keys the server accepts, and any
			// other key is ignored.
			String selection = "";
			List<String> selectionArgs = new ArrayList<String>();
			String groupBy = "";
			String limit = "";
			if(params != null) {
				if(params.containsKey("ids")) {
					String[] ids = params.getString("ids").split(",");
					// "ids" is one comma-separated string, so "3,7" yields "id in (?,?)" with
					// arguments "3" and "7".
					selection += "id in (" + TextUtils.join(",", Collections.nCopies(ids.length, "?")) + ")";
					selectionArgs.addAll(Arrays.asList(ids));
				}
				if(params.containsKey("offset")) {
					// Offset and limit are joined in SQLite's "offset,limit" form. For example,
					// offset 20 and limit 10 give "20,10", while offset alone gives "20,<no limit>".
					limit += params.getInt("offset");
				}
				// Limit alone gives just "10"; after an offset it is appended as "20,10".
				if(params.containsKey("limit")) {
					if(!TextUtils.isEmpty(limit)) {
						limit += ",";
					}
					limit += params.getInt("limit");
				} else if(!TextUtils.isEmpty(limit)) {
					limit += "," + Long.MAX_VALUE;
				}
				// " AND " is inserted only when an ids clause came first.
				if(params.containsKey("updated_at_from")) {
					if(!selection.equals("")) {
						selection += " AND ";
					}
					selection += "updated_at > ?";
					selectionArgs.add(params.getString("updated_at_from"));
				}
			}
			List<CupidoNotification> notifications = CupidoKit.dbHelper.select(CupidoNotification.class, selection, selectionArgs.toArray(new String[0]), groupBy, limit);
			Map<String, Object> results = new HashMap<String, Object>();
			results.put("notifications", notifications);
			// A null status marks a result read from the local cache. Callers must check it before
			// reading a status code.
			results.put("status", null);
			if(listener != null) {
				listener.onDone(results);
			}
		}
	}
	public void notification(int id, final CupidoListener listener) {
		//ネットワーク繋がっている
		if(Http.isConencted(CupidoKit.context)) {
			api("notifications/" + id, "GET", getAuthenticationToken(), null).done(new DoneCallback<Object>() {
				@Override
				public void onDone(Object result) {
					String body = (String)((Http.Response)result).value;
					try {
						JSONObject object = new JSONObject(body);
						Map<String, Object> results = new HashMap<String, Object>();
						CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
						if(status.getCode() == CupidoKitStatusCode.CupidoKitStatusSuccess.toInt()) {
							JSONObject notificationObject = object.getJSONObject("notification");
							CupidoNotification notification = CupidoKit.dbHelper.getId(CupidoNotification.class, notificationObject.getInt("id"));
							//DBなければ追加
							if(notification == null || notification.getUpdated_at() == null || notification.getUpdated_at().compareTo(notificationObject.getString("updated_at")) < 0 || !notification.hasDetail()) {
								notification = new CupidoNotification(notificationObject);
								ContentValues values = notification.createContentValues();
								CupidoKit.dbHelper.upsert(CupidoNotification.class, "id == ?", new String[]{String.valueOf(notificationObject.getInt("id"))}, values);
							}
							results.put("notification", notification);
						}
						results.put("status", status);
						if(listener != null) {
							listener.onDone(results);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(listener != null) listener.onFail(body);
					}
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object result) {
					String code = null;
					if(result != null) {
						code = (String)((Http.Response)result).value;
					}
					if(listener != null) {
						listener.onFail(code);
					}
				}
			});
		}
		//ネットワーク繋がっていない
		else {
			// onDone receives whatever getId returns; this path reports no not-found failure.
			CupidoNotification notification = CupidoKit.dbHelper.getId(CupidoNotification.class, id);
			Map<String, Object> results = new HashMap<String, Object>();
			results.put("notification", notification);
			results.put("status", null);
			if(listener != null) {
				listener.onDone(results);
			}
		}
	}
	public void icons(final CupidoListener listener) {
		//ネットワーク繋がっている
		if(Http.isConencted(CupidoKit.context)) {
			api("icons", "GET", getAuthenticationToken(), null).done(new DoneCallback<Object>() {
				@Override
				public void onDone(Object result) {
					String body = (String)((Http.Response)result).value;
					System.out.println("icons:" + body);
					try {
						JSONObject object = new JSONObject(body);
						List<CupidoIcon> icons = new ArrayList<CupidoIcon>();
						CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
						if(status.getCode() == CupidoKitStatusCode.CupidoKitStatusSuccess.toInt()) {
							JSONArray arrayList = object.getJSONArray("icons");
							for(int n=0; n < arrayList.length(); n++) {
								JSONObject json = arrayList.getJSONObject(n);
								CupidoIcon icon = CupidoKit.dbHelper.getId(CupidoIcon.class, json.getInt("id"));
								//DBなければ追加
								if(icon == null || icon.getUpdated_at() == null || icon.getUpdated_at().compareTo(json.getString("updated_at")) < 0) {
									icon = new CupidoIcon(json);
									ContentValues values = icon.createContentValues();
									CupidoKit.dbHelper.upsert(CupidoIcon.class, "id == ?", new String[]{String.valueOf(json.getInt("id"))}, values);
								}
								icons.add(icon);
							}
						}
						Map<String, Object> results = new HashMap<String, Object>();
						results.put("status", status);
						results.put("icons", icons);
						if(listener != null) {
							listener.onDone(results);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(listener != null) listener.onFail(body);
					}
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object result) {
					String code = null;
					if(result != null) {
						code = (String)((Http.Response)result).value;
					}
					if(listener != null) {
						listener.onFail(code);
					}
				}
			});
		}
		//ネットワーク繋がってない
		else {
			// Offline, every cached icon is returned, with no filter arguments.
			List<CupidoIcon> icons = CupidoKit.dbHelper.select(CupidoIcon.class, null, null);
			Map<String, Object> results = new HashMap<String, Object>();
			results.put("icons", icons);
			results.put("status", null);
			if(listener != null) {
				listener.onDone(results);
			}
		}
		
	}
	public void icon(int id, final CupidoListener listener) {
		//ネットワーク繋がっている
		if(Http.isConencted(CupidoKit.context)) {
			
			api("icons/" + id, "GET", getAuthenticationToken(), null).done(new DoneCallback<Object>() {
				@Override
				public void onDone(Object result) {
					String body = (String)((Http.Response)result).value;
					try {
						JSONObject object = new JSONObject(body);
						Map<String, Object> results = new HashMap<String, Object>();
						CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
						if(status.getCode() == CupidoKitStatusCode.CupidoKitStatusSuccess.toInt()) {
							JSONObject json = object.getJSONObject("icon");
							CupidoIcon icon = CupidoKit.dbHelper.getId(CupidoIcon.class, json.getInt("id"));
							//DBなければ追加
							if(icon == null || icon.getUpdated_at() == null || icon.getUpdated_at().compareTo(json.getString("updated_at")) < 0) {
								icon = new CupidoIcon(json);
								ContentValues values = icon.createContentValues();
								CupidoKit.dbHelper.upsert(CupidoIcon.class, "id == ?", new String[]{String.valueOf(json.getInt("id"))}, values);
							}
							results.put("icon", icon);
						}
						results.put("status", status);
						if(listener != null) {
							listener.onDone(results);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if(listener != null) listener.onFail(body);
					}
				}
			}).fail(new FailCallback<Object>() {
				@Override
				public void onFail(Object result) {
					String code = null;
					if(result != null) {
						code = (String)((Http.Response)result).value;
					}
					if(listener != null) {
						listener.onFail(code);
					}
				}
			});
		}
		//ネットワーク繋がっていない
		else {
			CupidoIcon icon = CupidoKit.dbHelper.getId(CupidoIcon.class, id);
			Map<String, Object> results = new HashMap<String, Object>();
			results.put("icon", icon);
			results.put("status", null);
			if(listener != null) {
				listener.onDone(results);
			}
		}
	}
	
	/**
	 * Counts the queue table rows, with no filter.
	 */
	public int queueCount() {
		return CupidoKit.dbHelper.count(CupidoQueue.class, null, null);
	}
	public void queueRequest(CupidoListener listener) {

		CupidoQueue.request(listener);
	}
	public void getQueues(CupidoListener listener) {
		Map<String, Object> results = new HashMap<String, Object>();
		List<CupidoQueue> queues = CupidoKit.dbHelper.select(CupidoQueue.class, null, null);
		results.put("queues", queues);
		if(listener != null) {
			listener.onDone(results);
		}
	}
	/**
	 * Looks up with get_id, not with the getId used by the notification and icon lookups. The
	 * result is passed to onDone without a null check.
	 */
	public void getQueue(int id, CupidoListener listener) {
		Map<String, Object> results = new HashMap<String, Object>();
		CupidoQueue queue = CupidoKit.dbHelper.get_id(CupidoQueue.class, id);
		results.put("queue", queue);
		if(listener != null) {
			listener.onDone(results);
		}
	}
	
	
	
	/**
	 * Passing null to putString removes the key. The "LeonisToken" entry in the same default
	 * preferences is cleared only while Leonis is initialised.
	 */
	private void resetToken() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor preferencesEdit = preferences.edit();
		preferencesEdit.putString("CupidoAuthToken", null);
		if(Leonis.getInstance().isInitialized()) {
			preferencesEdit.putString("LeonisToken", null);
		}
		preferencesEdit.commit();
	}
	/**
	 * Tokens are cleared first, and the cached files and database afterwards.
	 */
	public void resetAll() {
		resetToken();
		resetContent();
	}
	public void resetContent() {
		//コンテンツをリセット
		File[] files = new File(getContext().getCacheDir().toString()).listFiles();
		// The cache directory's top-level entries are ordered by modification time, so the deletes
		// run oldest first.
		SortedMap<Long, File> sorted = new TreeMap<Long, File>();
		for(int n=0; n < files.length; n++) {
			File file = files[n];
			// put returns the entry it displaced for an equal timestamp. That file is deleted at
			// once so it is not skipped; for example, two files both stamped t leave only the
			// second in the map, and the first is deleted here.
			File sameTime = sorted.put(file.lastModified(), file);
			if(sameTime != null) sameTime.delete();
		}
		// Deletes and removes the oldest remaining entry until the map is empty.
		while(sorted.size() > 0) {
			long key = sorted.firstKey();
			File file = sorted.get(key);
			file.delete();
			sorted.remove(key);
		}
		// The database file and its rollback journal are deleted by path, the same path init
		// passed to DB.getInstance; the helper is closed afterwards.
		File file = new File(getContext().getDatabasePath("cupido.db").getPath());
		file.delete();
		file = new File(getContext().getDatabasePath("cupido.db-journal").getPath());
		file.delete();
		CupidoKit.dbHelper.close();
	}

	public String getRegistrationId() {
		return GCMRegistrar.getRegistrationId(context);
	}
	
	/**
	 * This listener is read only by the deprecated gcmRegister(String) and gcmUnregister(), which
	 * call onFail when no network is detected.
	 */
	@Deprecated
	public void setGCMListener(GCMListener listener) {
		CupidoKit.gcmListener = listener;
	}
	/**
	 * Uses the caller's sender id and checks connectivity first. The listener-based overload below
	 * uses GCM_SENDER_ID from init and skips that check.
	 */
	@Deprecated
	public void gcmRegister(final String SENDER_ID) {
		//ネットワーク繋がっている
		if(Http.isConencted(CupidoKit.context)) {
			GCMRegistrar.register(context, SENDER_ID);
		}
		//ネットワーク繋がっていない
		else {
			if(CupidoKit.gcmListener != null) {
				CupidoKit.gcmListener.onFail("ネットワーク接続できませんでした");
			}
		}
	}
	/**
	 * Each wrapper forwards one callback and then clears gcmRegistListener. A second call before
	 * any callback replaces the first wrapper, so the first caller is not notified; a null
	 * listener still clears the field.
	 */
	public void gcmRegister(final GCMRegisterListener listener) {
		CupidoKit.gcmRegistListener = new GCMRegisterListener() {
			@Override
			public void onRegistered(String registrationId) {
				if(listener != null) listener.onRegistered(registrationId);
				CupidoKit.gcmRegistListener = null;
			}
			@Override
			public void onError(String errorId) {
				if(listener != null) listener.onError(errorId);
				CupidoKit.gcmRegistListener = null;
			}
			@Override
			public void onRecoverableError(String errorId) {
				if(listener != null) listener.onRecoverableError(errorId);
				CupidoKit.gcmRegistListener = null;
			}
		};
		// GCM_SENDER_ID already has any "project:" prefix removed by init.
		GCMRegistrar.register(context, GCM_SENDER_ID);
	}

	@Deprecated
	public void gcmUnregister() {
		//ネットワーク繋がっている
		if(Http.isConencted(CupidoKit.context)) {
			GCMRegistrar.unregister(context);
		}
		//ネットワーク繋がっていない
		else {
			if(CupidoKit.gcmListener != null) {
				CupidoKit.gcmListener.onFail("ネットワーク接続できませんでした");
			}
		}
	}
	/**
	 * Same one-shot wrapper pattern as gcmRegister, applied to gcmUnregisterListener.
	 */
	public void gcmUnregister(final GCMUnregisterListener listener) {
		CupidoKit.gcmUnregisterListener = new GCMUnregisterListener() {
			@Override
			public void onUnregistered() {
				if(listener != null) listener.onUnregistered();
				CupidoKit.gcmUnregisterListener = null;
			}
			@Override
			public void onError(String errorId) {
				if(listener != null) listener.onError(errorId);
				CupidoKit.gcmUnregisterListener = null;
			}
			@Override
			public void onRecoverableError(String errorId) {
				if(listener != null) listener.onRecoverableError(errorId);
				CupidoKit.gcmUnregisterListener = null;
			}
		};
		GCMRegistrar.unregister(context);
	}

	/**
	 * Unregisters GCM receivers first, then cancels the server date timer and releases each helper
	 * that was created.
	 */
	private void onDestroy() {
		GCMRegistrar.onDestroy(context);
		if(timerServerDate != null) timerServerDate.cancel();
		if(CupidoKit.dbHelper != null) CupidoKit.dbHelper.onDestory();
		if(CupidoKit.cacheImage != null) CupidoKit.cacheImage.onDestory();
		if(CupidoKit.httpObject != null) CupidoKit.httpObject.onDestory();
	}
}
