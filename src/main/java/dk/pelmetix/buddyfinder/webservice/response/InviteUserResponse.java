/*
 * Reports whether inviting a user to a group succeeded and maps the server's error type to a
 * string resource.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class InviteUserResponse extends WebserviceResponse
{
	public boolean success;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		// Four types map to invite-specific strings, while invalid_group and invalid_user reuse
		// the general strings. Any other type goes to WebserviceResponse.
		if (errorType.equals("cannot_invite_yourself"))
		{
			return R.string.error_invite_user_cannot_invite_yourself;
		}
		else if (errorType.equals("invalid_group"))
		{
			return R.string.error_general_invalid_group;
		}
		else if (errorType.equals("already_member"))
		{
			return R.string.error_invite_user_already_member;
		}
		else if (errorType.equals("admin_required"))
		{
			return R.string.error_invite_user_admin_required;
		}
		else if (errorType.equals("invalid_user"))
		{
			return R.string.error_general_invalid_user;
		}
		else if (errorType.equals("already_invited"))
		{
			return R.string.error_invite_user_already_invited;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
