/*
 * Posts a "postLocation" authenticated request carrying a position, a comment, the target group
 * ids and how many milliseconds ago the position was recorded. One execute overload sends a
 * PendingLocationUpdate and uses a handler that needs only a Context. The other takes raw values
 * and uses a handler bound to a BFActivity. Both handlers save any returned locations into
 * TableLocationUpdates before calling the subclass callback, so the callback can read the updated
 * table.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.BFTools;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.model.PendingLocationUpdate;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.PostLocationResponse;

import java.util.List;

public class PostLocationRequest extends WebserviceAuthenticatedRequest {
	public final int[] groupIds;
	public final String comment;
	public final double lat;
	public final double lon;
	/**
	 * A duration relative to the moment of sending, not an absolute timestamp.
	 */
	public final long millisAgo;
	
	public PostLocationRequest(
			int[] groupIds, 
			String comment, 
			double lat, 
			double lon,
			long millisAgo) {
		super("postLocation");
		this.groupIds = groupIds;
		this.comment = comment;
		this.lat = lat;
		this.lon = lon;
		this.millisAgo = millisAgo;
	}
	
	public PostLocationRequest(
			List<Integer> groupIds, 
			String comment, 
			double lat, 
			double lon,
			long millisAgo) {
		super("postLocation");
		// The List form is converted to an int[], so both constructors leave groupIds with the
		// same type.
		this.groupIds = BFTools.collectionToIntArray(groupIds);
		this.comment = comment;
		this.lat = lat;
		this.lon = lon;
		this.millisAgo = millisAgo;
	}
	
	public static void execute(
			Context context, 
			PendingLocationUpdate pendingLocation, 
			PostLocationSimpleResponseHandler responseHandler) {
		// Example: an update created at 1,000 ms and sent at 4,000 ms gives millisAgo 3,000. The
		// longer a pending update waits, the larger the value it reports.
		final long millisAgo = System.currentTimeMillis() - pendingLocation.timestampCreated;
		WebserviceClient.post(
				context, 
				new PostLocationRequest(
						pendingLocation.groupIds,
						pendingLocation.comment,
						pendingLocation.lat,
						pendingLocation.lon,
						millisAgo),
				responseHandler);
	}
	
	public static void execute(
			Context context, 
			int[] groupIds, 
			String comment, 
			double lat, 
			double lon,
			long millisAgo,
			PostLocationResponseHandler responseHandler) {
		WebserviceClient.post(context, new PostLocationRequest(groupIds, comment, lat, lon, millisAgo), responseHandler);
	}
	
	public static abstract class PostLocationResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public PostLocationResponseHandler(BFActivity context) {
			super(context, PostLocationResponse.class);
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			PostLocationResponse r = (PostLocationResponse)response;
			// Skips the table write when the reply or its locations list is null, but still passes
			// r, which may be null, to the callback.
			if(r != null && r.locations != null)
				TableLocationUpdates.update(getBFActivity(), r.locations);
			onPostLocationResponse(r);
		}
		
		public abstract void onPostLocationResponse(PostLocationResponse response);
	}
	
	/**
	 * Context-based counterpart for callers without a BFActivity. mContext takes the place of
	 * getBFActivity() when the table is written.
	 */
	public static abstract class PostLocationSimpleResponseHandler extends WebserviceClient.GsonHttpResponseHandler {
		private Context mContext;
		
		public PostLocationSimpleResponseHandler(Context context) {
			super(PostLocationResponse.class);
			mContext = context;
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			PostLocationResponse r = (PostLocationResponse)response;
			if(r != null && r.locations != null)
				TableLocationUpdates.update(mContext, r.locations);
			onPostLocationResponse(r);
		}
		
		public abstract void onPostLocationResponse(PostLocationResponse response);
	}
}
