/*
 * Keeps API calls in a local SQLite table so they can be replayed later. insert serialises a
 * Bundle to a JSON string and stores it with the api and method names. request reads every row
 * back, turns its params into a Bundle of strings, and sends it through CupidoKit's api call with
 * the current authentication token. A row is deleted when its JSON cannot be parsed or its call
 * answers with code 200, and otherwise stays for the next request.
 */
package co.zenletor.cupido;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import co.zenletor.leonis.Http;
import co.zenletor.leonis.JSON2Map;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.json.JSONException;
import org.json.JSONObject;

public class CupidoQueue {

	private int _id;
	private String api;
	private String method;
	private String params;

	/**
	 * Drops both the queues and the CupidoQueue tables, so running it before createTableSQL
	 * discards every queued call.
	 */
	protected static String dropTableSQL = "DROP TABLE IF EXISTS queues;DROP TABLE IF EXISTS CupidoQueue;";
	protected static String createTableSQL = "CREATE TABLE IF NOT EXISTS CupidoQueue (_id integer primary key autoincrement not null, api text, method test, params text);";
	
	/**
	 * Builds a row object from the cursor's current position; the cursor must expose all four
	 * columns.
	 */
	protected CupidoQueue(Cursor cursor) {
		this.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
		this.setApi(cursor.getString(cursor.getColumnIndex("api")));
		this.setMethod(cursor.getString(cursor.getColumnIndex("method")));
		this.setParams(cursor.getString(cursor.getColumnIndex("params")));
	}
	
	protected int get_id() {
		return _id;
	}
	private void set_id(int _id) {
		this._id = _id;
	}
	
	protected String getApi() {
		return api;
	}
	private void setApi(String api) {
		this.api = api;
	}
	
	protected String getMethod() {
		return method;
	}
	private void setMethod(String method) {
		this.method = method;
	}

	protected String getParams() {
		return params;
	}
	private void setParams(String params) {
		this.params = params;
	}
	
	protected static void insert(String api, String method, Bundle params) {
		
		JSONObject obj = new JSONObject();
		
		// A key or value that JSONObject rejects stops the loop, so the keys not yet copied are
		// lost, but the row is still stored with what was copied.
		try {
			for (String key : params.keySet()) {
				obj.put(key, params.get(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ContentValues cv = new ContentValues();
		cv.put("api", api);
		cv.put("method", method);
		cv.put("params", obj.toString());
		CupidoKit.dbHelper.insert(CupidoQueue.class, cv);
	}

	protected static void delete(int _id) {
		CupidoKit.dbHelper.delete(CupidoQueue.class, "_id == ?", new String[]{String.valueOf(_id)});
	}

	private static int requestCount = 0;
	protected static void request(final CupidoKit.CupidoListener listener) {
		
		List<CupidoQueue> list = CupidoKit.dbHelper.select(CupidoQueue.class, null, null);
		// Set to the row count so the always callbacks, and each skipped row, can count down and
		// call the listener once, after the last outstanding call finishes.
		requestCount = list.size();

		if (list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				CupidoQueue q = list.get(i);
				String api = q.getApi();
				String method = q.getMethod();
				String params = q.getParams();
				final int queue_id = q.get_id();
				final Map<String, Object> map;
				
				try {
					map = new JSON2Map().object(params);
				} catch (JSONException e1) {
					e1.printStackTrace();
					CupidoQueue.delete(queue_id);
					if (--requestCount <= 0 && listener != null)
						listener.onDone(null);
					continue;
				}
				
				// Every value goes out as a string, whatever type it had in the original Bundle;
				// for example an int 5 is sent as "5".
				Bundle bundle = new Bundle();
				Set<?> entries = map.entrySet();
				Iterator<?> iterator = entries.iterator();
				while (iterator.hasNext()) {
					Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
					bundle.putString((String) entry.getKey(), entry.getValue().toString());
				}

				CupidoKit.getInstance().api(api, method, CupidoKit.getInstance().getAuthenticationToken(), bundle)
						.done(new DoneCallback() {

							public void onDone(Object result) {
								Http.Response response = (Http.Response) result;
								// Only a 200 response removes the row; any other code, or a failed
								// call, leaves it queued for the next request.
								if(response.code == 200) {
									CupidoQueue.delete(queue_id);
								}
							}
						})
						.fail(new FailCallback() {
							@Override
							public void onFail(Object result) {
							}
						})
						.always(new AlwaysCallback() {
							@Override
							public void onAlways(Promise.State state, Object resolved, Object rejected) {
								// Example with three rows, one of them unparseable: the count
								// starts at 3, the skipped row brings it to 2, and the two calls
								// bring it to 1 and then 0, when the listener is called.
								requestCount--;
								if (requestCount <= 0) {
									if (listener != null) {
										listener.onDone(null);
									} 
								}
							}
						});
			}
		} else {
			if (listener != null) {
				listener.onDone(null);
			} 
		}
	}
}
