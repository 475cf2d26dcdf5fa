/*
 * Parses the text of a JSON object and copies each top-level member into a HashMap.
 */
package co.zenletor.leonis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a JSON object's text into a map of its members.
 */
public class JSON2Map {

	public Map<String, Object> object(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Values stay as JSONObject gives them: nested objects and arrays are not converted,
			// and a JSON null stays JSONObject.NULL.
			map.put(key, object.get(key));
		}
		return map;
	}
}
