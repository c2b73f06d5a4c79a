/*
 * Checks that unticking the privacy box in the settings stops another user from finding this one
 * by search. The search is posted straight to the server as bob before and after the change. Ann
 * makes the change through the UI: drawer row, settings screen, checkbox.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import net.bridanor.bridanor.Activities.SettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VisibilityTest {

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
    public void untickingOthersCanFindMeHidesTheUserFromSearch() throws Exception {
        app.register("ann", "secret12");
        app.register("bob", "secret12");
        // Bob only needs a server secret to search, so he logs in over the API rather than through
        // the app.
        String bob = new JSONObject(AppDriver.post("login", "username", "bob", "password", "secret12"))
                .getJSONObject("details").getString("secret");
        // Before the change ann is findable, so a later false result comes from the setting.
        assertTrue(found(bob));

        // The drawer's "Privacy & visibility" row opens that section of the settings.
        RecyclerView drawer = app.logIn("ann", "secret12").findViewById(R.id.navMenuOptionsRecyclerView);
        // Adapter position 2 is taken to be the privacy row. If the drawer's rows are reordered,
        // this index must move with them.
        drawer.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(app.settle() instanceof SettingsActivity);
        CheckBox findMe = app.current().findViewById(R.id.settingPrivacyInvisibleCheckbox);
        // The box is ticked once the screen has loaded the current setting. Clicking before that
        // could tick it instead of unticking it.
        assertTrue(app.waitFor(findMe::isChecked));
        findMe.performClick();
        // Settling lets the change reach the server before bob searches again.
        app.settle();
        assertFalse(found(bob));
    }

    private static boolean found(String bobSecret) throws Exception {
        // Posts to search with bob's username and secret as credentials and the query "ann", and
        // reads the boolean result.
        return new JSONObject(AppDriver.post(new String[]{"bob", bobSecret}, "search", "search", "ann")).getBoolean("result");
    }
}
