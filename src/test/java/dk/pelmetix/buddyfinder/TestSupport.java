/*
 * Test helpers around the app: freshServer resets the webservice replacement and the app's static
 * state, post, signup and storeLogin set up users on the server and on this phone, waitFor drives
 * Robolectric's main looper while server replies come in, and texts reads the visible text of a
 * view tree. Tests call freshServer first, then signup and storeLogin, then launch the app and
 * wait on the screen's texts.
 */
package dk.pelmetix.buddyfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import dk.pelmetix.buddyfinder.webservice.request.RefreshRequest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.webservice.WebserviceServer;

/** Shared by the tests and the start class: the webservice replacement, waiting, and reading screens. */
public class TestSupport {

    /**
     * Starts the webservice replacement (once per JVM) with empty state, and drops the tables'
     * in-memory caches, the queued notices and the running-refresh flag, which outlive an earlier
     * test (a refresh still on its way when a test ends never finishes).
     */
    public static WebserviceServer freshServer() {
        WebserviceServer server = WebserviceServer.start();
        server.reset();
        Context context = RuntimeEnvironment.getApplication();
        TableUsers.clear(context);
        TableGroups.clear(context);
        Crouton.cancelAllCroutons();
        // Written by reflection, so the name must match RefreshRequest's static field.
        ReflectionHelpers.setStaticField(RefreshRequest.class, "sIsRunning", false);
        return server;
    }

    /**
     * Shared by post and storeLogin, so the hash sent to the server and the password stored on the
     * phone come from the same text.
     */
    public static final String PASSWORD = "hemmelig";

    /** Posts one action to the webservice replacement as the user, as another phone would; returns the answer. */
    public static JsonObject post(String username, String action, String fields) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(WebserviceServer.start().url()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(String.format("{\"action\":\"%s\",\"email\":\"%s@test.dk\",\"password\":\"%s\"%s}",
                    action, username, BFTools.sha256(PASSWORD), fields).getBytes(StandardCharsets.UTF_8));
        }
        // The answer must be a JSON object, or getAsJsonObject throws.
        return JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    /** Signs a user up (email username@test.dk) and returns the id the server gave. */
    public static int signup(String username) throws Exception {
        post(username, "signup", ",\"username\":\"" + username + "\"");
        // The id is read from the loginProfile answer, as the signup answer is not used.
        return post(username, "loginProfile", ",\"gcm_id\":\"\"").get("id").getAsInt();
    }

    /** Stores the user's login on this phone as a successful login does, so the launcher opens the main screen. */
    public static void storeLogin(Context context, String username, int id) {
        BFSettings.setLoginCredentials(context, username + "@test.dk", PASSWORD);
        new LoginProfile(id, username, null).store(context);
    }

    /** Runs the main looper until the condition holds; the webservice answers on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // A 15 second deadline; an unmet condition ends the test with an AssertionError instead of
        // hanging.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs every task queued on the main looper, including results that worker threads
            // have posted, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The short sleep gives worker threads time to answer between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper until the activity's window shows the text. */
    public static void waitForText(Activity activity, String text) {
        waitFor(() -> texts(activity.getWindow().getDecorView()).contains(text));
    }

    /** The texts (and hints of empty fields) of the shown views under root, in order. */
    public static List<String> texts(View root) {
        List<String> result = new ArrayList<String>();
        collect(root, result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // A hidden or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A view with text gives its text; only an empty EditText gives its hint, bracketed so
            // it can't be taken for typed text, e.g. an empty field with hint "E-mail" gives
            // "[E-mail]".
            if (text.getText().length() > 0) {
                result.add(text.getText().toString());
            } else if (view instanceof EditText && text.getHint() != null) {
                result.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth-first in order, so the list follows the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), result);
            }
        }
    }
}
