/*
 * Drives the app under Robolectric through password recovery from start to finish. A user saves a
 * recovery question, answer and e-mail in settings and logs out. They then answer the question in
 * the login screen's forgot-password flow and follow the reset link the server prints. The new
 * password set there must then be accepted by the server's own login endpoint. A fresh AppDriver
 * is built before the test and stopped after it, so the account exists only for this run.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.PasswordResetActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    /**
     * Runs the app's screens and posts to the server for the test; startServer replaces it before
     * each test and stopServer stops it after.
     */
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
    public void theRecoveryAnswerSetInSettingsLeadsToALinkThatSetsANewPassword() throws Exception {
        app.register("ann", "secret12");
        // The question is set in the drawer's password recovery settings, after the password prompt.
        app.logIn("ann", "secret12");
        // Drawer row 3 leads to the recovery settings used here; ticking the enable box there
        // raises a password dialog before the fields can be filled.
        app.openDrawerRow(3);
        app.tap(R.id.settingRecoveryEnableCheckbox);
        // The checkbox tap has just raised the dialog, so the latest one Robolectric recorded is
        // the password prompt; confirming it with the account password unlocks the recovery
        // fields.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) prompt.findViewById(R.id.dialogPasswordPassword)).setText("secret12");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.type(R.id.settingRecoveryQuestion, "First pet?");
        app.type(R.id.settingRecoveryAnswer, "Rex");
        app.type(R.id.settingRecoveryEmail, "ann@mail.example");
        app.tap(R.id.settingRecoverySave);
        app.back();
        app.tap(R.id.navMenuLogout);

        app.tap(R.id.loginForgotPassword);
        app.type(R.id.loginForgotUsername, "ann");
        app.tap(R.id.loginForgotContinue);
        // After the username, the same continue button moves to the question step, which must show
        // exactly the question saved in settings.
        assertEquals("First pet?", ((TextView) app.current().findViewById(R.id.loginForgotQuestion)).getText().toString());
        app.type(R.id.loginForgotAnswer, "Rex");
        // The stand-in server prints the reset link it would e-mail; tapped there, the system opens the app with it.
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        // System.out goes to an autoflushing buffer only around the tap that submits the answer,
        // and finally restores it so a failing tap cannot leave later output captured.
        System.setOut(new PrintStream(mail, true));
        try {
            app.tap(R.id.loginForgotContinue);
        } finally {
            System.setOut(out);
        }
        // A printed line shaped like "ann (…): <link>" is expected; group 1 is the run of
        // non-space characters after the colon, and find fails the test if no such line was
        // printed.
        Matcher link = Pattern.compile("ann \\(.*\\): (\\S+)").matcher(mail.toString());
        assertTrue(link.find());

        // Opening the captured link in the app must land on the reset screen.
        assertTrue(app.view(link.group(1)) instanceof PasswordResetActivity);
        app.type(R.id.passwordResetPassword, "better34");
        app.type(R.id.passwordResetConfirmPassword, "better34");
        assertTrue(app.tap(R.id.passwordResetReset) instanceof MainActivity);
        // Logging in through the server rather than the UI shows the new password was stored, not
        // just accepted by the screen.
        assertTrue(new JSONObject(AppDriver.post("login", "username", "ann", "password", "better34")).getBoolean("result"));
    }
}
