/*
 * Reports whether evicting a member succeeded and turns the server's error type into a string
 * resource.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class EvictMemberResponse extends WebserviceResponse
{
	public boolean success;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		// member_yourself and evictee_not_member get eviction-specific strings, while
		// invalid_group, not_member and not_admin reuse the shared general strings. Any other type
		// goes to WebserviceResponse.
		if (errorType.equals("member_yourself"))
		{
			return R.string.error_evict_member_member_yourself;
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
		else if (errorType.equals("evictee_not_member"))
		{
			return R.string.error_evict_member_evictee_not_member;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
