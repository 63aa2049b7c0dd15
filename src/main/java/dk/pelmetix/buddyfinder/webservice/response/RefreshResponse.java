/*
 * Holds the lists of users, groups, invitations and location updates that a refresh returns. It
 * adds no error mapping, so every error type resolves through WebserviceResponse.
 */
package dk.pelmetix.buddyfinder.webservice.response;

import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.Invitation;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.model.User;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;

import java.util.List;

public class RefreshResponse extends WebserviceResponse
{
	public List<User> users;
	public List<Group> groups;
	public List<Invitation> invitations;
	public List<LocationUpdate> locationUpdates;
}
