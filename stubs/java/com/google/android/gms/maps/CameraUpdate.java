// Stand-in for Google Play services' CameraUpdate, written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by CameraUpdateFactory: a new target and/or zoom, or bounds to fit.
 */
public final class CameraUpdate {
    private static final int TILE_SIZE = 256;

    private final LatLng mTarget;
    private final float mZoom;
    private final LatLngBounds mBounds;
    private final int mPadding;

    /**
     * A null target or a NaN zoom keeps the camera's own.
     */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        mTarget = target;
        mZoom = zoom;
        mBounds = bounds;
        mPadding = padding;
    }

    /**
     * Bounds are fitted in Web Mercator: the target is their centre and the zoom the largest at
     * which they fit a width x height pixel view less the padding on each side.
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (mBounds != null) {
            double lonFraction = (mBounds.northeast.longitude - mBounds.southwest.longitude) / 360;
            double latFraction = (mercatorY(mBounds.northeast.latitude) - mercatorY(mBounds.southwest.latitude)) / (2 * Math.PI);
            double w = Math.max(1, width - 2 * mPadding);
            double h = Math.max(1, height - 2 * mPadding);
            double zoom = Math.min(log2(w / TILE_SIZE / lonFraction), log2(h / TILE_SIZE / latFraction));
            return CameraPosition.fromLatLngZoom(mBounds.getCenter(), (float) zoom);
        }
        return CameraPosition.fromLatLngZoom(mTarget != null ? mTarget : current.target,
                Float.isNaN(mZoom) ? current.zoom : mZoom);
    }

    private static double mercatorY(double latitude) {
        // Latitudes are cut at ±85°, a little inside Web Mercator's ±85.0511° edge used by the
        // real map, so fits near the poles differ slightly.
        double rad = Math.toRadians(Math.max(-85, Math.min(85, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
