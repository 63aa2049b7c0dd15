/*
 * Stand-in for the BugSense crash report SDK (com.bugsense.trace.BugSenseHandler), written for
 * this project. The real handler sends sessions and exceptions to BugSense's servers; this one
 * logs them with android.util.Log.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {
    private static final String LOG_TAG = "BugSenseHandler";

    private BugSenseHandler() {
    }

    /**
     * Ignores apiKey and installs no uncaught-exception handler, unlike the real call.
     */
    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "initAndStartSession");
    }

    public static void startSession(Context context) {
        Log.d(LOG_TAG, "startSession " + context.getClass().getSimpleName());
    }

    public static void closeSession(Context context) {
        Log.d(LOG_TAG, "closeSession " + context.getClass().getSimpleName());
    }

    public static void sendException(Exception e) {
        Log.e(LOG_TAG, "sendException", e);
    }
}
