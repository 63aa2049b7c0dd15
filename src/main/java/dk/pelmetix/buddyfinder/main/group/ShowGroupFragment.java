/*
 * Shows one group: its title, a row per member with that member's latest location comment, time
 * and distance from the device, and buttons to post a location, invite a user (admins only) and
 * leave the group. Group and user data are read from local tables on every refresh, and one
 * content observer, registered from onStart to onStop on the group and group-member URIs, calls
 * refreshViews whenever either table changes. mMemberViews pairs each listed user with its row
 * views, so a new device location only rewrites times and distances instead of rebuilding rows.
 * Admin actions and leaving send web requests; on success they patch mGroup in memory and rebuild
 * the list.
 */
package dk.pelmetix.buddyfinder.main.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFTools;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.tables.TableGroupMembers;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.database.tables.TableLocationUpdates;
import dk.pelmetix.buddyfinder.database.tables.TableUsers;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.main.location.LocationListFragment;
import dk.pelmetix.buddyfinder.main.location.PostLocationFragment;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.LocationUpdate;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import dk.pelmetix.buddyfinder.model.User;
import dk.pelmetix.buddyfinder.webservice.request.EvictMemberRequest;
import dk.pelmetix.buddyfinder.webservice.request.LeaveGroupRequest;
import dk.pelmetix.buddyfinder.webservice.request.MakeAdminRequest;
import dk.pelmetix.buddyfinder.webservice.request.RevokeAdminRequest;
import dk.pelmetix.buddyfinder.webservice.response.EvictMemberResponse;
import dk.pelmetix.buddyfinder.webservice.response.LeaveGroupResponse;
import dk.pelmetix.buddyfinder.webservice.response.MakeAdminResponse;
import dk.pelmetix.buddyfinder.webservice.response.RevokeAdminResponse;

import java.util.ArrayList;
import java.util.List;

