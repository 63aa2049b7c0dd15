/*
 * Lists the custom maps known to the app in two sections and lets the user fetch, unpack,
 * activate, deactivate, view or delete each one. After the views are bound, initializeViews wires
 * the refresh button and fetches the list on first use; every change then ends in refreshViews,
 * which leads here to onRefreshViews rebuilding both lists from CustomMapsHelper. Taps on a row
 * branch on the map's state: a dialog for fetching, direct unpacking, or an options menu.
 * Asynchronous helper work always reports back through a Runnable that triggers the same rebuild.
 */
package dk.pelmetix.buddyfinder.custom_map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.main.MainActivity;

import java.util.Collection;

import org.joda.time.DateTime;

public class CustomMapSettingsFragment extends BFFragment implements View.OnClickListener {

	/**
	 * Kept as MainActivity so the view option can call switchFragment; set in onAttach.
	 */
	private MainActivity mActivity;
	private LinearLayout layoutDownloadedMaps;
	private TextView txtEmptyListDownloaded;
	private Button btnRefresh;
	private TextView txtLastUpdated;
	private LinearLayout layoutCustomMaps;
	private TextView txtEmptyList;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainActivity)activity;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.fragment_custom_map_settings;
	}

	/**
	 * Dereferences btnRefresh, so it depends on findViews having already assigned the fields.
	 */
	@Override
	public void initializeViews() {
		btnRefresh.setOnClickListener(this);

		// refresh data from webservice when we do not have any data
		if (CustomMapsHelper.getCustomMapsTimestamp(getBFActivity()) == null)
			refresh();
	}

	@Override
	public void onClick(View v) {
		if (v == btnRefresh)
			refresh();
	}

	/**
	 * Disabling the button while a fetch runs stops a second request from being started before the
	 * callback re-enables it and rebuilds the lists.
	 */
	private void refresh() {
		btnRefresh.setEnabled(false);
		btnRefresh.setText("Opdaterer liste...");
		CustomMapsHelper.refreshMapsFromWebservice(getBFActivity(), new Runnable() {
			@Override
			public void run() {
				btnRefresh.setEnabled(true);
				btnRefresh.setText("Opdater liste");
				refreshViews();
			}
		});
	}

	@Override
	public void onRefreshViews() {
		// Both containers are emptied first because each call rebuilds every row from the helper's
		// current data; without this rows would be duplicated on every refresh.
		layoutDownloadedMaps.removeAllViews();
		layoutCustomMaps.removeAllViews();

		Collection<CustomMapsHelper.CustomMap> maps = CustomMapsHelper.getCustomMaps(getBFActivity());
		for (final CustomMapsHelper.CustomMap map : maps) {
			MapViewHolder mvh = createMapItem(map);
			// Only NotDownloaded maps go in the available section; every other state, including
			// Downlading and Unzipping in progress, is listed under downloaded maps.
			if (map.state == CustomMapsHelper.CustomMap.State.NotDownloaded)
				layoutCustomMaps.addView(mvh.rootView);
			else
				layoutDownloadedMaps.addView(mvh.rootView);
			mvh.rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnMap(map);
				}
			});
		}

		Long lastUpdated = CustomMapsHelper.getCustomMapsTimestamp(getBFActivity());
		// With no stored timestamp the list has never been fetched, so the label is hidden instead
		// of showing a date.
		txtLastUpdated.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
		if (lastUpdated != null) {
			CharSequence lastUpdatedString = new DateTime(lastUpdated).toString("dd. MMM yyyy HH:mm");
			txtLastUpdated.setText(Html.fromHtml(String.format("<i>Sidst opdateret: %s</i>", lastUpdatedString)));
		}

		// The message picks its wording from the other section: with no downloaded maps either it
		// says no maps exist at all, otherwise that no further maps are available.
		txtEmptyList.setVisibility(layoutCustomMaps.getChildCount() == 0 ? View.VISIBLE : View.GONE);
		txtEmptyList.setText(layoutDownloadedMaps.getChildCount() == 0 ? R.string.custom_maps_no_maps_available : R.string.custom_maps_no_additional_maps_available);

		txtEmptyListDownloaded.setVisibility(layoutDownloadedMaps.getChildCount() == 0 ? View.VISIBLE : View.GONE);
	}

	private void clickOnMap(final CustomMapsHelper.CustomMap map) {
		// Downlading and Unzipping have no case, so tapping a map that is busy does nothing.
		switch (map.state) {
			case NotDownloaded: // ask for downloading
				new AlertDialog.Builder(getBFActivity())
						.setTitle("Download ekstra kort")
						.setMessage(String.format("Vil du downloade ekstra kort %s?", map.title))
						.setPositiveButton("Ja, download", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CustomMapsHelper.downloadCustomMap(getBFActivity(), map, new Runnable() {
									@Override
									public void run() {
										refreshViews();
									}
								});
							}
						})
						.setNegativeButton("Nej, annuller", null)
						.show();
				break;
			case Downloaded:
				CustomMapsHelper.unpackCustomMap(getBFActivity(), map, new Runnable() {
					@Override
					public void run() {
						refreshViews();
					}
				});
				break;
			case Inactive:
				inactiveMapClicked(map);
				break;
			case Active:
				activeMapClicked(map);
				break;
		}
	}

	private void activeMapClicked(final CustomMapsHelper.CustomMap map) {
		// The string resource ids serve as both the labels and the action keys, so the click
		// handler maps the tapped index back through this array; reordering the array cannot
		// mismatch a label and its action.
		final int[] choices = new int[]{
				R.string.custom_maps_active_map_option_view,
				R.string.custom_maps_active_map_option_deactivate,
				R.string.custom_maps_map_option_delete
		};

		String[] choiceStrings = new String[choices.length];
		for (int i=0; i<choices.length; i++)
			choiceStrings[i] = getString(choices[i]);

		new AlertDialog.Builder(getBFActivity())
				.setTitle(map.title)
				.setItems(choiceStrings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// For example, which = 1 gives custom_maps_active_map_option_deactivate,
						// which marks the map inactive and rebuilds the lists.
						int choice = choices[which];
						if (choice == R.string.custom_maps_active_map_option_view) {
							// The second argument is passed as false to switchFragment when
							// opening the map view.
							mActivity.switchFragment(CustomMapShowFragment.newInstance(map), false);
						} else if (choice == R.string.custom_maps_active_map_option_deactivate) {
							CustomMapsHelper.setCustomMapActive(getBFActivity(), map, false);
							refreshViews();
						} else if (choice == R.string.custom_maps_map_option_delete) {
							askToDeleteMap(map);
						}
					}
				})
				.show();
	}

	private void inactiveMapClicked(final CustomMapsHelper.CustomMap map) {
		// Inactive maps get only activate and delete; viewing is offered only for active maps.
		final int[] choices = new int[]{
				R.string.custom_maps_inactive_map_option_activate,
				R.string.custom_maps_map_option_delete
		};

		String[] choiceStrings = new String[choices.length];
		for (int i=0; i<choices.length; i++)
			choiceStrings[i] = getString(choices[i]);

		new AlertDialog.Builder(getBFActivity())
				.setTitle(map.title)
				.setItems(choiceStrings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int choice = choices[which];
						if (choice == R.string.custom_maps_inactive_map_option_activate) {
							CustomMapsHelper.setCustomMapActive(getBFActivity(), map, true);
							refreshViews();
						} else if (choice == R.string.custom_maps_map_option_delete) {
							askToDeleteMap(map);
						}
					}
				})
				.show();
	}

	/**
	 * Deletion is asynchronous; the lists are rebuilt only once the helper calls back.
	 */
	private void askToDeleteMap(final CustomMapsHelper.CustomMap map) {
		new AlertDialog.Builder(getBFActivity())
				.setTitle("Slet ekstra kort")
				.setMessage(String.format("Vil du slette ekstra kort %s?", map.name))
				.setPositiveButton("Ja, slet", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CustomMapsHelper.deleteCustomMap(getBFActivity(), map, new Runnable() {
							@Override
							public void run() {
								refreshViews();
							}
						});
					}
				})
				.setNegativeButton("Nej, annuller", null)
				.show();
	}

	private MapViewHolder createMapItem(CustomMapsHelper.CustomMap map) {
		// Inflated with layoutCustomMaps as parent only for layout parameters and not attached, so
		// onRefreshViews can add the row to either section.
		LinearLayout root = (LinearLayout)LayoutInflater.from(getBFActivity())
				.inflate(R.layout.listitem_custom_map, layoutCustomMaps, false);
		MapViewHolder vh = MapViewHolder.create(root);
		root.setTag(vh);

		vh.rootView.setBackgroundResource(R.drawable.action_item_background);
		vh.txtName.setText(map.title);

		String stateString = null;
		switch (map.state) {
			case NotDownloaded:
				stateString = "Tryk for at hente";
				break;
			case Downlading:
				stateString = "Henter... Vent venligst";
				break;
			case Downloaded:
				stateString = "Hentet. Tryk for at aktivere";
				break;
			case Unzipping:
				stateString = "Aktiverer... Vent venligst";
				break;
			case Inactive:
				stateString = "Deaktiveret";
				break;
			case Active:
				stateString = "Aktiveret";
				break;
		}

		// The status line is hidden when no state matched and stateString stayed null.
		vh.txtStatus.setVisibility(stateString == null ? View.GONE : View.VISIBLE);
		vh.txtStatus.setText(stateString);

		return vh;
	}

	@Override
	public void findViews(View rootView) {
		layoutDownloadedMaps = (LinearLayout) rootView.findViewById(R.id.layoutDownloadedMaps);
		txtEmptyListDownloaded = (TextView) rootView.findViewById(R.id.txtEmptyListDownloaded);
		btnRefresh = (Button) rootView.findViewById(R.id.btnRefresh);
		txtLastUpdated = (TextView) rootView.findViewById(R.id.txtLastUpdated);
		layoutCustomMaps = (LinearLayout) rootView.findViewById(R.id.layoutCustomMaps);
		txtEmptyList = (TextView) rootView.findViewById(R.id.txtEmptyList);
	}

	/**
	 * Holds a row's root and its two text views so createMapItem looks them up once; the holder is
	 * also stored as the root's tag.
	 */
	private static class MapViewHolder {
		public final LinearLayout rootView;
		public final TextView txtName;
		public final TextView txtStatus;

		private MapViewHolder(LinearLayout rootView, TextView txtName, TextView txtStatus) {
			this.rootView = rootView;
			this.txtName = txtName;
			this.txtStatus = txtStatus;
		}

		public static MapViewHolder create(LinearLayout rootView) {
			TextView txtName = (TextView)rootView.findViewById(R.id.txtName);
			TextView txtStatus = (TextView)rootView.findViewById(R.id.txtStatus);
			return new MapViewHolder(rootView, txtName, txtStatus);
		}
	}
}
