/*
 * Robolectric tests that drive the app against a server through AppDriver and check the
 * notifications screen opened from the drawer. Each test first sets up users, a page and moderator
 * invites as form posts through ConversationTest.post, then logs in through the UI and reads or
 * acts on the notification list. A fresh driver is made before each test and stopped after it. The
 * second test swaps the server address held in a system property for one out of reach, then
 * restores the saved value, so list loads fail and then succeed.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.bridanor.bridanor.ConversationTest.post;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.Activities.NotificationActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The notifications list, opened from the drawer's bell. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

    /**
     * Built anew for each test in startServer and stopped in stopServer, so no test sees another's
     * users or pages.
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
    public void aModeratorInviteShowsAsARowAndAcceptingItMakesTheUserAModerator() throws Exception {
        JSONObject bob = app.register("bob", "secret12");
        JSONObject ann = app.register("ann", "secret12");
        // The page id is turned into a String because post takes every field as text; bob owns the
        // page and ann joins it next.
        String page = "" + post("createPage", "username", "bob", "password", bob.getString("secret"), "name", "Chess Club", "searchable", "1").getInt("pageId");
        post("joinPage", "username", "ann", "password", ann.getString("secret"), "pageId", page);
        // Action "1" invites ann, by her id, onto the moderation team of bob's page.
        post("managePageModerators", "username", "bob", "password", bob.getString("secret"), "pageId", page, "action", "1",
                "modUserId", ann.getString("id"));

        app.logIn("ann", "secret12");
        app.tap(R.id.bridaNorToolbarLeftImage);
        assertTrue(app.tap(R.id.navMenuNotifications) instanceof NotificationActivity);
        RecyclerView list = app.current().findViewById(R.id.notificationRecyclerView);
        // The row's left button only shows once the invite has loaded, so its title is read after
        // this wait.
        assertTrue(app.waitFor(() -> list.findViewById(R.id.notificationLeftButton) != null && list.findViewById(R.id.notificationLeftButton).isShown()));
        assertEquals("bob invited you to the moderation team of Chess Club", ((TextView) list.findViewById(R.id.notificationTitleView)).getText().toString());
        app.screenshot(new File("target/notifications.png"));

        // The left button answers the invite; its effect is then checked on the server by polling
        // role until it reads 1.
        list.findViewById(R.id.notificationLeftButton).performClick();
        assertTrue(app.waitFor(() -> role(ann, page) == 1));

        // Answered and redrawn, the row swipes open (a finger from its right edge leftwards) to its Delete: one line, on its red.
        assertTrue(app.waitFor(() -> !list.isAnimating() && !list.hasPendingAdapterUpdates()));
        // The list holds only the one invite, so its first child is that row.
        View row = list.getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // Eleven events 16 ms apart at the row's vertical centre: DOWN at 0.95 of the width,
        // MOVEs, and UP at step 10 at 0.95 - 10 × 0.06 = 0.35, a leftward drag of 60% of the row.
        for (int step = 0; step <= 10; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            row.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, action,
                    at[0] + row.getWidth() * (0.95f - step * 0.06f), at[1] + row.getHeight() / 2f, 0));
        }
        TextView delete = row.findViewById(R.id.notificationDeleteButton);
        int red = ContextCompat.getColor(delete.getContext(), R.color.decline_color);
        // The button must be fully visible, on a single line, with a background equal to
        // decline_color.
        assertTrue(app.waitFor(() -> AppDriver.whole(delete) && delete.getLineCount() == 1 && LoginTest.background(delete) == red));
        app.screenshot(new File("target/notifications-delete.png"));
    }

    @Test
    public void aReloadOrALoadMoreThatFailsOnTheNetworkStopsItsSpinnerAndPagingGoesOnOnceTheNetworkIsBack() throws Exception {
        JSONObject bob = app.register("bob", "secret12");
        JSONObject ann = app.register("ann", "secret12");
        String page = "" + post("createPage", "username", "bob", "password", bob.getString("secret"), "name", "Chess Club", "searchable", "1").getInt("pageId");
        post("joinPage", "username", "ann", "password", ann.getString("secret"), "pageId", page);
        // 31 invites, each withdrawn before the next: one more than the server's first page of 30.
        for (int i = 0; i < 31; i++) {
            // "1" invites and "-1" withdraws, so each of the 31 rounds leaves a notification while
            // ann never stays a moderator.
            for (String action : new String[]{"1", "-1"}) {
                post("managePageModerators", "username", "bob", "password", bob.getString("secret"), "pageId", page, "action", action,
                        "modUserId", ann.getString("id"));
            }
        }

        app.logIn("ann", "secret12");
        app.tap(R.id.bridaNorToolbarLeftImage);
        app.tap(R.id.navMenuNotifications);
        RecyclerView list = app.current().findViewById(R.id.notificationRecyclerView);
        SwipeRefreshLayout spinner = app.current().findViewById(R.id.notificationSwipeRefreshView);
        // Only 30 rows arrive at first; the 31st needs a load-more.
        assertTrue(app.waitFor(() -> list.getAdapter().getItemCount() == 30 && !list.hasPendingAdapterUpdates()));

        // The server out of reach, a page push reloads the list with its spinner, and a scroll to the bottom loads more: both fail.
        String server = System.getProperty("bridanor.server");
        System.setProperty("bridanor.server", "127.0.0.1:1");
        Map<String, String> push = new HashMap<>(Map.of("command", "page", "subcommand", "invite-mod", "uid", ann.getString("id"),
                "pageId", page, "title", "bob", "username", "bob", "displayText", "bob"));
        // The push is handed straight to the messaging service, as Firebase would deliver it; its
        // data names a page invite for ann on this page.
        Robolectric.setupService(BridaNorFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("ann").setData(push).build());
        // Checked before any wait: the reload's spinner is already on when the push has been
        // handled.
        assertTrue(spinner.isRefreshing());
        assertTrue(app.waitFor(() -> !spinner.isRefreshing()));
        list.scrollBy(0, 100000);
        View more = app.current().findViewById(R.id.notificationLoadingMore);
        // The load-more footer is hidden again once that load fails.
        assertTrue(app.waitFor(() -> more.getVisibility() == View.GONE));

        // Back in reach, the next scroll to the bottom loads the 31st.
        System.setProperty("bridanor.server", server);
        // A small scroll up first, so the next scroll really moves the list and reaches its end
        // anew.
        list.scrollBy(0, -200);
        list.scrollBy(0, 100000);
        assertTrue(app.waitFor(() -> list.getAdapter().getItemCount() == 31));
    }

    /**
     * Asks the server for the page's info as the given user and returns details.role; checked
     * exceptions are wrapped in IllegalStateException so it can be called inside a waitFor lambda.
     */
    private static int role(JSONObject user, String page) {
        try {
            return post("pageInfo", "username", user.getString("username"), "password", user.getString("secret"), "pageId", page)
                    .getJSONObject("details").getInt("role");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
