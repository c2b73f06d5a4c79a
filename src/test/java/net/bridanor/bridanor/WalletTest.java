/*
 * Checks that the wallet screen, opened from the home toolbar, totals the rewards for ann's login,
 * friends and page members. The page, friendships and memberships are set up on the server
 * directly, then ann logs in through the UI and taps the toolbar button. Each reward row is read
 * as text from whatever activity is current.
 */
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
    public void theWalletShowsTheRewardsOfItsRows() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        // Ann creates a searchable page. Its id is kept as a string because joinPage takes it as a
        // form value.
        String page = "" + post("createPage", "username", "ann", "password", ann.getString("secret"), "name", "Hikers", "searchable", "1").getInt("pageId");
        // Bob and carl each befriend ann and join her page, giving two friends and two members.
        for (String name : new String[]{"bob", "carl"}) {
            JSONObject friend = app.register(name, "secret12");
            ConversationTest.befriend(ann, friend);
            post("joinPage", "username", name, "password", friend.getString("secret"), "pageId", page);
        }

        app.logIn("ann", "secret12");
        assertTrue(app.tap(R.id.bridaNorToolbarNiradButton) instanceof NiradMainActivity);
        // One login day, two friends and two page members, each earning its row's "+25".
        assertTrue(app.waitFor(() -> text(R.id.newUserOnPageRewardTextView).equals("50")));
        assertEquals("+25", text(R.id.dailyLoginCountTextView));
        assertEquals("25", text(R.id.dailyLoginRewardTextView));
        assertEquals("50", text(R.id.newFriendsRewardTextView));
        // 25 for the login day plus 50 for friends plus 50 for page members gives 125, after the
        // leading character the view puts first.
        assertEquals("\uf411" + "125", text(R.id.lifetimeCountTextView));
        app.screenshot(new File("target/wallet.png"));
    }

    private String text(int id) {
        // Looks the view up in whatever activity is current, so this only works once the wallet
        // screen is in front.
        return ((TextView) app.current().findViewById(id)).getText().toString();
    }
}
