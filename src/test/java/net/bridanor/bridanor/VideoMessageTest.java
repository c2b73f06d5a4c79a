/*
 * Checks that a received video, encrypted in blocks, plays when its cover is held, and that Close
 * and Back each remove the player so no further views are counted. The sender's side is built by
 * hand. mp4 assembles a small MP4 from boxes. sendVideo encrypts it and a cover frame and posts
 * them with the block size, moov offset and length. views asks the server, as the sender, how
 * often the recipient has viewed a message. View counts serve as the signal that playback started
 * or repeated, and players counts media views in the window. The two messages differ only in views
 * allowed: 0 and 3.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.MessageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import tgio.rncryptor.RNCryptorNative;

/**
 * Job 44: a received video message, encrypted in blocks, is decrypted and played when held; Close and Back take
 * its player off the screen and stop its replays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoMessageTest {

    /**
     * A new driver is created before each test and stopped after it.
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
    public void aReceivedBlockEncryptedVideoDecryptsAndPlaysWhenHeld() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        JSONObject bob = app.register("bob", "secret12");
        ConversationTest.befriend(ann, bob);
        app.logIn("bob", "secret12");
        byte[] video = mp4();
        // Both messages carry the same video bytes; only viewsAllowed differs.
        int messageId = sendVideo(ann, bob, video, 0);
        int limitedId = sendVideo(ann, bob, video, 3);
        MessageActivity conversation = (MessageActivity) app.openThread("ann");
        RecyclerView list = conversation.findViewById(R.id.messageUserMessages);
        // Both covers must be drawn before pressing, because covers returns only attached, shown
        // covers that have a drawable.
        assertTrue(app.waitFor(() -> covers(list).size() == 2));
        app.screenshot(new File("target/conversation-video.png"));

        // Index 0 is the first message sent (viewsAllowed 0), because covers walks the list's
        // children from top to bottom.
        MotionEvent finger = app.press(covers(list).get(0));
        // The player gets ready only with the video decrypted, and then counts a view, which the sender sees.
        assertTrue(app.waitFor(() -> views(ann, bob, messageId) == 1));
        app.screenshot(new File("target/video-playing.png"));

        // Close, tapped where it shows by a second finger, takes the player off and stops its replays (each would count a view).
        app.tapWhileHeld(conversation.findViewById(R.id.videoViewCloseButton));
        // Checked straight after the tap with no wait, so Close must remove the player at once.
        assertEquals(0, players(conversation.getWindow().getDecorView()));
        app.lift(finger);
        app.screenshot(new File("target/conversation-after-close.png"));
        // No second view may appear within the wait window. A replay left running would raise the
        // count to 2 and make this fail.
        assertFalse(app.waitFor(() -> views(ann, bob, messageId) > 1, 10));

        // The 3-view video opens one player; Back takes it off after one view, and Back again leaves the conversation.
        finger = app.press(covers(list).get(1));
        assertTrue(app.waitFor(() -> views(ann, bob, limitedId) == 1));
        assertEquals(1, players(conversation.getWindow().getDecorView()));
        app.back();
        assertEquals(0, players(conversation.getWindow().getDecorView()));
        app.lift(finger);
        assertFalse(app.waitFor(() -> views(ann, bob, limitedId) > 1, 10));
        // The second Back, with no player left, finishes the conversation and returns to the main
        // screen.
        assertTrue(app.back() instanceof MainActivity);
    }

    /** The covers of the conversation's video messages that show, oldest first. */
    private static List<View> covers(RecyclerView list) {
        // Only children the RecyclerView currently has attached are searched. A message scrolled
        // off and recycled is not found.
        List<View> covers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.ImageView cover = list.getChildAt(i).findViewById(R.id.userMessageImageView);
            if (cover != null && cover.isShown() && cover.getDrawable() != null) {
                covers.add(cover);
            }
        }
        return covers;
    }

    /** How many video players the window holds. */
    private static int players(View view) {
        // A BaseMediaView counts as one and its own children are not searched. Any other group
        // adds up its children's counts.
        if (view instanceof BaseMediaView) {
            return 1;
        }
        int players = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                players += players(((ViewGroup) view).getChildAt(i));
            }
        }
        return players;
    }

    /** Sends what a sender's app sends for a video: an encrypted cover, the video encrypted in blocks, and its details. */
    private static int sendVideo(JSONObject from, JSONObject to, byte[] video, int viewsAllowed) throws Exception {
        // The same 85-character password encrypts the cover (AES256JNCryptor) and the video
        // (RNCryptorNative), and is then wrapped into the message body.
        String password = CryptoUtils.randomString(85);
        // A 64 x 48 blue frame as the cover. Its size is what cWidth and cHeight report.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(30, 90, 200));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // encryptFileWithBlock works on file paths, so the video goes through temp files on the
        // way to the upload bytes.
        File plain = File.createTempFile("video", ".mp4");
        File encrypted = File.createTempFile("video", ".enc");
        Files.write(plain.toPath(), video);
        // The block size comes from the app's own CryptoUtils and is also sent in videoDetails, so
        // the receiver can decrypt block by block.
        int blockSize = CryptoUtils.videoBlockSize;
        new RNCryptorNative().encryptFileWithBlock(plain.getPath(), password, blockSize, encrypted.getPath());
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("cover", new AES256JNCryptor().encryptData(jpeg.toByteArray(), password.toCharArray()));
        files.put("hidden", Files.readAllBytes(encrypted.toPath()));
        // The moov offset decodes the bytes as ISO-8859-1, so each byte becomes one char and
        // indexOf gives a byte offset. Subtracting 4 steps back from the type to the box's size
        // field. For mp4(): ftyp is 20 bytes and mdat 40, so "moov" is found at 64 and the
        // position sent is 60.
        String answer = AppDriver.post("sendmessage", files, "username", from.getString("username"), "password", from.getString("secret"),
                "recipientIds", "[" + to.getInt("id") + "]", "message", ConversationTest.wrapped(from, to, "", password).toString(),
                "views_allowed", "" + viewsAllowed, "time_allowed", "0", "cWidth", "64", "cHeight", "48", "videoDetails[type]", "1",
                "videoDetails[blockSize]", "" + blockSize,
                "videoDetails[moovPosition]", "" + (new String(video, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf("moov") - 4),
                "videoDetails[videoSize]", "" + video.length);
        return new JSONObject(answer).getJSONObject("details").getInt("messageId");
    }

    /** The views the recipient has made of the message, as its sender sees them. */
    static long views(JSONObject sender, JSONObject recipient, int messageId) {
        // Checked exceptions are rethrown unchecked so this can be called inside waitFor lambdas.
        // It reads the first entry of the views array for the one message asked about.
        try {
            return ConversationTest.post("getmessageLazy", "username", sender.getString("username"), "password", sender.getString("secret"),
                    "userIds", "[" + recipient.getInt("id") + "]", "messageIdsJson", "[" + messageId + "]")
                    .getJSONArray("views").getJSONObject(0).getLong("views");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A two-second MP4 with one sound sample: file type, media data, and a movie box describing one track. */
    private static byte[] mp4() {
        // Major brand isom, minor version 0x200, and isom again as the one compatible brand: 8 +
        // 12 = 20 bytes.
        byte[] ftyp = box("ftyp", ascii("isom"), ints(0x200), ascii("isom"));
        // 32 zero bytes are the one audio sample's data. With the header the box is 40 bytes.
        byte[] mdat = box("mdat", new byte[32]);
        // The identity transform: 0x10000 is 1.0 in 16.16 fixed point and 0x40000000 is 1.0 in
        // 2.30.
        byte[] matrix = ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
        // Version and flags 0, creation and modification times 0, timescale 1000, duration 2000 (2
        // s) and rate 1.0. Then volume 1.0, 10 reserved bytes, the matrix, 24 pre-defined bytes
        // and next track ID 2.
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 2000, 0x10000), new byte[]{1, 0}, new byte[10], matrix, new byte[24], ints(2));
        // Flags 7 (enabled, in movie, in preview), track ID 1 and duration 2000 in the movie's
        // timescale. Then layer 0, alternate group 0, volume 1.0, and width and height 0, as for a
        // sound track.
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, 2000, 0, 0), new byte[]{0, 0, 0, 0, 1, 0, 0, 0}, matrix, ints(0, 0));
        // Timescale 8000 and duration 16000 give the same 2 seconds as the movie header.
        byte[] mdhd = box("mdhd", ints(0, 0, 0, 8000, 16000, 0));
        // Handler type soun, then 12 reserved bytes and a 1-byte empty name.
        byte[] hdlr = box("hdlr", ints(0, 0), ascii("soun"), new byte[13]);
        // Audio sample entry with 6 reserved bytes, data reference index 1 and 8 reserved bytes.
        // Then 1 channel, 16-bit samples, 4 zero bytes, and a sample rate of 8000 in 16.16 fixed
        // point.
        byte[] samr = box("samr", new byte[6], new byte[]{0, 1}, new byte[8], new byte[]{0, 1, 0, 16}, ints(0, 8000 << 16));
        // One sample lasting 16000 ticks (2 s at 8000) in one chunk, 32 bytes long. The chunk
        // offset ftyp.length + 8 = 28 skips mdat's 8-byte header to reach its 32 zero bytes.
        byte[] stbl = box("stbl", box("stsd", ints(0, 1), samr), box("stts", ints(0, 1, 1, 16000)), box("stsc", ints(0, 1, 1, 1, 1)),
                box("stsz", ints(0, 32, 1)), box("stco", ints(0, 1, ftyp.length + 8)));
        byte[] moov = box("moov", mvhd, box("trak", tkhd, box("mdia", mdhd, hdlr, box("minf", stbl))));
        // moov comes after mdat, so it sits at offset 60 rather than at the start. The stco offset
        // and the moovPosition sent both rely on this order.
        return ByteBuffer.allocate(ftyp.length + mdat.length + moov.length).put(ftyp).put(mdat).put(moov).array();
    }

    private static byte[] box(String type, byte[]... parts) {
        // The 8 counted here are the size and type fields. The type must be 4 ASCII characters for
        // the header to be that long.
        int size = 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteBuffer box = ByteBuffer.allocate(size).putInt(size).put(ascii(type));
        for (byte[] part : parts) {
            box.put(part);
        }
        return box.array();
    }

    private static byte[] ints(int... values) {
        // ByteBuffer writes big-endian by default, which is the byte order MP4 fields use.
        ByteBuffer out = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            out.putInt(value);
        }
        return out.array();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}
