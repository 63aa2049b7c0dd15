/*
 * Posts a "loginProfile" authenticated request that carries the GCM registration id held in
 * GcmHelper.sRegistrationId. When the reply arrives, the handler stores the returned login profile
 * and only then notifies the caller.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.gcm.GcmHelper;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.LoginProfileResponse;

public class LoginProfileRequest extends WebserviceAuthenticatedRequest {
	public final String gcm_id;
	
	public LoginProfileRequest() {
		super("loginProfile");
		// Reads the static id when the request is constructed. A request built before registration
		// has produced an id therefore sends an empty string instead of null.
		gcm_id = GcmHelper.sRegistrationId != null
				? GcmHelper.sRegistrationId
				: "";
	}
	
	public static void execute(Context context, LoginProfileResponseHandler responseHandler) {
		LoginProfileRequest request = new LoginProfileRequest();
		WebserviceClient.post(context, request, responseHandler);
	}
	
	public static abstract class LoginProfileResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler {
		public LoginProfileResponseHandler(BFActivity context) {
			super(context, LoginProfileResponse.class);
		}

		@Override
		public final void onWebserviceResponse(WebserviceResponse response) {
			LoginProfileResponse r = (LoginProfileResponse)response;
			// Storing first means onLoginProfileResponse already finds the profile saved through
			// getBFActivity().
			r.getLoginProfile().store(getBFActivity());
			onLoginProfileResponse(r);
		}

		public abstract void onLoginProfileResponse(LoginProfileResponse response);
	}
}
