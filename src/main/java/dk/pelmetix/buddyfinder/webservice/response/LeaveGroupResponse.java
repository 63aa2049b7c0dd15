/*
 * Reports whether leaving a group succeeded and maps invalid_group and not_member to general
 * strings. last_admin gets its own string, and any other type goes to the superclass.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class LeaveGroupResponse extends WebserviceResponse
{
	public boolean success;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		if (errorType.equals("invalid_group"))
		{
			return R.string.error_general_invalid_group;
		}
		else if (errorType.equals("not_member"))
		{
			return R.string.error_general_not_member;
		}
		else if (errorType.equals("last_admin"))
		{
			return R.string.error_leave_group_last_admin;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
