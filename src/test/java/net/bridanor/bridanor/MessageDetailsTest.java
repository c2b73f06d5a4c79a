/*
 * Robolectric test of the sender's side of a view-limited message: ann sends bob a message allowed
 * two views, bob reports one view, and ann opens its details from a swipe menu, then raises the
 * limit and destroys the message. Each step is checked against the server through
 * ConversationTest.messagesFor. The static helpers slide, swipe, clickMenuItem and listIn dispatch
 * raw touch events and walk a popup's views, because these controls respond to gestures rather
 * than single clicks.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import net.bridanor.bridanor.Activities.MessageActivity;
import net.bridanor.bridanor.Activities.MessageDetailsActivity;

import java.io.File;
import java.security.KeyPairGenerator;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Job 20: the sender's details screen of a sent message ("Manage views"), reached from the inbox. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageDetailsTest {

    /** A message long enough to fill its bubble's width. */
    private static final String TEXT = "see me twice, then it is gone for good";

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
    public void theDetailsOfASentMessageListTheRecipientsViewsAndChangeTheLimitAndDestructOnTheServer() throws Exception {
        // bob registers by a direct post that sends a freshly generated RSA public key as base64
        // between PEM header and footer lines; the answer's details object is then used like the
        // other users' JSON.
        JSONObject bob = ConversationTest.post("register", "username", "bob", "password", "secret12", "usePadding", "1",
                "pem", "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(KeyPairGenerator.getInstance("RSA")
                        .generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP) + "\n-----END PUBLIC KEY-----").getJSONObject("details");
        JSONObject ann = app.register("ann", "secret12");
        ConversationTest.befriend(ann, bob);
        app.logIn("ann", "secret12");
        ConversationTest.send(bob, ann, "hi ann", "0", "0");
        assertTrue(app.openThread("bob") instanceof MessageActivity);

        app.tap(R.id.messageUserComposeViews);
        // Sets the compose view limit to 2 before typing; the server's views_allowed for the sent
        // message confirms the value.
        slide(app.current().findViewById(R.id.messageUserComposeSeekBar), 2);
        app.type(R.id.messageUserReply, TEXT);
        app.tap(R.id.messageUserSend);
        assertTrue(app.waitFor(() -> ConversationTest.messagesFor(bob, ann).length() == 2));
        // Index 1 is ann's reply, after bob's "hi ann" at index 0.
        JSONObject sent = ConversationTest.messagesFor(bob, ann).getJSONObject(1);
        int messageId = sent.getInt("id");
        assertEquals(2, sent.getInt("views_allowed"));
        // bob reports one view, which the thread's counter must then show as 1 of 2.
        ConversationTest.post("messageViewed", "username", "bob", "password", bob.getString("secret"), "messageId", "" + messageId, "timesViewed", "1");

        MessageActivity thread = (MessageActivity) app.current();
        assertTrue(app.waitFor(() -> app.visibleTexts().contains(TEXT) && app.visibleTexts().contains("\uF201 1 (of 2)")));
        // a swipe counts only when quicker than 200 ms, which a busy machine can miss: a user swipes again
        for (int i = 0; i < 3 && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() == null; i++) {
            // Finds the bubble again on each try, because settling can rebind the list's rows.
            swipe(thread.findViewById(R.id.messageUserMessages), TEXT);
            app.settle();
        }
        // Looks the item up by its string resource, so the match holds in any locale the resources
        // provide.
        clickMenuItem(thread.getString(R.string.text_manage_views));
        assertTrue(app.settle() instanceof MessageDetailsActivity);
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("bob") && app.visibleTexts().stream().anyMatch(t -> t.startsWith("viewed 1 time"))));
        app.screenshot(new File("target/message-details.png"));
        assertTrue(AppDriver.whole(app.current().findViewById(R.id.messageDetailsDate)) && AppDriver.whole(app.current().findViewById(R.id.messageDetailsTime)));

        // Progress 3 on this bar must reach the server as 4 allowed views, whereas the compose
        // bar's progress 2 stored 2.
        slide(app.current().findViewById(R.id.messageDetailsManageSeekBar), 3);
        assertTrue(app.waitFor(() -> ConversationTest.messagesFor(bob, ann).optJSONObject(1).optInt("views_allowed") == 4));

        // The toolbar's right button asks for confirmation first; its positive button destroys the
        // message, leaving only bob's on the server.
        app.tap(R.id.bridaNorToolbarRightButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> ConversationTest.messagesFor(bob, ann).length() == 1));
    }

    /** Drags a seek bar's thumb to the given progress and lets go. */
    static void slide(SeekBar bar, int progress) {
        // The usable track excludes the padding; y is the bar's vertical middle.
        float width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight(), y = bar.getHeight() / 2f;
        // Worked case: padding 10, track 200, max 4, progress 1 to 3 gives from = 10 + 200 × 1 / 4
        // = 60 and to = 10 + 200 × 3 / 4 = 160.
        float from = bar.getPaddingLeft() + width * bar.getProgress() / bar.getMax(), to = bar.getPaddingLeft() + width * progress / bar.getMax();
        long now = SystemClock.uptimeMillis();
        // Down, move and up 50 ms apart form one drag; the final assertion requires the thumb
        // position to map back to exactly the requested progress.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, y, 0));
        assertEquals(progress, bar.getProgress());
    }

    /** A quick sideways swipe across the message showing the given text, which opens its menu. */
    static void swipe(RecyclerView list, String text) {
        View bubble = null;
        // Keeps the last child that contains the text; if none does, bubble stays null and the
        // next line throws NullPointerException.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) bubble = list.getChildAt(i);
        }
        float y = bubble.getTop() + bubble.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down 20 px from the right edge and up 300 px from it: a 280 px leftward move within 50
        // ms, with no move events in between.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, list.getWidth() - 300, y, 0));
    }

    /** Taps the item of the open popup menu that shows the given title. */
    static void clickMenuItem(String title) {
        ListView items = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < items.getChildCount(); i++) {
            // Popup menu rows from appcompat show their label in a view with this id.
            TextView text = items.getChildAt(i).findViewById(androidx.appcompat.R.id.title);
            // contentEquals compares by characters, so a styled CharSequence label still matches.
            if (text != null && title.contentEquals(text.getText())) {
                // Passing the row, its position and the adapter's id gives the menu's item
                // listener the same arguments a real tap would.
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The first list under the view (a popup menu's items). */
    static ListView listIn(View view) {
        // Searches depth first in child order and returns the first ListView found, or null if the
        // subtree has none.
        if (view instanceof ListView) return (ListView) view;
        // The instanceof test in the loop condition makes a leaf view that is not a ViewGroup fall
        // through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }
}
