package net.bridanor.bridanor;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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
        app.register("ann", "secret12");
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

        openFriendsAs("ann");
        assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "bob")));
        // The tabs, the send button of a selection and bob's Edit details (Name, Email, Phone; Done whole) read on what they are drawn on.
        View screen = app.tap(R.id.friendSendMessage).getWindow().getDecorView();
        assertTrue(readable(screen, R.id.friendsBridaNor, R.id.friendsContacts, R.id.friendsAddFriend, R.id.friendsSendMessage));
        app.screenshot(new File("target/friends-selected.png"));
        app.tap(R.id.friendOptionMenu);
        MessageDetailsTest.clickMenuItem(app.current().getString(R.string.text_edit));
        app.settle();
        assertTrue(readable(screen, R.id.friendsEditDetailsNameButton, R.id.friendsEditDetailsEmailButton, R.id.friendsEditDetailsPhoneButton)
                && AppDriver.whole(screen.findViewById(R.id.friendsEditDetailsDone)));
        app.screenshot(new File("target/friends-edit.png"));
    }

    /** Whether each of these views under the root is shown with its text at a contrast of 4.5 or more to what the window draws beside it. */
    private static boolean readable(View root, int... ids) {
        return Arrays.stream(ids).mapToObj(id -> (TextView) root.findViewById(id))
                .allMatch(v -> v.isShown() && ColorUtils.calculateContrast(v.getCurrentTextColor(), LoginTest.background(v)) >= 4.5);
    }

    /** Logs in (logging the last user out from the drawer) and opens the home screen's Contacts tab. */
    private void openFriendsAs(String user) {
        app.logIn(user, "secret12");
        app.tap(R.id.bottomToolbarContacts);
    }
}
