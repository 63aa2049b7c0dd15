/*
 * Sends the parameterless "adminStats" authenticated request through WebserviceClient.post and
 * passes the reply to a handler supplied by the caller. The nested handler gives
 * AdminStatsResponse to the Gson-based base handler as the type to parse into. It then narrows the
 * parsed object and forwards it to onAdminStatsResponse, which subclasses implement.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.AdminStatsResponse;

public class AdminStatsRequest extends WebserviceAuthenticatedRequest {
	public AdminStatsRequest() {
		super("adminStats");
	}
	
	public static void execute(Context context, AdminStatsResponseHandler responseHandler) {
		AdminStatsRequest request = new AdminStatsRequest();
		WebserviceClient.post(context, request, responseHandler);
	}
	
	public static abstract class AdminStatsResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public AdminStatsResponseHandler(BFActivity context) {
			super(context, AdminStatsResponse.class);
		}

		/**
		 * Final, so subclasses cannot skip the cast. The cast holds because the constructor
		 * registered AdminStatsResponse as the parse target.
		 */
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			AdminStatsResponse r = (AdminStatsResponse)response;
			onAdminStatsResponse(r);
		}

		public abstract void onAdminStatsResponse(AdminStatsResponse response);
	}
}
