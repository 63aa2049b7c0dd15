// Stand-in for Google Play services' GoogleMap, written for this project.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing: it keeps its camera, markers, tile overlays and settings. Like the
 * real map after its first layout, it reports its camera once on the main thread after the first
 * camera-change listener is set, and again on every camera move.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
    private final List<TileOverlayOptions> mTileOverlays = new ArrayList<TileOverlayOptions>();
    private CameraPosition mCameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraChangeListener mOnCameraChangeListener;
    private boolean mFirstChangePosted;
    private boolean mMyLocationEnabled;

    GoogleMap(View view) {
        mView = view;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
        if (listener != null && !mFirstChangePosted) {
            mFirstChangePosted = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    fireCameraChange();
                }
            });
        }
    }

    public void moveCamera(CameraUpdate update) {
        // The view's size is used for fitting bounds; before layout, the screen's size.
        DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
        // The real map throws IllegalStateException for a bounds update made before layout.
        int width = mView.getWidth() > 0 ? mView.getWidth() : metrics.widthPixels;
        int height = mView.getHeight() > 0 ? mView.getHeight() : metrics.heightPixels;
        CameraPosition position = update.apply(mCameraPosition, width, height);
        mCameraPosition = CameraPosition.fromLatLngZoom(position.target,
                Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom)));
        fireCameraChange();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    /**
     * Like the real map, returns at once and moves the camera later on the main thread, when the
     * animation ends; then calls back.
     */
    public void animateCamera(final CameraUpdate update, final CancelableCallback callback) {
        // A later camera move does not cancel this one and onCancel is never called, unlike the
        // real map.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                moveCamera(update);
                callback.onFinish();
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /**
     * Returns no Marker, unlike the real method, and draws nothing.
     */
    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    /**
     * Tiles are never requested from the provider; the real method returns a TileOverlay.
     */
    public void addTileOverlay(TileOverlayOptions options) {
        mTileOverlays.add(options);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: no permission is checked, where the real map throws SecurityException
        // without location permission.
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    /** The markers added so far, for tests. */
    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /** The tile overlays added so far, for tests. */
    public List<TileOverlayOptions> getTileOverlays() {
        return Collections.unmodifiableList(mTileOverlays);
    }

    private void fireCameraChange() {
        if (mOnCameraChangeListener != null) {
            mOnCameraChangeListener.onCameraChange(mCameraPosition);
        }
    }
}
