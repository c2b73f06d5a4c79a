package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import i1.t_2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import l1.g_2;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DividerDecoration;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.MediaUtils;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.MessageThreadAdapter;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.PageInfoView;
import net.bridanor.bridanor.PageProfileView;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.ResizeAnimation;
import net.bridanor.bridanor.Screenshot;
import net.bridanor.bridanor.ScreenshotAdapter;
import net.bridanor.bridanor.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import uc.BaseActivity;
import app.discover.DataListener;
import app.discover.PageLists;
import app.discover.PageSelectListener;
import app.discover.SocialPagerAdapter;

public class MainActivity extends BaseActivity implements PageSelectListener, DataListener {

    RelativeLayout termsPrompt;

    private PageInfoView pageInfoView;
    private PageProfileView pageProfileView;
    private ScrollView scrollView;
    private View expandContainer;
    private Button expandHintButton;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;
    private TextView headerTextView;
    private DrawerLayout drawerLayout;
    private View topView;
    private View bottomView;
    private TextView primaryTextView;
    private TextView secondaryTextView;
    private g_2 dialog;
    private boolean dialogShowing2;
    private Button actionButton;
    private MessagesCallback messagesCallback;
    public boolean active;
    private PageLists sessionSource;

    // Privacy prompt
    private View drawerShade;
    private TextView privacyTitle;
    private TextView privacySubtitle;
    private Button privacyContinue;
    private Button privacyFriends;
    private Button privacyEveryone;

    // Navigation menu
    private RelativeLayout navProContainer;
    private View navProfileView;
    private Button navMenuButton;

    // Friend data
    private List<Friend> friendList2;
    private List<Friend> friends;
    private List<Friend> messageList;
    private Map<String, Integer> friendGroupIds;
    private Map<String, Object> alertPayload;

    // Sets the mute flag on the thread once the request succeeds
    private static class FlagCallback implements ApiClient.ApiCallback {

        /**
         * The thread is held weakly so a slow request does not keep it alive. If it has been
         * collected by the time the response arrives, nothing is set.
         */
        private WeakReference<MessageThread> groupRef;
        private boolean flag;

        private FlagCallback(final MessageThread group, final boolean flag) {
            this.groupRef = new WeakReference<>(group);
            this.flag = flag;
        }

        @Override
        public void onSuccess(final Object response) {
            final MessageThread group = groupRef.get();

            if (group != null) {
                group.isMuted = flag;
            }
        }

        @Override
        public void onFailure(final t_2 err) {
        }
    }

