/*
 * Holds the users found by a search and a flag named showingAllResults. Maps query_too_short to
 * its own string and passes other error types to WebserviceResponse.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.model.User;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

import java.util.List;

public class SearchUsersResponse extends WebserviceResponse
{
	public List<User> users;
	public boolean showingAllResults;

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		if (errorType.equals("query_too_short"))
		{
			return R.string.error_search_users_query_too_short;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
