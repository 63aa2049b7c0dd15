/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent), written for this
 * project. The real agent sends sessions and events to Flurry's servers; this one only logs them.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String LOG_TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * apiKey is neither checked nor used here, while Flurry's agent opens the session under that
     * key.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "onStartSession " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(LOG_TAG, "onEndSession " + context.getClass().getSimpleName());
    }

    public static void logEvent(String eventId) {
        Log.d(LOG_TAG, "logEvent " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(LOG_TAG, "logEvent " + eventId + " " + parameters);
    }
}
