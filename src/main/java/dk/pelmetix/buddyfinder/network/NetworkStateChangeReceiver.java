/*
 * Broadcast receiver that reacts to connectivity changes. Once a network is connected, it starts
 * posting the stored pending location updates one at a time. If the last refresh is more than an
 * hour old, it also fires a refresh request whose results are ignored here. Posting is chained
 * through callbacks, so each update is posted only after the previous one succeeded.
 */
package dk.pelmetix.buddyfinder.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.database.tables.TablePendingLocationUpdates;
import dk.pelmetix.buddyfinder.main.location.PostLocationHelper;
import dk.pelmetix.buddyfinder.model.PendingLocationUpdate;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.request.RefreshRequest;
import dk.pelmetix.buddyfinder.webservice.response.PostLocationResponse;
import dk.pelmetix.buddyfinder.webservice.response.RefreshResponse;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
	private static final long MILLIS_BEFORE_REFRESH_AGAIN = 60 * 60 * 1000; // 1 hour
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		BFApplication.logDebug("NSCR onReceive: %s", intent);
		String action = intent.getAction();

		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Connectivity broadcasts also arrive on disconnect, so nothing happens unless an
			// active network is connected.
			boolean connected = isConnected(context);
			if (connected) {
				trySendNext(context);
				long lastRefresh = BFSettings.getLastRefreshLocalTimestamp(context);
				// Strict comparison: with a last refresh at 0 ms, a clock reading of 3,600,001
				// triggers a refresh, but 3,600,000 does not.
				if (lastRefresh + MILLIS_BEFORE_REFRESH_AGAIN < System.currentTimeMillis()) {
					RefreshRequest.execute(context, new RefreshRequest.RefreshSimpleResponseHandler(context) {
						@Override
						public void onWebserviceError(WebserviceResponse response) { }
						@Override
						public void onRefreshResponse(RefreshResponse refreshResponse) { }
					});
				}
			}
		}
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // When there is no active network, getActiveNetworkInfo gives null, which counts as
        // disconnected.
        return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Posts the first pending update and, on success, calls itself again to fetch the next one. A
	 * failed post or a null from getFirst ends the chain.
	 */
	private void trySendNext(final Context context) {
		PendingLocationUpdate pendingLocationUpdate = TablePendingLocationUpdates.getFirst(context);
		if (pendingLocationUpdate != null) {
			PostLocationHelper.tryPostPendingLocation(context, pendingLocationUpdate, new PostLocationHelper.OnTryPostPendingCallbacks() {
				@Override
				public void onLocationPostFailed() { }
				@Override
				public void onLocationPosted(PostLocationResponse response) {
					trySendNext(context);
				}
			});
		}
	}

}
