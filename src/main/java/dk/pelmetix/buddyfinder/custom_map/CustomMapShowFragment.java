package dk.pelmetix.buddyfinder.custom_map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.pelmetix.buddyfinder.BFMapFragment;

/**
 * Shows one custom map, zoomed to fit its bounds.
 */
public class CustomMapShowFragment extends BFMapFragment {

	private CustomMapsHelper.CustomMap mCustomMap;
	private GoogleMap mMap;

	/**
	 * The map is kept in a plain field, so it must be set here before onMapReady runs.
	 */
	public static CustomMapShowFragment newInstance(CustomMapsHelper.CustomMap map) {
		CustomMapShowFragment result = new CustomMapShowFragment();
		result.mCustomMap = map;
		return result;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;

		mMap.setMyLocationEnabled(true);

		// move camera to right area
		LatLngBounds.Builder bb = LatLngBounds.builder();
		for (LatLng ll : mCustomMap.getBounds())
			bb.include(ll);
		// Pads the bounds by 80 pixels. build() throws if getBounds() returned no points.
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bb.build(), 80));
	}
}
