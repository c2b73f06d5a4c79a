package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.PageActivity;
import net.bridanor.bridanor.Activities.PageAdminActivity;
import net.bridanor.bridanor.Activities.PageNewMessageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    private AppDriver app;
    private MainActivity home;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stopServer() {
        app.stop();
    }

    @Test
    public void createdPageKeepsItsPasswordAndOpens() throws Exception {
        PageActivity page = createPage("Garden club");
        assertEquals("Garden club", ((TextView) page.findViewById(R.id.pageTitleTextView)).getText().toString());
        String password = PageHelper.getPagePassword(page.pageId);
        assertNotNull(password);
        assertEquals(password, page.pagePassword);
    }

    @Test
    public void postWrittenOnThePageShowsDecryptedInItsList() throws Exception {
        PageActivity page = createPage("Garden club");
        post(page, "Tomatoes are ripe");
        String stored = page.messagesById.values().iterator().next().messageText;
        assertNotEquals("Tomatoes are ripe", stored);
        assertEquals("Tomatoes are ripe", CryptoUtils.decryptString(stored, PageHelper.getPagePassword(page.pageId)));
    }

    @Test
    public void commentAndReplyInAnOpenPostShowOnce() throws Exception {
        PageActivity page = createPage("Garden club");
        post(page, "Tomatoes are ripe");
        ((RecyclerView) page.findViewById(R.id.pageMessagesRecyclerView)).getChildAt(0).performClick();
        assertTrue(app.waitFor(() -> count(page.messageActivity, "Tomatoes are ripe") == 1));
        page.findViewById(R.id.pageMessageNewCommentButton).performClick();
        write(page, "Mine too");
        assertTrue(app.waitFor(() -> count(page.messageActivity, "Mine too") == 1));
        page.messageActivity.findViewById(R.id.pageMessageCommentReply).performClick();
        write(page, "Same here");
        assertTrue(app.waitFor(() -> count(page.messageActivity, "Same here") == 1));
        page.messageActivity.refreshComments();
        app.settle();
        assertEquals(1, count(page.messageActivity, "Mine too"));
        assertEquals(1, count(page.messageActivity, "Same here"));
    }

    @Test
    public void postsStayHiddenFromOthersUntilTheyJoin() throws Exception {
        PageActivity page = createPage("Garden club");
        int pageId = page.pageId;
        post(page, "Tomatoes are ripe");
        MainActivity main = login("bob");
        PageActivity outside = openPage(main, pageId);
        assertTrue(app.waitFor(() -> shown(outside, outside.getString(R.string.screens_page_empty))));
        assertFalse(shown(outside, "ann"));

        outside.finish();
        main.openPageByIdOrAlias("" + pageId, "");
        app.settle();
        assertTrue(app.waitFor(() -> main.findViewById(R.id.pageInfoJoinButton).isShown()));
        main.findViewById(R.id.pageInfoJoinButton).performClick();
        assertTrue(app.waitFor(() -> !main.findViewById(R.id.pageInfoJoinButton).isShown()));
        PageActivity member = openPage(main, pageId);
        // The post's author shows; its text waits for a member's device to wrap the page password for this one.
        assertTrue(app.waitFor(() -> shown(member, "ann")));
    }

    /** Opens a page as a link or notification does, over the home screen. */
    private PageActivity openPage(MainActivity main, int pageId) {
        main.openPageActivity(pageId, 0);
        return (PageActivity) app.settle();
    }

    /** Logs in through the login screen, logging the previous user out from the home screen's menu first. */
    private MainActivity login(String user) throws Exception {
        app.register(user, "secret12");
        Activity screen = home != null ? home : app.launch();
        if (screen instanceof MainActivity) {
            screen.findViewById(R.id.navMenuLogout).performClick();
            app.settle();
        }
        app.type(R.id.loginUsername, user);
        app.type(R.id.loginPassword, "secret12");
        home = (MainActivity) app.tap(R.id.loginLogin);
        return home;
    }

    /** Creates a page as the home screen's create button does, and follows the admin screen's result to the page. */
    private PageActivity createPage(String title) throws Exception {
        MainActivity main = login("ann");
        PageAdminActivity admin = (PageAdminActivity) app.tap(R.id.socialNetworkCreatePageButton);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        pickImage(admin, R.id.pageAdminEditBannerButton);
        pickImage(admin, R.id.pageAdminEditAvatarButton);
        app.type(R.id.pageAdminTitleEditText, title);
        ((Switch) admin.findViewById(R.id.pageAdminSearchSwitch)).setChecked(true);
        app.tap(R.id.pageAdminCreatePageButton);
        TextView button = admin.findViewById(R.id.pageAdminCreatePageButton);
        assertTrue(app.waitFor(() -> "View Page".contentEquals(button.getText())));
        app.tap(R.id.pageAdminCreatePageButton);
        ShadowActivity shadow = shadowOf(admin);
        assertTrue(admin.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, PageAdminActivity.class), shadow.getResultCode(), shadow.getResultIntent());
        return (PageActivity) app.settle();
    }

    private void pickImage(Activity screen, int button) throws Exception {
        File file = File.createTempFile("pick", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen.findViewById(button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Writes a post through the page's new post button and waits for it in the page's list. */
    private void post(PageActivity page, String text) {
        page.findViewById(R.id.pageNewPostButton).performClick();
        write(page, text);
        assertTrue(app.waitFor(() -> shown(page, text)));
    }

    /** Writes the text in the writer the page just opened and returns to the page with the writer's result. */
    private void write(PageActivity page, String text) {
        PageNewMessageActivity writer = (PageNewMessageActivity) app.settle();
        app.type(R.id.pageNewMessageEditText, text);
        app.tap(R.id.pageNewMessageSendButton);
        assertTrue(app.waitFor(writer::isFinishing));
        shadowOf(page).receiveResult(new Intent(page, PageNewMessageActivity.class),
                shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
    }

    private static boolean shown(Activity screen, String text) {
        return count(screen.getWindow().getDecorView(), text) > 0;
    }

    /** How many shown TextViews under the view hold the text. */
    private static int count(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int n = view instanceof TextView && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += count(((ViewGroup) view).getChildAt(i), text);
        }
        return n;
    }
}
