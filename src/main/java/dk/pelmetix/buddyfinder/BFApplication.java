/*
 * Process-wide setup and logging: onCreate decides from the debuggable flag whether analytics and
 * crash reporting are on, then prepares the installation ID, GCM registration, webservice defaults
 * and stored login credentials, in that order. The static flags and Flurry key it sets are read
 * later by BFActivity, so they keep their Java defaults until onCreate has run. The log helpers
 * format with String.format and write under one shared tag.
 */
package dk.pelmetix.buddyfinder;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;

import dk.pelmetix.buddyfinder.gcm.GcmHelper;
import dk.pelmetix.buddyfinder.webservice.WebserviceRequest;

public class BFApplication extends Application {
    public static String sFlurryApiKey;
    public static boolean sUseFlurry;
    public static boolean sUseBugSense;

    private static final boolean USE_BUGSENSE_WHEN_DEBUGGING = false;
    private static final String BUGSENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";
    private static final String LOG_TAG = "Buddy Finder";
    private static boolean sIsDebugging;

    public static final String SHARE_URL = "http://goo.gl/jt4Or";

    @Override
    public void onCreate() {
        super.onCreate();

        sIsDebugging = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        sUseFlurry = !sIsDebugging;
        // With USE_BUGSENSE_WHEN_DEBUGGING false this reduces to !sIsDebugging, so a debuggable
        // build sends nothing to BugSense and logError writes to logcat instead.
        sUseBugSense = USE_BUGSENSE_WHEN_DEBUGGING ? true : !sIsDebugging;

        // Flurry analytics aka user tracking
        sFlurryApiKey = getString(R.string.flurry_api_key);

        // Automatic bug reporting
        if (sUseBugSense) {
            BugSenseHandler.initAndStartSession(this, BUGSENSE_API_KEY);
        }

        // Prepare installation ID
        BFSettings.prepareInstallationId(this);

        // Start Google Cloud Messaging registration service
        GcmHelper.registerForGcm(this);

        // Setup custom webservice request defaults
        WebserviceRequest.initialize(this);

        // Setup webservice client login data
        BFSettings.loadLoginCredentials(this);
    }

    /**
     * When BugSense is on, only the exception is sent, and msg and params are neither formatted
     * nor logged; otherwise both go to logcat as an error.
     */
    public static void logError(Exception e, String msg, Object... params) {
        if (sUseBugSense) {
            BugSenseHandler.sendException(e);
        } else {
            Log.e(LOG_TAG, String.format(msg, params), e);
        }
    }

    public static void logWarn(String msg, Object... params) {
        Log.w(LOG_TAG, String.format(msg, params));
    }

    public static void logVerbose(String msg, Object... params) {
        Log.v(LOG_TAG, String.format(msg, params));
    }

    public static void logDebug(String msg, Object... params) {
        Log.d(LOG_TAG, String.format(msg, params));
    }
}
