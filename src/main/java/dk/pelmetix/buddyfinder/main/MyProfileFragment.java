/*
 * Lets the signed-in user view their email and username and change their display name.
 * initializeViews loads the stored profile and watches the name field, and the save button is
 * enabled only while the trimmed text differs from the last saved name and no save is running. A
 * click sends UpdateProfileRequest; success makes the new name the baseline, and the handler's
 * onFinish clears the running flag and recomputes the button.
 */
package dk.pelmetix.buddyfinder.main;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import dk.pelmetix.buddyfinder.webservice.request.UpdateProfileRequest;
import dk.pelmetix.buddyfinder.webservice.response.UpdateProfileResponse;

public class MyProfileFragment extends BFFragment implements View.OnClickListener {

    private LoginProfile mLoginProfile;
    /**
     * Baseline for comparing the field; a null stored name becomes an empty string, so an empty
     * field matches it and leaves save disabled.
     */
    private String mCurrentDisplayName;
    /**
     * True from the click until the request handler's onFinish, keeping save disabled meanwhile.
     */
    private boolean mIsSaving = false;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_my_profile;
    }

    @Override
    public void initializeViews() {

        mLoginProfile = LoginProfile.retrieve(getBFActivity());
        mCurrentDisplayName = mLoginProfile.displayname == null ? "" : mLoginProfile.displayname;

        txtEmail.setText(BFSettings.getLoginEmail(getBFActivity()));
        txtUsername.setText(mLoginProfile.username);
        // The watcher is attached after this call, so filling in the stored name does not trigger
        // updateBtnSaveState.
        edtDisplayName.setText(mLoginProfile.displayname);

        btnSave.setOnClickListener(this);

        // Every edit recomputes the save button.
        edtDisplayName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateBtnSaveState();
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v == btnSave) {
            final String newDisplayName = getDisplayName();
            // Compared after trimming, so field text " x " against a saved name "x" sends nothing.
            if (!TextUtils.equals(mCurrentDisplayName, newDisplayName)) {
                // Disabled before the request starts, so a second click does not send another
                // request while this one runs.
                btnSave.setEnabled(false);
                mIsSaving = true;
                UpdateProfileRequest.execute(getBFActivity(), newDisplayName,
                        new UpdateProfileRequest.UpdateProfileResponseHandler(getBFActivity()) {
                    @Override
                    public void onUpdateProfileResponse(UpdateProfileResponse response) {
                        if (response != null && response.success) {
                            // The baseline moves only on success; otherwise it stays, so onFinish
                            // re-enables save for the same text.
                            mCurrentDisplayName = newDisplayName;
                            Crouton.showText(getBFActivity(), "Dit skærmnavn blev opdateret.", Style.CONFIRM);
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Cleared here, whatever response was received, before the button is
                        // recomputed.
                        mIsSaving = false;
                        updateBtnSaveState();
                    }

                });
            }
        }
    }

    @Override
    public void onRefreshViews() {
        // A refresh re-evaluates the button against the current baseline and saving flag.
        updateBtnSaveState();
    }

    private String getDisplayName() {
        return edtDisplayName.getText().toString().trim();
    }

    private void updateBtnSaveState() {
        // Save is enabled only when no save is running and the trimmed text differs from the saved
        // name.
        btnSave.setEnabled(!mIsSaving && !TextUtils.equals(mCurrentDisplayName, getDisplayName()));
    }

    /**
     * Variables
     */

    private TextView txtEmail;
    private TextView txtUsername;
    private EditText edtDisplayName;
    private Button btnSave;

    @Override
    public void findViews(View rootView) {
        txtEmail = (TextView)rootView.findViewById(R.id.txtEmail);
        txtUsername = (TextView)rootView.findViewById(R.id.txtUsername);
        edtDisplayName = (EditText)rootView.findViewById(R.id.edtDisplayName);
        btnSave = (Button)rootView.findViewById(R.id.btnSave);
    }
}
