/*
 * Bob, the recipient, reads two messages that Ann sent over the API: a plain one and one allowed
 * one view. The thread shows the plain text at once and keeps the other behind a hold button.
 * Holding the button reveals that message, and letting go removes it. Afterwards the server
 * returns only one message from Ann for Bob's device.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.bridanor.bridanor.Activities.MessageActivity;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The recipient's side of a conversation (a class of its own: the app keeps its login in static fields). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationReadTest {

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
    public void theRecipientReadsTheThreadAndAMessageWhoseViewsAreUsedUpIsGone() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        JSONObject bob = app.register("bob", "secret12");
        ConversationTest.befriend(ann, bob);
        app.logIn("bob", "secret12");
        ConversationTest.send(ann, bob, "hello bob", "0", "0");
        // Views allowed is 1 here, while the first message's 0 leaves it unlimited in this test.
        ConversationTest.send(ann, bob, "read me once", "1", "2");

        assertTrue(app.openThread("ann") instanceof MessageActivity);
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("hello bob")));
        assertFalse(app.visibleTexts().contains("read me once"));
        app.screenshot(new File("target/conversation-received.png"));

        View hold = null;
        RecyclerView list = app.current().findViewById(R.id.messageUserMessages);
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i).findViewById(R.id.userMessageInteractionButton);
            // Only the button left visible is kept, and that is the hidden message's hold button.
            if (button != null && button.getVisibility() == View.VISIBLE) hold = button;
        }
        long now = SystemClock.uptimeMillis();
        // A press at (5,5) inside the button; the release follows 500 ms later at the same point.
        hold.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("read me once")));
        hold.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 5, 5, 0));
        String holdLabel = app.current().getString(R.string.text_hold_to_read);
        // Both the hold label and the text must go once the one allowed view is used.
        assertTrue(app.waitFor(() -> !app.visibleTexts().contains(holdLabel) && !app.visibleTexts().contains("read me once")));
        assertTrue(app.visibleTexts().contains("hello bob"));
        // buildHeaders gives this device's credentials, whose password is the secret Bob's device
        // sends on its calls.
        Map<String, Object> device = ApiClient.buildHeaders(null);
        JSONObject bobOnThisDevice = new JSONObject().put("username", "bob").put("secret", device.get("password"));
        // On the server, only the plain message is left for Bob's device.
        assertEquals(1, ConversationTest.messagesFor(bobOnThisDevice, ann).length());
    }
}
