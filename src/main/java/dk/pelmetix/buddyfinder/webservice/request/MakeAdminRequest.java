/*
 * Posts a "makeAdmin" authenticated request that names a group and a member, and passes the parsed
 * reply to a subclass callback. execute constructs the request and hands it to
 * WebserviceClient.post with the handler. The handler registers MakeAdminResponse for parsing, and
 * its final onWebserviceResponse casts to that type before calling onMakeAdminResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.MakeAdminResponse;

public class MakeAdminRequest extends WebserviceAuthenticatedRequest {
	public final int groupId;
	public final int memberId;
	
	/**
	 * The order is group id, then member id, the same as execute. Both are ints, so swapped
	 * arguments compile unnoticed.
	 */
	public MakeAdminRequest(int groupId, int memberId) {
		super("makeAdmin");
		this.groupId = groupId;
		this.memberId = memberId;
	}
	
	public static void execute(Context context, int groupId, int memberId, MakeAdminResponseHandler responseHandler) {
		WebserviceClient.post(context, new MakeAdminRequest(groupId, memberId), responseHandler);
	}
	
	public static abstract class MakeAdminResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public MakeAdminResponseHandler(BFActivity context) {
			super(context, MakeAdminResponse.class);
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			MakeAdminResponse r = (MakeAdminResponse)response;
			onMakeAdminResponse(r);
		}
		
		public abstract void onMakeAdminResponse(MakeAdminResponse response);
	}
}
