/*
 * Posts a "searchUsers" authenticated request that carries a query string, and delivers the parsed
 * reply to a subclass callback. execute builds the request and passes it with the handler to
 * WebserviceClient.post. The handler registers SearchUsersResponse for parsing, and its final
 * onWebserviceResponse casts to that type before calling onSearchUsersResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.SearchUsersResponse;

public class SearchUsersRequest extends WebserviceAuthenticatedRequest {
	public final String query;
	
	/**
	 * The query is stored unchanged, with no trimming or null check.
	 */
	public SearchUsersRequest(String query) {
		super("searchUsers");
		this.query = query;
	}
	
	public static void execute(Context context, String query, SearchUsersResponseHandler responseHandler) {
		WebserviceClient.post(context, new SearchUsersRequest(query), responseHandler);
	}
	
	public static abstract class SearchUsersResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public SearchUsersResponseHandler(BFActivity context) {
			super(context, SearchUsersResponse.class);
		}
		
		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			SearchUsersResponse r = (SearchUsersResponse)response;
			onSearchUsersResponse(r);
		}
		
		public abstract void onSearchUsersResponse(SearchUsersResponse response);
	}
}
