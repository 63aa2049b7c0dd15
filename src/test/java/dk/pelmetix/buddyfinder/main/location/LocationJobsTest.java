/*
 * Covers posting, queueing, listing and mapping location updates in the main activity under
 * Robolectric, with a fresh test server and simulated GPS fixes and network state. Most tests
 * start from annaAtAFix, which gives anna one group named Alfa, logs her in and feeds a fix at
 * 55.5, 12.5. openPostScreen and postOffline then drive the post screen, and online switches the
 * shadowed active network on or off. Results are checked on screen and on the server through
 * serverUpdates, which lists anna's visible updates as "group comment latitude". Order matters: a
 * fix must arrive before posting, and online(false) must be set before the post button is pressed
 * for the update to be queued.
 */
package dk.pelmetix.buddyfinder.main.location;

import static dk.pelmetix.buddyfinder.TestSupport.post;
import static dk.pelmetix.buddyfinder.TestSupport.texts;
import static dk.pelmetix.buddyfinder.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import dk.pelmetix.buddyfinder.AppStart;
import dk.pelmetix.buddyfinder.BFMapFragment;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.TestSupport;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TablePendingLocationUpdates;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.main.group.ShowGroupFragment;
import dk.pelmetix.buddyfinder.model.PendingLocationUpdate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    @Test
    public void postFromGroupScreenToTwoGroupsOpensList() throws Exception {
        TestSupport.freshServer();
        int anna = TestSupport.signup("anna");
        post("anna", "createGroup", ",\"name\":\"Alfa\"");
        post("anna", "createGroup", ",\"name\":\"Beta\"");
        MainActivity activity = launch(anna);
        ViewGroup menuGroups = (ViewGroup) activity.findViewById(R.id.menuLayoutGroups);
        waitFor(() -> menuGroups.getChildCount() == 2);
        // Opening the post screen from Alfa's group screen preselects Alfa's row and leaves Beta
        // unchecked.
        menuGroups.getChildAt(0).performClick();
        waitFor(() -> frame(activity) instanceof ShowGroupFragment);
        frame(activity).getView().findViewById(R.id.btnPostLocation).performClick();
        waitFor(() -> frame(activity) instanceof PostLocationFragment);
        Button button = (Button) activity.findViewById(R.id.btnPostLocation);
        assertTrue(((CheckBox) ((ViewGroup) row(activity, 0)).getChildAt(0)).isChecked());
        assertFalse(((CheckBox) ((ViewGroup) row(activity, 1)).getChildAt(0)).isChecked());
        // Before the first fix arrives, the post button shows a waiting text.
        assertEquals("Venter på placering...", button.getText().toString());
        fix(55.5, 12.5);
        waitFor(() -> button.isEnabled());
        row(activity, 0).performClick();
        // Unchecking the only checked group leaves none, and the button then asks for at least one
        // group.
        assertEquals("Vælg mindst én gruppe", button.getText().toString());
        row(activity, 0).performClick();
        row(activity, 1).performClick();
        ((EditText) activity.findViewById(R.id.editComment)).setText(" Hej ");
        // The comment was set with spaces around it, but the server receives "Hej", so it is
        // trimmed on the way.
        button.performClick();
        waitFor(() -> frame(activity) instanceof LocationListFragment);
        // Posting to two groups lands on the location list and creates one server update per
        // group, both at the fix's latitude.
        assertEquals(Arrays.asList("1 Hej 55.5", "2 Hej 55.5"), serverUpdates());
    }

    @Test
    public void postToOneGroupShowsLocationWithMarkerAndTracking() throws Exception {
        MainActivity activity = annaAtAFix();
        openPostScreen(activity);
        ((EditText) activity.findViewById(R.id.editComment)).setText("Hej");
        activity.findViewById(R.id.btnPostLocation).performClick();
        // Posting to a single group opens that update instead of the list.
        waitFor(() -> frame(activity) instanceof ShowLocationFragment);
        // The new fix is 0.1 degree of latitude north of the update, about 11.1 km, which is shown
        // as "11,1 km herfra".
        fix(55.6, 12.5);
        waitFor(() -> texts(frame(activity).getView())
                .equals(Arrays.asList("anna", "lige nu", "Delt med Alfa", "Hej", "11,1 km herfra")));
        GoogleMap map = ((BFMapFragment) frame(activity).getChildFragmentManager()
                .findFragmentById(R.id.mapFrame)).getMap();
        waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(55.5, map.getMarkers().get(0).getPosition().latitude, 1e-9);
        View attach = activity.findViewById(R.id.btnAttachToMap);
        // Attaching turns off map gestures and moves the camera between the marker at 55.5 and the
        // phone at 55.6, so the target is about 55.55.
        attach.performClick();
        assertFalse(map.getUiSettings().isAllGesturesEnabled());
        waitFor(() -> true);
        assertEquals(55.55, map.getCameraPosition().target.latitude, 0.001);
        // With the phone 0.00001 degree from the marker, the camera settles near 55.5 at zoom 17.
        fix(55.50001, 12.5);
        waitFor(() -> map.getCameraPosition().target.latitude < 55.51);
        assertEquals(17, map.getCameraPosition().zoom, 0);
        // A second click detaches and gives the gestures back.
        attach.performClick();
        assertTrue(map.getUiSettings().isAllGesturesEnabled());
    }

    @Test
    public void postWhileOfflineIsQueuedAndListed() throws Exception {
        MainActivity activity = annaAtAFix();
        postOffline(activity, "Uden net");
        waitFor(() -> texts(frame(activity).getView())
                .containsAll(Arrays.asList("Uden net", "Status: Mislykkedes. Tryk for muligheder")));
        waitFor(() -> activity.findViewById(R.id.btnMenuUnsentLocations).getVisibility() == View.VISIBLE);
        // The badge counts one unsent update, and nothing has reached the server.
        assertEquals("1", texts(activity.findViewById(R.id.txtUnsentLocationsBadge)).get(0));
        assertTrue(serverUpdates().isEmpty());
    }

    @Test
    public void unsentListDeletesAndResendsThenCloses() throws Exception {
        MainActivity activity = annaAtAFix();
        postOffline(activity, "Første");
        postOffline(activity, "Anden");
        activity.findViewById(R.id.btnMenuUnsentLocations).performClick();
        waitFor(() -> frame(activity) instanceof UnsentLocationsListFragment && frame(activity).isResumed());
        ListView list = (ListView) activity.findViewById(R.id.listUpdates);
        waitFor(() -> list.getChildCount() == 2);
        // The network is back before any action, so the resend further down can reach the server.
        online(true);
        // Newest first: "Anden" is deleted, "Første" is resent
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Item 1 deletes, which needs the positive answer; the list then holds one row and stays
        // open.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 1);
        assertTrue(frame(activity) instanceof UnsentLocationsListFragment);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Item 0 resends without a confirmation. Once the last pending update is sent, the screen
        // moves to the location list and the unsent menu item is hidden.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor(() -> frame(activity) instanceof LocationListFragment);
        assertEquals(Arrays.asList("1 Første 55.5"), serverUpdates());
        waitFor(() -> activity.findViewById(R.id.btnMenuUnsentLocations).getVisibility() == View.GONE);
    }

    @Test
    public void resendWhileStillOfflineFailsAndKeepsUpdate() throws Exception {
        MainActivity activity = annaAtAFix();
        postOffline(activity, "Uden net");
        ListView list = (ListView) activity.findViewById(R.id.listUpdates);
        waitFor(() -> list.getChildCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Resend is chosen while online(false) still holds, so sending fails.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Croutons show one at a time: the clock moves on past the one telling the update was stored
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return texts(activity.getWindow().getDecorView()).contains("Placering kunne ikke sendes");
        });
        // After the failure the unsent list stays open, with the update still marked as failed.
        assertTrue(frame(activity) instanceof UnsentLocationsListFragment);
        assertTrue(texts(list).contains("Status: Mislykkedes. Tryk for muligheder"));
    }

    @Test
    public void connectivityBackSendsQueueInOrderAndRefreshes() throws Exception {
        TestSupport.freshServer();
        int anna = TestSupport.signup("anna");
        post("anna", "createGroup", ",\"name\":\"Alfa\"");
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.storeLogin(context, "anna", anna);
        // The stored last refresh is set two hours in the past.
        BFSettings.setLastRefreshLocalTimestamp(context, System.currentTimeMillis() - 2 * 60 * 60 * 1000);
        for (String comment : new String[] { "Første", "Anden" }) {
            // Two updates for group 1 go straight into the local queue in the failed state,
            // without involving the server; the first constructor argument is null.
            TablePendingLocationUpdates.update(context, new PendingLocationUpdate(null, new int[] { 1 }, comment,
                    55.5, 12.5, System.currentTimeMillis(), PendingLocationUpdate.State.Failed));
        }
        // A connectivity broadcast alone is expected to send the queue. The wait also expects the
        // groups table to be filled, so a refresh follows.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> TablePendingLocationUpdates.getCount(context) == 0 && TableGroups.getCount(context) == 1);
        // The updates reach the server in queue order: first "Første", then "Anden".
        assertEquals(Arrays.asList("1 Første 55.5", "1 Anden 55.5"), serverUpdates());
    }

    @Test
    public void listShowsUpdatesNewestFirstUnderDayHeaders() throws Exception {
        TestSupport.freshServer();
        int anna = TestSupport.signup("anna");
        int bo = TestSupport.signup("bo");
        post("anna", "createGroup", ",\"name\":\"Alfa\"");
        post("anna", "inviteUser", ",\"group_id\":1,\"user_id\":" + bo);
        post("bo", "inviteRespond", ",\"invite_id\":1,\"accept\":true");
        // The ages are 259200000 ms (three days), 0 and 86400000 ms (one day). bo is in Alfa after
        // accepting the first invite on the fresh server.
        for (Object[] update : new Object[][] { { "anna", "For tre dage siden", 259200000L }, { "bo", "I morges", 0L },
                { "bo", "I går aftes", 86400000L } }) {
            post((String) update[0], "postLocation", ",\"group_ids\":[1],\"comment\":\"" + update[1]
                    + "\",\"lat\":55.6,\"lon\":12.5,\"millis_ago\":" + update[2]);
        }
        MainActivity activity = launch(anna);
        fix(55.5, 12.5);
        StickyListHeadersListView sticky = (StickyListHeadersListView) activity.findViewById(R.id.listLocations);
        // All updates are at latitude 55.6 and the fix is at 55.5, so each row shows 11,1 km once
        // the fix has been used.
        waitFor(() -> sticky.getAdapter().getCount() == 3 && texts(sticky).contains("11,1 km"));
        List<String> headers = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            // Headers are read by position; newest first, positions 0 to 2 fall on today,
            // yesterday and three days ago.
            headers.addAll(texts(sticky.getAdapter().getHeaderView(i, null, sticky)));
        }
        assertEquals(Arrays.asList("I dag", "I går"), headers.subList(0, 2));
        // The oldest day gets a date header rather than a relative word; the header itself serves
        // as the assertion message.
        assertTrue(headers.get(2), headers.get(2).matches(".+ d\\. \\d\\d\\. .+"));
        ListView list = sticky.getWrappedList();
        assertTrue(texts(list.getChildAt(0)).containsAll(Arrays.asList("bo", "I morges", "Delt med Alfa", "11,1 km")));
        // A long click on bo's second row opens a list with only bo's updates.
        list.getChildAt(1).performLongClick();
        waitFor(() -> frame(activity) instanceof LocationListFragment && frame(activity).isResumed()
                && texts(frame(activity).getView()).contains("I går aftes"));
        assertTrue(texts(frame(activity).getView()).contains("bo")); // the title; anna's update is left out
        assertFalse(texts(frame(activity).getView()).contains("For tre dage siden"));
        ListView single = ((StickyListHeadersListView) frame(activity).getView().findViewById(R.id.listLocations))
                .getWrappedList();
        single.performItemClick(single.getChildAt(0), 0, single.getItemIdAtPosition(0));
        waitFor(() -> frame(activity) instanceof ShowLocationFragment);
        assertTrue(texts(frame(activity).getView()).contains("I morges"));
    }

    @Test
    public void menuMapMovesToFirstFix() throws Exception {
        TestSupport.freshServer();
        MainActivity activity = launch(TestSupport.signup("anna"));
        activity.findViewById(R.id.btnMenuLocationsMap).performClick();
        waitFor(() -> frame(activity) instanceof LocationMapFragment);
        GoogleMap map = ((LocationMapFragment) frame(activity)).getMap();
        fix(55.5, 12.5);
        // The first fix moves the map camera to it, at zoom 15.
        waitFor(() -> map.getCameraPosition().target.latitude == 55.5);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        fix(56.0, 12.5);
        // The always-true wait gives the second fix a chance to be handled before the camera is
        // checked; the camera is expected to stay at 55.5.
        waitFor(() -> true);
        assertEquals(55.5, map.getCameraPosition().target.latitude, 0);
    }

    /** anna, on a fresh server with her group Alfa, logged in on this phone, which has a fix. */
    private static MainActivity annaAtAFix() throws Exception {
        TestSupport.freshServer();
        int anna = TestSupport.signup("anna");
        post("anna", "createGroup", ",\"name\":\"Alfa\"");
        MainActivity activity = launch(anna);
        fix(55.5, 12.5);
        return activity;
    }

    /** The updates on the server in anna's groups, each as "group comment latitude". */
    private static List<String> serverUpdates() throws Exception {
        List<String> result = new ArrayList<String>();
        for (JsonElement update : post("anna", "refresh", ",\"last_update\":0").getAsJsonArray("location_updates")) {
            JsonObject u = update.getAsJsonObject();
            // group_id and lat are written as JSON text, so a latitude of 55.5 reads "55.5", while
            // the comment is unwrapped to plain text without quotes.
            result.add(u.get("group_id") + " " + u.get("comment").getAsString() + " " + u.get("lat"));
        }
        return result;
    }

    private static MainActivity launch(int annaId) throws Exception {
        // Only stores anna's login; the server state must already exist.
        TestSupport.storeLogin(RuntimeEnvironment.getApplication(), "anna", annaId);
        return (MainActivity) AppStart.launch();
    }

    private static Fragment frame(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private static View row(MainActivity activity, int index) {
        // Rows of the post screen's group list; each is a ViewGroup whose first child is the
        // group's check box.
        return ((ViewGroup) activity.findViewById(R.id.layoutGroups)).getChildAt(index);
    }

    /** Opens the post screen from the menu once the groups and a fix are there. */
    private static void openPostScreen(MainActivity activity) {
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.menuLayoutGroups)).getChildCount() == 1);
        activity.findViewById(R.id.btnMenuPostLocation).performClick();
        waitFor(() -> frame(activity) instanceof PostLocationFragment);
        // Opened from the menu, the row starts unchecked; this click selects the one group, so the
        // post goes to group 1.
        row(activity, 0).performClick();
    }

    /** Posts to the first group with no connection; the unsent list opens. */
    private static void postOffline(MainActivity activity, String comment) {
        openPostScreen(activity);
        ((EditText) activity.findViewById(R.id.editComment)).setText(comment);
        // The network goes away just before the press, so the post fails and is queued.
        online(false);
        activity.findViewById(R.id.btnPostLocation).performClick();
        waitFor(() -> frame(activity) instanceof UnsentLocationsListFragment);
    }

    private static void online(boolean online) {
        // Online gives a connected Wi-Fi network info; offline leaves no active network at all.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Stamping the fix with the current time makes it a fresh fix.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
    }
}
