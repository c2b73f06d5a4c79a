/*
 * Robolectric tests that drive the logged-in home screen through AppDriver against a server it
 * starts before each test and stops after, with ann and bob registered as fixtures. Each test sets
 * up server state with ConversationTest's helpers or direct posts, logs ann in, and acts on the
 * screen by taps, typed queries, connectivity broadcasts or a push handed to the messaging
 * service. It then polls with waitFor until the views or the server show the expected result. The
 * private search and pullDown helpers settle the app after acting, so that asynchronous server
 * answers reach the views before the assertions read them.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.bridanor.bridanor.ConversationTest.post;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.MessageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen after login: a pushed message, its unread count, offline mode, the pro upgrade, the search and
 * the Social Network+ tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Created anew for each test and owns the server that register, logIn and post talk to; JUnit
     * runs the After method even when a test fails, so the server is always stopped.
     */
    private AppDriver app;
    /**
     * The server's registration answer; tests read its "id" and its "secret", which authenticated
     * posts send in place of the password.
     */
    private JSONObject ann;
    private JSONObject bob;

    @Before
    public void startServer() throws Exception {
        // Registering both users here gives every test two accounts; tests that exchange messages
        // still call befriend first.
        app = new AppDriver();
        ann = app.register("ann", "secret12");
        bob = app.register("bob", "secret12");
    }

    @After
    public void stopServer() {
        app.stop();
    }

    @Test
    public void aPushedMessageIsANotificationThatOpensItsThread() throws Exception {
        ConversationTest.befriend(ann, bob);
        MainActivity main = app.logIn("ann", "secret12");
        // send returns the thread's id, which the push below carries as "gid" so that tapping the
        // notification can reach this thread.
        int gid = ConversationTest.send(bob, ann, "hello ann", "0", "0");
        // The app goes to the background: every screen it shows is paused.
        for (Activity screen : new ArrayList<>(BridaNor.resumedActivities)) {
            // Iterating over a copy keeps the loop independent of any change that pausing a screen
            // makes to resumedActivities.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        }
        // Builds the data payload of a new-message push; its title "bob" is what the assertion
        // below reads back from the shown notification.
        Map<String, String> push = new HashMap<>();
        push.put("command", "message");
        push.put("uid", ann.getString("id"));
        push.put("gid", "" + gid);
        push.put("title", "bob");
        push.put("text", "New message");
        push.put("username", "bob");
        push.put("displayText", "bob");
        // Calls the service's handler directly, as the messaging library does on delivery; the
        // builder's argument is the message's destination.
        Robolectric.setupService(BridaNorFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("ann").setData(push).build());

        // The failure message prints the resumed screens and the stored user id, the state most
        // useful for diagnosing a missing notification.
        List<Notification> shown = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals("screens resumed: " + BridaNor.resumedActivities + ", user " + AccountManager.getUserId(), 1, shown.size());
        assertEquals("bob", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // Sending the notification's PendingIntent acts as a tap; the wait then requires the
        // settled top screen to be the thread and to show bob's text.
        shown.get(0).contentIntent.send();
        assertTrue(app.waitFor(() -> app.settle() instanceof MessageActivity && app.visibleTexts().contains("hello ann")));
    }

    @Test
    public void losingTheConnectionTurnsOfflineModeOnAndItsReturnTurnsItOff() {
        MainActivity main = app.logIn("ann", "secret12");
        View search = main.findViewById(R.id.bridaNorToolbarLeftButton);
        ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
        // Kept so that the same network can be restored after its loss is simulated.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        assertTrue(search.isEnabled());

        // A null active network plus a CONNECTIVITY_ACTION broadcast simulates going offline; the
        // toolbar's left button being disabled is the visible sign of offline mode that the test
        // waits for.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(app.waitFor(() -> !search.isEnabled()));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(app.waitFor(search::isEnabled));
    }

    @Test
    public void theProUpgradeAnswersUnpaid() throws Exception {
        MainActivity main = app.logIn("ann", "secret12");
        app.tap(R.id.bridaNorToolbarLeftImage);
        app.tap(R.id.navMenuUpgradeButton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.navMenuProContainerView).getVisibility());
        // The lifetime purchase is tapped with no payment completed, so both the app's own pro
        // flag and the server's prostatus answer must stay false.
        app.tap(R.id.navMenuProLifetimeButton);

        assertFalse(AccountManager.isProUser());
        assertFalse(post("prostatus", "username", "ann", "password", ann.getString("secret")).getBoolean("pro"));
    }

    @Test
    public void theInboxTabCountsUnseenMessagesWhenTheUserComesBack() throws Exception {
        ConversationTest.befriend(ann, bob);
        MainActivity main = app.logIn("ann", "secret12");
        TextView count = main.findViewById(R.id.bottomBarSocialNetworkInboxCount);
        assertEquals(View.GONE, count.getVisibility());
        ConversationTest.send(bob, ann, "hello ann", "0", "0");
        // Pausing and then resuming the home screen acts as the user leaving and coming back, the
        // moment at which the unread badge is expected to update.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        assertTrue(app.waitFor(() -> count.getVisibility() == View.VISIBLE));
        // One message from bob makes the badge read "1".
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void searchFindsAUserByName() throws Exception {
        // carl is registered but not befriended, so finding him shows the search reaching users
        // beyond ann's friends.
        app.register("carl", "secret12");
        ConversationTest.befriend(ann, bob);
        post("createPage", "username", "ann", "password", ann.getString("secret"), "name", "Garden Hikers", "searchable", "1");
        MainActivity main = app.logIn("ann", "secret12");
        app.tap(R.id.bridaNorToolbarSearchButton);
        ((SearchView) main.findViewById(R.id.bridaNorToolbarSearchView)).setQuery("carl", false);

        View results = main.findViewById(R.id.mainSearchResultsHolderView);
        // The people row appears only once the server answers, so the null check must come before
        // the cast and text comparison.
        assertTrue(app.waitFor(() -> results.getVisibility() == View.VISIBLE && results.findViewById(R.id.searchPeopleTextView) != null
                && "carl".equals(((TextView) results.findViewById(R.id.searchPeopleTextView)).getText().toString())));

        // A friend and the user's own page, which the app lists itself, show once: under People, and on the Social Network tab under Pages.
        assertEquals(1, search(main, "bob", "bob"));
        // Switching to the Social Network tab and reopening search changes where the search looks,
        // so the page is found there under Pages.
        app.tap(R.id.bottomBarSocialNetworkLinearLayout);
        app.tap(R.id.bridaNorToolbarSearchButton);
        assertEquals(1, search(main, "garden", "Garden Hikers"));
    }

    /** Types the query into the toolbar's search and counts the results that start with the name, once the server's answer shows. */
    private long search(MainActivity main, String query, String name) {
        ((SearchView) main.findViewById(R.id.bridaNorToolbarSearchView)).setQuery(query, false);
        // Settling first runs the work that the query change queued, so the spinner check below
        // sees the request's state rather than the state before it.
        app.settle();
        View results = main.findViewById(R.id.mainSearchResultsHolderView);
        // Waits until neither the people spinner nor the page spinner is shown; shown treats a
        // missing spinner as hidden.
        assertTrue(app.waitFor(() -> !shown(results, R.id.searchPeopleProgressBar) && !shown(results, R.id.searchPageProgressBar)));
        // Counting by prefix lets a row's text carry more after the name; the callers' expected
        // count of 1 catches an entry listed twice.
        return AppDriver.texts(results).stream().filter(t -> t.startsWith(name)).count();
    }

    private static boolean shown(View view, int id) {
        View found = view.findViewById(id);
        // isShown also requires every ancestor to be visible, so a spinner inside a hidden section
        // counts as not shown, as does one that is not found.
        return found != null && found.isShown();
    }

    @Test
    public void theSocialNetworkTabDiscoversASearchablePage() throws Exception {
        // bob's searchable page exists before ann logs in, so the tab's first load can discover
        // it.
        post("createPage", "username", "bob", "password", bob.getString("secret"), "name", "Hikers", "searchable", "1");
        MainActivity main = app.logIn("ann", "secret12");
        app.tap(R.id.bottomBarSocialNetworkLinearLayout);

        assertEquals(View.VISIBLE, main.findViewById(R.id.socialNetworkRootRelativeLayout).getVisibility());
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("Hikers")));
    }

    @Test
    public void pullingTheDiscoverPageTwiceShowsTheNewestPagesInItsRows() throws Exception {
        MainActivity main = app.logIn("ann", "secret12");
        app.tap(R.id.bottomBarSocialNetworkLinearLayout);
        RecyclerView row = main.findViewById(R.id.firstDiscoveryRecycleView);
        // Another user's new pages show in the Discover rows, a third of them in the first row, at each pull.
        for (int pages = 1; pages <= 2; pages++) {
            for (String name : new String[]{"Hikers", "Painters", "Runners"}) {
                post("createPage", "username", "bob", "password", bob.getString("secret"), "name", name + pages, "searchable", "1");
            }
            pullDown(main.findViewById(R.id.discoverSwipeRefreshLayout));
            // Copied into an effectively final local because the lambda cannot capture the
            // changing loop variable.
            int shown = pages;
            // Worked case: after the first pull bob has 3 pages and the first row holds 1; after
            // the second he has 6 and it holds 2. Matching both adapter count and child count
            // means the row has also laid the items out.
            assertTrue(app.waitFor(() -> row.getAdapter().getItemCount() == shown && row.getChildCount() == shown));
        }
    }

    /** Refreshes the view's list as pulling it down does: its spinner, which Robolectric does not draw to its end, then calls the app's listener. */
    private void pullDown(View view) throws Exception {
        // Reads SwipeRefreshLayout's private listener by reflection; getDeclaredField throws
        // NoSuchFieldException if the library names the field differently.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
        // Settling lets the refresh's server request and the adapter updates run before the caller
        // checks the rows.
        app.settle();
    }
}
