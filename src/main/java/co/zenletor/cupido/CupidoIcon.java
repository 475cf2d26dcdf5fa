/*
 * Holds one icon row with two image strings and a timestamp, filled from a server JSON object or
 * from a database cursor. createContentValues turns it back into ContentValues for an upsert by
 * id. The two listener methods pass a non-empty image string to CupidoKit.cacheImage; otherwise
 * they answer the listener at once with no bitmap.
 */
package co.zenletor.cupido;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import co.zenletor.leonis.DBAbstract;
import co.zenletor.leonis.Image;

import org.json.JSONException;
import org.json.JSONObject;

public class CupidoIcon extends DBAbstract {
	/* Support DB structure */
	protected static String dropTableSQL = "DROP TABLE IF EXISTS CupidoIcon;";
	/**
	 * The unique constraint on id allows one row per server id, which the callers' upserts select
	 * with "id == ?".
	 */
	protected static String createTableSQL = "CREATE TABLE CupidoIcon (_id integer primary key autoincrement not null, "
			+ "id integer not null unique, "
			+ "image text, "
			+ "imagex2  text, "
			+ "updated_at  text);";
	
	
	/* Property */
	private int id;
	private String image;
	private String imagex2;
	private String updated_at;

	/**
	 * Only keys present in the object are copied, and an explicit JSON null becomes a null string.
	 * A JSONException is printed and leaves the later fields unset.
	 */
	protected CupidoIcon(JSONObject providerObject) {
		super(providerObject);
		try {
			if (providerObject.has("id"))
				setId(providerObject.getInt("id"));
			if (providerObject.has("image"))
				setImage(providerObject.isNull("image")?null:providerObject.getString("image"));
			if (providerObject.has("imagex2"))
				setImagex2(providerObject.isNull("imagex2")?null:providerObject.getString("imagex2"));
			if (providerObject.has("updated_at"))
				setUpdated_at(providerObject.isNull("updated_at")?null:providerObject.getString("updated_at"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The cursor must include the id, image, imagex2 and updated_at columns that
	 * createContentValues writes.
	 */
	public CupidoIcon(Cursor cursor) {
		super(cursor);
		setId(cursor.getInt(cursor.getColumnIndex("id")));
		setImage(cursor.getString(cursor.getColumnIndex("image")));
		setImagex2(cursor.getString(cursor.getColumnIndex("imagex2")));
		setUpdated_at(cursor.getString(cursor.getColumnIndex("updated_at")));
	}

	public int getId() {
		return id;
	}

	private void setId(int new_value) {
		this.id = new_value;
	}

	public String getImage() {
		return image;
	}

	private void setImage(String new_value) {
		this.image = new_value;
	}

	public void getImageListener(View v, final Image.ImageListener listener) {
		// A null or empty image calls onDone with a null result right away, inside this call,
		// without going through the cache. With a null listener this does nothing.
		if (TextUtils.isEmpty(this.image)) {
			if (listener != null)
				listener.onDone(v, null);
		} else {
			CupidoKit.cacheImage.getBitmap(this.image, v, listener);
		}
	}

	public String getImagex2() {
		return this.imagex2;
	}

	private void setImagex2(String new_value) {
		this.imagex2 = new_value;
	}

	public void getImagex2Listener(View v, final Image.ImageListener listener) {
		if (TextUtils.isEmpty(this.imagex2)) {
			if (listener != null)
				listener.onDone(v, null);
		} else {
			CupidoKit.cacheImage.getBitmap(this.imagex2, v, listener);
		}
	}

	public String getUpdated_at() {
		return updated_at;
	}

	private void setUpdated_at(String new_value) {
		this.updated_at = new_value;
	}

	protected ContentValues createContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("id", this.getId());
		cv.put("image", this.getImage());
		cv.put("imagex2", this.getImagex2());
		cv.put("updated_at", this.getUpdated_at());
		return cv;
	}
	
}
