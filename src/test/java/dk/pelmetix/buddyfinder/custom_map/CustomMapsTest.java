/*
 * Tests the custom maps screen end to end: each test serves a folder of map zips from a local HTTP
 * server, logs a user in, opens the screen from the main menu, and then plays the system's part of
 * DownloadManager itself. complete copies the zip from the served URL to the request's destination
 * and broadcasts the completion, so the app's own receiver sees it as coming from the system. The
 * helpers read screen state through TestSupport.texts and poll with waitFor, since fetching and
 * unpacking finish on other threads. mFolderEntries must be set before open, as open runs zip.
 */
package dk.pelmetix.buddyfinder.custom_map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;


import dk.pelmetix.buddyfinder.AppStart;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.TestSupport;
import dk.pelmetix.buddyfinder.main.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.custommaps.CustomMapsServer;

@RunWith(RobolectricTestRunner.class)
public class CustomMapsTest {
    /**
     * Written as the single tile of every zip and compared, byte for byte, with the unpacked file
     * and with the tile provider's data.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10};

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    /**
     * Served by CustomMapsServer; zip writes each map's zip here, so a zip added later shows up on
     * the next list fetch.
     */
    private File mFolder;
    private MainActivity mActivity;
    /**
     * Whether zip writes folder entries before the tile; one test clears it to check unpacking of
     * zips that have only the file entry.
     */
    private boolean mFolderEntries = true;

    @Test
    public void listIsFetchedAtFirstOpenAndByItsButton() throws Exception {
        open("skoven");
        waitFor(R.id.layoutCustomMaps, "Skoven");
        // Nothing is downloaded yet, so only the empty-list text shows there.
        assertEquals(Arrays.asList("Skoven", "Tryk for at hente"), texts(R.id.layoutCustomMaps));
        assertEquals(Arrays.asList("Du har ikke hentet nogen ekstra kort."), texts(R.id.txtEmptyListDownloaded));
        assertTrue(texts(R.id.txtLastUpdated).get(0).startsWith("Sidst opdateret: "));

        // The server still serves the same folder, so the new zip appears once the refresh button
        // fetches the list again.
        zip("stranden");
        mActivity.findViewById(R.id.btnRefresh).performClick();
        waitFor(R.id.layoutCustomMaps, "Stranden");
        assertTrue(mActivity.findViewById(R.id.btnRefresh).isEnabled());
    }

    @Test
    public void failedFetchShowsItsMessageAndEnablesTheButton() throws Exception {
        open();
        // Restarting the server on a folder that doesn't exist makes the index request fail, and
        // the screen shows the server's message after its own text.
        CustomMapsServer.start(new File(mFolder, "mangler"));
        mActivity.findViewById(R.id.btnRefresh).performClick();
        TestSupport.waitFor(() -> TestSupport.texts(mActivity.getWindow().getDecorView())
                .contains("Der kunne ikke oprettes forbindelse til serveren: Not found: index.json"));
        TextView button = (TextView) mActivity.findViewById(R.id.btnRefresh);
        assertTrue(button.isEnabled());
        assertEquals("Opdater liste", button.getText().toString());
    }

