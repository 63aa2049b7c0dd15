/*
 * Immutable user identified by id, with two naming helpers and an ordering by username.
 */
package dk.pelmetix.buddyfinder.model;

public class User implements Comparable<User> {
	public static final User NO_USER = new User(0, "unknown", "(Ukendt bruger)");
	
	public final int id;
	public final String username;
	public final String displayname;

	public User(int id, String username, String displayname) {
		this.id = id;
		this.username = username;
		this.displayname = displayname;
	}	
	
	public String getBestName() {
		return displayname != null ? displayname : username;
	}
	
	public String getDisplayName() {
		if (displayname != null) {
			// With displayname "Team" and username "team1" this yields "Team (team1)".
			return String.format("%s (%s)", displayname, username);
		}
		return username;
	}

	@Override
	public int compareTo(User another) {
		// Case-sensitive username order. Both usernames must be non-null.
		return this.username.compareTo(another.username);
	}
	
}
