/*
 * Lists group invitations read from the local invitations table through a cursor loader and lets
 * the user accept or reject one in a dialog. The loader starts in onStart and is destroyed in
 * onStop, so the list is only loaded while the fragment is started, and the loader callbacks swap
 * each cursor into the adapter. Pressing a dialog button sends the answer to the web service, and
 * on success a confirmation banner is shown and the host activity is asked to refresh all data
 * from the web service. The inviter's name is looked up by id in the users table for both the
 * dialog and each row.
 */
package dk.pelmetix.buddyfinder.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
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
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.QueryBuilder;
import dk.pelmetix.buddyfinder.database.tables.TableInvitations;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.model.Invitation;
import dk.pelmetix.buddyfinder.model.User;
import dk.pelmetix.buddyfinder.webservice.request.InviteRespondRequest;
import dk.pelmetix.buddyfinder.webservice.response.InviteRespondResponse;

public class InvitationsFragment extends BFFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Taken from this instance's hash code, and every loader callback compares against it before
     * acting.
     */
    private final int mLoaderId = hashCode();

    private ListView listInvitations;

    private InvitationAdapter mAdapter;

    /**
     * The cast in onAttach means the host must be a MainActivity, or attaching throws a
     * ClassCastException.
     */
    private MainActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onRefreshViews() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // initLoader reuses a live loader with this id if there is one, and otherwise asks
        // onCreateLoader for a new one.
        getSupportLoaderManager().initLoader(mLoaderId, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying the loader triggers onLoaderReset, which removes the cursor from the adapter.
        getSupportLoaderManager().destroyLoader(mLoaderId);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_invitations;
    }

    @Override
    public void findViews(View rootView) {
        listInvitations = (ListView) rootView.findViewById(R.id.listInvitations);
    }

    @Override
    public void initializeViews() {
        // Starts with no cursor, so the list stays empty until onLoadFinished supplies data.
        mAdapter = new InvitationAdapter(getBFActivity());
        listInvitations.setAdapter(mAdapter);
        listInvitations.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Invitation invitation = mAdapter.getItem(position);
        // The user may be missing locally, so a null result falls back to a generic unknown-name
        // string.
        User inviter = TableUsers.get(getBFActivity(), invitation.inviterId);
        final String inviterName;
        if (inviter != null) {
            inviterName = inviter.getBestName();
        } else {
            inviterName = getString(R.string.unknown);
        }
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any other button value is ignored, so only the two dialog buttons send an
                // answer.
                if (which == DialogInterface.BUTTON_POSITIVE || which == DialogInterface.BUTTON_NEGATIVE) {
                    // The yes button means accept, the no button means reject, and the same flag
                    // picks the banner text.
                    final boolean accept = which == DialogInterface.BUTTON_POSITIVE;
                    InviteRespondRequest.execute(
                            getBFActivity(),
                            invitation.id,
                            accept,
                            new InviteRespondRequest.InviteRespondResponseHandler(getBFActivity()) {
                                @Override
                                public void onInviteRespondResponse(InviteRespondResponse response) {
                                    // Nothing is shown here when the response reports failure.
                                    if (response.success) {
                                        Crouton.showText(
                                                getBFActivity(),
                                                getString(accept
                                                                ? R.string.invitation_accepted_format
                                                                : R.string.invitation_rejected_format,
                                                        invitation.groupTitle),
                                                Style.CONFIRM);
                                        // Asks the host activity to reload all data from the web
                                        // service after the answer is accepted.
                                        mActivity.refreshAllFromWebservice();
                                    }
                                }
                            });
                }
            }
        };
        new AlertDialog.Builder(getBFActivity())
                .setTitle(R.string.invitation_accept_dialog_title)
                .setMessage(getString(R.string.invitation_accept_dialog_content_format, inviterName,
                        invitation.groupTitle))
                .setPositiveButton(R.string.invitation_accept_dialog_button_yes, onClickListener)
                .setNegativeButton(R.string.invitation_accept_dialog_button_no, onClickListener)
                .show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null for any other id, and the query selects every invitation field with no
        // filter or sort order.
        return (id == mLoaderId) ? new QueryBuilder()
                .select(TableInvitations._ALL_FIELDS)
                .createCursorLoader(getBFActivity(), TableInvitations._CONTENT_URI) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == mLoaderId) {
            // swapCursor hands back the old cursor without closing it, since the loader owns its
            // cursors and closes them.
            mAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == mLoaderId) {
            // Drops the adapter's reference before the loader closes the cursor it is resetting.
            mAdapter.swapCursor(null);
        }
    }

    public static class InvitationAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public InvitationAdapter(Context context) {
            super(context, null, true);
            mInflater = LayoutInflater.from(context);
        }

        public InvitationAdapter(Context context, Cursor c) {
            super(context, c, true);
            mInflater = LayoutInflater.from(context);
        }

        /**
         * super.getItem moves the cursor to the position and returns it, and the current row is
         * turned into an Invitation.
         */
        @Override
        public Invitation getItem(int position) {
            return TableInvitations.fromCursor((Cursor) super.getItem(position));
        }

        private static class ViewHolder {
            public final TextView txtGroupName;
            public final TextView txtInviterName;

            private ViewHolder(TextView txtGroupName, TextView txtInviterName) {
                this.txtGroupName = txtGroupName;
                this.txtInviterName = txtInviterName;
            }

            public static ViewHolder create(LinearLayout rootView) {
                TextView txtGroupName = (TextView) rootView.findViewById(R.id.txtGroupName);
                TextView txtInviterName = (TextView) rootView.findViewById(R.id.txtInviterName);
                return new ViewHolder(txtGroupName, txtInviterName);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Relies on the holder that newView stored in the row's tag.
            ViewHolder vh = (ViewHolder) view.getTag();
            Invitation item = TableInvitations.fromCursor(cursor);
            vh.txtGroupName.setText(item.groupTitle);
            User inviter = TableUsers.get(context, item.inviterId);
            // The inviter line is set only when the user exists in the users table.
            if (inviter != null) {
                vh.txtInviterName.setText(context.getString(R.string.invitation_invitation_from_format, inviter.getBestName()));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates without attaching and stores a holder in the tag so bindView can skip the
            // view lookups.
            View view = mInflater.inflate(R.layout.listitem_invitation, parent, false);
            view.setTag(ViewHolder.create((LinearLayout) view));
            return view;
        }
    }
}
