/*
 * Shows one stored location update: who posted it, when, to which group, its comment, the distance
 * from the device's latest fix, and a map marker. Only the update's id travels in the fragment
 * arguments, and onCreate loads the update from TableLocationUpdates. The map is present only when
 * Google Play services are available. It is framed when it becomes ready and again on the first
 * fix. A toggle button switches tracking mode, which locks the map's gestures and controls and
 * re-frames the camera with animation on each refresh.
 */
package dk.pelmetix.buddyfinder.main.location;

import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFMapFragment;
import dk.pelmetix.buddyfinder.BFTools;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.model.User;

public class ShowLocationFragment extends BFFragment implements View.OnClickListener {

    public static ShowLocationFragment newInstance(LocationUpdate locationUpdate) {
        ShowLocationFragment result = new ShowLocationFragment();

        Bundle args = new Bundle();
        // Only the id is stored, so onCreate reads the update again from the database.
        args.putInt(EXTRA_LOCATION_UPDATE_ID, locationUpdate.id);
        result.setArguments(args);

        return result;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_show_location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey(EXTRA_LOCATION_UPDATE_ID)) {
            int locationUpdateId = getArguments().getInt(EXTRA_LOCATION_UPDATE_ID);
            // Stays null when the id is unknown or the argument is missing. Each later use in this
            // class checks for null first.
            mLocationUpdate = TableLocationUpdates.get(getBFActivity(), locationUpdateId);
            if (mLocationUpdate == null) {
                BFApplication.logWarn("%s: No location update with id %d", getClass().getSimpleName(), locationUpdateId);
            }
        } else {
            BFApplication.logWarn("%s created without %s argument", getClass().getSimpleName(), EXTRA_LOCATION_UPDATE_ID);
        }
    }

    @Override
    public void initializeViews() {
        boolean showMap = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBFActivity()) == ConnectionResult.SUCCESS;
        // The tracking button is wired even when the map is hidden; updateMapSettings then only
        // changes its background.
        btnAttachToMap.setOnClickListener(this);
        mapFrame.setVisibility(showMap ? View.VISIBLE : View.GONE);
        if (showMap) {
            mMapFragment = new BFMapFragment();
            mMapFragment.setOnMapReadyListener(new BFMapFragment.OnMapReadyListener() {
                @Override
                public void onMapReady(GoogleMap map) {
                    mapReady(map);
                }
            });
            getChildFragmentManager()
                .beginTransaction()
                .add(R.id.mapFrame, mMapFragment)
                .commit();
        }
    }

    /**
     * The marker is added once, here; later camera moves only reposition the view.
     */
    private void mapReady(GoogleMap map) {
        this.mMap = map;
        if (mLocationUpdate != null) {
            mMap.addMarker(new MarkerOptions().position(mLocationUpdate.getLatLng()));
        }
        // Applies the current tracking state, which may have been toggled before the map was
        // ready.
        updateMapSettings();

        // Jumps without animation; with no fix yet, this centres on the update at zoom 15.
        moveCamera(false);
    }

    /**
     * With a current fix, the camera fits both points with 80 px padding. Without one, it centres
     * on the update at zoom 15. Either way zoom is capped at 17, once an animation has finished:
     * when both points nearly coincide, the fit would otherwise zoom far in.
     */
    private void moveCamera(boolean animate) {
        if (mMap != null && mLocationUpdate != null) {
            CameraUpdate update;
            if (mLocation != null) {
                LatLng ll = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                LatLngBounds latLngBounds = new LatLngBounds.Builder()
                    .include(ll)
                    .include(mLocationUpdate.getLatLng())
                    .build();

                update = CameraUpdateFactory.newLatLngBounds(latLngBounds, 80);
            } else {
                update = CameraUpdateFactory.newLatLngZoom(mLocationUpdate.getLatLng(), 15);
            }

            // onCancel does nothing, so an interrupted animation leaves the zoom uncapped.
            GoogleMap.CancelableCallback capZoom = new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    if (mMap.getCameraPosition().zoom >= 17) {
                        mMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                    }
                }

                @Override
                public void onCancel() {
                }
            };
            if (animate) {
                mMap.animateCamera(update, capZoom);
            } else {
                mMap.moveCamera(update);
                // Without animation, the cap is applied right after the jump by calling the
                // callback directly.
                capZoom.onFinish();
            }
        }
    }

    @Override
    public void onRefreshViews() {
        // txtUsername is null until findViews has run, so this check also stands in for the other
        // text views.
        if (txtUsername != null && mLocationUpdate != null) {
            User user = TableUsers.get(getBFActivity(), mLocationUpdate.memberId);

            txtUsername.setText(user.getBestName());
            txtTime.setText(Html.fromHtml(String.format("<i>%s</i>", BFTools.getTimeText(getBFActivity(), mLocationUpdate.timestampCreated))));

            Group group = TableGroups.get(getBFActivity(), mLocationUpdate.groupId);
            // Hidden when TableGroups has no group with that id.
            txtGroupPostedTo.setVisibility(group == null ? View.GONE : View.VISIBLE);
            if (group != null) {
                txtGroupPostedTo.setText(Html.fromHtml(String.format("Delt med <b>%s</b>", group.title)));
            }

            // Hidden for a null or empty comment, since TextUtils.isEmpty covers both.
            txtComment.setVisibility(TextUtils.isEmpty(mLocationUpdate.comment) ? View.GONE : View.VISIBLE);
            txtComment.setText(mLocationUpdate.comment);

            // The distance line is shown only once the device has a fix.
            txtDistance.setVisibility(mLocation == null ? View.GONE : View.VISIBLE);
            txtDistance.setText(BFTools.getDistanceString(mLocationUpdate.getLatLng(), BFTools.locationToLatLng(mLocation)) + " herfra");

            // While tracking, each refresh re-frames the camera with animation.
            if (mIsTracking) {
                moveCamera(true);
            }
        }
    }

    /**
     * Argument key under which newInstance stores the update's id.
     */
    private static final String EXTRA_LOCATION_UPDATE_ID = "location_update_id";

    private LocationUpdate mLocationUpdate;
    private TextView txtUsername;
    private ImageView btnAttachToMap;
    private TextView txtTime;
    private TextView txtDistance;
    private TextView txtGroupPostedTo;
    private TextView txtComment;
    private FrameLayout mapFrame;

    /**
     * Off by default; toggled only by the attach button.
     */
    private boolean mIsTracking = false;
    private GoogleMap mMap;
    private BFMapFragment mMapFragment;

    /**
     * Device's latest fix; null until the first onLocationUpdate.
     */
    private Location mLocation = null;

    @Override
    public void onClick(View v) {
        if (v == btnAttachToMap) {
            attachToMapClicked();
        }
    }

    private void attachToMapClicked() {
        // Turning tracking on re-frames immediately. Turning it off leaves the camera where it is
        // but gives the controls back.
        mIsTracking = !mIsTracking;
        if (mIsTracking) {
            moveCamera(true);
        }

        updateMapSettings();
    }

    private void updateMapSettings() {
        btnAttachToMap.setBackgroundResource(!mIsTracking ? R.drawable.action_item_background : R.drawable.header_item_pressed_background_color);
        // The map is absent when Google Play services are unavailable or not ready yet
        if (mMap != null) {
            // Tracking locks gestures and hides the my-location button and zoom controls, showing
            // the compass instead.
            mMap.getUiSettings().setAllGesturesEnabled(!mIsTracking);
            mMap.getUiSettings().setMyLocationButtonEnabled(!mIsTracking);
            mMap.getUiSettings().setZoomControlsEnabled(!mIsTracking);
            mMap.getUiSettings().setCompassEnabled(mIsTracking);
        }
    }

    @Override
    public void onLocationUpdate(Location newLocation) {
        // Checked before the field is overwritten, so only the first fix triggers the unanimated
        // framing below.
        boolean first = mLocation == null;
        mLocation = newLocation;
        refreshViews();
        if (first) {
            // Frames both points on the first fix; after that the camera moves only through
            // tracking.
            moveCamera(false);
        }
    }

    @Override
    public void findViews(View rootView) {
        txtUsername = (TextView) rootView.findViewById(R.id.txtUsername);
        btnAttachToMap = (ImageView) rootView.findViewById(R.id.btnAttachToMap);
        txtTime = (TextView) rootView.findViewById(R.id.txtTime);
        txtDistance = (TextView) rootView.findViewById(R.id.txtDistance);
        txtGroupPostedTo = (TextView) rootView.findViewById(R.id.txtGroupPostedTo);
        txtComment = (TextView) rootView.findViewById(R.id.txtComment);
        mapFrame = (FrameLayout) rootView.findViewById(R.id.mapFrame);
    }
}
