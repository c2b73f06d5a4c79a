package net.bridanor.bridanor;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stand-in server, runs the app from its launcher under
 * Robolectric and shows the screen it reaches; with -Dapp.user and -Dapp.password it registers that
 * user on the server first, logs in through the login screen and shows the home screen too (after its
 * terms prompt, which it agrees to).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("app.user", "");
        String password = System.getProperty("app.password", "");
        AppDriver app = new AppDriver();
        try {
            show(app, app.launch(), "start-1");
            if (user.isEmpty()) {
                return;
            }
            app.register(user, password);
            app.type(R.id.loginUsername, user);
            app.type(R.id.loginPassword, password);
            show(app, app.tap(R.id.loginLogin), "start-2");
            if (app.current().findViewById(R.id.termsAgree) != null && app.current().findViewById(R.id.termsAgree).isShown()) {
                // A new user's home screen asks for the terms first, as it does on a phone.
                show(app, app.tap(R.id.termsAgree), "start-3");
            }
        } finally {
            app.stop();
        }
    }

    private static void show(AppDriver app, Activity screen, String name) throws Exception {
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : app.visibleTexts()) {
            System.out.println("   " + text);
        }
        System.out.println("   picture: " + app.screenshot(new File("target", name + ".png")).getAbsolutePath());
    }
}
