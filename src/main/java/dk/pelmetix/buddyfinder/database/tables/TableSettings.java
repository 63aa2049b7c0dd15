/*
 * Keeps key/value settings in a two-column SQLite table served through the app's content provider.
 * Reads select the value for one key and return null when the key is missing. Writes update the
 * matching row first and insert only if none was updated, which keeps one row per key as long as
 * all writes go through put. Putting a null string deletes the key instead.
 */
package dk.pelmetix.buddyfinder.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dk.pelmetix.buddyfinder.database.BaseTable;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.providers.BuddyFinderContentProvider;

public class TableSettings extends BaseTable {

	public static final String _TABLE_NAME = "settings";
	public static final String _CONTENT_TYPE = "dk.pelmetix.buddyfinder.setting";
	public static final Uri _CONTENT_URI = Uri.withAppendedPath(BuddyFinderContentProvider.CONTENT_URI, "/" + _TABLE_NAME);

	public static final String KEY = "key";
	public static final String VALUE = "value";

	/**
	 * VALUE is declared TEXT, so SQLite's type affinity stores int and long values as text; getInt
	 * and getLong convert them back, e.g. 42 is stored as "42" and read as 42.
	 */
	private static final String _SQL_CREATE = String.format("CREATE TABLE IF NOT EXISTS %s (" +
		"	%s TEXT NOT NULL," +
		"	%s TEXT NOT NULL);",
		_TABLE_NAME, KEY, VALUE);

	public static final String[] _ALL_FIELDS = new String[]{KEY, VALUE};

	@Override
	public String getTableName() {
		return _TABLE_NAME;
	}

	@Override
	public String getContentType() {
		return _CONTENT_TYPE;
	}

	@Override
	public Uri getContentUri() {
		return _CONTENT_URI;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(_SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public static String getString(Context context, String key) {
		Cursor c = new QueryBuilder()
			.select(VALUE)
			.whereColumnEquals(KEY, key)
			.query(context, _CONTENT_URI);
		String result = null;
		if (c.moveToNext()) {
			// Index 0 is the VALUE column, the only one selected.
			result = c.getString(0);
		}
		c.close();
		return result;
	}

	public static Integer getInt(Context context, String key) {
		Cursor c = new QueryBuilder()
			.select(VALUE)
			.whereColumnEquals(KEY, key)
			.query(context, _CONTENT_URI);
		Integer result = null;
		if (c.moveToNext()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	public static Long getLong(Context context, String key) {
		Cursor c = new QueryBuilder()
			.select(VALUE)
			.whereColumnEquals(KEY, key)
			.query(context, _CONTENT_URI);
		Long result = null;
		if (c.moveToNext()) {
			result = c.getLong(0);
		}
		c.close();
		return result;
	}

	public static void put(Context context, String key, String value) {
		// VALUE is NOT NULL, so a null value is expressed by removing the key's row.
		if (value == null) {
			clear(context, key);
		} else {
			ContentValues values = new ContentValues(2);
			values.put(KEY, key);
			values.put(VALUE, value);
			int count = new QueryBuilder()
				.whereColumnEquals(KEY, key)
				.update(context, values, _CONTENT_URI);
			// No row was updated, so the key is new and gets inserted; an existing key is
			// overwritten in place.
			if (count == 0) {
				context.getContentResolver().insert(_CONTENT_URI, values);
			}
		}
	}

	/**
	 * Primitive overloads cannot receive null, so they skip the clear branch and always upsert.
	 */
	public static void put(Context context, String key, int value) {
		ContentValues values = new ContentValues(2);
		values.put(KEY, key);
		values.put(VALUE, value);
		int count = new QueryBuilder()
			.whereColumnEquals(KEY, key)
			.update(context, values, _CONTENT_URI);
		if (count == 0) {
			context.getContentResolver().insert(_CONTENT_URI, values);
		}
	}

	public static void put(Context context, String key, long value) {
		ContentValues values = new ContentValues(2);
		values.put(KEY, key);
		values.put(VALUE, value);
		int count = new QueryBuilder()
			.whereColumnEquals(KEY, key)
			.update(context, values, _CONTENT_URI);
		if (count == 0) {
			context.getContentResolver().insert(_CONTENT_URI, values);
		}
	}

	/**
	 * Deletes every row with this key.
	 */
	public static void clear(Context context, String key) {
		new QueryBuilder()
			.whereColumnEquals(KEY, key)
			.delete(context, _CONTENT_URI);
	}
}
