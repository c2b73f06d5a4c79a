package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.ColorUtils;

import java.io.File;

import net.bridanor.bridanor.Activities.LockActivity;
import net.bridanor.bridanor.Activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockTest {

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
    public void aPasscodeSetInSettingsLocksTheNextStartUntilItIsEntered() throws Exception {
        Activity settings = chooseAPasscodeInSettings();
        // The new-passcode screen's Cancel is enabled and readable on the screen's white.
        Button cancel = app.current().findViewById(R.id.lockScreenCancel);
        assertTrue(cancel.isEnabled() && ColorUtils.calculateContrast(cancel.getCurrentTextColor(), LoginTest.background(cancel)) >= 4.5);
        app.screenshot(new File("target/lock-new.png"));
        enter("1234");
        Activity chooser = enter("1234");
        assertTrue(chooser.isFinishing());
        // The new-passcode screen hands its result back to settings, as the system does on finish.
        shadowOf(settings).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        settings.findViewById(R.id.settingPasscodeRequire).performClick();
        ListView delays = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        delays.performItemClick(null, 0, 0);
        assertEquals("Immediately", ((TextView) settings.findViewById(R.id.settingPasscodeRequire)).getText().toString());

        // Cold start: every screen closes (the app goes to the background), a second passes, then
        // the launcher starts it again with the user still logged in on this device.
        app.closeAll();
        Thread.sleep(1100);
        assertTrue(app.launch() instanceof LockActivity);
        assertFalse(enter("9999").isFinishing());
        assertTrue(enter("1234").isFinishing());
        // The top screen still open is the home screen the lock covered.
        Activity home = BridaNor.allActivities.stream().filter(a -> !a.isFinishing()).reduce((below, above) -> above).get();
        assertTrue(home instanceof MainActivity);
    }

    @Test
    public void aPasscodeStartingWithZeroIsSetAndEnteredAsTyped() throws Exception {
        chooseAPasscodeInSettings();
        enter("0123");
        assertTrue(enter("0123").isFinishing());
        app.returnToCaller();
        // Turning the passcode off asks for it: the four digits as typed open it, the number without its zero does not.
        assertTrue(app.tap(R.id.settingPasscodeUseCheckbox) instanceof LockActivity);
        assertFalse(enter("123").isFinishing());
        assertTrue(enter("0123").isFinishing());
    }

    /** Ann, logged in, opens the passcode section of settings and ticks its checkbox, which opens the new-passcode screen; returns settings. */
    private Activity chooseAPasscodeInSettings() throws Exception {
        app.register("ann", "secret12");
        app.logIn("ann", "secret12");
        Activity settings = app.openDrawerRow(9);
        ListView sections = settings.findViewById(R.id.settingsListView);
        sections.performItemClick(sections.getAdapter().getView(1, null, sections), 1, 1);
        app.settle();
        assertTrue(app.tap(R.id.settingPasscodeUseCheckbox) instanceof LockActivity);
        return settings;
    }

    private Activity enter(String pin) {
        app.type(R.id.lockScreenCode, pin);
        return app.tap(R.id.lockScreenNext);
    }
}
