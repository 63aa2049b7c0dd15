/*
 * Sends a location post or, when that cannot happen, queues it as a pending update.
 * postLocationOrStore stores the post when the device reports no connection, when the request
 * fails, or when the response is null or unsuccessful, and reports each outcome through
 * OnPostLocationOrStoreCallbacks. tryPostPendingLocation resends a queued update. It marks the
 * update Sending in TablePendingLocationUpdates before the request and Failed after a failure, and
 * deletes it once a response carrying a location list comes back.
 */
package dk.pelmetix.buddyfinder.main.location;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.BFTools;
import dk.pelmetix.buddyfinder.database.tables.TablePendingLocationUpdates;
import dk.pelmetix.buddyfinder.model.PendingLocationUpdate;
import dk.pelmetix.buddyfinder.network.NetworkStateChangeReceiver;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.request.PostLocationRequest;
import dk.pelmetix.buddyfinder.webservice.response.PostLocationResponse;

import java.util.List;

public class PostLocationHelper {

    public static void postLocationOrStore(
        final BFActivity activity,
        final List<Integer> groupIds,
        final String comment,
        final double lat,
        final double lng,
        final OnPostLocationOrStoreCallbacks callback) {

        if (NetworkStateChangeReceiver.isConnected(activity)) {

            // The fallback store inside the response handler uses the application context instead
            // of the activity.
            final Context appContext = activity.getApplicationContext();

            PostLocationRequest.execute(
                activity,
                BFTools.collectionToIntArray(groupIds),
                comment,
                lat,
                lng,
                0L,
                new PostLocationRequest.PostLocationResponseHandler(activity) {
                    @Override
                    public void onPostLocationResponse(PostLocationResponse plr) {
                        // A null response and one with success false are both treated like a
                        // failed request and queued.
                        if (plr == null || !plr.success) {
                            storeAndCallback(appContext, groupIds, comment, lat, lng, callback);
                        } else {
                            callback.onLocationPosted(plr);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String errorMsg) {
                        storeAndCallback(appContext, groupIds, comment, lat, lng, callback);
                    }
                });
        } else {
            // Offline, nothing is sent and the post is queued straight away.
            storeAndCallback(activity, groupIds, comment, lat, lng, callback);
        }
    }

    /**
     * The update is written before onLocationStoredForLater runs, whichever path led here.
     */
    private static void storeAndCallback(
        Context context,
        List<Integer> groupIds,
        String comment,
        double lat,
        double lng,
        OnPostLocationOrStoreCallbacks callback) {
        // Store location for later sending
        storeLocationPending(context, groupIds, comment, lat, lng);
        callback.onLocationStoredForLater();
    }

    private static void storeLocationPending(Context context, List<Integer> groupIds, String comment, double lat, double lng) {
        // The first argument is null and the timestamp is the time of storing. The state starts as
        // Failed, the same state a failed resend leaves behind.
        PendingLocationUpdate plu = new PendingLocationUpdate(
            null,
            groupIds,
            comment,
            lat,
            lng,
            System.currentTimeMillis(),
            PendingLocationUpdate.State.Failed);

        TablePendingLocationUpdates.update(context, plu);
    }

    public static void tryPostPendingLocation(final Context context, final PendingLocationUpdate update, final OnTryPostPendingCallbacks callback) {
        // Fails at once only when offline and the update is not already Sending. An update already
        // marked Sending is sent again even without a connection.
        if (!NetworkStateChangeReceiver.isConnected(context) && update.state != PendingLocationUpdate.State.Sending) {
            callback.onLocationPostFailed();
        } else {
            // The Sending state is written before the request starts, so the stored row reflects
            // the attempt in progress.
            update.state = PendingLocationUpdate.State.Sending;
            TablePendingLocationUpdates.update(context, update);
            PostLocationRequest.execute(
                context,
                update,
                new PostLocationRequest.PostLocationSimpleResponseHandler(context) {

                    @Override
                    public void onWebserviceError(WebserviceResponse wr) {

                        update.state = PendingLocationUpdate.State.Failed;
                        TablePendingLocationUpdates.update(context, update);

                        callback.onLocationPostFailed();
                    }

                    @Override
                    public void onPostLocationResponse(PostLocationResponse plr) {
                        // Success here is judged only by a non-null location list.
                        if (plr != null && plr.locations != null) {
                            TablePendingLocationUpdates.delete(context, update);
                            callback.onLocationPosted(plr);
                        } else {
                            // Routes a result without locations through the error path, which
                            // marks the update Failed. The PostLocationResponse is passed where a
                            // WebserviceResponse is expected.
                            onWebserviceError(plr);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String errorMsg) {
                        update.state = PendingLocationUpdate.State.Failed;
                        TablePendingLocationUpdates.update(context, update);

                        callback.onLocationPostFailed();
                    }

                });
        }
    }

    /**
     * Outcome of resending a queued update: posted, or failed and left in the queue.
     */
    public interface OnTryPostPendingCallbacks {
        public void onLocationPosted(PostLocationResponse data);

        public void onLocationPostFailed();
    }

    /**
     * Outcome of a fresh post: posted now, or queued for a later attempt.
     */
    public interface OnPostLocationOrStoreCallbacks {
        public void onLocationStoredForLater();

        public void onLocationPosted(PostLocationResponse data);
    }
}
