package net.bridanor.bridanor.Activities;

import a0.f_2;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import i1.t_2;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import uc.BaseActivity;
import app.discover.DataListener;
import app.discover.PageSelectListener;
import app.discover.SocialPagerAdapter;

// Main screen: bottom toolbar, navigation drawer and its menu, badge counts and request callbacks.
public class MainActivity extends BaseActivity implements PageSelectListener, DataListener {

    private View avatarLabelView;
    private View avatarCircle;
    private View editAvatarNoAccessView;
    private Button upgradeButton;
    private Button avatarToggleColorButton;
    private Button avatarTogglePhotoButton;
    private LinearLayout contentLayout;
    private Button backButton;
    private Button addFriendButton;
    private Button composeIconButton;
    private TextView bellBadgeCount;
    private Button navMenuButton;
    private Button notificationBell;

    private int notificationCount = 0;

    private RecyclerView recyclerView;
    private ListSectionAdapter feedAdapter;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;

    private RelativeLayout socialContainer;
    private Button createPageButton;

    public Boolean loading;
    private Boolean avatarSelected;
    public ArrayList<Integer> userIds;
    private DrawerLayout drawerLayout;
    private int drawerWidth;
    private RelativeLayout navMenuLayout;
    private int selectedColorIndex;
    private TextView inboxBadge;
    private LinearLayout emptyStateLayout;
    private TextView inboxIcon;
    private TextView errorText;
    private TextView headerText;
    private TextView discoverTabText;
    private View inboxBorder;
    private View discoverTabIndicator;
    int currentTab;
    private TextView cameraIcon;
    private TextView titleText;
    private View bottomToolbar;
    private LinearLayout contactsLayout;
    private View contactsBorder;
    private TextView contactsIcon;
    private View bottomView;
    int myPagesBadgeCount;
    int discoverBadgeCount;
    private boolean friendsEnabled;
    private boolean contactsSelected;
    private Timer refreshTimer;
    private Timer pollTimer;
    private SearchView searchView;
    private boolean discoveryTabSelected;
    private RecyclerView peopleRecyclerView;
    private List<Friend> friends;
    private SocialPagerAdapter activeRequests;

    private MainActivity getSelf() {
        return this;
    }

    private class SearchPeopleViewHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected TextView nameText;
        protected Button actionButton;
        protected ProgressBar progressBar;

