/*
 * Searches users with a text query and invites a chosen one to a group. The group is identified by
 * an id in the fragment arguments and loaded from the groups table in onCreate. The search button,
 * or the IME Search action routed through onEditorAction, sends a query of at least two
 * characters. The results fill UserAdapter and set the help and result-limit labels. Tapping a
 * result opens a confirmation dialog, and only its positive button sends the invitation for mGroup
 * and that user.
 */
package dk.pelmetix.buddyfinder.main.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.User;
import dk.pelmetix.buddyfinder.webservice.request.InviteUserRequest;
import dk.pelmetix.buddyfinder.webservice.request.SearchUsersRequest;
import dk.pelmetix.buddyfinder.webservice.response.InviteUserResponse;
import dk.pelmetix.buddyfinder.webservice.response.SearchUsersResponse;

import java.util.ArrayList;

public class InviteUserFragment extends BFFragment implements View.OnClickListener, AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

    /**
     * Only the group's id goes into the arguments. onCreate reloads the group from the table for
     * every search and invitation from this screen, so the fragment still works after recreation.
     */
    public static InviteUserFragment newInstance(Group group) {
        InviteUserFragment result = new InviteUserFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_GROUP_ID, group.id);
        result.setArguments(args);

        return result;
    }

    /**
     * Arguments key shared by newInstance and onCreate.
     */
    private static final String EXTRA_GROUP_ID = "group_id";

    /**
     * Loaded once in onCreate; both the dialog text and the invitation request read its title and
     * id.
     */
    private Group mGroup;

    private EditText editQuery;
    private Button btnSearch;
    private TextView txtLabelMaximumResults;
    private TextView txtLabelHelp;
    private ListView listUsers;

    private UserAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is null unless the fragment was built by newInstance, so any other
        // construction path fails here with NullPointerException.
        mGroup = TableGroups.get(getBFActivity(), getArguments().getInt(EXTRA_GROUP_ID));
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_invite_user;
    }

    @Override
    public void initializeViews() {
        btnSearch.setOnClickListener(this);

        // Relies on findViews having already bound the views; the adapter stays empty until a
        // search response arrives.
        mAdapter = new UserAdapter(getBFActivity());
        listUsers.setAdapter(mAdapter);
        listUsers.setOnItemClickListener(this);

        editQuery.setOnEditorActionListener(this);
    }

    @Override
    public void onRefreshViews() { }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Declared final so the dialog listener and the nested response handler can still reach
        // the tapped user after this method returns.
        final User user = mAdapter.getItem(position);

        // One listener serves both dialog buttons; the negative button falls through without
        // sending a request.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (BFApplication.sUseFlurry) FlurryAgent.logEvent("Invite_User");
                    InviteUserRequest.execute(getBFActivity(), mGroup.id, user.id, new InviteUserRequest.InviteUserResponseHandler(getBFActivity()) {
                        @Override
                        public void onInviteUserResponse(InviteUserResponse response) {
                            // A failed invite shows nothing here; on success the message names the
                            // user by getBestName.
                            if (response.success) {
                                Crouton.showText(getBFActivity(), getString(R.string.invite_user_invitation_sent_format, user.getBestName()), Style.CONFIRM);
                            }
                        }
                    });
                }
            }
        };

        // The message puts the user's best name and the group title into the format string.
        new AlertDialog.Builder(getBFActivity())
            .setTitle(R.string.invite_user_confirm_dialog_title)
            .setMessage(getString(R.string.invite_user_confirm_dialog_content_format, user.getBestName(), mGroup.title))
            .setPositiveButton(R.string.invite_user_confirm_dialog_button_yes, onClickListener)
            .setNegativeButton(R.string.invite_user_confirm_dialog_button_no, onClickListener)
            .show();
    }

    @Override
    public void onClick(View v) {
        if (v == btnSearch) {
            final String query = editQuery.getText().toString().trim();

            // Length is checked after trimming, so "a" or " a " is rejected while "ab" is sent.
            if (query.length() <= 1) {
                Crouton.showText(getBFActivity(), R.string.error_search_users_query_too_short, Style.ALERT);
            } else {
                SearchUsersRequest.execute(getBFActivity(), query, new SearchUsersRequest.SearchUsersResponseHandler(getBFActivity()) {
                    @Override
                    public void onSearchUsersResponse(SearchUsersResponse response) {
                        // Reads response.users without a null check, so the handler expects a list
                        // even when nothing matched.
                        boolean hasResults = response.users.size() > 0;
                        txtLabelHelp.setText(hasResults ? R.string.invite_user_invite_help : R.string.invite_user_search_help);
                        // When the server reports a truncated result, the label appears and states
                        // how many users came back, for example 50 if the list holds 50; otherwise
                        // it is hidden.
                        txtLabelMaximumResults.setVisibility(response.showingAllResults ? View.GONE : View.VISIBLE);
                        if (!response.showingAllResults) {
                            txtLabelMaximumResults.setText(getString(R.string.search_users_maximum_results_format, response.users.size()));
                        }

                        // Old rows are cleared in both cases, so a search with no matches leaves
                        // the list empty and hidden, with an info message instead.
                        listUsers.setVisibility(!hasResults ? View.GONE : View.VISIBLE);
                        mAdapter.clear();
                        if (hasResults) {
                            mAdapter.addAll(response.users);
                        } else {
                            Crouton.showText(getBFActivity(), R.string.search_users_no_results, Style.INFO);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        if (v == editQuery) {
            // Only the Search action on the query field is consumed; it reuses the button's
            // validation by clicking it.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                btnSearch.performClick();
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void findViews(View rootView) {
        editQuery = (EditText) rootView.findViewById(R.id.editQuery);
        btnSearch = (Button) rootView.findViewById(R.id.btnSearch);
        txtLabelMaximumResults = (TextView)rootView.findViewById(R.id.txtLabelMaximumResults);
        txtLabelHelp = (TextView)rootView.findViewById(R.id.txtLabelHelp);
        listUsers = (ListView) rootView.findViewById(R.id.listUsers);
    }

    public static class UserAdapter extends ArrayAdapter<User> {
        private static class ViewHolder {
            public final LinearLayout rootView;
            public final TextView txtName;

            private ViewHolder(LinearLayout rootView, TextView txtName) {
                this.rootView = rootView;
                this.txtName = txtName;
            }

            @SuppressLint("InflateParams")
            public static ViewHolder create(LinearLayout rootView) {
                TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
                return new ViewHolder(rootView, txtName);
            }
        }

        private LayoutInflater mInflater;
        
        public UserAdapter(Context context) {
            // A mutable ArrayList backs the adapter so onSearchUsersResponse can clear and add
            // users; resource id 0 is never used because getView inflates listitem_user itself.
            super(context, 0, new ArrayList<User>());
            mInflater = LayoutInflater.from(context);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder vh;
            // Rows are inflated only when no recycled view is offered; recycled ones carry their
            // ViewHolder as tag, so txtName is looked up once per inflated row.
            if (convertView == null) {
                View view = mInflater.inflate(R.layout.listitem_user, parent, false);
                vh = ViewHolder.create((LinearLayout) view);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            User item = getItem(position);
            vh.txtName.setText(item.getBestName());
            return vh.rootView;
        }
    }
}
