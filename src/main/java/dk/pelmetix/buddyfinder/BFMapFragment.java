/*
 * Map fragment that, once the map exists, turns on the my-location layer and waits for the first
 * camera change before adding a custom tile overlay and telling the registered listener the map is
 * ready. The tile provider is built on a background thread and the overlay is added back on the UI
 * thread. If getMap returns null, no overlay is added and the listener is never called.
 */
package dk.pelmetix.buddyfinder;

import android.app.Activity;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import dk.pelmetix.buddyfinder.main.location.CustomMapTileProvider;

public class BFMapFragment extends SupportMapFragment {
    private TileProvider mTileProvider;
    private BFActivity mActivity;
    private GoogleMap mMap;
    private OnMapReadyListener mMapReadyListener;

    public interface OnMapReadyListener {
        void onMapReady(GoogleMap map);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mMap = getMap();
        if (mMap != null) {
            mMap.setMyLocationEnabled(true);

            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Unregisters itself on the first callback, so the overlay is added and the
                    // listener notified once rather than on every pan or zoom.
                    mMap.setOnCameraChangeListener(null);

                    setCustomOverlay();
                    onMapReady(mMap);
                }
            });
        }
    }

    private void setCustomOverlay() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Built in doInBackground so any work done by the CustomMapTileProvider
                // constructor stays off the UI thread; onPostExecute then reads the field.
                mTileProvider = new CustomMapTileProvider(getBFActivity());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A z-index of 1000 draws these tiles above map overlays that have lower z-index
                // values.
                TileOverlayOptions overlayOptions = new TileOverlayOptions()
                        .tileProvider(mTileProvider)
                        .visible(true)
                        .zIndex(1000);

                mMap.addTileOverlay(overlayOptions);
            }
        }.execute();
    }

    public void onMapReady(GoogleMap map) {
        if (mMapReadyListener != null) {
            mMapReadyListener.onMapReady(map);
        }
    }

    public void setOnMapReadyListener(OnMapReadyListener listener) {
        mMapReadyListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (BFActivity) activity;
    }

    public BFActivity getBFActivity() {
        return mActivity;
    }

    public BFApplication getBFApplication() {
        return mActivity.getBFApplication();
    }

    public void onLocationUpdate(Location location) {}
}
