/*
 * Collects a projection, a sort order and ANDed conditions, then hands them to one of the
 * ContentResolver calls (query, queryCount, update, delete) or to a CursorLoader. Conditions and
 * their argument strings go into two parallel lists appended in the same order, so the n-th "?" in
 * the joined selection takes the n-th argument. Nothing is reset after a terminal call, so reusing
 * a builder runs the same conditions again and further where calls add to them.
 */
package dk.pelmetix.buddyfinder.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fluent builder for queries through the ContentResolver. Every where call adds one condition and
 * the conditions are ANDed; values are passed as selection arguments, never put into the SQL.
 * With no where call, update and delete affect every row.
 */
public class QueryBuilder {
    private String[] mProjection = null;
    private String mOrderBy = null;
    /**
     * Every "?" put into mWhere is matched by one entry in mWhereArgs, in the same order;
     * whereSet's "0" adds no placeholder and so no argument.
     */
    private final List<String> mWhere = new ArrayList<String>();
    private final List<String> mWhereArgs = new ArrayList<String>();

    /**
     * No select call selects all columns.
     */
    public QueryBuilder select(String... columns) {
        mProjection = columns;
        return this;
    }

    /**
     * The value is passed as its string form; SQLite compares it by the column's affinity, so an
     * int matches an INTEGER column.
     */
    public QueryBuilder whereColumnEquals(String column, Object value) {
        mWhere.add(column + " = ?");
        mWhereArgs.add(String.valueOf(value));
        return this;
    }

    public QueryBuilder whereId(int id) {
        // Matches the standard "_id" column from BaseColumns.
        return whereColumnEquals(BaseColumns._ID, id);
    }

    /**
     * An empty set matches no row.
     */
    public QueryBuilder whereColumnInSet(String column, int[] values) {
        return whereSet(column, toStrings(values), false);
    }

    /**
     * An empty set matches every row.
     */
    public QueryBuilder whereColumnNotInSet(String column, int[] values) {
        return whereSet(column, toStrings(values), true);
    }

    /**
     * Same as the int[] version, for boxed values; an empty array adds no condition.
     */
    public QueryBuilder whereColumnNotInSet(String column, Integer[] values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return whereSet(column, strings, true);
    }

    public QueryBuilder orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public Cursor query(Context context, Uri uri) {
        // The caller owns the returned cursor and must close it; queryCount does so itself.
        return context.getContentResolver().query(uri, mProjection, getSelection(), getSelectionArgs(), mOrderBy);
    }

    public int queryCount(Context context, Uri uri) {
        // Counts by running the full query with the builder's projection and reading the cursor's
        // row count.
        Cursor c = query(context, uri);
        int count = c.getCount();
        c.close();
        return count;
    }

    public int update(Context context, ContentValues values, Uri uri) {
        return context.getContentResolver().update(uri, values, getSelection(), getSelectionArgs());
    }

    public int delete(Context context, Uri uri) {
        return context.getContentResolver().delete(uri, getSelection(), getSelectionArgs());
    }

    public CursorLoader createCursorLoader(Context context, Uri uri) {
        // The loader gets the selection and arguments built now; later where calls on this builder
        // don't change it.
        return new CursorLoader(context, uri, mProjection, getSelection(), getSelectionArgs(), mOrderBy);
    }

    /**
     * Adds "column IN (?,?,...)" or "column NOT IN (...)". An empty IN set adds a condition that
     * is always false, and an empty NOT IN set adds none.
     */
    private QueryBuilder whereSet(String column, String[] values, boolean not) {
        if (values.length == 0) {
            if (!not) {
                // SQLite reads the bare term 0 as false, and as it is ANDed with the rest the
                // whole selection matches nothing, e.g. "_id = ? AND 0".
                mWhere.add("0");
            }
            return this;
        }

        String[] placeholders = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            placeholders[i] = "?";
            mWhereArgs.add(values[i]);
        }
        // Example: column "g", values {3, 7}, IN gives "g IN (?,?)" and appends "3" and "7" to the
        // arguments.
        mWhere.add(String.format("%s %s (%s)", column, not ? "NOT IN" : "IN", TextUtils.join(",", placeholders)));
        return this;
    }

    private static String[] toStrings(int[] values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = String.valueOf(values[i]);
        }
        return result;
    }

    /**
     * Null when there are no conditions.
     */
    private String getSelection() {
        // Example: whereId(5).whereColumnInSet("g", {1, 2}) gives "_id = ? AND g IN (?,?)" with
        // the arguments "5", "1", "2".
        return mWhere.isEmpty() ? null : TextUtils.join(" AND ", mWhere);
    }

    private String[] getSelectionArgs() {
        // Null instead of an empty array when no condition added a placeholder.
        return mWhereArgs.isEmpty() ? null : mWhereArgs.toArray(new String[mWhereArgs.size()]);
    }
}
