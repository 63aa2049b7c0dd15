/*
 * Adds a success flag to the inherited profile fields, which UpdateProfileRequest checks before
 * storing the profile.
 */
package dk.pelmetix.buddyfinder.webservice.response;

public class UpdateProfileResponse extends LoginProfileResponse
{
	public boolean success;
}
