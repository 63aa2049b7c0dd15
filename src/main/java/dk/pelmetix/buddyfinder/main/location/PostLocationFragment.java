/*
 * Lets the user share the current location with chosen groups: one checkbox row per stored group,
 * an optional comment, and a non-interactive map preview centred on the latest fix. Location fixes
 * arrive through onLocationUpdate, and group rows are built lazily in refreshGroups. Each checkbox
 * toggle and each fix re-evaluates the post button, which is enabled only with a fix and at least
 * one checked group. Pressing it hands the selection to PostLocationHelper, whose callbacks decide
 * which screen follows.
 */
package dk.pelmetix.buddyfinder.main.location;

import android.app.Activity;
import android.graphics.Typeface;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFMapFragment;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.webservice.response.PostLocationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PostLocationFragment extends BFFragment implements View.OnClickListener {

    private EditText editComment;
    private LayoutInflater mInflater;
    private LinearLayout layoutGroups;
    private Button btnPostLocation;

    private FrameLayout mapFrame;
    private GoogleMap mMap;
    private BFMapFragment mMapFragment;

    /**
     * Rows built so far, keyed by Group. A group already present as a key is not inflated again,
     * and nothing here removes an entry, so the map only grows.
     */
    private Map<Group, GroupViewHolder> mGroupRows = new HashMap<Group, GroupViewHolder>();
    /**
     * Group ids to check when their rows are first built; filled by newInstance and read only in
     * refreshGroups.
     */
    private Set<Integer> mInitiallySelectedGroupIds = new HashSet<Integer>();

    private static final int ID_START = 2131097600;
    /**
     * Next id to hand to a row view, three per row, counting upward: the first row takes ID_START
     * to ID_START+2, and the second starts at ID_START+3.
     */
    private int mCurrentId = ID_START;
    /**
     * Set once onMapReady has configured the map; until then location updates only store the fix.
     */
    private boolean mMapReady = false;
    /**
     * Null until the first onLocationUpdate, and while null the post button stays disabled.
     */
    private Location mLatestLocation = null;
    private MainActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mInflater = activity.getLayoutInflater();
        // The cast requires the host to be MainActivity; it is used to switch screens after a
        // post.
        mActivity = (MainActivity) activity;
    }

    public static PostLocationFragment newInstance(Group postToGroup) {
        PostLocationFragment result = new PostLocationFragment();

        // The preselection goes straight into the instance field rather than into fragment
        // arguments, and is applied when that group's row is first built.
        result.mInitiallySelectedGroupIds.add(postToGroup.id);

        return result;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_post_location;
    }

    @Override
    public void initializeViews() {
        // Relies on findViews having set mapFrame and btnPostLocation. The map is added as a child
        // fragment only when Google Play services report SUCCESS; otherwise its frame is hidden
        // and mMap stays null.
        boolean showMap = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBFActivity()) == ConnectionResult.SUCCESS;

        mapFrame.setVisibility(showMap ? View.VISIBLE : View.GONE);
        if (showMap) {
            mMapFragment = new BFMapFragment();
            mMapFragment.setOnMapReadyListener(new BFMapFragment.OnMapReadyListener() {
                @Override
                public void onMapReady(GoogleMap map) {
                    mMap = map;
                    // The outer onMapReady expects mMap to be set already, so the assignment must
                    // come first.
                    PostLocationFragment.this.onMapReady();
                }
            });

            // Consume all touches so the map can't be interacted with
            mapFrame.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            getChildFragmentManager()
                .beginTransaction()
                .add(R.id.mapFrame, mMapFragment)
                .commit();
        }

        btnPostLocation.setOnClickListener(this);
        updatePostButtonEnabledState();
    }

    @Override
    public void onRefreshViews() {
        refreshGroups();
    }

    private void refreshGroups() {
        Group[] allGroups = TableGroups.getAll(getBFActivity());
        for (final Group g : allGroups) {
            // Only groups without a row get one, so calling this again after posting appends new
            // groups and leaves existing rows and their checked state alone.
            if (!mGroupRows.containsKey(g)) {

                LinearLayout rootView = (LinearLayout) mInflater.inflate(R.layout.listitem_group_checkbox, layoutGroups, false);
                // The holder finds the children by their layout ids, so it must be created before
                // those ids are replaced below.
                final GroupViewHolder vh = GroupViewHolder.create(rootView);

                vh.txtName.setText(g.title);

                // Each row takes three fresh ids, so its views no longer share the ids from the
                // row layout.
                rootView.setId(mCurrentId++);
                vh.txtName.setId(mCurrentId++);
                vh.chk.setId(mCurrentId++);

                // So rows will toggle the checkbox
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vh.chk.performClick();
                    }
                });

                // So text is bold when checked, and non-bold when not
                vh.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        vh.txtName.setTypeface(isChecked ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                        // Runs on every toggle, including programmatic ones from setChecked, so
                        // the button follows the selection.
                        updatePostButtonEnabledState();
                    }
                });

                // Added before the checkbox is set, so the count taken by the change listener
                // already includes this row.
                mGroupRows.put(g, vh);
                // Checked once the listener is set, so a preselected group's name is bold too.
                vh.chk.setChecked(mInitiallySelectedGroupIds.contains(g.id));
                layoutGroups.addView(rootView);
            }
        }
    }

    private int getSelectedGroupCount() {
        int result = 0;
        for (GroupViewHolder gvh : mGroupRows.values()) {
            if (gvh.chk.isChecked()) {
                ++result;
            }
        }
        return result;
    }

    private Set<Group> getSelectedGroups() {
        Set<Group> result = new HashSet<Group>();
        for (Map.Entry<Group, GroupViewHolder> entry : mGroupRows.entrySet()) {
            if (entry.getValue().chk.isChecked()) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    private void clearSelectedGroups() {
        for (GroupViewHolder gvh : mGroupRows.values()) {
            // Each box that was checked fires its listener, which unbolds the name and
            // re-evaluates the button.
            gvh.chk.setChecked(false);
        }
    }

    private void onMapReady() {
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMap.getUiSettings().setAllGesturesEnabled(false);

        if (mLatestLocation != null) {
            moveCameraToLatestLocation();
        }

        // Set last, so onLocationUpdate cannot move the camera before the map is configured.
        mMapReady = true;
    }

    private void moveCameraToLatestLocation() {
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatestLocation.getLatitude(), mLatestLocation.getLongitude()), 14f));
    }

    @Override
    public void onClick(View v) {
        if (v == btnPostLocation) {
            String comment = editComment.getText().toString().trim();
            // A comment that is blank after trimming is sent as null.
            if (TextUtils.isEmpty(comment)) {
                comment = null;
            }

            List<Integer> groupIds = new ArrayList<Integer>();
            for (Group g : getSelectedGroups()) {
                groupIds.add(g.id);
            }

            if (BFApplication.sUseFlurry) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Groups", Integer.toString(groupIds.size()));
                FlurryAgent.logEvent("Post_Location", params);
            }

            // mLatestLocation is non-null when the click comes through the button, because
            // updatePostButtonEnabledState enables it only after a fix has arrived.
            PostLocationHelper.postLocationOrStore(
                getBFActivity(),
                groupIds,
                comment,
                mLatestLocation.getLatitude(),
                mLatestLocation.getLongitude(), new PostLocationHelper.OnPostLocationOrStoreCallbacks() {
                @Override
                public void onLocationStoredForLater() {
                    Crouton.showText(getBFActivity(), "Placering blev gemt og forsøges sendt igen senere...", Style.INFO);
                    mActivity.switchFragment(new UnsentLocationsListFragment(), false);
                }

                @Override
                public void onLocationPosted(PostLocationResponse plr) {
                    Crouton.showText(getBFActivity(), "Placering delt", Style.CONFIRM);
                    // One posted location opens its detail view and several open the location
                    // list. With none, including a null list, the user stays here with the
                    // selection cleared.
                    int locationsReported = plr.locations != null ? plr.locations.size() : 0;
                    if (locationsReported == 1) {
                        mActivity.switchFragment(ShowLocationFragment.newInstance(plr.locations.get(0)), false);
                    } else if (locationsReported > 1) {
                        mActivity.switchFragment(new LocationListFragment(), false);
                    } else {
                        clearSelectedGroups();
                        // Adds rows only for groups that appeared since the last build.
                        refreshGroups();
                    }
                }
            }
            );
        }
    }

    @Override
    public void onLocationUpdate(Location newLocation) {
        mLatestLocation = newLocation;
        // Before the map is ready only the fix is stored; onMapReady applies it later.
        if (mMapReady) {
            moveCameraToLatestLocation();
        }
        updatePostButtonEnabledState();
    }

    private void updatePostButtonEnabledState() {
        if (btnPostLocation != null) { // Can be null if the location update arrives before the views have been created.
            // The missing fix is checked before the selection, so without a fix the button shows
            // the waiting label even when groups are checked.
            if (mLatestLocation == null) {
                btnPostLocation.setEnabled(false);
                btnPostLocation.setText("Venter på placering...");
            } else if (getSelectedGroupCount() == 0) {
                btnPostLocation.setEnabled(false);
                btnPostLocation.setText("Vælg mindst én gruppe");
            } else {
                btnPostLocation.setEnabled(true);
                btnPostLocation.setText("Del");
            }
        }
    }

    @Override
    public void findViews(View rootView) {
        mapFrame = (FrameLayout) rootView.findViewById(R.id.mapFrame);
        editComment = (EditText) rootView.findViewById(R.id.editComment);
        layoutGroups = (LinearLayout) rootView.findViewById(R.id.layoutGroups);
        btnPostLocation = (Button) rootView.findViewById(R.id.btnPostLocation);
    }

    /**
     * Holds the checkbox and name label of one group row; create finds them inside an inflated row
     * by their layout ids.
     */
    public static class GroupViewHolder {
        public final CheckBox chk;
        public final TextView txtName;

        public GroupViewHolder(CheckBox chk, TextView txtName) {
            this.chk = chk;
            this.txtName = txtName;
        }

        public static GroupViewHolder create(LinearLayout rootView) {
            CheckBox chk = (CheckBox) rootView.findViewById(R.id.chk);
            TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
            return new GroupViewHolder(chk, txtName);
        }
    }
}
