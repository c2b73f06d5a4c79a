/*
 * Checks home's alert banners against the server's system messages. Bob, acting through the server
 * API, sends ann a friend request and reports a screenshot of her message, and pausing then
 * resuming home makes it show them. The test expects the friend-request banner and a count of 2
 * alerts. It then dismisses the screenshot list and the banner, and reads ann's system messages
 * back from the server.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import net.bridanor.bridanor.Activities.MainActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Home's alert banners: system messages the server keeps of what other users did. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemMessagesTest {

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
    public void aFriendRequestAndAScreenshotShowInTheBannersAndDismissingMarksTheMessageRead() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        JSONObject bob = app.register("bob", "secret12");
        // Bob's credentials as the name-value pairs the posts take, reused for each of his
        // requests.
        String[] asBob = {"username", "bob", "password", bob.getString("secret")};
        MainActivity main = app.logIn("ann", "secret12");
        AppDriver.post("invisible", asBob[0], asBob[1], asBob[2], asBob[3], "type", "1", "value", "1");
        int groupId = ConversationTest.send(ann, bob, "hello bob", "0", "0");
        AppDriver.post("addFriend", asBob[0], asBob[1], asBob[2], asBob[3], "uid", ann.getString("id"));
        // The screenshot report names the conversation ann started with bob by its group id.
        AppDriver.post("screenshot", asBob[0], asBob[1], asBob[2], asBob[3], "victimUID", "" + groupId, "type", "0",
                "value", "" + groupId, "subvalue", "0");
        // The pause and resume come after bob's requests, so home shows them only once the server
        // already holds them.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);

        TextView title = main.findViewById(R.id.mainGlobalDatMessageTitle);
        assertTrue(app.waitFor(() -> title.isShown() && title.getText().toString().equals("bob has sent you a friend request.")));
        // The count includes both the friend request and the screenshot.
        assertTrue(app.visibleTexts().contains("You have 2 alerts"));
        // the list of screenshots taken shows over home first, once the server's list of them answers
        assertTrue(app.waitFor(() -> main.findViewById(R.id.mainScreenshotDismiss) != null));
        app.tap(R.id.mainScreenshotDismiss);
        app.screenshot(new File("target/home-alerts.png"));

        // The banner's action hides it; the server must then list one appMessages entry and keep
        // the screenshot entry in datMessages.
        app.tap(R.id.mainGlobalDatMessageAction);
        assertFalse(title.isShown());
        assertTrue(app.waitFor(() -> unread(ann, "appMessages").length() == 1));
        assertEquals("bob took a screenshot of your message.", unread(ann, "datMessages").getJSONObject(0).getString("title"));
    }

    /**
     * Fetches the user's system messages from the server and returns the named array; checked
     * exceptions become IllegalStateException so the helper can run inside waitFor lambdas.
     */
    private static JSONArray unread(JSONObject user, String kind) {
        try {
            return ConversationTest.post("getSystemMessages", "username", user.getString("username"), "password", user.getString("secret"))
                    .getJSONArray(kind);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
