/*
 * Holds one attachment's id and url as read from its JSON object; nothing can change them after
 * the constructor runs.
 */
package co.zenletor.cupido;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One element of a notification's "attachments" array.
 */
public class CupidoAttachment {
	/* Property */
	private int id;
	private String url;

	/**
	 * A missing key leaves id at 0 or url null, and a JSON null url gives null. A value of the
	 * wrong type stops the reading at that point and is only printed, so a bad id also leaves url
	 * unread.
	 */
	protected CupidoAttachment(JSONObject object) {
		try {
			if (object.has("id"))
				setId(object.getInt("id"));
			if (object.has("url"))
				setUrl(object.isNull("url")?null:object.getString("url"));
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

	public String getUrl() {
		return url;
	}

	private void setUrl(String new_value) {
		this.url = new_value;
	}
}
