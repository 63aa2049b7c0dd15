/*
 * Posts an "inviteUser" authenticated request that names a group and a user, and delivers the
 * parsed reply to a subclass callback. execute wraps the two ids in a new request and hands it to
 * WebserviceClient.post along with the handler. The handler registers InviteUserResponse for
 * parsing, and its final onWebserviceResponse casts to that type and calls onInviteUserResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.InviteUserResponse;

public class InviteUserRequest extends WebserviceAuthenticatedRequest {
	public final int groupId;
	public final int userId;
	
	/**
	 * Takes the group first and the user second, matching execute. Both are plain ints, so a swap
	 * is not caught at compile time.
	 */
	public InviteUserRequest(int groupId, int userId) {
		super("inviteUser");
		this.groupId = groupId;
		this.userId = userId;
	}
	
	public static void execute(
			Context context, 
			int groupId, 
			int userId, 
			InviteUserResponseHandler responseHandler) {
		WebserviceClient.post(context, new InviteUserRequest(groupId, userId), responseHandler);
	}
	
	public static abstract class InviteUserResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public InviteUserResponseHandler(BFActivity context) {
			super(context, InviteUserResponse.class);
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			InviteUserResponse r = (InviteUserResponse)response;
			onInviteUserResponse(r);
		}
		
		public abstract void onInviteUserResponse(InviteUserResponse response);
	}
}
