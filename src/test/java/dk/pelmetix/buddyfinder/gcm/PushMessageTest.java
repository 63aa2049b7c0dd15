/*
 * Plays GCM push messages into the app by broadcasting RECEIVE intents whose data extra is built
 * from the stub server's state as anna sees it. Each test then checks what the app stored, the
 * notification it posted, and where that notification's content intent leads. The fixtures set up
 * the server scenario, readState copies users, invitations and location updates into the fields,
 * and receive turns one element into a payload, so readState must have run after the last server
 * change. Notifications are found by their text through Robolectric's shadow NotificationManager,
 * and their saved intents are replayed into MainActivity.
 */
package dk.pelmetix.buddyfinder.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import dk.pelmetix.buddyfinder.AppStart;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.TestSupport;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.main.InvitationsFragment;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.main.location.ShowLocationFragment;

/** Push messages as GCM delivers them: the c2dm RECEIVE broadcast to the app's manifest receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Filled by readState; receive always takes the element at index 1 as the sender, which in
     * these fixtures is bo, id 2.
     */
    private JsonArray mUsers;
    private JsonArray mInvitations;
    private JsonArray mLocations;

    @Test
    public void locationMessageIsStoredNotifiedAndOpensTheLocation() throws Exception {
        bosGroupWithLocations("Ved søen");
        receive("pl", "loc", mLocations.get(0));
        // The sender carried in the payload is stored, which is what makes user 2 known locally as
        // bo.
        assertEquals("bo", TableUsers.get(mContext, 2).username);

        Notification notification = notification("Ved søen");
        assertEquals("bo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Starts a fresh MainActivity from the intent saved in the notification's PendingIntent;
        // it must open the location and show both sender and comment.
        MainActivity main = (MainActivity) AppStart.start(shadowOf(notification.contentIntent).getSavedIntent());
        TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ShowLocationFragment);
        List<String> texts = TestSupport.texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("bo") && texts.contains("Ved søen"));
    }

    @Test
    public void invitationMessageIsStoredAndOpensTheInvitations() throws Exception {
        annaInvitedToTur();
        // The main screen is already running when the message arrives, so the notification's
        // intent is delivered through onNewIntent instead of starting a new activity.
        Activity main = AppStart.launch();
        receive("inv", "inv", mInvitations.get(0));

        Notification notification = notification("har inviteret dig til gruppen Tur");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
                shadowOf(notification.contentIntent).getSavedIntent());
        TestSupport.waitFor(() -> ((MainActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.frame) instanceof InvitationsFragment);
        TestSupport.waitForText(main, "Tur");
    }

    @Test
    public void sendErrorAndDeletedMessagesToast() {
        TestSupport.freshServer();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "send_error");
        mContext.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GCM Send error"));
        // The same intent is sent again with message_type replaced; the looper is idled after each
        // send so the toast is shown before it is read.
        mContext.sendBroadcast(intent.putExtra("message_type", "deleted_messages"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("GCM Deleted messages"));
    }

    @Test
    public void laterNotificationsOpenTheirOwnContent() throws Exception {
        bosGroupWithLocations("Ved søen", "I skoven");
        receive("pl", "loc", mLocations.get(0));
        receive("pl", "loc", mLocations.get(1));
        // After bosGroupWithLocations anna has accepted the Tur invitation, so the only invitation
        // left, element 0, is the one for Fest.
        receive("inv", "inv", mInvitations.get(0));

        Intent location = shadowOf(notification("I skoven").contentIntent).getSavedIntent();
        // The -1 default makes a missing extra fail; both location notifications were posted, yet
        // this one must carry the second location's id, not the first's.
        assertEquals(mLocations.get(1).getAsJsonObject().get("id").getAsInt(),
                location.getIntExtra(MainActivity.EXTRA_SHOW_LOCATION_ID, -1));
        Intent invitations = shadowOf(notification("har inviteret dig til gruppen Fest").contentIntent).getSavedIntent();
        assertTrue(invitations.getBooleanExtra(MainActivity.EXTRA_SHOW_INVITATIONS, false));
        assertFalse(invitations.hasExtra(MainActivity.EXTRA_SHOW_LOCATION_ID));
    }

    /** anna (id 1, logged in on this phone) is invited by bo (id 2) to his group "Tur". */
    private void annaInvitedToTur() throws Exception {
        // anna signs up first and bo second, which is why they get ids 1 and 2 and why Tur becomes
        // group 1.
        TestSupport.freshServer();
        TestSupport.storeLogin(mContext, "anna", TestSupport.signup("anna"));
        TestSupport.signup("bo");
        TestSupport.post("bo", "createGroup", ",\"name\":\"Tur\"");
        TestSupport.post("bo", "inviteUser", ",\"group_id\":1,\"user_id\":1");
        readState();
    }

    /** anna joins "Tur", bo posts there with each comment, and invites anna to his group "Fest" too. */
    private void bosGroupWithLocations(String... comments) throws Exception {
        annaInvitedToTur();
        // Accepting invite 1 puts anna in Tur; Fest then becomes group 2, and its invitation stays
        // open.
        TestSupport.post("anna", "inviteRespond", ",\"invite_id\":1,\"accept\":true");
        TestSupport.post("bo", "createGroup", ",\"name\":\"Fest\"");
        TestSupport.post("bo", "inviteUser", ",\"group_id\":2,\"user_id\":1");
        for (String comment : comments) {
            // Each comment is put unescaped inside a JSON string, so it must not contain a quote
            // or a backslash.
            TestSupport.post("bo", "postLocation", ",\"group_ids\":[1],\"comment\":\"" + comment
                    + "\",\"lat\":55.7,\"lon\":12.5,\"millis_ago\":0");
        }
        // Read again because the readState inside annaInvitedToTur ran before the accept, the new
        // group and the posts.
        readState();
    }

    /** anna's view of the server, which the messages carry parts of. */
    private void readState() throws Exception {
        JsonObject state = TestSupport.post("anna", "refresh", ",\"last_update\":0");
        mUsers = state.getAsJsonArray("users");
        mInvitations = state.getAsJsonArray("invitations");
        mLocations = state.getAsJsonArray("location_updates");
    }

    /** Delivers a message from bo as GCM does, its payload in the "data" extra. */
    private void receive(String type, String key, JsonElement content) {
        // For receive("inv", "inv", x) the data is an object with t set to inv, u set to bo's user
        // JSON and inv set to x, each element written in as it stands.
        String data = "{\"t\":\"" + type + "\",\"u\":" + mUsers.get(1) + ",\"" + key + "\":" + content + "}";
        mContext.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("data", data));
        // Idling the main looper runs the work the broadcast queued there, so storage and
        // notifications are in place when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first posted notification whose EXTRA_TEXT equals the text, and fails the test
     * with an AssertionError when none does.
     */
    private Notification notification(String text) {
        for (Notification notification : shadowOf((NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (text.equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + text);
    }
}
