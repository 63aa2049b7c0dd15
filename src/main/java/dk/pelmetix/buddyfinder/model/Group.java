/*
 * Holds one group's id, title, creation and modification timestamps and mutable lists of member
 * and admin ids. Identity comes from the id alone, while sort order comes from the title, so the
 * two can disagree.
 */
package dk.pelmetix.buddyfinder.model;

import java.util.ArrayList;
import java.util.List;

public class Group implements Comparable<Group> {
	/**
	 * Shared instance with id 0 and zero timestamps. Its member and admin lists are mutable and
	 * are shared by every user of this constant.
	 */
	public static final Group NO_GROUP = new Group(0, "(Ukendt gruppe)", 0, 0);
	
	public int id;
	public String title;
	public long timestampCreated;
	public long timestampModified;
	public List<Integer> memberIds;
	public List<Integer> adminIds;

	public Group(int id, String title, long timestampCreated, long timestampModified) {
		this.id = id;
		this.title = title;
		this.timestampCreated = timestampCreated;
		this.timestampModified = timestampModified;
		this.memberIds = new ArrayList<Integer>();
		this.adminIds = new ArrayList<Integer>();
	}

	@Override
	public int compareTo(Group another) {
		// Case-sensitive title order, so "Zeta" sorts before "alpha". Both titles must be
		// non-null. Same-titled groups compare as 0 even when their ids differ.
		return this.title.compareTo(another.title);
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses only the id, matching hashCode, so NO_GROUP equals any other group whose
		// id is 0.
		return o instanceof Group && ((Group)o).id == id;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
	
	@Override
	public String toString() {
		return "Group [id=" + id + ", title=" + title + ", timestampCreated="
				+ timestampCreated + ", timestampModified=" + timestampModified
				+ ", memberIds=" + memberIds + ", adminIds=" + adminIds + "]";
	}
	
}
