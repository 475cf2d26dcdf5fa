/*
 * Models a pushed notification built from server JSON or read back from its local table. Its
 * categories and attachments are kept as raw JSON text and parsed into CupidoCategory and
 * CupidoAttachment lists on each request. Building from JSON also refreshes the shared CupidoIcon
 * table, and the cursor constructor reloads the icon from that table by icon_id. responseType
 * reports a user action: it first applies the local effect, then either posts the action to the
 * server or, when offline, queues it with CupidoQueue and answers the listener with a fixed status
 * of code 0. Objectives are fetched through CupidoObjective.
 */
package co.zenletor.cupido;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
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

public class CupidoNotification extends DBAbstract {
	/* Support DB structure */
	protected static String dropTableSQL = "DROP TABLE IF EXISTS CupidoNotification;";
	/**
	 * Unlike CupidoIcon, id is not unique here, so one server id can appear in more than one row.
	 * The unread flag is stored as an integer 1 or 0.
	 */
	protected static String createTableSQL = "CREATE TABLE CupidoNotification (_id integer primary key autoincrement not null, "
			+ "id integer not null, "
			+ "icon_id integer, "
			+ "categories text, "
			+ "updated_at  text, "
			+ "title  text, "
			+ "payload  text, "
			+ "body  text, "
			+ "attachments  text, "
			+ "unread  boolean, "
			+ "conversion text);";
	/**
	 * The statements under key 5 rename the old table, create the current one and copy every row
	 * across, reading the old table's attatchments column into attachments. The _id values are not
	 * copied, so the rows get fresh ones.
	 */
	protected static SparseArray<String[]> upgradeSQLs = new SparseArray<String[]>() {{ // upgraded statements
		put(5, new String[] {
			"ALTER TABLE CupidoNotification RENAME TO tmp_CupidoNotification;",
			createTableSQL,
			"INSERT INTO CupidoNotification(id, icon_id, categories, updated_at, title, payload, body, attachments, unread, conversion) " +
			"SELECT id, icon_id, categories, updated_at, title, payload, body, attatchments, unread, conversion " +
			"FROM tmp_CupidoNotification;",
		});
	}};
	
	
	/* Property */
	private int id;
	private int icon_id;
	private CupidoIcon icon;
	private String categories;
	private String title;
	private String payload;
	private String body;
	private String updated_at;
	private String attachments;
	private boolean unread;
	private String conversion;

