/*
 * Stores reported positions: each row ties a member and a group to a latitude, a longitude, an
 * optional comment and a creation timestamp. A single update is upserted by id, and a collection
 * is bulk-inserted. Unlike the groups and invitations tables, the bulk path deletes nothing, so
 * stored history only grows until clear is called. Reads fetch one update by id or the newest
 * update for a member in a group, and return null when no row matches.
 */
package dk.pelmetix.buddyfinder.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import dk.pelmetix.buddyfinder.database.BaseTable;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.providers.BuddyFinderContentProvider;

import java.util.Collection;

public class TableLocationUpdates extends BaseTable {

    public static final String _TABLE_NAME = "location_updates";
    public static final String _CONTENT_TYPE = "dk.pelmetix.buddyfinder.location_update";
    public static final Uri _CONTENT_URI = Uri.withAppendedPath(BuddyFinderContentProvider.CONTENT_URI, "/" + _TABLE_NAME);

    public static final String ID = BaseColumns._ID;
    public static final String GROUP_ID = "group_id";
    public static final String MEMBER_ID = "member_id";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String COMMENT = "comment";
    public static final String TIMESTAMP_CREATED = "timestamp_created";

    /**
     * The order here differs from the table's (COMMENT comes before LATITUDE); fromCursor looks
     * columns up by name, so the order does not matter.
     */
    public static final String[] _ALL_FIELDS = {
            ID,
            GROUP_ID,
            MEMBER_ID,
            COMMENT,
            LATITUDE,
            LONGITUDE,
            TIMESTAMP_CREATED,
    };

    /**
     * COMMENT is the only nullable column. In SQLite, DOUBLE gets REAL affinity and LONG gets
     * NUMERIC affinity, so whole-number timestamps are stored as integers.
     */
    private static final String _SQL_CREATE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "\t%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "\t%s INTEGER NOT NULL," +
                    "\t%s INTEGER NOT NULL," +
                    "\t%s TEXT," +
                    "\t%s DOUBLE NOT NULL," +
                    "\t%s DOUBLE NOT NULL," +
                    "\t%s LONG NOT NULL);",
            _TABLE_NAME, ID, GROUP_ID, MEMBER_ID, COMMENT, LATITUDE, LONGITUDE, TIMESTAMP_CREATED
    );

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(_SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public String getContentType() {
        return _CONTENT_TYPE;
    }

    @Override
    public String getTableName() {
        return _TABLE_NAME;
    }

    @Override
    public Uri getContentUri() {
        return _CONTENT_URI;
    }

    /**
     * Upserts by id. Example: update 7 is already stored, so its row is overwritten, 1 is returned
     * and no insert follows; an unknown id returns 0 and the row is inserted with that id.
     */
    public static void update(Context context, LocationUpdate locationUpdate) {
        ContentValues values = new ContentValues(7);
        values.put(ID, locationUpdate.id);
        values.put(GROUP_ID, locationUpdate.groupId);
        values.put(MEMBER_ID, locationUpdate.memberId);
        values.put(COMMENT, locationUpdate.comment);
        values.put(LATITUDE, locationUpdate.lat);
        values.put(LONGITUDE, locationUpdate.lon);
        values.put(TIMESTAMP_CREATED, locationUpdate.timestampCreated);

        int rows = new QueryBuilder()
                .whereId(locationUpdate.id)
                .update(context, values, _CONTENT_URI);

        if (rows == 0) {
            context.getContentResolver().insert(_CONTENT_URI, values);
        }
    }

    /**
     * Only appends. Updates already stored are neither updated nor deleted here, and i advances
     * once per entry so every slot of the array is filled.
     */
    public static void update(Context context, Collection<LocationUpdate> locationUpdates) {
        ContentValues[] contentValues = new ContentValues[locationUpdates.size()];
        int i = 0;
        for (LocationUpdate locationUpdate : locationUpdates) {
            ContentValues values = new ContentValues(7);
            values.put(ID, locationUpdate.id);
            values.put(GROUP_ID, locationUpdate.groupId);
            values.put(MEMBER_ID, locationUpdate.memberId);
            values.put(COMMENT, locationUpdate.comment);
            values.put(LATITUDE, locationUpdate.lat);
            values.put(LONGITUDE, locationUpdate.lon);
            values.put(TIMESTAMP_CREATED, locationUpdate.timestampCreated);

            contentValues[i++] = values;
        }

        // insert the location updates into the location updates table
        context.getContentResolver().bulkInsert(_CONTENT_URI, contentValues);
    }

    public static void clear(Context context) {
        new QueryBuilder()
                .delete(context, _CONTENT_URI);
    }

    /**
     * The comment is null-checked before being read, so a missing comment stays null in the
     * LocationUpdate.
     */
    public static LocationUpdate fromCursor(Cursor c) {
        int indexComment = c.getColumnIndex(COMMENT);
        return new LocationUpdate(
                c.getInt(c.getColumnIndex(ID)),
                c.getInt(c.getColumnIndex(GROUP_ID)),
                c.getInt(c.getColumnIndex(MEMBER_ID)),
                c.isNull(indexComment) ? null : c.getString(indexComment),
                c.getDouble(c.getColumnIndex(LATITUDE)),
                c.getDouble(c.getColumnIndex(LONGITUDE)),
                c.getLong(c.getColumnIndex(TIMESTAMP_CREATED))
        );
    }

    /**
     * Returns null, not a placeholder object, when the id is not stored.
     */
    public static LocationUpdate get(Context context, int id) {
        Cursor c = new QueryBuilder()
                .select(_ALL_FIELDS)
                .whereId(id)
                .query(context, _CONTENT_URI);

        LocationUpdate result = null;

        if (c.moveToNext()) {
            result = fromCursor(c);
        }

        c.close();

        return result;
    }

    /**
     * Rows are sorted newest first by TIMESTAMP_CREATED and only the first is read. Updates with
     * equal timestamps come back in whatever order the query returns them. Returns null when the
     * member has no update in that group.
     */
    public static LocationUpdate getLatestForUserInGroup(Context context, int userId, int groupId) {
        Cursor c = new QueryBuilder()
                .select(_ALL_FIELDS)
                .whereColumnEquals(MEMBER_ID, userId)
                .whereColumnEquals(GROUP_ID, groupId)
                .orderBy(String.format("%s DESC", TIMESTAMP_CREATED))
                .query(context, _CONTENT_URI);

        LocationUpdate result = null;

        if (c.moveToNext()) {
            result = fromCursor(c);
        }

        c.close();

        return result;
    }
}
