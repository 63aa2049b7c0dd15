/*
 * Sends an authenticated "updateProfile" request carrying a new display name through
 * WebserviceClient.post. The nested handler casts the reply to UpdateProfileResponse. On success
 * it builds a LoginProfile from the reply's fields and stores it via the handler's BFActivity,
 * then calls the subclass's onUpdateProfileResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceAuthenticatedRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.UpdateProfileResponse;

public class UpdateProfileRequest extends WebserviceAuthenticatedRequest
{
	public final String displayname;

	public static void execute(Context context, String displayname, final UpdateProfileResponseHandler responseHandler)
	{
		WebserviceClient.post(context, new UpdateProfileRequest(displayname), responseHandler);
	}

	public UpdateProfileRequest(String displayname)
	{
		super("updateProfile");

		this.displayname = displayname;
	}

	public static abstract class UpdateProfileResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler
	{
		public UpdateProfileResponseHandler(BFActivity bfActivity)
		{
			super(bfActivity, UpdateProfileResponse.class);
		}

		@Override
		public final void onWebserviceResponse(final WebserviceResponse response)
		{
			UpdateProfileResponse updateProfileResponse = (UpdateProfileResponse) response;
			// The null check covers a missing reply, and only a successful reply replaces the
			// stored profile. The callback below runs in every case, possibly with null.
			if (updateProfileResponse != null && updateProfileResponse.success)
			{
				updateProfileResponse.getLoginProfile().store(getBFActivity());
			}
			onUpdateProfileResponse(updateProfileResponse);
		}

		public abstract void onUpdateProfileResponse(final UpdateProfileResponse response);
	}
}
