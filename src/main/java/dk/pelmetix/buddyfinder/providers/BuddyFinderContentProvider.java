/*
 * Backs the app's SQLite database with one ContentProvider: each call resolves its URI to a table
 * from BaseTable._ALL, runs the matching SQLiteDatabase call on that table and, for writes,
 * notifies the same URI. Queries register that URI on their cursor, so a CursorLoader watching it
 * reloads after any insert, update or delete there. The nested DatabaseHelper opens the file and
 * passes create and upgrade on to every table in turn.
 */
package dk.pelmetix.buddyfinder.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import dk.pelmetix.buddyfinder.database.BaseTable;

/**
 * Serves every table of BaseTable._ALL at its own URI, CONTENT_URI plus the table name. Inserts
 * replace a row with the same key, and every write notifies the URI it was made on.
 */
public class BuddyFinderContentProvider extends ContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://dk.pelmetix.buddyfinder.provider");

    private static final String DATABASE_NAME = "buddyfinder.db";
    /**
     * When this number rises, SQLiteOpenHelper calls onUpgrade on the next open, which hands the
     * old and new versions to every table.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // Only the helper is built here; the database file is opened, and created if needed, on
        // the first getReadableDatabase or getWritableDatabase call.
        mDatabaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * The tables build their URIs with a leading "/", which gives a path like "//groups", so the
     * table is found by the last path segment rather than by the path itself.
     */
    private static BaseTable getTable(Uri uri) {
        // Segments before the last are ignored, so any URI ending in a table's name reaches that
        // table.
        String tableName = uri.getLastPathSegment();
        for (BaseTable table : BaseTable._ALL) {
            if (table.getTableName().equals(tableName)) {
                return table;
            }
        }
        // Every public method calls this first (bulkInsert before its transaction), so an unknown
        // table surfaces as IllegalArgumentException from the provider call.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private void notifyChange(Uri uri) {
        // A null observer means no observer is left out of the notification.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return getTable(uri).getContentType();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = db.query(getTable(uri).getTableName(), projection, selection, selectionArgs, null, null, sortOrder);
        // Lets CursorLoaders reload when this URI is notified.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // CONFLICT_REPLACE removes a row whose key clashes and inserts the new one; the returned
        // URI carries the row id the insert reports.
        long id = db.insertWithOnConflict(getTable(uri).getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * All rows go in one transaction, each replacing a row with the same key.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        String tableName = getTable(uri).getTableName();
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentValues values : valuesArray) {
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // If any insert throws, this line is skipped and endTransaction rolls back every row
            // of the batch, and no notification is sent.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // One notification for the whole batch rather than one per row.
        notifyChange(uri);
        // The count is the number of value sets given, not a count read back from the database.
        return valuesArray.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.update(getTable(uri).getTableName(), values, selection, selectionArgs);
        // Notifies even when no row changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int count = db.delete(getTable(uri).getTableName(), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once, when the database file is first created.
            for (BaseTable table : BaseTable._ALL) {
                table.onCreate(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (BaseTable table : BaseTable._ALL) {
                table.onUpgrade(db, oldVersion, newVersion);
            }
        }
    }
}
