/*
 * Holds admin statistics as a list of key and numeric value items. Maps the invalid_user error
 * type to the general error string and passes every other type to WebserviceResponse.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

import java.util.List;

public class AdminStatsResponse extends WebserviceResponse
{
	public List<Item> items;

	public static class Item
	{
		public String key;
		public double val;
	}

	@Override
	public Integer getErrorMessageStringRes(String errorType)
	{
		if (errorType.equals("invalid_user"))
		{
			return R.string.error_general;
		}
		return super.getErrorMessageStringRes(errorType);
	}
}
