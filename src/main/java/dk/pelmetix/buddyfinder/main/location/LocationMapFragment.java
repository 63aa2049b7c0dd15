/*
 * Shows the device's own location on a map and centres the camera on it once at zoom 15, either
 * when the first fix arrives or in onMapReady if a fix came earlier.
 */
package dk.pelmetix.buddyfinder.main.location;

import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import dk.pelmetix.buddyfinder.BFMapFragment;

public class LocationMapFragment extends BFMapFragment {
	
	private GoogleMap mMap;
	private Location mLocation;

	@Override
	public void onMapReady(GoogleMap map) {
		super.onMapReady(map);
		
		mMap = map;
		mMap.setMyLocationEnabled(true);
		
		if (mLocation != null)
			moveToLocation();
	}

	@Override
	public void onLocationUpdate(Location newLocation) {
		// Only the change from no location to a location moves the camera, so later updates leave
		// the user's panning alone.
		boolean firstLocation = (mLocation == null && newLocation != null);
		mLocation = newLocation;
		
		if (!firstLocation || mMap == null)
			return;

		moveToLocation();
	}
	
	private void moveToLocation() {
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15));
	}
}
