package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import net.bridanor.bridanor.Activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home screen after login: the inbox, its unread count, the search and the Social Network+ tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private AppDriver app;
    private JSONObject ann;
    private JSONObject bob;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
        ann = post("register", "username", "ann", "password", "secret12").getJSONObject("details");
        bob = post("register", "username", "bob", "password", "secret12").getJSONObject("details");
    }

    @After
    public void stopServer() {
        app.stop();
    }

    @Test
    public void theInboxListsTheThreadAFriendStarted() throws Exception {
        befriend(ann, bob);
        MainActivity main = app.logIn("ann", "secret12");
        sendMessage(bob, ann);
        app.tap(R.id.bottomToolbarInbox);

        RecyclerView threads = main.findViewById(R.id.threadRecyclerView);
        assertTrue(app.waitFor(() -> threads.getAdapter().getItemCount() == 1 && threads.findViewById(R.id.messageThreadUsername) != null));
        assertEquals("bob", ((TextView) threads.findViewById(R.id.messageThreadUsername)).getText().toString());
    }

    @Test
    public void theInboxTabCountsUnseenMessagesWhenTheUserComesBack() throws Exception {
        befriend(ann, bob);
        MainActivity main = app.logIn("ann", "secret12");
        TextView count = main.findViewById(R.id.bottomBarSocialNetworkInboxCount);
        assertEquals(View.GONE, count.getVisibility());
        sendMessage(bob, ann);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        assertTrue(app.waitFor(() -> count.getVisibility() == View.VISIBLE));
        assertEquals("1", count.getText().toString());
    }

    @Test
    public void searchFindsAUserByName() throws Exception {
        post("register", "username", "carl", "password", "secret12");
        MainActivity main = app.logIn("ann", "secret12");
        app.tap(R.id.bridaNorToolbarSearchButton);
        ((SearchView) main.findViewById(R.id.bridaNorToolbarSearchView)).setQuery("carl", false);

        View results = main.findViewById(R.id.mainSearchResultsHolderView);
        assertTrue(app.waitFor(() -> results.getVisibility() == View.VISIBLE && results.findViewById(R.id.searchPeopleTextView) != null
                && "carl".equals(((TextView) results.findViewById(R.id.searchPeopleTextView)).getText().toString())));
    }

    @Test
    public void theSocialNetworkTabDiscoversASearchablePage() throws Exception {
        post("createPage", "username", "bob", "password", bob.getString("secret"), "name", "Hikers", "searchable", "1");
        MainActivity main = app.logIn("ann", "secret12");
        app.tap(R.id.bottomBarSocialNetworkLinearLayout);

        assertEquals(View.VISIBLE, main.findViewById(R.id.socialNetworkRootRelativeLayout).getVisibility());
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("Hikers")));
    }

    private void befriend(JSONObject a, JSONObject b) throws Exception {
        post("addFriend", "username", a.getString("username"), "password", a.getString("secret"), "uid", b.getString("id"));
        post("addFriend", "username", b.getString("username"), "password", b.getString("secret"), "uid", a.getString("id"));
    }

    /** A message wrapped for each of the recipient's keyed devices, as a sender's app sends it. */
    private void sendMessage(JSONObject from, JSONObject to) throws Exception {
        String username = from.getString("username"), secret = from.getString("secret");
        JSONArray users = new JSONArray(AppDriver.post("publicKey", "username", username, "password", secret, "recipientIds", "[" + to.getInt("id") + "]"));
        JSONArray entries = new JSONArray();
        for (int i = 0; i < users.length(); i++) {
            JSONArray devices = users.getJSONObject(i).getJSONArray("device");
            for (int d = 0; d < devices.length(); d++) {
                entries.put(new JSONObject().put("deviceId", devices.getJSONObject(d).getInt("id")).put("key", "k").put("data", "d").put("padding", 1));
            }
        }
        assertTrue(post("sendmessage", "username", username, "password", secret, "recipientId", to.getString("id"), "message", entries.toString())
                .getBoolean("result"));
    }

    private JSONObject post(String endpoint, String... fields) throws Exception {
        return new JSONObject(AppDriver.post(endpoint, fields));
    }
}
