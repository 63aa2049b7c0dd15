/*
 * Shows the rows of the pending location updates table, newest first, loaded through a cursor
 * loader into a list. Each row shows its creation time, its distance from the latest known
 * location, an optional comment, the titles of its target groups and a status line. findViews must
 * assign the list and empty view before initializeViews builds the adapter; the loader is started
 * in onStart and destroyed in onStop. Tapping a failed row offers resend or delete, and after a
 * successful resend or a confirmed delete the activity's back action runs if the table has no rows
 * left.
 */
package dk.pelmetix.buddyfinder.main.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFTools;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TablePendingLocationUpdates;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.PendingLocationUpdate;
import dk.pelmetix.buddyfinder.webservice.response.PostLocationResponse;

public class UnsentLocationsListFragment extends BFFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    private MainActivity mActivity;

    private ListView listUpdates;
    private TextView txtEmptyList;

    private UnsentLocationsAdapter mAdapter;

    /**
     * The loader id is this instance's hashCode, and every loader callback compares against it, so
     * a loader with any other id is ignored.
     */
    private int mLoaderId = hashCode();

    /**
     * Created with auto-requery on, and no cursor until the loader delivers one. It keeps the
     * latest location so each row can show its distance from it.
     */
    public static class UnsentLocationsAdapter extends CursorAdapter {
        private Location mLocation;

        /**
         * Holds the five text views of one inflated row. newView stores it as the row's tag and
         * bindView reads it back, so findViewById runs once per row view rather than on every
         * bind.
         */
        private static class ViewHolder {
            public final TextView txtTime;
            public final TextView txtComment;
            public final TextView txtGroupsPostedTo;
            public final TextView txtDistance;
            public final TextView txtStatus;

            /**
             * The parameter order (time, distance, comment, groups, status) differs from the field
             * order; create passes its arguments in this same order.
             */
            private ViewHolder(TextView txtTime,  TextView txtDistance, TextView txtComment, TextView txtGroupsPostedTo, TextView txtStatus) {
                this.txtTime = txtTime;
                this.txtDistance = txtDistance;
                this.txtComment = txtComment;
                this.txtGroupsPostedTo = txtGroupsPostedTo;
                this.txtStatus = txtStatus;
            }

            public static ViewHolder create(LinearLayout rootView) {
                TextView txtTime = (TextView) rootView.findViewById(R.id.txtTime);
                TextView txtDistance = (TextView) rootView.findViewById(R.id.txtDistance);
                TextView txtComment = (TextView) rootView.findViewById(R.id.txtComment);
                TextView txtGroupsPostedTo = (TextView) rootView.findViewById(R.id.txtGroupsPostedTo);
                TextView txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);

                return new ViewHolder(txtTime, txtDistance, txtComment, txtGroupsPostedTo, txtStatus);
            }
        }

        @Override
        public PendingLocationUpdate getItem(int position) {
            return TablePendingLocationUpdates.fromCursor((Cursor) super.getItem(position));
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) view.getTag();

            // The cursor is already positioned on the row being bound.
            PendingLocationUpdate item = TablePendingLocationUpdates.fromCursor(cursor);

            vh.txtTime.setText(Html.fromHtml(String.format("<i>%s</i>", BFTools.getTimeText(context, item.timestampCreated))));
            // Group titles are joined with ", " only between entries. For ids {3, 7} with titles A
            // and B this gives "<b>A</b>, <b>B</b>". No ids leaves it empty.
            String postTo = "";

            for (int i=0; i < item.groupIds.length; i++) {
                int groupId = item.groupIds[i];

                // One TableGroups lookup runs for each group id on every bind.
                Group group = TableGroups.get(context, groupId);

                postTo += String.format("<b>%s</b>", group.title);

                if (i < item.groupIds.length - 1) {
                    postTo += ", ";
                }
            }

            // TextUtils.isEmpty treats null and "" alike, so the comment view is hidden in both
            // cases.
            vh.txtComment.setVisibility(TextUtils.isEmpty(item.comment) ? View.GONE : View.VISIBLE);

            vh.txtComment.setText(item.comment);

            vh.txtGroupsPostedTo.setText(Html.fromHtml(String.format("Deles med <b>%s</b>", postTo)));

            // Distance is shown only once setLocation has supplied a location.
            vh.txtDistance.setVisibility(mLocation != null ? View.VISIBLE : View.GONE);
            vh.txtDistance.setText(BFTools.getDistanceString(item.getLatLng(), BFTools.locationToLatLng(mLocation)));

            // States other than Failed and Sending leave the status null, and the status text is
            // then cleared. Rows are recycled, so without this a reused view would keep an earlier
            // row's status.
            String stateString = null;

            switch (item.state) {
                case Failed:
                    stateString = "Mislykkedes. Tryk for muligheder";
                    break;
                case Sending:
                    stateString = "<i>Forsøger igen...</i>";
                    break;
            }

            if (stateString == null) {
                vh.txtStatus.setText(null);
            } else {
                // Html.fromHtml is needed so the italic markup of the Sending text renders.
                vh.txtStatus.setText(Html.fromHtml(String.format("Status: %s", stateString)));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // attachToRoot is false because the list attaches the returned row itself.
            LinearLayout v = (LinearLayout) mInflater.inflate(R.layout.listitem_unsent_location, viewGroup, false);

            v.setTag(ViewHolder.create(v));

            return v;
        }

        private LayoutInflater mInflater;

        /**
         * notifyDataSetChanged makes the visible rows rebind, so their distances use the new
         * location.
         */
        public void setLocation(Location location) {
            mLocation = location;

            notifyDataSetChanged();
        }

        public UnsentLocationsAdapter(Context context) {
            super(context, null, true);

            mInflater = LayoutInflater.from(context);
        }

        public UnsentLocationsAdapter(Context context, Cursor c) {
            super(context, c, true);

            mInflater = LayoutInflater.from(context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast throws ClassCastException if the host is not a MainActivity. The reference is
        // used by closeIfEmpty.
        mActivity = (MainActivity) activity;
    }



    @Override
    public int getLayoutRes() {
        return R.layout.fragment_unsent_locations;
    }

    @Override
    public void initializeViews() {
        // listUpdates must already have been assigned by findViews.
        mAdapter = new UnsentLocationsAdapter(getBFActivity());

        listUpdates.setAdapter(mAdapter);
        // txtEmptyList is shown while the adapter has no rows.
        listUpdates.setEmptyView(txtEmptyList);

        listUpdates.setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Pairs with destroyLoader in onStop, so the query runs only while the fragment is
        // started.
        getSupportLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Destroying the loader triggers onLoaderReset, which detaches the cursor from the
        // adapter.
        getSupportLoaderManager().destroyLoader(mLoaderId);
    }

    @Override
    public void onLocationUpdate(Location newLocation) {
        // Location updates can arrive before initializeViews has created the adapter.
        if (mAdapter != null) {
            mAdapter.setLocation(newLocation);
        }
    }

    @Override
    public void onRefreshViews() {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only Failed rows react to a tap; rows in any other state do nothing.
        final PendingLocationUpdate update = mAdapter.getItem(position);

        switch (update.state) {
            case Failed:
                failedPendingLocationUpdateClicked(update);

                break;
        }
    }

        private void failedPendingLocationUpdateClicked(final PendingLocationUpdate update) {
            // The choices are kept as string resource ids, so the click handler picks an action by
            // resource id. The array order sets the order of the dialog items.
            final int[] choices = new int[] {
                    R.string.unsent_locations_failed_option_try_send,
                    R.string.unsent_locations_failed_option_try_delete
            };

            String[] choiceStrings = new String[choices.length];

            for (int i=0; i < choices.length; i++) {
                choiceStrings[i] = getString(choices[i]);
            }

            new AlertDialog.Builder(getBFActivity())
                    .setTitle(R.string.unsent_locations_dialog_title)
                    .setItems(choiceStrings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // i is the index of the tapped item, which matches the same index in
                            // choices because choiceStrings was built from choices in order.
                            int choice = choices[i];

                            if (choice == R.string.unsent_locations_failed_option_try_send) {
                                tryResendingUpdate(update);
                            } else if (choice == R.string.unsent_locations_failed_option_try_delete) {
                                askToDelete(update);
                            }
                        }
                    })
                    .show();
        }

    private void tryResendingUpdate(final PendingLocationUpdate update) {
        // On success a confirmation is shown and the fragment may close. On failure only an alert
        // is shown and the row stays in the list.
        PostLocationHelper.tryPostPendingLocation(getBFActivity(), update, new PostLocationHelper.OnTryPostPendingCallbacks() {
            @Override
            public void onLocationPosted(PostLocationResponse postLocationResponse) {
                Crouton.showText(getBFActivity(), "Placeringen blev sendt", Style.CONFIRM);

                closeIfEmpty();
            }

            @Override
            public void onLocationPostFailed() {
                Crouton.showText(getBFActivity(), "Placering kunne ikke sendes", Style.ALERT);
            }
        });
    }

    private void askToDelete(final PendingLocationUpdate update) {
        new AlertDialog.Builder(getBFActivity())
                .setTitle(R.string.unsent_locations_delete_dialog_title)
                .setMessage(R.string.unsent_locations_delete_dialog_content)
                .setPositiveButton(R.string.unsent_locations_delete_dialog_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Runs only on the positive button; the negative button has a null
                        // listener and just dismisses the dialog.
                        TablePendingLocationUpdates.delete(getBFActivity(), update);

                        closeIfEmpty();
                    }
                })
                .setNegativeButton(R.string.unsent_locations_delete_dialog_button_no, null)
                .show();
    }

    private void closeIfEmpty() {
        // Counts the rows left in the table, not the rows in the adapter. A count of zero sends
        // the user back through the activity's back handling.
        if (TablePendingLocationUpdates.getCount(getBFActivity()) == 0) {
            // No pending updates left. Close this fragment

            mActivity.onBackPressed();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Selects all columns ordered by creation timestamp, newest first, from the pending
        // updates content URI. Any other id returns null.
        return id == mLoaderId ? new QueryBuilder()
                .select(TablePendingLocationUpdates._ALL_FIELDS)
                .orderBy(String.format("%s DESC", TablePendingLocationUpdates.TIMESTAMP_CREATED))
                .createCursorLoader(getBFActivity(), TablePendingLocationUpdates._CONTENT_URI) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == mLoaderId) {
            // swapCursor returns the old cursor without closing it, which leaves closing to the
            // loader that owns it.
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == mLoaderId) {
            // Drops the adapter's reference to the cursor the loader is about to release.
            mAdapter.swapCursor(null);
        }
    }

    @Override
    public void findViews(View rootView) {
        // Both views must exist in fragment_unsent_locations, the layout returned by getLayoutRes.
        listUpdates = (ListView) rootView.findViewById(R.id.listUpdates);
        txtEmptyList = (TextView) rootView.findViewById(R.id.txtEmptyList);
    }
}
