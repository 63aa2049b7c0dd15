/*
 * Drives the side menu of a logged-in main screen under Robolectric against a fresh test server,
 * checking the help list, the about screen, the share action and the admin statistics. Each test
 * starts with launchAs, which resets the server, signs users up and launches the app as the last
 * of them. open clicks a menu item and waits until the matching fragment fills the content frame.
 * chosen and value read results back: chosen returns the intent wrapped in a started chooser, and
 * value returns a statistic from the flattened texts of the statistics screen.
 */
package dk.pelmetix.buddyfinder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import dk.pelmetix.buddyfinder.AppStart;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.TestSupport;
import dk.pelmetix.buddyfinder.main.admin.AdminStatisticsFragment;

/** The menu's help, about, share and admin statistics items. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    @Test
    public void helpListsEachHeaderWithItsText() throws Exception {
        MainActivity main = launchAs("anna");
        // open returns the fragment only after it has the requested class, so getView here belongs
        // to the help screen.
        ListView list = (ListView) open(main, R.id.btnMenuHelp, HelpFragment.class).getView().findViewById(R.id.list);
        String[] headers = main.getResources().getStringArray(R.array.help_headers);
        String[] content = main.getResources().getStringArray(R.array.help_content);
        ListAdapter adapter = list.getAdapter();
        // Headers and contents are parallel arrays: row i must show header i followed by content
        // i, so the row count has to equal the header count.
        assertEquals(headers.length, adapter.getCount());
        for (int i = 0; i < headers.length; i++) {
            assertEquals(Arrays.asList(headers[i], content[i]), TestSupport.texts(adapter.getView(i, null, list)));
        }
    }

    @Test
    public void aboutShowsVersionAndMailsWithIt() throws Exception {
        MainActivity main = launchAs("anna");
        View about = open(main, R.id.btnMenuAbout, AboutFragment.class).getView();
        assertTrue(TestSupport.texts(about).contains("Version 1.0 (1)"));
        about.findViewById(R.id.btnSendEmail).performClick();
        // The mail intent goes out through a chooser, so the checks below apply to the intent
        // wrapped inside it, not to the chooser itself.
        Intent mail = chosen(main);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Vedr. Buddy Finder Android 1.0 (1)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareStartsChooserWithTextAndLink() throws Exception {
        MainActivity main = launchAs("anna");
        main.findViewById(R.id.btnMenuShare).performClick();
        Intent share = chosen(main);
        // Sharing also goes through a chooser; the wrapped send intent carries the invitation
        // text.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Prøv Buddy Finder og del din placering med dine venner: http://goo.gl/jt4Or",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void adminStatisticsCountServerStateAndRefresh() throws Exception {
        MainActivity main = launchAs("anna");
        // With anna as the only signed-up user and logged in, the admin statistics item is
        // visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnMenuAdminStats).getVisibility());
        View stats = open(main, R.id.btnMenuAdminStats, AdminStatisticsFragment.class).getView();
        // Statistics load from the server, so the test waits for the user count; at this point
        // only anna exists and no group has been made.
        TestSupport.waitFor(() -> value(stats, "Brugere").equals("1"));
        assertEquals("0", value(stats, "Grupper"));
        TestSupport.signup("bo");
        TestSupport.post("bo", "createGroup", ",\"name\":\"Tur\"");
        // A second user and a group were added on the server after the first load; only the
        // refresh makes the screen show 2 users and 1 group.
        stats.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> value(stats, "Brugere").equals("2"));
        assertEquals("1", value(stats, "Grupper"));
    }

    @Test
    public void adminStatisticsHiddenAndRefusedForOtherUser() throws Exception {
        MainActivity main = launchAs("anna", "bo");
        assertEquals(View.GONE, main.findViewById(R.id.btnMenuAdminStats).getVisibility());
        // The item is hidden for bo, so the screen is opened directly; its load is expected to
        // fail and show the general error text in the window.
        main.switchFragment(new AdminStatisticsFragment(), true);
        TestSupport.waitFor(() -> TestSupport.texts(main.getWindow().getDecorView())
                .contains(main.getString(R.string.error_general)));
    }

    /** Signs the users up and logs the last one in on this phone; returns the main screen. */
    private static MainActivity launchAs(String... usernames) throws Exception {
        TestSupport.freshServer();
        int id = 0;
        for (String username : usernames) {
            id = TestSupport.signup(username);
        }
        // The id kept is the one signup returned for the last name, so it matches the username
        // stored. At least one name is required: with none, the index is -1 and the array access
        // throws.
        TestSupport.storeLogin(RuntimeEnvironment.getApplication(), usernames[usernames.length - 1], id);
        return (MainActivity) AppStart.launch();
    }

    private static Fragment open(MainActivity main, int menuItem, Class<?> screen) {
        main.findViewById(menuItem).performClick();
        // The fragment may change after the click, so the frame is polled until its fragment has
        // the wanted class before it is read.
        TestSupport.waitFor(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.frame)));
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    /** The intent offered by the chooser that the activity started. */
    private static Intent chosen(MainActivity main) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The test fails if the next started activity is not a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The value shown next to a statistic's key. */
    private static String value(View stats, String key) {
        List<String> texts = TestSupport.texts(stats);
        int i = texts.indexOf(key);
        // Returns "" while the key is not shown yet, which keeps a waitFor condition polling. The
        // key must not be the last text, or get(i + 1) throws.
        return i < 0 ? "" : texts.get(i + 1);
    }
}
