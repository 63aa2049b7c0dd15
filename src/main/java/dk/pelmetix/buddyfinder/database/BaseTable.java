package dk.pelmetix.buddyfinder.database;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dk.pelmetix.buddyfinder.database.tables.TableGroupMembers;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableInvitations;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TablePendingLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TableSettings;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;

/**
 * Base for each SQLite table class. A subclass supplies its schema creation, its upgrade steps,
 * and the content provider URI and type for its table.
 */
public abstract class BaseTable {

    /**
     * Holds one instance of every table class. A table class left out of this array cannot be
     * reached through _ALL.
     */
    public static final BaseTable[] _ALL = {
            // Initialize all table classes here
            new TableUsers(),
            new TableGroups(),
            new TableGroupMembers(),
            new TableInvitations(),
            new TableLocationUpdates(),
            new TableSettings(),
            new TablePendingLocationUpdates()
    };

    /**
     * Creates the table.
     * @param db The database.
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Upgrades the table.
     * @param db The database.
     * @param oldVersion The previous database version.
     * @param newVersion The new database version.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     *
     * @return name of the table
     */
    public abstract String getTableName();

    /**
     *
     * @return URI for content provider
     */
    public abstract Uri getContentUri();

    /**
     * get the content type
     * @return Type string
     */
    public abstract String getContentType();
}
