/*
 * Posts a "createGroup" authenticated request that carries a group name, and routes the parsed
 * reply to a subclass callback. execute builds the request and passes it, with the handler, to
 * WebserviceClient.post. The handler registers CreateGroupResponse as the type to parse. Its final
 * onWebserviceResponse casts to that type before calling onCreateGroupResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.CreateGroupResponse;

public class CreateGroupRequest extends WebserviceAuthenticatedRequest {
	/**
	 * Stored exactly as given: the constructor does no null or empty check.
	 */
	public final String name;
	
	public CreateGroupRequest(String name) {
		super("createGroup");
		this.name = name;
	}
	
	public static void execute(Context context, String name, CreateGroupResponseHandler responseHandler) {
		WebserviceClient.post(context, new CreateGroupRequest(name), responseHandler);
	}
	
	public static abstract class CreateGroupResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public CreateGroupResponseHandler(BFActivity context) {
			super(context, CreateGroupResponse.class);
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			CreateGroupResponse r = (CreateGroupResponse)response;
			onCreateGroupResponse(r);
		}
		
		public abstract void onCreateGroupResponse(CreateGroupResponse response);
	}
}
