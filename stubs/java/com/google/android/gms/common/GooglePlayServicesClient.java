// Stand-in for Google Play services' GooglePlayServicesClient, written for this project.
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * A client that connects to Google Play services and reports it through its callbacks.
 */
public interface GooglePlayServicesClient {
    void connect();

    void disconnect();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
