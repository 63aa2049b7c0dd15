/*
 * Keeps the membership of each group as one row per group and user pair, with an integer flag
 * marking admins, in a table reached through the content provider URI. updateSingleGroup brings
 * one group's rows in line with a given member list: it updates or inserts each pair, then deletes
 * pairs not in the list. addContentValuesForGroup only builds rows for a caller to bulk-insert,
 * and populateGroup reads rows back into a Group's member and admin lists. The table declares no
 * key or unique constraint, so rows stay free of duplicates only if callers update before
 * inserting or delete a group's rows before bulk-inserting them.
 */
package dk.pelmetix.buddyfinder.database.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dk.pelmetix.buddyfinder.database.BaseTable;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.providers.BuddyFinderContentProvider;

import java.util.List;

public class TableGroupMembers extends BaseTable {
    public static final String _TABLE_NAME = "group_members";
    public static final String _CONTENT_TYPE = "dk.pelmetix.buddyfinder.group_member";
    public static final Uri _CONTENT_URI = Uri.withAppendedPath(BuddyFinderContentProvider.CONTENT_URI, "/" + _TABLE_NAME);

    public static final String GROUP_ID = "group_id";
    public static final String USER_ID = "user_id";
    public static final String IS_ADMIN = "is_admin";

    public static final String[] _ALL_FIELDS = {
            GROUP_ID,
            USER_ID,
            IS_ADMIN,
    };

    /**
     * IS_ADMIN holds 0 or 1, since SQLite has no boolean type.
     */
    private static final String _SQL_CREATE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "\t%s INTEGER NOT NULL," +
                    "\t%s INTEGER NOT NULL," +
                    "\t%s INTEGER NOT NULL);",
            _TABLE_NAME, GROUP_ID, USER_ID, IS_ADMIN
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
     * Each pair is updated first and inserted only if no row matched, so running this twice with
     * the same lists adds no rows. Example: members [5, 7], admins [7], stored rows for users 5
     * and 9. Row 5 is updated to is_admin 0, a row for 7 is inserted with is_admin 1, and the
     * final delete removes 9.
     */
    public static void updateSingleGroup(Context context, int groupId, List<Integer> memberIds, List<Integer> adminIds) {
        ContentValues values;
        int rowsChanged;

        for (int memberId : memberIds) {
            values = new ContentValues(3);
            // An admin id that is not also in memberIds gets no row at all.
            values.put(IS_ADMIN, adminIds.contains(memberId) ? 1 : 0);

            rowsChanged = new QueryBuilder()
                    .whereColumnEquals(GROUP_ID, groupId)
                    .whereColumnEquals(USER_ID, memberId)
                    .update(context, values, _CONTENT_URI);

            if (rowsChanged == 0) {
                // The update only needed IS_ADMIN; the key columns are added only for the insert,
                // which needs all three NOT NULL columns.
                values.put(GROUP_ID, groupId);
                values.put(USER_ID, memberId);

                context.getContentResolver().insert(_CONTENT_URI, values);
            }
        }

        // This runs after the loop, so only users dropped from memberIds lose their rows.
        new QueryBuilder()
                .whereColumnEquals(GROUP_ID, groupId)
                .whereColumnNotInSet(USER_ID, memberIds.toArray(new Integer[memberIds.size()]))
                .delete(context, _CONTENT_URI);
    }

    /**
     * Appends one complete row per member to the caller's list and does not touch the database;
     * the caller does the insert.
     */
    public static void addContentValuesForGroup(Context context, Group group, List<ContentValues> contentValues) {
        ContentValues values;

        for (int memberId : group.memberIds) {
            values = new ContentValues(3);
            values.put(IS_ADMIN, group.adminIds.contains(memberId) ? 1 : 0);
            values.put(GROUP_ID, group.id);
            values.put(USER_ID, memberId);

            contentValues.add(values);
        }
    }

    public static void clear(Context context) {
        new QueryBuilder()
                .delete(context, _CONTENT_URI);
    }

    /**
     * Deletes all group members for a group
     * Used when deleting a group
     * @param context Application Context
     * @param groupId ID of group to empty
     */
    public static void deleteGroup(Context context, int groupId) {
        new QueryBuilder()
                .whereColumnEquals(GROUP_ID, groupId)
                .delete(context, _CONTENT_URI);
    }

    /**
     * Both lists are emptied first, so the Group ends up holding only the stored rows.
     */
    public static void populateGroup(Context context, Group group) {
        group.memberIds.clear();
        group.adminIds.clear();

        int userId;

        Cursor c = new QueryBuilder()
                .select(USER_ID, IS_ADMIN)
                .whereColumnEquals(GROUP_ID, group.id)
                .query(context, _CONTENT_URI);

        while (c.moveToNext())
        {
            // Columns are read by position, 0 and 1, matching the select order USER_ID, IS_ADMIN;
            // if the select changes, these indexes must change with it.
            userId = c.getInt(0);
            group.memberIds.add(userId);

            // Any non-zero flag counts as admin.
            if (c.getInt(1) != 0) {
                group.adminIds.add(userId);
            }
        }

        c.close();
    }
}
