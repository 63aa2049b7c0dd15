// Stand-in for Google Play services' ConnectionResult, written for this project.
package com.google.android.gms.common;

/**
 * The outcome of connecting to Google Play services; here only its SUCCESS code is used.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
