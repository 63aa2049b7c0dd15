/*
 * Lets the user name a new group and create it through the web service. A click on the create
 * button, or the IME Go action that triggers it, trims and checks the name and the logged-in
 * user's id, then sends the request. A successful response becomes a local Group that lists the
 * creator as member and admin. That Group is saved in the groups table, confirmed with a message
 * and opened through the host MainActivity.
 */
package dk.pelmetix.buddyfinder.main.group;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.flurry.android.FlurryAgent;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.database.tables.TableGroups;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.model.Group;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import dk.pelmetix.buddyfinder.webservice.request.CreateGroupRequest;
import dk.pelmetix.buddyfinder.webservice.response.CreateGroupResponse;

public class CreateGroupFragment extends BFFragment implements OnClickListener {

    private MainActivity mActivity;

    private EditText editName;
    private Button btnCreate;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to MainActivity: attaching it to any other activity throws
        // ClassCastException, and the success path later calls showGroup on it.
        mActivity = (MainActivity) activity;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_create_group;
    }

    @Override
    public void initializeViews() {
        btnCreate.setOnClickListener(this);
        editName.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Go action is consumed; returning false for any other action leaves its
                // default handling to the editor.
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    btnCreate.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onRefreshViews() { }

    @Override
    public void onClick(View v) {
        if (v == btnCreate) {
            String name = editName.getText().toString().trim();

            // A name made only of spaces trims to empty and is rejected here, with focus moved
            // back to the field.
            if (TextUtils.isEmpty(name)) {
                Crouton.showText(getBFActivity(), R.string.error_create_group_invalid_name, Style.ALERT);
                editName.requestFocus();
            } else {
                final Integer myId = LoginProfile.getId(getBFActivity());
                // Without a logged-in id no request is sent, since the id is needed to record the
                // creator locally.
                if (myId == null) {
                    Crouton.showText(getBFActivity(), R.string.error_general, Style.ALERT);
                    return;
                }

                if (BFApplication.sUseFlurry) FlurryAgent.logEvent("Create_Group");

                CreateGroupRequest.execute(getBFActivity(), name, new CreateGroupRequest.CreateGroupResponseHandler(getBFActivity()) {
                    @Override
                    public void onCreateGroupResponse(CreateGroupResponse response) {
                        // Nothing happens here when success is false.
                        if (response.success) {
                            // Id, title and timestamps come from the server response, while
                            // membership is filled in locally with the creator's id, which is
                            // final so this callback can capture it.
                            Group group = new Group(response.id, response.title, response.timestampCreated, response.timestampModified);
                            group.memberIds.add(myId);
                            group.adminIds.add(myId);

                            // The row is written before navigating, so the stored copy already
                            // holds the creator as member and admin.
                            TableGroups.update(getBFActivity(), group);

                            Crouton.showText(getBFActivity(), "Gruppe oprettet", Style.CONFIRM);

                            mActivity.showGroup(group);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void findViews(View rootView) {
        editName = (EditText) rootView.findViewById(R.id.editName);
        btnCreate = (Button) rootView.findViewById(R.id.btnCreate);
    }
}
