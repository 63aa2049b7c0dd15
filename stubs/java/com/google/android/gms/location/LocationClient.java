// Stand-in for Google Play services' LocationClient, written for this project.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands on to the device's LocationManager (GPS and network providers). connect() reports
 * onConnected on the main thread, as the real client connects asynchronously; disconnect() stops
 * all updates.
 */
public class LocationClient implements GooglePlayServicesClient {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final LocationManager mLocationManager;
    private final ConnectionCallbacks mConnectionCallbacks;
    private final Map<LocationListener, android.location.LocationListener> mListeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        // connectionFailedListener is dropped: connect() here always succeeds, so
        // onConnectionFailed is never called.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mConnectionCallbacks = connectionCallbacks;
    }

    @Override
    public void connect() {
        mConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A disconnect before this runs means the connection never completed.
                if (mConnected) {
                    mConnectionCallbacks.onConnected(null);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        mConnected = false;
        for (android.location.LocationListener l : mListeners.values()) {
            mLocationManager.removeUpdates(l);
        }
        mListeners.clear();
    }

    /**
     * The newest last known fix of the providers, or null when none has one.
     */
    public Location getLastLocation() {
        // Answers before connect() too, where the real client throws IllegalStateException until
        // it is connected.
        Location result = null;
        for (String provider : PROVIDERS) {
            Location l = mLocationManager.getLastKnownLocation(provider);
            if (l != null && (result == null || l.getTime() > result.getTime())) {
                result = l;
            }
        }
        return result;
    }

    /**
     * The request's interval is ignored and both providers report every fix (0 ms, 0 m); this also
     * works unconnected, unlike the real client.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        android.location.LocationListener forwarder = mListeners.get(listener);
        if (forwarder == null) {
            forwarder = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            mListeners.put(listener, forwarder);
        }
        for (String provider : PROVIDERS) {
            mLocationManager.requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
        }
    }
}
