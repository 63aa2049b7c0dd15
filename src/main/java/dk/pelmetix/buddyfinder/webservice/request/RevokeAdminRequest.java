/*
 * Posts a "revokeAdmin" authenticated request that names a group and a member, and routes the
 * parsed reply to a subclass callback. execute builds the request and gives it to
 * WebserviceClient.post with the handler. The handler registers RevokeAdminResponse as its parse
 * type, and its final onWebserviceResponse casts to that type and calls onRevokeAdminResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.RevokeAdminResponse;

public class RevokeAdminRequest extends WebserviceAuthenticatedRequest {
	public final int groupId;
	public final int memberId;
	
	/**
	 * Group id comes first and member id second, mirroring execute. Both are ints, so reversed
	 * arguments still compile.
	 */
	public RevokeAdminRequest(int groupId, int memberId) {
		super("revokeAdmin");
		this.groupId = groupId;
		this.memberId = memberId;
	}
	
	public static void execute(Context context, int groupId, int memberId, RevokeAdminResponseHandler responseHandler) {
		WebserviceClient.post(context, new RevokeAdminRequest(groupId, memberId), responseHandler);
	}
	
	public static abstract class RevokeAdminResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public RevokeAdminResponseHandler(BFActivity context) {
			super(context, RevokeAdminResponse.class);
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			RevokeAdminResponse r = (RevokeAdminResponse)response;
			onRevokeAdminResponse(r);
		}
		
		public abstract void onRevokeAdminResponse(RevokeAdminResponse response);
	}
}
