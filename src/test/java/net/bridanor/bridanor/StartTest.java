/*
 * Cold-starts the app with no one logged in and expects the login screen. From there it switches
 * to registration and registers ann. It then continues through the registered screen to home,
 * whose drawer must show the new username.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import net.bridanor.bridanor.Activities.LoginActivity;
import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.RegisteredActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppDriver app;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stopServer() {
        app.stop();
    }

    @Test
    public void coldStartShowsLoginAndRegisteringThereReachesHome() {
        // Comparing exact classes rather than using instanceof means a subclass of the login
        // screen would not pass.
        assertEquals(LoginActivity.class, app.launch().getClass());
        app.tap(R.id.loginSwitchToRegister);
        app.type(R.id.registerUsername, "ann");
        app.type(R.id.registerPassword, "secret12");
        app.type(R.id.registerConfirmPassword, "secret12");
        // Registering through the UI shows a confirmation screen before home.
        assertTrue(app.tap(R.id.registerContinue) instanceof RegisteredActivity);
        assertTrue(app.tap(R.id.registeredContinueButton) instanceof MainActivity);
        assertEquals("ann", ((TextView) app.current().findViewById(R.id.navMenuUsername)).getText().toString());
    }
}
