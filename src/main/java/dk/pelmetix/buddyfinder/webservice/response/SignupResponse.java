/*
 * Reports whether signup succeeded and maps the server's signup error types to string resources.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class SignupResponse extends WebserviceResponse
{
	public boolean success;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		// All four types map to signup-specific strings, and any type not listed falls through to
		// WebserviceResponse.
		if (errorType.equals("username_too_short"))
		{
			return R.string.error_signup_username_too_short;
		}
		else if (errorType.equals("invalid_email"))
		{
			return R.string.error_signup_invalid_email;
		}
		else if (errorType.equals("email_exists"))
		{
			return R.string.error_signup_email_exists;
		}
		else if (errorType.equals("username_exists"))
		{
			return R.string.error_signup_username_exists;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
