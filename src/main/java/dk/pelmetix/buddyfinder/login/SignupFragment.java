/*
 * Collects an email, a password, a username and an optional display name, checks them locally, and
 * sends a signup request with the password hashed by SHA-256. On a successful response it saves
 * the credentials through BFSettings and informs the host activity through Callbacks.
 * initializeViews uses the views that findViews looks up, so findViews must run first.
 */
package dk.pelmetix.buddyfinder.login;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import dk.pelmetix.buddyfinder.BFFragment;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.BFTools;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.webservice.request.SignupRequest;
import dk.pelmetix.buddyfinder.webservice.response.SignupResponse;

public class SignupFragment extends BFFragment implements View.OnClickListener {
	private EditText editEmail;
	private EditText editPassword;
	private EditText editUsername;
	private EditText editDisplayName;

	private Button btnSignup;
	
	private Callbacks mListener;

	public interface Callbacks {
		public void onSignupComplete();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement Callbacks.
		mListener = (Callbacks) activity;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.fragment_signup;
	}

	@Override
	public void initializeViews() {
		btnSignup.setOnClickListener(this);

		editDisplayName
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(final TextView v,
							final int actionId, final KeyEvent event) {
						boolean handled = false;

						// The keyboard's Go action on the last field runs the same path as tapping
						// the signup button.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							btnSignup.performClick();
							handled = true;
						}

						return handled;
					}
				});
	}
	
	@Override
	public void onRefreshViews() {}

	@Override
	public void onClick(final View v) {
		if (v == btnSignup) {
			final String email = editEmail.getText().toString().trim();
			// The password is not trimmed, so leading and trailing spaces count as part of it.
			final String password = editPassword.getText().toString();
			final String username = editUsername.getText().toString().trim();
			String displayName = editDisplayName.getText().toString().trim();
			// A blank display name is sent as null rather than as an empty string.
			if (TextUtils.isEmpty(displayName))
				displayName = null;

			if (!email.matches(REGEX_EMAIL_PATTERN)) {
				Crouton.showText(getBFActivity(),R.string.error_signup_invalid_email,Style.ALERT);
				editEmail.requestFocus();
			} else if (password.length() == 0) {
				Crouton.showText(getBFActivity(),R.string.error_signup_choose_password,Style.ALERT);
				editPassword.requestFocus();
			} else if (username.length() <= 1) {
				Crouton.showText(getBFActivity(),R.string.error_signup_username_too_short,Style.ALERT);
				editUsername.requestFocus();
			} else {
				
				SignupRequest.execute(getBFActivity(), email, BFTools.sha256(password), username,displayName, new SignupRequest.SignupResponseHandler(
						getBFActivity()) {
					@Override
					public void onSignupResponse(SignupResponse response) {
						// Only a successful response saves the credentials and calls back into the
						// host; otherwise nothing happens here.
						if (response.success) {
							BFSettings.setLoginCredentials(getBFActivity(),email, password);
							mListener.onSignupComplete();
						}
					}
				});
			}
		}

	}

	@Override
	public void findViews(final View rootView) {
		editEmail = (EditText) rootView.findViewById(R.id.editEmail);
		editPassword = (EditText) rootView.findViewById(R.id.editPassword);
		editUsername = (EditText) rootView.findViewById(R.id.editUsername);
		editDisplayName = (EditText) rootView.findViewById(R.id.editDisplayName);
		btnSignup = (Button) rootView.findViewById(R.id.btnSignup);
	}

	/**
	 * Matched against the whole string: non-"@" text, one "@", then non-"@" text that contains a
	 * dot with at least one character on each side.
	 */
	private static final String REGEX_EMAIL_PATTERN = "[^@]+@[^@]+\\.[^@]+";
	
}
