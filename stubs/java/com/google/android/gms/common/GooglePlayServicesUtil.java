// Stand-in for Google Play services' GooglePlayServicesUtil, written for this project.
package com.google.android.gms.common;

import android.content.Context;

/**
 * The stand-ins are always present, so Play services always count as available.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /**
     * The context is unused; the real check can also return codes such as SERVICE_MISSING.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
