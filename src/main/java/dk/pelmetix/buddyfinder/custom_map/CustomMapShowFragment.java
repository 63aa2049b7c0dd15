/*
 * Shows one custom map on a Google map, with the camera framed on the map's area. newInstance
 * serializes the map to JSON in the fragment arguments, onCreate deserializes it into mCustomMap,
 * and onMapReady uses its bounds, so onCreate must have run before the map is ready.
 */
package dk.pelmetix.buddyfinder.custom_map;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import dk.pelmetix.buddyfinder.BFMapFragment;
import dk.pelmetix.buddyfinder.webservice.WebserviceClient;

public class CustomMapShowFragment extends BFMapFragment {

	private CustomMapsHelper.CustomMap mCustomMap;
	private GoogleMap mMap;

	private static final String EXTRA_CUSTOM_MAP = "custom_map";

	/**
	 * The map goes into the arguments as JSON, so onCreate restores it after recreation as well.
	 */
	public static CustomMapShowFragment newInstance(CustomMapsHelper.CustomMap map) {
		CustomMapShowFragment result = new CustomMapShowFragment();
		Bundle args = new Bundle();
		args.putString(EXTRA_CUSTOM_MAP, WebserviceClient.GSON.toJson(map));
		result.setArguments(args);
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns a new instance parsed from the argument string, not the object that was passed
		// to newInstance.
		mCustomMap = WebserviceClient.GSON.fromJson(getArguments().getString(EXTRA_CUSTOM_MAP), CustomMapsHelper.CustomMap.class);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;

		mMap.setMyLocationEnabled(true);

		// move camera to right area
		LatLngBounds.Builder bb = LatLngBounds.builder();
		// LatLngBounds.Builder.build throws if nothing was included, so getBounds must yield at
		// least one point.
		for (LatLng ll : mCustomMap.getBounds())
			bb.include(ll);
		// The padding of 80 pixels keeps the edge points of the area away from the screen border.
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bb.build(), 80));
	}
}
