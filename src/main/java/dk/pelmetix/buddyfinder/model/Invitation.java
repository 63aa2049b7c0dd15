/*
 * Immutable record of an invitation to a group, naming the inviting and invited users by id and
 * carrying the group title alongside its id.
 */
package dk.pelmetix.buddyfinder.model;

public class Invitation {
	public final int id;
	public final int groupId;
	public final String groupTitle;
	public final int inviterId;
	public final int inviteeId;
	/**
	 * Boxed, so it can be null as well as true or false; timestampAccepted is likewise a nullable
	 * Long.
	 */
	public final Boolean accepted;
	public final long timestampCreated;
	public final Long timestampAccepted;
	
	public Invitation(int id, int groupId, String groupTitle, int inviterId, int inviteeId, Boolean accepted, long timestampCreated, Long timestampAccepted) {
		this.id = id;
		this.groupId = groupId;
		this.groupTitle = groupTitle;
		this.inviterId = inviterId;
		this.inviteeId = inviteeId;
		this.accepted = accepted;
		this.timestampCreated = timestampCreated;
		this.timestampAccepted = timestampAccepted;
	}
}
