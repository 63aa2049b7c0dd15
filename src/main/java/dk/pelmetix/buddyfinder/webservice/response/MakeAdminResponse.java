/*
 * Reports whether granting admin rights in a group succeeded and maps the server's error type to a
 * string resource.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class MakeAdminResponse extends WebserviceResponse
{
	public boolean success;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		// Four types reuse the shared general strings and only user_already_admin has a make-admin
		// string. Unmatched types go to WebserviceResponse.
		if (errorType.equals("invalid_group"))
		{
			return R.string.error_general_invalid_group;
		}
		else if (errorType.equals("not_member"))
		{
			return R.string.error_general_not_member;
		}
		else if (errorType.equals("not_admin"))
		{
			return R.string.error_general_not_admin;
		}
		else if (errorType.equals("user_not_member"))
		{
			return R.string.error_general_user_not_member;
		}
		else if (errorType.equals("user_already_admin"))
		{
			return R.string.error_make_admin_user_already_admin;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
