package net.bridanor.bridanor;

import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import com.google.firebase.messaging.RemoteMessage;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.MessageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsTest {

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
    @Config(qualifiers = "h640dp")
    public void aRequestSentOnTheFriendsScreenIsAcceptedByTheOtherUser() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        app.register("bob", "secret12");
        openFriendsAs("ann");
        app.tap(R.id.friendsAddFriend);
        app.type(R.id.friendsAddFriendInput, "bob");
        app.tap(R.id.friendsAddFriendSend);
        assertTrue(app.waitFor(() -> app.shows(R.id.friendRequestDisplayName, "bob")));
        app.screenshot(new File("target/friends-requested.png"));
        // Job 25: the toggle of the header over her sent request reads on the header's grey.
        ArrayList<View> header = new ArrayList<>();
        app.current().getWindow().getDecorView().findViewsWithText(header, "You requested", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(readable((View) header.get(0).getParent(), R.id.friendsHeaderToggle));

        openFriendsAs("bob");
        assertTrue(app.waitFor(() -> app.shows(R.id.friendReceivedDisplayName, "ann")));
        app.tap(R.id.friendReceivedAccept);
        assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "ann")
                && app.current().findViewById(R.id.friendReceivedAccept) == null));

        // Job 25: carl's request puts home's alert banner over the screen, which leaves Edit details less room.
        JSONObject carl = app.register("carl", "secret12");
        AppDriver.post("addFriend", "username", "carl", "password", carl.getString("secret"), "uid", ann.getString("id"));
        openFriendsAs("ann");
        assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "bob") && app.current().findViewById(R.id.mainGlobalDatMessageTitle).isShown()));
        // The tabs, the send button of a selection and bob's Edit details (locked fields named by their hints) read on what they are drawn on.
        View screen = app.tap(R.id.friendSendMessage).getWindow().getDecorView();
        assertTrue(readable(screen, R.id.friendsBridaNor, R.id.friendsContacts, R.id.friendsAddFriend, R.id.friendsSendMessage));
        // The selection's count reads against its limit, whole.
        TextView max = screen.findViewById(R.id.friendsBridaNorFriendsSelectedMax);
        assertTrue(max.length() > 0 && AppDriver.whole(max) && max.getLineCount() == 1 && readable(screen, R.id.friendsBridaNorFriendsSelectedMax));
        app.screenshot(new File("target/friends-selected.png"));
        app.tap(R.id.friendOptionMenu);
        MessageDetailsTest.clickMenuItem(app.current().getString(R.string.text_edit));
        app.settle();
        assertTrue(locked(screen));
        app.screenshot(new File("target/friends-edit.png"));
        // A finger unlocks Name, swipes the panel up until Done shows whole inside the window, and Done saves the new name.
        app.tap(R.id.friendsEditDetailsNameButton);
        app.type(R.id.friendsEditDetailsName, "Bobby");
        View panel = screen.findViewById(R.id.friendsEditDetailsView), done = screen.findViewById(R.id.friendsEditDetailsDone);
        int[] at = new int[2];
        panel.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, action, at[0] + panel.getWidth() / 2f, at[1] + panel.getHeight() * (0.9f - step * 0.08f), 0));
        }
        app.settle();
        Rect shown = new Rect();
        assertTrue(done.getGlobalVisibleRect(shown) && shown.height() == done.getHeight() && shown.bottom <= screen.getHeight());
        app.touch(done);
        assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "Bobby")));
        // Reopened, the panel is locked again and the saved name reads.
        app.tap(R.id.friendOptionMenu);
        MessageDetailsTest.clickMenuItem(app.current().getString(R.string.text_edit));
        app.settle();
        assertTrue(locked(screen) && app.shows(R.id.friendsEditDetailsName, "Bobby"));
    }

    /** A friend request pushed while a chat is open shows a banner; tapping it brings back home on its Friends tab. */
    @Test
    public void tappingAFriendRequestBannerOverAChatShowsTheFriendsTab() throws Exception {
        JSONObject ann = app.register("ann", "secret12"), bob = app.register("bob", "secret12"), carl = app.register("carl", "secret12");
        ConversationTest.befriend(ann, bob);
        MainActivity home = app.logIn("ann", "secret12");
        ConversationTest.send(bob, ann, "hi ann", "0", "0");
        assertTrue(app.openThread("bob") instanceof MessageActivity);
        AppDriver.post("addFriend", "username", "carl", "password", carl.getString("secret"), "uid", ann.getString("id"));
        Map<String, String> push = new HashMap<>(Map.of("command", "friends", "subcommand", "requested", "uid", ann.getString("id"),
                "title", "carl", "username", "carl", "displayText", "carl"));
        Robolectric.setupService(BridaNorFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("ann").setData(push).build());
        View banner = (View) app.current().findViewById(R.id.notificationMessage).getParent();
        assertTrue(app.waitFor(() -> banner.isShown() && banner.getWidth() > 0));
        app.touch(banner);
        assertTrue(app.waitFor(() -> app.current().isFinishing()));
        assertTrue(app.back() == home);
        assertTrue("home still shows the Inbox, not the Friends tab", !home.findViewById(R.id.threadRecyclerView).isShown());
        assertTrue(app.waitFor(() -> app.shows(R.id.friendReceivedDisplayName, "carl")));
    }

    /** Whether each of these views under the root is shown with its text (its hint, when empty) at a contrast of 4.5 or more to what the window draws beside it. */
    private static boolean readable(View root, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> (TextView) root.findViewById(id)).allMatch(v -> v.isShown()
                && ColorUtils.calculateContrast(v.length() > 0 ? v.getCurrentTextColor() : v.getCurrentHintTextColor(), LoginTest.background(v)) >= 4.5);
    }

    /** Whether Edit details shows its three fields locked under buttons reading "Edit", each field named by its hint, all readable. */
    private static boolean locked(View root) {
        int[] fields = {R.id.friendsEditDetailsName, R.id.friendsEditDetailsEmail, R.id.friendsEditDetailsPhone};
        int[] buttons = {R.id.friendsEditDetailsNameButton, R.id.friendsEditDetailsEmailButton, R.id.friendsEditDetailsPhoneButton};
        String[] names = {"Name", "Email", "Phone number"};
        return IntStream.range(0, 3).allMatch(i -> {
            TextView field = root.findViewById(fields[i]), button = root.findViewById(buttons[i]);
            return !field.isEnabled() && names[i].equals(field.getHint().toString()) && button.getText().toString().equals("Edit");
        }) && readable(root, fields) && readable(root, buttons);
    }

    /** Logs in (logging the last user out from the drawer) and opens the home screen's Contacts tab. */
    private void openFriendsAs(String user) {
        app.logIn(user, "secret12");
        app.tap(R.id.bottomToolbarContacts);
    }
}
