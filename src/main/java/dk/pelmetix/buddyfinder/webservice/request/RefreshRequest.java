/*
 * Fetches changes from the "refresh" endpoint since the last server timestamp saved in BFSettings.
 * It writes users, groups, invitations and location updates into their tables on an AsyncTask,
 * then calls the subclass callback once that work completes. A static flag is raised in each
 * handler's onStart and cleared in onFinish; while it is set, execute returns without posting. One
 * handler works from an application Context, the other from a BFActivity with an optional progress
 * dialog.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;
import android.os.AsyncTask;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableInvitations;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.RefreshResponse;

public class RefreshRequest extends WebserviceAuthenticatedRequest {
	public final long lastUpdate;
	// Set while a refresh is in progress, so overlapping refreshes are skipped
	private static boolean sIsRunning = false;
	
	public RefreshRequest() {
		// The public form sends lastUpdate 0. The execute path instead uses the private
		// constructor with the saved server timestamp.
		this(0);
	}
	
	private RefreshRequest(long lastUpdate) {
		super("refresh");
		this.lastUpdate = lastUpdate;
	}
	
	public static void execute(final Context context, RefreshSimpleResponseHandler responseHandler) {
		// The cast selects the private overload. Without it, this call would resolve to itself and
		// recurse endlessly.
		execute(context, (WebserviceClient.GsonHttpResponseHandler) responseHandler);
	}
	
	public static void execute(final Context context, RefreshResponseHandler responseHandler) {
		execute(context, (WebserviceClient.GsonHttpResponseHandler) responseHandler);
	}
	
	private static void execute(
			final Context context, 
			WebserviceClient.GsonHttpResponseHandler responseHandler) {
		// When the request is skipped, nothing is posted and the handler gets no callback at all.
		if(sIsRunning)
			return;
		final long timestampLastUpdate = BFSettings.getLastRefreshServerTimestamp(context);
		WebserviceClient.post(context, new RefreshRequest(timestampLastUpdate), responseHandler);
	}
	
	/**
	 * Runs inside doInBackground. The callers must qualify the name because each handler declares
	 * its own onRefreshResponse, which would otherwise hide this one.
	 */
	static void onRefreshResponse(final Context context, final RefreshResponse r) {
		TableUsers.update(context, r.users);
		TableGroups.update(context, r.groups);
		TableInvitations.update(context, r.invitations);
		TableLocationUpdates.update(context, r.locationUpdates);
		
		Long latestTimestamp = null;
		// Example: timestamps 100, 250 and 180 leave latestTimestamp at 250. An empty list leaves
		// it null, so the saved server timestamp is not changed.
		for(LocationUpdate lu : r.locationUpdates) {
			if(latestTimestamp == null || latestTimestamp < lu.timestampCreated)
				latestTimestamp = lu.timestampCreated;
		}
		if(latestTimestamp != null)
			BFSettings.setLastRefreshServerTimestamp(context, latestTimestamp);

		// Set on every processed response, whether or not any location updates arrived.
		BFSettings.setLastRefreshLocalTimestamp(context, System.currentTimeMillis());
	}
	
	public static abstract class RefreshSimpleResponseHandler extends WebserviceClient.GsonHttpResponseHandler {
		private final Context mContext;
		
		public RefreshSimpleResponseHandler(Context context) {
			super(RefreshResponse.class);
			// Keeps the application context rather than the caller's Context for the background
			// database work.
			mContext =  context.getApplicationContext();
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			final RefreshResponse r = (RefreshResponse)response;
			// Database writes run off the main thread. onRefreshResponse below is called once they
			// are done, so it reads the updated tables.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					RefreshRequest.onRefreshResponse(mContext, r);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					onRefreshResponse(r);
				}
			}.execute();
		}
		
		public abstract void onRefreshResponse(RefreshResponse response);

		@Override
		public void onStart() {
			super.onStart();

			// Subclasses that override onStart or onFinish must call super. Otherwise the flag is
			// never raised, or never cleared, and in the second case every later execute returns
			// early.
			RefreshRequest.sIsRunning = true;
		}

		@Override
		public void onFinish() {
			super.onFinish();

			RefreshRequest.sIsRunning = false;
		}
	}
	
	public static abstract class RefreshResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public RefreshResponseHandler(BFActivity context, boolean showProgressDialog) {
			super(context, RefreshResponse.class, showProgressDialog);
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			final RefreshResponse r = (RefreshResponse)response;
			// Follows the same order as the simple handler, background writes and then the
			// callback, using getBFActivity() as the database context.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					RefreshRequest.onRefreshResponse(getBFActivity(), r);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					onRefreshResponse(r);
				}
			}.execute();
		}

		@Override
		public void onStart() {
			super.onStart();

			RefreshRequest.sIsRunning = true;
		}

		@Override
		public void onFinish() {
			super.onFinish();

			RefreshRequest.sIsRunning = false;
		}

		public abstract void onRefreshResponse(RefreshResponse response);
	}
}
