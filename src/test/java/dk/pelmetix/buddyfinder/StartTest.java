/*
 * Checks that a first launch, with an empty server and no stored login, ends on LoginActivity
 * showing LoginFragment with its email and password hints and both buttons.
 */
package dk.pelmetix.buddyfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dk.pelmetix.buddyfinder.login.LoginActivity;
import dk.pelmetix.buddyfinder.login.LoginFragment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSendsNewUserToLoginScreen() throws Exception {
        TestSupport.freshServer();

        Activity activity = AppStart.launch();

        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(((LoginActivity) activity).getSupportFragmentManager()
                .findFragmentById(android.R.id.content) instanceof LoginFragment);
        List<String> texts = TestSupport.texts(activity.getWindow().getDecorView());
        // Bracketed entries are hints of empty EditTexts, as TestSupport.texts reports them; the
        // message shows the full list on failure.
        assertTrue(texts.toString(), texts.containsAll(List.of("[E-mail]", "[Adgangskode]", "Log ind", "Opret bruger")));
    }
}
