/*
 * Checks that four-finger texts stay hidden until all four corners of the reveal screen are held.
 * In the first test a text is sent straight to the server as ann; in the second, ann types it in
 * the thread and sends it with the camouflage button. In both, bob then opens the thread and
 * reveal presses the text's button and waits for the four-finger screen to start. reveal then
 * holds three corners with unreleased touches and clicks the fourth, checks the text is shown, and
 * lifts one corner. It expects the text to vanish at once.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.bridanor.bridanor.Activities.FourFingerActivity;
import net.bridanor.bridanor.Activities.MessageActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Job 22: a text sent in four-finger mode (text mode 1) shows only while all four corners are held. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FourFingerTest {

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
    public void aFourFingerTextIsRevealedWhileAllFourCornersAreHeld() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        JSONObject bob = app.register("bob", "secret12");
        // The users are made friends on the server before any text is sent between them.
        ConversationTest.befriend(ann, bob);
        app.logIn("bob", "secret12");
        ConversationTest.send(ann, bob, "the vault code is 4711", "0", "1");
        reveal((MessageActivity) app.openThread("ann"), "the vault code is 4711");
    }

    @Test
    public void aTextTypedAndSentWithTheCamouflageButtonArrivesAsAFourFingerText() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        JSONObject bob = app.register("bob", "secret12");
        ConversationTest.befriend(ann, bob);
        app.logIn("bob", "secret12");
        app.logIn("ann", "secret12");
        ConversationTest.send(bob, ann, "hi ann", "0", "0");
        // The list of sent messages in ann's thread with bob, used to check that the typed text
        // went out.
        RecyclerView sent = app.openThread("bob").findViewById(R.id.messageUserMessages);
        app.type(R.id.messageUserReply, "meet at noon");
        app.screenshot(new File("target/fourfinger-typed.png"));
        app.tap(R.id.messageUserCamraflage);
        // Polled until the typed text appears among the sent messages.
        assertTrue(app.waitFor(() -> AppDriver.texts(sent).contains("meet at noon")));

        // Leaves the thread before switching to bob, who must receive the text as a four-finger
        // one.
        app.back();
        app.logIn("bob", "secret12");
        reveal((MessageActivity) app.openThread("ann"), "meet at noon");
    }

    /** Holds the four-finger text's button, then all four corners, which show the text until one is let go. */
    private void reveal(MessageActivity chat, String secret) throws Exception {
        RecyclerView list = chat.findViewById(R.id.messageUserMessages);
        // A one-slot array, because the lambda below cannot assign a local; it keeps the last
        // visible button found across the rows.
        View[] button = new View[1];
        assertTrue(app.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View shown = list.getChildAt(i).findViewById(R.id.userMessageInteractionButton);
                // Rows without a visible button leave the previous find in place.
                button[0] = shown != null && shown.isShown() ? shown : button[0];
            }
            return button[0] != null;
        }));
        long now = SystemClock.uptimeMillis();
        // A press with no release; the assertion below waits for it to start the four-finger
        // screen.
        button[0].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(app.waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null));
        FourFingerActivity four = (FourFingerActivity) app.settle();
        // While the corners are not held, the text must not be readable.
        assertFalse(app.visibleTexts().contains(secret));
        app.screenshot(new File("target/fourfinger-covered.png"));

        for (int corner : new int[]{R.id.fourFingerLeftTop, R.id.fourFingerRightTop, R.id.fourFingerLeftBottom}) {
            // Three corners receive presses that are never released, so they count as held; the
            // fourth is clicked.
            four.findViewById(corner).dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_DOWN, 20, 20, 0));
        }
        four.findViewById(R.id.fourFingerRightBottom).performClick();
        View text = four.findViewById(R.id.fourFingerContentJustText);
        // A non-zero height shows the text has been laid out, not only set.
        assertTrue(app.waitFor(() -> app.visibleTexts().contains(secret) && text.getHeight() > 0));
        app.screenshot(new File("target/fourfinger-revealed.png"));

        four.findViewById(R.id.fourFingerLeftTop).dispatchTouchEvent(MotionEvent.obtain(now, now + 900, MotionEvent.ACTION_UP, 20, 20, 0));
        // Checked without waiting: letting one corner go hides the text at once.
        assertFalse(app.visibleTexts().contains(secret));
    }
}
