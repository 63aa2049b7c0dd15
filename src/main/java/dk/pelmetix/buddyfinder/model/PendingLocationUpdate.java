/*
 * Location update waiting to be posted to one or more groups, tracked with a send State. Four
 * constructors take the group ids as an array or a List and the state as an enum or its stored
 * int. All of them funnel into the first constructor.
 */
package dk.pelmetix.buddyfinder.model;

import com.google.android.gms.maps.model.LatLng;

import dk.pelmetix.buddyfinder.BFTools;

import java.util.List;

public class PendingLocationUpdate {
	public final Integer id;
	/**
	 * Stored as passed in, not copied, so later changes to the caller's array show through here.
	 */
	public final int[] groupIds;
	public final String comment;
	public final double lat;
	public final double lon;
	public final long timestampCreated;
	/**
	 * The only non-final field, so the send state can change after construction.
	 */
	public State state;
	
	public PendingLocationUpdate(Integer id, int[] groupIds,
			String comment, double lat, double lon, long timestampCreated, State state) {
		this.id = id;
		this.groupIds = groupIds;
		this.comment = comment;
		this.lat = lat;
		this.lon = lon;
		this.timestampCreated = timestampCreated;
		this.state = state;
	}

	public PendingLocationUpdate(Integer id, List<Integer> groupIds,
			String comment, double lat, double lon, long timestampCreated, State state) {
		this(id, BFTools.collectionToIntArray(groupIds), comment, lat, lon, timestampCreated, state);
	}
	
	public PendingLocationUpdate(Integer id, int[] groupIds,
			String comment, double lat, double lon, long timestampCreated, int state) {
		// State.fromValue yields null for an unknown int, so state can end up null through this
		// constructor.
		this(id, groupIds, comment, lat, lon, timestampCreated, State.fromValue(state));
	}

	public PendingLocationUpdate(Integer id, List<Integer> groupIds,
			String comment, double lat, double lon, long timestampCreated, int state) {
		this(id, BFTools.collectionToIntArray(groupIds), comment, lat, lon, timestampCreated, State.fromValue(state));
	}
	
	public LatLng getLatLng() {
		return new LatLng(lat, lon);
	}
	
	public static enum State {
		/**
		 * A sending attempt has failed.
		 */
		Failed(2),
		/**
		 * Currently being sent to server.
		 */
		Sending(1);
		
		public final int stateValue;

		State(int stateValue) {
			this.stateValue = stateValue;
		}
		
		/**
		 * Linear search over both constants: 2 gives Failed, 1 gives Sending, and any other value,
		 * such as 0, gives null.
		 */
		public static State fromValue(int stateValue) {
			for (State state : State.values()) {
				if (state.stateValue == stateValue) {
					return state;
				}
			}
			return null;
		}
	}
}
