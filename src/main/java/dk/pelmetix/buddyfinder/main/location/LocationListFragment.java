/*
 * Shows shared location updates newest first, grouped under sticky date headers, either for all
 * members or, when created through newInstanceSingleUser, for one member only. initializeViews
 * wires the adapter into the views that findViews looked up, so it relies on them being set.
 * onStart starts a cursor loader and registers an observer on group membership changes that
 * triggers refreshViews; onStop undoes both. The loaded cursor is swapped into LocationAdapter,
 * which looks up user and group per row and shows the distance from the latest device location.
 * Tapping a row opens that update, and long-pressing in the all-members list opens that member's
 * list.
 */
package dk.pelmetix.buddyfinder.main.location;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFTools;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.database.tables.TableGroupMembers;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import dk.pelmetix.buddyfinder.model.User;

import org.joda.time.DateMidnight;
import org.joda.time.DateTimeZone;

public class LocationListFragment extends BFFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {
	private TextView txtEmptyList;
	private TextView txtTitle;
	private TextView txtUserTitle;
	private StickyListHeadersListView listLocations;
	
	private MainActivity mActivity;
	
	/**
	 * Every loader callback compares against this id, so only this fragment's loader feeds the
	 * adapter.
	 */
	private final int mLoaderId = this.hashCode();
	private LocationAdapter mAdapter;
	private ContentObserver mGroupsObserver;
	/**
	 * Null means all members; it also decides the title, username visibility, query filter and
	 * long-press behaviour.
	 */
	private User mSingleUser = null;
	
	private static final String EXTRA_SINGLE_USER_ID = "single_user_id";
	
	/**
	 * The id travels in the arguments so it is restored with the fragment; onCreate looks the user
	 * up from it.
	 */
	public static LocationListFragment newInstanceSingleUser(int singleUserId) {
		LocationListFragment result = new LocationListFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_SINGLE_USER_ID, singleUserId);
		result.setArguments(args);
		
		return result;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be MainActivity; any other activity makes this cast throw
		// ClassCastException.
		mActivity = (MainActivity) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (getArguments() != null) {
			if (getArguments().containsKey(EXTRA_SINGLE_USER_ID)) {
				int uid = getArguments().getInt(EXTRA_SINGLE_USER_ID);
				// Looked up once, so later changes to this user row do not reach the title.
				mSingleUser = TableUsers.get(getBFActivity(), uid);
			}
		}
		
