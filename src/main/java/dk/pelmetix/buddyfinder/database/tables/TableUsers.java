/*
 * Mirrors the known users in a SQLite table behind the content provider and keeps an in-memory
 * cache keyed by user id in front of it. Writes go through ContentResolver inserts and then drop
 * the affected cache entries, so the next get reloads from the table. get consults the cache first
 * and falls back to a database query, caching whatever it finds, including the NO_USER placeholder
 * for unknown ids.
 */
package dk.pelmetix.buddyfinder.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.SparseArray;

import dk.pelmetix.buddyfinder.database.BaseTable;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.model.User;
import dk.pelmetix.buddyfinder.providers.BuddyFinderContentProvider;

import java.util.Collection;

public class TableUsers extends BaseTable {

	public static final String _TABLE_NAME = "users";
	public static final String _CONTENT_TYPE = "dk.pelmetix.buddyfinder.user";
	public static final Uri _CONTENT_URI = Uri.withAppendedPath(BuddyFinderContentProvider.CONTENT_URI, "/" + _TABLE_NAME);

	public static final String ID = "_id";
	public static final String USERNAME = "username";
	public static final String DISPLAY_NAME = "display_name";

	private static final String _SQL_CREATE = String.format("CREATE TABLE IF NOT EXISTS %s (" +
		"	%s INTEGER PRIMARY KEY AUTOINCREMENT," +
		"	%s TEXT NOT NULL," +
		"	%s TEXT);",
		_TABLE_NAME, ID, USERNAME, DISPLAY_NAME);

	public static final String[] _ALL_FIELDS = new String[]{ID, USERNAME, DISPLAY_NAME};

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

	private static ContentValues getContentValues(User u) {
		ContentValues values = new ContentValues(3);
		// The user's own id is written into _id, so rows keep the ids from the User objects rather
		// than autoincrement values.
		values.put(ID, u.id);
		values.put(USERNAME, u.username);
		values.put(DISPLAY_NAME, u.displayname);
		return values;
	}

	/**
	 * Update information on single user
	 */
	public static void update(Context context, User user) {
		context.getContentResolver().insert(_CONTENT_URI, getContentValues(user));
		// Only this user's cache entry is dropped; the other entries stay valid.
		sUserCache.remove(user.id);
	}

	/**
	 * Update user information for users and delete removed users
	 *
	 * @param allUsers All known users
	 * @param context  Android context
	 */
	public static void update(Context context, Collection<User> allUsers) {
		ContentValues[] valuesArray = new ContentValues[allUsers.size()];
		int[] ids = new int[allUsers.size()];

		int i = 0;
		for (User u : allUsers) {
			ids[i] = u.id;
			valuesArray[i++] = getContentValues(u);
		}
		// All given users are inserted in one call, then rows whose id is not among them are
		// deleted, e.g. given users 1 and 2, a stored user 5 is removed.
		context.getContentResolver().bulkInsert(_CONTENT_URI, valuesArray);
		new QueryBuilder()
			.whereColumnNotInSet(ID, ids)
			.delete(context, _CONTENT_URI);

		// Many rows may have changed or gone, so the whole cache is emptied rather than patched.
		clearCache();
	}

	/**
	 * Clear user table and the cache
	 */
	public static void clear(Context context) {
		new QueryBuilder().delete(context, _CONTENT_URI);
		clearCache();
	}

	private static User fromCursor(Cursor c) {
		int columnIndexDisplayName = c.getColumnIndex(DISPLAY_NAME);
		return new User(
			c.getInt(c.getColumnIndex(ID)),
			c.getString(c.getColumnIndex(USERNAME)),
			c.isNull(columnIndexDisplayName) ? null : c.getString(columnIndexDisplayName)
		);
	}

	/**
	 * Static, so it is shared by all callers in the process and lives as long as the class is
	 * loaded.
	 */
	private static SparseArray<User> sUserCache = new SparseArray<>();

	/**
	 * Clear the user cache
	 */
	private static void clearCache() {
		sUserCache.clear();
	}

	/**
	 * Get a user from the cache or the database
	 *
	 * @param id User id
	 * @return User instance
	 */
	public static User get(Context context, int id) {
		User result = sUserCache.get(id);
		if (result == null) {
			result = getFromDatabase(context, id);
			// A miss is cached too: an unknown id stores NO_USER and keeps returning it until the
			// cache is cleared or that id is updated.
			sUserCache.put(id, result);
		}
		return result;
	}

	private static User getFromDatabase(Context context, int id) {
		Cursor c = new QueryBuilder()
			.select(_ALL_FIELDS)
			.whereId(id)
			.query(context, _CONTENT_URI);
		User result = User.NO_USER;
		if (c.moveToNext()) {
			result = fromCursor(c);
		}
		c.close();
		return result;
	}
}
