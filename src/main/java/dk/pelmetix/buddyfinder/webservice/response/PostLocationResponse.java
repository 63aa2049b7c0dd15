/*
 * Carries a success flag and a list of location updates returned after posting a position, and
 * maps the server's error types to string resources.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

import java.util.List;

public class PostLocationResponse extends WebserviceResponse
{
	public boolean success;
	public List<LocationUpdate> locations;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		if (errorType.equals("no_groups"))
		{
			return R.string.error_post_location_no_groups;
		}
		else if (errorType.equals("invalid_lat") || errorType.equals("invalid_lon"))
		{
			return R.string.error_post_location_invalid_location;
		}
		else if (errorType.equals("invalid_group"))
		{
			return R.string.error_general_invalid_group;
		}
		else if (errorType.equals("not_member"))
		{
			return R.string.error_general_not_member;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
