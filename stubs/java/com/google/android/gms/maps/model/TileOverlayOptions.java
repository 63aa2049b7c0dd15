// Stand-in for Google Play services' TileOverlayOptions, written for this project.
package com.google.android.gms.maps.model;

/**
 * Describes a tile overlay to add to a map.
 */
public final class TileOverlayOptions {
    private TileProvider mTileProvider;
    private boolean mVisible = true;
    private float mZIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions visible(boolean visible) {
        mVisible = visible;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        mZIndex = zIndex;
        return this;
    }

    public TileProvider getTileProvider() {
        return mTileProvider;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public float getZIndex() {
        return mZIndex;
    }
}
