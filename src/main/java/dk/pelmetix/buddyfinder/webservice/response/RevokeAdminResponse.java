/*
 * Reports whether revoking a member's admin rights succeeded and maps the server's error type to a
 * string resource.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class RevokeAdminResponse extends WebserviceResponse
{
	public boolean success;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		// member_yourself and user_not_admin get revoke-specific strings, and the other four types
		// reuse the general ones. Any other type falls through to the superclass.
		if (errorType.equals("member_yourself"))
		{
			return R.string.error_revoke_admin_member_yourself;
		}
		else if (errorType.equals("invalid_group"))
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
		else if (errorType.equals("user_not_admin"))
		{
			return R.string.error_revoke_admin_user_not_admin;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
