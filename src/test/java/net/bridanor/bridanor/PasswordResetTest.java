package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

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
    public void theRecoveryAnswerLeadsToALinkThatSetsANewPassword() throws Exception {
        app.register("ann", "secret12");
        JSONObject login = new JSONObject(post("login", "username=ann&password=secret12", null)).getJSONObject("details");
        String header = new JSONObject().put("username", "ann").put("password", login.getString("secret")).toString();
        post("addRecovery", "password=secret12&question=First+pet%3F&answer=Rex&email=ann%40mail.example", header);

        app.launch();
        app.tap(R.id.loginForgotPassword);
        app.type(R.id.loginForgotUsername, "ann");
        app.tap(R.id.loginForgotContinue);
        assertEquals("First pet?", ((TextView) app.current().findViewById(R.id.loginForgotQuestion)).getText().toString());
        app.type(R.id.loginForgotAnswer, "Rex");
        // The stand-in server prints the reset link it would e-mail; the link opens the reset screen.
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mail, true));
        try {
            app.tap(R.id.loginForgotContinue);
        } finally {
            System.setOut(out);
        }
        Matcher link = Pattern.compile("ann \\(.*\\): (bridaNor://reset/[\\w-]+/[\\w-]+)").matcher(mail.toString());
        assertTrue(link.find());

        Activity loginScreen = app.current();
        loginScreen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1)))
                .setClass(loginScreen, PasswordResetActivity.class));
        assertTrue(app.settle() instanceof PasswordResetActivity);
        app.type(R.id.passwordResetPassword, "better34");
        app.type(R.id.passwordResetConfirmPassword, "better34");
        assertTrue(app.tap(R.id.passwordResetReset) instanceof MainActivity);
        assertTrue(new JSONObject(post("login", "username=ann&password=better34", null)).getBoolean("result"));
    }

    /** Posts a form to the stand-in server, as the app's account would, and returns the reply. */
    private String post(String endpoint, String form, String header) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + System.getProperty("bridanor.server") + "/" + endpoint).openConnection();
        connection.setDoOutput(true);
        if (header != null) {
            connection.setRequestProperty("BridaNor-Header", header);
        }
        try (OutputStream body = connection.getOutputStream()) {
            body.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
