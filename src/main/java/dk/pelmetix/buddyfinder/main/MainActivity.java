/*
 * Hosts the signed-in user's main screen: one frame that shows one content fragment at a time
 * beneath a sliding side menu of navigation items, groups, and badges for invitations and unsent
 * locations. Users without a login profile are sent to the login screen; otherwise onCreate starts
 * a web service refresh, builds the menu and places a location list fragment at the base of the
 * back stack. Menu clicks, intent extras and the back key all move through switchFragment,
 * clearFragmentStack and onBackPressed, which keep mFragmentStack in step with the fragment
 * manager's back stack. Content observers on the groups, invitations and pending updates tables
 * keep the menu current while the activity is visible, and a location client feeds the newest
 * location to every fragment in mFragmentStack.
 */
package dk.pelmetix.buddyfinder.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFMapFragment;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.custom_map.CustomMapSettingsFragment;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableInvitations;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TablePendingLocationUpdates;
import dk.pelmetix.buddyfinder.login.LoginActivity;
import dk.pelmetix.buddyfinder.main.admin.AdminStatisticsFragment;
import dk.pelmetix.buddyfinder.main.group.CreateGroupFragment;
import dk.pelmetix.buddyfinder.main.group.ShowGroupFragment;
import dk.pelmetix.buddyfinder.main.location.LocationListFragment;
import dk.pelmetix.buddyfinder.main.location.LocationMapFragment;
import dk.pelmetix.buddyfinder.main.location.PostLocationFragment;
import dk.pelmetix.buddyfinder.main.location.ShowLocationFragment;
import dk.pelmetix.buddyfinder.main.location.UnsentLocationsListFragment;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import dk.pelmetix.buddyfinder.webservice.request.RefreshRequest;
import dk.pelmetix.buddyfinder.webservice.response.RefreshResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class MainActivity extends BFActivity implements View.OnClickListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Intent extras read by onCreate, onStart and showFragmentFromIntent; each boolean defaults to
     * false when absent, and the location id defaults to -1.
     */
    public static final String EXTRA_JUST_LOGGED_IN = "just_logged_in";
    public static final String EXTRA_FROM_NOTIFICATION = "from_notification";
    public static final String EXTRA_SHOW_INVITATIONS = "show_invitations";
    public static final String EXTRA_SHOW_LOCATION_ID = "show_location_id";
    /**
     * Back stack entry name given only to the base fragment, so onCreate can pop it and everything
     * above it in one call.
     */
    private static final String BACK_STACK_MAIN_FRAGMENT = "main_fragment";

    // Location Services
    private LocationClient mLocationClient;
    /**
     * Built again on every connect, with a five second interval.
     */
    private LocationRequest mLocationRequest;

    private LoginProfile mLoginProfile;
    private FrameLayout mMainframe;
    private LayoutInflater mInflater;

    /**
     * Mirror of the fragment manager's back stack: each addToBackStack is paired with a push and
     * each successful immediate pop with a pop, so its bottom element is the base list and its
     * size counts the entries. It is also the set of fragments that receive location updates and
     * refresh calls.
     */
    private Stack<Fragment> mFragmentStack = new Stack<Fragment>();
    /**
     * Newest non-null location; null until the first fix, and handed to each newly shown fragment.
     */
    private Location mLatestLocation = null;
    /**
     * The three observers are created once in onCreate, registered in onStart and unregistered in
     * onStop.
     */
    private ContentObserver mGroupObserver;
    private ContentObserver mInvitationObserver;
    private ContentObserver mPendingLocationUpdateObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Compared by identity against the NO_LOGIN_PROFILE sentinel.
        mLoginProfile = LoginProfile.retrieve(this);
        if (mLoginProfile == LoginProfile.NO_LOGIN_PROFILE) {
            // Finishing inside onCreate means onStart and onStop are not run, which matters
            // because the location client and observers are never created on this path.
            sendToLoginActivity();
            finish();
        } else {

            mInflater = getLayoutInflater();

            // The welcome notice appears only when the launching intent marks a fresh login.
            if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_JUST_LOGGED_IN, false)) {
                String welcomeText = String.format("Velkommen %s",
                        mLoginProfile.getBestName());
                Crouton.showText(this, welcomeText, Style.INFO);
            }

            // Must come before initializeUI, because Android accepts window features only before
            // content is set; it also enables the spinner that refreshAllFromWebservice turns on
            // next.
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

            refreshAllFromWebservice();

            // Must precede onStart, which connects mLocationClient; the observers created below
            // are likewise registered in onStart.
            initializeLocationServices();
            initializeUI();
            croutonIfNewInvites();
            createContentObservers();

            // Pop the previous main fragment and everything placed above it
            getSupportFragmentManager().popBackStack(BACK_STACK_MAIN_FRAGMENT,
                                             FragmentManager.POP_BACK_STACK_INCLUSIVE);


            BFApplication.logDebug("MainActivity.onCreate %s", getIntent().getExtras());
            // The pop above is queued rather than run at once, and this add is committed after it,
            // so a back stack restored from an earlier instance is cleared before the fresh base
            // fragment lands, matching the empty mFragmentStack.
            insertMainFragment();
            // Runs after the base fragment is in place, so any fragment it opens is stacked above
            // the list.
            showFragmentFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls, such as the notification check in
        // onStart, see its extras instead of the launch intent's.
        setIntent(intent);
        BFApplication.logDebug("MainActivity.onNewIntent %s", intent.getExtras());
        showFragmentFromIntent(intent);
    }

    private void createContentObservers() {
        // Created on the main thread that runs onCreate, so every onChange below is delivered
        // through that thread's looper, where menu views may be touched.
        Handler handler = new Handler();

        mGroupObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                refreshMenuGroups();
            }
        };

        mInvitationObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                refreshMenuInvitations();
                // Shows the unanswered invitations notice again after every change to the
                // invitations table while any remain.
                croutonIfNewInvites();
            }
        };

        mPendingLocationUpdateObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                refreshMenuUnsentLocations();
            }
        };
    }

    /*
     * Called when the Activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (getIntent() != null &&
                getIntent().getBooleanExtra(EXTRA_FROM_NOTIFICATION, false)) {
            if (BFApplication.sUseFlurry) {
                FlurryAgent.logEvent("From_Notification");
            }
        }

        // Restore menu content
        refreshMenu();

        // Registered with descendant notification so changes to any URI under each table also
        // fire; because they are unregistered in onStop, changes made while stopped are only
        // caught by the refreshMenu call above.
        getContentResolver().registerContentObserver(TableGroups._CONTENT_URI, true, mGroupObserver);
        getContentResolver().registerContentObserver(TableInvitations._CONTENT_URI, true, mInvitationObserver);
        getContentResolver().registerContentObserver(TablePendingLocationUpdates._CONTENT_URI, true, mPendingLocationUpdateObserver);

        // Connect the client.
        mLocationClient.connect();
    }

    /*
     * Called when the Activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Disconnecting the client invalidates it.
        mLocationClient.disconnect();

        // Each unregister has its own try, so an exception from one is ignored and the remaining
        // observers are still unregistered.
        try {
            getContentResolver().unregisterContentObserver(mGroupObserver);
        } catch (Exception e) {

        }

        try {
            getContentResolver().unregisterContentObserver(mInvitationObserver);
        } catch (Exception e) {

        }

        try {
            getContentResolver().unregisterContentObserver(mPendingLocationUpdateObserver);
        } catch (Exception e) {

        }
    }

    private void initializeUI() {
        // This single frame, id R.id.frame, is the container every fragment transaction below adds
        // to or replaces.
        mMainframe = new FrameLayout(this);
        mMainframe.setId(R.id.frame);
        setContentView(mMainframe);

        initializeMenu();
    }

    private void initializeMenu() {
        // Menu views are looked up from the activity, so this must run after setContentView.
        findViews();
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ACTIVATE MENU FLYOUT
        // The menu can only be swiped open from the screen margin
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        getSlidingMenu().setBehindOffsetRes(R.dimen.slide_menu_offset);
        setSlidingActionBarEnabled(false);

        // All menu items share onClick, which tells them apart by view identity.
        btnMenuInvitations.setOnClickListener(this);
        btnMenuUnsentLocations.setOnClickListener(this);
        btnMenuPostLocation.setOnClickListener(this);
        btnMenuLocationsList.setOnClickListener(this);
        btnMenuLocationsMap.setOnClickListener(this);
        btnMenuAddNewGroup.setOnClickListener(this);
        btnMenuMyProfile.setOnClickListener(this);
        btnMenuCustomMap.setOnClickListener(this);
        btnMenuLogout.setOnClickListener(this);
        btnMenuHelp.setOnClickListener(this);
        btnMenuShare.setOnClickListener(this);
        btnMenuAbout.setOnClickListener(this);

        if (mLoginProfile.id == 1) {
            // Admin statistics are only shown for the admin profile
            btnMenuAdminStats.setVisibility(View.VISIBLE);
            btnMenuAdminStats.setOnClickListener(this);
        } else {
            btnMenuAdminStats.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == btnMenuInvitations) {
            switchFragment(new InvitationsFragment(), true);
        } else if (v == btnMenuUnsentLocations) {
            switchFragment(new UnsentLocationsListFragment(), true);
        } else if (v == btnMenuPostLocation) {
            switchFragment(new PostLocationFragment(), true);
        } else if (v == btnMenuLocationsList) {
            // Instead of creating a new list, pops back down to the base location list that
            // onCreate inserted.
            clearFragmentStack();
            getSlidingMenu().showContent(true);
        } else if (v == btnMenuLocationsMap) {
            switchFragment(new LocationMapFragment(), true);
        } else if (v == btnMenuMyProfile) {
            switchFragment(new MyProfileFragment(), true);
        } else if (v == btnMenuAddNewGroup) {
            switchFragment(new CreateGroupFragment(), true);
        } else if (v == btnMenuCustomMap) {
            switchFragment(new CustomMapSettingsFragment(), true);
        } else if (v == btnMenuLogout) {
            logoutButtonClicked();
        } else if (v == btnMenuHelp) {
            switchFragment(new HelpFragment(), true);
        } else if (v == btnMenuShare) {
            shareButtonClicked();
        } else if (v == btnMenuAbout) {
            switchFragment(new AboutFragment(), true);
        } else if (v == btnMenuAdminStats) {
            switchFragment(new AdminStatisticsFragment(), true);
        }
    }

    private void shareButtonClicked() {
        if (BFApplication.sUseFlurry) {
            FlurryAgent.logEvent("Share_Clicked");
        }

        // The chooser lets the user pick the target app for the plain text message built around
        // the share URL.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                getString(R.string.share_text_format,
                        BFApplication.SHARE_URL));

        startActivity(Intent.createChooser(shareIntent,
                getString(R.string.share_dialog_title)));
    }

    private void logoutButtonClicked() {
        // Logout happens only on the positive button; the negative button has no listener and just
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_logout_dialog_title)
                .setMessage(R.string.main_logout_dialog_content)
                .setPositiveButton(R.string.main_logout_dialog_button_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Clears the stored login first; sendToLoginActivity then also
                                // finishes this activity.
                                BFSettings.logout(MainActivity.this);
                                sendToLoginActivity();
                            }
                        })
                .setNegativeButton(R.string.main_logout_dialog_button_no, null)
                .show();
    }

    public void refreshAllFromWebservice() {

        // Spinner stays visible until the handler's onFinish hides it; it depends on the window
        // feature requested in onCreate.
        setSupportProgressBarIndeterminateVisibility(true);

        RefreshRequest.execute(this, new RefreshRequest.RefreshResponseHandler(this, false) {

            @Override
            public void onRefreshResponse(RefreshResponse response) {
                refreshMenu();

                // Ask potential visible fragments to update their views
                for (Fragment fragment : mFragmentStack) {
                    // Only BFFragment instances have refreshViews; other fragments in the stack
                    // are left as they are.
                    if (fragment instanceof BFFragment) {
                        ((BFFragment) fragment).refreshViews();
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                setSupportProgressBarIndeterminateVisibility(false);
            }

        });
    }

    public void refreshMenu() {
        refreshMenuGroups();
        refreshMenuInvitations();
        refreshMenuUnsentLocations();
    }

    public void refreshMenuGroups() {

        // Cleared first because every group change rebuilds the list; without this each refresh
        // would append duplicate entries.
        menuLayoutGroups.removeAllViews();

        for (final Group group : TableGroups.getAll(this)) {

            // Inflated with attachToRoot false so layout params come from menuLayoutGroups while
            // the view is added explicitly below.
            TextView view = (TextView) mInflater.inflate(
                    R.layout.menu_item_group, menuLayoutGroups, false);

            view.setText(group.title);

            // The final loop variable is captured per iteration, so each entry opens its own
            // group.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showGroup(group);
                }
            });

            menuLayoutGroups.addView(view);

        }

    }

    public void refreshMenuInvitations() {
        int invitationCount = TableInvitations.getCount(this);
        // Item hidden when there are no invitations; the badge text shows the count either way.
        btnMenuInvitations.setVisibility(invitationCount == 0 ? View.GONE
                : View.VISIBLE);
        txtInvitationsBadge.setText(Integer.toString(invitationCount));
    }

    public void refreshMenuUnsentLocations() {
        int unsentCount = TablePendingLocationUpdates.getCount(getBFApplication());
        btnMenuUnsentLocations.setVisibility(unsentCount == 0 ? View.GONE
                : View.VISIBLE);
        txtUnsentLocationsBadge.setText(Integer.toString(unsentCount));
    }

    private void showFragmentFromIntent(Intent intent) {

        // Closes the side menu without animation before any fragment is chosen.
        getSlidingMenu().showContent(false);

        // -1 marks an absent extra.
        int showLocationId = intent.getIntExtra(EXTRA_SHOW_LOCATION_ID, -1);

        if (showLocationId != -1) {
            // Check if the location ID is valid.
            LocationUpdate locationUpdate = TableLocationUpdates.get(this, showLocationId);
            // An id with no stored update falls through to the invitations check; when the update
            // is found it wins and invitations are not shown.
            if (locationUpdate != null) {
                switchFragment(ShowLocationFragment.newInstance(locationUpdate), true);
                return;
            }
        }

        boolean showInvitations = intent.getBooleanExtra(EXTRA_SHOW_INVITATIONS, false);
        if (showInvitations) {
            // Passed with fromMenu false, so the current stack is kept and invitations go on top
            // of whatever is showing; analytics logs it as Click rather than Menu_Click.
            switchFragment(new InvitationsFragment(), false);
        }
    }

    private void croutonIfNewInvites() {
        if (TableInvitations.getCount(this) > 0) {
            Crouton.showText(this, R.string.main_unanswered_invitations, Style.INFO);
        }
    }

    public void showGroup(Group group) {
        // Opened as a menu action, so the stack is first cleared down to the base list.
        switchFragment(ShowGroupFragment.newInstance(group.id), true);
    }

    private void insertMainFragment() {
        Fragment fragment = new LocationListFragment();
        // Added rather than replaced into the empty frame, and tagged with
        // BACK_STACK_MAIN_FRAGMENT so onCreate can pop it on a later recreation.
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.frame, fragment)
                .addToBackStack(BACK_STACK_MAIN_FRAGMENT);
        // Pushed first, so it stays at the bottom of mFragmentStack; clearFragmentStack and
        // onBackPressed never pop below size one.
        mFragmentStack.push(fragment);
        ft.commit();
        getSlidingMenu().showContent(true);

        // Hands over the last known location, if any, so a new fragment does not wait for the next
        // update.
        pushLocationToFragment(fragment, mLatestLocation);
        hideSoftKeyboard();
    }

    public void switchFragment(Fragment fragment, boolean fromMenu) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, fragment)
                .addToBackStack(null); // Every switch to any other fragment is added to the backstack

        if (fromMenu) {
            // Clearing runs before this transaction is committed, and popBackStackImmediate
            // executes at once, so the replace lands on the base list. Example: stack [list, A, B]
            // and a menu click on C pops B and A to leave [list], then pushes C to give [list, C].
            clearFragmentStack();
        }

        if (BFApplication.sUseFlurry) {
            String eventName = fromMenu ? "Menu_Click" : "Click";
            Map<String, String> params = new HashMap<String, String>();
            params.put("Fragment", fragment.getClass().getSimpleName());
            FlurryAgent.logEvent(eventName, params);
        }

        // Pushed together with the addToBackStack above so mFragmentStack and the back stack stay
        // the same size.
        mFragmentStack.push(fragment);

        ft.commit();

        getSlidingMenu().showContent(true);

        pushLocationToFragment(fragment, mLatestLocation);
        hideSoftKeyboard();
    }

    @Override
    public void onBackPressed() {
        // Size above one means something sits over the base list, and the mirror is popped only
        // when the manager really pops; otherwise back closes the activity. Example: [list, C]
        // pops to [list], and a second back finishes.
        if (mFragmentStack.size() > 1 && getSupportFragmentManager().popBackStackImmediate()) {
            mFragmentStack.pop();
            if (BFApplication.sUseFlurry) {
                // peek is taken after the pop, so BackTo names the fragment now shown.
                String s = mFragmentStack.isEmpty() ? "?" : mFragmentStack.peek().getClass().getSimpleName();
                Map<String, String> params = new HashMap<String, String>();
                params.put("BackTo", s);
                FlurryAgent.logEvent("Back_Click", params);
            }
        } else {
            finish();
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the frame's window token, so any keyboard open in this window is hidden after a
        // fragment switch.
        imm.hideSoftInputFromWindow(mMainframe.getWindowToken(), 0);
    }

    public void clearFragmentStack() {
        // Stops at the base fragment, or early when the manager has nothing to pop, so the mirror
        // is never popped without a matching back stack entry.
        while (mFragmentStack.size() > 1 && getSupportFragmentManager().popBackStackImmediate()) {
            mFragmentStack.pop();
        }
    }

    /**
     * Location services
     */
    private void initializeLocationServices() {
        // This activity serves as both connection callbacks and failure listener; the client is
        // connected in onStart and disconnected in onStop.
        mLocationClient = new LocationClient(this, this, this);
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        // Null is ignored so mLatestLocation keeps the last real fix; getLastLocation in
        // onConnected can pass null here.
        if (newLocation != null) {

            mLatestLocation = newLocation;

            // Every fragment in the stack is updated, including those hidden beneath the top one.
            for (Fragment f : mFragmentStack) {
                pushLocationToFragment(f, newLocation);
            }

        }
    }

    private void pushLocationToFragment(Fragment fragment, Location newLocation) {
        if (newLocation != null){
            // Only BFFragment and BFMapFragment take location updates; any other fragment is
            // skipped.
            if (fragment instanceof BFFragment) {
                ((BFFragment) fragment).onLocationUpdate(newLocation);
            } else if (fragment instanceof BFMapFragment) {
                ((BFMapFragment) fragment).onLocationUpdate(newLocation);
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Seeds the fragments with the client's cached location only while no fix has arrived yet.
        if (mLatestLocation == null) {
            onLocationChanged(mLocationClient.getLastLocation());
        }

        mLocationRequest = LocationRequest.create();

        // Set the update interval to 5 seconds
        mLocationRequest.setInterval(5000);

        // Updates then arrive through onLocationChanged until onStop disconnects the client.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Variables
     */
    private TextView btnTest;
    private LinearLayout btnMenuInvitations;
    private TextView txtInvitationsBadge;
    private LinearLayout btnMenuUnsentLocations;
    private TextView txtUnsentLocationsBadge;
    private TextView btnMenuPostLocation;
    private TextView btnMenuLocationsList;
    private TextView btnMenuLocationsMap;
    private LinearLayout menuLayoutGroups;
    private TextView btnMenuAddNewGroup;
    private TextView btnMenuMyProfile;
    private TextView btnMenuCustomMap;
    private TextView btnMenuLogout;
    private TextView btnMenuHelp;
    private TextView btnMenuShare;
    private TextView btnMenuAbout;
    private TextView btnMenuAdminStats;

    /**
     * Every lookup searches the activity's whole view hierarchy; an id that is not found leaves
     * its field null.
     */
    private void findViews() {
        btnTest = (TextView) findViewById(R.id.btnTest);
        btnMenuInvitations = (LinearLayout) findViewById(R.id.btnMenuInvitations);
        txtInvitationsBadge = (TextView) findViewById(R.id.txtInvitationsBadge);
        btnMenuUnsentLocations = (LinearLayout) findViewById(R.id.btnMenuUnsentLocations);
        txtUnsentLocationsBadge = (TextView) findViewById(R.id.txtUnsentLocationsBadge);
        btnMenuPostLocation = (TextView) findViewById(R.id.btnMenuPostLocation);
        btnMenuLocationsList = (TextView) findViewById(R.id.btnMenuLocationsList);
        btnMenuLocationsMap = (TextView) findViewById(R.id.btnMenuLocationsMap);
        menuLayoutGroups = (LinearLayout) findViewById(R.id.menuLayoutGroups);
        btnMenuAddNewGroup = (TextView) findViewById(R.id.btnMenuAddNewGroup);
        btnMenuMyProfile = (TextView) findViewById(R.id.btnMenuMyProfile);
        btnMenuCustomMap = (TextView) findViewById(R.id.btnMenuCustomMap);
        btnMenuLogout = (TextView) findViewById(R.id.btnMenuLogout);
        btnMenuHelp = (TextView) findViewById(R.id.btnMenuHelp);
        btnMenuShare = (TextView) findViewById(R.id.btnMenuShare);
        btnMenuAbout = (TextView) findViewById(R.id.btnMenuAbout);
        btnMenuAdminStats = (TextView) findViewById(R.id.btnMenuAdminStats);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Refresh is added in code and shown in the action bar when there is room;
        // onOptionsItemSelected matches it by R.id.refresh.
        menu.add(0, R.id.refresh, 0, R.string.main_action_refresh).setIcon(R.drawable.ic_action_refresh)
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Refresh and the home button are consumed here and return true; other items go to the
        // superclass.
        if (item.getItemId() == R.id.refresh) {
            refreshAllFromWebservice();
        } else if (item.getItemId() == android.R.id.home) {
            // Home toggles the sliding menu rather than navigating up.
            toggle();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void sendToLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing after starting login means back from the login screen does not return here.
        finish();
    }
}
