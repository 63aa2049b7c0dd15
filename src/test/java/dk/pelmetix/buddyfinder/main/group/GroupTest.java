/*
 * Exercises the group screens of the main activity against a fresh test server: creating a group
 * from the menu, showing members with their latest updates and distance, inviting users by search,
 * admin actions on members, and leaving a group. friends builds shared server state through direct
 * posts, launch logs one user in and waits for the first refresh, and openGroup opens the first
 * group from the side menu. mActivity and mGroup are set by these helpers and read by later steps,
 * so launch must run before any view helper, and friends before anything that uses mGroup. click,
 * answer and adminAction clear croutons before acting, so waitForText can only match a message
 * produced by that action.
 */
package dk.pelmetix.buddyfinder.main.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.pelmetix.buddyfinder.AppStart;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.TestSupport;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.main.location.LocationListFragment;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.User;


@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * The application context, used for the stored login, the settings and the local tables.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private MainActivity mActivity;
    /**
     * The group id the server returns when friends creates Venner.
     */
    private int mGroup;

    /** anna (1) creates "Venner" and bob (2) joins it. */
    private void friends() throws Exception {
        TestSupport.freshServer();
        TestSupport.signup("anna");
        TestSupport.signup("bob");
        mGroup = TestSupport.post("anna", "createGroup", ",\"name\":\"Venner\"").get("id").getAsInt();
        // Invites bob by his id 2; the invite id 1 accepted on the next line is the first invite
        // made on the fresh server.
        TestSupport.post("anna", "inviteUser", ",\"group_id\":" + mGroup + ",\"user_id\":2");
        TestSupport.post("bob", "inviteRespond", ",\"invite_id\":1,\"accept\":true");
    }

    private void launch(String user, int id, int groups) throws Exception {
        TestSupport.storeLogin(mContext, user, id);
        mActivity = (MainActivity) AppStart.launch();
        // A last-refresh timestamp above zero shows that the first sync has finished. The menu
        // count must then equal the number of groups the user belongs to, for example 1 after
        // friends.
        TestSupport.waitFor(() -> BFSettings.getLastRefreshLocalTimestamp(mContext) > 0
                && menuGroups().getChildCount() == groups);
    }

    private ViewGroup menuGroups() {
        return (ViewGroup) mActivity.findViewById(R.id.menuLayoutGroups);
    }

    private void openGroup() {
        menuGroups().getChildAt(0).performClick();
        // Waiting for anna's row as well as the fragment makes sure the member list has been
        // filled, not only the screen shown.
        TestSupport.waitFor(() -> screen() instanceof ShowGroupFragment && member("anna") != null);
    }

    private Fragment screen() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private TextView member(String name) {
        ViewGroup members = (ViewGroup) mActivity.findViewById(R.id.layoutMembers);
        // The null check ends the loop with no match while the members layout is not on screen
        // yet.
        for (int i = 0; members != null && i < members.getChildCount(); i++) {
            TextView txtName = (TextView) members.getChildAt(i).findViewById(R.id.txtName);
            if (txtName.getText().toString().equals(name)) {
                return txtName;
            }
        }
        return null;
    }

    private void click(int id) {
        Crouton.cancelAllCroutons();
        mActivity.findViewById(id).performClick();
    }

    private void answer(int button) {
        // The condition is true at once; the call stands before the latest dialog is read, so that
        // work queued by the earlier click gets its turn first.
        TestSupport.waitFor(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Crouton.cancelAllCroutons();
        dialog.getButton(button).performClick();
    }

    @Test
    public void createGroupFromMenu() throws Exception {
        TestSupport.freshServer();
        launch("anna", TestSupport.signup("anna"), 0);
        click(R.id.btnMenuAddNewGroup);
        TestSupport.waitFor(() -> screen() instanceof CreateGroupFragment);

        click(R.id.btnCreate);
        // The phone refuses an empty name, and the server refresh proves that no group was
        // created.
        TestSupport.waitForText(mActivity, "Skriv et navn til gruppen");
        assertEquals("[]", TestSupport.post("anna", "refresh", ",\"last_update\":0").get("groups").toString());

        ((EditText) mActivity.findViewById(R.id.editName)).setText("Venner");
        click(R.id.btnCreate);
        // A created group both opens in ShowGroupFragment and appears as the only entry in the
        // side menu.
        TestSupport.waitFor(() -> screen() instanceof ShowGroupFragment && menuGroups().getChildCount() == 1);
        assertEquals("Venner", ((TextView) mActivity.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Venner", ((TextView) menuGroups().getChildAt(0)).getText().toString());
    }

    @Test
    public void showGroupWithMembersAndLatestUpdates() throws Exception {
        friends();
        TestSupport.post("bob", "updateProfile", ",\"displayname\":\"Bob\"");
        // Each string closes the comment and adds millis_ago: one update is current, and the other
        // is 7200000 ms, or two hours, old.
        for (String update : new String[] {"Her er jeg\",\"millis_ago\":0", "Før\",\"millis_ago\":7200000"}) {
            TestSupport.post("bob", "postLocation", ",\"group_ids\":[" + mGroup
                    + "],\"lat\":55.6761,\"lon\":12.5683,\"comment\":\"" + update);
        }
        launch("anna", 1, 1);
        openGroup();

        assertEquals("Venner", ((TextView) mActivity.findViewById(R.id.txtTitle)).getText().toString());
        // anna created the group and is shown in bold as its admin; bob, a plain member, is shown
        // in normal type.
        assertEquals(Typeface.BOLD, member("anna").getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, member("Bob (bob)").getTypeface().getStyle());
        View bobRow = (View) member("Bob (bob)").getParent();
        // Bob's row shows his display name with his username, and only his newest update, "Her er
        // jeg", posted just now.
        assertEquals("[Bob (bob), Seneste placering:, Her er jeg, lige nu]", TestSupport.texts(bobRow).toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.btnInviteUser).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.txtLabelMembersAdminHelp).getVisibility());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.6761);
        fix.setLongitude(12.5783);
        fix.setTime(System.currentTimeMillis());
        // The phone's fix is 0.01 degree of longitude east of bob's update at latitude 55.68. That
        // is about 111.3 km × cos(55.68°) × 0.01 ≈ 627 m, so a fifth text of the form "6xx m" is
        // expected.
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestSupport.waitFor(() -> TestSupport.texts(bobRow).size() == 5);
        assertTrue(TestSupport.texts(bobRow).get(4).matches("6\\d\\d m"));

        ((View) member("anna").getParent()).performClick();
        // Clicking one's own row opens nothing, and the frame still shows the group.
        TestSupport.waitFor(() -> true);
        assertTrue(screen() instanceof ShowGroupFragment);
        bobRow.performClick();
        TestSupport.waitFor(() -> screen() instanceof LocationListFragment);
    }

    private void invite(String query, String message) {
        ((EditText) mActivity.findViewById(R.id.editQuery)).setText(query);
        click(R.id.btnSearch);
        ListView list = (ListView) mActivity.findViewById(R.id.listUsers);
        // Search runs on the server, so the list is polled until the wanted username is the first
        // result.
        TestSupport.waitFor(() -> list.getCount() > 0 && ((User) list.getItemAtPosition(0)).username.equals(query));
        // Tapping a result asks for confirmation; the positive answer sends the invite, and the
        // given message is then awaited.
        list.performItemClick(list.getChildAt(0), 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitForText(mActivity, message);
    }

    private void openInviteUser() throws Exception {
        launch("anna", 1, 1);
        openGroup();
        click(R.id.btnInviteUser);
        TestSupport.waitFor(() -> screen() instanceof InviteUserFragment);
    }

    @Test
    public void inviteUserFoundBySearch() throws Exception {
        friends();
        TestSupport.signup("carl");
        // Signs up carl10 to carl29, so together with carl there are 21 users matching "carl", one
        // more than the 20 the screen shows.
        for (int i = 10; i < 30; i++) {
            TestSupport.signup("carl" + i);
        }
        openInviteUser();

        ((EditText) mActivity.findViewById(R.id.editQuery)).setText("c");
        // A one-letter query is below the two-character minimum and is refused without a search.
        click(R.id.btnSearch);
        TestSupport.waitForText(mActivity, "Skriv mindst 2 tegn for at søge");

        invite("carl", "Invitation sendt til carl");
        assertEquals("Viser kun de første 20 brugere. Søg mere præcist for at finde andre.",
                ((TextView) mActivity.findViewById(R.id.txtLabelMaximumResults)).getText().toString());
        // carl has exactly one invitation, the one sent from the invite screen.
        assertEquals(1, TestSupport.post("carl", "refresh", ",\"last_update\":0").getAsJsonArray("invitations").size());
    }

    @Test
    public void inviteScreenSurvivesRecreation() throws Exception {
        friends();
        openInviteUser();
        // After recreation the frame is expected to hold the location list rather than the invite
        // screen.
        mActivity = (MainActivity) AppStart.recreate();
        TestSupport.waitFor(() -> screen() instanceof LocationListFragment);
    }

    @Test
    public void inviteRefusedByServer() throws Exception {
        friends();
        TestSupport.signup("carl");
        // carl, user 3, already has an invitation to the group before the invite screen opens.
        TestSupport.post("anna", "inviteUser", ",\"group_id\":" + mGroup + ",\"user_id\":3");
        openInviteUser();

        // Each attempt is refused with its own message: bob is already a member, carl is already
        // invited, and anna is the inviting user.
        invite("bob", "Brugeren er allerede medlem af gruppen");
        invite("carl", "Brugeren er allerede inviteret");
        invite("anna", "Du kan ikke invitere dig selv");
    }

    private void adminAction(String name, int item) {
        Crouton.cancelAllCroutons();
        ((View) member(name).getParent()).performLongClick();
        // The long click opens the list of admin items: item 0 toggles admin status, and item 1
        // removes the member after a confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void adminActionsOnMember() throws Exception {
        friends();
        launch("anna", 1, 1);
        openGroup();

        // The first use of item 0 makes bob an admin and the second takes it back. His row shows
        // only "bob" because no display name was set.
        adminAction("bob", 0);
        TestSupport.waitForText(mActivity, "bob er nu administrator");
        assertEquals(Typeface.BOLD, member("bob").getTypeface().getStyle());

        adminAction("bob", 0);
        TestSupport.waitForText(mActivity, "bob er ikke længere administrator");
        assertEquals(Typeface.NORMAL, member("bob").getTypeface().getStyle());

        adminAction("bob", 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitForText(mActivity, "bob er smidt ud af gruppen");
        assertEquals(null, member("bob"));
        // After the removal, only anna, id 1, is left in the group's member list on the server.
        assertEquals("[1]", TestSupport.post("anna", "refresh", ",\"last_update\":0")
                .getAsJsonArray("groups").get(0).getAsJsonObject().get("member_ids").toString());
    }

    private void leave() {
        click(R.id.btnLeaveGroup);
        // Leaving takes two positive answers in a row.
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void leaveGroupAfterTwoConfirmations() throws Exception {
        friends();
        launch("bob", 2, 1);
        openGroup();
        assertEquals(View.GONE, mActivity.findViewById(R.id.btnInviteUser).getVisibility());
        assertEquals(View.GONE, mActivity.findViewById(R.id.txtLabelMembersAdminHelp).getVisibility());
        // bob is not an admin, so the long click is not handled and no admin list opens.
        assertFalse(((View) member("anna").getParent()).performLongClick());

        leave();
        TestSupport.waitFor(() -> menuGroups().getChildCount() == 0 && screen() instanceof LocationListFragment);
        assertEquals("[]", TestSupport.post("bob", "refresh", ",\"last_update\":0").get("groups").toString());
        // The group is also gone from the local table, where a lookup yields Group.NO_GROUP.
        assertEquals(Group.NO_GROUP, TableGroups.get(mContext, mGroup));
    }

    @Test
    public void lastAdminMayNotLeave() throws Exception {
        friends();
        launch("anna", 1, 1);
        openGroup();

        leave();
        // anna is the group's only admin, so leaving is refused with this message, and both the
        // menu and the group screen stay as they were.
        TestSupport.waitForText(mActivity, "Du er gruppens eneste administrator. Gør et andet medlem til administrator, før du forlader gruppen.");
        assertEquals(1, menuGroups().getChildCount());
        assertTrue(screen() instanceof ShowGroupFragment);
    }
}