	/**
	 * Uses the same copying rules as CupidoIcon's JSON constructor, except that a null unread
	 * becomes false. Categories and attachments are stored as the text getString yields and are
	 * parsed only later, by the list getters.
	 */
	protected CupidoNotification(JSONObject providerObject) {
		super(providerObject);
		try {
			if (providerObject.has("id"))
				setId(providerObject.getInt("id"));
			// The same icon caching as in CupidoCategory: the stored icon is replaced only when
			// it has no updated_at or the payload's sorts later.
			if (providerObject.has("icon") && !providerObject.isNull("icon")) {
				this.icon = CupidoKit.dbHelper.getId(CupidoIcon.class, providerObject.getJSONObject("icon").getInt("id"));
				if (this.icon == null || this.icon.getUpdated_at() == null ||
						this.icon.getUpdated_at().compareTo(providerObject.getJSONObject("icon").getString("updated_at")) < 0) { // update database
					this.icon = new CupidoIcon(providerObject.getJSONObject("icon"));
					ContentValues cv =  this.icon.createContentValues();
					CupidoKit.dbHelper.upsert(CupidoIcon.class, "id == ?", new String[]{ String.valueOf(providerObject.getJSONObject("icon").getInt("id")) }, cv);
				}
				setIcon_id(this.icon.getId());
			}
			if (providerObject.has("categories"))
				setCategories(providerObject.isNull("categories")?null:providerObject.getString("categories"));
			if (providerObject.has("updated_at"))
				setUpdated_at(providerObject.isNull("updated_at")?null:providerObject.getString("updated_at"));
			if (providerObject.has("title"))
				setTitle(providerObject.isNull("title")?null:providerObject.getString("title"));
			if (providerObject.has("payload"))
				setPayload(providerObject.isNull("payload")?null:providerObject.getString("payload"));
			if (providerObject.has("body"))
				setBody(providerObject.isNull("body")?null:providerObject.getString("body"));
			if (providerObject.has("attachments"))
				setAttachments(providerObject.isNull("attachments")?null:providerObject.getString("attachments"));
			if (providerObject.has("unread"))
				setUnread(providerObject.isNull("unread")?false:providerObject.getBoolean("unread"));
			if (providerObject.has("conversion"))
				setConversion(providerObject.isNull("conversion")?null:providerObject.getString("conversion"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a row in the column layout that createContentValues writes. The icon is looked up by
	 * icon_id through dbHelper, and only a stored unread of 1 reads as true.
	 */
	public CupidoNotification(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(cursor.getColumnIndex("id")));
		setIcon_id(cursor.getInt(cursor.getColumnIndex("icon_id")));
		this.icon = CupidoKit.dbHelper.getId(CupidoIcon.class, getIcon_id());
		setCategories(cursor.getString(cursor.getColumnIndex("categories")));
		setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
		setTitle(cursor.getString(cursor.getColumnIndex("title")));
		setPayload(cursor.getString(cursor.getColumnIndex("payload")));
		setBody(cursor.getString(cursor.getColumnIndex("body")));
		setAttachments(cursor.getString(cursor.getColumnIndex("attachments")));
		setUnread(cursor.getInt(cursor.getColumnIndex("unread")) == 1);
		setConversion(cursor.getString(cursor.getColumnIndex("conversion")));
	}

	public int getId() {
		return id;
	}

	private void setId(int new_value) {
		this.id = new_value;
	}

	public int getIcon_id() {
		return icon_id;
	}

	private void setIcon_id(int new_value) {
		this.icon_id = new_value;
	}
	
	public CupidoIcon icon() {
		return icon;
	}

	private String getCategories() {
		return categories;
	}

	/**
	 * Parses the stored categories text on every call, so each call builds new CupidoCategory
	 * objects and may upsert their icons again. Null or empty text gives an empty list. A JSON
	 * error stops parsing and returns the categories read so far, for example one item when the
	 * second element is not an object.
	 */
	public List<CupidoCategory> getCategoriesList() {
		List<CupidoCategory> list = new ArrayList<CupidoCategory>();
		
		if (this.categories != null && !this.categories.equals("")) {
			try {
				JSONArray providerArray = new JSONArray(this.categories);
				for (int n = 0; n < providerArray.length(); n++)
					list.add(new CupidoCategory(providerArray.getJSONObject(n)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private void setCategories(String new_value) {
		this.categories = new_value;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	private void setUpdated_at(String new_value) {
		this.updated_at = new_value;
	}

	public String getTitle() {
		return title;
	}

	private void setTitle(String new_value) {
		this.title = new_value;
	}

	public String getPayload() {
		return payload;
	}

	private void setPayload(String new_value) {
		this.payload = new_value;
	}

	public String getBody() {
		return body;
	}

	private void setBody(String new_value) {
		this.body = new_value;
	}

	private String getAttachments() {
		return attachments;
	}
	
	/**
	 * Same parsing rules as getCategoriesList, applied to the attachments text.
	 */
	public List<CupidoAttachment> getAttachmentsList() {
		List<CupidoAttachment> list = new ArrayList<CupidoAttachment>();
		
		if (this.attachments != null && !this.attachments.equals("")) {
			try {
				JSONArray providerArray = new JSONArray(this.attachments);
				for (int n = 0; n < providerArray.length(); n++)
					list.add(new CupidoAttachment(providerArray.getJSONObject(n)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	private void setAttachments(String new_value) {
		this.attachments = new_value;
	}

	public boolean isUnread() {
		return unread;
	}

	private void setUnread(boolean new_value) {
		this.unread = new_value;
	}

	public String getConversion() {
		return conversion;
	}

	private void setConversion(String new_value) {
		this.conversion = new_value;
	}
	
	/**
	 * Applies a response to notification id. A response_type of open cancels the system
	 * notification with that id, delete removes the local rows with that id, and any other value
	 * or a missing key changes nothing locally. The whole bundle is then sent as a POST to
	 * notifications/{id}, or queued when offline.
	 */
	public static void responseType(final int id, final Bundle data, final CupidoKit.CupidoListener listener) {
		if (data != null && data.containsKey("response_type")) {
			if (data.getString("response_type").equals("open")) { // Open
				NotificationManager notificationManager = (NotificationManager)CupidoKit.getContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(id);
			} else if (data.getString("response_type").equals("delete")) { // Remove
				CupidoKit.dbHelper.delete(CupidoNotification.class, "id == ?", new String[] { String.valueOf(id) });
			}
		}
		if (Http.isConencted(CupidoKit.getContext())) {
			String apiUrlString = "notifications/" + id;
			// The listener is called later from the request callbacks. onDone gets a map holding
			// only the parsed status, whatever its code; a parse failure or a transport failure
			// gives onFail with an empty string.
			CupidoKit.getInstance().api(apiUrlString, "POST", CupidoKit.getInstance().getAuthenticationToken(), data).done(new DoneCallback<Object>() {

	            @Override
	            public void onDone(Object result) {
	            	// Assumes the done result is an Http.Response whose value is the body text.
	            	String str = (String)((Http.Response)result).value;
	            	
	            	try {
	    				JSONObject object = new JSONObject(str);
	    				Map<String, Object> map = new HashMap<String, Object>();
	    				
	    				CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
	    				
	    				map.put("status", status);
	    				
	    				if (listener != null)
	    					listener.onDone(map);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    				if (listener != null)
	    					listener.onFail("");
	    			}
	            }
	        }).fail(new FailCallback<Object>() {

	            @Override
	            public void onFail(Object result) {
	            	if (listener != null)
    					listener.onFail("");
	            }
	        });
		} else {
			// Offline: queue the request and report success locally
			CupidoQueue.insert("notifications/" + id, "POST", data);
			
			try {
				// Builds a fixed status with code 0 so the listener sees the same map shape as
				// online. Here onDone runs synchronously, inside this call.
				JSONObject object = new JSONObject("{\"status\":{\"code\":0,\"message\":\"成功\"}}");
				Map<String, Object> map = new HashMap<String, Object>();
				
				CupidoStatus status = new CupidoStatus(object.getJSONObject("status"));
				
				map.put("status", status);
				
				if (listener != null)
					listener.onDone(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Produces the values the cursor constructor reads back, and SQLite stores the boolean unread
	 * as 1 or 0. Only icon_id is stored, not the icon object.
	 */
	protected ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", this.getId());
		cv.put("icon_id", this.getIcon_id());
		cv.put("categories", this.getCategories());
		cv.put("updated_at", this.getUpdated_at());
		cv.put("title", this.getTitle());
		cv.put("payload", this.getPayload());
		cv.put("body", this.getBody());
		cv.put("attachments", this.getAttachments());
		cv.put("unread", this.isUnread());
		cv.put("conversion", this.getConversion());
		return cv;
	}

	/**
	 * True only when conversion is neither null nor empty.
	 */
	public boolean hasDetail() {
		return !TextUtils.isEmpty(this.conversion);
	}
	
	/**
	 * Results reach the listener either from the server or from cached rows, as
	 * objectivesForNotification decides.
	 */
	public void objectives(final CupidoKit.CupidoListener listener) {
		CupidoObjective.objectivesForNotification(this, listener);
	}
	
	
}
