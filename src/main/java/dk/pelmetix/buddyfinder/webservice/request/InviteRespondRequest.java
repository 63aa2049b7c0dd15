/*
 * Posts an "inviteRespond" authenticated request that carries an invitation id and a boolean
 * answer, and routes the parsed reply to a subclass callback. execute builds the request and
 * passes it to WebserviceClient.post with the handler. The handler registers InviteRespondResponse
 * as the type to parse, and its final onWebserviceResponse casts to that type before calling
 * onInviteRespondResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.InviteRespondResponse;

public class InviteRespondRequest extends WebserviceAuthenticatedRequest {
	public final int inviteId;
	public final boolean accept;
	
	public InviteRespondRequest(int inviteId, boolean accept) {
		super("inviteRespond");
		this.inviteId = inviteId;
		this.accept = accept;
	}
	
	public static void execute(
			Context context, 
			int inviteId, 
			boolean accept, 
			InviteRespondResponseHandler responseHandler) {
		WebserviceClient.post(context, new InviteRespondRequest(inviteId, accept), responseHandler);
	}
	
	public static abstract class InviteRespondResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public InviteRespondResponseHandler(BFActivity context) {
			super(context, InviteRespondResponse.class);
		}
		
		/**
		 * Final, so every subclass receives the cast InviteRespondResponse. A null parse result
		 * reaches onInviteRespondResponse as null, because casting null does not throw.
		 */
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			InviteRespondResponse r = (InviteRespondResponse)response;
			onInviteRespondResponse(r);
		}
		
		public abstract void onInviteRespondResponse(InviteRespondResponse response);
	}
}
