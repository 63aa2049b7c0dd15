/*
 * Carries the new group's id, title, creation and modification timestamps and a success flag. Maps
 * invalid_name to a group-specific error string and sends other error types to WebserviceResponse.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class CreateGroupResponse extends WebserviceResponse
{
	public boolean success;
	public int id;
	public String title;
	public long timestampCreated;
	public long timestampModified;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		if (errorType.equals("invalid_name"))
		{
			return R.string.error_create_group_invalid_name;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
