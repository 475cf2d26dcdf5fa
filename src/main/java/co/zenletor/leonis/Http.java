/*
 * Sends one HTTP request for each Request through HttpURLConnection and fills a Response with the
 * status code, the headers and the body as the handler parses it. requestSync does the work on the
 * caller's thread. request runs requestSync on a cached thread pool and then posts the handler's
 * onFinish to the main looper, so that callback always arrives on the main thread. The shared
 * instance comes from getInstance, and onDestory drops it again.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP over HttpURLConnection: requestSync blocks, request works in the background and answers on
 * the main thread.
 */
public class Http {

	public static class Param {
		public String name;
		public String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	/**
	 * method: 0 GET, 1 POST, 2 PUT, 3 DELETE. Params go in the query string for GET and DELETE and
	 * form-encoded in the body for POST and PUT. A body that is set is sent as it is instead.
	 */
	public static class Request {
		public String url;
		public int method = 0;
		public List<Param> headers = new ArrayList<Param>();
		public List<Param> params = new ArrayList<Param>();
		public String body;
	}

	/**
	 * code is the HTTP status, or -1 when no answer came. Header names are matched without regard
	 * to case, and each value is the header's text.
	 */
	public static class Response {
		public Integer code;
		public Map<String, Object> headers;
		public Object value;
	}

	/**
	 * Hands the body on as a String.
	 */
	public static class StringResponseHandler {
		public static StringResponseHandler getInstance() {
			return new StringResponseHandler();
		}

		protected Object parse(byte[] body) throws UnsupportedEncodingException {
			return new String(body, "UTF-8");
		}

		public void onFinish(Response response) {
		}
	}

	/**
	 * Indexed by Request.method, so a method outside 0 to 3 throws ArrayIndexOutOfBoundsException
	 * out of requestSync.
	 */
	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE" };
	private static Http instance = null;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private boolean debug = false;

	public static Http getInstance() {
		if (instance == null) {
			instance = new Http();
		}
		return instance;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * False when there is no active network or when that network is not connected.
	 */
	public static boolean isConencted(Context context) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Names and values are URL-encoded as UTF-8 and joined with &; an empty list gives an empty
	 * string.
	 */
	private static String encode(List<Param> params) throws UnsupportedEncodingException {
		StringBuilder builder = new StringBuilder();
		for (Param param : params) {
			if (builder.length() > 0) builder.append("&");
			builder.append(URLEncoder.encode(param.name, "UTF-8")).append("=").append(URLEncoder.encode(param.value, "UTF-8"));
		}
		return builder.toString();
	}

	/**
	 * A null stream, which getErrorStream can return, yields an empty array.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			in.close();
		}
		return out.toByteArray();
	}

	public Response requestSync(Request request, StringResponseHandler handler) {
		Response response = new Response();
		// Stays -1 unless the server answers, so a failed connection shows as -1 with null headers
		// and a null value.
		response.code = -1;
		HttpURLConnection connection = null;
		try {
			String method = METHODS[request.method];
			boolean query = request.method == 0 || request.method == 3;
			String params = encode(request.params);
			String url = request.url;
			if (query && params.length() > 0) url += (url.contains("?")?"&":"?") + params;
			if (debug) Log.d("Http", method + " " + url);

			connection = (HttpURLConnection)new URL(url).openConnection();
			connection.setRequestMethod(method);
			for (Param header : request.headers) connection.setRequestProperty(header.name, header.value);
			// POST and PUT always send a body: the encoded params when no body is set, even when
			// they are empty. GET and DELETE send a body only when one is set.
			if (request.body != null || !query) {
				byte[] body = (request.body != null)?request.body.getBytes("UTF-8"):params.getBytes("UTF-8");
				// The form content type is set only for encoded params; a body that is set goes
				// out with whatever Content-Type the headers list gave.
				if (request.body == null) connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			response.code = connection.getResponseCode();
			// Case-insensitive keys let callers look up Content-Type or content-type alike. The
			// null key, which holds the status line, is skipped, and a header sent more than once
			// keeps only the value getHeaderField returns.
			response.headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null) response.headers.put(header.getKey(), connection.getHeaderField(header.getKey()));
			}
			// Status 400 and above is read from the error stream, so error bodies are parsed too.
			// A missing body parses as an empty string with the plain handler.
			response.value = handler.parse(read((response.code < 400)?connection.getInputStream():connection.getErrorStream()));
			if (debug) Log.d("Http", response.code + " " + response.value);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}
		return response;
	}

	public void request(final Request request, final StringResponseHandler handler) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs on a pool thread, and the handler's parse runs there too; only onFinish
				// moves to the main thread.
				final Response response = requestSync(request, handler);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.onFinish(response);
					}
				});
			}
		});
	}

	public void onDestory() {
		executor.shutdown();
		// Clears the shared instance only when it is this one, so the next getInstance builds a
		// fresh pool.
		if (instance == this) instance = null;
	}
}
