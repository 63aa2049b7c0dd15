/*
 * Covers a logged-in user's main screen: a profile stored with TestSupport.storeLogin makes the
 * app open MainActivity directly, and the stub server reset in setUp answers its refreshes. Tests
 * change server state through TestSupport.post, trigger a refresh from the action bar with
 * refreshFromActionBar, and wait until the groups menu, the invitations button or the open
 * location shows the change. Other tests log out through the menu and its confirm dialog, and edit
 * the display name on the profile screen.
 */
package dk.pelmetix.buddyfinder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import dk.pelmetix.buddyfinder.AppStart;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.TestSupport;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.login.LoginActivity;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import java.util.ArrayList;
import java.util.List;

import stubserver.webservice.WebserviceServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Context mContext;

    @Before
    public void setUp() {
        TestSupport.freshServer();
        mContext = RuntimeEnvironment.getApplication();
    }

    @Test
    public void storedProfileStartsOnMainScreenAndRefreshes() throws Exception {
        int bo = TestSupport.signup("bo");
        TestSupport.post("bo", "createGroup", ",\"name\":\"Klatring\"");
        // Storing bo's profile with the id from signup lets the launch skip the login screen.
        TestSupport.storeLogin(mContext, "bo", bo);

        Activity main = AppStart.launch();
        assertTrue(main instanceof MainActivity);
        // The group was created on the server before launch, so it can only reach the groups menu
        // through the refresh done on start.
        TestSupport.waitFor(() -> menuTexts(main, R.id.menuLayoutGroups).contains("Klatring"));
    }

    @Test
    public void actionBarRefreshShowsGroupsAndInvitations() throws Exception {
        int bo = TestSupport.signup("bo");
        TestSupport.signup("cat");
        TestSupport.post("bo", "createGroup", ",\"name\":\"Klatring\"");
        TestSupport.storeLogin(mContext, "bo", bo);
        Activity main = AppStart.launch();
        TestSupport.waitFor(() -> menuTexts(main, R.id.menuLayoutGroups).contains("Klatring"));
        // With no invitations, the invitations button is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.btnMenuInvitations).getVisibility());

        TestSupport.post("bo", "createGroup", ",\"name\":\"Sejlads\"");
        // The new group's id is read from the createGroup answer rather than assumed.
        int group = TestSupport.post("cat", "createGroup", ",\"name\":\"Ski\"").get("id").getAsInt();
        TestSupport.post("cat", "inviteUser", ",\"group_id\":" + group + ",\"user_id\":" + bo);
        refreshFromActionBar((MainActivity) main);

        TestSupport.waitFor(() -> menuTexts(main, R.id.menuLayoutGroups).contains("Sejlads")
                && main.findViewById(R.id.btnMenuInvitations).getVisibility() == View.VISIBLE);
        // The button's texts include the count of open invitations, here 1.
        assertTrue(menuTexts(main, R.id.btnMenuInvitations).contains("1"));
    }

    @Test
    public void actionBarRefreshShowsNewNameOnOpenLocation() throws Exception {
        int bo = TestSupport.signup("bo");
        TestSupport.signup("cat");
        int group = TestSupport.post("bo", "createGroup", ",\"name\":\"Klatring\"").get("id").getAsInt();
        // user_id 2 is cat, the second account signed up, and invite_id 1 is the only invitation
        // so far.
        TestSupport.post("bo", "inviteUser", ",\"group_id\":" + group + ",\"user_id\":2");
        TestSupport.post("cat", "inviteRespond", ",\"invite_id\":1,\"accept\":true");
        TestSupport.post("cat", "postLocation", ",\"group_ids\":[" + group + "],\"lat\":55.6,\"lon\":12.5,\"comment\":\"Her\",\"millis_ago\":0");
        TestSupport.storeLogin(mContext, "bo", bo);
        MainActivity main = (MainActivity) AppStart.launch();
        ListView list = ((StickyListHeadersListView) main.findViewById(R.id.listLocations)).getWrappedList();
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        // Clicking the first location row opens it in the frame, which then shows the poster's
        // name, cat.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        TestSupport.waitFor(() -> TestSupport.texts(main.findViewById(R.id.frame)).contains("cat"));

        TestSupport.post("cat", "updateProfile", ",\"displayname\":\"Cat Berg\"");
        // The refresh's table writes are held until its answer has been handled.
        List<Runnable> tasks = new ArrayList<Runnable>();
        // Queued tasks are collected instead of run. The test waits until one is queued, then runs
        // only that first one by hand, so the new name must show from it alone.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        refreshFromActionBar(main);
        TestSupport.waitFor(() -> !tasks.isEmpty());
        tasks.remove(0).run();
        TestSupport.waitFor(() -> TestSupport.texts(main.findViewById(R.id.frame)).contains("Cat Berg"));
    }

    @Test
    public void actionBarRefreshDropsWhatServerNoLongerHolds() throws Exception {
        int bo = TestSupport.signup("bo");
        TestSupport.signup("cat");
        TestSupport.storeLogin(mContext, "bo", bo);
        int ski = TestSupport.post("cat", "createGroup", ",\"name\":\"Ski\"").get("id").getAsInt();
        TestSupport.post("cat", "inviteUser", ",\"group_id\":" + ski + ",\"user_id\":" + bo);
        // bo joins Ski through invite 1 while invite 2, to Sejlads, stays open, so both the Ski
        // menu entry and the invitations button show at launch.
        TestSupport.post("bo", "inviteRespond", ",\"invite_id\":1,\"accept\":true");
        int sejlads = TestSupport.post("cat", "createGroup", ",\"name\":\"Sejlads\"").get("id").getAsInt();
        TestSupport.post("cat", "inviteUser", ",\"group_id\":" + sejlads + ",\"user_id\":" + bo);
        Activity main = AppStart.launch();
        TestSupport.waitFor(() -> menuTexts(main, R.id.menuLayoutGroups).contains("Ski")
                && main.findViewById(R.id.btnMenuInvitations).getVisibility() == View.VISIBLE);

        // Leaving Ski and declining invite 2 leave bo with no groups and no invitations on the
        // server; after the refresh both must vanish locally too.
        TestSupport.post("bo", "leaveGroup", ",\"group_id\":" + ski);
        TestSupport.post("bo", "inviteRespond", ",\"invite_id\":2,\"accept\":false");
        refreshFromActionBar((MainActivity) main);

        TestSupport.waitFor(() -> menuTexts(main, R.id.menuLayoutGroups).isEmpty()
                && main.findViewById(R.id.btnMenuInvitations).getVisibility() == View.GONE);
    }

    @Test
    public void logoutClearsDataAndReturnsToLogin() throws Exception {
        int bo = TestSupport.signup("bo");
        TestSupport.post("bo", "createGroup", ",\"name\":\"Klatring\"");
        TestSupport.storeLogin(mContext, "bo", bo);
        Activity main = AppStart.launch();
        // The refresh on launch is what fills TableGroups; waiting for it gives logout something
        // to clear.
        TestSupport.waitFor(() -> TableGroups.getAll(mContext).length > 0);
        assertEquals("Klatring", TableGroups.get(mContext, 1).title);

        main.findViewById(R.id.btnMenuLogout).performClick();
        // Logout asks for confirmation; pressing the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(main::isFinishing);
        Activity login = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertTrue(login instanceof LoginActivity);
        TestSupport.waitFor(() -> login.findViewById(R.id.editEmail) != null);
        // The login screen comes back with bo's email filled in, while the stored profile and the
        // group table are empty.
        assertEquals("bo@test.dk", ((EditText) login.findViewById(R.id.editEmail)).getText().toString());
        assertEquals(LoginProfile.NO_LOGIN_PROFILE, LoginProfile.retrieve(mContext));
        assertEquals(0, TableGroups.getAll(mContext).length);
        assertEquals(Group.NO_GROUP, TableGroups.get(mContext, 1));
    }

    @Test
    public void myProfileSavesChangedDisplayName() throws Exception {
        TestSupport.storeLogin(mContext, "bo", TestSupport.signup("bo"));
        MainActivity main = (MainActivity) AppStart.launch();
        main.findViewById(R.id.btnMenuMyProfile).performClick();
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof MyProfileFragment);
        View profile = main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
        assertTrue(TestSupport.texts(profile).containsAll(List.of("bo@test.dk", "bo")));
        View save = profile.findViewById(R.id.btnSave);
        EditText name = (EditText) profile.findViewById(R.id.edtDisplayName);
        // Save stays disabled while the display name equals the stored one.
        assertFalse(save.isEnabled());

        name.setText("Bo Berg");
        assertTrue(save.isEnabled());
        save.performClick();
        TestSupport.waitFor(() -> "Bo Berg".equals(LoginProfile.retrieve(mContext).displayname));
        // The surrounding spaces make no change once trimmed, so against the saved Bo Berg the
        // button is disabled again.
        name.setText(" Bo Berg ");
        assertFalse(save.isEnabled());
    }

    /** Taps the refresh item that the activity puts in the action bar. */
    private static void refreshFromActionBar(MainActivity main) {
        // onCreateOptionsMenu fills a fresh MenuBuilder only to check that the refresh item exists
        // with its title; the click itself goes through the shadow activity's clickMenuItem.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        assertEquals(main.getString(R.string.main_action_refresh), menu.findItem(R.id.refresh).getTitle());
        shadowOf(main).clickMenuItem(R.id.refresh);
    }

    /**
     * Collects the texts shown inside the view with that id, such as the entries of the groups
     * menu.
     */
    private static List<String> menuTexts(Activity activity, int id) {
        return TestSupport.texts(activity.findViewById(id));
    }
}
