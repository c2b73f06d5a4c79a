/*
 * Robolectric tests of the two ways a device leaves its session: a password change made through
 * another login, after which the home screen's next server request lands the app on the login
 * screen with a notice, and a logout tapped in the drawer. Each test starts a server with ann
 * registered; the second also checks that the server refuses the old secret afterwards.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.bridanor.bridanor.Activities.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest {

    private AppDriver app;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
        app.register("ann", "secret12");
    }

    @After
    public void stopServer() {
        app.stop();
    }

    @Test
    public void aDeviceLoggedOutByAPasswordChangeElsewhereLandsOnTheLoginScreenWithANotice() throws Exception {
        app.logIn("ann", "secret12");
        // A second login from outside the app receives its own secret, which then authorises the
        // password change.
        String other = new JSONObject(AppDriver.post("login", "username", "ann", "password", "secret12"))
                .getJSONObject("details").getString("secret");
        AppDriver.post(new String[]{"ann", other}, "changePassword", "password", "secret12", "newpassword", "better34");

        // The home screen's next request to the server is refused for this device.
        assertTrue(app.waitFor(() -> app.settle() instanceof LoginActivity));
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice must show the app's logout message string.
        assertEquals(app.current().getString(R.string.success_message_logout),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        app.screenshot(new File("target/screens/forced-logout.png"));
        assertFalse(AccountManager.isLoggedIn());
    }

    @Test
    public void loggingOutFromTheDrawerOpensTheLoginScreen() throws Exception {
        app.logIn("ann", "secret12");
        String secret = AccountManager.getPassword();
        assertTrue(app.tap(R.id.navMenuLogout) instanceof LoginActivity);
        // A drawer logout is not forced, so the login screen's intent carries no forceLogout flag.
        assertFalse(app.current().getIntent().getBooleanExtra("forceLogout", false));
        assertFalse(AccountManager.isLoggedIn());
        // The old secret must be refused, which AppDriver.post reports as an IOException; the
        // empty catch is the expected outcome, and reaching fail means the server still accepted
        // it.
        try {
            AppDriver.post(new String[]{"ann", secret}, "unreadCount");
            fail("the server still takes the device's login");
        } catch (IOException refused) {
        }
    }
}
