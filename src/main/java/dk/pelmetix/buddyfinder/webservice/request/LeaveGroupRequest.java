/*
 * Posts a "leaveGroup" authenticated request that carries a single group id, and hands the parsed
 * reply to a subclass callback. execute builds the request and passes it with the handler to
 * WebserviceClient.post. The handler registers LeaveGroupResponse as the parse type, and its final
 * onWebserviceResponse casts to that type before calling onLeaveGroupResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.LeaveGroupResponse;

public class LeaveGroupRequest extends WebserviceAuthenticatedRequest {
	public final int groupId;
	
	public LeaveGroupRequest(int groupId) {
		super("leaveGroup");
		this.groupId = groupId;
	}
	
	public static void execute(Context context, int groupId, LeaveGroupResponseHandler responseHandler) {
		WebserviceClient.post(context, new LeaveGroupRequest(groupId), responseHandler);
	}
	
	public static abstract class LeaveGroupResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public LeaveGroupResponseHandler(BFActivity context) {
			super(context, LeaveGroupResponse.class);
		}
		
		/**
		 * Does nothing but cast and forward; any handling of the reply belongs in
		 * onLeaveGroupResponse.
		 */
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			LeaveGroupResponse r = (LeaveGroupResponse)response;
			onLeaveGroupResponse(r);
		}
		
		public abstract void onLeaveGroupResponse(LeaveGroupResponse response);
	}
}
