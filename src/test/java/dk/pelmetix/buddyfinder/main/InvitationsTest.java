/*
 * Plays one full invitation round on bob's phone. anna invites him to two groups on the stub
 * server, and the main screen shows a notice and a badge of 2. Answering each invitation from the
 * menu list then updates the list, the badge and the groups menu, and the server finally confirms
 * that none remain open.
 */
package dk.pelmetix.buddyfinder.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import dk.pelmetix.buddyfinder.AppStart;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.TestSupport;


@RunWith(RobolectricTestRunner.class)
public class InvitationsTest {

    @Test
    public void answerInvitationsFromMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.freshServer();
        TestSupport.signup("anna");
        TestSupport.storeLogin(context, "bob", TestSupport.signup("bob"));
        for (String name : new String[] {"Venner", "Kolleger"}) {
            int group = TestSupport.post("anna", "createGroup", ",\"name\":\"" + name + "\"").get("id").getAsInt();
            // user_id 2 is bob, the second account signed up.
            TestSupport.post("anna", "inviteUser", ",\"group_id\":" + group + ",\"user_id\":2");
        }
        MainActivity activity = (MainActivity) AppStart.launch();
        View window = activity.getWindow().getDecorView();
        TestSupport.waitFor(() -> TestSupport.texts(window).contains("Du har ubesvarede invitationer. Se dem i menuen."));
        TextView badge = (TextView) activity.findViewById(R.id.txtInvitationsBadge);
        assertEquals("2", badge.getText().toString());

        activity.findViewById(R.id.btnMenuInvitations).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.listInvitations) != null);
        ListView list = (ListView) activity.findViewById(R.id.listInvitations);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        // Rows come in creation order, each showing the group name and then the inviter.
        assertEquals("[Venner, Fra anna, Kolleger, Fra anna]", TestSupport.texts(list).toString());

        ViewGroup menuGroups = (ViewGroup) activity.findViewById(R.id.menuLayoutGroups);
        // Accepting the top row, Venner, moves it into the groups menu and lowers the badge to 1.
        answer(list, 0, DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> list.getCount() == 1 && menuGroups.getChildCount() == 1);
        assertEquals("Venner", ((TextView) menuGroups.getChildAt(0)).getText().toString());
        assertEquals("1", badge.getText().toString());

        // Kolleger is now at position 0; declining it empties the list and hides the badge without
        // adding a group.
        answer(list, 0, DialogInterface.BUTTON_NEGATIVE);
        TestSupport.waitFor(() -> list.getCount() == 0 && !badge.isShown());
        assertEquals(1, menuGroups.getChildCount());
        assertEquals("[]", TestSupport.post("bob", "refresh", ",\"last_update\":0").get("invitations").toString());
    }

    private void answer(ListView list, int position, int button) {
        // Clicking a row opens a dialog; croutons are cleared before the button on the newest
        // dialog is pressed.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        Crouton.cancelAllCroutons();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }
}