public class ShowGroupFragment extends BFFragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the group id read back in onCreate.
     */
    private static final String EXTRA_GROUP_ID = "group_id";
    private MainActivity mActivity;
    private LayoutInflater mInflater;
    private TextView txtTitle;
    private TextView txtLabelMembersAdminHelp;
    private LinearLayout layoutMembers;
    private TextView btnInviteUser;
    private TextView btnPostLocation;
    private TextView btnLeaveGroup;
    /**
     * Id of the group shown; -1 if the arguments lack the key.
     */
    private int mGroupId;
    private Group mGroup;
    /**
     * Null when no login id is stored, in which case onRefreshViews stops before touching the
     * views.
     */
    private Integer mUserId;
    /**
     * Recomputed on each onRefreshViews; decides whether the invite button and admin help show and
     * whether rows get a long-click listener.
     */
    private boolean mUserIsAdmin = false;
    /**
     * Latest device location from onLocationUpdate, used as the origin for every member's distance
     * text.
     */
    private Location mLatestLocation;
    /**
     * One entry per row in layoutMembers, in the same order; both are cleared and refilled
     * together in refreshMemberList.
     */
    private List<MemberView> mMemberViews = new ArrayList<MemberView>();
    /**
     * A single observer registered on two URIs, so the one unregister call in onStop detaches it
     * from both.
     */
    private ContentObserver mGroupMemberObserver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast means this fragment can only be attached to a MainActivity; any other host
        // throws ClassCastException here.
        mActivity = (MainActivity) activity;
        mInflater = mActivity.getLayoutInflater();
    }

    /**
     * Puts the id in the arguments bundle rather than a field, because Android restores fragment
     * arguments when it re-creates the fragment.
     */
    public static ShowGroupFragment newInstance(int id) {
        ShowGroupFragment result = new ShowGroupFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_GROUP_ID, id);
        result.setArguments(args);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        createContentObserver();

        // getArguments is null if the fragment was built without newInstance, which would throw
        // here.
        mGroupId = getArguments().getInt(EXTRA_GROUP_ID, -1);
    }

    private void createContentObserver() {
        // The Handler binds to the looper of the thread running onCreate, so onChange is delivered
        // there and may update views.
        mGroupMemberObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                refreshViews();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // Passing true also reports changes to any URI below these base URIs, such as a single
        // group's row.
        getBFActivity().getContentResolver().registerContentObserver(TableGroupMembers._CONTENT_URI, true, mGroupMemberObserver);
        getBFActivity().getContentResolver().registerContentObserver(TableGroups._CONTENT_URI, true, mGroupMemberObserver);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Any exception from unregistering is swallowed so onStop always finishes.
        try {
            getBFActivity().getContentResolver().unregisterContentObserver(mGroupMemberObserver);
        } catch (Exception e) {
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_show_group;
    }

    @Override
    public void initializeViews() {
        // Dereferences the buttons, so findViews must have run first or these calls throw
        // NullPointerException.
        btnPostLocation.setOnClickListener(this);
        btnInviteUser.setOnClickListener(this);
        btnLeaveGroup.setOnClickListener(this);
    }

    @Override
    public void onRefreshViews() {
        // Reloading from the table on every refresh picks up database changes and replaces any
        // in-memory admin edits made by the response handlers below.
        mGroup = TableGroups.get(getBFActivity(), mGroupId);
        mUserId = LoginProfile.getId(getBFActivity());

        // Returning early leaves the previous title and rows on screen unchanged.
        if (mUserId == null || mGroup == null)
            return;

        // contains uses equals on the boxed id, so a different Integer instance with the same
        // value still matches.
        mUserIsAdmin = mGroup.adminIds.contains(mUserId);
        txtLabelMembersAdminHelp.setVisibility(mUserIsAdmin ? View.VISIBLE : View.GONE);
        btnInviteUser.setVisibility(mUserIsAdmin ? View.VISIBLE : View.GONE);

        txtTitle.setText(mGroup.title);

        refreshMemberList();
    }

    private void refreshMemberList() {
        // Rows and MemberView entries are dropped together so refreshMemberListTimeAndDistance
        // never updates a detached row.
        mMemberViews.clear();
        layoutMembers.removeAllViews();

        if (mGroup == null)
            return;

        // Rows follow the order of memberIds; ids with no row in TableUsers are skipped and get no
        // row.
        for (int memberId : mGroup.memberIds) {
            final User member = TableUsers.get(getBFActivity(), memberId);

            if (member == null)
                continue;

            boolean isAdmin = mGroup.adminIds.contains(memberId);

            LinearLayout userLayout = (LinearLayout) mInflater.inflate(R.layout.listitem_group_member, layoutMembers, false);

            final UserViewHolder uvh = UserViewHolder.create(userLayout);
            uvh.txtName.setText(member.getDisplayName());
            // Bold text is the only visual mark of an admin in the list.
            uvh.txtName.setTypeface(isAdmin ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

            userLayout.setBackgroundResource(R.drawable.action_item_background);
            userLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap opens the location list only when the member has at least one location
                    // in this group; otherwise it does nothing.
                    final LocationUpdate latestLocation = TableLocationUpdates.getLatestForUserInGroup(getBFActivity(), member.id, mGroupId);
                    if (latestLocation != null) {
                        mActivity.switchFragment(LocationListFragment.newInstanceSingleUser(member.id), false);
                    }
                }
            });

            // Uses the mUserIsAdmin of the last onRefreshViews; rebuilds from the response
            // handlers keep that value, so a non-admin never gets the long-click menu.
            if (mUserIsAdmin) {
                userLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        showAdminActionsOnMember(member);

                        return true;
                    }
                });
            }

            mMemberViews.add(new MemberView(member, uvh));
            layoutMembers.addView(userLayout);
        }

        // Rows are created with empty location fields, which are filled here in one pass.
        refreshMemberListTimeAndDistance();
    }

    /**
     * Looks up each member's latest location in this group; with none, the label, comment, time
     * and distance fields are all hidden, and with one, all four are shown and filled.
     */
    private void refreshMemberListTimeAndDistance() {
        for (MemberView mv : mMemberViews) {
            final LocationUpdate latestLocation = TableLocationUpdates.getLatestForUserInGroup(getBFActivity(), mv.member.id, mGroupId);

            int visibility = (latestLocation == null ? View.GONE : View.VISIBLE);
            mv.uvh.txtLabelLastUpdate.setVisibility(visibility);
            mv.uvh.txtLastUpdateComment.setVisibility(visibility);
            mv.uvh.txtLastUpdateTime.setVisibility(visibility);
            mv.uvh.txtLastUpdateDistance.setVisibility(visibility);

            if (latestLocation != null) {
                mv.uvh.txtLastUpdateComment.setText(latestLocation.comment);
                // The time text is wrapped in <i> tags and parsed by Html.fromHtml so it renders
                // in italics.
                mv.uvh.txtLastUpdateTime.setText(Html.fromHtml(String.format("<i>%s</i>", BFTools.getTimeText(getBFActivity(), latestLocation.timestampCreated))));
                mv.uvh.txtLastUpdateDistance.setText(BFTools.getDistanceString(BFTools.locationToLatLng(mLatestLocation), latestLocation.getLatLng()));
            }
        }
    }

    @Override
    public void onLocationUpdate(Location newLocation) {
        // Only times and distances are rewritten; the rows themselves are not rebuilt.
        mLatestLocation = newLocation;
        refreshMemberListTimeAndDistance();
    }

    @Override
    public void onClick(View view) {
        // Compares by identity with the button views found in findViews.
        if (view == btnPostLocation) {
            mActivity.switchFragment(PostLocationFragment.newInstance(mGroup), false);
        } else if (view == btnInviteUser) {
            mActivity.switchFragment(InviteUserFragment.newInstance(mGroup), false);
        } else if (view == btnLeaveGroup) {
            askToConfirmToLeaveGroup();
        }
    }

    private void showAdminActionsOnMember(final User member) {
        // The menu depends on the member's current admin state in mGroup: admins can be revoked,
        // others promoted, and evict is always the second choice.
        boolean isAdmin = mGroup.adminIds.contains(member.id);
        final int[] choiceIds;

        if (isAdmin)
            choiceIds = new int[]{
                    R.string.group_admin_action_revoke_admin,
                    R.string.group_admin_action_evict_member,
            };
        else
            choiceIds = new int[]{
                    R.string.group_admin_action_make_admin,
                    R.string.group_admin_action_evict_member,
            };

        // choiceIds is kept beside the labels so the tapped index maps back to a resource id; e.g.
        // index 0 on an admin gives group_admin_action_revoke_admin.
        CharSequence[] choiceStrings = new CharSequence[choiceIds.length];
        for (int i = 0; i < choiceIds.length; i++) {
            choiceStrings[i] = getString(choiceIds[i]);
        }

        new AlertDialog.Builder(getBFActivity())
                .setTitle(member.getBestName())
                .setItems(choiceStrings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Switching on the resource id rather than the index keeps each action
                        // correct even if the array order changes.
                        switch (choiceIds[i]) {
                            case R.string.group_admin_action_revoke_admin:
                                RevokeAdminRequest.execute(getBFActivity(), mGroup.id, member.id, new RevokeAdminRequest.RevokeAdminResponseHandler(getBFActivity()) {
                                    @Override
                                    public void onRevokeAdminResponse(RevokeAdminResponse response) {
                                        if (response.success) {
                                            // The cast selects List.remove(Object); without it
                                            // remove(int) would treat the id as a position, so
                                            // member id 5 would remove the sixth element instead.
                                            mGroup.adminIds.remove((Integer) member.id);
                                            refreshMemberList();

                                            Crouton.showText(getBFActivity(),
                                                    getString(R.string.group_admin_action_revoke_admin_success_format, member.getBestName()),
                                                    Style.CONFIRM);
                                        }
                                    }
                                });
                                break;

                            case R.string.group_admin_action_make_admin:
                                MakeAdminRequest.execute(getBFActivity(), mGroup.id, member.id, new MakeAdminRequest.MakeAdminResponseHandler(getBFActivity()) {
                                    @Override
                                    public void onMakeAdminResponse(MakeAdminResponse response) {
                                        if (response.success) {
                                            // mGroup is patched directly so the row turns bold at
                                            // once; the next onRefreshViews reloads mGroup from
                                            // the table.
                                            mGroup.adminIds.add(member.id);
                                            refreshMemberList();

                                            Crouton.showText(getBFActivity(),
                                                    getString(R.string.group_admin_action_make_admin_success_format, member.getBestName()),
                                                    Style.CONFIRM);
                                        }
                                    }
                                });
                                break;

                            case R.string.group_admin_action_evict_member:
                                // One listener serves both buttons; only the positive button sends
                                // the eviction request.
                                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == DialogInterface.BUTTON_POSITIVE) {
                                            EvictMemberRequest.execute(getBFActivity(), mGroup.id, member.id, new EvictMemberRequest.EvictMemberResponseHandler(getBFActivity()) {
                                                @Override
                                                public void onEvictMemberResponse(EvictMemberResponse response) {
                                                    if (response.success) {
                                                        // The member is dropped from both lists so the
                                                        // rebuilt list has no row for them; the Integer
                                                        // casts matter for the same reason as in revoke.
                                                        mGroup.adminIds.remove((Integer) member.id);
                                                        mGroup.memberIds.remove((Integer) member.id);
                                                        refreshMemberList();

                                                        Crouton.showText(getBFActivity(),
                                                                getString(R.string.group_admin_action_evict_member_success_format, member.getBestName()),
                                                                Style.CONFIRM);
                                                    }
                                                }
                                            });
                                        }
                                    }
                                };
                                new AlertDialog.Builder(getBFActivity())
                                        .setTitle(R.string.group_admin_action_evict_member_confirm_dialog_title)
                                        .setMessage(getString(R.string.group_admin_action_evict_member_confirm_dialog_content_format, member.getBestName()))
                                        .setPositiveButton(R.string.group_admin_action_evict_member_confirm_dialog_button_yes, onClickListener)
                                        .setNegativeButton(R.string.group_admin_action_evict_member_confirm_dialog_button_no, onClickListener)
                                        .show();
                                break;
                        }
                    }
                })
                .show();
    }

    private void askToConfirmToLeaveGroup() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Leaving takes two confirmations; only "yes" on the first opens the second
                // dialog.
                if (i == DialogInterface.BUTTON_POSITIVE)
                    askToConfirmToLeaveGroupSecondTime();
            }
        };
        new AlertDialog.Builder(getBFActivity())
                .setTitle(R.string.group_leave_confirm_dialog_first_title)
                .setMessage(getString(R.string.group_leave_confirm_dialog_first_content_format, mGroup.title))
                .setPositiveButton(R.string.group_leave_confirm_dialog_button_yes, onClickListener)
                .setNegativeButton(R.string.group_leave_confirm_dialog_button_no, onClickListener)
                .show();
    }

    private void askToConfirmToLeaveGroupSecondTime() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    // The analytics event is logged only when the application flag enables it,
                    // before the request is sent.
                    if (BFApplication.sUseFlurry)
                        FlurryAgent.logEvent("Leave_Group");

                    LeaveGroupRequest.execute(getBFActivity(), mGroup.id, new LeaveGroupRequest.LeaveGroupResponseHandler(getBFActivity()) {
                        @Override
                        public void onLeaveGroupResponse(LeaveGroupResponse response) {
                            if (response.success) {
                                // On success the local group row is removed, the group menu is
                                // refreshed, a confirmation is shown and the fragment is left;
                                // mGroup.title is still readable because mGroup stays in memory.
                                TableGroups.delete(getBFActivity(), mGroup.id);
                                mActivity.refreshMenuGroups();

                                Crouton.showText(getBFActivity(),
                                        getString(R.string.group_left_format, mGroup.title),
                                        Style.CONFIRM);

                                mActivity.onBackPressed();
                            }
                        }
                    });
                }
            }
        };
        new AlertDialog.Builder(getBFActivity())
                .setTitle(R.string.group_leave_confirm_dialog_second_title)
                .setMessage(getString(R.string.group_leave_confirm_dialog_second_content_format, mGroup.title))
                .setPositiveButton(R.string.group_leave_confirm_dialog_button_yes, onClickListener)
                .setNegativeButton(R.string.group_leave_confirm_dialog_button_no, onClickListener)
                .show();
    }

    @Override
    public void findViews(View rootView) {
        // Sets every view field used by initializeViews, onRefreshViews and onClick, so it has to
        // run before them.
        txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        txtLabelMembersAdminHelp = (TextView) rootView.findViewById(R.id.txtLabelMembersAdminHelp);
        layoutMembers = (LinearLayout) rootView.findViewById(R.id.layoutMembers);
        btnInviteUser = (TextView) rootView.findViewById(R.id.btnInviteUser);
        btnPostLocation = (TextView) rootView.findViewById(R.id.btnPostLocation);
        btnLeaveGroup = (TextView) rootView.findViewById(R.id.btnLeaveGroup);
    }

    /**
     * Links a listed user to the row views that refreshMemberListTimeAndDistance updates.
     */
    private static class MemberView {
        public final User member;
        public final UserViewHolder uvh;

        public MemberView(User member, UserViewHolder uvh) {
            this.member = member;
            this.uvh = uvh;
        }
    }

    /**
     * Holds the five text views of one member row so they are looked up once per row rather than
     * on every update.
     */
    public static class UserViewHolder {
        public final TextView txtName;
        public final TextView txtLabelLastUpdate;
        public final TextView txtLastUpdateComment;
        public final TextView txtLastUpdateTime;
        public final TextView txtLastUpdateDistance;

        public UserViewHolder(TextView txtName, TextView txtLabelLastUpdate, TextView txtLastUpdateComment, TextView txtLastUpdateTime, TextView txtLastUpdateDistance) {
            this.txtName = txtName;
            this.txtLabelLastUpdate = txtLabelLastUpdate;
            this.txtLastUpdateComment = txtLastUpdateComment;
            this.txtLastUpdateTime = txtLastUpdateTime;
            this.txtLastUpdateDistance = txtLastUpdateDistance;
        }

        /**
         * Finds each text view by id in an inflated listitem_group_member row and wraps them in a
         * new holder.
         */
        public static UserViewHolder create(LinearLayout rootView) {
            TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
            TextView txtLabelLastUpdate = (TextView) rootView.findViewById(R.id.txtLabelLastUpdate);
            TextView txtLastUpdateComment = (TextView) rootView.findViewById(R.id.txtLastUpdateComment);
            TextView txtLastUpdateTime = (TextView) rootView.findViewById(R.id.txtLastUpdateTime);
            TextView txtLastUpdateDistance = (TextView) rootView.findViewById(R.id.txtLastUpdateDistance);
            return new UserViewHolder(txtName, txtLabelLastUpdate, txtLastUpdateComment, txtLastUpdateTime, txtLastUpdateDistance);
        }
    }
}
