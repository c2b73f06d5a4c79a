package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static net.bridanor.bridanor.ConversationTest.post;

import android.widget.TextView;

import java.io.File;

import net.bridanor.bridanor.Activities.NiradMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The Nirad wallet, opened from the home screen's toolbar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest {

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
    public void theWalletShowsTheServersRewardsForAFriendAndAPageMember() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        JSONObject bob = app.register("bob", "secret12");
        JSONObject carl = app.register("carl", "secret12");
        ConversationTest.befriend(ann, bob);
        String page = "" + post("createPage", "username", "ann", "password", ann.getString("secret"), "name", "Hikers", "searchable", "1").getInt("pageId");
        post("joinPage", "username", "carl", "password", carl.getString("secret"), "pageId", page);

        app.logIn("ann", "secret12");
        assertTrue(app.tap(R.id.bridaNorToolbarNiradButton) instanceof NiradMainActivity);
        JSONObject server = post("getNirad", "username", "ann", "password", ann.getString("secret"), "action", "0").getJSONObject("details");
        assertEquals(1, server.getInt("friends"));
        assertEquals(1, server.getInt("social"));
        assertTrue(app.waitFor(() -> text(R.id.newUserOnPageRewardTextView).equals("1")));
        assertEquals(server.getString("logins"), text(R.id.dailyLoginRewardTextView));
        assertEquals(server.getString("friends"), text(R.id.newFriendsRewardTextView));
        assertEquals("\uf411" + server.getString("lifetime"), text(R.id.lifetimeCountTextView));
        app.screenshot(new File("target/wallet.png"));
    }

    private String text(int id) {
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }
}
