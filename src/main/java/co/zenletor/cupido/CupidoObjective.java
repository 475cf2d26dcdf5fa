/*
 * Stores the objectives attached to a notification and fetches them for one notification. Online,
 * it requests them from the server and keeps each stored row unless the server copy is newer. It
 * tags every refreshed row with the notification's id and returns the list. Offline, it reads the
 * rows cached under that notification id. Rows are built from JSON or a cursor and written back
 * through createContentValues.
 */
package co.zenletor.cupido;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import co.zenletor.leonis.DBAbstract;
import co.zenletor.leonis.Http;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CupidoObjective extends DBAbstract {
	/* Support DB structure */
	protected static final String dropTableSQL = "DROP TABLE IF EXISTS CupidoObjective;";
	/**
	 * id is not unique, so rows are matched by the "id == ?" selection in the upsert in
	 * objectivesForNotification. resource_id is a text column that is read back with getInt.
	 */
	protected static final String createTableSQL = "CREATE TABLE CupidoObjective (_id integer primary key autoincrement not null, "
			+ "id integer not null, "
			+ "notification_id integer, "
			+ "title text, "
			+ "product_name text, "
			+ "resource_type text, "
			+ "resource_id text, "
			+ "updated_at  text);";
	/**
	 * The statements under key 4 only create this table; no existing rows are copied.
	 */
	protected static SparseArray<String[]> upgradeSQLs = new SparseArray<String[]>() {{ // upgraded statements
		put(4, new String[] { createTableSQL });
	}};

	
	/* Property */
	private int id;
	private int notification_id;
	private String title;
	private String product_name;
	private String resource_type;
	private Integer resource_id;
	private String updated_at;

	/**
	 * A null resource_id is kept as null rather than 0. Any notification_id from the payload is
	 * replaced by the caller in objectivesForNotification before storing. A JSONException is
	 * printed and leaves the later fields unset.
	 */
	protected CupidoObjective(JSONObject object) {
		super(object);
		try {
			if (object.has("id"))
				setId(object.getInt("id"));
			if (object.has("notification_id"))
				setNotificationId(object.getInt("notification_id"));
			if (object.has("title"))
				setTitle(object.isNull("title")?null:object.getString("title"));
			if (object.has("product_name"))
				setProductName(object.isNull("product_name")?null:object.getString("product_name"));
			if (object.has("resource_type"))
				setResourceType(object.isNull("resource_type")?null:object.getString("resource_type"));
			if (object.has("resource_id"))
				setResourceId(object.isNull("resource_id")?null:object.getInt("resource_id"));
			if (object.has("updated_at"))
				setUpdatedAt(object.getString("updated_at"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected CupidoObjective(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(cursor.getColumnIndex("id")));
		setNotificationId(cursor.getInt(cursor.getColumnIndex("notification_id")));
		setTitle(cursor.getString(cursor.getColumnIndex("title")));
		setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
		setResourceType(cursor.getString(cursor.getColumnIndex("resource_type")));
		// resource_id is checked for SQL NULL first, because getInt cannot yield the null that the
		// Integer field can hold.
		setResourceId(cursor.isNull(cursor.getColumnIndex("resource_id"))?null:cursor.getInt(cursor.getColumnIndex("resource_id")));
		setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
	}

	public int getId() { return id; }
	/**
	 * Unlike the other setters, setId is protected, so other classes in the package can change the
	 * id.
	 */
	protected void setId(int new_value) { id = new_value; }
	public int getNotificationId() { return notification_id; }
	private void setNotificationId(int new_value) { notification_id = new_value; }
	public String getTitle() { return title; }
	private void setTitle(String new_value) { title = new_value; }
	public String getProductName() { return product_name; }
	private void setProductName(String new_value) { product_name = new_value; }
	public String getResourceType() { return resource_type; }
	private void setResourceType(String new_value) { resource_type = new_value; }
	public Integer getResourceId() { return resource_id; }
	private void setResourceId(Integer new_value) { resource_id = new_value; }
	public String getUpdatedAt() { return updated_at; }
	private void setUpdatedAt(String new_value) { updated_at = new_value; }
	
	/**
	 * The listener's map always has "objectives" and "status" keys. Status is the server's
	 * CupidoStatus online and null offline. The list is empty when the server code is not the
	 * success code.
	 */
	protected static void objectivesForNotification(final CupidoNotification notification, final CupidoKit.CupidoListener listener) {
		if (Http.isConencted(CupidoKit.getContext())) {
			String apiUrlString = String.format("notifications/%d/objectives", notification.getId());
			CupidoKit.getInstance().api(apiUrlString, "GET", CupidoKit.getInstance().getAuthenticationToken(), null).done(new DoneCallback<Object>() {

	            @Override
	            public void onDone(Object result) {
	            	String str = (String)((Http.Response)result).value;
	            	
	            	try {
	    				JSONObject object = new JSONObject(str);
	    				
	    				List<CupidoObjective> objectives = new ArrayList<CupidoObjective>();
	    				
	    				CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
	    				
	    				if (status.getCode() == CupidoKit.CupidoKitStatusCode.CupidoKitStatusSuccess.toInt()) {
	    					JSONArray jsonObjectives = object.getJSONArray("objectives");
	    					for (int n = 0; n < jsonObjectives.length(); n++) {
	    						JSONObject objective = jsonObjectives.getJSONObject(n);
	    						CupidoObjective dbObjective = CupidoKit.dbHelper.getId(CupidoObjective.class, objective.getInt("id"));
	    						// A stored row is reused unless its updated_at string compares
	    						// lower than the payload's, so an equal timestamp keeps the cached
	    						// copy without a write.
	    						if ((dbObjective == null) || (dbObjective.getUpdatedAt().compareTo(objective.getString("updated_at")) < 0)) { // update database
	    							dbObjective = new CupidoObjective(objective);
	    							// Tagging with the notification id is what lets the offline
	    							// query find this row later.
	    							dbObjective.setNotificationId(notification.getId());
	    							ContentValues cv = dbObjective.createContentValues();
	    							CupidoKit.dbHelper.upsert(CupidoObjective.class, "id == ?", new String[]{ String.valueOf(objective.getInt("id")) }, cv);
	    						}
	    						objectives.add(dbObjective);
	    					}
	    				}
	    				
	    				Map<String, Object> map = new HashMap<String, Object>();
	    				map.put("status", status);
	    				map.put("objectives", objectives);
	    				
	    				if (listener != null)
	    					listener.onDone(map);
	    			} catch (JSONException e) {
	    				// A malformed body, or a missing status or objectives key, hands the raw
	    				// body text to onFail.
	    				e.printStackTrace();
	    				if (listener != null)
	    					listener.onFail(str);
	    			}
	            }
	        }).fail(new FailCallback<Object>() {

	            @Override
	            public void onFail(Object result) {
					// A null failure result gives onFail a null message; otherwise the response
					// body is passed on.
					String msg = null;
					if (result != null)
						msg = (String)((Http.Response)result).value;
	            	if (listener != null)
    					listener.onFail(msg);
	            }
	        });
		} else {
			// Offline: read cached objectives from the local database
			String selection = String.format("notification_id = %d", notification.getId());
			List<String> selectionArgsList = new ArrayList<String>();

			// The id is formatted into the selection itself, so the selection argument array is
			// empty; rows are ordered by id.
			List<CupidoObjective> objectives = CupidoKit.dbHelper.select(CupidoObjective.class, 
					selection, 
					selectionArgsList.toArray(new String[0]), 
					"id", "");
			
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("objectives", objectives);
			map.put("status", null);
			
			if (listener != null)
				listener.onDone(map);
		}
	}
	
	/**
	 * A null resource_id is written as SQL NULL, which the cursor constructor restores as null.
	 */
	protected ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", this.getId());
		cv.put("notification_id", this.getNotificationId());
		cv.put("title", this.getTitle());
		cv.put("product_name", this.getProductName());
		cv.put("resource_type", this.getResourceType());
		cv.put("resource_id", this.getResourceId());
		cv.put("updated_at", this.getUpdatedAt());
		return cv;
	}
}
