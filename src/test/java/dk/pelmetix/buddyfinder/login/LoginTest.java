/*
 * Drives the login and signup screens against a stub WebserviceServer that setUp resets before
 * every test. Each test launches the app, types into the form fields and clicks a button. It then
 * either waits for an error text on the same activity or, through next, follows the activity the
 * login screen started once it finishes.
 */
package dk.pelmetix.buddyfinder.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import dk.pelmetix.buddyfinder.AppStart;
import dk.pelmetix.buddyfinder.R;
import dk.pelmetix.buddyfinder.TestSupport;
import dk.pelmetix.buddyfinder.gcm.GcmHelper;
import dk.pelmetix.buddyfinder.main.MainActivity;
import dk.pelmetix.buddyfinder.model.LoginProfile;
import stubserver.webservice.WebserviceServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Kept so a test can ask the stub server what it stored, here the GCM id of an account.
     */
    private WebserviceServer mServer;

    @Before
    public void setUp() {
        mServer = TestSupport.freshServer();
    }

    @Test
    public void signupLandsOnMainScreenWithWelcome() throws Exception {
        Activity login = AppStart.launch();
        // The signup button first switches the screen to the signup form; the username field
        // appears only after that, hence the wait.
        login.findViewById(R.id.btnSignup).performClick();
        TestSupport.waitFor(() -> login.findViewById(R.id.editUsername) != null);
        signup(login, "anna@test.dk", "kode", "anna", "Anna Hansen");

        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        TestSupport.waitForText(main, "Velkommen Anna Hansen");
        // The login profile saved on success carries the chosen username.
        assertEquals("anna", LoginProfile.retrieve(main).username);
    }

    @Test
    public void signupShowsClientAndServerChecks() throws Exception {
        TestSupport.signup("bo");
        Activity login = AppStart.launch();
        login.findViewById(R.id.btnSignup).performClick();
        TestSupport.waitFor(() -> login.findViewById(R.id.editUsername) != null);

        // Each attempt below fails on a different check: the first three on the entered values
        // themselves, the last two on the email or username already being taken on the server.
        signup(login, "anna@test", "kode", "anna", "");
        TestSupport.waitForText(login, login.getString(R.string.error_signup_invalid_email));
        signup(login, "anna@test.dk", "", "anna", "");
        TestSupport.waitForText(login, login.getString(R.string.error_signup_choose_password));
        signup(login, "anna@test.dk", "kode", "a", "");
        TestSupport.waitForText(login, login.getString(R.string.error_signup_username_too_short));
        signup(login, "bo@test.dk", "kode", "anna", "");
        TestSupport.waitForText(login, login.getString(R.string.error_signup_email_exists));
        // Bo differs from the existing bo only in case, yet it must still be rejected as taken.
        signup(login, "anna@test.dk", "kode", "Bo", "");
        TestSupport.waitForText(login, login.getString(R.string.error_signup_username_exists));
        assertFalse(login.isFinishing());
    }

    @Test
    public void wrongPasswordStaysOnLoginThenLoginOpensMain() throws Exception {
        TestSupport.signup("bo");
        Activity login = AppStart.launch();
        login(login, "bo@test.dk", "forkert");
        TestSupport.waitForText(login, login.getString(R.string.error_general_login_failed));
        assertFalse(login.isFinishing());

        login(login, "bo@test.dk", TestSupport.PASSWORD);
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void loginSendsGcmRegistrationId() throws Exception {
        TestSupport.signup("bo");
        Activity login = AppStart.launch();
        // Waits until a registration id exists before logging in, so the login request can carry
        // it to the server.
        TestSupport.waitFor(() -> GcmHelper.sRegistrationId != null);
        login(login, "bo@test.dk", TestSupport.PASSWORD);
        next(login);
        assertTrue(GcmHelper.sRegistrationId.startsWith("gcm-"));
        assertEquals(GcmHelper.sRegistrationId, mServer.gcmIdOf("bo@test.dk"));
    }

    private static void signup(Activity a, String email, String password, String username, String displayName) {
        // Clearing croutons first keeps an earlier error message from satisfying the next
        // waitForText.
        Crouton.cancelAllCroutons();
        type(a, R.id.editEmail, email);
        type(a, R.id.editPassword, password);
        type(a, R.id.editUsername, username);
        type(a, R.id.editDisplayName, displayName);
        a.findViewById(R.id.btnSignup).performClick();
    }

    private static void login(Activity a, String email, String password) {
        Crouton.cancelAllCroutons();
        type(a, R.id.editEmail, email);
        type(a, R.id.editPassword, password);
        a.findViewById(R.id.btnLogin).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Activity next(Activity a) throws Exception {
        // The login activity finishes after starting the next one; that started intent is then
        // taken from the shadow application and launched through AppStart.start.
        TestSupport.waitFor(a::isFinishing);
        return AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
