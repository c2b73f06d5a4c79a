/*
 * Drives the app through profile links, each test against its own AppDriver that is created before
 * it and stopped after it. The first test sets up two users and a bio by posting straight to the
 * server, closes every screen, and opens a code-less link cold; home must show the linked user's
 * full card. The second test makes ann invisible, copies her link from her own card, logs out
 * through the drawer, and opens that copied link as bob. Every check on the card is polled through
 * waitFor rather than read once.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.bridanor.bridanor.Activities.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Replaced before each test and stopped after it, so no test sees another's users or screens.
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
    public void aProfileLinkOpensThatProfileOnAColdStart() throws Exception {
        app.register("ann", "secret12");
        // The JSON that register returns carries the "secret" used as the password for direct
        // server posts, and the "profileCode" that the second test uses in a link.
        JSONObject bob = app.register("bob", "secret12");
        // This goes to the server directly, not through the app's screens, so the bio already
        // exists before anyone logs in.
        AppDriver.post("updateBio", "username", "bob", "password", bob.getString("secret"), "bio", "Hikes on Sundays");
        app.logIn("ann", "secret12");
        // With every screen closed, opening the link has to start the app from nothing, which is
        // the cold start that the test name describes.
        app.closeAll();

        // bob is visible: his link, as the app hands it out, has no code; it opens his whole card, with Add.
        Activity home = app.view("https://links.example/u/bob");
        // The link is routed to the home screen rather than to a screen of its own.
        assertTrue(home instanceof MainActivity);
        View card = home.findViewById(R.id.mainPageProfileView);
        // The card, its username, bio and Add button are polled together, because they are not all
        // filled in at the moment the link opens.
        assertTrue(app.waitFor(() -> card.isShown()
                && "bob".equals(((TextView) card.findViewById(R.id.pageProfileUsername)).getText().toString())
                && "Hikes on Sundays".contentEquals(((TextView) card.findViewById(R.id.pageProfileBio)).getText())
                && card.findViewById(R.id.pageProfileAddFriendButton).isShown()));
    }

    @Test
    public void anInvisibleUsersCopiedLinkCarriesHerCodeAndOpensHerCard() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        app.register("bob", "secret12");
        // Only the posted value "0" is shown here; the test name is what treats ann as invisible
        // after this call.
        AppDriver.post("invisible", "username", "ann", "password", ann.getString("secret"), "value", "0");
        AppDriver.post("updateBio", "username", "ann", "password", ann.getString("secret"), "bio", "Grows tomatoes");
        MainActivity home = app.logIn("ann", "secret12");
        // ann opens her own link while logged in, so the card shown is her own and its Add button
        // copies rather than adds.
        app.view("https://links.example/u/ann");
        View card = home.findViewById(R.id.mainPageProfileView);
        assertTrue(app.waitFor(() -> card.isShown() && "Grows tomatoes".contentEquals(((TextView) card.findViewById(R.id.pageProfileBio)).getText())));
        // Her own card's Add copies her profile link.
        card.findViewById(R.id.pageProfileAddFriendButton).performClick();
        String link = ((ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied link is the plain link followed by "/" and the profileCode returned when ann
        // registered.
        assertEquals("https://links.example/u/ann/" + ann.getString("profileCode"), link);

        // Closes the card, opens the drawer and logs out, settling after the drawer and after the
        // logout so each screen change finishes before the next click.
        card.findViewById(R.id.pageProfileCloseButton).performClick();
        home.findViewById(R.id.bridaNorToolbarLeftImage).performClick();
        app.settle();
        home.findViewById(R.id.navMenuLogout).performClick();
        app.settle();
        MainActivity bobsHome = app.logIn("bob", "secret12");
        // bob opens the link that carries ann's code; the check below expects her card with Add
        // and her bio.
        app.view(link);
        View bobsCard = bobsHome.findViewById(R.id.mainPageProfileView);
        assertTrue(app.waitFor(() -> bobsCard.isShown() && bobsCard.findViewById(R.id.pageProfileAddFriendButton).isShown()
                && "Grows tomatoes".contentEquals(((TextView) bobsCard.findViewById(R.id.pageProfileBio)).getText())));
    }
}