        public SearchPeopleViewHolder(View itemView) {
            super(itemView);
            avatarCard = (CardView) itemView.findViewById(R.id.searchPeopleAvatarCard);
            avatarImage = (ImageView) itemView.findViewById(R.id.searchPeopleAvatarImageView);
            nameText = (TextView) itemView.findViewById(R.id.searchPeopleTextView);
            actionButton = (Button) itemView.findViewById(R.id.searchPeopleButton);
            progressBar = (ProgressBar) itemView.findViewById(R.id.searchPeopleProgressBar);

        }

    }
    /**
     * Refreshes messages after a thread action unless it was created silent.
     */
    private static class GroupActionCallback implements ApiClient.ApiCallback {

        /**
         * Held weakly so a pending request does not keep a finished activity alive; a collected
         * activity makes the result a no-op.
         */
        private WeakReference<MainActivity> activityRef;
        private boolean silent;

        private GroupActionCallback(MainActivity activity, boolean silent) {
            activityRef = new WeakReference<MainActivity>(activity);
            this.silent = silent;
        }

        @Override
        public void onResult(Object result) {
            MainActivity activity = activityRef.get();
            // Errors are dropped, so a failed delete or destruct leaves the list as it was until
            // the next refresh.
            if (activity != null && !silent) {
                activity.requestMessages();
            }
        }

        @Override
        public void onError(t_2 error) {

        }
    }

    /**
     * Refreshes the friend list after a friend request succeeds; errors are ignored.
     */
    public class AddFriendCallback implements ApiClient.ApiCallback {

        private WeakReference<MainActivity> activityRef;

        public AddFriendCallback(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onResult(Object result) {
            if (activityRef == null || activityRef.get() == null) {
                return;
            }

            MainActivity activity = activityRef.get();
            activity.fetchFriends();


        }

        @Override
        public void onError(t_2 error) {

        }
    }

    /**
     * Each fragment is checked separately, so one missing fragment does not skip the other. Any
     * exception is swallowed so this can be called whatever state the pager is in.
     */
    public void cancelActiveRequests() {
        try {
            if (activeRequests != null) {
                if (activeRequests.discoverFragment != null) {
                    activeRequests.discoverFragment.stopRefreshing();
                }
                if (activeRequests.myPagesFragment != null) {
                    activeRequests.myPagesFragment.refreshPageList();
                }
            }
        } catch (Exception e) {

        }
    }

    public void denyFriend(final Friend friend, final SearchPeopleViewHolder holder) {
        hideSearchKeyboard();
        // The local state is updated before the server answers: the friend is dropped from the
        // list and the row flips back to an add action. It is not restored if the request fails.
        friend.friendStatus = 0;
        friends.remove(friend);
        Map<String, String> requestVariables = new HashMap<String, String>();
        requestVariables.put("uid", "" + friend.uid);
        requestVariables.put("requestMethod", "1");

        // On success the friend list is fetched again, so it follows the server's view and not
        // only the local removal.
        ApiClient.post("denyFriend", requestVariables, new AddFriendCallback(MainActivity.this));
       holder.actionButton.setText(AppStorage.getStringRes(MainActivity.this, R.string.add_friend));
       holder.actionButton.setTextColor(f_2.b(getResources(), R.color.blueButton, null));
       holder.actionButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               addFriend(friend, holder);
           }
       });
    }

    public void deleteOrDestructThread(int groupId, boolean isDelete) {
        String method = isDelete ? "deleteThread" : "destructThread";
        Map<String, String> variables = new HashMap<>();
        variables.put("groupId", groupId + "");
        // The silent flag is isDelete, so a deleted thread does not trigger a message reload,
        // while a destructed one does.
        ApiClient.post(method, variables, new GroupActionCallback(MainActivity.this, isDelete));
    }

    public void setPendingInboxCount(int pendingInboxCount) {
        // This writes currentTab, which refreshBadges and applyCountDelta read as the pending
        // inbox count, so this setter and those methods must agree on that field.
        currentTab = pendingInboxCount;
    }

    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and a new timer
            // must be created. Calling this twice is harmless.
            refreshTimer.cancel();
        }
        refreshTimer = null;

    }

    public void setInboxBadge(int inboxBadgeCount) {
        // Only exactly 0 hides the badge; any other value, negative included, is shown as is.
        if (inboxBadgeCount == 0) {
            inboxBadge.setVisibility(View.GONE);
        } else {
            inboxBadge.setText("" + inboxBadgeCount);
            inboxBadge.setVisibility(View.VISIBLE);
        }

    }

    public void stopPollTimer() {
        // Same rule as the refresh timer: once cancelled, this timer is cleared and must be
        // recreated.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = null;

    }

    public void initBottomToolbar() {
        bottomToolbar = findViewById(R.id.bottomToolbar);
        emptyStateLayout = (LinearLayout) findViewById(R.id.bottomToolbarInbox);
        inboxIcon = (TextView) findViewById(R.id.bottomToolbarInboxIcon);
        inboxBorder = findViewById(R.id.bottomBarInboxBorderView);
        errorText = (TextView) findViewById(R.id.bottomBarSocialNetworkInboxCount);

        contentLayout = (LinearLayout) findViewById(R.id.bottomBarSocialNetworkLinearLayout);
        discoverTabText = (TextView) findViewById(R.id.bottomToolbarSocialNetwork);
        discoverTabIndicator = findViewById(R.id.bottomBarSocialNetworkBorderView);
        headerText = (TextView) findViewById(R.id.bottomBarSocialNetworkMessageCount);
        cameraIcon = (TextView) findViewById(R.id.bottomToolbarCamera);
        bottomView = findViewById(R.id.bottomBarCameraBorderView);
        contactsLayout = (LinearLayout) findViewById(R.id.bottomToolbarContacts);
        contactsIcon = (TextView) findViewById(R.id.bottomToolbarContactsIcon);
        contactsBorder = findViewById(R.id.bottomBarContactsBorderView);

        // The inbox tab is styled as selected at startup, matching the state the inbox click
        // handler sets.
        inboxIcon.setTypeface(BridaNor.getIconFont());
        inboxIcon.setTextColor(AppStorage.getColorStateList(getBaseContext(), R.color.bottom_bar_selected_button));

        discoverTabText.setTypeface(BridaNor.getIconFont());
        contactsIcon.setTypeface(BridaNor.getIconFont());

        cameraIcon.setTypeface(BridaNor.getIconFont());
        inboxBorder.requestLayout();
        inboxBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected));
        inboxBorder.setVisibility(View.VISIBLE);

        emptyStateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabPositionChanged(0);

                //adjust colors and icons
                inboxIcon.setTextColor(AppStorage.getColorStateList(getBaseContext(), R.color.bottom_bar_selected_button));
                inboxBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected));
                inboxBorder.setVisibility(View.VISIBLE);

                discoverTabText.setTextColor(AppStorage.getColorStateList(getBaseContext(), R.color.bottom_bar_unselected_button));
                discoverTabIndicator.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected));
                discoverTabIndicator.setVisibility(View.INVISIBLE);
                contactsIcon.setTextColor(AppStorage.getColorStateList(getBaseContext(), R.color.bottom_bar_unselected_button));
                contactsBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected));
                contactsBorder.setVisibility(View.INVISIBLE);
                titleText.setText(AppStorage.getStringRes(getBaseContext(), R.string.help_inbox_title));
                swipeRefresh.setEnabled(true);


                //show inbox objects
                recyclerView.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
                backButton.setVisibility(View.VISIBLE);
                createPageButton.setVisibility(View.GONE);
                addFriendButton.setVisibility(View.GONE);
                composeIconButton.setVisibility(View.VISIBLE);

                socialContainer.setVisibility(View.GONE);

                // Captured before friendsEnabled is forced to true, so refreshFeed can tell
                // whether the inbox was already the active tab.
                boolean wasEnabled = friendsEnabled;

                friendsEnabled = true;
                discoveryTabSelected = false;
                contactsSelected = false;

                removeCurrentFragment();
                refreshFeed(wasEnabled);


            }
        });

        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onTabPositionChanged(1);

                //adjust colors and icons
                inboxIcon.setTextColor(AppStorage.getColorStateList(getBaseContext(), R.color.bottom_bar_unselected_button));
                inboxBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected));
                inboxBorder.setVisibility(View.INVISIBLE);
                discoverTabText.setTextColor(AppStorage.getColorStateList(getBaseContext(), R.color.bottom_bar_selected_button));
                discoverTabIndicator.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected));
                discoverTabIndicator.setVisibility(View.VISIBLE);
                contactsIcon.setTextColor(AppStorage.getColorStateList(getBaseContext(), R.color.bottom_bar_unselected_button));
                contactsBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected));
                contactsBorder.setVisibility(View.INVISIBLE);
                titleText.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_social_network_plus));

                //show social objects
                recyclerView.setVisibility(View.GONE);
                // Pull to refresh is turned off while the social view is shown and turned back on
                // by the inbox tab.
                swipeRefresh.setEnabled(false);
                backButton.setVisibility(View.GONE);

                createPageButton.setVisibility(View.VISIBLE);
                socialContainer.setVisibility(View.VISIBLE);
                addFriendButton.setVisibility(View.GONE);

                composeIconButton.setVisibility(View.GONE);
                friendsEnabled = false;
                discoveryTabSelected = true;
                contactsSelected = false;
                removeCurrentFragment();

            }
        });
        // The camera tab only reports its position and opens the camera. The tab colors and
        // indicators stay as they were.
        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabPositionChanged(2);

                openCamera();
            }
        });
        contactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabPositionChanged(3);
                showFriendsTab();

            }
        });
    }

    public void parseUserIds(JSONArray ids) {
        // userIds is always replaced with a new list. A non-integer element stops parsing, keeping
        // the ids read so far, and a null array leaves the list empty.
        ArrayList<Integer> uids = new ArrayList<Integer>();
        try {
            for (int x = 0; x < ids.length(); x++) {
                uids.add(ids.getInt(x));
            }
        } catch (Exception e) {

        }
        userIds = uids;
    }

    public void setSearchHint(final int stringRef) {
        final SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        final String hint = AppStorage.getStringRes(this, stringRef);
        // Posted so the width is read after the search field has been laid out; read earlier, it
        // can be 0 and no size would fit.
        searchText.post(new Runnable() {
            @Override
            public void run() {
                int measuredWidth = searchText.getWidth();
                Paint paint = new Paint();
                Rect bounds = new Rect();
                paint.setTypeface(BridaNor.getBarlowLight());

                // shrink the text size until the hint fits into the search field
                int textSize = (int) BridaNor.pxToDp(searchText.getTextSize());
                while (textSize > 10) {
                    float scaledSize = textSize;
                    paint.setTextSize(BridaNor.dpToPx(scaledSize));
                    String text = hint.toString();
                    paint.getTextBounds(text, 0, hint.length(), bounds);
                    int textWidth = bounds.width();
                    if (textWidth < measuredWidth) {
                        searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledSize);
                        break;
                    }
                    textSize--;
                }

                // The hint is set whether or not a fitting size was found.
                searchView.setQueryHint(hint);
            }
        });
    }

    public void setPendingSocialCount(int pendingSocialCount) {
        myPagesBadgeCount = pendingSocialCount;
    }

    private static class ScreenShotsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        private ScreenShotsCallback(MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onResult(Object result) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                // Acts only on a JSONObject with a non-empty "screenShots" array. A missing key
                // throws and is swallowed, leaving the UI unchanged.
                if (result != null && result.getClass() == JSONObject.class) {
                    JSONArray array = ((JSONObject) result).getJSONArray("screenShots");
                    if (array.length() > 0) {
                        activity.setupScreenshotOverlay();
                        activity.populateContacts(array);

                    }
                }
            } catch (Exception use) {

            }
        }

        @Override
        public void onError(t_2 error) {

        }

    }

    public void updateUpgradeButton() {
        if (upgradeButton != null) {
            String title = AppStorage.getStringRes(this, R.string.upgrade_pro_option);
            if (AccountManager.isProUser()) {
                title = AppStorage.getStringRes(this, R.string.upgrade_pro_manage_option);
            }
            // The first character of the title is drawn with the icon font, so both title strings
            // must start with an icon glyph and be non-empty, or setSpan throws.
            Spannable formattedText = new SpannableStringBuilder(title);
            formattedText.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            upgradeButton.setText(formattedText);
            upgradeButton.setVisibility(View.VISIBLE);
        }
    }


    public void openConversation(MessageThread thread) {
        int groupId = thread.gid;
        boolean isMuted = thread.systemMessage;
        boolean isGroupChat = thread.isGroup;
        int groupMembersCount = thread.groupMembers;
        final Intent intent = new Intent(MainActivity.this, MessageActivity.class);
        try {
            intent.putExtra("groupId", groupId);
            intent.putExtra("isGroup", isGroupChat);
            // Group threads carry member data, one-to-one threads carry the other user's name and
            // username. userIds is only sent when the group list is non-empty.
            if (isGroupChat) {
                intent.putExtra("groupMembersCount", groupMembersCount);
                if (thread.groupUids != null && thread.groupUids.length() > 0) {
                    intent.putExtra("userIds", thread.groupUids.toString());
                }
            } else {
                intent.putExtra("userName", thread.name);
                intent.putExtra("userUsername", thread.username);
            }
            boolean systemMessage = isMuted;
            intent.putExtra("systemMessage", systemMessage);
        } catch (Exception ignore) {

        }
        // Started even if setting an extra failed, so MessageActivity must tolerate missing
        // extras.
        startActivity(intent);
    }

    public void checkScreenshots() {
        ApiClient.post("screenshotCheck", null, new ScreenShotsCallback(this));
    }

    /**
     * currentTab holds the pending inbox count here and feeds the friend tab badge, while
     * myPagesBadgeCount feeds the notification tab. Call this after changing either field, because
     * nothing else redraws the badges.
     */
    public void refreshBadges() {
        setFriendTabCount(currentTab);
        setNotificationTabCount(myPagesBadgeCount);
        int pendingBadgeCount = updateLastTab();
        setMessageCount(pendingBadgeCount);
    }

    /**
     * A muted thread counts against the badges: 3 new messages on a muted thread give a delta of
     * -3, so a pending inbox count of 5 drops to 2. Only threads with role above 0 also move
     * myPagesBadgeCount, by the same delta.
     */
    public void applyCountDelta(PageInfo thread) {
        int modifier = thread.muted ? -1 : 1;

        int pendingBadgeCount = thread.newMessages * modifier;
        int inboxTabCount = currentTab;
        inboxTabCount += pendingBadgeCount;
        if (thread.role > 0) {
            myPagesBadgeCount += pendingBadgeCount;
        }
        currentTab = inboxTabCount;
        refreshBadges();

    }

    public void refreshGroup(int messageCount) {
        openPageActivity(messageCount, 0);


    }

    public void initNavMenu() {
        upgradeButton = (Button) findViewById(R.id.navMenuUpgradeButton);
        upgradeButton.setTypeface(BridaNor.getBarlowLight());
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProNavAnimation();
            }
        });
        updateUpgradeButton();

        TextView username = (TextView) findViewById(R.id.navMenuUsername);

        username.setText(AccountManager.getUsername());
        username.setTypeface(BridaNor.getBarlowRegular());
        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditProfile();
            }
        });

        drawerLayout = (DrawerLayout) findViewById(R.id.mainDrawer);

        navMenuLayout = (RelativeLayout) findViewById(R.id.navMenuContainer);

        // On screens 320 dp wide or less, the drawer is narrowed to 275 dp.
        if (BridaNor.getScreenWidthDp() <= 320) {
            navMenuLayout.getLayoutParams().width = (int) BridaNor.dpToPx(275f);
        }

        drawerWidth = navMenuLayout.getMeasuredWidth();

        // drawer tag: 0 closed, 1 open, 2 sliding
        drawerLayout.a(new DrawerLayout.d_2() {
            @Override
            public void a(View drawerView) {
                drawerLayout.setTag(Integer.valueOf(1));
            }

            @Override
            public void b(View drawerView) {
                drawerLayout.setTag(Integer.valueOf(0));
                unlockDrawer();
            }

            @Override
            public void d(View drawerView, float slideOffset) {
                drawerLayout.setTag(Integer.valueOf(2));
                // While sliding, the tag is set to 2 on every offset change and the search
                // keyboard is hidden so it does not cover the drawer.
                hideSearchKeyboard();
            }

            @Override
            public void c(int newState) {

            }
        });


        Button help = (Button) findViewById(R.id.navMenuHelp);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDrawerClosed();
                hideHelpAndLockDrawer();
            }
        });

        help.setTypeface(BridaNor.getBarlowRegular());

        String helpText = AppStorage.getStringRes(this, R.string.help);
        Spannable helpSpannable = new SpannableStringBuilder(helpText);
        // As with the upgrade button, the first character of the help label is drawn as an icon.
        helpSpannable.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        help.setText(helpSpannable);
        Button logout = (Button) findViewById(R.id.navMenuLogout);
        String text = AppStorage.getStringRes(this, R.string.log_out);
        helpSpannable = new SpannableStringBuilder(text);
        // For a label of n characters, characters 0 to n-2 use the regular font and only the last
        // one uses the icon font. The string must have at least one character.
        helpSpannable.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, text.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        helpSpannable.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        logout.setText(helpSpannable);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.logout();

                Intent intent = new Intent(getApplicationContext(),
                        LoginActivity.class);
                // CLEAR_TOP together with finish() keeps back navigation from returning to this
                // screen after logout.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });

        TextView editAvatarCompleteIcon = (TextView) findViewById(R.id.navMenuEditAvatarCompleteIcon);
        editAvatarCompleteIcon.setTypeface(BridaNor.getIconFont());

        avatarLabelView = findViewById(R.id.navMenuEditAvatarComplete);
        avatarLabelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens only when a color index is chosen (0 or more) and
                // avatarSelected is true. avatarSelected must be set before this is clicked,
                // because unboxing a null Boolean throws.
                if (selectedColorIndex >= 0 && avatarSelected) {
                    showAvatarDialog();
                } else {
                    animateMenuOpen();
                }
            }
        });
        avatarCircle = findViewById(R.id.navMenuEditAvatarPreview);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) avatarCircle.getLayoutParams();
        float marginLeft = params.leftMargin;
        float marginRight = params.rightMargin;
        // The preview height is the screen width minus the side margins, e.g. 1080 px with 40 px
        // margins on each side gives 1000 px. The preview then fills the width as a square.
        float previewWidth = BridaNor.getScreenWidth();

        previewWidth -= (marginLeft + marginRight);
        avatarCircle.getLayoutParams().height = Math.round(previewWidth);


        avatarToggleColorButton = (Button) findViewById(R.id.navMenuAvatarToggleColor);
        avatarTogglePhotoButton = (Button) findViewById(R.id.navMenuAvatarTogglePhoto);

        avatarToggleColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAvatarTab(0);
            }
        });
        avatarTogglePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAvatarTab(1);
            }
        });

        editAvatarNoAccessView = findViewById(R.id.navMenuEditAvatarNoAccess);
        Button button = (Button) findViewById(R.id.navMenuAvatarRequestAccess);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestMediaPermission();
            }
        });

        setupAvatarPhotoEditor();
        setupAvatarColorPicker();

        // Runs after the first layout pass so the drawer starts unlocked and in its closed state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                unlockDrawer();
                onDrawerClosed();
            }
        });
        navMenuButton = (Button) findViewById(R.id.navMenuProClose);
        navMenuButton.setTypeface(BridaNor.getIconFont());
        navMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateNavMenuOut();
                updateUpgradeButton();
            }
        });
        notificationBell = (Button) findViewById(R.id.navMenuNotifications);
        notificationBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotifications();
            }
        });
        notificationBell.setTypeface(BridaNor.getIconFont());
        bellBadgeCount = (TextView) findViewById(R.id.navMenuNotificationsNumberTextView);
        bellBadgeCount.setTypeface(BridaNor.getBarlowRegular());
        bellBadgeCount.setText("" + notificationCount);
        // The count badge starts hidden whatever the count. Only the bell color reflects whether
        // notificationCount is above 0.
        bellBadgeCount.setVisibility(View.GONE);
        notificationBell.setTextColor(f_2.b(getResources(), notificationCount > 0 ? R.color.notification_bell_active : R.color.notification_bell_inactive, null));

    }

}
