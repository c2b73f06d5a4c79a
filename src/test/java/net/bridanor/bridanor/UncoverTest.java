/*
 * Runs the app under Robolectric with native graphics and checks that holding a received
 * camouflaged photo shows its hidden photo only while the finger stays down. Two users are
 * registered and befriended on the server. The sender's upload is posted directly, as the sending
 * app would send it, while the recipient logs in and opens the thread through the UI. The test
 * waits for the cover and the downloaded hidden file, then presses the cover. It checks the hidden
 * image by view state and by a screenshot's centre pixel, then lifts the finger and checks that
 * the overlay is gone. The two photos are solid colours, so one pixel tells them apart.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.bridanor.bridanor.Activities.MessageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tgio.rncryptor.RNCryptorNative;

/** Job 23: a camouflaged photo from a friend is uncovered by holding it in the conversation. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UncoverTest {

    /**
     * A new driver is created before each test and stopped after it, so no users or messages carry
     * over between tests.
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
    public void holdingACamouflagedPhotoShowsTheHiddenPhotoUntilReleased() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        JSONObject bob = app.register("bob", "secret12");
        ConversationTest.befriend(ann, bob);
        app.logIn("bob", "secret12");
        // The cover is orange (240, 140, 20) and the hidden photo blue (30, 90, 200). The
        // centre-pixel check further down depends on these two colours.
        int messageId = sendCamouflagedPhoto(ann, bob, jpeg(Color.rgb(240, 140, 20)), jpeg(Color.rgb(30, 90, 200)));

        MessageActivity chat = (MessageActivity) app.openThread("ann");
        ImageView photo = chat.findViewById(R.id.userMessageImageView);
        // The hidden photo's downloaded file sits in a per-group folder under the app's files dir.
        // Pressing before it has bytes could give an empty overlay, so the wait below also
        // requires a non-zero length.
        File hidden = new File(chat.getFilesDir(), "message-" + chat.getGroupId() + "/" + MessageActivity.getMediaFileName(messageId));
        assertTrue(app.waitFor(() -> photo.isShown() && photo.getDrawable() != null && hidden.length() > 0));

        app.screenshot(new File("target/uncover-cover.png"));
        // The returned event stands for the finger still held down. It must be passed to lift
        // later to release the same pointer.
        MotionEvent finger = app.press(photo);
        View root = chat.getWindow().getDecorView();
        // A fade-in in progress does not count as uncovered. The hidden image must be attached,
        // shown and drawn, and its parent's alpha must be exactly 1.
        BooleanSupplier uncovered = () -> {
            ImageView shown = root.findViewById(R.id.uncoverViewHiddenImage);
            return shown != null && shown.isShown() && shown.getDrawable() != null && ((View) shown.getParent()).getAlpha() == 1f;
        };
        assertTrue(app.waitFor(uncovered));
        // Held a second on, with the list's animations run, the hidden photo still shows.
        assertFalse(app.waitFor(() -> !uncovered.getAsBoolean(), 2));
        byte[] png = Files.readAllBytes(app.screenshot(new File("target/uncover.png")).toPath());
        Bitmap screen = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The blue hidden photo passes (blue 200 > 150, red 30 < 80), but the orange cover fails
        // on red 240. The screenshot therefore proves that the hidden photo is what is drawn at
        // the centre.
        int centre = screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
        assertTrue(Color.blue(centre) > 150 && Color.red(centre) < 80);

        app.lift(finger);
        // The check is for the view leaving the window's tree, not just being hidden, so releasing
        // must remove the overlay.
        assertTrue(app.waitFor(() -> root.findViewById(R.id.uncoverViewHiddenImage) == null));
    }

    /**
     * Builds a 300 x 200 solid-colour JPEG at quality 90. The size matches the cWidth and cHeight
     * sent with the message.
     */
    private static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Sends as the sender's app does: cover and hidden photo encrypted with the message password, wrapped per device. */
    private static int sendCamouflagedPhoto(JSONObject from, JSONObject to, byte[] cover, byte[] hidden) throws Exception {
        String username = from.getString("username"), secret = from.getString("secret");
        // The same fresh 32-character password encrypts both files and is also what goes into the
        // message body.
        String password = CryptoUtils.randomString(32);
        // The text is empty, so the message body carries only the password wrapped for the
        // devices.
        JSONArray wrapped = ConversationTest.wrapped(from, to, "", password);
        // A LinkedHashMap keeps cover ahead of hidden in the multipart upload.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("cover", new RNCryptorNative().encryptBytesNoBase64(cover, password));
        files.put("hidden", new RNCryptorNative().encryptBytesNoBase64(hidden, password));
        JSONObject answer = new JSONObject(AppDriver.post("sendmessage", files, "username", username, "password", secret,
                "recipientIds", "[" + to.getInt("id") + "]", "message", wrapped.toString(), "views_allowed", "0", "time_allowed", "0",
                "textMode", "0", "regular_image", "0", "cWidth", "300", "cHeight", "200"));
        // The server's details.messageId is what the test uses to work out the hidden photo's
        // media file name.
        return answer.getJSONObject("details").getInt("messageId");
    }
}
