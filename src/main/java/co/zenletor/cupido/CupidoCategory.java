/*
 * Builds a category from a JSON object, copying its id, title and timestamp. It checks the nested
 * icon against the stored CupidoIcon rows, writes the payload's icon back through
 * CupidoKit.dbHelper when needed, and keeps only that icon's id.
 */
package co.zenletor.cupido;

import android.content.ContentValues;

import org.json.JSONException;
import org.json.JSONObject;

public class CupidoCategory {
	/* Property */
	private int id;
	private String title;
	private int icon_id;
	private CupidoIcon icon;
	private String updated_at;

	/**
	 * Any JSONException is printed and swallowed, so the fields read before it stay set. For
	 * example, a nested icon with no updated_at, compared against a stored icon that has one,
	 * throws and skips icon_id and both timestamp reads.
	 */
	protected CupidoCategory(JSONObject object) {
		try {
			if (object.has("id"))
				setId(object.getInt("id"));
			if (object.has("title"))
				setTitle(object.isNull("title")?null:object.getString("title"));
			if (object.has("icon") && !object.isNull("icon")) {
				// The stored icon is kept unless it has no updated_at or the payload's sorts after it.
				// The comparison is on strings, so both sides must use one timestamp format.
				this.icon = CupidoKit.dbHelper.getId(CupidoIcon.class, object.getJSONObject("icon").getInt("id"));
				if (this.icon == null || this.icon.getUpdated_at() == null ||
						this.icon.getUpdated_at().compareTo(object.getJSONObject("icon").getString("updated_at")) < 0) { // update database
					this.icon = new CupidoIcon(object.getJSONObject("icon"));
					ContentValues cv =  this.icon.createContentValues();
					CupidoKit.dbHelper.upsert(CupidoIcon.class, "id == ?", new String[]{ String.valueOf(object.getJSONObject("icon").getInt("id")) }, cv);
				}
				setIcon_id(this.icon.getId());
			}
			if (object.has("created_at"))
				setUpdated_at(object.isNull("created_at")?null:object.getString("created_at"));
			// When both created_at and updated_at are present, updated_at is read last and wins.
			if (object.has("updated_at"))
				setUpdated_at(object.isNull("updated_at")?null:object.getString("updated_at"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	private void setId(int new_value) {
		this.id = new_value;
	}

	public String getTitle() {
		return title;
	}

	private void setTitle(String new_value) {
		this.title = new_value;
	}

	public int getIcon_id() {
		return icon_id;
	}

	private void setIcon_id(int new_value) {
		this.icon_id = new_value;
	}

	public String getUpdated_at() {
		return updated_at;
	}

	private void setUpdated_at(String new_value) {
		this.updated_at = new_value;
	}
}