    @Test
    public void downloadShowsDownloadingThenDownloaded() throws Exception {
        open("skoven");
        startDownload();
        // While downloading, the map moves from the available list into the downloaded list, with
        // the downloading text.
        assertEquals(Arrays.asList("Skoven", "Henter... Vent venligst"), texts(R.id.layoutDownloadedMaps));
        assertEquals(Arrays.asList(), texts(R.id.layoutCustomMaps));
        complete(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(R.id.layoutDownloadedMaps, "Hentet. Tryk for at aktivere");
    }

    @Test
    public void eachDownloadTakesOnlyItsOwnCompletion() throws Exception {
        open("skoven", "stranden");
        startDownload();
        // The first download took child 0 out of the available list, so the second click starts
        // the other map; the requests get ids 0 and 1.
        startDownload();
        // Completing only request 1 must change only its map; the other still shows the
        // downloading text.
        complete(1, DownloadManager.STATUS_SUCCESSFUL);
        waitFor(R.id.layoutDownloadedMaps, "Hentet. Tryk for at aktivere");
        assertTrue(texts(R.id.layoutDownloadedMaps).contains("Henter... Vent venligst"));
        // Failing request 0 moves its map back to the available list.
        complete(0, DownloadManager.STATUS_FAILED);
        waitFor(R.id.layoutCustomMaps, "Tryk for at hente");
    }

    @Test
    public void failedDownloadGoesBackToTheAvailableMaps() throws Exception {
        open("skoven");
        startDownload();
        complete(DownloadManager.STATUS_FAILED);
        waitFor(R.id.layoutCustomMaps, "Tryk for at hente");
        assertEquals(Arrays.asList(), texts(R.id.layoutDownloadedMaps));
    }

    @Test
    public void tapOnDownloadedMapUnpacksAndActivatesIt() throws Exception {
        open("skoven");
        activate();
        File dir = new File(CustomMapsHelper.getCustomMapsDirectory(mActivity), "skoven");
        // The zip's entry path is kept as it is under the map's folder.
        assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "10/545/703.png").toPath()));
        assertTrue(new File(dir, "map.json").exists());
    }

    @Test
    public void unpacksZipWithoutFolderEntries() throws Exception {
        mFolderEntries = false;
        open("skoven");
        activate();
        File dir = new File(CustomMapsHelper.getCustomMapsDirectory(mActivity), "skoven");
        assertArrayEquals(PNG, Files.readAllBytes(new File(dir, "10/545/703.png").toPath()));
    }

    @Test
    public void deactivateActivateAndDelete() throws Exception {
        open("skoven");
        activate();
        choose(1);
        waitFor(R.id.layoutDownloadedMaps, "Deaktiveret");
        choose(0);
        waitFor(R.id.layoutDownloadedMaps, "Aktiveret");
        choose(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(R.id.layoutCustomMaps, "Tryk for at hente");
        assertEquals(Arrays.asList(), texts(R.id.layoutDownloadedMaps));
        assertFalse(new File(CustomMapsHelper.getCustomMapsDirectory(mActivity), "skoven").exists());
    }

    @Test
    public void viewFitsTheCameraToTheBounds() throws Exception {
        open("skoven");
        activate();
        CameraPosition camera = showMap(0).getMap().getCameraPosition();
        // The zip's bounds run from 55.6 to 55.8 and from 11.6 to 11.95, so the centre is (55.7,
        // 11.775); the zoom is compared after truncating to an int.
        assertEquals(55.7, camera.target.latitude, 1e-9);
        assertEquals(11.775, camera.target.longitude, 1e-9);
        assertEquals(9, (int) camera.zoom);
    }

    @Test
    public void viewSurvivesRecreation() throws Exception {
        open("skoven");
        activate();
        showMap(0);
        // The map fragment in R.id.frame must be back after the activity is rebuilt.
        mActivity = (MainActivity) AppStart.recreate();
        TestSupport.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.frame) != null);
    }

    @Test
    public void tilesOfTheActiveMapOnly() throws Exception {
        open("skoven");
        activate();
        TileProvider tiles = overlay(showMap(0));
        // At zoom 10 the zip's TMS row 703 is asked for as row 320, since 2^10 - 1 - 320 = 703;
        // asking for row 703 directly must give NO_TILE.
        assertArrayEquals(PNG, tiles.getTile(545, 320, 10).data);
        assertSame(TileProvider.NO_TILE, tiles.getTile(545, 703, 10));

        // Back on the list the map is deactivated, then the locations map is opened.
        mActivity.findViewById(R.id.btnMenuCustomMap).performClick();
        waitFor(R.id.layoutDownloadedMaps, "Aktiveret");
        choose(1);
        waitFor(R.id.layoutDownloadedMaps, "Deaktiveret");
        mActivity.findViewById(R.id.btnMenuLocationsMap).performClick();
        // The overlay is still there, but its provider gives NO_TILE for the deactivated map.
        assertSame(TileProvider.NO_TILE, overlay(showMap(-1)).getTile(545, 320, 10));
    }

    /** Logs in, serves a folder with the named maps' zips and opens the custom maps screen from the menu. */
    private void open(String... names) throws Exception {
        // Resets the webservice replacement and app state before the user is signed up on it.
        TestSupport.freshServer();
        mFolder = mTemp.newFolder();
        for (String name : names) {
            zip(name);
        }
        CustomMapsServer.start(mFolder);
        // Signs anna up on the server and stores her login, so the launcher goes to MainActivity.
        TestSupport.storeLogin(RuntimeEnvironment.getApplication(), "anna", TestSupport.signup("anna"));
        mActivity = (MainActivity) AppStart.launch();
        mActivity.findViewById(R.id.btnMenuCustomMap).performClick();
        // Waits until the screen is open and its refresh button is enabled.
        TestSupport.waitFor(() -> mActivity.findViewById(R.id.btnRefresh) != null
                && mActivity.findViewById(R.id.btnRefresh).isEnabled());
    }

    /** A map zip as the map makers give it: map.json, and one tile at zoom 10 in folders (TMS y). */
    private void zip(String name) throws Exception {
        // Example: "skoven" gives the title "Skoven", the text the tests look for in the lists.
        String title = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(mFolder, name + ".zip")))) {
            out.putNextEntry(new ZipEntry("map.json"));
            out.write(String.format("{\"name\":\"%s\",\"title\":\"%s\",\"bounds\":[{\"latitude\":55.6,\"longitude\":11.6},"
                    + "{\"latitude\":55.8,\"longitude\":11.95}]}", name, title).getBytes(StandardCharsets.UTF_8));
            // putNextEntry closes the entry before it, so the folder entries stay empty and the
            // PNG bytes written after the loop go into 10/545/703.png in both variants.
            for (String entry : mFolderEntries ? new String[] {"10/", "10/545/", "10/545/703.png"} : new String[] {"10/545/703.png"}) {
                out.putNextEntry(new ZipEntry(entry));
            }
            out.write(PNG);
        }
    }

    private void startDownload() {
        ((ViewGroup) mActivity.findViewById(R.id.layoutCustomMaps)).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper once so the click's work runs.
        TestSupport.waitFor(() -> true);
    }

    private void complete(int status) throws Exception {
        // Targets the newest request, whose id is the count minus one, as ids here run from 0 in
        // request order.
        complete(shadowOf((DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount() - 1, status);
    }

    /** Does the system's part of a download: writes the file on success, sets the status, broadcasts. */
    private void complete(long id, int status) throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // On success the zip is fetched from the request's URL on the maps server and copied
            // to the destination the app chose, as the system would.
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, new File(request.getDestination().getPath()).toPath());
            }
        }
        request.setStatus(status);
        // The broadcast carries the id, so the app can match the completion to its own request.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private void activate() throws Exception {
        startDownload();
        complete(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(R.id.layoutDownloadedMaps, "Hentet. Tryk for at aktivere");
        ((ViewGroup) mActivity.findViewById(R.id.layoutDownloadedMaps)).getChildAt(0).performClick();
        waitFor(R.id.layoutDownloadedMaps, "Aktiveret");
    }

    /** Taps the first downloaded map and picks the option at index from its dialog (-1: none). */
    private SupportMapFragment showMap(int index) {
        if (index >= 0) {
            choose(index);
        }
        // The map counts as ready only once it has at least one tile overlay, which overlay reads.
        TestSupport.waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof SupportMapFragment
                && !((SupportMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.frame)).getMap().getTileOverlays().isEmpty());
        return (SupportMapFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private void choose(int index) {
        ((ViewGroup) mActivity.findViewById(R.id.layoutDownloadedMaps)).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Dialog items as the tests use them: 1 deactivates, 2 asks to delete, and 0 activates a
        // deactivated map or shows an active one.
        shadowOf(dialog).clickOnItem(index);
    }

    private static TileProvider overlay(SupportMapFragment fragment) {
        List<TileOverlayOptions> overlays = fragment.getMap().getTileOverlays();
        // Only the first overlay is read.
        return overlays.get(0).getTileProvider();
    }

    private List<String> texts(int id) {
        View view = mActivity.findViewById(id);
        return TestSupport.texts(view);
    }

    private void waitFor(int id, String text) {
        TestSupport.waitFor(() -> texts(id).contains(text));
    }
}