    private void setupPrivacyView() {
        this.drawerShade = findViewById(R.id.privacyView);

        final ImageView privacyViewLogo = (ImageView) findViewById(R.id.privacyViewLogo);
        this.privacyTitle = (TextView) findViewById(R.id.privacyViewTitle);
        this.privacySubtitle = (TextView) findViewById(R.id.privacyViewSubtitle);

        privacyTitle.setTypeface(BridaNor.getObviouslyNarrowMedium());
        privacySubtitle.setTypeface(BridaNor.getObviouslyNarrow());

        this.privacyContinue = (Button) findViewById(R.id.privacyViewContinue);
        this.privacyFriends = (Button) findViewById(R.id.privacyViewFriends);
        this.privacyEveryone = (Button) findViewById(R.id.privacyViewEveryone);

        this.privacyFriends.setTypeface(BridaNor.getObviouslyNarrow());
        this.privacyEveryone.setTypeface(BridaNor.getObviouslyNarrow());

        privacyFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectToggle(0);
            }
        });

        privacyEveryone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectToggle(1);
            }
        });

        privacyContinue.setTypeface(BridaNor.getObviouslyCondensedBold());
        privacyContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPendingSyncOff();
                final Map<String, String> billing = new HashMap<String, String>();
                billing.put("type", "1");
                // The Continue button's tag carries the chosen value and must be set before this
                // click. The request has no callback, so the prompt closes whatever the server
                // answers.
                billing.put("value", privacyContinue.getTag().toString());
                ApiClient.request("invisible", billing, null);

                drawerShade.setAlpha(1.0f);
                Animation fadeOut = new AlphaAnimation(1, 0);

                fadeOut.setDuration(200);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        drawerShade.setVisibility(View.GONE);
                        // Alpha is reset after hiding so the shade is fully opaque the next time
                        // it is shown.
                        drawerShade.setAlpha(1.0f);
                        // Lock mode 0 is DrawerLayout.LOCK_MODE_UNLOCKED.
                        drawerLayout.setDrawerLockMode(0);
                        // The session starts only after the fade has finished and the drawer is
                        // unlocked.
                        initSession();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                drawerShade.startAnimation(fadeOut);
            }
        });
    }

    private void clearDatMessagesAndHide() {
        if (alertPayload == null) alertPayload = new HashMap<>();
        // Replacing the array with an empty one makes markDatMessageRead and handleDatMessage see
        // zero messages from now on.
        alertPayload.put("datMessages", new JSONArray());
        if (expandContainer != null && expandContainer.getVisibility() == View.VISIBLE) {
            // Collapses the height to 0 over 200 ms at the current width. The banners are
            // refreshed only after the collapse, or at once if nothing is showing.
            Animation anim = new ResizeAnimation(expandContainer, expandContainer.getWidth(), expandContainer.getHeight(), expandContainer.getWidth(), 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) { }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    expandContainer.setVisibility(View.GONE);
                    MainActivity.this.updateAlertBanners();
                }

                @Override
                public void onAnimationRepeat(final Animation animation) { }
            });
            expandContainer.startAnimation(anim);
        }
        else {
            MainActivity.this.updateAlertBanners();
        }
    }

    /**
     * Acts only when exactly one app message is pending. Errors from the handler are swallowed.
     */
    private void handleAppMessages() {
        JSONArray msgs = new JSONArray();
        try {
            msgs = (JSONArray) alertPayload.get("appMessages");
        } catch (final Exception e) { }

        if (msgs.length () == 1) {
            try {
                handleNotification(msgs.getJSONObject(0));
            } catch (final Exception e) { }
        }
    }


    // Screenshot display
    private View emptyView;
    private ArrayList<Screenshot> contacts;
    private ScreenshotAdapter contactAdapter;
    private Button screenshotDismiss;
    private ListView listView;

    private void setupScreenshotOverlay() {
        // Runs only once. Later calls find emptyView set and do nothing.
        if (this.emptyView == null) {
            this.contacts = new ArrayList<Screenshot>();
            final ViewGroup content = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            final ViewGroup container;
            // Exact class match. When the root is a DrawerLayout, the overlay goes into its first
            // child, the main content, rather than being added as a drawer.
            if( content.getClass().equals(DrawerLayout.class) ) {
                container = (ViewGroup) content.getChildAt(0);
            }
            else {
                container = content;
            }

            // Inflated against the container but attached separately, so the container's layout
            // params apply.
            emptyView = getLayoutInflater().inflate(R.layout.main_screenshot, container, false);
            container.addView(emptyView);

            this.screenshotDismiss = (Button) emptyView.findViewById(R.id.mainScreenshotDismiss);
            this.listView = (ListView) emptyView.findViewById(R.id.mainScreenshotList);
            TextView title = (TextView) emptyView.findViewById(R.id.mainScreenshotTitle);

            title.setTypeface(BridaNor.getZwodreiFont());

            screenshotDismiss.setTypeface(BridaNor.getZwodreiFont());
            screenshotDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contacts.clear();
                    cancelScreenshotNotification();
                    Animation fadeOut = new AlphaAnimation(1, 0);

                    fadeOut.setDuration(200);
                    fadeOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            emptyView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    emptyView.startAnimation(fadeOut);
                }
            });

            // The overlay starts hidden until screenshots are shown.
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Acts only when exactly one message is pending. alertPayload must be non-null. If the id
     * cannot be read, 0 is sent as systemId.
     */
    private void markDatMessageRead() {
        JSONArray msgs;
        if (alertPayload.containsKey("datMessages")) {
            msgs = (JSONArray) alertPayload.get("datMessages");
        }
        else {
            msgs = new JSONArray();
        }
        if (msgs.length() == 1) {
            Map<String, Object> params = new HashMap<String, Object>();
            int mid = 0;
            try {
                mid = msgs.getJSONObject(0).getInt("id");
            } catch (Exception e) { }
            params.put("systemId", mid);
            ApiClient.send("markDatMessage", params);
            // The local state is cleared straight away, without waiting for the server.
            clearDatMessagesAndHide();
        }
    }

    private void cancelScreenshotNotification() {
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The tag and id must match those the screenshot notification was posted with.
            // Failures are ignored.
            nManager.cancel("screenshot", 0);
        }
        catch (Exception e) { }
    }

    /**
     * Acts as a toggle. An open sheet is hidden, otherwise the single pending message is shown.
     * Zero or several messages do nothing.
     */
    private void handleDatMessage() {
        JSONArray msgs;
        if (alertPayload.containsKey("datMessages")) {
            msgs = (JSONArray) alertPayload.get("datMessages");
        }
        else {
            msgs = new JSONArray();
        }

        if (msgs.length() == 1) {
            if (expandContainer != null && expandContainer.getVisibility() == View.VISIBLE) {
                hideSheet();
            }
            else {
                try {
                    showPendingDat(msgs.getJSONObject(0));
                } catch (Exception e) { }
            }
        }
    }


    // Social network tabs: Following, Discover and My Pages
    private RelativeLayout socialContainer;
    private ViewPager2 socialViewPager;
    private TabLayout tabLayout;
    private SocialPagerAdapter activeRequests;
    private TabLayout.Tab followingTab;
    private TabLayout.Tab discoverTab;
    private TabLayout.Tab myPagesTab;
    int currentTab;
    int discoverBadgeCount;
    int myPagesBadgeCount;
    private SearchView searchView;
    private void setupSocialNetworkTabs() {
        socialContainer = (RelativeLayout) findViewById(R.id.socialNetworkRootRelativeLayout);
        socialViewPager = findViewById(R.id.socialNetworkViewPager);
        tabLayout = (TabLayout)findViewById(R.id.socialNetworkTabLayout);

        final String[] tabTitles = new String[]{
                MediaUtils.getStringRes(this, R.string.text_following),
                MediaUtils.getStringRes(this, R.string.text_discover),
                MediaUtils.getStringRes(this, R.string.text_my_pages)};

        activeRequests = new SocialPagerAdapter(this, sessionSource);
        activeRequests.mainActivity = MainActivity.this;
        // Swiping is disabled, so pages change only through the tabs.
        socialViewPager.setUserInputEnabled(false);
        socialViewPager.setAdapter(activeRequests);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, socialViewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(tabTitles[position]);
                    }
                });
        // The mediator builds the tabs from the adapter on attach, so getTabAt below returns real
        // tabs only after this call. The adapter must supply all three positions that tabTitles
        // covers.
        tabLayoutMediator.attach();

        // Dark mode background for the tab strip
        StateListDrawable bg = new StateListDrawable();
        if (MediaUtils.isDarkMode(getBaseContext())) {
            // The negated attribute makes this entry match whenever that state is absent.
            bg.addState(new int[]{-android.R.attr.strokeColor}, new ColorDrawable(getResources().getColor(R.color.top_bar_header_bg)));
            tabLayout.setBackground(bg);
        }

        // The selection listener is added after this, so it never fires for the initial selection.
        // Tab 0 is colored as selected by hand here.
        followingTab = tabLayout.getTabAt(0);
        followingTab.setCustomView(createTabView(tabTitles[0], currentTab));
        setTabTextColor(0, MediaUtils.getColorRes(getBaseContext(), R.color.bottom_bar_selected_button));
        discoverTab = tabLayout.getTabAt(1);
        discoverTab.setCustomView(createTabView(tabTitles[1], 0));
        myPagesTab = tabLayout.getTabAt(2);
        myPagesTab.setCustomView(createTabView(tabTitles[2], myPagesBadgeCount));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                setTabTextColor(tab.getPosition(), MediaUtils.getColorRes(getBaseContext(), R.color.bottom_bar_selected_button));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabTextColor(tab.getPosition(), MediaUtils.getColorRes(getBaseContext(), R.color.tab_unselected_color));
            }
        });

        // Until the Discover help has been seen, the pager opens on Discover (index 1) without a
        // scroll animation. The flag is not set here.
        if (!SessionPrefs.isSocialNetworkHelpDiscoverSeen()) {
            socialViewPager.setCurrentItem(1, false);
        }
    }

    private void hideSearchKeyboard() {
        // Clearing with submit set to true also delivers the empty query to the query listener
        // before the view collapses.
        searchView.setQuery("", true);
        searchView.setIconified(true);
        this.onSearchClosed();
    }

    private void refreshFeed(final boolean prepareNetwork) {
        if (!swipeRefresh.isRefreshing() && prepareNetwork) {
            // Posted to the view's queue so the spinner is set on the UI thread after pending
            // layout. Messages are requested whether or not the spinner was started.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
        requestMessages();
    }

    // Edit thread settings
    private Timer refreshTimer;
    private void muteGroup(int time, MessageThread group) {
        final int gid = group.gid;
        // A gid of 0 means no group to mute, so no request is made.
        if (gid == 0) {
            return;
        }

        final Map<String, String> billing = new HashMap<String, String>();
        billing.put("groupId", "" + gid);
        billing.put("type", "0");
        billing.put("time", "" + time);
        // The callback always sets isMuted to true. A failed request leaves the flag unchanged.
        ApiClient.request("muteMessage", billing, new FlagCallback(group, true));
    }

    private ListSectionAdapter feedAdapter;
    private ArrayList<PageInfo> inboxThreads;
    private ArrayList<PageInfo> filteredPages;
    private Friend friendDetails;
    private ArrayList<Friend> communityItems;
    private ArrayList<MessageThread> conversations;
    /**
     * Inflated with no parent; the TabLayout supplies the layout params. The badge is shown only
     * for a count above 0 and otherwise keeps its layout visibility.
     */
    private View createTabView(String title, int notificationCount) {
        View customView = null;
        customView = LayoutInflater.from(this)
                .inflate(R.layout.custom_social_network_tab, null);
        TextView tabTitle = (TextView) customView.findViewById(R.id.tabText);
        tabTitle.setText(title);
        if (notificationCount > 0) {
            TextView tabNotificationCount = (TextView) customView.findViewById(R.id.tabNotificationCount);
            tabNotificationCount.setText(String.valueOf(notificationCount));
            tabNotificationCount.setVisibility(View.VISIBLE);
        }
        return customView;
    }

    private void resetThreadLists(){
        inboxThreads = new ArrayList<PageInfo>();
        filteredPages = new ArrayList<PageInfo>();
        // The lists are replaced with new empty instances rather than cleared, and the adapter is
        // told to redraw.
        friendDetails = null;
        communityItems = new ArrayList<Friend>();
        conversations = new ArrayList<MessageThread>();
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    private void setupTermsPrompt() {
        this.termsPrompt = (RelativeLayout) this.findViewById(R.id.termsPrompt);
        // The field is assigned before the early return so termsPrompt is non-null even when the
        // terms were already accepted.
        if(SessionPrefs.isTosSeen()) return;

        termsPrompt.setVisibility(View.VISIBLE);
        final Button termsAgree = (Button) this.findViewById(R.id.termsAgree);
        final Button termsCancel = (Button) this.findViewById(R.id.termsCancel);

        TextView lblInfo = (TextView) findViewById(R.id.termsPromptTextView);
        lblInfo.setMovementMethod(LinkMovementMethod.getInstance());

        termsAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsPrompt.setVisibility(View.GONE);
                SessionPrefs.setTosSeen(true);
                continueAfterTour();
                // The flag is saved locally before the request is sent. Cancel logs out and leaves
                // the prompt showing.
                ApiClient.send("terms", null);
            }
        });
        termsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SessionPrefs.logout();
            }
        });
    }

    // Thread Recycler
    private RecyclerView recyclerView;
    private MessageThreadAdapter conversationAvatars;
    private ArrayList<MessageThread> friendList;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private void setupThreadRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.threadRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        friendList = new ArrayList<>();
        conversationAvatars = new MessageThreadAdapter(this.getApplicationContext(), friendList);
        conversationAvatars.setRecyclerView(recyclerView);
        conversationAvatars.setActivity(this);

        // This must run before setAdapter. RecyclerView refuses to change stable-id mode once the
        // adapter has registered observers.
        conversationAvatars.setHasStableIds(true);

        recyclerView.setAdapter(conversationAvatars);
        DividerDecoration itemDecoration = new DividerDecoration(recyclerView.getContext(), R.drawable.recycler_divider);
        recyclerView.addItemDecoration(itemDecoration);

        swipeRefresh = (SwipeRefreshLayout)this.findViewById(R.id.swipeRefresh);
        // A pull gesture only requests messages; the layout itself shows the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestMessages();
            }
        });
    }

    private void finishOtherActivities() {
        // Walks from the end so the loop stays valid if finishing an activity removes it from the
        // list. It keeps this activity, the splash and every MainActivity instance.
        final ArrayList<Activity> acts = BridaNor.startedActivities;
        for (int i = acts.size() - 1; i >= 0; i--) {
            final Activity a = acts.get(i);

            if (a.equals(this) || a.getClass().equals(SplashActivity.class)
                    || a.getClass().equals(MainActivity.class)) {
                continue;
            }
            a.finish(); // Finishing the activity
        }
    }

    /**
     * An account counts as ready once the privacy prompt has been seen.
     */
    private boolean isAccountReady() {
        return SessionPrefs.isPrivacyPromptSeen();
    }

    private void loadFriendData(final JSONObject friendData) {
        // Group ids are cleared and refilled, but the three friend lists are only appended to.
        // Calling this twice duplicates their entries.
        try {
            this.friendGroupIds.clear();
            final JSONObject groupsJSON = friendData.getJSONObject("friendGroupId");
            for (final Iterator<String> iter = groupsJSON.keys(); iter.hasNext();) {
                final String user = iter.next();
                final Integer groupId = groupsJSON.getInt(user);
                this.friendGroupIds.put(user, groupId);
            }
        }
        catch (final Exception e) {
        }

        // This is a separate try, so a bad friendGroupId object does not stop the friend lists
        // from loading. A failure here keeps the entries already added and skips the later arrays.
        try {
            final JSONArray requests = friendData.getJSONArray("friends");
            for (int i = 0; i < requests.length(); i++) {
                final Friend item = new Friend(requests.getJSONObject(i));
                this.friendList2.add(item);
            }

            final JSONArray fol = friendData.getJSONArray("sent");
            for (int i = 0; i < fol.length(); i++) {
                final Friend f = new Friend(fol.getJSONObject(i));
                this.friends.add(f);
            }

            final JSONArray inc = friendData.getJSONArray("received");
            for (int i = 0; i < inc.length(); i++) {
                final Friend f = new Friend(inc.getJSONObject(i));
                this.messageList.add(f);
            }
        }
        catch (final Exception e) {
        }
    }

    private void dismissOverlays() {
        // pageInfoView is not null-checked and must be set up before this runs.
        if (this.pageInfoView.getVisibility() == View.VISIBLE)  this.pageInfoView.setVisibility(View.GONE);
        if (this.pageProfileView != null && this.pageProfileView.getVisibility() == View.VISIBLE) this.pageProfileView.hideProfile();
        if (dialog != null && MainActivity.this.dialogShowing2) {
            dialog.hide();
            dialogShowing2 = false;
        }
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            try {
                // Goes through the button's handler so the list is cleared, the notification
                // cancelled and the fade run exactly as on a user tap.
                screenshotDismiss.callOnClick();
            }
            catch (Exception e) { }
        }
    }

    private void animateNavMenuOut() {
        this.navProContainer = findViewById(R.id.navMenuProContainerView);
        navProfileView = findViewById(R.id.navMenuProfile);
        // The profile starts transparent before being made visible so it fades in without
        // flashing.
        navProfileView.setAlpha(0.0f);
        navProfileView.setVisibility(View.VISIBLE);
        // One animation on the container drives three views. The container and menu button fade
        // out while the profile fades in. navMenuButton must already be set.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                MainActivity.this.navProContainer.setAlpha(1.0f - interpolatedTime);
                MainActivity.this.navMenuButton.setAlpha(1.0f - interpolatedTime);
                MainActivity.this.navProfileView.setAlpha(interpolatedTime);
            }
        };
        a.setDuration(200);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                MainActivity.this.navProContainer.setVisibility(View.INVISIBLE);
                // Alpha is restored after hiding so these views appear fully opaque when shown
                // again.
                MainActivity.this.navProContainer.setAlpha(1.0f);
                MainActivity.this.navMenuButton.setVisibility(View.INVISIBLE);
                MainActivity.this.navMenuButton.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        navProContainer.startAnimation(a);
    }

    private void showPendingDat(final JSONObject pending) {
        // The height is zeroed before becoming visible so the container grows from collapsed. It
        // grows from 0 to 50 dp over 250 ms at its current width.
        expandContainer.getLayoutParams().height = 0;
        expandContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setAlpha(1.0f);
        // INVISIBLE rather than GONE keeps the scroll view's space while the progress bar shows.
        scrollView.setVisibility(View.INVISIBLE);

        final int prevWidth = expandContainer.getLayoutParams().width;
        final Animation ra = new ResizeAnimation(expandContainer, prevWidth, 0, prevWidth, BridaNor.dpToPx( 50.0f ));
        ra.setDuration(250);
        ra.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // The message content is applied only after the container has finished growing.
                applySystemMessage(pending);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        expandContainer.startAnimation(ra);

        expandHintButton.setVisibility(View.GONE);
    }

    private void openMessages() {
        startActivity(new Intent(this.getApplicationContext(), MessageActivity.class));
    }

}
