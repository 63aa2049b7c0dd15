/*
 * Login screen: prefills the email field with the saved email, stores the entered credentials,
 * asks the webservice for the login profile, and on success tells the hosting activity through
 * Callbacks. The signup button is passed straight to the activity. The view fields are set in
 * findViews and used in initializeViews, so findViews must run first.
 */
package dk.pelmetix.buddyfinder.login;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.request.LoginProfileRequest;
import dk.pelmetix.buddyfinder.webservice.response.LoginProfileResponse;

public class LoginFragment extends BFFragment implements View.OnClickListener {
	private EditText editEmail;
	private EditText editPassword;

	private Button btnLogin;
	private Button btnSignup;

	/**
	 * Set in onAttach and used from the click handler and from the response callback.
	 */
	private Callbacks mListener;

	public interface Callbacks {
		public void onSuccessfulLogin();
		public void onSignupButtonClicked();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement Callbacks makes this cast throw ClassCastException.
		mListener = (Callbacks) activity;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.fragment_login;
	}

	@Override
	public void initializeViews() {
		btnLogin.setOnClickListener(this);
		btnSignup.setOnClickListener(this);

		// The email is kept on logout, so a returning user only types the password.
		editEmail.setText(BFSettings.getLoginEmail(getBFActivity()));
	}

	@Override
	public void onRefreshViews() {}

	@Override
	public void onClick(final View v) {
		if (v == btnLogin) {
			// Only the email is trimmed; the password is stored exactly as typed, spaces included.
			final String email = editEmail.getText().toString().trim();
			final String password = editPassword.getText().toString();

			// The credentials are stored first, as the request authenticates with them. The
			// handler stores the returned profile before onLoginProfileResponse; errors go to its
			// default handling.
			BFSettings.setLoginCredentials(getBFActivity(), email, password);
			LoginProfileRequest.execute(getBFActivity(), new LoginProfileRequest.LoginProfileResponseHandler(
					getBFActivity()) {
				@Override
				public void onLoginProfileResponse(LoginProfileResponse response) {
					mListener.onSuccessfulLogin();
				}
			});
		} else if (v == btnSignup) {
			mListener.onSignupButtonClicked();
		}
	}

	@Override
	public void findViews(final View rootView) {
		editEmail = (EditText) rootView.findViewById(R.id.editEmail);
		editPassword = (EditText) rootView.findViewById(R.id.editPassword);
		btnLogin = (Button) rootView.findViewById(R.id.btnLogin);
		btnSignup = (Button) rootView.findViewById(R.id.btnSignup);
	}
}
