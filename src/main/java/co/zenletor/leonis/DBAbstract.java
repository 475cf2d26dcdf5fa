/*
 * Gives every stored class the two constructors that DB and the JSON readers call. Both are empty
 * here, so the subclasses do all the reading.
 */
package co.zenletor.leonis;

import android.database.Cursor;

import org.json.JSONObject;

/**
 * The base of a class stored in DB: built from the server's JSON, or from a row of its table, which
 * DB reads through the class's (Cursor) constructor.
 */
public abstract class DBAbstract {

	protected DBAbstract(JSONObject object) {
	}

	protected DBAbstract(Cursor cursor) {
	}
}
