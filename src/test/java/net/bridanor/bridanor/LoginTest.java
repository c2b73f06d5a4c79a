/*
 * Robolectric tests that drive the login and registration screens through AppDriver against a
 * server started before each test. They cover a refused then accepted password, a user registered
 * in the app keeping the same server device across logout and login while a message arrives, and a
 * capitalised username's profile colour being read at login. The static background helper renders
 * the whole window to a bitmap and is also used by LockTest to check text contrast; deviceInUse
 * asks the server which of a user's devices is current.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.io.File;

import net.bridanor.bridanor.Activities.LoginActivity;
import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.RegisteredActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing produce real pixels, which background and the screenshots
 * read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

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
    public void loginFieldsRefuseAWrongPasswordAndLetTheRightOneIn() throws Exception {
        app.register("bob", "secret12");
        app.launch();
        app.type(R.id.loginUsername, "bob");
        app.type(R.id.loginPassword, "wrong");
        // A wrong password leaves the app on the login screen.
        assertTrue(app.tap(R.id.loginLogin) instanceof LoginActivity);
        // Typing again (a field takes focus) starts the fade of the error back to the login label, drawn black from its first frame.
        TextView button = app.current().findViewById(R.id.loginLogin);
        // Focusing a field starts the fade. The wait needs a non-zero background (0 is fully
        // transparent), a running animation and black text; each call to background draws the
        // window and so advances the animation.
        app.current().findViewById(R.id.loginUsername).requestFocus();
        assertTrue(app.waitFor(() -> background(button) != 0 && button.getAnimation() != null && button.getCurrentTextColor() == Color.BLACK));
        // 4.5 is the WCAG minimum contrast ratio for normal-size text.
        assertTrue(ColorUtils.calculateContrast(Color.BLACK, background(button)) >= 4.5);
        app.screenshot(new File("target/login-retry.png"));
        app.type(R.id.loginPassword, "secret12");
        assertTrue(app.tap(R.id.loginLogin) instanceof MainActivity);
        assertEquals("bob", ((TextView) app.current().findViewById(R.id.navMenuUsername)).getText().toString());
    }

    @Test
    public void aUserWhoRegisteredInTheAppIsTheSameDeviceAtTheNextLoginAndReadsWhatCameMeanwhile() throws Exception {
        app.launch();
        app.tap(R.id.loginSwitchToRegister);
        app.type(R.id.registerUsername, "carol");
        app.type(R.id.registerPassword, "secret12");
        app.type(R.id.registerConfirmPassword, "secret12");
        assertTrue(app.tap(R.id.registerContinue) instanceof RegisteredActivity);
        assertTrue(app.tap(R.id.registeredContinueButton) instanceof MainActivity);
        // The app chose carol's secret and id when registering, so her JSON is built from
        // AccountManager's stored values; befriend and send read its username, secret and id.
        JSONObject carol = new JSONObject().put("username", "carol").put("secret", AccountManager.getPassword()).put("id", AccountManager.getUserId());
        JSONObject bob = app.register("bob", "secret12");
        ConversationTest.befriend(bob, carol);
        // Recorded before logging out, to compare with the device current after the next login.
        int device = deviceInUse(carol);
        app.tap(R.id.bridaNorToolbarLeftImage);
        assertTrue(app.tap(R.id.navMenuLogout) instanceof LoginActivity);

        // The message arrives while carol is logged out and must still be readable after she logs
        // back in.
        ConversationTest.send(bob, carol, "Welcome aboard, carol", "0", "0");
        app.logIn("carol", "secret12");
        // The new login stores a new secret, so carol's secret is replaced before asking again; an
        // equal device id shows the server kept her earlier device for this login.
        assertEquals(device, deviceInUse(carol.put("secret", AccountManager.getPassword())));
        app.openThread("bob");
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("Welcome aboard, carol")));
    }

    @Test
    public void aCapitalisedUsersProfileColourIsKeptAtLogin() throws Exception {
        // The app keeps the name as the server spells it, capitals and all.
        JSONObject ann = app.register("Ann", "secret12");
        // The colours are set on the server before login, so the app can only learn them from what
        // the server sends.
        AppDriver.post("profileColor", "username", "Ann", "password", ann.getString("secret"), "action", "1",
                "profileColor", "66ccff", "profileBGColor", "0066ff");
        // Read before the home screen's own profile refresh answers, as the screens drawn at login read it.
        app.whileHeld("profileColor", () -> app.logIn("Ann", "secret12"),
                () -> assertEquals("66ccff", AccountManager.getProfile().get("profileColor")));
    }

    /** The server's id of the device that the user's secret belongs to. */
    private static int deviceInUse(JSONObject user) throws Exception {
        // The answer's details array lists the user's devices, each with an id and a current flag.
        JSONArray devices = new JSONObject(AppDriver.post(new String[]{user.getString("username"), user.getString("secret")}, "manageDevice",
                "deviceAction", "0", "manageDeviceId", "0", "deviceName", "")).getJSONArray("details");
        for (int i = 0; i < devices.length(); i++) {
            // The entry flagged current with 1 is the device that the posted secret belongs to.
            if (devices.getJSONObject(i).getInt("current") == 1) return devices.getJSONObject(i).getInt("id");
        }
        // 0 when no device is flagged current.
        return 0;
    }

    /** The colour the window draws beside the view's label (at the middle of its left edge); drawing also runs the view's animations. */
    static int background(View view) {
        View root = view.getRootView();
        // The bitmap matches the root view's size; a root not yet laid out has zero width, and
        // createBitmap throws on that.
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Samples 4 pixels right of the view's left edge at half its height; a view at (100, 300)
        // that is 40 high is sampled at (104, 320).
        return window.getPixel(at[0] + 4, at[1] + view.getHeight() / 2);
    }
}
