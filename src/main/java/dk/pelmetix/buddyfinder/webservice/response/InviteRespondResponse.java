/*
 * Reports whether answering an invitation succeeded and maps the server's error types to string
 * resources.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class InviteRespondResponse extends WebserviceResponse
{
	public boolean success;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		// All three types here map to invite-respond strings, and any unmatched type goes to the
		// superclass.
		if (errorType.equals("invalid_invite"))
		{
			return R.string.error_invite_respond_invalid_invite;
		}
		else if (errorType.equals("wrong_invitee"))
		{
			return R.string.error_invite_respond_wrong_invitee;
		}
		else if (errorType.equals("already_responded"))
		{
			return R.string.error_invite_respond_already_responded;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
