package net.bridanor.bridanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.SplashActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import server.StubServer;

/**
 * Runs the app under Robolectric against the stand-in server on this machine: the start command
 * (StartApp) and the start test use it.
 */
public final class AppDriver {

    private final StubServer server;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private Activity current;
    private Intent external;

    public AppDriver() throws Exception {
        // FileProvider keeps its roots in a static cache, which a new test's app directories would miss.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The app keeps its preferences in a static field too, so a test's app would start with the previous test's login.
        Field preferences = BridaNor.class.getDeclaredField("preferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
        server = new StubServer(0);
        server.start();
        System.setProperty("bridanor.server", "127.0.0.1:" + server.getPort());
    }

    /** Registers an account on the server directly, as the start command's user; returns its details (id, username, secret). */
    public JSONObject register(String username, String password) throws Exception {
        return new JSONObject(post("register", "username", username, "password", password)).getJSONObject("details");
    }

    /**
     * Posts a form (name, value, name, value, …) to the stand-in server and returns its answer; the
     * fields "username" and "password" (the device secret) identify the caller, as a device would.
     */
    public static String post(String endpoint, String... fields) throws Exception {
        return post((String[]) null, endpoint, fields);
    }

    /**
     * As post, with the device's login {username, device secret} in the header the app sends, which leaves
     * the form's "password" free for the account password (as changePassword and addRecovery take it).
     */
    public static String post(String[] device, String endpoint, String... fields) throws Exception {
        return new String(postForBytes(device, endpoint, fields), StandardCharsets.UTF_8);
    }

    /** As post, for an answer that is not text (a media file). */
    public static byte[] postForBytes(String[] device, String endpoint, String... fields) throws Exception {
        return open(device, endpoint, fields).getInputStream().readAllBytes();
    }

    /** Sends the form as post does and returns the connection, its answer (a stream of events, say) still to be read. */
    public static HttpURLConnection open(String[] device, String endpoint, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = connect(endpoint);
        if (device != null) {
            connection.setRequestProperty("BridaNor-Header", new JSONObject().put("username", device[0]).put("password", device[1]).toString());
        }
        write(connection, form.toString().getBytes(StandardCharsets.UTF_8));
        return connection;
    }

    /**
     * Posts a multipart form as another user's app sends media: the fields as text parts, each file
     * (name, bytes) as a file part.
     */
    public static String post(String endpoint, Map<String, byte[]> files, String... fields) throws Exception {
        String boundary = "----AppDriver" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\"; filename=\"" + file.getKey()
                    + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(file.getValue());
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = connect(endpoint);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        write(connection, body.toByteArray());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static HttpURLConnection connect(String endpoint) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://" + System.getProperty("bridanor.server") + "/" + endpoint).openConnection();
        connection.setDoOutput(true);
        return connection;
    }

    private static void write(HttpURLConnection connection, byte[] body) throws Exception {
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    /**
     * Logs in through the login screen as a person would: starts the launcher when nothing runs yet, logs
     * out from the drawer when another user is still signed in, types the name and password, taps login and
     * agrees to the terms a new user is asked for first. Returns the home screen.
     */
    public MainActivity logIn(String username, String password) {
        if ((current == null ? launch() : current) instanceof MainActivity) {
            tap(R.id.navMenuLogout);
        }
        type(R.id.loginUsername, username);
        type(R.id.loginPassword, password);
        Activity home = tap(R.id.loginLogin);
        // A loaded machine can take longer than one settle to make the device's key and log in.
        for (int i = 0; i < 10 && !(home instanceof MainActivity); i++) {
            home = settle();
        }
        View terms = home.findViewById(R.id.termsAgree);
        if (terms != null && terms.isShown()) {
            tap(R.id.termsAgree);
        }
        return (MainActivity) home;
    }

    /**
     * Opens the home screen's drawer from the toolbar and taps its row at that position (0: edit profile, 1-7: the
     * account, privacy, password, device, notifications, block and message settings, 9: all settings).
     */
    public Activity openDrawerRow(int row) {
        tap(R.id.bridaNorToolbarLeftImage);
        RecyclerView options = current.findViewById(R.id.navMenuOptionsRecyclerView);
        options.scrollToPosition(row);
        settle();
        options.findViewHolderForAdapterPosition(row).itemView.performClick();
        return settle();
    }

    /** Presses Back, as a person would, and follows to the screen that shows again. */
    public Activity back() {
        current.onBackPressed();
        settle();
        for (int i = started.size() - 1; i >= 0 && current.isFinishing(); i--) {
            Activity below = started.get(i).get();
            if (!below.isFinishing() && !below.isDestroyed()) {
                current = below;
            }
        }
        return current;
    }

    /** Opens the home screen's Inbox tab and taps the thread of that user's name, as a person would. */
    public Activity openThread(String username) {
        tap(R.id.bottomToolbarInbox);
        RecyclerView threads = current.findViewById(R.id.threadRecyclerView);
        View[] row = new View[1];
        if (!waitFor(() -> (row[0] = rowOf(threads, username)) != null)) {
            throw new AssertionError("no inbox thread of " + username);
        }
        row[0].findViewById(R.id.messageThreadContent).performClick();
        return settle();
    }

    private static View rowOf(ViewGroup threads, String username) {
        for (int i = 0; i < threads.getChildCount(); i++) {
            TextView name = threads.getChildAt(i).findViewById(R.id.messageThreadUsername);
            if (name != null && name.getText().toString().equals(username)) {
                return threads.getChildAt(i);
            }
        }
        return null;
    }

    /** Starts the launcher activity, as the home screen's icon does, and follows where it routes. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        current = start(Robolectric.buildActivity(SplashActivity.class, intent));
        return settle();
    }

    /**
     * Opens a link as the system would for a tapped link (a mail's, a browser's): a VIEW intent that the
     * manifest's filters resolve, in a new task. On a cold start (nothing launched yet) it is the app's first screen.
     */
    public Activity view(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        current = start(intent);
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
                Activity caller = current;
                current = start(next);
                callers.put(current, caller);
                quiet = 0;
            } else if (next != null) {
                external = next;
            } else {
                quiet++;
                sleep(25);
            }
        }
        return current;
    }

