/*
 * Immutable position report by one member in one group, with a comment, exposed as a LatLng.
 * Updates sort chronologically by their creation timestamp.
 */
package dk.pelmetix.buddyfinder.model;

import com.google.android.gms.maps.model.LatLng;

public class LocationUpdate implements Comparable<LocationUpdate> {
	public final int id;
	public final int groupId;
	public final int memberId;
	public final String comment;
	public final double lat;
	public final double lon;
	public final long timestampCreated;

	public LocationUpdate(int id, int groupId, int memberId, String comment,
			double lat, double lon, long timestampCreated) {
		this.id = id;
		this.groupId = groupId;
		this.memberId = memberId;
		this.comment = comment;
		this.lat = lat;
		this.lon = lon;
		this.timestampCreated = timestampCreated;
	}
	
	/**
	 * Builds a new LatLng on each call from the stored coordinates.
	 */
	public LatLng getLatLng() {
		return new LatLng(lat, lon);
	}

	/**
	 * Ascending order, so sorting puts the oldest first: a timestamp of 1000 against 2000 gives
	 * -1, and 2000 against 1000 gives 1.
	 */
	@Override
	public int compareTo(LocationUpdate another) {
		// Compares the exact timestamps, so only updates created at the same millisecond are equal.
		return timestampCreated < another.timestampCreated ? -1 : (timestampCreated == another.timestampCreated ? 0 : 1);
	}
}
