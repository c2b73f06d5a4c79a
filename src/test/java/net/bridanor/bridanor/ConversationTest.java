/*
 * Ann sends a text from the app's conversation screen to Bob, who exists only as HTTP calls: a
 * keyed device registered with his RSA public key and padding on, plus a second login without a
 * key. The test checks that the message unwraps with Bob's private key and decrypts to the text.
 * It also checks that the keyless login receives nothing. The static helpers befriend users, send
 * wrapped messages as the app would, fetch messages and post forms. Other tests reuse them.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import net.bridanor.bridanor.Activities.MessageActivity;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The conversation screen: sending a text; the helpers act for the other party through the stand-in server's HTTP API. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationTest {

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
    public void aTextSentToAFriendReachesOnlyTheFriendsKeyedDeviceAndDecrypts() throws Exception {
        KeyPair bobKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // usePadding 1 marks Bob's device as using padding, which the message's padding field
        // later reports.
        JSONObject bob = post("register", "username", "bob", "password", "secret12", "usePadding", "1",
                "pem", "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(bobKey.getPublic().getEncoded(), Base64.NO_WRAP)
                        + "\n-----END PUBLIC KEY-----").getJSONObject("details");
        JSONObject ann = app.register("ann", "secret12");
        befriend(ann, bob);
        // A second login with no key gives Bob a keyless session, which should receive none of the
        // copies.
        JSONObject bobKeyless = post("login", "username", "bob", "password", "secret12").getJSONObject("details");

        app.logIn("ann", "secret12");
        // Bob writes first, so Ann has a thread with Bob to open.
        send(bob, ann, "hello ann", "0", "0");
        assertTrue(app.openThread("bob") instanceof MessageActivity);
        app.type(R.id.messageUserReply, "hello bob");
        app.tap(R.id.messageUserSend);

        JSONObject[] got = new JSONObject[1];
        // A one-slot array holds the match, because the lambda cannot assign a local; the wait
        // ends when a message from ann appears.
        assertTrue(app.waitFor(() -> (got[0] = lastFrom(messagesFor(bob, ann), "ann")) != null));
        JSONObject message = got[0];
        // The message's padding field decides how the RSA-wrapped password is decrypted, and that
        // password then decrypts the data.
        String password = CryptoUtils.decryptRsaBase64(message.getString("key"), bobKey.getPrivate(), "1".equals(message.getString("padding")));
        assertEquals("hello bob", CryptoUtils.decryptString(message.getString("data"), password));
        assertEquals(0, messagesFor(bobKeyless, ann).length());
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("hello bob")));
        app.screenshot(new File("target/conversation-sent.png"));
        // The toolbar's call button must be drawn whole, not clipped.
        assertTrue(AppDriver.whole(app.current().findViewById(R.id.toolbarCallButton)));
    }

    static void befriend(JSONObject a, JSONObject b) throws Exception {
        // Each user sends addFriend for the other, so the friendship is made from both sides.
        post("addFriend", "username", a.getString("username"), "password", a.getString("secret"), "uid", b.getString("id"));
        post("addFriend", "username", b.getString("username"), "password", b.getString("secret"), "uid", a.getString("id"));
    }

    /** Sends as the given user what the app sends: the text encrypted with a random password, wrapped for each keyed device. */
    static int send(JSONObject from, JSONObject to, String text, String viewsAllowed, String textMode) throws Exception {
        // The message is encrypted with a fresh 32-character password; time_allowed is always 0,
        // and the group id from the reply is returned.
        return post("sendmessage", "username", from.getString("username"), "password", from.getString("secret"),
                "recipientIds", "[" + to.getInt("id") + "]", "message", wrapped(from, to, text, CryptoUtils.randomString(32)).toString(),
                "views_allowed", viewsAllowed, "time_allowed", "0", "textMode", textMode).getJSONObject("details").getInt("gid");
    }

    /** The text encrypted with the password, and the password wrapped for each of the recipient's keyed devices. */
    static JSONArray wrapped(JSONObject from, JSONObject to, String text, String password) throws Exception {
        // The server returns one entry per recipient, each with the list of that recipient's
        // devices and their PEM keys.
        JSONArray keys = new JSONArray(AppDriver.post("publicKey", "username", from.getString("username"), "password", from.getString("secret"),
                "recipientIds", "[" + to.getInt("id") + "]"));
        JSONArray wrapped = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            JSONArray devices = keys.getJSONObject(i).getJSONArray("device");
            for (int d = 0; d < devices.length(); d++) {
                JSONObject device = devices.getJSONObject(d);
                // Each device's own usePadding value decides the padding for its copy of the
                // password, stored as 1 or 0.
                boolean padding = device.getInt("usePadding") == 1;
                wrapped.put(new JSONObject().put("deviceId", device.getInt("id")).put("padding", padding ? 1 : 0)
                        .put("key", CryptoUtils.encryptWithPublicKey(password, CryptoUtils.parsePublicKey(device.getString("pem")), padding))
                        .put("message", CryptoUtils.encryptString(text, password)));
            }
        }
        // There is one entry per keyed device, each with its wrapped password and the encrypted
        // text; a recipient with no keyed device gets an empty array.
        return wrapped;
    }

    private static JSONObject lastFrom(JSONArray messages, String username) {
        JSONObject last = null;
        for (int i = 0; i < messages.length(); i++) {
            // Later matches replace earlier ones, so the newest message from that user is
            // returned, or null if there is none.
            if (messages.optJSONObject(i).optString("username").equals(username)) last = messages.optJSONObject(i);
        }
        return last;
    }

    static JSONArray messagesFor(JSONObject user, JSONObject from) {
        try {
            // Fetches the messages that the user's session may read from the given sender.
            return post("getmessageLazy", "username", user.getString("username"), "password", user.getString("secret"),
                    "userIds", "[" + from.getInt("id") + "]").getJSONArray("messages");
        } catch (Exception e) {
            // Failures are rethrown unchecked so the helper can be called inside waitFor lambdas.
            throw new IllegalStateException(e);
        }
    }

    static JSONObject post(String endpoint, String... fields) throws Exception {
        // Parses the server's reply body as a JSON object.
        return new JSONObject(AppDriver.post(endpoint, fields));
    }
}