    /**
     * Hands the result of the current screen, which has finished, to the screen that started it for
     * one, as the system does; that screen becomes current.
     */
    public Activity returnToCaller() {
        Activity caller = callers.remove(current);
        shadowOf(caller).receiveResult(current.getIntent(), shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
        current = caller;
        return settle();
    }

    /** The last intent the app sent to another app (a camera, a gallery), which no screen here answers. */
    public Intent external() {
        return external;
    }

    /** Answers the external intent as the other app would, with RESULT_OK and the given data, and follows the app. */
    public Activity answerExternal(Intent data) {
        shadowOf(current).receiveResult(external, Activity.RESULT_OK, data);
        external = null;
        return settle();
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

    /** Waits, running the main looper, until the condition holds or thirty seconds pass (a slow machine's margin). */
    public boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 30);
    }

    /** Waits, running the main looper, until the condition holds or the seconds pass. */
    public boolean waitFor(BooleanSupplier condition, int seconds) {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            sleep(25);
        }
        return condition.getAsBoolean();
    }

    /**
     * Holds the server's answer to the app's next request to the endpoint whose form has each field (name=value): runs the
     * trigger, waits for that request, runs the action, and then lets the answer go (it reaches the app as the looper
     * next runs).
     */
    public void whileHeld(String endpoint, Runnable trigger, Runnable action, String... fields) throws Exception {
        CountDownLatch arrived = new CountDownLatch(1), done = new CountDownLatch(1);
        Field http = StubServer.class.getDeclaredField("http");
        Method serve = StubServer.class.getDeclaredMethod("serve", HttpExchange.class);
        http.setAccessible(true);
        serve.setAccessible(true);
        HttpServer httpServer = (HttpServer) http.get(server);
        httpServer.createContext("/" + endpoint, exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.setStreams(new ByteArrayInputStream(body), null);
            if (exchange.getRequestURI().getPath().equals("/" + endpoint) && arrived.getCount() > 0
                    && Arrays.stream(fields).allMatch(field -> ("&" + new String(body, StandardCharsets.UTF_8) + "&").contains("&" + field + "&"))) {
                arrived.countDown();
                try {
                    done.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            try {
                serve.invoke(server, exchange);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        try {
            trigger.run();
            if (!waitFor(() -> arrived.getCount() == 0)) {
                throw new AssertionError("no request to " + endpoint + " with " + String.join("&", fields));
            }
            action.run();
        } finally {
            done.countDown();
            httpServer.removeContext("/" + endpoint);
        }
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

    /** Puts a finger on the middle of the view where it shows, through its window as a touch screen does; returns the touch. */
    public MotionEvent press(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down));
        return down;
    }

    /** Lifts the finger that press put down, where it was put down, whatever now shows there. */
    public void lift(MotionEvent down) {
        current.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(down.getDownTime(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, down.getX(), down.getY(), 0));
    }

    /**
     * Taps the view with a second finger while the pressed one stays down: the window hands that finger's touches to the
     * view under it, which must show whole in the window. Follows where the app goes.
     */
    public Activity tapWhileHeld(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = current.getWindow().getDecorView();
        if (!view.isShown() || at[0] < 0 || at[1] < 0 || at[0] + view.getWidth() > window.getWidth() || at[1] + view.getHeight() > window.getHeight()
                || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("not whole on the screen: " + view);
        }
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        }
        return settle();
    }

    /** Touches the view at its centre through its window, as a finger does, which must fall inside the window; follows the app. */
    public Activity touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (at[0] + view.getWidth() / 2f >= view.getRootView().getWidth() || at[1] + view.getHeight() / 2f >= view.getRootView().getHeight()) {
            throw new AssertionError("out of the window: " + view);
        }
        lift(press(view));
        return settle();
    }

    /** The texts of every shown TextView (buttons and fields included) of the current screen. */
    public List<String> visibleTexts() {
        return texts(current.getWindow().getDecorView());
    }

    /** The texts of the shown TextViews under the view, in the order they are laid out. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** Whether the current screen shows the view with that id, holding that text. */
    public boolean shows(int id, String text) {
        View view = current.findViewById(id);
        return view != null && view.isShown() && ((TextView) view).getText().toString().equals(text);
    }

    /** Whether the text view is shown whole: on the screen, with every line of its text inside it (none cut off or wrapped out of sight). */
    public static boolean whole(TextView view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return view.isShown() && view.getLayout() != null && at[0] >= 0 && at[0] + view.getWidth() <= view.getRootView().getWidth()
                && view.getLayout().getHeight() <= view.getHeight() - view.getTotalPaddingTop() - view.getTotalPaddingBottom();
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
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog the screen shows (a notice, a prompt) goes on top, dimming the screen, centred.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == current) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Closes every screen the app opened, as leaving the app does; the login stays, so the next start is a cold one. */
    public void closeAll() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        started.clear();
        current = null;
    }

    /**
     * Closes every screen the app opened, then the server. The app's request queue and its user's stores are static, so
     * they are dropped and closed as the app's own logout does: the next test's app starts as a fresh install.
     */
    public void stop() {
        closeAll();
        ApiClient.reset();
        BridaNor.releaseManagers();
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
