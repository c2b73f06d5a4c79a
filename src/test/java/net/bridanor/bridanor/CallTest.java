/*
 * Ann's half of a call runs in the app on the home screen, and Bob's half runs as raw HTTP calls
 * signed with his own secret and a freshly made RSA key. The set-up registers both users,
 * befriends them, logs Ann in and grants the call permissions; the tear-down logs her out again.
 * The calling tests start a call from Bob's row on the Contacts tab and read the call screen's
 * private fields by reflection. The ringing tests first feed Ann's phone the push Bob's call would
 * trigger. Bob follows the server's event streams through a background reader that queues each
 * event, and the tests poll that queue with a timeout.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.bridanor.bridanor.ConversationTest.post;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.twilio.video.ConnectOptions;
import com.twilio.video.Room;
import com.twilio.video.Video;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.bridanor.bridanor.call.IncomingCallActivity;
import net.bridanor.bridanor.call.IncomingCallService;
import net.bridanor.bridanor.call.VideoCallActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Ann, logged in to the app, calls her friend Bob and takes his call. Bob's phone is another
 * process, so his side speaks the server's HTTP API with his own device key and joins the room in
 * the video stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private AppDriver app;
    private Activity home;
    /**
     * Bob's device key; its private half decrypts the room names the server encrypts for him.
     */
    private KeyPair bobKey;
    /**
     * The secrets returned at registration, sent as the password on later API calls.
     */
    private String annSecret, bobSecret;
    private int annId, bobId;

    @Before
    public void friends() throws Exception {
        app = new AppDriver();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        bobKey = generator.generateKeyPair();
        // The public key's X.509 encoding as one unwrapped Base64 line between PEM headers, which
        // registers Bob with a keyed device.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(bobKey.getPublic().getEncoded(), Base64.NO_WRAP)
                + "\n-----END PUBLIC KEY-----";
        // Registered without a usePadding field, so the room names sent to Bob are later decrypted
        // with the padding flag false.
        JSONObject bob = post("register", "username", "bob", "password", "secret12", "pem", pem).getJSONObject("details");
        bobSecret = bob.getString("secret");
        bobId = bob.getInt("id");
        JSONObject ann = app.register("ann", "secret12");
        annSecret = ann.getString("secret");
        annId = ann.getInt("id");
        ConversationTest.befriend(ann, bob);
        // The home activity is kept so that the tear-down can reach its logout item.
        home = app.logIn("ann", "secret12");
        // Camera, microphone, phone state and Bluetooth are granted up front so that the call
        // screens find them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void stop() {
        // Ann logs out through the navigation menu before the driver stops, and settle runs the
        // work that the click queued.
        home.findViewById(R.id.navMenuLogout).performClick();
        app.settle();
        app.stop();
    }

    @Test
    public void bobAcceptsAndBothMeetInTheRoom() throws Exception {
        Activity call = startCall();
        // The call id stays 0 until the server has created the call, so a positive value means
        // that Bob is being rung.
        assertTrue(app.waitFor(() -> (int) field(call, "callId") > 0));
        // Bob accepts over the API; the answer holds the room name encrypted with his RSA key and
        // a token encrypted with that room name.
        JSONObject answer = post("call/accept", "username", "bob", "password", bobSecret, "callId", "" + field(call, "callId"));
        String room = CryptoUtils.rsaDecrypt(Base64.decode(answer.getString("room"), Base64.DEFAULT), bobKey.getPrivate(), false);
        // Ann's call screen joins the room by itself once Bob has accepted; the wait polls until
        // its Room field is set and connected.
        assertTrue(app.waitFor(() -> field(call, "room") != null && ((Room) field(call, "room")).getState() == Room.State.CONNECTED));

        // A dynamic proxy that answers every listener callback with null, so Bob's connection
        // ignores all room events.
        Room.Listener quiet = (Room.Listener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Room.Listener.class}, (p, m, a) -> null);
        // The token is decrypted with the room name as its password, which puts Bob in the same
        // named room as Ann.
        Room bobRoom = Video.connect(call, new ConnectOptions.Builder(CryptoUtils.decryptString(answer.getString("token"), room))
                .roomName(room).build(), quiet);
        assertTrue(app.waitFor(() -> bobRoom.getState() == Room.State.CONNECTED));
        // Each side sees exactly one remote participant, the other caller, which shows that both
        // joined the same room.
        assertEquals(1, bobRoom.getRemoteParticipants().size());
        assertEquals(1, ((Room) field(call, "room")).getRemoteParticipants().size());
    }

    @Test
    public void annAnswersBobsCallFromTheIncomingCallScreen() throws Exception {
        BlockingQueue<JSONObject> bobHears = ringAnn();
        app.tap(R.id.acceptButton);
        // The accept button's response broadcast is addressed to the app's own package.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), lastBroadcast().getPackage());
        // settle returns the activity in front, so the wait ends when the video call screen has
        // replaced the incoming call screen.
        assertTrue(app.waitFor(() -> app.settle() instanceof VideoCallActivity));
        Activity call = app.current();
        JSONObject accepted = bobHears.poll(10, TimeUnit.SECONDS);
        assertEquals("accepted", accepted.getString("command"));
        // The accepted event carries the room name encrypted for Bob's key, decoded the same way
        // as in the outgoing call.
        String room = CryptoUtils.rsaDecrypt(Base64.decode(accepted.getString("room"), Base64.DEFAULT), bobKey.getPrivate(), false);
        assertTrue(app.waitFor(() -> field(call, "room") != null && ((Room) field(call, "room")).getState() == Room.State.CONNECTED));
        // Ann's room name matches the one Bob decrypted, so both were given the same room.
        assertEquals(room, ((Room) field(call, "room")).getName());
    }

    @Test
    public void annDeclinesBobsCallFromTheIncomingCallScreen() throws Exception {
        BlockingQueue<JSONObject> bobHears = ringAnn();
        app.tap(R.id.declineButton);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), lastBroadcast().getPackage());
        // Declining makes Bob's call stream report the command denied; poll gives null after ten
        // seconds without an event.
        assertEquals("denied", bobHears.poll(10, TimeUnit.SECONDS).getString("command"));
    }

    @Test
    public void theIncomingCallScreenOpensWithoutAProfileColour() {
        // Unlike the ringing helper, this intent has no profileInfo extra, and the screen must
        // still create and show the caller's name.
        Intent ringing = new Intent(home, IncomingCallActivity.class).putExtra("displayName", "Bob").putExtra("uid", bobId);
        Activity screen = Robolectric.buildActivity(IncomingCallActivity.class, ringing).create().get();
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.receiverNameTextView)).getText().toString());
    }

    @Test
    public void aNewCallOnTheOpenIncomingCallScreenShowsTheNewCaller() {
        ActivityController<IncomingCallActivity> screen = Robolectric.buildActivity(IncomingCallActivity.class, ringing("Bob", 7)).create();
        // The second ringing reaches the open screen through onNewIntent, and the name must switch
        // from Bob to Carl.
        screen.newIntent(ringing("Carl", 8));
        assertEquals("Carl", ((TextView) screen.get().findViewById(R.id.receiverNameTextView)).getText().toString());
    }

    @Test
    public void cancellingWhileItRingsStopsBobsRinging() throws Exception {
        Activity call = startCall();
        assertTrue(app.waitFor(() -> (int) field(call, "callId") > 0));
        BlockingQueue<JSONObject> bobHears = listen("call/client", "callId", "" + field(call, "callId"));
        // The first event, which carries a timeout field, shows that Bob's stream is open before
        // Ann cancels; otherwise the cancel could be missed.
        assertTrue(bobHears.poll(10, TimeUnit.SECONDS).has("timeout"));
        app.tap(R.id.videoCallOutgoingCancelButton);
        assertEquals("cancelled", bobHears.poll(10, TimeUnit.SECONDS).getString("command"));
        // After the cancel, Ann's call screen closes itself.
        assertTrue(app.waitFor(call::isFinishing));
    }

    @Test
    public void aFriendWhoTurnedCallsOffIsNotRung() throws Exception {
        // Bob switches calls off for his account over the API.
        post("callable", "username", "bob", "password", bobSecret, "value", "0");
        // Bob's row shows its Call button disabled, in another colour than an enabled one.
        app.tap(R.id.bottomToolbarContacts);
        assertTrue(app.waitFor(() -> home.findViewById(R.id.friendCall) != null && !home.findViewById(R.id.friendCall).isEnabled()));
        TextView button = home.findViewById(R.id.friendCall);
        // A disabled button draws in a colour other than its colour list's default, which is what
        // separates it from an enabled one.
        assertNotEquals(button.getTextColors().getDefaultColor(), button.getCurrentTextColor());
        Activity call = startCall();
        // The call screen still opens, but it finishes without a call id; the 0 left in callId
        // shows that Bob was never rung.
        assertTrue(app.waitFor(call::isFinishing));
        assertEquals(0, (int) field(call, "callId"));
    }

    /** Bob calls Ann; her phone gets the push and she opens the incoming call screen from its notification. Returns what Bob hears. */
    private BlockingQueue<JSONObject> ringAnn() throws Exception {
        // Bob's call stream names Ann's uid and a call secret; its first event is the call command
        // with the call id, uuid and timeout.
        BlockingQueue<JSONObject> bobHears = listen("call/call", "callUid", "" + annId, "callSecret", "s3cret");
        JSONObject ringing = bobHears.poll(10, TimeUnit.SECONDS);
        assertEquals("call", ringing.getString("command"));
        Map<String, String> push = new HashMap<>();
        push.put("command", "calling");
        push.put("caller", new JSONObject().put("uid", bobId).put("username", "bob").put("localname", "Bob").toString());
        // The call id, uuid and timeout are copied from Bob's event, so the push describes the
        // call the server is actually ringing.
        push.put("details", new JSONObject().put("call-id", ringing.getInt("callId")).put("uuid", ringing.getString("uuid"))
                .put("timeout", ringing.getInt("timeout")).toString());
        push.put("uid", "" + annId);
        // The push goes straight to the messaging service's onMessageReceived, as a delivered
        // message would.
        Robolectric.setupService(BridaNorFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("ann").setData(push).build());
        // Robolectric only records the service start that the messaging service asked for, so the
        // test takes that intent and builds, creates and starts the service itself.
        Robolectric.buildService(IncomingCallService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        // Exactly one notification must appear, the incoming call notification that the service
        // posted.
        assertTrue(app.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1));

        // Sending the full-screen intent opens the incoming call screen the way the notification
        // would.
        shadowOf(notifications).getAllNotifications().get(0).fullScreenIntent.send();
        assertTrue(app.settle() instanceof IncomingCallActivity);
        return bobHears;
    }

    /** The last broadcast the app sent on the incoming call screen's response action. */
    private static Intent lastBroadcast() {
        Intent last = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Each matching broadcast replaces the one before, so the last one sent wins; the
            // result is null when none was sent.
            if ("bridanor.incomingCallBroadCast.Response".equals(sent.getAction())) last = sent;
        }
        return last;
    }

    /** An incoming call screen's intent with the caller's name, profile and uid, and no call parcel. */
    private Intent ringing(String name, int callId) {
        // The profile info carries a colour, and the uid is always Bob's whatever name is passed.
        return new Intent(home, IncomingCallActivity.class).putExtra("displayName", name).putExtra("callId", callId)
                .putExtra("profileInfo", "{\"color\":\"3366cc\"}").putExtra("uid", bobId);
    }

    /** Ann taps the call button on Bob's row of her friends list, on home's Contacts tab. */
    private Activity startCall() {
        app.tap(R.id.bottomToolbarContacts);
        // Waits until Bob's row has laid out its Call button and it is on screen before tapping.
        assertTrue(app.waitFor(() -> app.current().findViewById(R.id.friendCall) != null && app.current().findViewById(R.id.friendCall).isShown()));
        // tap returns the activity in front after the tap, which must be the video call screen.
        Activity call = app.tap(R.id.friendCall);
        assertTrue(call instanceof VideoCallActivity);
        return call;
    }

    private static Object field(Object owner, String name) {
        try {
            // The field is always looked up on VideoCallActivity, so the owner must be one;
            // reflective failures become unchecked so the helper works inside waitFor lambdas.
            Field f = VideoCallActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens one of the server's call event streams as Bob and hands on each event it sends. */
    private BlockingQueue<JSONObject> listen(String endpoint, String... form) throws Exception {
        // Bob's username and secret authenticate the request, and the varargs are key and value
        // pairs of the form.
        HttpURLConnection c = AppDriver.open(new String[]{"bob", bobSecret}, endpoint, form);
        BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                // Only the lines of the event stream that begin with "data: " carry an event; the
                // six-character prefix is cut off and the rest is parsed as JSON.
                for (String line; (line = in.readLine()) != null; ) if (line.startsWith("data: ")) events.add(new JSONObject(line.substring(6)));
            } catch (Exception ended) {
            }
        });
        // A daemon thread, so a stream left open never keeps the test JVM alive; any read or parse
        // error ends the reader silently.
        reader.setDaemon(true);
        reader.start();
        return events;
    }
}
