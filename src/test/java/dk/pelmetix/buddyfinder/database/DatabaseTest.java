/*
 * Writes through the table helpers TableUsers, TableGroups and TableSettings into the Robolectric
 * application's database, then reads back through the same helpers and QueryBuilder. The tests
 * check four things: a write under an existing id replaces the row, a bulk group or user write
 * leaves only what its list holds, settings come back by type, and every group write notifies
 * observers of TableGroups._CONTENT_URI.
 */
package dk.pelmetix.buddyfinder.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.pelmetix.buddyfinder.TestSupport;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableSettings;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.User;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Builds a group with the fixed timestamps 1000 and 2000, whose first member id also becomes
     * its only admin, so at least one member id must be given or memberIds[0] throws.
     */
    private static Group group(int id, String title, Integer... memberIds) {
        Group group = new Group(id, title, 1000L, 2000L);
        group.memberIds.addAll(Arrays.asList(memberIds));
        group.adminIds.add(memberIds[0]);
        return group;
    }

    @Test
    public void rowWrittenAgainUnderItsIdReplacesTheOld() {
        TableUsers.update(mContext, new User(7, "anna", null));
        // Same id 7 written again; the row count of 1 below shows the second write replaced the
        // row instead of adding one.
        TableUsers.update(mContext, new User(7, "anna", "Anna A."));
        TableGroups.update(mContext, group(3, "Før", 7));
        TableGroups.update(mContext, group(3, "Efter", 7));

        assertEquals("Anna A.", TableUsers.get(mContext, 7).displayname);
        assertEquals(1, new QueryBuilder().queryCount(mContext, TableUsers._CONTENT_URI));
        Group[] groups = TableGroups.getAll(mContext);
        assertEquals(1, groups.length);
        assertEquals("Efter", groups[0].title);
        // The member list is still [7] after the rewrite, so a group's members are replaced, not
        // appended to, when it is written again.
        assertEquals(Collections.singletonList(7), groups[0].memberIds);
    }

    @Test
    public void bulkUpdateDeletesWhatItNoLongerHolds() {
        TableGroups.update(mContext, Arrays.asList(group(1, "B", 1, 2), group(2, "A", 1)));
        // The second bulk write holds only group 2, now with members 1 and 3, so group 1 must be
        // gone and group 2's members must be exactly [1, 3].
        TableGroups.update(mContext, Collections.singletonList(group(2, "A", 1, 3)));

        Group[] groups = TableGroups.getAll(mContext);
        assertEquals(1, groups.length);
        assertEquals(Arrays.asList(1, 3), groups[0].memberIds);
        // A missing id reads back as the Group.NO_GROUP constant, not null.
        assertEquals(Group.NO_GROUP, TableGroups.get(mContext, 1));

        TableUsers.update(mContext, Arrays.asList(new User(1, "a", null), new User(2, "b", null)));
        // An empty list empties the table rather than leaving it as it was.
        TableUsers.update(mContext, Collections.<User>emptyList());
        TableGroups.update(mContext, Collections.<Group>emptyList());
        assertEquals(0, new QueryBuilder().queryCount(mContext, TableUsers._CONTENT_URI));
        assertEquals(0, TableGroups.getCount(mContext));
    }

    @Test
    public void settingsReadBackByType() {
        TableSettings.put(mContext, "int", 42);
        // 1L << 40 is 1099511627776, beyond the int range, so reading it back unchanged shows a
        // long is stored without truncation.
        TableSettings.put(mContext, "long", 1L << 40);
        TableSettings.put(mContext, "text", "en");
        TableSettings.put(mContext, "text", "to");

        assertEquals(Integer.valueOf(42), TableSettings.getInt(mContext, "int"));
        assertEquals(Long.valueOf(1L << 40), TableSettings.getLong(mContext, "long"));
        assertEquals("to", TableSettings.getString(mContext, "text"));
        // An unknown key reads as null rather than as a default number.
        assertNull(TableSettings.getInt(mContext, "missing"));

        // Writing a null string clears the value, so it then reads back as null.
        TableSettings.put(mContext, "text", (String) null);
        assertNull(TableSettings.getString(mContext, "text"));
    }

    @Test
    public void observersHearEveryWrite() {
        final int[] changes = {0};
        mContext.getContentResolver().registerContentObserver(TableGroups._CONTENT_URI, true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        changes[0]++;
                    }
                });

        // A single-group write is expected to raise exactly one change.
        TableGroups.update(mContext, group(1, "A", 1));
        TestSupport.waitFor(() -> changes[0] == 1);
        // The bulk write of one group must bring the count from 1 to 3, so it raises two changes,
        // and the delete below raises one more, to 4.
        TableGroups.update(mContext, Collections.singletonList(group(2, "B", 1)));
        TestSupport.waitFor(() -> changes[0] == 3);
        TableGroups.delete(mContext, 2);
        TestSupport.waitFor(() -> changes[0] == 4);
    }
}
