/*
 * Holds a user's profile fields as the server returns them. Offers the display name, or the
 * username when the display name is null, and a LoginProfile built from id, username and
 * displayname.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.model.LoginProfile;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

public class LoginProfileResponse extends WebserviceResponse
{
	public int id;
	public String username;
	public String email;
	public String displayname;
	public long timestampCreated;
	public long timestampModified;

	public String getBestName()
	{
		// Only null falls back, so an empty display name is returned as is.
		if (displayname != null)
		{
			return displayname;
		}
		return username;
	}

	public LoginProfile getLoginProfile()
	{
		return new LoginProfile(id, username, displayname);
	}
}
