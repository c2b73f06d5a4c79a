package net.bridanor.bridanor.Activities;

import a0.f_2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.ImageAlbum;
import net.bridanor.bridanor.ImageGridAdapter;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

import org.json.JSONArray;

import app.discover.DataListener;
import app.discover.PageLists;
import app.discover.PageSelectListener;
import base.BaseActivity;
import controller.ViewController;

public class MainActivity extends BaseActivity implements DataListener, PageSelectListener  {

    /**
     * Keys under which setupSearchResults registers the five search result adapters on
     * feedAdapter.
     */
    private static String messagesSection = "messages";
    private static String peopleSection = "people";
    private static String pageSection = "page";
    private static String pageRemoteSection = "pageRemote";
    private static String peopleRemoteSection = "peopleRemote";
    /**
     * Request code used when opening PageAdminActivity; result handling has to compare against
     * this same value.
     */
    static int pageRequestCode = 425;
    private boolean contactsSelected;
    private AppCompatTextView notificationBadge;
    private RecyclerView peopleRecyclerView;
    private ListSectionAdapter feedAdapter;
    private MessagesSection messageAdapter;
    private RecyclerView recyclerView;
    private PeopleSection peopleAdapter;
    private LinearLayoutManager layoutManager;
    private SearchResultsAdapter personSection;
    private SearchHeaderAdapter pageAdapter;
    private SearchPageAdapter searchPageAdapter;
    private WebView systemMessageWebView;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout overlayLayout;
    private ScrollView scrollView;
    private Timer timer;
    private LinearLayout containerLayout;
    private LinearLayout innerLayout;
    private TextView labelText;
    private TextView discoverTabText;
    private TextView captionText;
    private DrawerLayout drawerLayout;
    private Button privacyContinue;
    private Button privacyFriends;
    private Button privacyEveryone;
    private RelativeLayout navProContainer;
    private View inboxBorder;
    private View discoverTabIndicator;
    private View contactsBorder;
    private TextView inboxIcon;
    private TextView contactsIcon;
    private Button navMenuButton;
    private Button searchIconButton;
    private ImageView leftImageView;
    private GridView albumImageGrid;
    private Button backButton;
    private Button actionButton;
    private Button createPageButton;
    private Button composeIconButton;
    private RelativeLayout socialContainer;
    private Button addFriendButton;
    private CardView toolbarCard;
    private TextView inboxBadge;
    private TextView titleText;
    private RelativeLayout rootLayout;
    private SearchView searchView;
    private Handler handler;
    private boolean discoveryTabSelected;
    private int notificationCount = 0;
    private ViewController viewController = null;
    int discoverBadgeCount;
    private PageLists sessionSource;
    private boolean friendsEnabled;
    private int helpState;
    public Map<Integer, PageInfo> pagesById;
    public ArrayList<Integer> conversationIds;
    private int menuState;
    private boolean needsHelp;

    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        // swallows layout errors raised when the adapter data changes during layout
        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {}
        }
    }

    public class WebViewSizeBridge {

        Context context;
        WebView webView;

        WebViewSizeBridge(Context c, WebView w) {
            context = c;
            webView = w;
        }

        @JavascriptInterface
        public void updateSize(final float newHeight) {
        }

    }


    public void showMediaGrid(ImageAlbum album) {
        float columns = albumImageGrid.getNumColumns();
        ImageGridAdapter gridAdapter = new ImageGridAdapter(MainActivity.this, album.getImages(false));
        // The width left after a 25 dp margin is split evenly across the columns and floored. For
        // example, a 1080 px screen with dpToPx(25) = 75 gives 1005 / 3 columns = 335 px per
        // thumbnail. columns is a float, so nothing is truncated before the floor.
        gridAdapter.setThumbnailSize((int)Math.floor((BridaNor.getScreenWidth() - BridaNor.dpToPx(25))/columns));
        albumImageGrid.setAdapter(gridAdapter);
    }

    public void hideKeyboardAndRefresh() {
        hideSearchKeyboard();
        refreshList();
    }

    ////// SEARCH VIEW
    public void _setupSearchView() {
        this.handler = new Handler();
        rootLayout = (RelativeLayout)findViewById(R.id.bridaNorToolbarSearchHolder);
        searchView = (SearchView)findViewById(R.id.bridaNorToolbarSearchView);
        rootLayout.setVisibility(View.GONE);
        // Looked up once here and captured by the query listener. The add-friend button instead
        // looks the fragment up again on each click.
        final FriendsNewFragment friendsFragment = (FriendsNewFragment)getFriendsFragment();
        searchView.findViewById(R.id.search_plate).setBackgroundColor(
                Color.TRANSPARENT
        );

        ////////// SEARCH
        SearchView.SearchAutoComplete textEdit = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        textEdit.setTypeface(BridaNor.getRegularFont());
        textEdit.setTextColor(Color.parseColor(AppStorage.isDarkTheme(this)?"#DBDBDB":"#707070"));
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, the same unit the badge uses below.
        textEdit.setTextSize(1, 16);
        textEdit.setPadding(0,0,0,0);
        setSearchHint(R.string.text_search_inbox);

        this.overlayLayout = (RelativeLayout)findViewById(R.id.mainSearchResultsHolderView);
        searchView.setOnQueryTextListener(new SearchView.l_2() {

            @Override public boolean a(final String query) {
                updateOverlay();
                MainActivity.this.handler.removeCallbacksAndMessages(null);
                // Every query that reaches this listener first drops anything still queued on this
                // handler, so only the last query within 200 ms gets filtered.
                MainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The tab is read when the delayed task runs, not when the query arrived,
                        // so switching tabs inside the 200 ms window sends the query to the newly
                        // selected list. friendsFragment is the one captured during setup; if it
                        // was null then, queries on the contacts tab are dropped.
                        if (contactsSelected) {
                            if (friendsFragment != null) {
                                friendsFragment.filterAll(query);
                                hideSearchOverlay();
                            }
                        } else {
                            applySearchFilter(query);
                        }
                    }
                }, 200);
                return false;
            }

            @Override public boolean b(String newText) {
                return false;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSearch();
                updateOverlay();
            }
        });
        TextView toolbarLogo = (TextView)findViewById(R.id.bridaNorToolbarLogo);

        toolbarLogo.setVisibility(View.GONE);
        this.searchIconButton = (Button)findViewById(R.id.bridaNorToolbarLeftButton);
        this.leftImageView = (ImageView)findViewById(R.id.bridaNorToolbarLeftImage);
        this.backButton = (Button)findViewById(R.id.bridaNorToolbarRightButton);
        this.actionButton = (Button)findViewById(R.id.bridaNorToolbarSearchButton);
        this.composeIconButton = (Button)findViewById(R.id.bridaNorToolbarNiradButton);
        this.createPageButton = (Button) findViewById(R.id.socialNetworkCreatePageButton);
        this.addFriendButton = (Button) findViewById(R.id.toolBarAddFriendButton);

        searchIconButton.setText(
                AppStorage.getLocalizedString(this, R.string.toolbar_left_button));
        this.backButton.setText(
                AppStorage.getLocalizedString(this, R.string.toolbar_right_button));
        this.actionButton.setText(
                AppStorage.getLocalizedString(this, R.string.toolbar_search_button));
        this.createPageButton.setText(AppStorage.getLocalizedString(this, R.string.toolbar_social_network_search_button));


        this.actionButton.setTypeface(BridaNor.getIconFont());
        this.composeIconButton.setText("\uf411");
        this.composeIconButton.setTypeface(BridaNor.getIconFont());
        this.createPageButton.setTypeface(BridaNor.getIconFont());
        this.addFriendButton.setTypeface(BridaNor.getIconFont());
        this.composeIconButton.setVisibility(View.VISIBLE);

        toolbarCard = (CardView)findViewById(R.id.bridaNorToolbarLeftCardView);

        this.titleText = (TextView)findViewById(R.id.navToolbarHeaderTitleTextView);
        this.titleText.setText(AppStorage.getLocalizedString(getBaseContext(), R.string.help_inbox_title));
        toolbarCard.setVisibility(View.VISIBLE);
        this.titleText.setVisibility(View.VISIBLE);
        this.searchIconButton.setVisibility(View.GONE);
        this.leftImageView.setVisibility(View.VISIBLE);
        this.actionButton.setVisibility(View.VISIBLE);
        this.createPageButton.setVisibility(View.GONE);
        this.backButton.setVisibility(View.VISIBLE);
        this.searchIconButton.setTypeface(BridaNor.getIconFont());
        this.backButton.setTypeface(BridaNor.getIconFont());
        toolbarLogo.setTypeface(BridaNor.getIconFont());
        this.inboxBadge = (TextView)findViewById(R.id.bridaNorToolbarFriendCount);

        // Setup the compose Icon
        composeIconButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getMainActivity(), NiradMainActivity.class);
                startActivity(intent);
            }
        });


        searchIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactsSelected) {
                    clearSearchFilter();
                } else {
                    resetThreadLists();
                    // This Handler is separate from the search debounce one, so
                    // removeCallbacksAndMessages there never cancels it. The immediate
                    // clearSearch, hide and toolbar update below run first; hide and update repeat
                    // 100 ms later, after resetThreadLists.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideSearchOverlay();
                                            updateToolbarButtons();
                                        }
                                    });
                                }
                            },
                            100);
                }

                clearSearch();
                hideSearchOverlay();
                updateToolbarButtons();
            }
        });

        // Setup the nav menu button
        leftImageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openNavMenu();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                openMessages();
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSearchMode();
            }
        });


        createPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PageAdminActivity.class);
                startActivityForResult(intent, pageRequestCode);
            }
        });

        this.addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendsNewFragment fragment = (FriendsNewFragment)getFriendsFragment();
                fragment.showAddFriend();
            }
        });


        notificationBadge = new AppCompatTextView(this);
        // Autosize runs from 6 to 16 in steps of 1; the last argument, 1, is COMPLEX_UNIT_DIP. The
        // badge starts invisible, holding the current count as its text.
        notificationBadge.setAutoSizeTextTypeUniformWithConfiguration(6, 16, 1, 1);
        notificationBadge.setTypeface(BridaNor.getBadgeFont());
        notificationBadge.setText(notificationCount + "");
        notificationBadge.setVisibility(View.INVISIBLE);
        notificationBadge.setLines(1);
        notificationBadge.setGravity(Gravity.CENTER);
        notificationBadge.setTextColor(Color.WHITE);
        // Width is pinned to 22 dp, and the 3 dp padding on each side leaves 16 dp for the digits.
        notificationBadge.setMinimumWidth((int)BridaNor.dpToPx(22));
        notificationBadge.setBackground(f_2.c(
                BridaNor.getAppContext().getResources(), R.drawable.background_notification_border, null));
        notificationBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ((ViewGroup)searchIconButton.getParent()).addView(notificationBadge);
        notificationBadge.setPadding(
                (int)BridaNor.dpToPx(3), 0, (int)BridaNor.dpToPx(3), 0);
        // These edits only work because the badge was already added to the button's parent: a view
        // without a parent returns null from getLayoutParams.
        notificationBadge.getLayoutParams().width = (int)BridaNor.dpToPx(22);
        notificationBadge.getLayoutParams().height = (int)BridaNor.dpToPx(22);
        // The params come from the parent, so this cast holds only while that parent hands out
        // margin-carrying params. With dpToPx(16) = 48 px and a 10 px button margin, the badge
        // sits 58 px from the parent's left edge.
        ViewGroup.MarginLayoutParams leftParams = (ViewGroup.MarginLayoutParams) notificationBadge.getLayoutParams();
                leftParams.leftMargin = (int)BridaNor.dpToPx(16) + ((ViewGroup.MarginLayoutParams)searchIconButton.getLayoutParams()).leftMargin;  // place the badge over the left toolbar button
        leftParams.topMargin = (int)BridaNor.dpToPx(2);

    }

    public void clearNavMenuAnimations() {
        drawerLayout.clearAnimation();
        findViewById(R.id.navMenuLogout).clearAnimation();
        findViewById(R.id.navMenuHelp).clearAnimation();
        findViewById(R.id.navMenuEditAvatarContainer).clearAnimation();
    }

    public void setupSearchResults() {
        this.peopleRecyclerView = (RecyclerView)findViewById(R.id.mainSearchRecyclerView);
        this.peopleRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        this.feedAdapter = new ListSectionAdapter();
        this.feedAdapter.F(true);
        this.messageAdapter = new MessagesSection();
        this.peopleAdapter = new PeopleSection();
        this.personSection = new SearchResultsAdapter();
        this.pageAdapter = new SearchHeaderAdapter();
        this.searchPageAdapter = new SearchPageAdapter();

        feedAdapter.H(messagesSection, messageAdapter);
        feedAdapter.H(peopleSection, peopleAdapter);
        feedAdapter.H(peopleRemoteSection, personSection);
        feedAdapter.H(pageSection, pageAdapter);
        feedAdapter.H(pageRemoteSection, searchPageAdapter);
        peopleRecyclerView.setAdapter(feedAdapter);
    }


    public void setupGlobalMessageWebView() {
        if (systemMessageWebView == null) {

            try {

                // setup webview
                RelativeLayout outer = (RelativeLayout)findViewById(R.id.mainGlobalMessageInnerScrollView);
                // Once this field is assigned, the null check above skips every later call, even
                // if a step after this throws and leaves the view half configured.
                systemMessageWebView = new WebView(this);
                // Added to the container before its params are edited; until then getLayoutParams
                // returns null.
                outer.addView(this.systemMessageWebView);
                this.systemMessageWebView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                this.systemMessageWebView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                scrollView.setVisibility(View.VISIBLE);
                // The initial scale is in percent, so 100 shows the page unscaled.
                this.systemMessageWebView.setInitialScale(100);
                this.systemMessageWebView.getSettings().setJavaScriptEnabled(true);
                systemMessageWebView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateExpandView();
                            }
                        });
                    }
                });
                // An object added with addJavascriptInterface is visible to scripts only in pages
                // loaded after this call. Scripts reach updateSize through the name
                // GlobalMessageListener.
                systemMessageWebView.addJavascriptInterface(new WebViewSizeBridge(this, systemMessageWebView), "GlobalMessageListener");

            } catch (Exception e) {}
        }
    }

    public void hideSearchKeyboard() {
        searchView.clearFocus();
        AppStorage.hideKeyboard(this);
    }

    public void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("sourceType", 0);
        startActivityForResult(intent, 15);
    }

    /**
     * Clears the drawer animations, then runs the action queued in menuState (1 shows the profile,
     * 2 resets the menu). Resetting it to 0 makes each queued action run on one close only.
     */
    public void onDrawerClosed() {
        clearNavMenuAnimations();
        if (menuState == 1) {
            showProfile();
        } else if (menuState == 2) {
            resetNavMenu();
        }
        menuState = 0;
        drawerLayout.f();
    }

    /**
     * navProContainer and navMenuButton may be unset here, so they are checked; the other views
     * are looked up by id on each call.
     */
    public void showMainMenu() {
        resetNavMenu();
        AccountManager.refreshAccount();
        findViewById(R.id.navMenuLogout).setVisibility(View.VISIBLE);
        findViewById(R.id.navMenuHelp).setVisibility(View.VISIBLE);
        findViewById(R.id.navMenuEditAvatarContainer).setVisibility(View.GONE);
        if (navProContainer != null) {
            navProContainer.setVisibility(View.INVISIBLE);
        }
        if (navMenuButton != null) {
            navMenuButton.setVisibility(View.INVISIBLE);
        }
        findViewById(R.id.navMenuProfile).setVisibility(View.VISIBLE);
        findViewById(R.id.navMenuProfile).setAlpha(1f);
        drawerLayout.H(Gravity.START);
    }

    /**
     * Rebuilds conversationIds in JSON order. Existing PageInfo objects are kept and updated in
     * place, so other holders of those objects see the new data. A repeated id appears twice in
     * the list and its object is populated twice. If any entry throws, conversationIds keeps its
     * old value, though pagesById may already hold entries from earlier items.
     */
    public void loadConversationIds(JSONArray json) {
        try {
            ArrayList<Integer> ids = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {

                PageInfo page = new PageInfo(json.getJSONObject(i));
                ids.add(page.id);
                if (!pagesById.containsKey(page.id)) {
                    pagesById.put(page.id, page);
                } else {
                    pagesById.get(page.id)
                            .populate(json.getJSONObject(i));
                }
            }
            conversationIds = ids;
        } catch (Exception e) {}
    }


    public void restoreViews(boolean reloadContacts) {
        if (reloadContacts) {
            FriendsNewFragment fragment = (FriendsNewFragment)getFriendsFragment();
            if (fragment != null) {
                fragment.showSelectedBar();
            }
            this.refreshNavHeader();
        } else {
            if (friendsEnabled) {
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            if (discoveryTabSelected) {
                if (socialContainer != null) {
                    this.socialContainer.setVisibility(View.VISIBLE);
                }
            }
            if (contactsSelected) {
                FriendsNewFragment fragment = (FriendsNewFragment)getFriendsFragment();
                if (fragment != null) {
                    fragment.showSelectedBar();
                }
            }
        }
    }

    /**
     * sessionSource must already be set. All five lists are replaced from source in one pass.
     */
    public void applyFilters(PageLists source) {
        sessionSource.setJoinedPages(source.getJoinedPages());
        sessionSource.setPendingPages(source.getPendingPages());
        sessionSource.setSuggestedPages(source.getSuggestedPages());
        sessionSource.setFollowedPages(source.getFollowedPages());
        sessionSource.setManagedPages(source.getManagedPages());
    }

    public void refreshList() {
        this.hideCurrentFragment();
    }

    /**
     * Friends are refreshed only when switching in from another tab, not when this tab is already
     * selected. A failure during that refresh is ignored, and the tab switch still happens.
     */
    public void showFriendsTab() {
        dismissOverlays();
        if (!contactsSelected) {
            try {
                Fragment friendsFragment = getFriendsFragment();
                if (friendsFragment != null) {
                    ((FriendsNewFragment) friendsFragment).refreshFriends();
                }
            } catch (Exception e) {}
        }

        inboxIcon.setTextColor(AppStorage.getTextColor(getBaseContext(), R.color.bottom_bar_unselected_button));
        inboxBorder.setBackgroundColor(AppStorage.getColor(getBaseContext(), R.color.bottom_bar_unselected));
        inboxBorder.setVisibility(View.INVISIBLE);

        discoverTabText.setTextColor(AppStorage.getTextColor(getBaseContext(), R.color.bottom_bar_unselected_button));
        discoverTabIndicator.setBackgroundColor(AppStorage.getColor(getBaseContext(), R.color.bottom_bar_unselected));
        discoverTabIndicator.setVisibility(View.INVISIBLE);

        contactsIcon.setTextColor(AppStorage.getTextColor(getBaseContext(), R.color.bottom_bar_selected_button));
        contactsBorder.setBackgroundColor(AppStorage.getColor(getBaseContext(), R.color.bottom_bar_selected));
        contactsBorder.setVisibility(View.VISIBLE);

        this.titleText.setText(AppStorage.getLocalizedString(getBaseContext(), R.string.text_friends));
        this.recyclerView.setVisibility(View.GONE);
        this.swipeRefresh.setEnabled(false);
        this.backButton.setVisibility(View.GONE);
        this.createPageButton.setVisibility(View.GONE);
        this.socialContainer.setVisibility(View.GONE);
        this.addFriendButton.setVisibility(View.VISIBLE);
        this.composeIconButton.setVisibility(View.GONE);

        // After this, contacts is the only tab flag that is true.
        friendsEnabled = false;
        discoveryTabSelected = false;
        contactsSelected = true;

        this.refreshList();
    }

    /**
     * 48 is a size in dp; loadProfileImage uses it only for the corner radius.
     */
    public void setProfileImageDefault(int navLayoutId) {
        int navProfileImageSize = 48;
        this.loadProfileImage(navLayoutId, navProfileImageSize);
    }


    public void hideHelpAndLockDrawer() {
        helpState = 0;
        findViewById(R.id.mainHelp).setVisibility(View.GONE);
        showTour();
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // needsHelp records whether the search overlay was open at this point; if it was, it is
        // hidden now.
        needsHelp = overlayLayout.getVisibility() == View.VISIBLE;
        if (needsHelp) {
            hideSearchOverlay();
        }
    }

    /**
     * user must hold profileImage as a non-null Integer, or unboxing throws. A positive id loads
     * the remote image and rounds the card to a circle, since the radius is half the size: 48 dp
     * gives a 24 dp radius. Otherwise the card is square and shows a drawable built from the two
     * stored colours.
     */
    public void loadProfileImage(int viewId, final float navProfileImageSize) {
        ImageView iv = (ImageView)findViewById(viewId);
        CardView parent = ((CardView)iv.getParent());
        Map user = AccountManager.getUserInfo();
        int imageId = (Integer)user.get("profileImage");
        if (imageId > 0) {
            Glide.with(this).load(AccountManager.getProfileImageUrl(AccountManager.getUserId(), imageId)).into(iv);
            parent.setRadius(BridaNor.dpToPx(navProfileImageSize) / 2.0f);
        } else {
            String color = user.get("profileColor").toString(),
                    bgColor = user.get("profileBGColor").toString();
            parent.setRadius(0);
            iv.setImageDrawable(AppStorage.createColorDrawable(bgColor, color));
        }

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditProfile();
            }
        });
    }

    /**
     * Only 1 selects everyone; any other value, 0 included, paints the friends option as chosen.
     * The choice is kept in the continue button's tag, and that button is enabled once any choice
     * is made. Both button backgrounds must be GradientDrawable, or the cast throws.
     */
    public void selectToggle(int privacyState) {
        GradientDrawable shapeFriends = (GradientDrawable)privacyFriends.getBackground(),
                shapeEveryone = (GradientDrawable)privacyEveryone.getBackground();
        if (privacyState == 1) { // everyone
            shapeFriends.setColor(Color.WHITE);
            privacyFriends.setTextColor(f_2.b(getResources(), R.color.newyellow_color_button, null));

            shapeEveryone.setColor(Color.parseColor("#f6a21b"));
            privacyEveryone.setTextColor(f_2.b(getResources(), R.color.white_gray_button, null));
        } else {
            shapeFriends.setColor(Color.parseColor("#f6a21b"));
            privacyFriends.setTextColor(f_2.b(getResources(), R.color.white_gray_button, null));

            shapeEveryone.setColor(Color.WHITE);
            privacyEveryone.setTextColor(f_2.b(getResources(), R.color.newyellow_color_button, null));
        }
        privacyContinue.setTag(privacyState);
        privacyContinue.setEnabled(true);

    }

    public void showMuteDialog(final MessageThread thread) {
        final CharSequence items[] = new CharSequence[] {
                AppStorage.getLocalizedString(this, R.string.text_15min), AppStorage.getLocalizedString(this, R.string.text_1hr),
                AppStorage.getLocalizedString(this, R.string.text_8hrs), AppStorage.getLocalizedString(this, R.string.text_24hrs),
                AppStorage.getLocalizedString(this, R.string.text_manual_on) };
        // Creating and Building the Dialog
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this,
                R.style.MyDialogTheme);
        builder.s("Mute notifications for this conversation");
        builder.f(R.drawable.ic_unmuted);
        builder.h(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Each item index maps to minutes and must follow the order of items: 15, 60, 8 ×
                // 60 = 480, 24 × 60 = 1440, and 0 for the last entry.
                switch (item) {
                    case 0:
                        muteGroup(15, thread);
                        break;
                    case 1:
                        muteGroup(60, thread);
                        break;
                    case 2:
                        muteGroup(480, thread);
                        break;
                    case 3:
                        muteGroup(1440, thread);
                        break;
                    case 4:
                        muteGroup(0, thread);
                        break;
                }
            }
        });
        builder.k("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.v();
    }

}
