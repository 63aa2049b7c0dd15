/*
 * Posts an "evictMember" authenticated request that names a group and one of its members, and
 * hands the parsed reply to a subclass callback. execute builds the request and gives it to
 * WebserviceClient.post together with the handler. The handler registers EvictMemberResponse as
 * its parse type, and its final onWebserviceResponse casts to that type before calling
 * onEvictMemberResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.EvictMemberResponse;

public class EvictMemberRequest extends WebserviceAuthenticatedRequest {
	public final int groupId;
	public final int memberId;
	
	/**
	 * Both ids are plain ints taken in the order group, then member. Swapping the two arguments
	 * still compiles but names the wrong ids.
	 */
	public EvictMemberRequest(int groupId, int memberId) {
		super("evictMember");
		this.groupId = groupId;
		this.memberId = memberId;
	}
	
	public static void execute(Context context, int groupId, int memberId, EvictMemberResponseHandler responseHandler) {
		WebserviceClient.post(context, new EvictMemberRequest(groupId, memberId), responseHandler);
	}
	
	public static abstract class EvictMemberResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public EvictMemberResponseHandler(BFActivity context) {
			super(context, EvictMemberResponse.class);
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			EvictMemberResponse r = (EvictMemberResponse)response;
			onEvictMemberResponse(r);
		}
		
		public abstract void onEvictMemberResponse(EvictMemberResponse response);
	}
}
