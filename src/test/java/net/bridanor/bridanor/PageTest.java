package net.bridanor.bridanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.Activities.PageActivity;
import net.bridanor.bridanor.Activities.PageAdminActivity;
import net.bridanor.bridanor.Activities.PageMembersActivity;
import net.bridanor.bridanor.Activities.PageNewMessageActivity;
import net.bridanor.bridanor.Activities.PageSharingActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageTest {

    private AppDriver app;
    private MainActivity home;

    @Before
    public void startServer() throws Exception {
        app = new AppDriver();
        // The app keeps its preferences in a static field, so page keys saved in an earlier test (same ids) are dropped.
        BridaNor.getPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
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
        JSONObject ann = app.register("ann", "secret12");
        PageActivity page = createPage("Garden club");
        post(page, "Tomatoes are ripe");
        ((RecyclerView) page.findViewById(R.id.pageMessagesRecyclerView)).getChildAt(0).performClick();
        assertTrue(app.waitFor(() -> count(page.messageActivity, "Tomatoes are ripe") == 1));
        page.findViewById(R.id.pageMessageNewCommentButton).performClick();
        write(page, "Mine too");
        assertTrue(app.waitFor(() -> count(page.messageActivity, "Mine too") == 1));
        // Job 31: the page's refresh after the reply, started while the page's poll is out, ends with the page's whole list
        // while the poll's answer is held; that answer, let go afterwards, doesn't empty it.
        RecyclerView posts = page.findViewById(R.id.pageMessagesRecyclerView);
        app.whileHeld("getPageComment", () -> { }, () -> {
            page.messageActivity.findViewById(R.id.pageMessageCommentReply).performClick();
            write(page, "Same here");
            assertTrue(app.waitFor(() -> posts.getAdapter().getItemCount() == 1, 10));
        }, "messageId=0");
        assertTrue(app.waitFor(() -> count(page.messageActivity, "Same here") == 1));
        page.messageActivity.refreshComments();
        app.settle();
        // The comment's button to its replies shows its label whole.
        TextView replies = page.messageActivity.findViewById(R.id.pageMessageCommentMessageIconButton);
        assertTrue(app.waitFor(() -> AppDriver.whole(replies)));
        assertEquals(1, count(page.messageActivity, "Mine too"));
        assertEquals(1, count(page.messageActivity, "Same here"));
        // A comment followed at once by Back, the page's refresh after it held until the post has closed and the page's
        // info answered while the post closes: the page keeps its posts, its poll and its New post button.
        app.whileHeld("getPageComment", () -> {
            try {
                app.whileHeld("pageInfo", () -> {
                    page.findViewById(R.id.pageMessageNewCommentButton).performClick();
                    write(page, "Me as well");
                }, page::onBackPressed, "getInfo=1");
                Thread.sleep(300);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, () -> assertTrue(app.waitFor(() -> !page.messageActivity.isShown())), "messageId=0", "firstLoad=1");
        assertTrue(app.waitFor(() -> shown(page, "Tomatoes are ripe") && posts.getAdapter().getItemCount() == 1));
        app.settle();
        assertTrue(page.findViewById(R.id.pageNewPostButton).isShown());
        JSONObject bob = app.register("bob", "secret12");
        post("joinPage", bob, "pageId", "" + page.pageId);
        pollBrings(page, ann, bob, "Beans too");
    }

    /**
     * Job 31: with the page muted by its user (so no notification refreshes it), a post that another member adds
     * afterwards reaches the page's list with the page's 10-second poll, on top of the page's Newest list.
     */
    private void pollBrings(PageActivity page, JSONObject user, JSONObject member, String text) throws Exception {
        post("mutePage", user, "pageId", "" + page.pageId, "mute", "1");
        post("sendPageMessage", member, "pageId", "" + page.pageId, "message", CryptoUtils.encryptString(text, PageHelper.getPagePassword(page.pageId)));
        RecyclerView posts = page.findViewById(R.id.pageMessagesRecyclerView);
        assertTrue(app.waitFor(() -> shown(page, text) && count(posts.getChildAt(0), text) == 1 && posts.getChildAt(0).getTop() >= 0));
    }

    @Test
    @Config(qualifiers = "w360dp")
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

        // Job 30: two users joined the page today, so on another's Rising list it shows "+2 new this week".
        MainActivity other = login("carl");
        app.tap(R.id.bottomBarSocialNetworkLinearLayout);
        // Its toolbar's create button says what it does, whole, beside Search, and at 360 dp the tab's title shows whole.
        TextView create = other.findViewById(R.id.socialNetworkCreatePageButton), title = other.findViewById(R.id.navToolbarHeaderTitleTextView);
        assertTrue(AppDriver.whole(create) && "Create page".contentEquals(create.getText()) && AppDriver.whole(other.findViewById(R.id.bridaNorToolbarSearchButton)));
        assertTrue(AppDriver.whole(title) && title.getLayout().getEllipsisCount(0) == 0);
        app.screenshot(new File("target/pages-tab.png"));
        RecyclerView rising = other.findViewById(R.id.socialNetworkRisingCommunityRecycleView);
        assertTrue(app.waitFor(() -> row(rising, "Garden club") != null && AppDriver.texts(row(rising, "Garden club")).contains("+2 new this week")));
    }

    /**
     * Job 33: an open post that never expires stays open and shows its link's preview; its comments from three users
     * show newest first, then oldest first, then only the moderators' and admins' comments, as chosen in the comments menu.
     */
    @Test
    @Config(qualifiers = "h640dp")   // a phone tall enough for the post, its link preview and the comments
    public void aNeverExpiringPostStaysOpenAndItsCommentsSortAndFilter() throws Exception {
        JSONObject ann = app.register("ann", "secret12"), bob = app.register("bob", "secret12"), carl = app.register("carl", "secret12");
        PageActivity created = createPage("Garden club", false);
        String pageId = "" + created.pageId;
        // Left for the home screen, as Back does, the created page stops its poll.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(created);
        // A post that never expires, and a comment from each user's other phone; they hold the page's key too.
        String password = PageHelper.getPagePassword(Integer.parseInt(pageId));
        String postId = new JSONObject(post("sendPageMessage", ann, "pageId", pageId, "infinite", "1",
                "message", CryptoUtils.encryptString("Tomatoes are ripe", password),
                "linkDetails", new JSONObject().put("link", "https://garden.example/tomatoes").put("title", "Growing tomatoes").toString())).getString("messageId");
        JSONObject[] users = {ann, bob, carl};
        String[] texts = {"First", "Second", "Third"};
        for (int i = 0; i < 3; i++) {
            if (i > 0) post("joinPage", users[i], "pageId", pageId);
            post("sendPageMessage", users[i], "pageId", pageId, "pageMessageId", postId, "infinite", "1", "message", CryptoUtils.encryptString(texts[i], password));
        }
        PageActivity page = openFromPagesTab(home, MY_PAGES, "Garden club");
        assertTrue(app.waitFor(() -> shown(page, "Tomatoes are ripe")));
        ((RecyclerView) page.findViewById(R.id.pageMessagesRecyclerView)).getChildAt(0).performClick();
        assertTrue(app.waitFor(() -> authors(page).equals(List.of("carl", "bob", "ann")) && shown(page, "Third")));
        View preview = page.messageActivity.findViewById(R.id.linkPreviewCardView);
        assertTrue(app.waitFor(() -> preview.isShown() && preview.getWidth() > 0 && shown(page, "Growing tomatoes")));
        Thread.sleep(1500);
        app.settle();
        assertTrue(page.messageActivity.isShown());

        // Sort and Show change while the page's poll is out: the page's list still follows the page afterwards (job 31).
        app.whileHeld("getPageComment", () -> { }, () -> {
            page.messageActivity.findViewById(R.id.pageHeaderSortButtonLinearLayout).performClick();
            page.findViewById(R.id.sortFilterMenuOldest).performClick();
            assertTrue(app.waitFor(() -> authors(page).equals(List.of("ann", "bob", "carl")) && shown(page, "First")));
            assertEquals(1, page.messageActivity.sortType);

            page.messageActivity.findViewById(R.id.pageHeaderFilterButtonLinearLayout).performClick();
            page.findViewById(R.id.sortFilterMenuAdminMods).performClick();
            assertTrue(app.waitFor(() -> authors(page).equals(List.of("ann")) && shown(page, "First") && !shown(page, "Second")));
        }, "messageId=0");
        app.screenshot(new File("target/page-post.png"));
        page.onBackPressed();
        pollBrings(page, ann, bob, "Beans too");
    }

    /** The authors of the open post's comments, in the order of its list. */
    private static List<String> authors(PageActivity page) {
        return page.messageActivity.commentIds.stream().map(id -> page.messageActivity.commentsById.get(id).username).collect(Collectors.toList());
    }

    /** Job 34: a new post with a picture shows its media on the page. */
    @Test
    public void aNewPostWithAPictureShowsItsMedia() throws Exception {
        createPage("Garden club", false);
        PageActivity page = openFromPagesTab(home, MY_PAGES, "Garden club");
        page.findViewById(R.id.pageNewPostButton).performClick();
        PageNewMessageActivity writer = (PageNewMessageActivity) app.settle();
        pickImage(writer, R.id.pageNewMessageAddMediaButton);
        app.type(R.id.pageNewMessageEditText, "Our first harvest");
        assertTrue(app.waitFor(() -> {
            writer.findViewById(R.id.pageNewMessageSendButton).performClick();
            return writer.isFinishing();
        }));
        shadowOf(page).receiveResult(new Intent(page, PageNewMessageActivity.class), shadowOf(writer).getResultCode(), shadowOf(writer).getResultIntent());
        assertTrue(app.waitFor(() -> {
            ImageView picture = page.findViewById(R.id.mediaViewImage1);
            return shown(page, "Our first harvest") && picture != null && picture.getDrawable() != null;
        }));
    }

    /** A new post whose picture the server refuses (its page deleted on the owner's other phone meanwhile) says that sending failed. */
    @Test
    public void aPostWhosePictureIsRefusedSaysSendingFailed() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        PageActivity page = createPage("Garden club");
        page.findViewById(R.id.pageNewPostButton).performClick();
        PageNewMessageActivity writer = (PageNewMessageActivity) app.settle();
        pickImage(writer, R.id.pageNewMessageAddMediaButton);
        app.type(R.id.pageNewMessageEditText, "Our first harvest");
        app.whileHeld("uploadPageMedia", () -> app.waitFor(() -> {
            writer.findViewById(R.id.pageNewMessageSendButton).performClick();
            return writer.isFinishing();
        }), () -> {
            try {
                post("deletePage", ann, "pageId", "" + page.pageId);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(app.waitFor(() -> ShadowToast.showedToast(writer.getString(R.string.screens_send_failed))));
    }

    /** A link typed into a new post's link panel replaces the post's link once typing pauses for 3 s. */
    @Test
    public void aLinkTypedIntoTheLinkPanelReplacesThePostsLink() throws Exception {
        PageActivity page = createPage("Garden club");
        page.findViewById(R.id.pageNewPostButton).performClick();
        PageNewMessageActivity writer = (PageNewMessageActivity) app.settle();
        app.type(R.id.pageNewMessageEditText, "Look https://garden.example/tomatoes");
        ((TextView) writer.findViewById(R.id.pageNewMessageEditText)).append(" ");
        assertTrue(app.waitFor(() -> writer.findViewById(R.id.linkPreviewPostLinkEditText).isShown()));
        app.type(R.id.linkPreviewPostLinkEditText, "https://seeds.example/peppers");
        assertTrue(app.waitFor(() -> "https://seeds.example/peppers".equals(writer.mentionQuery)));
        assertTrue(((TextView) writer.findViewById(R.id.pageNewMessageEditText)).getText().toString().contains("seeds.example"));
    }

    /** Job 35: the admin reopens the page's administration, invites a friend and shares the page's link, which opens the page for another user. */
    @Test
    @Config(qualifiers = "h640dp")
    public void theAdminInvitesAFriendAndTheSharedLinkOpensThePage() throws Exception {
        JSONObject ann = app.register("ann", "secret12"), bob = app.register("bob", "secret12");
        ConversationTest.befriend(ann, bob);
        createPage("Garden club", false);
        PageActivity page = openFromPagesTab(home, MY_PAGES, "Garden club");
        app.screenshot(new File("target/page.png"));
        PageAdminActivity admin = (PageAdminActivity) app.tap(R.id.pageAdminButton);
        assertTrue(app.waitFor(() -> admin.findViewById(R.id.pageAdminLoadingScreen).getVisibility() == View.GONE && shown(admin, "Garden club")));
        assertFalse(admin.isFinishing());
        app.screenshot(new File("target/page-admin.png"));
        // The moderators' title, the member lists' names, Invite and the sharing section's title and note are there, whole.
        readWhole(admin, R.id.pageAdminModeratorsTextView, R.id.pageAdminMembersAllUsersTextView, R.id.pageAdminMembersSuspendedUsersTextView,
                R.id.pageAdminMembersBannedUsersTextView, R.id.pageAdminInviteButton, R.id.pageAdminSharingTitleView, R.id.pageAdminSharingDescriptionTextView);
        // Job 33: the moderators' last tile reads as adding one (its label whole, no word broken), and a finger at its centre opens the picker.
        RecyclerView mods = admin.findViewById(R.id.pageAdminModeratorsRecyclerView);
        View tile = mods.getChildAt(mods.getChildCount() - 1);
        tile.requestRectangleOnScreen(new Rect(0, 0, tile.getWidth(), tile.getHeight()), true);
        TextView label = tile.findViewById(R.id.pageModDelete);
        assertTrue(admin.getString(R.string.text_add_moderator_only).contentEquals(label.getText()) && AppDriver.whole(label) && label.getLineCount() <= 2);
        post("joinPage", app.register("carl", "secret12"), "pageId", "" + page.pageId);
        assertTrue(app.touch(tile) instanceof PageMembersActivity && app.current().getIntent().getBooleanExtra("addingModerators", false));
        // The picked member's panel covers the list, hidden until then: Close hides it, and a finger on its Add makes carl a moderator.
        View panel = app.current().findViewById(R.id.pageMembersModeratorView);
        RecyclerView members = app.current().findViewById(R.id.pageMembersRecyclerView);
        assertTrue(app.waitFor(() -> row(members, "carl") != null) && !panel.isShown());
        for (int id : new int[] {R.id.pageMembersModeratorCloseButton, R.id.pageMembersModeratorAddButton}) {
            row(members, "carl").findViewById(R.id.pageMembersMemberModeratorButton).performClick();
            // Its fade in over, the fade is cleared before drawing: a drawing here (frame time 0) would take it back to its transparent start.
            assertTrue(app.waitFor(() -> panel.getAnimation().hasEnded()));
            panel.clearAnimation();
            app.screenshot(new File("target/page-moderator.png"));
            // Its likes and dislikes are named, and the options the warning announces follow it.
            readWhole(app.current(), R.id.pageMembersModeratorUpArrow, R.id.pageMembersModeratorDownArrow,
                    R.id.pageMembersModeratorBulletText1, R.id.pageMembersModeratorBulletText2, R.id.pageMembersModeratorBulletText3);
            app.touch(panel.findViewById(id));
            assertTrue(app.waitFor(() -> !panel.isShown()));
        }
        assertTrue(app.waitFor(() -> {
            try {
                return post("pageInfo", ann, "pageId", "" + page.pageId).contains("\"modInvited\":1");
            } catch (Exception e) {
                return false;
            }
        }));
        app.back();
        // The new moderator's tile keeps its Delete whole on one line, under a round avatar.
        assertTrue(app.waitFor(() -> mods.getChildCount() == 2));
        TextView delete = mods.getChildAt(0).findViewById(R.id.pageModDelete);
        View avatar = mods.getChildAt(0).findViewById(R.id.pageModAvatar);
        assertTrue(AppDriver.whole(delete) && delete.getLineCount() == 1 && avatar.getWidth() == avatar.getHeight());
        app.screenshot(new File("target/page-admin-mods.png"));

        PageMembersActivity friends = (PageMembersActivity) app.tap(R.id.pageAdminInviteButton);
        RecyclerView list = friends.findViewById(R.id.pageMembersRecyclerView);
        assertTrue(app.waitFor(() -> row(list, "bob") != null));
        row(list, "bob").findViewById(R.id.pageMembersMemberAddFriendButton).performClick();
        admin.findViewById(R.id.pageAdminInviteButton).performClick();
        PageMembersActivity again = (PageMembersActivity) app.settle();
        assertTrue(app.waitFor(() -> shown(again, again.getString(R.string.text_invited))));

        admin.findViewById(R.id.pageAdminSharingButton).performClick();
        PageSharingActivity sharing = (PageSharingActivity) app.settle();
        TextView link = sharing.findViewById(R.id.pageSharingLink);
        assertTrue(app.waitFor(() -> link.getText().toString().startsWith("https://links.example/p/" + page.pageId + "/") && !link.getText().toString().endsWith("/")));
        // The screen's title and labels are there, whole, who can share the link right above its choices.
        readWhole(sharing, R.id.pageSharingHeaderTextView, R.id.pageSharingEnableTitleTextView, R.id.pageSharingAliasHeaderTextView,
                R.id.pageSharingResetCodeTextView, R.id.pageSharingWhoTextView);
        assertEquals(sharing.findViewById(R.id.pageSharingWhoTextView).getBottom(), sharing.findViewById(R.id.pageSharingEveryoneView).getTop());
        app.tap(R.id.pageSharingCopyButton);
        app.screenshot(new File("target/page-sharing.png"));
        TextView pencil = sharing.findViewById(R.id.pageSharingAliasPencil);
        pencil.requestRectangleOnScreen(new Rect(0, 0, pencil.getWidth(), pencil.getHeight()), true);
        assertTrue(AppDriver.whole(pencil) && app.shows(R.id.pageSharingAliasPencil, "Edit alias"));
        ClipboardManager clipboard = (ClipboardManager) sharing.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(link.getText().toString(), copied);

        MainActivity other = login("bob");
        app.view(copied);
        assertTrue(app.waitFor(() -> other.findViewById(R.id.pageInfoJoinButton).isShown()));
        assertEquals("Garden club", ((TextView) other.findViewById(R.id.infoTitleTextView)).getText().toString());
    }

    /** Job 37: a new member of a private page, accepted by its owner, picks up the page's key and reads the posts' text. */
    @Test
    public void aNewMemberOfAPrivatePageReadsItsPosts() throws Exception {
        JSONObject ann = app.register("ann", "secret12");
        PageActivity created = createPage("Garden club", true);
        int pageId = created.pageId;
        String password = PageHelper.getPagePassword(pageId);
        post(created, "Tomatoes are ripe");
        MainActivity main = login("bob");
        main.openPageByIdOrAlias("" + pageId, "");
        app.settle();
        assertTrue(app.waitFor(() -> main.findViewById(R.id.pageInfoJoinButton).isShown()));
        main.findViewById(R.id.pageInfoJoinButton).performClick();
        app.settle();

        // The owner accepts the request on her other phone, wrapping the page's key for bob's device.
        JSONObject request = new JSONObject(AppDriver.post("getPageMemberRequests", "username", "ann", "password", ann.getString("secret"),
                "pageId", "" + pageId)).getJSONArray("requests").getJSONObject(0);
        JSONObject device = request.getJSONArray("devices").getJSONObject(0);
        String key = CryptoUtils.encryptWithPublicKey(password, CryptoUtils.parsePublicKey(device.getString("pem")), device.getInt("usePadding") == 1);
        post("updatePageMemberRequest", ann, "pageId", "" + pageId, "uid", request.getString("uid"), "action", "1",
                "pws", new JSONArray().put(new JSONObject().put("did", device.get("did")).put("key", key).put("padding", device.get("usePadding"))).toString());

        openPagesTab(main, FOLLOWING);
        assertTrue(app.waitFor(() -> password.equals(PageHelper.getPagePassword(pageId))));
        PageActivity member = openFromPagesTab(main, FOLLOWING, "Garden club");
        assertTrue(app.waitFor(() -> shown(member, "Tomatoes are ripe")));
    }

    /** Opens a page as a link or notification does, over the home screen. */
    private PageActivity openPage(MainActivity main, int pageId) {
        main.openPageActivity(pageId, 0);
        return (PageActivity) app.settle();
    }

    /**
     * Logs in through the login screen, logging the previous user out from the home screen's menu first; a user
     * not yet registered is registered first (the server refuses a name it knows).
     */
    private MainActivity login(String user) throws Exception {
        AppDriver.post("register", "username", user, "password", "secret12");
        if (home != null) {
            home.findViewById(R.id.navMenuLogout).performClick();
            app.settle();
        }
        home = app.logIn(user, "secret12");
        return home;
    }

    /** Posts a form to the server as the registered user's other phone, returning the answer. */
    private static String post(String endpoint, JSONObject user, String... fields) throws Exception {
        String[] all = new String[fields.length + 4];
        all[0] = "username";
        all[1] = user.getString("username");
        all[2] = "password";
        all[3] = user.getString("secret");
        System.arraycopy(fields, 0, all, 4, fields.length);
        return AppDriver.post(endpoint, all);
    }

    /** The Pages tab's lists: the pages the user follows, and the user's own pages. */
    private static final int FOLLOWING = 0, MY_PAGES = 2;

    private void openPagesTab(MainActivity main, int list) {
        // Coming back to the home screen refreshes its lists, as its onResume does.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        main.findViewById(R.id.bottomBarSocialNetworkLinearLayout).performClick();
        app.settle();
        ((TabLayout) main.findViewById(R.id.socialNetworkTabLayout)).getTabAt(list).select();
        app.settle();
    }

    /** Opens a page from one of the Pages tab's lists, as a tap on its row does. */
    private PageActivity openFromPagesTab(MainActivity main, int list, String title) {
        openPagesTab(main, list);
        RecyclerView pages = main.findViewById(list == MY_PAGES ? R.id.socialNetworkMyPagesRecycleView : R.id.socialNetworkFollowingRecycleView);
        assertTrue(app.waitFor(() -> row(pages, title) != null));
        row(pages, title).findViewById(R.id.pageItemRelativeLayout).performClick();
        return (PageActivity) app.settle();
    }

    /** The shown row of the list with a text that starts with the given one. */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).stream().anyMatch(t -> t.startsWith(text))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Creates a page as the home screen's create button does, and follows the admin screen's result to the page. */
    private PageActivity createPage(String title) throws Exception {
        return createPage(title, false);
    }

    private PageActivity createPage(String title, boolean approval) throws Exception {
        MainActivity main = login("ann");
        PageAdminActivity admin = (PageAdminActivity) app.tap(R.id.socialNetworkCreatePageButton);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        pickImage(admin, R.id.pageAdminEditBannerButton);
        pickImage(admin, R.id.pageAdminEditAvatarButton);
        app.type(R.id.pageAdminTitleEditText, title);
        ((Switch) admin.findViewById(R.id.pageAdminSearchSwitch)).setChecked(true);
        ((Switch) admin.findViewById(R.id.pageAdminApprovalSwitch)).setChecked(approval);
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

    /** Asserts that each of the screen's text views holds a text and shows it whole. */
    private static void readWhole(Activity screen, int... ids) {
        for (int id : ids) {
            TextView view = screen.findViewById(id);
            assertTrue(screen.getResources().getResourceEntryName(id), view.length() > 0 && AppDriver.whole(view));
        }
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
