/*
 * Checks photo messages end to end. A photo is taken through the app's camera screen by answering
 * the platform capture request with a generated picture. It can be given a cover, a view limit and
 * hidden text, then sent from a conversation or from the home camera through the friends picker.
 * The receiver's RSA key pair is made in the test and registered with the server, so the test can
 * unwrap each message password and decrypt the uploaded media to compare pixels exactly. The first
 * test also holds the photo twice in the receiver's conversation and expects it gone once both
 * allowed views are used.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import net.bridanor.bridanor.Activities.CameraActivity;
import net.bridanor.bridanor.Activities.FriendsActivity;
import net.bridanor.bridanor.Activities.MessageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.function.BooleanSupplier;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 18: a photo taken on the conversation's camera screen, with a cover and a view limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoMessageTest {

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
    public void aPhotoWithACoverAndTwoViewsReachesTheFriendDecryptsAndGoesAfterTwoHolds() throws Exception {
        // The test keeps bob's private key so it can open the RSA-wrapped message password the app
        // sends him.
        KeyPair bobKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        JSONObject bob = registerKeyed("bob", bobKey);
        JSONObject ann = app.register("ann", "secret12");
        ConversationTest.befriend(ann, bob);
        app.logIn("bob", "secret12");
        app.logIn("ann", "secret12");
        // A message from bob gives ann a thread with him to open.
        ConversationTest.send(bob, ann, "hi ann", "0", "0");
        assertTrue(app.openThread("bob") instanceof MessageActivity);

        // The conversation's camera button opens the camera screen; the photo is red with a blue
        // diagonal and a transparent corner pixel, as built by picture.
        Bitmap photo = takePhoto(R.id.messageUserCamraflage, Color.rgb(200, 40, 40));
        CameraActivity camera = (CameraActivity) app.current();
        app.tap(R.id.cameraCoverButton);
        Bitmap cover = picture(Color.rgb(40, 160, 60));
        // The cover is written into the camera screen's cache directory and returned through the
        // FileProvider authority as the answer to the external request the cover button made.
        File coverFile = new File(camera.getCacheDir(), "beach.png");
        try (OutputStream out = new FileOutputStream(coverFile)) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.answerExternal(new Intent().setData(FileProvider.getUriForFile(camera, "net.bridanor.bridanor.fileprovider", coverFile)));
        app.type(R.id.cameraLimitInput, "2");
        app.type(R.id.cameraHiddenText, "only for bob");
        app.screenshot(new File("target/camera-photo-cover.png"));
        // Sending finishes the camera screen, and returnToCaller brings back the conversation
        // beneath it.
        assertTrue(app.tap(R.id.cameraSendButton).isFinishing());
        assertTrue(app.returnToCaller() instanceof MessageActivity);

        // A one-element array lets the polling lambda hand back the message it found.
        JSONObject[] sent = new JSONObject[1];
        // Polls the server until a message from ann to bob with hidden_photo set to 1 appears.
        assertTrue(app.waitFor(() -> (sent[0] = photoFor(bob, ann)) != null));
        assertEquals(2, sent[0].getInt("views_allowed"));
        // The key field holds the message password RSA-encrypted to bob's public key; whether
        // padding equals "1" becomes the boolean that decryptRsaBase64 takes.
        String password = CryptoUtils.decryptRsaBase64(sent[0].getString("key"), bobKey.getPrivate(), "1".equals(sent[0].getString("padding")));
        // Part h carries the photo and part c the cover, both encrypted with that password; an
        // exact pixel match relies on picture's transparent pixel keeping them lossless.
        assertSamePixels(photo, media(bob, sent[0].getInt("id"), "h", password));
        assertSamePixels(cover, media(bob, sent[0].getInt("id"), "c", password));
        RecyclerView list = app.current().findViewById(R.id.messageUserMessages);
        // Two items are expected: bob's earlier text and the photo.
        assertTrue(app.waitFor(() -> list.getAdapter().getItemCount() == 2));
        assertTrue(app.waitFor(() -> shows(list, R.id.userMessageImageView)));
        app.screenshot(new File("target/conversation-photo.png"));

        app.back();
        app.logIn("bob", "secret12");
        MessageActivity chat = (MessageActivity) app.openThread("ann");
        RecyclerView received = chat.findViewById(R.id.messageUserMessages);
        View root = chat.getWindow().getDecorView();
        // This is where the app stores this message's media, under the directory for its group; a
        // non-empty file shows the download finished before the first hold.
        File hidden = new File(chat.getFilesDir(), "message-" + chat.getGroupId() + "/" + MessageActivity.getMediaFileName(sent[0].getInt("id")));
        assertTrue(app.waitFor(() -> shows(received, R.id.userMessageImageView) && hidden.length() > 0));
        int photoId = sent[0].getInt("id");
        // The photo counts as uncovered only while the hidden-image view exists and the hidden
        // text is among the visible texts.
        BooleanSupplier uncovered = () -> root.findViewById(R.id.uncoverViewHiddenImage) != null && AppDriver.texts(root).contains("only for bob");
        // Each allowed view is one press and lift; after the first lift the server must count 1
        // view, and after the second, 2.
        for (int view = 1; view <= 2; view++) {
            // press starts a touch on the first shown image row and returns the event, so lift can
            // end that same touch.
            MotionEvent finger = app.press(shown(received, R.id.userMessageImageView));
            assertTrue(app.waitFor(uncovered));
            // Held a second on, with the list's animations run, the photo and its text still show.
            assertFalse(app.waitFor(() -> !uncovered.getAsBoolean(), 2));
            app.screenshot(new File("target/photo-held-" + view + ".png"));
            app.lift(finger);
            assertTrue(app.waitFor(() -> root.findViewById(R.id.uncoverViewHiddenImage) == null));
            // This copy exists only because the lambda needs an effectively final value.
            int counted = view;
            assertTrue(app.waitFor(() -> VideoMessageTest.views(ann, bob, photoId) == counted));
        }
        // With both views used, the photo must leave the list and the server must stop returning
        // it.
        assertTrue(app.waitFor(() -> !shows(received, R.id.userMessageImageView)));
        assertEquals(null, photoFor(bob, ann));
    }

    @Test
    public void aPhotoFromTheHomeCameraGoesThroughTheFriendsPickerToTheChosenFriend() throws Exception {
        KeyPair bobKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        JSONObject bob = registerKeyed("bob", bobKey);
        JSONObject ann = app.register("ann", "secret12");
        ConversationTest.befriend(ann, bob);
        app.logIn("ann", "secret12");

        // Two rounds, red then green, check that the second photo replaces the first in the
        // preview and that both arrive in order.
        for (int sent = 1; sent <= 2; sent++) {
            Bitmap photo = takePhoto(R.id.bottomToolbarCamera, sent == 1 ? Color.rgb(200, 40, 40) : Color.rgb(40, 160, 60));
            CameraActivity camera = (CameraActivity) app.current();
            // Each photo goes to the same file; the screen shows the one just taken.
            View shot = camera.findViewById(R.id.cameraImagePreview);
            // (32, 24) is the middle of the 64×48 picture and lies off the blue diagonal, which at
            // x = 32 sits at y = 32, so it samples the base colour the preview must show.
            assertTrue(app.waitFor(() -> middle(shot) == photo.getPixel(32, 24)));
            app.type(R.id.cameraHiddenText, "from home " + sent);
            // From the home camera, sending opens the friends picker instead of a conversation.
            assertTrue(app.tap(R.id.cameraSendButton) instanceof FriendsActivity);
            assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "bob")));
            ((View) app.current().findViewById(R.id.friendDisplayName).getParent()).findViewById(R.id.friendSendMessage).performClick();
            app.screenshot(new File("target/camera-friends-picker.png"));

            // Confirming the picker opens the conversation, with the photo waiting in a preview
            // until sent.
            MessageActivity chat = (MessageActivity) app.tap(R.id.friendsSendMessage);
            View preview = chat.findViewById(R.id.messageUserCamraflagePreview);
            assertTrue(app.waitFor(() -> preview.isShown()));
            app.screenshot(new File("target/camera-conversation-preview.png"));
            app.tap(R.id.messageUserCamraflageSend);
            int count = sent;
            // The server must hold count messages from ann to bob, and the camera screen must be
            // finishing.
            assertTrue(app.waitFor(() -> ConversationTest.messagesFor(bob, ann).length() == count && camera.isFinishing()));
            RecyclerView list = chat.findViewById(R.id.messageUserMessages);
            // The preview must close, and the row at index count, the last of count + 1, must show
            // the new photo.
            assertTrue(app.waitFor(() -> !preview.isShown() && list.getChildCount() == count + 1 && shows(list.getChildAt(count), R.id.userMessageImageView)));
            assertFalse(ShadowToast.showedToast(chat.getString(R.string.error_sending_message)));
            app.screenshot(new File("target/camera-conversation-sent-" + sent + ".png"));
            JSONObject got = ConversationTest.messagesFor(bob, ann).getJSONObject(sent - 1);
            String password = CryptoUtils.decryptRsaBase64(got.getString("key"), bobKey.getPrivate(), "1".equals(got.getString("padding")));
            // Without a cover, the photo itself goes up as part c, and the hidden text becomes the
            // message data encrypted with the same password.
            assertSamePixels(photo, media(bob, got.getInt("id"), "c", password));
            assertEquals("from home " + sent, CryptoUtils.decryptString(got.getString("data"), password));
            app.back(); // to the friends picker, which stays beneath the conversation
            app.back();
        }
    }

    /** Opens the camera screen with the button and answers the platform camera with a photo of that colour, which it returns. */
    private Bitmap takePhoto(int button, int colour) throws Exception {
        // Camera permission is granted before the tap so the app can go on to launch the capture
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity camera = app.tap(button);
        // The app must ask for ACTION_IMAGE_CAPTURE; the picture is written to the Uri it passed
        // in EXTRA_OUTPUT before an empty result answers the request.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.external().getAction());
        Bitmap photo = picture(colour);
        try (OutputStream out = camera.getContentResolver().openOutputStream((Uri) app.external().getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.answerExternal(new Intent());
        return photo;
    }

    /** Registers a user whose device key the test holds, so the test can open what the app sends it. */
    private static JSONObject registerKeyed(String username, KeyPair key) throws Exception {
        // The public key goes up as PEM with unwrapped Base64 of its encoded bytes, and usePadding
        // is 1; the details object carries the username and secret the other helpers post with.
        return ConversationTest.post("register", "username", username, "password", "secret12", "usePadding", "1",
                "pem", "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(key.getPublic().getEncoded(), Base64.NO_WRAP)
                        + "\n-----END PUBLIC KEY-----").getJSONObject("details");
    }

    /** The colour the view draws in its middle. */
    private static int middle(View view) {
        // Math.max(1, …) keeps createBitmap from throwing on a view not yet laid out, whose width
        // or height is 0.
        Bitmap drawn = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
    }

    /** Whether the row shows an image in the view with this id. */
    static boolean shows(View row, int id) {
        android.widget.ImageView image = row.findViewById(id);
        return image != null && image.isShown() && image.getDrawable() != null;
    }

    /** Whether some row of the list shows an image in the view with this id. */
    static boolean shows(RecyclerView list, int id) {
        return shown(list, id) != null;
    }

    /** The first row's image in the view with this id that shows, or null. */
    static View shown(RecyclerView list, int id) {
        // Only attached child rows are searched, so a row outside the laid-out part of the list is
        // not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.ImageView image = list.getChildAt(i).findViewById(id);
            if (image != null && image.isShown() && image.getDrawable() != null) {
                return image;
            }
        }
        return null;
    }

    /** A small picture with one transparent pixel, so the app sends it losslessly (as PNG). */
    private static Bitmap picture(int color) {
        // The picture is 64×48 in the given colour, with a blue pixel at (x, x % 48) for each x;
        // for example, x = 50 marks (50, 2).
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        for (int x = 0; x < 64; x++) {
            bitmap.setPixel(x, x % 48, Color.BLUE);
        }
        // Clearing (0, 0) after the diagonal matters, since the loop's first pixel is also (0, 0)
        // and would otherwise overwrite it.
        bitmap.setPixel(0, 0, Color.TRANSPARENT);
        return bitmap;
    }

    /**
     * Returns the first message from "from" to user with hidden_photo equal to 1, or null; optInt
     * gives 0 when the field is absent. Checked exceptions become IllegalStateException so the
     * helper can run inside waitFor lambdas.
     */
    private static JSONObject photoFor(JSONObject user, JSONObject from) {
        try {
            JSONArray messages = ConversationTest.messagesFor(user, from);
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).optInt("hidden_photo") == 1) {
                    return messages.getJSONObject(i);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bitmap media(JSONObject user, int messageId, String part, String password) throws Exception {
        // Fetches part h or c of a message's media while signed in as the user, then decrypts it
        // with JNCryptor using the message password.
        byte[] encrypted = AppDriver.postForBytes(null, "messages/camraflage/" + messageId + "-" + part + ".jpg",
                "username", user.getString("username"), "password", user.getString("secret"));
        byte[] plain = new AES256JNCryptor().decryptData(encrypted, password.toCharArray());
        return BitmapFactory.decodeByteArray(plain, 0, plain.length);
    }

    private static void assertSamePixels(Bitmap expected, Bitmap actual) {
        // Both bitmaps are read row by row with their own width as stride; a size mismatch fails
        // too, because the arrays' lengths then differ.
        int[] want = new int[expected.getWidth() * expected.getHeight()];
        int[] got = new int[actual.getWidth() * actual.getHeight()];
        expected.getPixels(want, 0, expected.getWidth(), 0, 0, expected.getWidth(), expected.getHeight());
        actual.getPixels(got, 0, actual.getWidth(), 0, 0, actual.getWidth(), actual.getHeight());
        assertArrayEquals(want, got);
    }
}
