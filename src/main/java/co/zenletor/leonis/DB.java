/*
 * Maps classes onto SQLite tables through SQLiteOpenHelper: the table is the class's simple name,
 * rows come back as objects built by reflection from the class's Cursor constructor, and writes go
 * in as ContentValues. Table creation and upgrades are left to a DBListener, which the helper
 * calls when the file is first opened at a new version. Every method reaches the database through
 * getReadableDatabase or getWritableDatabase, so nothing is opened until the first query.
 */
package co.zenletor.leonis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQLite helper. A class is stored in the table named after its simple name, and its rows are
 * read back through the class's (Cursor) constructor. The schema itself comes from the DBListener.
 */
public class DB extends SQLiteOpenHelper {

	/**
	 * Supplies the schema: onCreate runs on a file with no tables, and onUpgrade runs when the
	 * stored version is older than the one given to getInstance.
	 */
	public static interface DBListener {
		public void onCreate(SQLiteDatabase db);
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	private final DBListener listener;
	private boolean debug = false;

	private DB(Context context, String path, int version, DBListener listener) {
		super(context, path, null, version);
		this.listener = listener;
	}

	/**
	 * Opens nothing yet: the file at path is created through onCreate, or upgraded through
	 * onUpgrade, on the first call that reads or writes.
	 */
	public static DB getInstance(Context context, String path, int version, DBListener listener) {
		return new DB(context, path, version, listener);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Writes to logcat only after setDebug(true).
	 */
	private void log(String action, Class<?> clazz, String selection) {
		if (debug) Log.d("DB", action + " " + clazz.getSimpleName() + " " + selection);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		listener.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		listener.onUpgrade(db, oldVersion, newVersion);
	}

	public <T> List<T> select(Class<T> clazz, String selection, String[] selectionArgs) {
		return select(clazz, selection, selectionArgs, null, null);
	}

	public <T> List<T> select(Class<T> clazz, String selection, String[] selectionArgs, String groupBy, String limit) {
		log("select", clazz, selection);
		List<T> list = new ArrayList<T>();
		// Every column is read (null projection) with no ordering, so rows come in the order
		// SQLite gives them.
		Cursor cursor = getReadableDatabase().query(clazz.getSimpleName(), null, selection, selectionArgs, groupBy, null, null, limit);
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor(Cursor.class);
			// Lets a protected or private constructor be used, as DBAbstract's constructors are
			// protected.
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				// Each new object reads the current row itself; the cursor is advanced only by
				// this loop.
				list.add(constructor.newInstance(cursor));
			}
		} catch (ReflectiveOperationException e) {
			// A class with no (Cursor) constructor, or one that throws while reading, fails the
			// whole select; the finally block still closes the cursor.
			throw new IllegalArgumentException(clazz.getName() + " cannot be built from a row", e);
		} finally {
			cursor.close();
		}
		return list;
	}

	private <T> T first(Class<T> clazz, String column, int value) {
		// For example, first(clazz, "id", 2) runs WHERE id == ? with "2" and LIMIT 1, so at most
		// one object is built.
		List<T> list = select(clazz, column + " == ?", new String[]{ String.valueOf(value) }, null, "1");
		return list.isEmpty()?null:list.get(0);
	}

	/**
	 * The first row whose "id" column is id, or null.
	 */
	public <T> T getId(Class<T> clazz, int id) {
		return first(clazz, "id", id);
	}

	/**
	 * The row whose "_id" column is _id, or null.
	 */
	public <T> T get_id(Class<T> clazz, int _id) {
		return first(clazz, "_id", _id);
	}

	public int count(Class<?> clazz, String selection, String[] selectionArgs) {
		log("count", clazz, selection);
		// queryNumEntries returns a long, and the count is narrowed to int.
		return (int)DatabaseUtils.queryNumEntries(getReadableDatabase(), clazz.getSimpleName(), selection, selectionArgs);
	}

	public long insert(Class<?> clazz, ContentValues values) {
		log("insert", clazz, values.toString());
		return getWritableDatabase().insert(clazz.getSimpleName(), null, values);
	}

	/**
	 * Updates the rows that match, or inserts values when none does.
	 */
	public void upsert(Class<?> clazz, String whereClause, String[] whereArgs, ContentValues values) {
		log("update", clazz, whereClause);
		// update returns the number of rows changed. Only when that number is 0 are the same
		// values inserted, so the new row gets only what values holds and nothing from whereArgs.
		if (getWritableDatabase().update(clazz.getSimpleName(), values, whereClause, whereArgs) == 0) {
			insert(clazz, values);
		}
	}

	public int delete(Class<?> clazz, String whereClause, String[] whereArgs) {
		log("delete", clazz, whereClause);
		return getWritableDatabase().delete(clazz.getSimpleName(), whereClause, whereArgs);
	}

	/**
	 * Closes the open database; a later call opens it again through the helper.
	 */
	public void onDestory() {
		close();
	}
}
