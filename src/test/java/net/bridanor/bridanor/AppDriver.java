package net.bridanor.bridanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.bridanor.bridanor.Activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server on this machine: the start command
 * (StartApp) and the start test use it.
 */
public final class AppDriver {

    private final StubServer server;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private Activity current;

    public AppDriver() throws Exception {
        server = new StubServer(0);
        server.start();
        System.setProperty("bridanor.server", "127.0.0.1:" + server.getPort());
    }

    /** Registers an account on the server directly, as the start command's user. */
    public void register(String username, String password) throws Exception {
        post("register", "username", username, "password", password);
    }

    /**
     * Posts a form (name, value, name, value, …) to the stand-in server and returns its answer; the
     * fields "username" and "password" (the device secret) identify the caller, as a device would.
     */
    public static String post(String endpoint, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://" + System.getProperty("bridanor.server") + "/" + endpoint).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Logs in through the login screen as a person would: starts the launcher when nothing runs yet, logs
     * out from the drawer when another user is still signed in, types the name and password, taps login and
     * agrees to the terms a new user is asked for first. Returns the home screen.
     */
    public net.bridanor.bridanor.Activities.MainActivity logIn(String username, String password) {
        if ((current == null ? launch() : current) instanceof net.bridanor.bridanor.Activities.MainActivity) {
            tap(R.id.navMenuLogout);
        }
        type(R.id.loginUsername, username);
        type(R.id.loginPassword, password);
        Activity home = tap(R.id.loginLogin);
        for (int i = 0; i < 10 && !(home instanceof net.bridanor.bridanor.Activities.MainActivity); i++) {
            home = settle();   // a slow first login (the device key is made then) may outlast one settle
        }
        View terms = home.findViewById(R.id.termsAgree);
        if (terms != null && terms.isShown()) {
            tap(R.id.termsAgree);
        }
        return (net.bridanor.bridanor.Activities.MainActivity) home;
    }

    /** Starts the launcher activity, as the home screen's icon does, and follows where it routes. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        current = start(Robolectric.buildActivity(SplashActivity.class, intent));
        return settle();
    }

    /** Runs the main looper (and the network) until no new activity is started for a while. */
    public Activity settle() {
        for (int quiet = 0; quiet < 20; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(current).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                current = start(next);
                quiet = 0;
            } else {
                quiet++;
                sleep(25);
            }
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return start(Robolectric.buildActivity(type, intent));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Activity start(ActivityController<? extends Activity> controller) {
        started.add(controller);
        return controller.setup().get();
    }

    /** Waits, running the main looper, until the condition holds or ten seconds pass. */
    public boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            sleep(25);
        }
        return condition.getAsBoolean();
    }

    public Activity current() {
        return current;
    }

    /** Types into a field of the current screen, as a person would. */
    public void type(int id, String text) {
        ((TextView) current.findViewById(id)).setText(text);
    }

    /** Taps a view of the current screen and follows where the app goes. */
    public Activity tap(int id) {
        current.findViewById(id).performClick();
        return settle();
    }

    /** The texts of every shown TextView (buttons and fields included) of the current screen. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        collect(current.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the current window into a PNG file. */
    public File screenshot(File file) throws Exception {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Closes every screen the app opened, then the server. */
    public void stop() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.stop();
        System.clearProperty("bridanor.server");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
