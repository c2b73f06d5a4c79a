/*
 * Checks group details reached from an inbox thread, and that the thread keeps its last chosen
 * time limit. bob sends a group text to ann and carl with direct server posts, wrapping the text
 * for every device key as the app does. ann, logged in through the app, slides the limit, replies,
 * and opens group details to find bob and carl listed. There she adds dave, has a mistyped name
 * refused, and returns to the thread. The thread must still show the 45-second limit, and her next
 * reply must reach dave through the same group.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import net.bridanor.bridanor.Activities.GroupDetailsActivity;
import net.bridanor.bridanor.Activities.MessageActivity;

import java.io.File;
import java.security.KeyPairGenerator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Job 21: Group details of a group conversation reached from the inbox; job 17: the thread remembers its last limit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GroupDetailsTest {

    /**
     * Replaced before each test and stopped after it.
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
    public void groupDetailsListTheMembersRejectAMistypedNameAndAddAFriendToTheSameGroup() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        // These users are registered with public keys, so the server has devices to deliver to;
        // ann is registered through the app.
        JSONObject bob = keyed("bob"), carl = keyed("carl"), dave = keyed("dave");
        ConversationTest.befriend(ann, bob);
        ConversationTest.befriend(ann, carl);
        ConversationTest.befriend(ann, dave);
        // bob must also be carl's friend to address both of them in one group.
        ConversationTest.befriend(bob, carl);
        app.logIn("ann", "secret12");
        // Recipient ids are a JSON array string; the returned group id is used later to read each
        // member's messages.
        int groupId = send(bob, "[" + ann.getInt("id") + "," + carl.getInt("id") + "]", "hi group");
        // ann's inbox names the thread after its other members.
        assertTrue(app.openThread("bob, carl") instanceof MessageActivity);

        // Slider position 5 is expected, per the assertion below, to send a time_allowed of 45.
        MessageDetailsTest.slide(app.current().findViewById(R.id.messageUserComposeSeekBar), 5);
        app.type(R.id.messageUserReply, "lunch at noon");
        app.tap(R.id.messageUserSend);
        // carl then holds two messages, bob's text and ann's reply.
        assertTrue(app.waitFor(() -> messages(carl, groupId).length() == 2));
        assertEquals(45, messages(carl, groupId).getJSONObject(1).getInt("time_allowed"));

        MessageActivity thread = (MessageActivity) app.current();
        assertTrue(app.tap(R.id.navBarGroupMessageButton) instanceof GroupDetailsActivity);
        // The thread is paused by hand, as it would be when details cover it on a device, before
        // its limit is checked again on return.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(thread);
        assertTrue(app.visibleTexts().contains("bob") && app.visibleTexts().contains("carl"));
        app.tap(R.id.groupDetailsAddButton);
        DatContactsCompletionView to = app.current().findViewById(R.id.groupDetailsSearchView);
        to.append("dave");
        // Waits until the completion list offers exactly one match for "dave" before confirming
        // it.
        assertTrue(app.waitFor(() -> to.getAdapter() != null && to.getAdapter().getCount() == 1));
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("dave")));
        // "dvae" matches no friend, so confirming it shows an "Invalid user" toast instead of
        // adding anyone.
        to.append("dvae");
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(app.waitFor(() -> "Invalid user".equals(ShadowToast.getTextOfLatestToast())));
        app.screenshot(new File("target/group-details.png"));

        assertTrue(app.tap(R.id.bridaNorToolbarRightButton) instanceof MessageActivity);
        String limit = ((TextView) app.current().findViewById(R.id.messageUserComposeSecurityViewText)).getText().toString();
        // The limit label shows the formatted duration with its spaces turned into line breaks.
        assertEquals(TimeSlider.formatDuration(45, true).replace(" ", "\n"), limit);
        app.screenshot(new File("target/group-thread.png"));
        // Both the limit label and the group button must be drawn whole.
        assertTrue(AppDriver.whole(app.current().findViewById(R.id.messageUserComposeSecurityViewText))
                && AppDriver.whole(app.current().findViewById(R.id.navBarGroupMessageButton)));
        app.type(R.id.messageUserReply, "welcome dave");
        app.tap(R.id.messageUserSend);
        // dave joined after the first two messages, so only this reply reaches him.
        assertTrue(app.waitFor(() -> messages(dave, groupId).length() == 1));
    }

    /** Registers a user whose device has a public key, so messages can reach it. */
    private static JSONObject keyed(String username) throws Exception {
        // Each call makes a fresh RSA key pair and registers only its public half, as Base64
        // inside PEM markers; the private half is kept nowhere, so the test can count these users'
        // messages but not read them.
        return ConversationTest.post("register", "username", username, "password", "secret12", "usePadding", "1",
                "pem", "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(KeyPairGenerator.getInstance("RSA")
                        .generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP) + "\n-----END PUBLIC KEY-----").getJSONObject("details");
    }

    /** Sends a text as the given user to several recipients, wrapped for each keyed device as the app does; returns the group. */
    private static int send(JSONObject from, String recipientIds, String text) throws Exception {
        // One random 32-character password encrypts the text; that same password is then sealed
        // with each device's public key, with padding on.
        String username = from.getString("username"), secret = from.getString("secret"), password = CryptoUtils.randomString(32);
        // The server answers with one entry per recipient, each listing its devices with an id and
        // a PEM key.
        JSONArray users = new JSONArray(AppDriver.post("publicKey", "username", username, "password", secret, "recipientIds", recipientIds));
        JSONArray wrapped = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONArray devices = users.getJSONObject(i).getJSONArray("device");
            for (int d = 0; d < devices.length(); d++) {
                JSONObject device = devices.getJSONObject(d);
                wrapped.put(new JSONObject().put("deviceId", device.getInt("id")).put("padding", 1).put("message", CryptoUtils.encryptString(text, password))
                        .put("key", CryptoUtils.encryptWithPublicKey(password, CryptoUtils.parsePublicKey(device.getString("pem")), true)));
            }
        }
        // Sends the wrapped copies with no view or time limit and text mode 0, and returns the
        // group id the server assigns.
        return ConversationTest.post("sendmessage", "username", username, "password", secret, "recipientIds", recipientIds,
                "message", wrapped.toString(), "views_allowed", "0", "time_allowed", "0", "textMode", "0").getJSONObject("details").getInt("gid");
    }

    private static JSONArray messages(JSONObject user, int groupId) {
        // Checked exceptions are rethrown unchecked so this can be called inside waitFor's
        // lambdas.
        try {
            return ConversationTest.post("getmessageLazy", "username", user.getString("username"), "password", user.getString("secret"),
                    "groupId", "" + groupId).getJSONArray("messages");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
