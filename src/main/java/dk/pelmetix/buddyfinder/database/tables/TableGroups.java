/*
 * Stores groups (id, title, creation and modification timestamps) and keeps their member lists in
 * step through TableGroupMembers. A write for one group inserts its row and syncs its members. A
 * write for a collection replaces the stored set: it deletes groups not in the collection and
 * rewrites the members of the given groups. Reads turn rows into Group objects and fill their
 * member and admin lists from the members table. get serves a static in-memory cache, and every
 * write path either evicts one entry from that cache or empties it.
 */
package dk.pelmetix.buddyfinder.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.SparseArray;

import dk.pelmetix.buddyfinder.database.BaseTable;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.providers.BuddyFinderContentProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TableGroups extends BaseTable {
    public static final String _TABLE_NAME = "groups";
    public static final String _CONTENT_TYPE = "dk.pelmetix.buddyfinder.group";
    public static final Uri _CONTENT_URI = Uri.withAppendedPath(BuddyFinderContentProvider.CONTENT_URI, "/" + _TABLE_NAME);

    public static final String ID = BaseColumns._ID;
    public static final String TITLE = "title";
    public static final String TIMESTAMP_CREATED = "timestamp_created";
    public static final String TIMESTAMP_MODIFIED = "timestamp_modified";

    public static final String[] _ALL_FIELDS = {
            ID,
            TITLE,
            TIMESTAMP_CREATED,
            TIMESTAMP_MODIFIED,
    };

    /**
     * ID is an autoincrement key, but both update paths supply the Group's own id, so stored ids
     * come from the Group objects rather than from SQLite.
     */
    private static final String _SQL_CREATE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "\t%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "\t%s TEXT NOT NULL," +
                    "\t%s LONG NOT NULL," +
                    "\t%s LONG NOT NULL);",
            _TABLE_NAME, ID, TITLE, TIMESTAMP_CREATED, TIMESTAMP_MODIFIED
    );

    /**
     * get fills this cache, the single-group update and delete remove that group's entry, and the
     * bulk update and clear empty it.
     */
    private static SparseArray<Group> sGroupCache = new SparseArray<Group>();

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
     * The group row is written with a plain insert that carries the Group's id, then its members
     * are synced. The cache entry is evicted last, so the next get reloads both the row and the
     * member lists.
     */
    public static void update(Context context, Group group) {
        ContentValues values = new ContentValues(4);
        values.put(ID, group.id);
        values.put(TITLE, group.title);
        values.put(TIMESTAMP_CREATED, group.timestampCreated);
        values.put(TIMESTAMP_MODIFIED, group.timestampModified);

        context.getContentResolver().insert(_CONTENT_URI, values);

        TableGroupMembers.updateSingleGroup(context, group.id, group.memberIds, group.adminIds);

        sGroupCache.remove(group.id);
    }

    /**
     * Replaces the stored groups with the collection. Example: stored groups 1, 2 and 3,
     * collection holds 2 and 4. Rows 2 and 4 are bulk-inserted, and the not-in-set delete removes
     * 1 and 3. Member rows for 2 and 4 are deleted, then inserted again from the collected values.
     */
    public static void update(Context context, Collection<Group> groups) {
        ContentValues[] contentValues = new ContentValues[groups.size()];
        List<ContentValues> groupMembersContentValues = new ArrayList<ContentValues>();
        int i = 0;
        // ids and contentValues share the index i, which is incremented once per group at the end
        // of the loop.
        int[] ids = new int[groups.size()];

        for (Group group : groups) {
            ids[i] = group.id;

            // Add the group to the array
            ContentValues values = new ContentValues(4);
            values.put(ID, group.id);
            values.put(TITLE, group.title);
            values.put(TIMESTAMP_CREATED, group.timestampCreated);
            values.put(TIMESTAMP_MODIFIED, group.timestampModified);

            contentValues[i] = values;

            // Add the group members to another array
            TableGroupMembers.addContentValuesForGroup(context, group, groupMembersContentValues);
            i++;
        }

        // insert the groups into the groups table
        context.getContentResolver().bulkInsert(_CONTENT_URI, contentValues);

        // delete all groups that was not part of this call
        new QueryBuilder()
                .whereColumnNotInSet(ID, ids)
                .delete(context, _CONTENT_URI);

        // remove the old group members of these groups before inserting the new ones
        new QueryBuilder()
                .whereColumnInSet(TableGroupMembers.GROUP_ID, ids)
                .delete(context, TableGroupMembers._CONTENT_URI);

        // insert the group members into the group members table
        context.getContentResolver().bulkInsert(
                TableGroupMembers._CONTENT_URI,
                groupMembersContentValues.toArray(new ContentValues[groupMembersContentValues.size()])
        );

        // The whole cache is dropped because any group may have changed or been deleted.
        clearCache();
    }

    /**
     * Members are removed first, then the groups they belong to, then the cached groups.
     */
    public static void clear(Context context) {
        TableGroupMembers.clear(context);

        new QueryBuilder()
                .delete(context, _CONTENT_URI);

        clearCache();
    }

    /**
     * Removes the group's members before the group row itself, then the cached copy.
     */
    public static void delete(Context context, int id) {
        TableGroupMembers.deleteGroup(context, id);

        new QueryBuilder()
                .whereId(id)
                .delete(context, _CONTENT_URI);

        sGroupCache.remove(id);
    }

    /**
     * Columns are found by name, so the cursor must include all four fields. The member lists are
     * left empty here and are filled by populateGroup.
     */
    private static Group fromCursor(Cursor c) {
        return new Group(
                c.getInt(c.getColumnIndex(ID)),
                c.getString(c.getColumnIndex(TITLE)),
                c.getLong(c.getColumnIndex(TIMESTAMP_CREATED)),
                c.getLong(c.getColumnIndex(TIMESTAMP_MODIFIED))
        );
    }

    /**
     * The array is sized from getCount before iterating. Each group then costs one more query to
     * load its members, so N groups take N+1 queries. This path neither reads nor fills the cache.
     */
    public static Group[] getAll(Context context) {
        // sort order TITLE ASC
        Cursor c = new QueryBuilder()
                .select(_ALL_FIELDS)
                .orderBy(String.format("%s ASC", TITLE))
                .query(context, _CONTENT_URI);

        Group[] result = new Group[c.getCount()];
        int i = 0;
        Group g;
        while (c.moveToNext()) {
            g = fromCursor(c);
            result[i++] = g;
            TableGroupMembers.populateGroup(context, g);
        }
        c.close();

        return result;
    }

    public static int getCount(Context context) {
        return new QueryBuilder()
                .queryCount(context, _CONTENT_URI);
    }

    private static void clearCache() {
        sGroupCache.clear();
    }

    /**
     * On a miss, the result is cached even when it is Group.NO_GROUP, so an unknown id keeps
     * returning that placeholder until an update, delete or clear evicts it. Callers receive the
     * cached instance itself, so any change they make to it is seen by later get calls.
     */
    public static Group get(Context context, int id) {
        Group result = sGroupCache.get(id);

        if (result == null) {
            result = getFromDatabase(context, id);
            sGroupCache.put(id, result);
        }

        return result;
    }

    /**
     * Returns Group.NO_GROUP instead of null when no row matches; if several rows match, only the
     * first is used.
     */
    private static Group getFromDatabase(Context context, int id) {
        Cursor c = new QueryBuilder()
                .select(_ALL_FIELDS)
                .whereId(id)
                .query(context, _CONTENT_URI);

        Group result = Group.NO_GROUP;
        if (c.moveToNext()) {
            result = fromCursor(c);
            TableGroupMembers.populateGroup(context, result);
        }
        c.close();

        return result;
    }

}
