// Stand-in for Google Play services' MarkerOptions, written for this project.
package com.google.android.gms.maps.model;

/**
 * Describes a marker to add to a map.
 */
public final class MarkerOptions {
    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
