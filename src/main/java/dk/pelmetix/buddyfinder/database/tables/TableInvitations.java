/*
 * Stores invitations to groups. Each row holds the group id and a copy of its title, the inviter
 * and invitee ids, an accepted state, and creation and acceptance timestamps. A single invitation
 * is upserted: an update by id is tried, and the row is inserted if nothing matched. A collection
 * replaces the stored set with a bulk insert, then deletes every id not in it. fromCursor maps a
 * row back to an Invitation and keeps the nullable columns as null.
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
import dk.pelmetix.buddyfinder.model.Invitation;
import dk.pelmetix.buddyfinder.providers.BuddyFinderContentProvider;

import java.util.Collection;

public class TableInvitations extends BaseTable {
    public static final String _TABLE_NAME = "invitations";
    public static final String _CONTENT_TYPE = "dk.pelmetix.buddyfinder.invitation";
    public static final Uri _CONTENT_URI = Uri.withAppendedPath(BuddyFinderContentProvider.CONTENT_URI, "/" + _TABLE_NAME);

    public static final String ID = BaseColumns._ID;
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_TITLE = "group_title";
    public static final String INVITER_ID = "inviter_id";
    public static final String INVITEE_ID = "invitee_id";
    public static final String ACCEPTED = "accepted";
    public static final String TIMESTAMP_CREATED = "timestamp_created";
    public static final String TIMESTAMP_ACCEPTED = "timestamp_accepted";

    public static final String[] _ALL_FIELDS = {
            ID,
            GROUP_ID,
            GROUP_TITLE,
            INVITER_ID,
            INVITEE_ID,
            ACCEPTED,
            TIMESTAMP_CREATED,
            TIMESTAMP_ACCEPTED,
    };

    /**
     * ACCEPTED and TIMESTAMP_ACCEPTED are the only nullable columns, so an unanswered invitation
     * (NULL) stays distinct from a declined one (0).
     */
    private static final String _SQL_CREATE = String.format(
            "CREATE TABLE IF NOT EXISTS %s (" +
                    "\t%s INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "\t%s INTEGER NOT NULL," +
                    "\t%s TEXT NOT NULL," +
                    "\t%s INTEGER NOT NULL," +
                    "\t%s INTEGER NOT NULL," +
                    "\t%s INTEGER," +
                    "\t%s LONG NOT NULL," +
                    "\t%s LONG);",
            _TABLE_NAME, ID, GROUP_ID, GROUP_TITLE, INVITER_ID, INVITEE_ID, ACCEPTED, TIMESTAMP_CREATED, TIMESTAMP_ACCEPTED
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
     * Upserts by id. Example: if id 42 is stored, its row is overwritten and update returns 1, so
     * nothing is inserted; if it is not stored, update returns 0 and the same values, id included,
     * are inserted.
     */
    public static void update(Context context, Invitation invitation) {
        ContentValues values = new ContentValues(8);
        values.put(ID, invitation.id);
        values.put(GROUP_ID, invitation.groupId);
        values.put(GROUP_TITLE, invitation.groupTitle);
        values.put(INVITER_ID, invitation.inviterId);
        values.put(INVITEE_ID, invitation.inviteeId);
        // Three-state mapping: null stays SQL NULL, true becomes 1 and false becomes 0; fromCursor
        // reverses it with isNull and != 0.
        values.put(ACCEPTED, invitation.accepted == null ? null : (invitation.accepted ? 1 : 0));
        values.put(TIMESTAMP_CREATED, invitation.timestampCreated);
        values.put(TIMESTAMP_ACCEPTED, invitation.timestampAccepted);

        int rows = new QueryBuilder()
                .whereId(invitation.id)
                .update(context, values, _CONTENT_URI);

        if (rows == 0) {
            context.getContentResolver().insert(_CONTENT_URI, values);
        }
    }

    /**
     * Makes the stored invitations match the collection. Example: stored ids 10 and 11, collection
     * holds 11 and 12. Rows 11 and 12 are bulk-inserted, then the not-in-set delete removes 10.
     */
    public static void update(Context context, Collection<Invitation> invitations) {
        ContentValues[] contentValues = new ContentValues[invitations.size()];
        int i = 0;
        // ids and contentValues share the index i. ids[i] is filled first, and i advances only
        // when the values are stored, so both arrays stay aligned.
        int[] ids = new int[invitations.size()];

        for (Invitation invitation : invitations) {
            // Add the invitation to the array
            ids[i] = invitation.id;

            ContentValues values = new ContentValues(8);
            values.put(ID, invitation.id);
            values.put(GROUP_ID, invitation.groupId);
            values.put(GROUP_TITLE, invitation.groupTitle);
            values.put(INVITER_ID, invitation.inviterId);
            values.put(INVITEE_ID, invitation.inviteeId);
            // Same three-state mapping as the single-invitation update.
            values.put(ACCEPTED, invitation.accepted == null ? null : (invitation.accepted ? 1 : 0));
            values.put(TIMESTAMP_CREATED, invitation.timestampCreated);
            values.put(TIMESTAMP_ACCEPTED, invitation.timestampAccepted);

            contentValues[i++] = values;
        }

        // insert the invitations into the invitations table
        context.getContentResolver().bulkInsert(_CONTENT_URI, contentValues);

        // delete all invitations that were not part of this call
        new QueryBuilder()
                .whereColumnNotInSet(ID, ids)
                .delete(context, _CONTENT_URI);

    }

    public static void clear(Context context) {
        new QueryBuilder()
                .delete(context, _CONTENT_URI);
    }

    /**
     * Columns are found by name, so the cursor must include every field, for example by selecting
     * _ALL_FIELDS. The two nullable columns are checked with isNull first because getInt and
     * getLong cannot return null.
     */
    public static Invitation fromCursor(Cursor c) {
        int indexTimestampAccepted = c.getColumnIndex(TIMESTAMP_ACCEPTED);
        int indexAccepted = c.getColumnIndex(ACCEPTED);
        return new Invitation(
                c.getInt(c.getColumnIndex(ID)),
                c.getInt(c.getColumnIndex(GROUP_ID)),
                c.getString(c.getColumnIndex(GROUP_TITLE)),
                c.getInt(c.getColumnIndex(INVITER_ID)),
                c.getInt(c.getColumnIndex(INVITEE_ID)),
                c.isNull(indexAccepted) ? null : (c.getInt(indexAccepted) != 0),
                c.getLong(c.getColumnIndex(TIMESTAMP_CREATED)),
                c.isNull(indexTimestampAccepted) ? null : c.getLong(indexTimestampAccepted)
        );
    }

    /**
     * Counts every stored invitation row, with no filter.
     */
    public static int getCount(Context context) {
        return new QueryBuilder()
                .queryCount(context, _CONTENT_URI);
    }
}
