/*
 * Home's Contacts tab is driven through the app while the other side acts over the server's HTTP
 * API. Before each test Ann is registered. One test renames a friend without contacts permission.
 * The other grants contacts permission and registers an address book provider so that Ann can
 * invite Carl by e-mail. It then follows the invite's link first as Ann and then as Bob. A helper
 * taps popup menu items by their id.
 */
package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Home's Contacts tab: a friend's details, and inviting a device contact. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    private AppDriver app;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
        app.register("ann", "secret12");
    }

    @After
    public void stopServer() {
        app.stop();
    }

    @Test
    public void aFriendsEditedNameShowsWithoutContactsAccess() throws Exception {
        // Ann's secret comes from an API login, because the set-up throws away the details that
        // registration returned.
        JSONObject ann = new JSONObject(AppDriver.post("login", "username", "ann", "password", "secret12")).getJSONObject("details");
        JSONObject bob = app.register("bob", "secret12");
        ConversationTest.befriend(ann, bob);

        Activity home = app.logIn("ann", "secret12");
        app.tap(R.id.bottomToolbarContacts);
        // Before the edit, the row shows the friend's username.
        assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "bob")));
        home.findViewById(R.id.friendOptionMenu).performClick();
        // settle lets the popup menu's window appear before an item is picked.
        app.settle();
        pickMenuItem(R.id.friendMenuEditDetails);
        app.tap(R.id.friendsEditDetailsNameButton);
        app.type(R.id.friendsEditDetailsName, "Bobby");
        app.tap(R.id.friendsEditDetailsDone);
        // READ_CONTACTS is never granted here, so the new name must come from the app's own record
        // of the friend.
        assertTrue(app.waitFor(() -> app.shows(R.id.friendDisplayName, "Bobby")));
    }

    @Test
    public void anEmailContactIsInvitedByEmail() throws Exception {
        JSONObject ann = new JSONObject(AppDriver.post("login", "username", "ann", "password", "secret12")).getJSONObject("details");
        // Ann's bio is set over the API so that the profile card later has text to wait for.
        AppDriver.post("updateBio", "username", "ann", "password", ann.getString("secret"), "bio", "Grows tomatoes");
        app.register("bob", "secret12");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The app's queries under the contacts authority now reach AddressBook.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new AddressBook());

        Activity home = app.logIn("ann", "secret12");
        app.tap(R.id.bottomToolbarContacts);
        app.tap(R.id.friendsContacts);
        RecyclerView contacts = home.findViewById(R.id.friendsContactsRecyclerView);
        assertTrue(app.waitFor(() -> {
            // Carl's row may lie below the rows that are bound, so each poll scrolls to the last
            // item before looking for it.
            contacts.scrollToPosition(contacts.getAdapter().getItemCount() - 1);
            return app.shows(R.id.friendInviteContactDisplayName, "Carl");
        }));
        home.findViewById(R.id.friendInviteContactInvite).performClick();
        // Invite opens a list dialog of Carl's addresses; his only address is the first item.
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("carl@mail.example", choices.getAdapter().getItem(0).toString());
        choices.performItemClick(null, 0, 0);

        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, invite.getAction());
        assertEquals("mailto", invite.getData().getScheme());
        assertEquals("carl@mail.example", invite.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String text = invite.getStringExtra(Intent.EXTRA_TEXT);
        String link = text.substring(text.indexOf("https://"));
        assertEquals("https://links.example/u/ann", link);   // ann is visible: her links carry no code
        // Opening the link inside the app shows Ann's own profile card, because she is the one
        // logged in.
        app.view(link);
        View card = home.findViewById(R.id.mainPageProfileView);
        assertTrue(app.waitFor(() -> card.isShown() && "ann".contentEquals(((TextView) card.findViewById(R.id.pageProfileUsername)).getText())));
        // Her own card shows whole; its Add copies her profile link, the same link.
        assertTrue(app.waitFor(() -> "Grows tomatoes".contentEquals(((TextView) card.findViewById(R.id.pageProfileBio)).getText())));
        // On her own card, Add copies her profile link to the clipboard instead of sending a
        // request.
        card.findViewById(R.id.pageProfileAddFriendButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // bob, with the app open, opens it: ann's whole card, whose Add sends her a request.
        card.findViewById(R.id.pageProfileCloseButton).performClick();
        // The toolbar's left image opens the navigation menu, where the logout item lives.
        home.findViewById(R.id.bridaNorToolbarLeftImage).performClick();
        app.settle();
        home.findViewById(R.id.navMenuLogout).performClick();
        app.settle();
        Activity bobsHome = app.logIn("bob", "secret12");
        app.view(link);
        View bobsCard = bobsHome.findViewById(R.id.mainPageProfileView);
        View add = bobsCard.findViewById(R.id.pageProfileAddFriendButton);
        // Bob sees Ann's whole card with its Add button and her bio.
        assertTrue(app.waitFor(() -> bobsCard.isShown() && add.isShown()
                && "Grows tomatoes".contentEquals(((TextView) bobsCard.findViewById(R.id.pageProfileBio)).getText())));
        add.performClick();
        app.settle();
        // The request Bob's Add sent is the first one in Ann's received friend requests.
        assertEquals("bob", new JSONObject(AppDriver.post("friends", "username", "ann", "password", ann.getString("secret")))
                .getJSONArray("received").getJSONObject(0).getString("username"));
    }

    /** Taps an item of the popup menu the screen shows. */
    private void pickMenuItem(int itemId) {
        // A popup menu is a window of its own, so the last view added to the window manager is
        // taken to be the menu.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.current().getWindowManager())).getViews();
        ListView menu = MessageDetailsTest.listIn(windows.get(windows.size() - 1));
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Items are matched by menu id rather than by position, and the click passes the
            // matching index.
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, i);
            }
        }
        app.settle();
    }

    /** The device's address book: one contact, Carl, with an e-mail address only. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor's columns are the caller's projection and the row values are positional,
            // so addRow throws whenever the projection has a different number of columns than the
            // row.
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                // Four values for a contacts query, in the order of the projection the app asks
                // for.
                rows.addRow(new Object[]{1, "carl", "Carl", null});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                // Six values for the e-mail query, including Carl's home address. Any other URI
                // gets an empty cursor.
                rows.addRow(new Object[]{"carl", "Carl", 1, "carl@mail.example", ContactsContract.CommonDataKinds.Email.TYPE_HOME, null});
            }
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
