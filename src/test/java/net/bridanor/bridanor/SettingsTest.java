/*
 * Walks the drawer's settings sections as a logged-in user. The device section must match the
 * server's device list, with only the phone in use unable to be deactivated, and its buttons must
 * stay readable. A notification setting cleared on screen must come back from the server once the
 * local cache is emptied. A password change must leave only the new password able to log in.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.bridanor.bridanor.Activities.LoginActivity;
import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.SettingsActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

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
    public void aSettingIsSavedOnTheServerAndANewPasswordReplacesTheOld() throws Exception {
        app.register("ann", "secret12");
        Activity main = app.logIn("ann", "secret12");
        // Opened first on this install, the device section lists the account's devices as the server has them, this phone's in use.
        openSection(main, 4);
        // Action 0 of manageDevice, sent with the account's stored password, returns the device
        // list straight from the server to compare with the screen.
        JSONArray devices = new JSONObject(AppDriver.post(new String[]{"ann", AccountManager.getPassword()}, "manageDevice",
                "deviceAction", "0", "manageDeviceId", "0", "deviceName", "")).getJSONArray("details");
        ListView rows = app.current().findViewById(R.id.settingsDeviceListView);
        // The screen's row count must equal the server's, and the server must list exactly 2
        // devices.
        assertTrue(app.waitFor(() -> rows.getChildCount() == devices.length()) && devices.length() == 2);
        for (int i = 0; i < devices.length(); i++) {
            // A row's deactivate button is enabled exactly when that device's current flag is 0.
            assertEquals(devices.getJSONObject(i).getInt("current") == 0, rows.getChildAt(i).findViewById(R.id.settingsDeviceDeactivate).isEnabled());
        }
        // The device row's options button and its options read on the white row.
        app.tap(R.id.settingsDeviceSettingButton);
        app.screenshot(new File("target/settings-devices.png"));
        for (int id : new int[]{R.id.settingsDeviceSettingButton, R.id.settingsDeviceRename, R.id.settingsDeviceDeactivate}) {
            TextView button = app.current().findViewById(id);
            // Each button must show, and its text must not be white, which would vanish on the
            // white row.
            assertTrue(button.isShown() && button.getCurrentTextColor() != Color.WHITE);
        }

        app.back();
        openSection(main, 5);
        CheckBox friendNotes = app.current().findViewById(R.id.settingNotificationFriendCheckbox);
        assertTrue(friendNotes.isChecked());
        friendNotes.performClick();
        // settle gives the unticked box time to reach the server before the cache is emptied.
        app.settle();

        // Without the cached copy, the reopened screen shows what the server sends back.
        CacheStore.saveCache("settings", "");
        app.back();
        openSection(main, 5);
        // With the cache emptied, the unticked state can only have come from the server.
        assertFalse(((CheckBox) app.current().findViewById(R.id.settingNotificationFriendCheckbox)).isChecked());

        app.back();
        openSection(main, 1);
        app.type(R.id.settingsAccountCurrentPassword, "secret12");
        app.type(R.id.settingsAccountNewPassword, "better34");
        app.type(R.id.settingsAccountConfirmPassword, "better34");
        app.tap(R.id.settingsAccountChangePassword);
        main.findViewById(R.id.navMenuLogout).performClick();
        assertTrue(app.settle() instanceof LoginActivity);
        app.type(R.id.loginUsername, "ann");
        app.type(R.id.loginPassword, "secret12");
        // The old password must fail, leaving the login screen up.
        assertTrue(app.tap(R.id.loginLogin) instanceof LoginActivity);
        app.type(R.id.loginPassword, "better34");
        assertTrue(app.tap(R.id.loginLogin) instanceof MainActivity);
    }

    /**
     * Opens the given drawer row and asserts that it reaches the settings screen.
     */
    private void openSection(Activity main, int row) {
        assertTrue(app.openDrawerRow(row) instanceof SettingsActivity);
    }
}
