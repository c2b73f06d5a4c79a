package net.bridanor.bridanor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.bridanor.bridanor.Activities.FriendsActivity;
import net.bridanor.bridanor.Activities.LoginActivity;
import net.bridanor.bridanor.Activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private AppDriver app;
    private Activity main;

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
        assertTrue(app.waitFor(() -> shown(R.id.friendRequestDisplayName, "bob")));

        logOut();
        openFriendsAs("bob");
        assertTrue(app.waitFor(() -> shown(R.id.friendReceivedDisplayName, "ann")));
        app.tap(R.id.friendReceivedAccept);
        assertTrue(app.waitFor(() -> shown(R.id.friendDisplayName, "ann")
                && app.current().findViewById(R.id.friendReceivedAccept) == null));

        logOut();
        openFriendsAs("ann");
        assertTrue(app.waitFor(() -> shown(R.id.friendDisplayName, "bob")));
    }

    private boolean shown(int id, String text) {
        View view = app.current().findViewById(id);
        return view != null && view.isShown() && ((TextView) view).getText().toString().equals(text);
    }

    private void logOut() {
        main.findViewById(R.id.navMenuLogout).performClick();
        assertTrue(app.settle() instanceof LoginActivity);
    }

    private void openFriendsAs(String user) {
        if (main == null) {
            app.launch();
        }
        app.type(R.id.loginUsername, user);
        app.type(R.id.loginPassword, "secret12");
        main = app.tap(R.id.loginLogin);
        assertTrue(main instanceof MainActivity);
        app.current().startActivity(new Intent(app.current(), FriendsActivity.class));
        assertTrue(app.settle() instanceof FriendsActivity);
    }
}
