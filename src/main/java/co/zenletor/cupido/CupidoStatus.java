/*
 * Holds the code and message of a server answer's status object, read once by the constructor and
 * only readable afterwards.
 */
package co.zenletor.cupido;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The status object of a server answer: {"code": <int>, "message": <string>}. The code is one of
 * CupidoKit.CupidoKitStatusCode's values.
 */
public class CupidoStatus {
	/* Property */
	private int code;
	private String message;

	/**
	 * Absent keys leave code 0 and message null, and a JSON null message becomes null. A code that
	 * is not a number stops the reading, is printed, and leaves the message unread.
	 */
	protected CupidoStatus(JSONObject object) {
		try {
			if (object.has("code"))
				setCode(object.getInt("code"));
			if (object.has("message"))
				setMessage(object.isNull("message")?null:object.getString("message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getCode() {
		return code;
	}

	private void setCode(int new_value) {
		this.code = new_value;
	}

	public String getMessage() {
		return message;
	}

	private void setMessage(String new_value) {
		this.message = new_value;
	}
}
