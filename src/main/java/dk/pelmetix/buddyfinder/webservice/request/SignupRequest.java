/*
 * Wraps a signup's email, hashed password, username and display name in a request named "signup"
 * and hands it, with a response handler, to WebserviceClient.post. The nested handler gets the
 * parsed reply as a WebserviceResponse, casts it to SignupResponse and passes it to the subclass's
 * onSignupResponse.
 */
package dk.pelmetix.buddyfinder.webservice.request;

import android.content.Context;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;
import dk.pelmetix.buddyfinder.webservice.WebserviceRequest;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.response.SignupResponse;

public class SignupRequest extends WebserviceRequest
{
	public String email;
	/**
	 * Stores the value given as hashedPassword unchanged, since no hashing happens in this class.
	 */
	public String password;
	public String username;
	public String displayname;

	@SuppressWarnings("SameParameterValue")
	public static void execute(Context context, String email, String hashedPassword, String username, String displayname, final SignupResponseHandler responseHandler)
	{
		WebserviceClient.post(context, new SignupRequest(email, hashedPassword, username, displayname), responseHandler);
	}

	public SignupRequest(String email, String hashedPassword, String username, String displayname)
	{
		super("signup");

		this.email = email;
		this.password = hashedPassword;
		this.username = username;
		this.displayname = displayname;
	}

	public static abstract class SignupResponseHandler extends WebserviceClient.GsonProgressHttpResponseHandler
	{
		public SignupResponseHandler(BFActivity bfActivity)
		{
			super(bfActivity, SignupResponse.class);
		}

		@Override
		public final void onWebserviceResponse(final WebserviceResponse response)
		{
			// The cast matches the SignupResponse.class passed to the superclass constructor, and
			// a null response casts to null and reaches onSignupResponse as null.
			SignupResponse signupResponse = (SignupResponse) response;
			onSignupResponse(signupResponse);
		}

		public abstract void onSignupResponse(final SignupResponse response);
	}
}
