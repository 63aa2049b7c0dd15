// Stand-in for Google Play services' LocationRequest, written for this project.
package com.google.android.gms.location;

/**
 * How often location updates are wanted. The stand-in client passes on every fix the device
 * gives, so the interval is only kept.
 */
public final class LocationRequest {
    private long mInterval = 60 * 60 * 1000;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }
}
