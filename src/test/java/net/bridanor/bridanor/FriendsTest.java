package net.bridanor.bridanor;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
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
    public void aRequestSentOnTheFriendsScreenIsAcceptedByTheOtherUser() throws Exception {
        app.register("ann", "secret12");
        app.register("bob", "secret12");
        openFriendsAs("ann");
        app.tap(R.id.friendsAddFriend);
        app.type(R.id.friendsAddFriendInput, "bob");
        app.tap(R.id.friendsAddFriendSend);
        assertTrue(app.waitFor(() -> app.shows(R.id.friendRequestDisplayName, "bob")));

        openFriendsAs("bob");
        assertTrue(app.waitFor(() -> app.shows(R.id.friendReceivedDisplayName, "ann")));
        app.tap(R.id.friendReceivedAccept);
        assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "ann")
                && app.current().findViewById(R.id.friendReceivedAccept) == null));

        openFriendsAs("ann");
        assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "bob")));
    }

    /** Logs in (logging the last user out from the drawer) and opens the home screen's Contacts tab. */
    private void openFriendsAs(String user) {
        app.logIn(user, "secret12");
        app.tap(R.id.bottomToolbarContacts);
    }
}
