/*
 * Hosts the login and signup fragments in the window's content area and moves on to MainActivity
 * once the user is logged in. LoginFragment is shown first, and its callback either opens
 * MainActivity directly or swaps in SignupFragment. After signup, tryLogin requests the profile
 * from the webservice and, on success, starts MainActivity with "just_logged_in" and finishes this
 * activity so Back does not return to login.
 */
package dk.pelmetix.buddyfinder.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import dk.pelmetix.buddyfinder.BFActivity;
import dk.pelmetix.buddyfinder.BFApplication;
import dk.pelmetix.buddyfinder.BFSettings;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.webservice.WebserviceResponse;
import dk.pelmetix.buddyfinder.webservice.request.LoginProfileRequest;
import dk.pelmetix.buddyfinder.webservice.response.LoginProfileResponse;

public class LoginActivity extends BFActivity implements LoginFragment.Callbacks, SignupFragment.Callbacks {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
		
		getSupportFragmentManager().beginTransaction()
		.add(android.R.id.content,new LoginFragment())
		.commit();
		
		setContentView(new View(this));
	}

	public void tryLogin(final boolean newLogin) {
		LoginProfileRequest.execute(this, new LoginProfileRequest.LoginProfileResponseHandler(this) {
			@Override
			public void onLoginProfileResponse(LoginProfileResponse response) {
				BFApplication.logDebug("LoginProfileResponse %s",response);
				
				final Intent intent = new Intent(LoginActivity.this,MainActivity.class);
				intent.putExtra("just_logged_in", newLogin);
				
				LoginActivity.this.startActivity(intent);
				LoginActivity.this.finish();
			}

			@Override
			public void onWebserviceError(WebserviceResponse response) {
				BFApplication.logDebug("LoginProfilError %s",response);
				
				// Only a "login_failed" error clears the stored credentials; every error then
				// still goes to the default handler.
				if (response.error.type.equals("login_failed")) {
					BFSettings.logout(getBFActivity());
				}
				
				super.onWebserviceError(response);
			}
		});
	}
	
	@Override
	public void onSuccessfulLogin() {
		final Intent i = new Intent(this, MainActivity.class);
		i.putExtra("just_logged_in", true);
		startActivity(i);
		finish();
	}

	@Override
	public void onSignupButtonClicked() {
		// Adding to the back stack lets Back return from signup to the login fragment.
		getSupportFragmentManager()
		.beginTransaction()
		.replace(android.R.id.content, new SignupFragment())
		.addToBackStack(null)
		.commit();
	}

	@Override
	public void onSignupComplete() {
		// Passing true marks the coming MainActivity launch as a fresh login.
		tryLogin(true);
	}
}