		createContentObserver();
	}
	
	private void createContentObserver() {
		// The Handler binds to the thread running onCreate, the main thread, so refreshViews runs
		// there.
		mGroupsObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				refreshViews();
			}
		};
	}
	
	/**
	 * Binds location-update rows to list items and supplies one sticky header per UTC calendar
	 * day.
	 */
	public static class LocationAdapter extends CursorAdapter implements StickyListHeadersAdapter {
		private Location mLocation;
		/**
		 * The cached "today" used for header labels is recomputed on each notifyDataSetChanged, so
		 * labels roll over after midnight once data changes.
		 */
		private DateMidnight mTodayMidnight = new DateMidnight(DateTimeZone.UTC);
		private int mCurrentYear = mTodayMidnight.getYear();
		/**
		 * Turned off for single-member lists, where the name is shown in the title instead.
		 */
		private boolean mShowUsername = true;
		
		/**
		 * Keeps the row's text views in the row's tag so bindView avoids repeated findViewById
		 * calls.
		 */
		private static class ViewHolder {
			public final TextView txtUsername;
			public final TextView txtComment;
			public final TextView txtGroupPostedTo;
			public final TextView txtTime;
			public final TextView txtDistance;
			
			private ViewHolder(TextView txtUsername, TextView txtComment, TextView txtGroupPostedTo, TextView txtTime, TextView txtDistance) {
				this.txtUsername = txtUsername;
				this.txtComment = txtComment;
				this.txtGroupPostedTo = txtGroupPostedTo;
				this.txtTime = txtTime;
				this.txtDistance = txtDistance;
			}
			
			public static ViewHolder create(LinearLayout rootView) {
				TextView txtUsername = (TextView) rootView.findViewById(R.id.txtUsername);
				TextView txtComment = (TextView) rootView.findViewById(R.id.txtComment);
				TextView txtGroupPostedTo = (TextView) rootView.findViewById(R.id.txtGroupPostedTo);
				TextView txtTime = (TextView) rootView.findViewById(R.id.txtTime);
				TextView txtDistance = (TextView) rootView.findViewById(R.id.txtDistance);

				return new ViewHolder(txtUsername, txtComment, txtGroupPostedTo, txtTime, txtDistance);
			}
		}
		
		@Override
		public LocationUpdate getItem(int position) {
			// The superclass moves the cursor to the position; the row there is converted to a
			// LocationUpdate.
			return TableLocationUpdates.fromCursor((Cursor) super.getItem(position));
		}

		private LayoutInflater mInflater;

		public LocationAdapter(Context context) {
			// Starts without a cursor; the loader later supplies one through swapCursor.
			super(context, null, true);
			mInflater = LayoutInflater.from(context);
		}

		public LocationAdapter(Context context, Cursor c) {
			super(context, c, true);
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			mTodayMidnight = new DateMidnight(DateTimeZone.UTC);
			mCurrentYear = mTodayMidnight.getYear();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder vh = (ViewHolder) view.getTag();
			LocationUpdate item = TableLocationUpdates.fromCursor(cursor);
			// Two table lookups per bound row; both must find a row, as the user and group fields
			// are read without null checks.
			User user = TableUsers.get(context, item.memberId);
			Group group = TableGroups.get(context, item.groupId);

			// GONE rather than INVISIBLE, so the name line takes no space in single-member lists.
			vh.txtUsername.setVisibility(mShowUsername ? View.VISIBLE : View.GONE);
			if (mShowUsername)
				vh.txtUsername.setText(user.getBestName());
			vh.txtTime.setText(Html.fromHtml(String.format("<i>%s</i>", BFTools.getTimeText(context, item.timestampCreated))));

			if (TextUtils.isEmpty(item.comment)) vh.txtComment.setText(Html.fromHtml(String.format("<i>(%s)</i>", "Ingen kommentar")));
			else vh.txtComment.setText(item.comment);

			vh.txtGroupPostedTo.setText(Html.fromHtml(String.format("Delt med <b>%s</b>", group.title)));
			
			// The distance stays hidden until a device location has been received through
			// setLocation.
			vh.txtDistance.setVisibility((mLocation == null) ? View.GONE : View.VISIBLE);
			vh.txtDistance.setText(BFTools.getDistanceString(item.getLatLng(), BFTools.locationToLatLng(mLocation)));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.listitem_location, parent, false);
			ViewHolder holder = ViewHolder.create((LinearLayout) view);
			view.setTag(holder);

			return view;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			final TextView txt;

			LocationUpdate lu = this.getItem(position);
			DateMidnight date = new DateMidnight(lu.timestampCreated, DateTimeZone.UTC);

			// A recycled header view is reused as is and only its text is replaced.
			if (convertView == null) {
				txt = (TextView) mInflater.inflate(R.layout.listitem_location_header, parent, false);
			} else {
				txt = (TextView) convertView;
			}

			// The year is checked first because day-of-year numbers repeat in every year. On 1
			// January, yesterday falls in the previous year.
			if (date.getYear() == mCurrentYear || date.equals(mTodayMidnight.minusDays(1))) {
				int day = date.getDayOfYear();
				int today = mTodayMidnight.getDayOfYear();
				int yesterday = mTodayMidnight.minusDays(1).getDayOfYear();

				if (day == today) txt.setText("I dag");
				else if (day == yesterday) txt.setText("I går");
				else txt.setText(date.toString("EEEE 'd.' dd. MMMM"));
			} else {
				// Rows from earlier years, other than yesterday on 1 January, also show the year.
				txt.setText(date.toString("EEEE 'd.' dd. MMMM yyyy"));
			}

			return txt;
		}

		@Override
		public long getHeaderId(int position) {
			LocationUpdate lu = this.getItem(position);
			DateMidnight date = new DateMidnight(lu.timestampCreated, DateTimeZone.UTC);
			return date.getMillis();
		}
		
		/**
		 * Notifying rebinds visible rows so distances refresh, and also renews the cached date.
		 */
		public void setLocation(Location location) {
			mLocation = location;
			notifyDataSetChanged();
		}
		
		public void setShowUsername(boolean showUsername) {
			// This does not notify, so it must be set before rows are bound, as initializeViews
			// does right after creating the adapter.
			mShowUsername = showUsername;
		}
	}

	@Override
	public int getLayoutRes() {
		return R.layout.fragment_locations_list;
	}

	@Override
	public void initializeViews() {
		// The new adapter is empty until the loader started in onStart delivers a cursor.
		mAdapter = new LocationAdapter(getBFActivity());
		
		listLocations.setAdapter(mAdapter);
		listLocations.setOnItemClickListener(this);
		listLocations.setOnItemLongClickListener(this);
		listLocations.setEmptyView(txtEmptyList);
		
		// Exactly one of the two titles is visible: the generic one for all members, or the
		// member's name.
		txtTitle.setVisibility((mSingleUser == null) ? View.VISIBLE : View.GONE);
		txtUserTitle.setVisibility((mSingleUser != null) ? View.VISIBLE : View.GONE);
		
		if (mSingleUser != null) {
			mAdapter.setShowUsername(false);
			txtUserTitle.setText(mSingleUser.getBestName());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// initLoader reuses a running loader with this id or creates one through onCreateLoader.
		getSupportLoaderManager().initLoader(mLoaderId, null, this);
		
		// The true flag also reports changes to descendant URIs; each change reruns refreshViews,
		// which updates the empty-list text.
		getBFActivity().getContentResolver().registerContentObserver(TableGroupMembers._CONTENT_URI, true, mGroupsObserver);
	}

	@Override
	public void onStop() {
		super.onStop();
		// If data was delivered, destroying the loader calls onLoaderReset, which clears the
		// adapter's cursor.
		getSupportLoaderManager().destroyLoader(mLoaderId);
		
		// Any exception from unregistering is ignored so that onStop always completes.
		try {
			getBFActivity().getContentResolver().unregisterContentObserver(mGroupsObserver);
		} catch (Exception ignore) {}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocationUpdate item = mAdapter.getItem(position);
		
		// Opens the detail screen for the tapped update.
		mActivity.switchFragment(ShowLocationFragment.newInstance(item), false);
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Only the all-users list opens a per-member list, so filtered lists never nest. The long
		// press is consumed only there, so it fires no item click as well.
		if (mSingleUser == null) {
			LocationUpdate lu = mAdapter.getItem(position);
			mActivity.switchFragment(LocationListFragment.newInstanceSingleUser(lu.memberId), false);
		}
		
		return mSingleUser == null;
	}

	@Override
	public void onRefreshViews() {
		// The empty-list text depends on whether any group exists; with none, the login profile's
		// username is formatted into the message.
		if (TableGroups.getCount(getBFActivity()) == 0)
			txtEmptyList.setText(getString(R.string.locations_list_empty_no_groups_format, LoginProfile.retrieve(getBFActivity()).username));
		else
			txtEmptyList.setText(R.string.locations_list_empty_groups);
	}
	
	@Override
	public void onLocationUpdate(Location newLocation) {
		// Location updates can arrive before initializeViews creates the adapter, hence the null
		// check.
		if (mAdapter != null)
			mAdapter.setLocation(newLocation);
	}
	
	//
	// LoaderManager.LoaderCallbacks<Cursor>
	//
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final CursorLoader loader;
		
		if (id == mLoaderId) {
			// The descending order also keeps same-day rows adjacent, which the sticky headers
			// need in order to show one header per day.
			QueryBuilder qb = new QueryBuilder()
		    	.select(TableLocationUpdates._ALL_FIELDS)
		    	.orderBy(String.format("%s DESC", TableLocationUpdates.TIMESTAMP_CREATED));
			
			if (mSingleUser != null)
				qb.whereColumnEquals(TableLocationUpdates.MEMBER_ID, mSingleUser.id);
			
			loader = qb.createCursorLoader(getBFActivity(), TableLocationUpdates._CONTENT_URI);
		} else {
			// Unknown ids get no loader.
			loader = null;
		}
		
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor; the loader manages its own cursors.
		if (loader.getId() == mLoaderId)
			mAdapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so that the adapter no longer reads from it once the loader releases
		// it.
		if (loader.getId() == mLoaderId)
			mAdapter.swapCursor(null);
	}

	@Override
	public void findViews(View rootView) {
		txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
		txtUserTitle = (TextView) rootView.findViewById(R.id.txtUserTitle);
		listLocations = (StickyListHeadersListView) rootView.findViewById(R.id.listLocations);
		txtEmptyList = (TextView) rootView.findViewById(R.id.txtEmptyList);
	}
}
