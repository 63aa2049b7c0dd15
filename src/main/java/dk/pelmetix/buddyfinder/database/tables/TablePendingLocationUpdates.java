/*
 * Stores location reports that still have to be sent, as rows of a SQLite table reached through
 * the app's content provider URI. The table object gives the database layer its name, content
 * type, URI and schema, while the static helpers read and write rows through a ContentResolver and
 * QueryBuilder. Writes flatten a PendingLocationUpdate into ContentValues, with group ids as a
 * JSON array and state as an integer code. Reads turn each cursor row back into an object via
 * fromCursor, and every read method closes its cursor before returning.
 */
package dk.pelmetix.buddyfinder.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dk.pelmetix.buddyfinder.database.BaseTable;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.model.PendingLocationUpdate;
import dk.pelmetix.buddyfinder.providers.BuddyFinderContentProvider;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pending location update queue
 */
public class TablePendingLocationUpdates extends BaseTable {

	public static final String _TABLE_NAME = "pending_location_updates";
	public static final String _CONTENT_TYPE = "dk.pelmetix.buddyfinder.pending_location_update";
	/**
	 * The URI is the provider's base URI with the table name appended, so renaming the table also
	 * changes the URI callers use.
	 */
	public static final Uri _CONTENT_URI = Uri.withAppendedPath(BuddyFinderContentProvider.CONTENT_URI, "/" + _TABLE_NAME);

	public static final String ID = "_id";
	public static final String GROUP_IDS = "group_ids";
	public static final String COMMENT = "comment";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String TIMESTAMP_CREATED = "timestamp_created";
	public static final String STATE = "state";

	/**
	 * Integer codes that can appear in the STATE column.
	 */
	public static final int _STATE_SENDING = 1;
	public static final int _STATE_FAILED = 2;

	/**
	 * Group ids are kept as JSON text because SQLite has no array type; comment is the only
	 * nullable data column.
	 */
	private static final String _SQL_CREATE = String.format(
		"CREATE TABLE IF NOT EXISTS %s (" +
			"	%s INTEGER PRIMARY KEY AUTOINCREMENT," +
			"	%s TEXT NOT NULL," +
			"	%s TEXT," +
			"	%s DOUBLE NOT NULL," +
			"	%s DOUBLE NOT NULL," +
			"	%s LONG NOT NULL," +
			"	%s INTEGER NOT NULL);",
		_TABLE_NAME, ID, GROUP_IDS, COMMENT, LATITUDE, LONGITUDE, TIMESTAMP_CREATED, STATE);

	public static final String[] _ALL_FIELDS = new String[]{
		ID, GROUP_IDS, COMMENT, LATITUDE, LONGITUDE, TIMESTAMP_CREATED, STATE
	};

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

	/**
	 * Add a pending location update to the queue
	 */
	public static void update(Context context, PendingLocationUpdate pendingUpdate) {
		ContentValues values = new ContentValues(7);
		// Without an id, the ID column is left out so SQLite's autoincrement assigns one; with an
		// id, the row is written under that key.
		if (pendingUpdate.id != null) {
			values.put(ID, pendingUpdate.id);
		}
		// Serializes the int array to JSON text, e.g. {3, 7} becomes "[3,7]", which fromCursor
		// parses back.
		values.put(GROUP_IDS, WebserviceClient.GSON.toJson(pendingUpdate.groupIds));
		values.put(COMMENT, pendingUpdate.comment);
		values.put(LATITUDE, pendingUpdate.lat);
		values.put(LONGITUDE, pendingUpdate.lon);
		values.put(TIMESTAMP_CREATED, pendingUpdate.timestampCreated);
		values.put(STATE, pendingUpdate.state.stateValue);
		context.getContentResolver().insert(_CONTENT_URI, values);
	}

	/**
	 * Clear the whole queue
	 */
	public static void clear(Context context) {
		new QueryBuilder().delete(context, _CONTENT_URI);
	}

	public static PendingLocationUpdate fromCursor(Cursor c) {
		// Column indexes are looked up by name, so the order of the projected columns does not
		// matter.
		int columnIndexComment = c.getColumnIndex(COMMENT);
		String groupIdsJson = c.getString(c.getColumnIndex(GROUP_IDS));
		int[] groupIds = WebserviceClient.GSON.fromJson(groupIdsJson, int[].class);
		// JSON that parses to null yields an empty array instead, so callers can iterate group ids
		// without a null check.
		if (groupIds == null) {
			groupIds = new int[]{};
		}
		return new PendingLocationUpdate(
			c.getInt(c.getColumnIndex(ID)),
			groupIds,
			c.isNull(columnIndexComment) ? null : c.getString(columnIndexComment),
			c.getDouble(c.getColumnIndex(LATITUDE)),
			c.getDouble(c.getColumnIndex(LONGITUDE)),
			c.getLong(c.getColumnIndex(TIMESTAMP_CREATED)),
			c.getInt(c.getColumnIndex(STATE))
		);
	}

	/**
	 * Number of items in the queue
	 */
	public static int getCount(Context context) {
		return new QueryBuilder().queryCount(context, _CONTENT_URI);
	}

	/**
	 * Retrive all items in the queue
	 */
	public static Collection<PendingLocationUpdate> getAll(Context context) {
		Cursor c = new QueryBuilder()
			.select(_ALL_FIELDS)
			.query(context, _CONTENT_URI);
		List<PendingLocationUpdate> result = new ArrayList<>();
		while (c.moveToNext()) {
			result.add(fromCursor(c));
		}
		c.close();
		return result;
	}

	/**
	 * Get a specific pending update
	 */
	public static PendingLocationUpdate get(Context context, int id) {
		Cursor c = new QueryBuilder()
			.select(_ALL_FIELDS)
			.whereId(id)
			.query(context, _CONTENT_URI);
		PendingLocationUpdate result = null;
		// Only the first row is read; ID is the primary key, so at most one row matches, and null
		// means no such id.
		if (c.moveToNext()) {
			result = fromCursor(c);
		}
		c.close();
		return result;
	}

	/**
	 * Get the first pending update in the queue
	 */
	public static PendingLocationUpdate getFirst(Context context) {
		Cursor c = new QueryBuilder()
			.select(_ALL_FIELDS)
			.query(context, _CONTENT_URI);
		PendingLocationUpdate result = null;
		// Takes whichever row the query returns first, as no ordering is requested; null means the
		// queue is empty.
		if (c.moveToNext()) {
			result = fromCursor(c);
		}
		c.close();
		return result;
	}

	/**
	 * Remove a pending update from the queue
	 */
	public static void delete(Context context, PendingLocationUpdate pendingLocationUpdate) {
		// An update that was never stored has no id, and then nothing is deleted.
		if (pendingLocationUpdate.id != null) {
			new QueryBuilder()
				.whereId(pendingLocationUpdate.id)
				.delete(context, _CONTENT_URI);
		}
	}
}
