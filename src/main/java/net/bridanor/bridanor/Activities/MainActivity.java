/*
 * Runs the main screen: an inbox of message threads, a social network pager, a friends fragment, a
 * sectioned search overlay, a navigation drawer with an avatar editor, and two alert banners.
 * onCreate binds views in an order that later steps depend on. onResume's initSession starts a
 * ten-second message poll, refreshes counts, friends, pages and alerts, and continues onboarding
 * through the terms, privacy, help, tour and recovery prompts. Replies arrive in ApiClient
 * callbacks that hold the activity weakly and write shared fields such as alertPayload, the friend
 * lists and the search results. The flags friendsEnabled, discoveryTabSelected and
 * contactsSelected record the selected bottom tab and steer search, toolbar and tour.
 */
package net.bridanor.bridanor.Activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.material.tabs.TabLayout;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.android.volley.VolleyError;
import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import tour.TourDialog;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.ContentStreamSource;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.ImageAlbum;
import net.bridanor.bridanor.ImageAlbumAdapter;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.MessageThreadAdapter;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.PageInfoView;
import net.bridanor.bridanor.PageProfileView;
import net.bridanor.bridanor.ProView;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.Screenshot;
import net.bridanor.bridanor.ScreenshotAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import app.discover.DataListener;
import app.discover.PageLists;
import app.discover.PageSelectListener;
import app.discover.SocialPagerAdapter;

import net.bridanor.bridanor.ui.BaseActivity;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import com.bumptech.glide.Glide;
import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CustomTypefaceSpan;
import app.call.CallParcel;
import android.app.Activity;
import android.view.LayoutInflater;
import android.webkit.JavascriptInterface;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import net.bridanor.bridanor.PageHelper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;
import androidx.core.view.GravityCompat;
import app.discover.DiscoverResponseHandler;
import app.discover.PagesUpdateCallback;
import net.bridanor.bridanor.GroupDialogView;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.webkit.WebViewClient;
import net.bridanor.bridanor.ImageGridAdapter;
import android.Manifest;
import android.provider.MediaStore;
import android.widget.AdapterView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.bumptech.glide.RequestBuilder;
import com.davemorrissey.labs.subscaleview.ImageSource;
import java.util.TimerTask;
import android.app.AlertDialog;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.animation.AlphaAnimation;
import app.call.CallNotifier;
import com.bumptech.glide.signature.ObjectKey;
import java.io.ByteArrayOutputStream;
import net.bridanor.bridanor.ResizeAnimation;
import net.bridanor.bridanor.call.VideoCallActivity;
import android.os.Build;
import android.app.NotificationManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.LinkMovementMethod;
import com.google.android.material.tabs.TabLayoutMediator;
import net.bridanor.bridanor.DividerDecoration;

public class MainActivity extends BaseActivity implements PageSelectListener, DataListener {

    /**
     * Keys under which setupSearchResults registers the five search sections in feedAdapter. Every
     * notify call in the filter and search methods must use the same key, or the change is
     * reported against the wrong section and the row counts drift.
     */
    private static String messagesSection = "messages";
    private static String peopleSection = "people";
    private static String pageSection = "page";
    private static String pageRemoteSection = "pageRemote";
    private static String peopleRemoteSection = "peopleRemote";

    /**
     * Request code for PageAdminActivity. onActivityResult opens the returned pageId in
     * PageActivity when the result is OK and the id is positive.
     */
    static int pageRequestCode = 425;
    /**
     * Request code for the media read permission. onRequestPermissionsResult shows the album list
     * and loads albums when it is granted, and shows the no-access view otherwise.
     */
    private static int PERMISSION_REQUEST_CODE = 346;

    /**
     * Request code for the camera capture started by launchCameraCapture. An OK result switches
     * the avatar editor into crop mode and loads avatar.jpg from the cache directory.
     */
    static int avatarRequestCode = 82;
    /**
     * When false, SearchCallback empties the remote page results on the inbox tab, and
     * enterSearchMode clears filteredPages and inboxThreads before an inbox search.
     */
    static boolean keepSearchResults = false;
    /**
     * Badge created in code by _setupSearchView and placed over the left toolbar button.
     * updateNotificationCount sets its text and visibility, and search mode hides it.
     */
    private AppCompatTextView notificationBadge;

    /**
     * Views of the two alert banners. The dat banner renders alertPayload's datMessages and the
     * app banner renders its appMessages. initGlobalMessageViews binds them, and
     * updateAlertBanners reads them without null checks, so the binding must come first.
     */
    private View appAlertsContainer;
    private View mainGlobalDatMessageView;
    RelativeLayout termsPrompt;

    private Button alertTitleButton;
    private Button appAlertTitleButton;
    private Button appAlertIconButton;
    private TextView datMessageLogo;
    private TextView appMessageLogo;
    private View alertsAccentBar;

    private View alertsContainer;
    private Button alertIconButton;
    private Button expandHintButton;
    private View expandContainer;
    private TextView errorText;
    private ProgressBar progressBar;
    private WebView systemMessageWebView;
    private ScrollView scrollView;
    /**
     * The system message whose button was configured last. openPromoLink reads button_link or
     * button_selector from it. applySystemMessage replaces it only when the message has non-empty
     * button_text.
     */
    private JSONObject promoData = null;



    private Button upgradeButton;
    private View editAvatarNoAccessView;

    /**
     * The five sections of the search list. messageAdapter shows matching threads, peopleAdapter
     * matching friends, personSection the remote person lookup and pageAdapter the locally
     * matching pages. feedAdapter is the sectioned adapter holding them, and all are created
     * together in setupSearchResults.
     */
    private MessagesSection messageAdapter;
    private PeopleSection peopleAdapter;
    private SearchHeaderAdapter pageAdapter;
    private SearchResultsAdapter personSection;
    private ListSectionAdapter feedAdapter;


    /**
     * Guards requestMessages so only one getmessages call is in flight. MessagesCallback clears it
     * on both success and error; without that, polling would stop after the first reply.
     */
    public Boolean loading = false;
    /**
     * Timer behind the ten-second message poll. startPolling replaces it after cancelling the
     * previous one, stopRefreshTimer cancels it and nulls it, and onStop cancels it.
     */
    private Timer refreshTimer;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Badge count rather than a tab index. setPendingInboxCount and applyCountDelta write it,
     * refreshBadges shows it on social tab 0 and on the bottom bar, and syncTabCount copies it
     * into discoverBadgeCount.
     */
    int currentTab = 0;
    /**
     * Badge for the My Pages tab. setPendingSocialCount sets it, and applyCountDelta adds to it
     * only for threads whose role is above 0.
     */
    int myPagesBadgeCount = 0;
    int discoverBadgeCount = 0;



    /**
     * Created once by requestMessages and reused, so every poll and refresh shares one callback
     * holding one weak reference to this activity.
     */
    private MessagesCallback messagesCallback = null;
    /**
     * File path last loaded into the crop view. cropAvatar decodes this path again through Glide
     * to cut the avatar square from the full image.
     */
    private String avatarPath;
    private Bitmap avatarBitmap;

    private TabLayout tabLayout;
    private TabLayout.Tab myPagesTab;
    private TabLayout.Tab discoverTab;
    private TabLayout.Tab followingTab;

    /**
     * Read by updateOverlay: at one or more it is reset to 0 and the overlay is left INVISIBLE
     * with the back button re-enabled, instead of being shown.
     */
    int backPressCount = 0;

    private boolean menuOpen;
    private boolean termsPromptVisible;

    private View recentsTab;
    private View contactsTab;
    private View recentsTabIndicator;
    private View contactsTabIndicator;

    private RecyclerView peopleRecyclerView;


    private DrawerLayout drawerLayout;
    /**
     * Measured width of the nav menu, captured after layout in setupNavigationMenu. It stays 0
     * until then; unlockDrawer and animateMenuOpen restore the menu to this width.
     */
    private int drawerWidth = 0;
    private RecyclerView navOptionsRecyclerView;
    private LinearLayoutManager navOptionsLayoutManager;
    /**
     * Drawer sub-state. animateMenuOpen sets it to 2 while its resize runs and back to 0 at the
     * end. onDrawerClosed treats 1 as opening edit profile and 2 as resetting the avatar editor.
     * While it is above 0, back presses in the open drawer are ignored.
     */
    private int menuState = 0;
    private int selectedNavIndex = 0;

    private View navProfileView;
    private View imageHolder;
    private RelativeLayout navProContainer;
    private Button navMenuButton;
    private TextView titleText;

    private CardView avatarCard;
    private ImageView navBackground;
    private Button colorPanel;
    /**
     * Set once FriendsCallback has handed a friends reply to the fragment, so later replies are
     * not pushed into the fragment again.
     */
    public boolean friendsLoaded = false;
    public boolean pagesLoaded = false;
    private View inboxTab;
    private SubsamplingScaleImageView avatarImage;

    private View bottomView;

    private View emptyView;
    private ListView listView;

    /**
     * Shared state for the alert banners: datMessages and appMessages JSONArrays plus numSS and
     * numFriend Integers. MessageCountsCallback fills it, resetAppMessages and
     * clearDatMessagesAndHide reset parts of it, and updateAlertBanners renders it.
     */
    private Map<String, Object> alertPayload = new HashMap<>();
    private String tag = "MainActivity";

    private Map<String, String> pendingParams = new HashMap<>();

    private RelativeLayout socialMediaContainer;

    private ViewPager2 socialMediaTabPager;
    /**
     * Handed to SocialPagerAdapter at construction. applyFilters overwrites its five lists in
     * place, so the pager keeps reading the same object.
     */
    private PageLists pageLists = new PageLists();
    private TextView inboxIcon;
    private TextView inboxBadge;
    private TextView discoverTabText;
    private View discoverTabIndicator;
    private TextView contactsIcon;
    private TextView bellBadgeCount;
    private Button notificationBell;
    private Button searchIconButton;
    private Button composeIconButton;
    private Button actionButton;
    private View gridOverlay;


    private TextView privacyTitle;
    private TextView privacySubtitle;
    private Button privacyFriends;
    private Button privacyEveryone;
    private View avatarCircle;

    private ListView albumListView;
    private GridView albumImageGrid;
    private TextView albumTitle;

    private Button backButton;



    private CardView toolbarCard;
    private TextView headerText;
    private Button addFriendButton;
    private Boolean termsRenewalFlag = Boolean.FALSE;

    private GridView avatarColorGrid;
    private ArrayList<AvatarColors> avatarColorList;

    private RelativeLayout cameraLayout;
    private TextView cameraIcon;
    private Button cameraButton;
    private ImageAlbumAdapter albumAdapter;
    private ScreenshotAdapter screenshotAdapter;

    private View cropView;
    private View overlayColor;
    private View overlayColorBase;
    private Button avatarTogglePhotoButton;
    private Button avatarToggleColorButton;
    private Button avatarRemoveButton;
    private Button cancelEditAvatarButton;
    private Button actionButtonAvatar;
    private Button avatarPickButton;
    private View avatarOverlay;
    /**
     * Threads matching the current search. MessagesSection reads it by position, and
     * filterMessages replaces it with each query.
     */
    private ArrayList<MessageThread> conversations = new ArrayList<>();
    private MessageThreadAdapter messageThreadAdapter;

    private int pendingCount = 0;

    /**
     * Created by setupScreenshotOverlay. populateContacts appends to it and the dismiss button
     * clears it.
     */
    private ArrayList<Screenshot> screenshots;
    /**
     * Media buckets from loadAlbums. An album row click indexes into it by position, so it must
     * match the list adapter's data.
     */
    private ArrayList<ImageAlbum> albums = null;
    /**
     * Edge length in pixels of the uploaded avatar. cropAvatar scales the cropped square to this
     * size.
     */
    private float avatarScale = 512;
    private int searchCount = 0;
    private boolean pendingSync = false;
    /**
     * Last remote-timestamp seen in an unreadCount reply. 0 means none has been seen yet, so the
     * first value only sets the baseline.
     */
    private long remoteTimestamp = 0;
    private int tabCount = 0;
    /**
     * True while the help tooltip is shown. showPasswordRecoveryPrompt returns early while it is
     * set.
     */
    private boolean dialogShowing = false;

    private PageInfoView pageInfoView;

    private RelativeLayout searchLayout;
    private SearchView searchView;
    /**
     * The query last passed to applySearch. SearchCallback drops replies whose searchTerm does not
     * equal it, ignoring case.
     */
    private String searchQuery = "";
    public boolean searchActive = false;

    /**
     * Debounces the search field. Each text change removes every pending callback on this handler
     * and posts the filter again 200 ms later.
     */
    private Handler handler;
    /**
     * Timer that refetches pages every minute, started by startSessionTimer and stopped by
     * stopPollTimer.
     */
    private Timer pollTimer;
    private TourDialog swipeHelper;

    private RelativeLayout overlayLayout;
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout emptyStateLayout;

    private Button cancelCreateGroupBtnM;
    private Button nextCreateGroupBtnM;
    private Button reserveIconBtn;
    private TextView reserveIconLabel;


    /**
     * Binds the alert banner views and their click handlers. It must run before
     * updateAlertBanners, applySystemMessage or animateExpandView touch these fields.
     */
    private void initGlobalMessageViews() {

        alertsContainer = (View) findViewById(R.id.mainGlobalSystemMessageHolder);
        mainGlobalDatMessageView = (View) findViewById(R.id.mainGlobalDatMessage);

        appAlertsContainer = (View) findViewById(R.id.mainGlobalAppMessage);
        datMessageLogo = (TextView) findViewById(R.id.mainGlobalDatMessageLogo);
        appMessageLogo = (TextView) findViewById(R.id.mainGlobalAppMessageLogo);
        // Both logos and both action buttons show glyphs from the icon font, so their text is icon
        // characters rather than words.
        datMessageLogo.setTypeface(BridaNor.getIconFont());
        appMessageLogo.setTypeface(BridaNor.getIconFont());
        alertTitleButton = (Button) findViewById(R.id.mainGlobalDatMessageTitle);
        appAlertTitleButton = (Button) findViewById(R.id.mainGlobalAppMessageTitle);
        alertIconButton = (Button) findViewById(R.id.mainGlobalDatMessageAction);
        appAlertIconButton = (Button) findViewById(R.id.mainGlobalAppMessageAction);
        alertsAccentBar = (View) findViewById(R.id.mainGlobalAppMessageBorder);

        alertIconButton.setTypeface(BridaNor.getIconFont());
        appAlertIconButton.setTypeface(BridaNor.getIconFont());

        expandContainer = (View) findViewById(R.id.mainGlobalMessageExpandedView);
        progressBar = (ProgressBar) findViewById(R.id.mainGlobalMessageExpandedProgressBar);
        scrollView = (ScrollView) findViewById(R.id.mainGlobalMessageScrollView);

        expandHintButton = (Button) findViewById(R.id.mainGlobalMessageExpandedButton);

        // The hint button under an expanded message runs the message's link or selector through
        // openPromoLink.
        expandHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPromoLink();
            }
        });

        // Tapping the dat title expands or collapses the message when there is exactly one; with
        // several it does nothing.
        alertTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDatMessage();
            }
        });
        // The app title acts only when exactly one app message exists; handleNotification then
        // decides by its type.
        appAlertTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAppMessages();
            }
        });

        // The dat action button marks a single message read on the server and clears the dat
        // banner.
        alertIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markDatMessageRead();
            }
        });

        // The app action button clears the app banner when it holds at most one message.
        appAlertIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAppMessage();
            }
        });
    }

    /**
     * Styles the hint button from the message's optional button_text, button_text_color and
     * button_color, then requests the message's HTML by its id. The button's tag records whether a
     * button applies: "1" for non-empty button_text, "0" otherwise. animateExpandView reads that
     * tag to reserve 28 dp for the button.
     */
    private void applySystemMessage(JSONObject _obj) {
        JSONObject jobj = _obj;

        // Creates the WebView on first use so HtmlLoadCallback has a view to load into.
        setupGlobalMessageWebView();
        String buttonText = null;
        String buttonTextColor = "";
        String buttonColor = "";

        // A failure midway keeps the values read so far. Missing keys leave buttonText null and
        // both colors empty.
        try {
            if (_obj.has("button_text")) {
                buttonText = _obj.getString("button_text");
            } else {
                buttonText = null;
            }
            if (_obj.has("button_text_color")) {
                buttonTextColor = _obj.getString("button_text_color");
            } else {
                buttonTextColor = "";
            }
            if (_obj.has("button_color")) {
                buttonColor = _obj.getString("button_color");
            } else {
                buttonColor = "";
            }
        } catch (Exception e) {

        }


        if (buttonText == null || buttonText.equals("")) {
            expandHintButton.setTag("0");
        } else {

            expandHintButton.setText(buttonText);
            if (!buttonTextColor.equals("")) {
                // States are checked in order: disabled, pressed, then the empty set, which
                // matches anything not matched before. Moving the empty set earlier would hide the
                // other two.
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // Disabled state
                        new int[]{android.R.attr.state_pressed},  // Pressed (active) state
                        new int[]{}  // Default state (none of the above)
                };

                // Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of color names; any other
                // text throws IllegalArgumentException out of this method.
                int[] textColors = new int[]{
                        ResourcesCompat.getColor(getResources(), R.color.lightGray, null),  // Text color when disabled
                        Color.parseColor("#D3D3D3"),    // Text color when pressed
                        Color.parseColor(buttonTextColor)   // Text color when active
                };
                ColorStateList colorStateList = new ColorStateList(states, textColors);
                expandHintButton.setTextColor(colorStateList);
            } else {
                // Without a custom text color the hint button copies the title button's whole
                // color state list.
                expandHintButton.setTextColor(alertTitleButton.getTextColors());
            }

            try {
                // mutate() gives this button its own drawable state, so changing its color and
                // stroke does not alter other views sharing the same background resource. The cast
                // expects a GradientDrawable; anything else lands in the catch and the background
                // stays as it was.
                GradientDrawable drawable2 = (GradientDrawable) expandHintButton.getBackground().mutate();
                if (!buttonColor.equals("")) {
                    drawable2.setColor(Color.parseColor(buttonColor));
                } else {
                    drawable2.setColor(Color.TRANSPARENT);
                }
                // Border in the button's text color
                drawable2.setStroke((int) BridaNor.dpToPx(1), expandHintButton.getCurrentTextColor());
                expandHintButton.setBackground(drawable2);
            } catch (Exception e) {

            }


            expandHintButton.setTag("1");

            promoData = jobj;
        }
        // Falls back to 1 when the message has no readable id.
        int systemUserId = 1;
        try {
            systemUserId = _obj.getInt("id");
        } catch (Exception e) {

        }
        Map<String, Object> params = new HashMap<>();
        params.put("systemId", systemUserId);
        // HtmlLoadCallback loads the reply into the WebView, and the WebView's page-finished
        // handler then runs animateExpandView.
        ApiClient.request("getSystemMessage", params, new MainActivity.HtmlLoadCallback(systemMessageWebView, scrollView));
    }

    private Map<String, Object> settings = null;
    /**
     * True while the inbox tab is active. SearchCallback builds the remote person only when it is
     * set, and toolbar, search and tour code branch on it first.
     */
    private boolean friendsEnabled = true;

    /**
     * Cross-fades the drawer header from the profile to the Pro panel over 200 ms. The Pro panel
     * and its close button start visible at alpha 0 and rise to 1 while the profile falls to 0. At
     * the end the profile is made INVISIBLE with its alpha reset to 1.
     */
    private void showProNavAnimation() {
        navProContainer = (RelativeLayout) findViewById(R.id.navMenuProContainerView);
        navProfileView = (View) findViewById(R.id.navMenuProfile);
        navProContainer.setAlpha(0f);
        navProContainer.setVisibility(View.VISIBLE);
        ((ProView) navProContainer).refresh();
        ((ProView) navProContainer).styleSubscribeText();

        // The close button is faded together with the Pro panel because animateNavMenuOut hides
        // both again.
        navMenuButton.setAlpha(0f);
        navMenuButton.setVisibility(View.VISIBLE);

            // Create fade in animation
            Animation fadeIn = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // interpolatedTime runs from 0 to 1, so at 0.25 the Pro panel and close button
                    // are at alpha 0.25 and the profile at 0.75.
                    navProContainer.setAlpha(interpolatedTime);
                    navMenuButton.setAlpha(interpolatedTime);
                    navProfileView.setAlpha(1f - interpolatedTime);
                }
            };
            fadeIn.setDuration(200);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    navProfileView.setVisibility(View.INVISIBLE);
                    navProfileView.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            navProContainer.startAnimation(fadeIn);

    }

    /**
     * Last known unread notification count. updateNotificationCount ignores repeated values; the
     * badges, the bell color and animateMenuOpen read it.
     */
    private int notificationCount = 0;

    /**
     * Handles links on host links.example with paths /u/<user>/<hash> or /p/<id>/<alias>. It also
     * handles the hosts user, page and pageinfo, where the segments start right after the host.
     * Missing segments become "". Any exception drops the link silently.
     */
    private void handleIntentData() {
        // Get intent and data
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null) {
            // Handle the case where there's no data in the intent
            return;
        }
        if (data.getHost() == null) {
            return;
        }
        try {
            if (data.getHost().equalsIgnoreCase("links.example")){
                // A missing segment becomes "", and openPageByCode returns at once for an empty or
                // blank username.
                String firstSegment = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : "";
                if (firstSegment.equalsIgnoreCase("u")) {
                    String username = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                    String hash = data.getPathSegments().size() > 2 ? data.getPathSegments().get(2) : "";
                    openPageByCode(username, hash);
                }
                // Example: /p/42/club gives pageId "42" and pageAlias "club". openPageByIdOrAlias
                // opens page 42 directly only when a page password is stored for it; otherwise
                // "42" is looked up as an alias with "club" as the code.
                if (firstSegment.equalsIgnoreCase("p")) {
                    String pageId = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                    String pageAlias = data.getPathSegments().size() > 2 ? data.getPathSegments().get(2) : "";
                    openPageByIdOrAlias(pageId, pageAlias);
                }
            }
            // The host checks are separate ifs, but a host equals at most one of these names, so
            // only one branch runs.
            if (data.getHost() != null && data.getHost().equalsIgnoreCase("user")) {
                String username = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : "";
                String hash = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                openPageByCode(username, hash);
            }
            if (data.getHost() != null && data.getHost().equalsIgnoreCase("page")) {
                String pageId = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : "";
                String pageAlias = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                // Both segments must be decimal integers. For example page/12/34 opens
                // PageActivity for page 12 and message 34; a missing or non-numeric segment makes
                // parseInt throw, and the catch drops the link.
                openPageActivity(Integer.parseInt(pageId), Integer.parseInt(pageAlias));
            }
            if (data.getHost() != null && data.getHost().equalsIgnoreCase("pageinfo")) {
                String pageId = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : "";
                String pageAlias = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                openPageByIdOrAlias(pageId, pageAlias);
            }

        } catch (Exception e) {

        }
    }


    /**
     * Loads the html field of the getSystemMessage reply into the banner WebView and shows its
     * scroll view. Both views are held weakly, so a reply arriving after the views are collected
     * does nothing. Errors are ignored and leave the banner as it was.
     */
    private static class HtmlLoadCallback implements ApiClient.ApiCallback {
        private WeakReference<WebView> webView;
        private WeakReference<ScrollView> scrollView;
        private HtmlLoadCallback(WebView webView, ScrollView scrollView) {
            this.webView = new WeakReference<>(webView);
            this.scrollView = new WeakReference<>(scrollView);
        }
        @Override
        public void onSuccess(Object _result) {
            WebView view = webView.get();
            if (view == null) return;

            JSONObject result = (JSONObject) _result;
            try {
                JSONObject details = result.getJSONObject("details");
                String html = details.getString("html");
                // loadData takes the HTML text itself, not a URL; the charset is given in both the
                // MIME type and the encoding argument.
                view.loadData(html, "text/html; charset=utf-8", "UTF-8");
            } catch (Exception e) {

            }
            // This runs even when parsing failed, so the scroll view becomes visible with whatever
            // the WebView already held.
            ScrollView s = scrollView.get();
            if (s != null) {
                s.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(VolleyError error) {

        }
    }

    /**
     * Called from onResume and again after the privacy screen's Continue. It reads the settings,
     * restarts the message poll, refreshes all server data, and after 100 ms continues onboarding
     * on the thread that called it. startPolling cancels any earlier timer, so repeated calls keep
     * one poll loop.
     */
    private void initSession() {
        settings = AccountManager.getSettings();
        startPolling();
        refreshAll();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                continueAfterTour();
            }
        }, 100);
    }

    private void setOnboardingComplete() {
        AccountManager.setHelpScreenSeen(true);
    }

    /**
     * Fills the drawer's option list with the ten fixed rows of NavMenuAdapter. The divider takes
     * its context from recyclerView, the thread list, so setupThreadRecycler must run first;
     * onCreate keeps that order.
     */
    private void initNavMenu() {
        navOptionsRecyclerView = (RecyclerView) findViewById(R.id.navMenuOptionsRecyclerView);
        navOptionsLayoutManager = new LinearLayoutManager(this);
        navOptionsRecyclerView.setLayoutManager(navOptionsLayoutManager);
        navOptionsRecyclerView.setAdapter(new NavMenuAdapter(this));
        DividerDecoration divider = new DividerDecoration(recyclerView.getContext());
        // Rows get a 35 dp inset divider except the last, whose divider spans the full width.
        divider.setInsetDp(35);
        divider.setNoInsetOnLast(true);
        navOptionsRecyclerView.addItemDecoration(divider);
    }

    private void initPageInfoView() {
        pageInfoView = (PageInfoView) findViewById(R.id.mainPageInfoView);
    }

    /**
     * Posts the cropped avatar as multipart form data and, on a true result, stores the returned
     * image index with the profile's current colors. It uses OkHttp's blocking execute, so it must
     * run off the main thread; cropAvatar starts it on its own thread. Both outcomes go back to
     * the UI thread to re-enable the avatar controls, and success also resets the crop view.
     */
    private void uploadProfileImage(byte[] data) {
        JSONObject jsonArg = new JSONObject();
        try {
            // android-data carries action "2" for an image upload; saveProfileColors sends action
            // "1" for a color-only change.
            jsonArg.put("action", "2");
        } catch (Exception e) {

        }
        OkHttpClient client = BridaNor.getPrimaryClient();

        MultipartBody.Builder buildernew = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Each entry of ApiClient's default parameters becomes a text form field, so this
        // hand-built request carries the same common fields as ApiClient calls.
        Map<String, Object> params = ApiClient.getDefaultParams(null);
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String val = params.get(key).toString();
            buildernew.addFormDataPart(key, val);
        }
        buildernew.addFormDataPart("android-data", jsonArg.toString());


        // The image part is named profileImage with a fixed file name. ContentStreamSource streams
        // the bytes, and the empty listener ignores upload progress.
        buildernew.addPart(Headers.of("Content-Disposition", "form-data; name=\"profileImage\"; filename=\"profileImage.jpg\""),
                new ContentStreamSource(data, "image/*", new ContentStreamSource.ProgressListener() {
                    @Override
                    public void onProgress(long bytesWritten) {
                    }
                }));

        String responseBody;
        MultipartBody multipartBody;

        try {
            multipartBody = buildernew.build();

            Request request = new Request.Builder()
                    .url(ApiClient.getApiUrl("profileColor"))
                    .header("User-Agent", "bridanor-android")
                    .post(multipartBody)
                    .build();

            // A network, body or JSON error jumps to the catch, which only re-enables the avatar
            // controls.
            Response response = client.newCall(request).execute();
            responseBody = response.body().string();
            JSONObject result = new JSONObject(responseBody);
            Map<String, Object> _profile = AccountManager.getProfile();
            if (result.has("result")) {

                // When result is true but profileImage is absent, image index 0 is saved.
                if (ApiClient.toBoolean(result.get("result"))) {
                    int imageIndex = 0;
                    if (result.has("profileImage")) {
                        imageIndex = result.getInt("profileImage");
                    }
                    // Colors are taken from the cached profile, so saving the image index leaves
                    // them unchanged.
                    AccountManager.saveProfileStyleImage(AccountManager.getUsername(), (String) _profile.get("profileColor"), (String) _profile.get("profileBGColor"), imageIndex);
                }
            }

            // View changes must be posted to the main thread because this method runs on the
            // upload thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetAvatarUi();
                    resetAvatarView();
                }
            });

        } catch (Exception ext) {
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetAvatarUi();
                }
            });
        }
    }

    /**
     * Handles getmessages replies for the poll, pull to refresh and other callers. It clears the
     * loading flag and the refresh spinner on both outcomes, caches a successful thread list under
     * "messages" and shows it, and on error shows the last cached list instead.
     */
    private static class MessagesCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activity;

        @Override
        public void onSuccess(Object _result) {
            MainActivity act = activity.get();
            if (act == null) return;

            act.swipeRefresh.setRefreshing(false);
            act.loading = false;
            // A JSONObject reply is not a thread list, so it is neither cached nor shown; only
            // other results, such as a JSONArray, reach the cache and loadFriends.
            if (_result.getClass() == JSONObject.class) {
                return;
            }
            CacheStore.saveCache("messages", _result.toString());
            act.loadFriends(_result);
        }

        @Override
        public void onError(VolleyError error) {
            MainActivity act = activity.get();
            if (act == null) return;
            act.loading = false;
            act.swipeRefresh.setRefreshing(false);
            act.loadCachedMessages();
        }

        private MessagesCallback(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }
    }

    /**
     * List backing messageThreadAdapter at start. loadFriends replaces it with each parsed reply.
     */
    private ArrayList<MessageThread> messageThreads;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Local pages matching the query, shown by the PAGES section and rebuilt by filterPages.
     */
    private ArrayList<PageInfo> filteredPages = new ArrayList<>();
    /**
     * Remote pages from the last mainSearch reply, shown by SearchPageAdapter. applySearch clears
     * it before each new request.
     */
    private ArrayList<PageInfo> inboxThreads = new ArrayList<>();
    /**
     * gids of the threads in conversations. filterMessages compares the old and new lists to
     * choose its notify calls.
     */
    private ArrayList<Integer> filteredMessageIds = new ArrayList<>();
    private ArrayList<Friend> allFriends = new ArrayList<>();
    private Friend selectedFriend = null;
    private PageProfileView pageProfileView;

    private List<Friend> friendsOnline = new ArrayList<>();
    private List<Friend> friendsAway = new ArrayList<>();
    private List<Friend> friendsOffline = new ArrayList<>();
    /**
     * Every page seen in a getPages reply or the pages cache, keyed by id. Existing entries are
     * repopulated in place, so other holders of a PageInfo see new data. filterPages searches its
     * values.
     */
    public Map<Integer, PageInfo> pagesById = new HashMap<>();

    public ArrayList<Integer> groupIds = new ArrayList<>();
    /**
     * Replaced as a whole by parseUserIds.
     */
    public ArrayList<Integer> userIds = new ArrayList<>();
    /**
     * Maps a friend's uid, as a string, to the message group shared with them, from the
     * friendGroupId object of the friends reply. openMessages passes 0 when no entry exists.
     */
    private Map<String, Integer> friendGroupIds = new HashMap<>();

    /**
     * Replaces the app messages with an empty array and zeroes both counts, then redraws, which
     * hides the app banner.
     */
    private void resetAppMessages() {
        if (alertPayload == null) {
            alertPayload = new HashMap<>();
        }
        JSONArray appMsgs = new JSONArray();
        alertPayload.put("appMessages", appMsgs);
        alertPayload.put("numSS", 0);
        alertPayload.put("numFriend", 0);
        updateAlertBanners();
    }

    /**
     * Clears the app banner only when it holds at most one message; with two or more nothing
     * changes.
     */
    private void dismissAppMessage() {
        JSONArray appMessages = new JSONArray();
        try {
            Object o = alertPayload.get("appMessages");
            appMessages = (JSONArray) o;
        } catch (Exception e) {

        }
        if (appMessages.length() <= 1) {
            resetAppMessages();
        }
    }

    /**
     * Triggers a remote config fetch when the server's remote-timestamp grows between two
     * unreadCount replies. The first value only records a baseline, since the field starts at 0.
     * Example: 100 then 100 fetches nothing, 100 then 120 fetches once. Lower values are stored
     * too, so a drop followed by a return to the old value counts as newer. synchronized keeps the
     * compare and the store together.
     */
    private synchronized void handleRemoteTimestamp(JSONObject _data) {
        JSONObject data = _data;
        if (data == null) {
            return;
        }
        try {
            if (data.has("remote-timestamp")) {
                long rt = data.getLong("remote-timestamp");
                if (remoteTimestamp > 0) {
                    if (rt > remoteTimestamp) {
                        BridaNor.fetchRemoteConfig();
                    }
                }
                remoteTimestamp = rt;

            }
        } catch (Exception ext) {

        }

    }

    /**
     * Set when checkTermsRenewal finds the reminder due. continueAfterTour shows the prompt later
     * if it was blocked at that time, and the prompt clears the flag once shown.
     */
    private boolean passwordPromptPending = false;

    /**
     * Decides whether the password recovery reminder is due. alreadyPrompted comes from the
     * recovery field of the unreadCount reply; true skips the check.
     */
    private void checkTermsRenewal(boolean alreadyPrompted) {
        if (alreadyPrompted) {
            return;
        }
        long d = AccountManager.getRecoveryTime();
        Date now = new Date();
        // 1209600000 ms is 14 × 24 × 60 × 60 × 1000. Example: a reminder saved 15 days ago leaves
        // nt − 1209600000 above d, so the prompt is due again.
        long nt = now.getTime();
        //0 just means it was never set; otherwise prompt again after 14 days
        if (d == 0 || (nt - 1209600000L) > d) {
            passwordPromptPending = true;
            showPasswordRecoveryPrompt();
        }
    }

    /**
     * Deletes a fixed list of file names from the app's private files directory when present; a
     * failed delete is ignored.
     */
    private void deleteCachedImages() {
        String[] imageFiles = {"complete.jpg", "bridanor.jpg", "cover.jpg", "hidden.jpg", "secret.jpg"};
        for (int i = 0; i < imageFiles.length; i++) {
            String file = imageFiles[i];
            File f = new File(getFilesDir() + "/" + file);
            try {
                if (f.exists()) {
                    f.delete();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Writes false through AccountManager.setPrivacyPromptSeen. The privacy Continue button calls
     * it before sending the choice.
     */
    private void setPendingSyncOff() {
        AccountManager.setPrivacyPromptSeen(false);
    }

    /**
     * When true, the chosen swatch's two colors are swapped in the preview and in the saved
     * profile.
     */
    private boolean isColorInverted = false;
    private boolean discoveryTabSelected = false;
    private boolean contactsSelected = false;
    /**
     * Pixel edge of each color swatch. setupAvatarColorPicker recomputes it from the screen width
     * before the grid adapter builds views.
     */
    private int avatarCellSize = 85;
    /**
     * Index into avatarColorOptions of the tapped swatch. -1 means none, and then the colors come
     * from the stored profile.
     */
    private int selectedColorIndex = -1;

    /**
     * One avatar color choice: a background and a text color as hex strings without a leading #.
     */
    public static class AvatarColors {
        public String color = "";
        public String backgroundColor = "";

        /**
         * Arguments come background first, text second. An empty text color becomes "ffffff".
         */
        public AvatarColors(String _backgroundColor, String _textColor) {
            this.color = _textColor;
            this.backgroundColor = _backgroundColor;
            if (_textColor.length() == 0) {
                this.color = "ffffff";
            }
        }
    }



    /**
     * Call details taken from the callParcel extra of the last intent with extras. The missed-call
     * dialog's call back reads its uid, and startVideoCall passes it to VideoCallActivity.
     */
    private CallParcel pendingCall = null;

    /**
     * True from applySearch with a query of three or more characters until resetSearch. While it
     * is true, the remote person and remote page sections each report one spinner row.
     */
    public boolean isSearchLoading;

    /**
     * Friends, sent requests and received requests, filled by loadFriendData. Callers allocate and
     * clear them first. filterPeople searches all three, and addFriend and denyFriend move entries
     * in and out of sentRequests.
     */
    private List<Friend> acceptedFriends;

    private List<Friend> sentRequests;

    private List<Friend> receivedRequests;

    /**
     * Person returned by the last mainSearch, or null. SearchResultsAdapter shows one row for it.
     */
    private Friend friendDetails;

    /**
     * Friends from all three lists that match the query, shown by PeopleSection.
     */
    private ArrayList<Friend> communityItems = new ArrayList<>();

    /**
     * Sectioned adapter that gives each row a stable id built from its
     * section and the data shown in it.
     */
    private class ListSectionAdapter extends SearchPositionMapper {}

    /**
     * Gives the sectioned adapter stable ids, so RecyclerView keeps views and change animations
     * tied to the same item across notify calls. setupSearchResults enables stable ids on it
     * before attaching it.
     */
    private class SearchPositionMapper extends SectionedRecyclerViewAdapter {

        /**
         * Builds a stable ID for the row at the given position from its
         * section and underlying data; falls back to the position itself.
         */
        private long stableIdFor(int position) {
            // Starts from the position, so an unknown type or section, or an exception, still
            // yields a number.
            long id = (long) position;
            try {
                int type = getSectionItemViewType(position);
                Section section = getSectionForPosition(position);
                // view type 0 is a section header, 2 a section item
                if (type == 0) {
                    // Headers get fixed ids 1 to 5, one per section class, so a header keeps its
                    // id when rows above it shift.
                    if (section instanceof MessagesSection) return 1L;
                    if (section instanceof PeopleSection) return 2L;
                    if (section instanceof SearchResultsAdapter) return 3L;
                    if (section instanceof SearchHeaderAdapter) return 4L;
                    if (section instanceof SearchPageAdapter) return 5L;
                } else if (type == 2) {
                    int offset = 0;
                    if (section instanceof MessagesSection) {
                        id = 1000000000L;
                        offset = MainActivity.this.conversations.get(getPositionInSection(position)).gid;
                    } else if (section instanceof PeopleSection) {
                        id = 2000000000L;
                        int localPosition = getPositionInSection(position);
                        if (MainActivity.this.communityItems.size() > localPosition) {
                            offset = MainActivity.this.communityItems.get(localPosition).uid;
                        }
                    } else if (section instanceof SearchResultsAdapter) {
                        id = 3000000000L;
                        // The remote person row adds the found uid. While loading friendDetails is
                        // null, so the spinner row keeps the bare base 3000000000.
                        if (MainActivity.this.friendDetails != null) {
                            offset = MainActivity.this.friendDetails.uid;
                        }
                    } else if (section instanceof SearchHeaderAdapter) {
                        id = 4000000000L;
                        int localPosition = getPositionInSection(position);
                        if (MainActivity.this.filteredPages.size() > localPosition) {
                            offset = MainActivity.this.filteredPages.get(localPosition).id;
                        }
                    } else if (section instanceof SearchPageAdapter) {
                        id = 5000000000L;
                        // While loading, the single spinner row keeps the bare base 5000000000.
                        if (!MainActivity.this.isSearchLoading) {
                            int localPosition = getPositionInSection(position);
                            if (MainActivity.this.inboxThreads.size() > localPosition) {
                                offset = MainActivity.this.inboxThreads.get(localPosition).id;
                            }
                        }
                    }
                    id += offset;
                }
            } catch (Exception e) {
                // swallow — return the id built so far
            }
            return id;
        }

        @Override
        public long getItemId(int position) {
            return stableIdFor(position);
        }
    }

    /**
     * Section showing the single looked-up person, or a spinner while searching.
     */
    private class SearchResultsAdapter extends StatelessSection {
        /**
         * Uses the people row layout with no header; PeopleSection's header covers this row.
         */
        SearchResultsAdapter() {
            super(R.layout.item_search_people);
        }

        /**
         * One row while a search is loading or when a person was found, otherwise none.
         * applySearch and resetSearch send the notify calls matching each change.
         */
        @Override
        public int getContentItemsTotal() {
            if (isSearchLoading
                || friendDetails != null) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            SearchPeopleViewHolder item = new SearchPeopleViewHolder(view);
            item.nameText.setTypeface(BridaNor.getBarlowRegular());
            item.actionButton.setTypeface(BridaNor.getBarlowRegular());
            return item;
        }

        /**
         * Shows the spinner while loading; otherwise the found person with an action for
         * friendStatus: 0 add friend, 1 send message, 3 cancel request in orange. Other status
         * values set empty text and keep the holder's earlier click listener.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SearchPeopleViewHolder holder = (SearchPeopleViewHolder) viewHolder;
            // While loading, just show the spinner
            if (isSearchLoading) {
                holder.progressBar.setVisibility(View.VISIBLE);
                return;
            }
            // friendDetails is set here, because this row exists only while loading or when a
            // person was found.
            final Friend friend = friendDetails;
            holder.progressBar.setVisibility(View.GONE);
            holder.nameText.setText(friend.getDisplayName());
            loadPersonAvatar(holder, friend);

            // Blue is the default; only the cancel case switches to orange.
            ColorStateList btnColour = ResourcesCompat.getColorStateList(
                getResources(), R.color.blueButton, null);
            String actionText = "";
            switch (friend.friendStatus) {
                case 0:
                    // not friends yet — the button adds the friend
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.add_friend);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { addFriend(friend, holder); }
                    });
                    break;
                case 1:
                    // user already friends — show message button
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.send_message);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { openMessages(friend); }
                    });
                    break;
                case 3:
                    // request sent for this person — show cancel button
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.cancel_request);
                    btnColour = ResourcesCompat.getColorStateList(
                        getResources(), R.color.orange_button, null);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) { denyFriend(friend, holder); }
                    });
                    break;
            }
            holder.actionButton.setTextColor(btnColour);
            holder.actionButton.setText(actionText);
        }
    }

    /**
     * Section adapter for message thread rows.
     */
    private class MessagesSection extends StatelessSection {
        /**
         * Last header holder created, kept so refreshHeader can hide or show it without a rebind.
         */
        private SearchHeaderHolder headerHolder;

        MessagesSection() {
            super(R.layout.item_search_header, R.layout.item_search_messages);
        }

        @Override
        public int getContentItemsTotal() {
            // Counts search matches in conversations, not the whole inbox.
            return conversations.size();
        }

        /**
         * Skips all work when the holder already shows this thread's avatar: the card's tag stores
         * the key from MessageThreadAdapter.buildCacheKey. Groups get a square card with a
         * composite of member faces; single users get a Glide image on a round card when
         * profileImage is positive, or a drawable built from their colors.
         */
        private void bindAvatar(MessageThread conversation, SearchMessageHolder holder) {
            String newCacheKey = MessageThreadAdapter.buildCacheKey(conversation);
            Object tagObj = holder.avatarCard.getTag();
            String existingKey = tagObj != null ? (String) tagObj : "";
            holder.avatarCard.setTag(newCacheKey);

            // The tag is written before the comparison, so the next bind with the same key returns
            // here even if the load below did not finish.
            if (newCacheKey.equals(existingKey)) {
                return;
            }

            if (conversation.isGroup) {
                holder.avatarImage.setImageDrawable(null);
                holder.avatarImage.setVisibility(View.VISIBLE);
                holder.avatarCard.setRadius(0);
                LayerDrawable drawable;
                // Exactly two members use the double layout; every other count, one included, uses
                // the triple layout.
                if (conversation.groupMembers == 2) {
                    drawable = MessageThreadAdapter.buildDoubleAvatar(conversation, getApplicationContext(), 9);
                } else {
                    drawable = MessageThreadAdapter.buildTripleAvatar(conversation, getApplicationContext(), 12);
                }
                holder.avatarImage.setBackground(drawable);
            } else {
                holder.avatarImage.setVisibility(View.VISIBLE);
                if (conversation.profileImage > 0) {
                    Glide.with(getBaseContext())
                        .load(AccountManager.buildProfileImageUrl(conversation.userId, conversation.profileImage))
                        .into(holder.avatarImage);
                    // A radius of half of 30 dp rounds a 30 dp card into a circle.
                    holder.avatarCard.setRadius(BridaNor.dpToPx(30f) / 2.0F);
                } else {
                    holder.avatarImage.setImageDrawable(null);
                    holder.avatarImage.setBackground(AppStorage.createAvatarDrawable(conversation.profileBGColor, conversation.profileColor));
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            headerHolder = new SearchHeaderHolder(view);
            return headerHolder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            // The send button looks up its thread at click time from the holder's current adapter
            // position, because the holder is reused for other rows.
            final SearchMessageHolder holder = new SearchMessageHolder(view);
            // remove the card's elevation
            holder.avatarCard.setElevation(0f);
            holder.avatarCard.setCardElevation(0f);
            holder.messageText.setTypeface(BridaNor.getBarlowRegular());
            holder.sendButton.setTypeface(BridaNor.getBarlowRegular());
            holder.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int globalPos = holder.getAdapterPosition();
                    // getPositionInSection turns the global list position into the index within
                    // this section, skipping the header and earlier sections.
                    int localPos = feedAdapter.getPositionInSection(globalPos);
                    openConversation(conversations.get(localPos));
                }
            });
            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            SearchHeaderHolder h = (SearchHeaderHolder) holder;
            h.headerText.setTypeface(BridaNor.getBarlowRegular());
            h.headerText.setText("MESSAGES");

            // Visibility is rechecked on every header bind, because this section can have no rows
            // while its header is still attached.
            refreshHeader();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SearchMessageHolder holder = (SearchMessageHolder) viewHolder;
            MessageThread conversation = conversations.get(position);

            // A group name from getGroupName wins over the thread's own title; gid 0 returns ""
            // and falls back to the title.
            String groupName = getGroupName(conversation.gid);
            if (groupName == null || groupName.equalsIgnoreCase("")) {
                holder.messageText.setText(conversation.getDisplayTitle());
            } else {
                holder.messageText.setText(groupName);
            }

            bindAvatar(conversation, holder);
        }

        /**
         * Shows or hides this section's header based on whether it has items.
         */
        public void refreshHeader() {
            if (headerHolder == null) return;

            try {
                if (this.getContentItemsTotal() == 0) {
                    headerHolder.itemView.setVisibility(View.GONE);
                    // The height is zeroed as well so the collapsed header takes no space; the
                    // else branch restores WRAP_CONTENT.
                    headerHolder.itemView.getLayoutParams().height = 0;
                } else {
                    headerHolder.itemView.setVisibility(View.VISIBLE);
                    headerHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Section adapter for the people rows of the search.
     */
    private class PeopleSection extends StatelessSection {
        private SearchHeaderHolder headerHolder;

        PeopleSection() {
            super(R.layout.item_search_header, R.layout.item_search_people);
        }

        @Override
        public int getContentItemsTotal() {
            // Counts friends matching the query across the three friend lists.
            return communityItems.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            headerHolder = new SearchHeaderHolder(view);
            return headerHolder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            SearchPeopleViewHolder item = new SearchPeopleViewHolder(view);
            item.nameText.setTypeface(BridaNor.getBarlowRegular());
            item.actionButton.setTypeface(BridaNor.getBarlowRegular());
            return item;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            SearchHeaderHolder h = (SearchHeaderHolder) holder;
            h.headerText.setTypeface(BridaNor.getBarlowRegular());
            h.headerText.setText("PEOPLE");

            refreshHeader();
        }

        /**
         * Row text and button depend on friendStatus: 0 add friend, 1 send message plus a small
         * blue italic "friends" tag after the name, 2 manage request, which only clears the
         * search, 3 cancel request in orange.
         */
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SearchPeopleViewHolder holder = (SearchPeopleViewHolder) viewHolder;
            final Friend friend = communityItems.get(position);
            holder.progressBar.setVisibility(View.GONE);

            loadPersonAvatar(holder, friend);

            String actionText = "", extraText = "";
            ColorStateList btnColour = ResourcesCompat.getColorStateList(
                getResources(), R.color.blueButton, null);
            switch (friend.friendStatus) {
                case 0:
                    // not friends yet — show add button
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.add_friend);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addFriend(friend, holder);
                        }
                    });
                    break;
                case 1:
                    // already friends — show message button and a "friends" tag
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.send_message);
                    extraText = "friends";
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openMessages(friend);
                        }
                    });
                    break;
                case 2:
                    // incoming friend request — manage it
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.manage_request);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clearSearch();
                        }
                    });
                    break;
                case 3:
                    // outgoing friend request — show cancel button
                    actionText = AppStorage.getStringRes(getBaseContext(), R.string.cancel_request);
                    btnColour = ResourcesCompat.getColorStateList(
                        getResources(), R.color.orange_button, null);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            denyFriend(friend, holder);
                        }
                    });
                    break;
            }
            if (extraText.length() == 0) {
                holder.nameText.setText(friend.getDisplayName());
            } else {
                // The spans cover only the appended tag. For the name "Ann" the range is 3 to 10,
                // so the name keeps the default style; AbsoluteSizeSpan(10, true) means 10 dp.
                SpannableStringBuilder sb = new SpannableStringBuilder(
                    friend.getDisplayName() + extraText);
                sb.setSpan(
                    new CustomTypefaceSpan("", BridaNor.getBarlowItalic()),
                    friend.getDisplayName().length(),
                    friend.getDisplayName().length() + extraText.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.setSpan(
                    new AbsoluteSizeSpan(10, true),
                    friend.getDisplayName().length(),
                    friend.getDisplayName().length() + extraText.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.setSpan(
                    new ForegroundColorSpan(Color.argb(255, 66, 149, 247)),
                    friend.getDisplayName().length(),
                    friend.getDisplayName().length() + extraText.length(),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.nameText.setText(sb);
            }
            holder.actionButton.setTextColor(btnColour);
            holder.actionButton.setText(actionText);
        }

        /**
         * Shows or hides this section's header; it stays visible while a
         * searched person is loading or shown.
         */
        public void refreshHeader() {
            if (headerHolder == null) return;
            try {
                // This header also covers the remote person row, so it stays while loading or
                // while friendDetails is set even with no local matches.
                if (this.getContentItemsTotal() == 0
                    && !isSearchLoading
                    && friendDetails == null) {
                    headerHolder.itemView.setVisibility(View.GONE);
                    headerHolder.itemView.getLayoutParams().height = 0;
                } else {
                    headerHolder.itemView.setVisibility(View.VISIBLE);
                    headerHolder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Simple holder that just wraps a header TextView.
     */
    private class SearchHeaderHolder extends RecyclerView.ViewHolder {
        protected TextView headerText;

        public SearchHeaderHolder(View v) {
            super(v);
            // All sections inflate the same header layout; only the text set at bind differs.
            headerText = (TextView) v.findViewById(R.id.mainSearchHeaderTextView);
        }
    }

    /**
     * Holder for a message row inside the search results.
     */
    private class SearchMessageHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected TextView messageText;
        protected Button sendButton;

        public SearchMessageHolder(View v) {
            super(v);
            avatarCard = (CardView) v.findViewById(R.id.searchMessageAvatar);
            avatarImage = (ImageView) v.findViewById(R.id.searchMessageAvatarImageView);
            messageText = (TextView) v.findViewById(R.id.searchMessageTextView);
            sendButton = (Button) v.findViewById(R.id.searchMessageSendMessage);
        }
    }

    /**
     * Holder for a person row inside the search results.
     */
    private class SearchPeopleViewHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected TextView nameText;
        protected Button actionButton;
        protected ProgressBar progressBar;

        public SearchPeopleViewHolder(View v) {
            super(v);
            avatarCard = (CardView) v.findViewById(R.id.searchPeopleAvatarCard);
            avatarImage = (ImageView) v.findViewById(R.id.searchPeopleAvatarImageView);
            nameText = (TextView) v.findViewById(R.id.searchPeopleTextView);
            actionButton = (Button) v.findViewById(R.id.searchPeopleButton);
            progressBar = (ProgressBar) v.findViewById(R.id.searchPeopleProgressBar);
        }
    }

    /**
     * LinearLayoutManager that swallows exceptions thrown while laying out
     * its children.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // Exceptions thrown during layout, such as index errors when item counts changed
            // without matching notify calls, are dropped and that layout pass is skipped.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (Exception e) {
                // swallow
            }
        }
    }

    /**
     * Follows deleteThread or destructThread. silent is the isDelete flag of
     * deleteOrDestructThread, so only a destruct reply reloads the message list.
     */
    private static class GroupActionCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;
        private boolean silent;

        @Override
        public void onSuccess(Object result) {
            MainActivity activity = activityRef.get();
            if (activity == null || silent) {
                return;
            }
            activity.requestMessages();
        }

        private GroupActionCallback(MainActivity activity, boolean silent) {
            this.activityRef = new WeakReference<MainActivity>(activity);
            this.silent = silent;
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * Replaces the three friend lists with the friends reply and caches it under "friends". The
     * lists are cleared before parsing, so an unreadable reply leaves them empty. The first time
     * the friends fragment exists, it also receives the raw reply through applyFriends, and
     * friendsLoaded stops later deliveries.
     */
    private static class FriendsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        @Override
        public void onSuccess(Object result) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // make sure our lists are allocated
            if (activity.acceptedFriends == null) {
                activity.acceptedFriends = new ArrayList<Friend>();
            }
            activity.acceptedFriends.clear();

            if (activity.sentRequests == null) {
                activity.sentRequests = new ArrayList<Friend>();
            }
            activity.sentRequests.clear();

            if (activity.receivedRequests == null) {
                activity.receivedRequests = new ArrayList<Friend>();
            }
            activity.receivedRequests.clear();

            // parse the friends response and store it
            try {
                JSONObject response = (JSONObject) result;
                activity.loadFriendData(response);
                // Reached only when the cast succeeds; loadFriendData catches its own parse
                // errors, so any JSONObject reply is cached.
                CacheStore.saveCache("friends", response.toString());
            } catch (Exception e) {
                // ignore malformed response
            }

            // notify the friends fragment if it exists
            try {
                if (!activity.friendsLoaded) {
                    Fragment friendsFrag = activity.getFriendsFragment();
                    if (friendsFrag != null) {
                        activity.friendsLoaded = true;
                        ((FriendsNewFragment) friendsFrag).applyFriends(true, true, true, result, false);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }

        private FriendsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * Distributes the unreadCount reply: display goes to applyTheme, request to the toolbar badge,
     * notifications to the bell and badges, totalUnseenIndividualMessages to the bottom bar count,
     * then the recovery check and the remote timestamp. All four int keys are read before anything
     * is applied, so one missing key skips every update.
     */
    private static class CountsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        @Override
        public void onSuccess(Object result) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                if (result.getClass() != JSONObject.class) {
                    return;
                }
                JSONObject counts = (JSONObject) result;
                int displayId = counts.getInt("display");
                int requestCount = counts.getInt("request");
                int notificationCount = counts.getInt("notifications");
                int messageCount = counts.getInt("totalUnseenIndividualMessages");

                activity.applyTheme(displayId);
                activity.setInboxBadge(requestCount);
                activity.updateNotificationCount(notificationCount);
                activity.setFriendRequestCount(messageCount);

                // recovery true makes checkTermsRenewal return at once; a missing key skips the
                // check for this reply.
                if (counts.has("recovery")) {
                    activity.checkTermsRenewal(ApiClient.toBoolean(counts.get("recovery")));
                }

                activity.handleRemoteTimestamp(counts);
            } catch (Exception e) {
                // server response was not as expected; ignore
            }
        }

        private CountsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    /**
     * When screenshotCheck returns a non-empty screenShots array, builds the overlay on first use
     * and lists the entries. An empty array leaves the overlay untouched.
     */
    private static class ScreenShotsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        @Override
        public void onSuccess(Object result) {
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            try {
                if (result == null || result.getClass() != JSONObject.class) {
                    return;
                }
                JSONObject data = (JSONObject) result;
                JSONArray shots = data.getJSONArray("screenShots");
                if (shots.length() > 0) {
                    activity.setupScreenshotOverlay();
                    activity.populateContacts(shots);
                }
            } catch (Exception e) {
                // ignore malformed response
            }
        }

        private ScreenShotsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onError(VolleyError error) {
        }
    }

    
    /**
     * Sets the thread's isMuted to flag only after the server confirms. The thread is held weakly.
     * muteGroup(MessageThread) passes false and the timed muteGroup passes true.
     */
    private static class FlagCallback implements ApiClient.ApiCallback {
        private WeakReference<MessageThread> groupRef = null;
        private boolean flag = false;
        
        private FlagCallback(MessageThread group, boolean flag) {
            this.groupRef = new WeakReference<>(group);
            this.flag = flag;
        }
    
        @Override
        public void onSuccess(Object details) {
            MessageThread group = this.groupRef.get();
            if (group != null) group.isMuted = this.flag;
        }
    
        @Override
        public void onError(VolleyError error) {}
    }
    
    /**
     * Applies a mainSearch reply only if it answers the query currently typed, then refreshes both
     * remote sections through resetSearch. Errors clear the person row and the spinners.
     */
    private class SearchCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef = null;
        
        public SearchCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void onSuccess(Object json) {
            MainActivity activity = this.activityRef.get();
            if (activity == null) return;
            if ((json != null) && (json instanceof JSONObject)) {
                JSONObject details = (JSONObject) json;
                
                // Ignore search result for previous query
                String searchTerm = "";
                try {
                    searchTerm = details.getString("searchTerm");
                } catch (Exception e) {}
                // Example: typing "alic" then "alice" sends two requests; a late reply for "alic"
                // is dropped because searchQuery is now "alice". A reply without searchTerm
                // compares against "" and is dropped unless the query is empty.
                if (!activity.searchQuery.equalsIgnoreCase(searchTerm)) return;
    
                Friend friend = null;
                try {
                    // Only the inbox tab parses the person; on other tabs, or when friendDetails
                    // is absent, friendDetails becomes null.
                    if (activity.friendsEnabled) {
                        friend = new Friend(details.getJSONObject("friendDetails"));
                    }
                } catch (Exception e) {}
                activity.friendDetails = friend;
    
                ArrayList<PageInfo> searchPages = new ArrayList<>();
                try {
                    JSONArray array = details.getJSONArray("pageDetails");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        searchPages.add(new PageInfo(object));
                    }
                } catch (Exception e) {}
                // Remote pages are kept on the discovery tab, or on the inbox when
                // keepSearchResults is set; otherwise the list is emptied.
                if ((activity.friendsEnabled && keepSearchResults) || activity.discoveryTabSelected) {
                    activity.inboxThreads = searchPages;
                } else {
                    activity.inboxThreads = new ArrayList<>();
                }
                
                activity.resetSearch();
            }
        }
        
        @Override
        public void onError(VolleyError error) {
            // inboxThreads is already empty here, because applySearch cleared it before sending
            // the request.
            MainActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.friendDetails = null;
                activity.resetSearch();
            }
        }
    }
    
    /**
     * Refetches friends after addFriend or denyFriend succeeds, so the local lists are rebuilt
     * from the server's answer.
     */
    public class AddFriendCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;

        public AddFriendCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void onSuccess(Object details) {
            if (this.activityRef != null && this.activityRef.get() != null) {
                this.activityRef.get().fetchFriends();
            }
        }
        
        @Override
        public void onError(VolleyError error) {
        
        }
    }
    
    /**
     * Handles the pageAlias lookup from openPageByAlias. A reply with result false or without
     * details shows the invalid code toast. A member goes straight to PageActivity; for a
     * non-member, every started activity other than splash and main screens is finished and the
     * page info panel is shown, with referrer stored as the page's code.
     */
    private static class PageLookupCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;
        
        public String referrer = "";
        
        private PageLookupCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void onSuccess(Object json) {
            MainActivity activity = this.activityRef.get();
            if (activity == null) return;
            if (json.getClass() != JSONObject.class) {
                return;
            }
            JSONObject details = (JSONObject) json;
            boolean validPage = true;
            try {
                // A missing result key is accepted; only an explicit false rejects the reply.
                if (details.has("result") && !ApiClient.toBoolean(details.get("result"))) validPage = false;
                if (!details.has("details")) validPage = false;
            } catch (Exception e) {
                validPage = false;
            }
            
            if (!validPage) {
                activity.showInvalidPageCodeError();
                return;
            }
            
            boolean pageMember = false;
            int pageId = 0;
            try {
                details = details.getJSONObject("details");
                pageId = details.getInt("pageId");
                pageMember = ApiClient.toBoolean(details.get("pageMember"));
            } catch (Exception e) {}
            // pageId 0, including a details object without pageId, ends without any message.
            if (pageId > 0) {
                if (pageMember) {
                    activity.refreshGroup(pageId);
                } else {
                    for (Activity started : BridaNor.startedActivities) {
                        if (!started.getClass().equals(SplashActivity.class) && !started.getClass().equals(MainActivity.class)) {
                            started.finish();
                        }
                    }
                    activity.initPageInfoView();
                    PageInfo pageInfo = new PageInfo(details);
                    pageInfo.code = referrer;
                    activity.pageInfoView.showPageInfo(pageInfo, false);
                }
            }
        }
        
        @Override
        public void onError(VolleyError error) {}
    }
    
    /**
     * Copies the getSystemMessages reply into alertPayload and redraws the banners. Keys absent
     * from the reply store null arrays or zero counts, which hide the matching banner.
     */
    private static class MessageCountsCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activityRef;
        
        private MessageCountsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
        
        @Override
        public void onSuccess(Object json) {
            MainActivity activity = this.activityRef.get();
            if (activity == null) return;
            if ((json == null) || !(json instanceof JSONObject)) return;
            JSONObject details = (JSONObject) json;
            
            if (activity.alertPayload == null) activity.alertPayload = new HashMap<>();
            
            JSONArray datUnread = null;
            JSONArray appUnread = null;
            int socialCount = 0;
            int friendCount = 0;
            // values read before a failing key are kept, the rest stay at their defaults
            try {
                if (details.has("datMessages")) datUnread = details.getJSONArray("datMessages");
                if (details.has("appMessages")) appUnread = details.getJSONArray("appMessages");
                if (details.has("numSS")) socialCount = details.getInt("numSS");
                if (details.has("numFriend")) friendCount = details.getInt("numFriend");
            } catch (Exception e) {}
            
            activity.alertPayload.put("datMessages", datUnread);
            activity.alertPayload.put("appMessages", appUnread);
            activity.alertPayload.put("numSS", socialCount);
            activity.alertPayload.put("numFriend", friendCount);
            
            activity.updateAlertBanners();
        }
        
        @Override
        public void onError(VolleyError error) {}
    }
    
    private class SearchPageHolder extends RecyclerView.ViewHolder {
        protected CardView avatarCard;
        protected ImageView avatarImage;
        protected Button viewInfoButton;
        protected TextView titleText;
        protected TextView subtitleText;
        protected ProgressBar progressBar;
    
        public SearchPageHolder(View view) {
            super(view);
            this.avatarCard = view.findViewById(R.id.searchPageAvatarCard);
            this.avatarImage = view.findViewById(R.id.searchPageAvatarImageView);
            this.viewInfoButton = view.findViewById(R.id.searchPageViewInfo);
            this.titleText = view.findViewById(R.id.searchPageTitleTextView);
            this.subtitleText = view.findViewById(R.id.searchPageSubtitleTextView);
            this.progressBar = view.findViewById(R.id.searchPageProgressBar);
        }
    }

    /**
     * The PAGES section: a header plus one row per locally matching page in filteredPages. Its
     * header also covers the remote page rows of SearchPageAdapter, which has no header of its
     * own.
     */
    private class SearchHeaderAdapter extends StatelessSection {
        private SearchHeaderHolder header = null;

        SearchHeaderAdapter() {
            super(R.layout.item_search_header, R.layout.item_search_page);
        }

        @Override
        public int getContentItemsTotal() {
            int count = filteredPages.size();
            return count;
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            SearchHeaderHolder holder = new SearchHeaderHolder(view);
            this.header = holder;
            return holder;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            SearchPageHolder holder = new SearchPageHolder(view);
            holder.viewInfoButton.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_view));
            holder.viewInfoButton.setTypeface(BridaNor.getBarlowRegular());
            holder.titleText.setTypeface(BridaNor.getBarlowRegular());
            holder.subtitleText.setTypeface(BridaNor.getBarlowRegular());
            // View opens the page through refreshGroup, which starts PageActivity for that id with
            // message 0.
            holder.viewInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSearchKeyboard();
                    int position = holder.getAdapterPosition();
                    int pageIndex = feedAdapter.getPositionInSection(position);
                    PageInfo pageInfo = filteredPages.get(pageIndex);
                    refreshGroup(pageInfo.id);
                }
            });
            return holder;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            /* pages */

            SearchHeaderHolder searchHeader = (SearchHeaderHolder) holder;

            searchHeader.headerText.setTypeface(BridaNor.getBarlowRegular());
            searchHeader.headerText.setText("PAGES");

            this.updateHeaderVisibility();
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PageInfo pageInfo = filteredPages.get(position);
            SearchPageHolder holder = (SearchPageHolder) viewHolder;
            holder.titleText.setText(pageInfo.title);
            Glide.with(getBaseContext()).load(PageHelper.buildPageThumbnailUrl(pageInfo.id, pageInfo.avatarId, "s")).into(holder.avatarImage);
            // Example: memberCount 1 gives "1 member" and 2 gives "2 members"; formatCount shapes
            // the number itself.
            String subtitle = PageHelper.formatCount(pageInfo.memberCount) + " member" + ((pageInfo.memberCount == 1) ? "" : "s");
            // With an owner the subtitle becomes an icon glyph, the owner, " - " and the member
            // text. The first character is drawn in the icon font in green and the owner in blue;
            // for owner "Bo" the blue span is 1 to 3.
            if (pageInfo.owner.length() > 0) {
                String text = "\uf365" + pageInfo.owner + " - " + subtitle;
                SpannableStringBuilder span = new SpannableStringBuilder(text);
                span.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 203, 86)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 66, 149, 247)), 1, 1 + pageInfo.owner.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.subtitleText.setText(span);
            } else {
                holder.subtitleText.setText(subtitle);
            }
        }

        public void updateHeaderVisibility() {
            if (this.header == null) return;

            try {
                // Hidden only when there are no local pages, no remote pages and no search in
                // progress.
                if (inboxThreads.size() == 0 && !isSearchLoading && filteredPages.size() == 0) {
                    this.header.itemView.setVisibility(View.GONE);
                    this.header.itemView.getLayoutParams().height = 0;
                } else {
                    this.header.itemView.setVisibility(View.VISIBLE);
                    this.header.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Remote pages from mainSearch, without a header. While loading it reports one spinner row, so
     * its count switches between 1 and the page count and callers must send matching notify calls.
     */
    private class SearchPageAdapter extends StatelessSection {
        SearchPageAdapter() {
            super(R.layout.item_search_page);
        }
    
        @Override
        public int getContentItemsTotal() {
            return isSearchLoading ? 1 : inboxThreads.size();
        }
    
        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view) {
            SearchPageHolder holder = new SearchPageHolder(view);
            holder.titleText.setTypeface(BridaNor.getBarlowRegular());
            holder.subtitleText.setTypeface(BridaNor.getBarlowRegular());
            holder.viewInfoButton.setTypeface(BridaNor.getBarlowRegular());
            holder.viewInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideSearchKeyboard();
                    try {
                        int position = holder.getAdapterPosition();
                        int pageIndex = feedAdapter.getPositionInSection(position);
                        if (inboxThreads != null && inboxThreads.size() > pageIndex) {
                            PageInfo pageInfo = inboxThreads.get(pageIndex);
                            // Remote pages open the info panel on this screen, while the PAGES
                            // section starts PageActivity.
                            pageInfoView.showPage(pageInfo);
                        }
                    } catch (Exception e) {}
                }
            });
            return holder;
        }
    
        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            SearchPageHolder holder = (SearchPageHolder) viewHolder;
            if (isSearchLoading) {
                holder.progressBar.setVisibility(View.VISIBLE);
                return;
            }
            holder.progressBar.setVisibility(View.GONE);
            // Guards against a bind that arrives after inboxThreads was replaced by a shorter
            // list.
            if ((inboxThreads == null) || (position >= inboxThreads.size())) return;
            PageInfo pageInfo = inboxThreads.get(position);
            holder.titleText.setText(pageInfo.title);
            holder.titleText.requestLayout();
            Glide.with(getBaseContext()).load(PageHelper.buildPageThumbnailUrl(pageInfo.id, pageInfo.avatarId, "s")).into(holder.avatarImage);
            String subtitle = PageHelper.formatCount(pageInfo.memberCount) + " member" + ((pageInfo.memberCount == 1) ? "" : "s");
            if (pageInfo.owner.length() > 0) {
                String text = "\uf365" + pageInfo.owner + " - " + subtitle;
                SpannableStringBuilder span = new SpannableStringBuilder(text);
                span.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 59, 203, 86)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                span.setSpan(new ForegroundColorSpan(Color.argb(255, 66, 149, 247)), 1, 1 + pageInfo.owner.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                holder.subtitleText.setText(span);
            } else {
                holder.subtitleText.setText(subtitle);
            }
        }
    }

    /**
     * Ten fixed rows whose titles and icon glyphs come from string resources in matching order.
     * NavMenuHolder maps clicks by row index, so both arrays and the click mapping must keep this
     * order.
     */
    private class NavMenuAdapter extends RecyclerView.Adapter<NavMenuHolder> {
        private Context context = null;
    
        public NavMenuAdapter(Context context) {
            this.context = context;
        }
    
        @Override
        public void onBindViewHolder(NavMenuHolder holder, int position) {
            // Both arrays are rebuilt on every bind.
            String[] navMenuOptionTitles = {
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_edit_profile),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_your_acc),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_privacy_visibility),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_password_recovery),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_device_settings),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_notifications_sounds),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_block_list),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_message_settings),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_contact_support),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_all_settings)
            };
    
            String[] navMenuOptionIcons = {
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_edit_profile),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_your_acc),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_privacy_visibility),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_password_recovery),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_device_settings),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_notifications_sounds),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_block_list),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_message_settings),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_contact_support),
                AppStorage.getStringRes(getBaseContext(), R.string.nav_menu_icon_all_settings)
            };
    
            holder.titleTextView.setText(navMenuOptionTitles[position]);
            holder.iconTextView.setText(navMenuOptionIcons[position]);
        }
    
        @Override
        public NavMenuHolder onCreateViewHolder(ViewGroup parent, int position) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_nav_menu_option, parent, false);
    
            NavMenuHolder viewHolder = new NavMenuHolder(view);
    
            viewHolder.iconTextView.setTypeface(BridaNor.getIconFont());
            viewHolder.titleTextView.setTypeface(BridaNor.getBarlowLight());
    
            return viewHolder;
        }
    
        @Override
        public int getItemCount() {
            // Must equal the length of the two arrays built in onBindViewHolder.
            return 10;
        }
    }

    private class NavMenuHolder extends RecyclerView.ViewHolder {
        protected TextView iconTextView;
        protected TextView titleTextView;
        protected RelativeLayout navMenuRow;
    
        public NavMenuHolder(View view) {
            super(view);
    
            this.iconTextView = (TextView) view.findViewById(R.id.navMenuOptionIconTextView);
            this.titleTextView = (TextView) view.findViewById(R.id.navMenuOptionTitleTextView);
            this.navMenuRow = (RelativeLayout) this.titleTextView.getParent();
    
            // action listeners --------------------------------------------------------------------------------------------------------
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Row 0 opens edit profile. Rows 1 to 7 open settingsSlugs[row − 1], for
                    // example row 3 opens "password". Row 8 opens an email chooser built by
                    // SettingsActivity instead, and row 9 opens the full settings screen.
                    int tag = getAdapterPosition();
                    if (tag == 0) {
                        openEditProfile();
                        return;
                    }

                    String[] settingsSlugs = {"account", "privacy", "password", "device", "notifications", "block", "message", "support"};
                    // NO_POSITION comes back when the row was removed or not yet laid out at click
                    // time.
                    if (tag != RecyclerView.NO_POSITION) {
                        if (tag - 1 == 7) {
                            Intent emailIntent = Intent.createChooser(SettingsActivity.buildSupportIntent(), "Email Client");
                            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivityForResult(emailIntent, 0);
                        } else if (tag - 1 == 8) {
                            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                            startActivity(intent);
                        } else {
                            openSettings(settingsSlugs[tag - 1]);
                        }
                    }
                }
            });
        }
    }

    /**
     * Draws one square swatch per AvatarColors at avatarCellSize pixels, reusing recycled views.
     */
    public class ColorGridAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<AvatarColors> colors = null;
    
        public ColorGridAdapter(Context c, ArrayList<AvatarColors> colors) {
            this.context = c;
            this.colors = colors;
        }
    
        @Override
        public int getCount() {
            return this.colors.size();
        }
    
        @Override
        public Object getItem(int position) {
            return null;
        }
    
        @Override
        public long getItemId(int position) {
            return position;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView colorThumbnailImageView;
            if (convertView == null) {
                colorThumbnailImageView = new ImageView(this.context);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(avatarCellSize, avatarCellSize);
                colorThumbnailImageView.setLayoutParams(params);
                colorThumbnailImageView.setPadding(0,0,0,0);
            } else {
                colorThumbnailImageView = (ImageView) convertView;
            }
    
            AvatarColors avatarColors = this.colors.get(position);
            // The text color is passed first and the background second, the same order
            // updateAvatarBackground uses for the preview circle.
            colorThumbnailImageView.setBackground(AppStorage.createAvatarDrawable(avatarColors.color, avatarColors.backgroundColor));
            return colorThumbnailImageView;
        }
    
    }

    /**
     * Registered with the banner WebView as GlobalMessageListener so the page's JavaScript can
     * call updateSize; the method body is empty.
     */
    public class WebViewSizeBridge {
        Context context;
        WebView webView;
        WebViewSizeBridge(Context c, WebView webView) {
            context = c;
            this.webView = webView;
        }
        
        @JavascriptInterface
        public void updateSize(float height) {}
    }

    private LinearLayout searchBarLayout;
    private View drawerShade;
    private TextView emptyStateMessage;
    private Button friendsButton;
    private RelativeLayout drawerContent;
    private Button inboxButton;
    private View helpOverlayView;
    private Button screenshotDismiss;
    private ImageView searchImage;
    private Button createPageButton;
    private RelativeLayout socialContainer;
    private View placeHolderViewOverlay;
    private View placeHolderView;
    private View cropBlockingView;

    /**
     * Read lazily in getGroupName; 0 means it has not been loaded yet.
     */
    private int currentUserId;

    int createCount;

    /**
     * Cache of group names keyed by gid string. onResume creates a new map, so names are queried
     * again after each resume.
     */
    private Map<String, String> groupNames;

    /**
     * Set by hideHelpAndLockDrawer when the search overlay was open; hideHelp then shows the
     * social help tooltip.
     */
    private boolean needsHelp;

    /**
     * Asks to confirm destroying a thread. Confirming removes the row from the adapter at once and
     * sends destroyThread without a callback, so the row is not restored if the request fails.
     * Cancel closes the dialog.
     */
    public void showNukeConversationDialog(final MessageThread messageThread)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        String title = AppStorage.getStringRes(this, R.string.text_nuke_conversation);
        builder.setTitle(title);
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_nuke_conversation_confirm)));
        builder.setIcon(R.drawable.ic_nuke);


        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.nuke), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, Object> data = new HashMap<String,Object>();
                data.put("groupId", "" + messageThread.gid);
                messageThreadAdapter.removeItemById(messageThread.gid);
                ApiClient.request("destroyThread", data, null);

            }
        });

        builder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        builder.show();
    }

    /**
     * Binds the profile panel on first use, starting INVISIBLE with closeAfterMessage set; later
     * calls reuse it. Sets the friend status and host before showing the user.
     */
    public void showPageProfile(Friend friend)
    {
        if(pageProfileView == null) {

            pageProfileView = (PageProfileView)findViewById(R.id.mainPageProfileView);
            pageProfileView.setVisibility(View.INVISIBLE);
            pageProfileView.closeAfterMessage = true;
        }

        pageProfileView.setFriendStatus(friend.friendStatus);

        pageProfileView.hostActivity = this;
        pageProfileView.pageId = 0;

        pageProfileView.showUserProfile(friend.uid, friend);
    }

    /**
     * May return null; callers cast the result to FriendsNewFragment.
     */
    public Fragment getFriendsFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.friendsFragment);
    }

    /**
     * Bounds-checked lookup in the inbox adapter. Groups open the group dialog with their cached
     * name, and single threads open the user's profile panel.
     */
    public void openConversation(int position)
    {
        if(position < 0 || messageThreadAdapter.items == null || messageThreadAdapter.items.size() == 0 || position >= messageThreadAdapter.items.size())
            return;

        MessageThread conversation = messageThreadAdapter.items.get(position);


        if(conversation.isGroup) {
            // Open group if it's group
            int groupId = conversation.gid;
            GroupDialogView groupDialog = (GroupDialogView) findViewById(R.id.mainGroupDialogView);
            groupDialog.groupName = getGroupName(groupId);
            groupDialog.showGroup(conversation);
            groupDialog.hostActivity = this;
        }
        else
        {
            // Open profile if it's user
            showPageProfileById(conversation.userId, conversation.username, conversation.profileImage, conversation.profileColor, conversation.profileBGColor);
        }
    }


    /**
     * Returns "" for gid 0, otherwise a cached name, calling AccountManager.queryNickname on a
     * miss. Whatever comes back, null included, is cached, so each gid is queried at most once
     * until the next resume. groupNames must exist, which onResume ensures.
     */
    public String getGroupName(int groupId)
    {
        if(groupId == 0)
            return "";

        if(groupNames.containsKey("" + groupId))
        {
            return groupNames.get("" + groupId);
        }
        else
        {
            if(currentUserId == 0)
                currentUserId = AccountManager.readUserId(this);
            String nick = AccountManager.queryNickname(groupId, currentUserId);
            groupNames.put("" + groupId, nick);
            return nick;
        }
    }

    /**
     * Shows a user's profile panel from thread data, binding the panel on first use.
     */
    public void showPageProfileById(int userId, String userUserName, int profileImage, String profileColor, String profileBGColor)
    {
        if(pageProfileView == null) {

            pageProfileView = (PageProfileView) findViewById(R.id.mainPageProfileView);
            pageProfileView.setVisibility(View.INVISIBLE);
            pageProfileView.closeAfterMessage = true;
        }

        pageProfileView.setFriendStatus(0);

        pageProfileView.showUserWithProfile(userId,userUserName, true, profileImage, profileColor, profileBGColor);
    }

    /**
     * Sends getmessages unless a request is already in flight. The shared MessagesCallback clears
     * loading. Callers include the poll timer, pull to refresh, the inbox tab and
     * GroupActionCallback.
     */
    public void requestMessages() {
        if(loading)
            return;

        loading = true;
        if(messagesCallback == null)
            messagesCallback = new MessagesCallback(this);

        ApiClient.request("getmessages", null, messagesCallback);
    }

    /**
     * A null or blank code returns at once. Otherwise other activities are finished and the
     * friends fragment hidden before the profile panel looks up the user by code, passing title
     * along.
     */
    public void openPageByCode(String code, String title)
    {
        if(code == null || code.trim().length() == 0)
            return;

        finishOtherActivities();
        removeCurrentFragment();

        if(pageProfileView == null) {
            pageProfileView = (PageProfileView) findViewById(R.id.mainPageProfileView);
            pageProfileView.setVisibility(View.INVISIBLE);
            pageProfileView.closeAfterMessage = true;
        }

        pageProfileView.setFriendStatus(0);
        pageProfileView.showProfileByUsername(code, title);
    }

    /**
     * Fires each refresh request without waiting for the others; each reply updates its own part.
     * initBottomToolbar rebinds the bottom bar and replaces its listeners every time.
     */
    public void refreshAll()
    {
        checkScreenshots();
        fetchUnreadCount();
        initBottomToolbar();
        fetchFriends();
        fetchPages();
        AccountManager.fetchProStatus();
        requestSystemMessages();

    }

    /**
     * The reply is handled by CountsCallback, which updates theme, badges and the recovery check.
     */
    public void fetchUnreadCount()
    {
        ApiClient.request("unreadCount", null, new CountsCallback(this));
    }

    /**
     * Sizes the nav menu to the drawer's parent width and locks the drawer open. unlockDrawer
     * later restores the measured width.
     */
    public void setDrawerWidth()
    {
        View drawer = (View)drawerLayout.getParent();
        int width = drawer.getWidth();

        navMenuLayout.getLayoutParams().width = width;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
    }

    /**
     * Updates the row before the server answers: status 3, an entry in sentRequests, and an orange
     * cancel button wired to denyFriend. AddFriendCallback then refetches friends. sentRequests
     * must be non-null, which FriendsCallback or loadFriendsCache ensures.
     */
    public void addFriend(Friend friend, SearchPeopleViewHolder holder)
    {
        friend.friendStatus = 3;
        sentRequests.add(friend);
        Map<String, Object> data = new HashMap<String,Object>();
        data.put("uid", "" + friend.uid);
        ApiClient.request("addFriend", data, new AddFriendCallback(this));

        holder.actionButton.setText(AppStorage.getStringRes(this, R.string.cancel_request));
        holder.actionButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.orange_button, null));
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                denyFriend(friend, holder);
            }
        });
    }

    /**
     * Restores the measured drawer width when known, then unlocks the drawer unless the help
     * overlay or the privacy view is showing, which keep their own lock.
     */
    public void unlockDrawer()
    {
        if(drawerWidth > 0)
        {
            navMenuLayout.getLayoutParams().width = drawerWidth;
        }

        if(helpOverlayView != null && helpOverlayView.getVisibility() == View.VISIBLE)
        {
            return;
        }

        if(drawerShade != null && drawerShade.getVisibility() == View.VISIBLE)
        {
            return;
        }

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Opens SettingsActivity at the given section with backFinishes set.
     */
    public void openSettings(String settingName)
    {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.putExtra("setting", settingName);
        intent.putExtra("backFinishes", true);
        startActivity(intent);
    }

    /**
     * Opens the chat with a friend, passing the shared group from friendGroupIds, or 0 when none
     * is known.
     */
    public void openMessages(Friend friend) {
        hideSearchKeyboard();
        int groupId = 0;

        if(friendGroupIds.containsKey("" + friend.uid)) {
            groupId = friendGroupIds.get("" + friend.uid);
        }

        Intent intent = new Intent(this, MessageActivity.class);

        try {
            intent.putExtra("groupId", groupId);
            intent.putExtra("userId", friend.uid);
            intent.putExtra("isGroup", false);
            intent.putExtra("friendObject", friend);
            intent.putExtra("userName", friend.getDisplayName());
            intent.putExtra("userUsername", friend.getUsername());
            intent.putExtra("systemMessage", false);
        }
        catch(Exception e)
        {

        }

        startActivity(intent);
    }

    /**
     * Asks for up to 30 discovery pages of every kind; DiscoverResponseHandler handles the reply.
     */
    public void fetchDiscoverPages()
    {
        Map<String, Object> data = new HashMap<String,Object>();
        data.put("requestDiscoveryPages", "" + "all");
        data.put("requestDiscoveryLimit", 30);
        ApiClient.request("getPageDiscover", data, new DiscoverResponseHandler(this));
    }

    /**
     * PagesUpdateCallback handles the reply. startSessionTimer also calls this every minute from
     * the Timer's background thread.
     */
    public void fetchPages() {
        ApiClient.request("getPages", new HashMap<String, Object>(), new PagesUpdateCallback(this));
        // As PagesActivity does with its list, the page check follows: it picks up page keys offered to this device.
        scheduleDelayedRefresh();
    }

    /**
     * Closes the help screen and unlocks the drawer. If the search overlay was open when the tour
     * started, shows the social help tooltip.
     */
    public void hideHelp()
    {
        findViewById(R.id.mainHelp).setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if(needsHelp)
            showHelpDialog();
    }

    /**
     * Identity of an avatar: uid, image id, background and text color. Example: uid 7, image 0,
     * background "000", text "fff" gives "7:0:000:fff". loadPersonAvatar compares it with the
     * card's tag.
     */
    public String friendKey(Friend friend)
    {
        String key = "" + friend.uid + ":" + friend.profileImage + ":" + friend.profileBGColor + ":" + friend.profileColor;
        return key;
    }

    /**
     * Sends muteMessage with type "1" for a non-zero gid. FlagCallback(false) sets isMuted to
     * false once the server confirms.
     */
    public void muteGroup(MessageThread group)
    {
        int groupId = group.gid;

        if(groupId == 0)
            return;

        Map<String, Object> data = new HashMap<String,Object>();
        data.put("groupId", "" + groupId);
        data.put("type", "" + 1);

        ApiClient.request("muteMessage", data, new FlagCallback(group, false));
    }

    public void showInvalidPageCodeError()
    {

        Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_invalid_page_code), Toast.LENGTH_LONG).show();
    }

    /**
     * Handles two request codes. A page from PageAdminActivity opens in PageActivity, and a camera
     * capture moves the avatar editor into crop mode, copies the photo to the gallery and loads
     * it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pageRequestCode && resultCode == RESULT_OK)
        {
            // data must be present with an OK result; pageId 0 is ignored.
            int groupId =  data.getIntExtra("pageId", 0);
            if(groupId > 0)
            {
                refreshGroup(groupId);
            }
        }

        if (requestCode == avatarRequestCode && resultCode == RESULT_OK)
        {
            // The camera wrote to this file, whose content URI launchCameraCapture passed as
            // EXTRA_OUTPUT.
            File outFile = getAvatarFile();
            cropView.setVisibility(View.VISIBLE);
            defaultView.setVisibility(View.INVISIBLE);
            cameraButton.setVisibility(View.GONE);
            imageHolder.setVisibility(View.GONE);
            gridOverlay.setVisibility(View.VISIBLE);
            imageHolder.setAlpha((float)0.5);
            avatarCard.setVisibility(View.VISIBLE);
            saveMediaToGallery(outFile);
            loadAlbumImage(outFile.getAbsolutePath());
        }
    }

    /**
     * Walks the open layers from the innermost outwards and handles only the first one: drawer and
     * avatar editor, help, screenshot list, page info, profile panel, search overlay, and on the
     * contacts tab the fragment's help. super.onBackPressed is not called in any branch.
     */
    @Override
    public void onBackPressed() {

        if(drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            // While the drawer's resize animation runs, back is ignored.
            if(menuState > 0)
                return;
            View editAvatar = findViewById(R.id.navMenuEditAvatarContainer);
            // If we're on the edit avatar page, switch
            if(editAvatar.getVisibility() == View.VISIBLE)
            {
                // If we're in crop edit, go back
                if(imageHolder.getVisibility() == View.VISIBLE && albumImageGrid.getVisibility() == View.VISIBLE)
                {
                    // If we're in the crop view
                    if(cropView.getVisibility() == View.VISIBLE)
                    {
                        // Back only removes the crop while avatarOverlay is GONE. Otherwise it
                        // is swallowed, so the crop cannot be left mid-operation.
                        if(avatarOverlay.getVisibility() == View.GONE) {
                            avatarRemoveButton.callOnClick();
                        }


                    }
                    else
                    {
                        // Back from the image grid slides back to the album list and fades the
                        // header to "Albums".
                        AppStorage.slidePanels(albumImageGrid, albumListView);
                        flashAlbumTitle("Albums");
                    }

                }
                else // Just go back to edit menu
                {
                    // callOnClick runs the image holder's click listener, if one is set.
                    imageHolder.callOnClick();
                }
            }
            else {
                onDrawerClosed();
            }
            return;
        }

        if(helpOverlayView != null && helpOverlayView.getVisibility() == View.VISIBLE)
        {
            hideHelp();
            return;

        }


        if(emptyView != null && emptyView.getVisibility() == View.VISIBLE)
        {
            try {
                // Dismiss fades the screenshot list away; a failure here is ignored.
                screenshotDismiss.callOnClick();
            }
            catch (Exception ex)
            {

            }
            return;

        }
        if(pageInfoView.getVisibility() == View.VISIBLE)
        {
            pageInfoView.setVisibility(View.GONE);
            return;
        }


        if(pageProfileView != null && pageProfileView.getVisibility() == View.VISIBLE)
        {
            pageProfileView.hideProfile();
            return;
        }


        if(overlayLayout.getVisibility() == View.VISIBLE)
        {
            clearSearch();
            return;
        }

        if(contactsSelected)
        {
            try {
                Fragment friendsFragment = getFriendsFragment();

                if(friendsFragment != null) {
                    ((FriendsNewFragment) friendsFragment).hideHelp();
                }
            }
            catch(Exception ex)
            {

            }
        }
    }

    /**
     * The order matters. _setupSearchView binds the toolbar controls used by later handlers,
     * setupThreadRecycler must precede setupNavigationMenu because its divider reads recyclerView,
     * and the caches are loaded after the adapters exist so cached threads, friends and pages show
     * before network replies.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCount++;
        AppStorage.prepareActivity(this);
        setContentView(R.layout.activity_main);
        _setupSearchView();
        setupThreadRecycler();
        setupNavigationMenu();
        ApiClient.init();
        AccountManager.fetchProfile();
        setupSearchResults();
        initBottomToolbar();
        setupSocialNetworkTabs();
        initPageInfoView();
        fetchDiscoverPages();
        loadCachedMessages();
        loadFriendsCache();
        loadCachedPages();
        handleIncomingIntent(getIntent());
        setupTermsPrompt();
        initGlobalMessageViews();

        // Coming from the splash screen, show the lock screen first when it is enabled
        try {
            if (getIntent().hasExtra("source") && getIntent().getStringExtra("source").equals("splash")
                    && LockActivity.shouldLock()) {
                startActivity(new Intent(this, LockActivity.class));
            }
        }
        catch(Exception e)
        {

        }

        // Draws the current avatar in the drawer at 48 dp and in the toolbar at 32 dp.
        setProfileImageDefault(R.id.navMenuProfileImage);
        loadProfileImage(R.id.bridaNorToolbarLeftImage, 32.0f);
        // A launch intent with data goes through handleIntentData; onNewIntent uses handleDeepLink
        // instead.
        if(getIntent() != null && getIntent().getData() != null) {
            handleIntentData();
        }
    }

    /**
     * Stops both timers so their tasks stop posting work for this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRefreshTimer();
        stopPollTimer();
    }

    /**
     * setIntent is not called, so getIntent keeps returning the intent that created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIncomingIntent(intent);
        handleDeepLink(intent);
        super.onNewIntent(intent);
    }

    /**
     * Handles the media permission and the camera permission, code 200 from the camera button,
     * then forwards every result to the friends fragment, which may have made its own requests.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                albumListView.setVisibility(View.VISIBLE);
                editAvatarNoAccessView.setVisibility(View.GONE);
                loadAlbums();
            } else {
                // Permission denied
                editAvatarNoAccessView.setVisibility(View.VISIBLE);
                albumListView.setVisibility(View.GONE);
            }
        }

        if (requestCode == 200)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                launchCameraCapture();
            } else {
                // Permission denied
                Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_photo_take_permission), Toast.LENGTH_SHORT).show();
            }
        }

        FriendsNewFragment friendsFragment = (FriendsNewFragment) getFriendsFragment();

        if(friendsFragment != null) {
            friendsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new map makes getGroupName query names again after each resume.
        groupNames = new HashMap<String,String>();
        initSession();
    }

    /**
     * Starts the message poll and the page timer. onResume's initSession calls startPolling again,
     * which cancels this poll timer and creates another.
     */
    @Override
    protected void onStart() {
        super.onStart();
        startPolling();
        startSessionTimer();

    }

    /**
     * Stops the message poll only; the page timer keeps running until onDestroy or the next
     * startSessionTimer.
     */
    @Override
    protected void onStop() {
        super.onStop();
        refreshTimer.cancel();
        refreshTimer.purge();
    }

    /**
     * Disables the network-driven controls, hides the thread list and the social pager, hides the
     * friends fragment's selected bar and closes the profile panel.
     */
    @Override
    public void onOfflineMode() {
        super.onOfflineMode();
        if(searchIconButton != null) {
            searchIconButton.setEnabled(false);
        }
        if(backButton != null) {
            backButton.setEnabled(false);
            backButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_circle_disabled, null));
        }

        if(emptyStateLayout != null) {
            emptyStateLayout.setEnabled(false);
        }

        if(searchBarLayout != null) {
            searchBarLayout.setEnabled(false);
        }
        if(actionButton != null) {
            actionButton.setEnabled(false);
            actionButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_circle_disabled, null));
        }
        if(createPageButton != null) {
            createPageButton.setEnabled(false);
            createPageButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_eliptical_disabled, null));
        }

        if(addFriendButton != null) {
            addFriendButton.setEnabled(false);
            addFriendButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_eliptical_disabled, null));
        }

        if(composeIconButton != null) {
            composeIconButton.setEnabled(false);
            composeIconButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_circle_disabled, null));
        }

        if(inboxButton != null) {
            inboxButton.setEnabled(false);
        }
        if(friendsButton != null) {
            friendsButton.setEnabled(false);
        }
        // The lock mode is changed only while the drawer is closed, so disabling controls never
        // forces an open drawer shut. onOnlineMode follows the same rule.
        if(drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Hiding swipeRefresh also hides the thread list inside it.
        if(swipeRefresh != null)
            swipeRefresh.setVisibility(View.GONE);
        if(swipeRefresh != null)
            swipeRefresh.setEnabled(false);
        if(recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if(socialContainer != null) {
            socialContainer.setVisibility(View.GONE);
        }
        if(searchImage != null) {
            searchImage.setEnabled(false);
        }
        if(cameraIcon != null) {
            cameraIcon.setEnabled(false);
        }

        if(contentLayout != null) {
            contentLayout.setEnabled(false);
        }
        FriendsNewFragment friendsFragment = (FriendsNewFragment) getFriendsFragment();

        if(friendsFragment != null) {
            friendsFragment.hideSelectedBar();
        }

        if(pageProfileView != null) {
            if(pageProfileView.getVisibility() == View.VISIBLE) {
                pageProfileView.hideProfile();
            }
        }


    }

    /**
     * Re-enables the same controls and brings back the selected tab's content through
     * restoreViews(false).
     */
    @Override
    public void onOnlineMode() {
        super.onOnlineMode();
        if(searchIconButton != null) {
            searchIconButton.setEnabled(true);
        }

        if(backButton != null) {
            backButton.setEnabled(true);
            backButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_circle, null));
        }

        if(inboxButton != null) {
            inboxButton.setEnabled(true);
        }

        if(friendsButton != null) {
            friendsButton.setEnabled(true);
        }

        if(actionButton != null) {
            actionButton.setEnabled(true);
            actionButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_circle, null));
        }
        if(createPageButton != null) {
            createPageButton.setEnabled(true);
            createPageButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_eliptical, null));
        }

        if(addFriendButton != null) {
            addFriendButton.setEnabled(true);
            addFriendButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_eliptical, null));
        }

        if(composeIconButton != null) {
            composeIconButton.setEnabled(true);
            composeIconButton.setBackground(ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.button_eliptical, null));
        }

        if(drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if(swipeRefresh != null)
            swipeRefresh.setVisibility(View.VISIBLE);
        if(swipeRefresh != null) {
            swipeRefresh.setEnabled(true);
        }
        if(recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        restoreViews(false);
        if(searchImage != null) {
            searchImage.setEnabled(true);
        }

        if(emptyStateLayout != null) {
            emptyStateLayout.setEnabled(true);
        }

        if(contentLayout != null) {
            contentLayout.setEnabled(true);
        }
        if(cameraIcon != null) {
            cameraIcon.setEnabled(true);
        }
        if(searchBarLayout != null) {
            searchBarLayout.setEnabled(true);
        }
    }



    private View avatarLabelView;
    private Boolean avatarSelected = false;
    private RelativeLayout navMenuLayout;
    private View inboxBorder;
    private View bottomToolbar;
    private LinearLayout contactsLayout;
    private View contactsBorder;
    private SocialPagerAdapter pagerAdapter;

    /**
     * Lets anonymous listeners pass the activity as a Context.
     */
    private MainActivity getSelf() {
        return this;
    }

    /**
     * Stops the discover fragment's refresh spinner and reloads the My Pages list; errors are
     * ignored.
     */
    public void cancelActiveRequests() {
        try {
            if (pagerAdapter != null) {
                if (pagerAdapter.discoverFragment != null) {
                    pagerAdapter.discoverFragment.stopRefreshing();
                }
                if (pagerAdapter.myPagesFragment != null) {
                    pagerAdapter.myPagesFragment.refreshPageList();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reverses an outgoing request before the server answers: status 0, removal from sentRequests
     * and a blue add friend button. The request carries requestMethod "1", and AddFriendCallback
     * refetches friends afterwards.
     */
    public void denyFriend(final Friend friend, final SearchPeopleViewHolder holder) {
        hideSearchKeyboard();
        friend.friendStatus = 0;
        sentRequests.remove(friend);
        Map<String, String> requestVariables = new HashMap<String, String>();
        requestVariables.put("uid", "" + friend.uid);
        requestVariables.put("requestMethod", "1");

        ApiClient.request("denyFriend", requestVariables, new AddFriendCallback(MainActivity.this));
       holder.actionButton.setText(AppStorage.getStringRes(MainActivity.this, R.string.add_friend));
       holder.actionButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.blueButton, null));
       holder.actionButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               addFriend(friend, holder);
           }
       });
    }

    /**
     * Sends deleteThread or destructThread. A delete reply is silent; a destruct reply reloads
     * messages.
     */
    public void deleteOrDestructThread(int groupId, boolean isDelete) {
        String method = isDelete ? "deleteThread" : "destructThread";
        Map<String, String> variables = new HashMap<>();
        variables.put("groupId", groupId + "");
        ApiClient.request(method, variables, new GroupActionCallback(MainActivity.this, isDelete));
    }

    /**
     * Writes the count into currentTab, which refreshBadges shows.
     */
    public void setPendingInboxCount(int pendingInboxCount) {
        currentTab = pendingInboxCount;
    }

    /**
     * Can be called with no timer running. The field is cleared because a cancelled Timer cannot
     * schedule again, so startPolling builds a new one.
     */
    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;

    }

    /**
     * Toolbar badge fed from the request field of unreadCount; 0 hides it.
     */
    public void setInboxBadge(int inboxBadgeCount) {
        if (inboxBadgeCount == 0) {
            inboxBadge.setVisibility(View.GONE);
        } else {
            inboxBadge.setText("" + inboxBadgeCount);
            inboxBadge.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Can be called with no timer running; the field is cleared so startSessionTimer builds a new
     * Timer.
     */
    public void stopPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = null;

    }

    /**
     * Binds the four bottom tabs and highlights the inbox. Each tap first calls
     * onTabPositionChanged, then recolors every indicator and sets the three tab flags. onCreate
     * calls this and refreshAll calls it again, which rebinds the same views and replaces the
     * listeners.
     */
    public void initBottomToolbar() {
        bottomToolbar = findViewById(R.id.bottomToolbar);
        emptyStateLayout = (LinearLayout) findViewById(R.id.bottomToolbarInbox);
        inboxIcon = (TextView) findViewById(R.id.bottomToolbarInboxIcon);
        inboxBorder = findViewById(R.id.bottomBarInboxBorderView);
        // errorText shows the count from setFriendRequestCount and headerText the count from
        // setMessageCount.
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
                // Inbox tab: shows the thread list and compose button, hides the social pager and
                // the friends fragment, then reloads messages.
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

                // refreshFeed shows the pull spinner only when the inbox was already active, so
                // switching in from another tab reloads without it.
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

                // Discover tab: hides the thread list and shows the social pager and create page
                // button. Swipe refresh is disabled while this tab is active.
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
        cameraIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera tab only starts CameraActivity; the highlighted tab and the flags
                // stay as they were.
                onTabPositionChanged(2);

                openCamera();
            }
        });
        contactsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Contacts tab: showFriendsTab does the switch.
                onTabPositionChanged(3);
                showFriendsTab();

            }
        });
    }

    /**
     * A bad element stops the loop and keeps the ids read so far.
     */
    public void parseUserIds(JSONArray ids) {
        ArrayList<Integer> uids = new ArrayList<Integer>();
        try {
            for (int x = 0; x < ids.length(); x++) {
                uids.add(ids.getInt(x));
            }
        } catch (Exception e) {

        }
        userIds = uids;
    }

    /**
     * Fits the hint to the search field by shrinking its size one dp at a time once the field has
     * a width. Example: at 16 dp a hint wider than the field tries 15, 14 and so on, and the first
     * size that fits is applied. If nothing above 10 dp fits, the size stays as it was and the
     * hint may be clipped.
     */
    public void setSearchHint(final int stringRef) {
        final SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        final String hint = AppStorage.getStringRes(this, stringRef);
        // post runs after layout; before that getWidth would return 0.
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
                    // Bounds are measured with the light typeface at the candidate size in pixels.
                    paint.getTextBounds(text, 0, hint.length(), bounds);
                    int textWidth = bounds.width();
                    if (textWidth < measuredWidth) {
                        searchText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaledSize);
                        break;
                    }
                    textSize--;
                }

                searchView.setQueryHint(hint);
            }
        });
    }

    public void setPendingSocialCount(int pendingSocialCount) {
        myPagesBadgeCount = pendingSocialCount;
    }

    /**
     * Pro users get the manage label instead of the upgrade label. The first character is drawn in
     * the icon font.
     */
    public void updateUpgradeButton() {
        if (upgradeButton != null) {
            String title = AppStorage.getStringRes(this, R.string.upgrade_pro_option);
            if (AccountManager.isProUser()) {
                title = AppStorage.getStringRes(this, R.string.upgrade_pro_manage_option);
            }
            Spannable formattedText = new SpannableStringBuilder(title);
            formattedText.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            upgradeButton.setText(formattedText);
            upgradeButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Opens MessageActivity for a thread. Groups pass the member count and, when present, the
     * member uids; single chats pass name and username. thread.systemMessage is sent as
     * systemMessage.
     */
    public void openConversation(MessageThread thread) {
        int groupId = thread.gid;
        boolean isMuted = thread.systemMessage;
        boolean isGroupChat = thread.isGroup;
        int groupMembersCount = thread.groupMembers;
        final Intent intent = new Intent(MainActivity.this, MessageActivity.class);
        try {
            intent.putExtra("groupId", groupId);
            intent.putExtra("isGroup", isGroupChat);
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
        startActivity(intent);
    }

    /**
     * ScreenShotsCallback shows the screenshot list when the reply has entries.
     */
    public void checkScreenshots() {
        ApiClient.request("screenshotCheck", null, new ScreenShotsCallback(this));
    }

    /**
     * Pushes the counts to the UI: currentTab on social tab 0, myPagesBadgeCount on My Pages, and
     * currentTab again on the bottom bar through syncTabCount. tabLayout and myPagesTab must
     * exist, so setupSocialNetworkTabs has to run first.
     */
    public void refreshBadges() {
        setFriendTabCount(currentTab);
        setNotificationTabCount(myPagesBadgeCount);
        int pendingBadgeCount = syncTabCount();
        setMessageCount(pendingBadgeCount);
    }

    /**
     * Adds a thread's newMessages to the badges, or subtracts them when the thread is muted.
     * Example: 4 new messages in a muted thread give −4 to currentTab, and also to
     * myPagesBadgeCount when role is above 0. No lower bound is applied.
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

    /**
     * Opens PageActivity for the page id passed in, with message 0.
     */
    public void refreshGroup(int messageCount) {
        openPageActivity(messageCount, 0);


    }

    /**
     * Builds the drawer: upgrade button, username, drawer listener, help and logout, the avatar
     * editor with its color and photo tabs, the Pro close button, the notification bell, and
     * finally the option list.
     */
    public void setupNavigationMenu() {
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

        // On screens 320 dp wide or narrower the menu is fixed at 275 dp.
        if (BridaNor.getScreenWidthDp() <= 320) {
            navMenuLayout.getLayoutParams().width = (int) BridaNor.dpToPx(275f);
        }

        navMenuLayout.post(new Runnable() {
            @Override
            public void run() {
                // Measured after layout; until this runs drawerWidth is 0 and unlockDrawer leaves
                // the width alone.
                drawerWidth = navMenuLayout.getMeasuredWidth();
            }
        });

        // drawer tag: 0 closed, 1 open, 2 sliding
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setTag(Integer.valueOf(1));
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setTag(Integer.valueOf(0));
                unlockDrawer();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                drawerLayout.setTag(Integer.valueOf(2));
                // Any drag of the drawer closes the search keyboard.
                hideSearchKeyboard();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });


        Button help = (Button) findViewById(R.id.navMenuHelp);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help closes the drawer and starts the tour.
                onDrawerClosed();
                hideHelpAndLockDrawer();
            }
        });

        help.setTypeface(BridaNor.getBarlowRegular());

        String helpText = AppStorage.getStringRes(this, R.string.help);
        Spannable helpSpannable = new SpannableStringBuilder(helpText);
        helpSpannable.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        help.setText(helpSpannable);
        Button logout = (Button) findViewById(R.id.navMenuLogout);
        String text = AppStorage.getStringRes(this, R.string.log_out);
        helpSpannable = new SpannableStringBuilder(text);
        // All but the last character use the regular font and the last uses the icon font. For a
        // 7-character label that is 0 to 6 regular and 6 to 7 icon.
        helpSpannable.setSpan(new CustomTypefaceSpan("", BridaNor.getBarlowRegular()), 0, text.length() - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        helpSpannable.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        logout.setText(helpSpannable);

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountManager.logout();

                Intent intent = new Intent(getApplicationContext(),
                        LoginActivity.class);
                // CLEAR_TOP removes activities above an existing LoginActivity in the task, and
                // finish closes this screen.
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
                // Leaving the editor after picking a color while a photo is also selected asks
                // which to keep; otherwise the menu animates back.
                if (selectedColorIndex >= 0 && avatarSelected) {
                    showAvatarDialog();
                } else {
                    animateMenuOpen();
                }
            }
        });
        avatarCircle = findViewById(R.id.navMenuEditAvatarPreview);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) avatarCircle.getLayoutParams();
        // The preview is made square: its height is the screen width less both side margins.
        // Example: 1080 px with 40 px margins gives 1000 px.
        float marginLeft = params.leftMargin;
        float marginRight = params.rightMargin;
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

        // The photo editor sizes its crop card from the preview height set above, so it must
        // follow that step.
        setupAvatarPhotoEditor();
        setupAvatarColorPicker();

        // After the first layout the drawer is unlocked and closed, which also resets menuState to
        // 0.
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
        // The drawer badge starts hidden; animateMenuOpen and updateNotificationCount show it when
        // there are notifications.
        bellBadgeCount.setText("" + notificationCount);
        bellBadgeCount.setVisibility(View.GONE);
        notificationBell.setTextColor(ResourcesCompat.getColorStateList(getResources(), notificationCount > 0 ? R.color.notification_bell_active : R.color.notification_bell_inactive, null));
        initNavMenu();
    }

    private SearchPageAdapter searchPageAdapter;
    private Timer timer;
    private LinearLayout containerLayout;
    private LinearLayout innerLayout;
    private TextView labelText;
    private TextView captionText;
    private Button privacyContinue;
    private ImageView leftImageView;
    private RelativeLayout rootLayout;
    private PageLists sessionSource;
    private int helpState;
    /**
     * Page ids in the order of the last pages list, set by loadConversationIds.
     */
    public ArrayList<Integer> conversationIds;


    /**
     * Sizes thumbnails so the columns fill the screen less 25 dp. Example: 1080 px wide, 25 dp is
     * 75 px at density 3, 4 columns give floor(1005 / 4) = 251 px.
     */
    public void showMediaGrid(ImageAlbum album) {
        float columns = albumImageGrid.getNumColumns();
        ImageGridAdapter gridAdapter = new ImageGridAdapter(MainActivity.this, album.getImages(false));
        gridAdapter.setThumbnailSize((int)Math.floor((BridaNor.getScreenWidth() - BridaNor.dpToPx(25))/columns));
        albumImageGrid.setAdapter(gridAdapter);
    }

    /**
     * Hides the keyboard and shows the friends fragment again if hidden.
     */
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
        // The fragment is read once here, and the query listener keeps using this reference.
        final FriendsNewFragment friendsFragment = (FriendsNewFragment)getFriendsFragment();
        // Makes the plate behind the query text transparent.
        searchView.findViewById(R.id.search_plate).setBackgroundColor(
                Color.TRANSPARENT
        );

        ////////// SEARCH
        SearchView.SearchAutoComplete textEdit = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        textEdit.setTypeface(BridaNor.getBarlowRegular());
        textEdit.setTextColor(Color.parseColor(AppStorage.isDarkMode(this)?"#DBDBDB":"#707070"));
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the query text is 16 dp.
        textEdit.setTextSize(1, 16);
        textEdit.setPadding(0,0,0,0);
        setSearchHint(R.string.text_search_inbox);

        this.overlayLayout = (RelativeLayout)findViewById(R.id.mainSearchResultsHolderView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override public boolean onQueryTextChange(final String query) {
                // Each change shows the overlay at once but filters only after 200 ms without
                // typing, because earlier pending runs are removed. Typing "abc" quickly runs one
                // filter for "abc".
                updateOverlay();
                MainActivity.this.handler.removeCallbacksAndMessages(null);
                MainActivity.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // On the contacts tab the query filters the friends fragment and the
                        // overlay is hidden; elsewhere it drives the sectioned search.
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
                // Returning false leaves the SearchView's default handling in place.
                return false;
            }

            @Override public boolean onQueryTextSubmit(String newText) {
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
                // Clears and collapses the search, then recomputes the overlay state.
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
                AppStorage.getStringRes(this, R.string.toolbar_left_button));
        this.backButton.setText(
                AppStorage.getStringRes(this, R.string.toolbar_right_button));
        this.actionButton.setText(
                AppStorage.getStringRes(this, R.string.toolbar_search_button));
        this.createPageButton.setText(AppStorage.getStringRes(this, R.string.toolbar_social_network_search_button));


        this.actionButton.setTypeface(BridaNor.getIconFont());
        this.composeIconButton.setText("\uf411");
        this.composeIconButton.setTypeface(BridaNor.getIconFont());
        this.createPageButton.setTypeface(BridaNor.getIconFont());
        this.addFriendButton.setTypeface(BridaNor.getIconFont());
        this.composeIconButton.setVisibility(View.VISIBLE);

        toolbarCard = (CardView)findViewById(R.id.bridaNorToolbarLeftCardView);

        this.titleText = (TextView)findViewById(R.id.navToolbarHeaderTitleTextView);
        this.titleText.setText(AppStorage.getStringRes(getBaseContext(), R.string.help_inbox_title));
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
                Intent intent = new Intent(getSelf(), NiradMainActivity.class);
                startActivity(intent);
            }
        });


        // In search mode the left button works as back. On contacts it clears the friend filter;
        // otherwise it empties all result lists and repeats the overlay hide and toolbar reset 100
        // ms later. Both paths then clear the search and restore the toolbar at once.
        searchIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contactsSelected) {
                    clearSearchFilter();
                } else {
                    resetThreadLists();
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
                showMainMenu();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The right button opens MessageActivity with no extras.
                openMessages();
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button switches the toolbar into search mode for the active tab.
                enterSearchMode();
            }
        });


        createPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PageAdminActivity.class);
                // The result comes back to onActivityResult under pageRequestCode.
                startActivityForResult(intent, pageRequestCode);
            }
        });

        this.addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the friends fragment exists.
                FriendsNewFragment fragment = (FriendsNewFragment)getFriendsFragment();
                fragment.showAddFriend();
            }
        });


        // Built in code: a 22 dp badge with auto-sized text from 6 to 16 in steps of 1, unit 1
        // being dip, starting INVISIBLE until updateNotificationCount shows it.
        notificationBadge = new AppCompatTextView(this);
        notificationBadge.setAutoSizeTextTypeUniformWithConfiguration(6, 16, 1, 1);
        notificationBadge.setTypeface(BridaNor.getBarlowMedium());
        notificationBadge.setText(notificationCount + "");
        notificationBadge.setVisibility(View.INVISIBLE);
        notificationBadge.setLines(1);
        notificationBadge.setGravity(Gravity.CENTER);
        notificationBadge.setTextColor(Color.WHITE);
        notificationBadge.setMinimumWidth((int)BridaNor.dpToPx(22));
        notificationBadge.setBackground(ResourcesCompat.getDrawable(
                BridaNor.getContext().getResources(), R.drawable.background_notification_border, null));
        notificationBadge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ((ViewGroup)searchIconButton.getParent()).addView(notificationBadge);
        notificationBadge.setPadding(
                (int)BridaNor.dpToPx(3), 0, (int)BridaNor.dpToPx(3), 0);
        notificationBadge.getLayoutParams().width = (int)BridaNor.dpToPx(22);
        notificationBadge.getLayoutParams().height = (int)BridaNor.dpToPx(22);
        ViewGroup.MarginLayoutParams leftParams = (ViewGroup.MarginLayoutParams) notificationBadge.getLayoutParams();
                leftParams.leftMargin = (int)BridaNor.dpToPx(16) + ((ViewGroup.MarginLayoutParams)searchIconButton.getLayoutParams()).leftMargin;  // place the badge over the left toolbar button
        leftParams.topMargin = (int)BridaNor.dpToPx(2);

    }

    /**
     * Stops any running animation on the drawer and on the three menu blocks before it closes.
     */
    public void clearNavMenuAnimations() {
        drawerLayout.clearAnimation();
        findViewById(R.id.navMenuLogout).clearAnimation();
        findViewById(R.id.navMenuHelp).clearAnimation();
        findViewById(R.id.navMenuEditAvatarContainer).clearAnimation();
    }

    /**
     * Sections are added in a fixed order: messages, people, remote person, pages, remote pages.
     * feedAdapter maps global positions through this order. Stable ids are enabled before the
     * adapter is attached, as RecyclerView requires.
     */
    public void setupSearchResults() {
        this.peopleRecyclerView = (RecyclerView)findViewById(R.id.mainSearchRecyclerView);
        // Uses the layout manager that drops exceptions thrown during layout.
        this.peopleRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        this.feedAdapter = new ListSectionAdapter();
        this.feedAdapter.setHasStableIds(true);
        this.messageAdapter = new MessagesSection();
        this.peopleAdapter = new PeopleSection();
        this.personSection = new SearchResultsAdapter();
        this.pageAdapter = new SearchHeaderAdapter();
        this.searchPageAdapter = new SearchPageAdapter();

        feedAdapter.addSection(messagesSection, messageAdapter);
        feedAdapter.addSection(peopleSection, peopleAdapter);
        feedAdapter.addSection(peopleRemoteSection, personSection);
        feedAdapter.addSection(pageSection, pageAdapter);
        feedAdapter.addSection(pageRemoteSection, searchPageAdapter);
        peopleRecyclerView.setAdapter(feedAdapter);
    }


    /**
     * Creates the banner's WebView once and adds it to the inner scroll container. JavaScript is
     * enabled and the size bridge registered as GlobalMessageListener. When a page finishes
     * loading, animateExpandView grows the banner to fit it.
     */
    public void setupGlobalMessageWebView() {
        if (systemMessageWebView == null) {

            try {

                // setup webview
                RelativeLayout outer = (RelativeLayout)findViewById(R.id.mainGlobalMessageInnerScrollView);
                systemMessageWebView = new WebView(this);
                outer.addView(this.systemMessageWebView);
                this.systemMessageWebView.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
                this.systemMessageWebView.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                scrollView.setVisibility(View.VISIBLE);
                // Starts rendering at 100% scale.
                this.systemMessageWebView.setInitialScale(100);
                this.systemMessageWebView.getSettings().setJavaScriptEnabled(true);
                systemMessageWebView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // onPageFinished runs on the UI thread; the post queues the resize after
                        // the current frame.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                animateExpandView();
                            }
                        });
                    }
                });
                systemMessageWebView.addJavascriptInterface(new WebViewSizeBridge(this, systemMessageWebView), "GlobalMessageListener");

            } catch (Exception e) {}
        }
    }

    /**
     * Clears the field's focus before hiding the keyboard so it does not reopen on refocus.
     */
    public void hideSearchKeyboard() {
        searchView.clearFocus();
        AppStorage.hideKeyboard(this);
    }

    /**
     * Opens CameraActivity with sourceType 0 and request code 15.
     */
    public void openCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("sourceType", 0);
        startActivityForResult(intent, 15);
    }

    /**
     * Finishes a pending menu action before closing: state 1 opens edit profile, 2 resets the
     * avatar editor. menuState then returns to 0.
     */
    public void onDrawerClosed() {
        clearNavMenuAnimations();
        if (menuState == 1) {
            openEditProfile();
        } else if (menuState == 2) {
            resetAvatarView();
        }
        menuState = 0;
        drawerLayout.closeDrawers();
    }

    /**
     * Resets the drawer to its main menu: avatar editor and Pro panel hidden, profile shown fully
     * opaque, then opens it. The profile is fetched again before opening.
     */
    public void showMainMenu() {
        resetAvatarView();
        AccountManager.fetchProfile();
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
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * Parses a pages array into pagesById and records the ids in order. Existing entries are
     * repopulated instead of replaced. A bad element stops parsing and conversationIds keeps its
     * previous list.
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


    /**
     * With reloadContacts the contacts bar is shown and the nav menu refreshed and opened;
     * otherwise only the selected tab's content is made visible again, as onOnlineMode does.
     */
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
     * pageLists must already be set. All five lists are replaced from source in one pass.
     */
    public void applyFilters(PageLists source) {
        // Setters act on the shared object, which SocialPagerAdapter was built with, so the pager
        // sees the new lists.
        pageLists.setJoinedPages(source.getJoinedPages());
        pageLists.setPendingPages(source.getPendingPages());
        pageLists.setSuggestedPages(source.getSuggestedPages());
        pageLists.setFollowedPages(source.getFollowedPages());
        pageLists.setManagedPages(source.getManagedPages());
    }

    /**
     * Shows the friends fragment if it is hidden; no data is reloaded.
     */
    public void refreshList() {
        this.hideCurrentFragment();
    }

    /**
     * Switches to the contacts tab: closes overlays, refreshes the fragment's friends only when
     * coming from another tab, recolors the bar, shows the add friend button, sets the flags and
     * reveals the fragment.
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

        inboxIcon.setTextColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected_button));
        inboxBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected));
        inboxBorder.setVisibility(View.INVISIBLE);

        discoverTabText.setTextColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected_button));
        discoverTabIndicator.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected));
        discoverTabIndicator.setVisibility(View.INVISIBLE);

        contactsIcon.setTextColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected_button));
        contactsBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected));
        contactsBorder.setVisibility(View.VISIBLE);

        this.titleText.setText(AppStorage.getStringRes(getBaseContext(), R.string.text_friends));
        this.recyclerView.setVisibility(View.GONE);
        this.swipeRefresh.setEnabled(false);
        this.backButton.setVisibility(View.GONE);
        this.createPageButton.setVisibility(View.GONE);
        this.socialContainer.setVisibility(View.GONE);
        this.addFriendButton.setVisibility(View.VISIBLE);
        this.composeIconButton.setVisibility(View.GONE);

        friendsEnabled = false;
        discoveryTabSelected = false;
        contactsSelected = true;

        this.refreshList();
    }

    /**
     * The drawer avatar is drawn at 48 dp.
     */
    public void setProfileImageDefault(int navLayoutId) {
        int navProfileImageSize = 48;
        this.loadProfileImage(navLayoutId, navProfileImageSize);
    }


    /**
     * Starts the tour from the help button and locks the drawer closed while it runs. If the
     * search overlay is open it is hidden, and needsHelp records that for hideHelp.
     */
    public void hideHelpAndLockDrawer() {
        helpState = 0;
        findViewById(R.id.mainHelp).setVisibility(View.GONE);
        showTour();
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        needsHelp = overlayLayout.getVisibility() == View.VISIBLE;
        if (needsHelp) {
            hideSearchOverlay();
        }
    }

    /**
     * Draws the signed-in user's avatar into an ImageView whose parent is a CardView. With an
     * uploaded image the card is rounded to half the given size; otherwise the card is square and
     * shows a drawable from the profile colors. profileImage must be an Integer in the profile
     * map. Tapping the card opens edit profile.
     */
    public void loadProfileImage(int viewId, final float navProfileImageSize) {
        ImageView iv = (ImageView)findViewById(viewId);
        CardView parent = ((CardView)iv.getParent());
        Map user = AccountManager.getProfile();
        int imageId = (Integer)user.get("profileImage");
        if (imageId > 0) {
            Glide.with(this).load(AccountManager.buildProfileImageUrl(AccountManager.getUserId(), imageId)).into(iv);
            parent.setRadius(BridaNor.dpToPx(navProfileImageSize) / 2.0f);
        } else {
            String color = user.get("profileColor").toString(),
                    bgColor = user.get("profileBGColor").toString();
            parent.setRadius(0);
            iv.setImageDrawable(AppStorage.createAvatarDrawable(bgColor, color));
        }

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditProfile();
            }
        });
    }

    /**
     * Highlights the chosen privacy button in orange and the other in white; state 1 is everyone
     * and 0 friends. The state goes into the Continue button's tag, which the Continue click sends
     * as value, and Continue is enabled.
     */
    public void selectToggle(int privacyState) {
        GradientDrawable shapeFriends = (GradientDrawable)privacyFriends.getBackground(),
                shapeEveryone = (GradientDrawable)privacyEveryone.getBackground();
        if (privacyState == 1) { // everyone
            shapeFriends.setColor(Color.WHITE);
            privacyFriends.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.newyellow_color_button, null));

            shapeEveryone.setColor(Color.parseColor("#f6a21b"));
            privacyEveryone.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));
        } else {
            shapeFriends.setColor(Color.parseColor("#f6a21b"));
            privacyFriends.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.white_gray_button, null));

            shapeEveryone.setColor(Color.WHITE);
            privacyEveryone.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.newyellow_color_button, null));
        }
        privacyContinue.setTag(privacyState);
        privacyContinue.setEnabled(true);

    }

    /**
     * Offers five mute lengths mapped to minutes: 15, 60, 480, 1440, and 0 for the manual option.
     * Example: the third item calls muteGroup(480, thread).
     */
    public void showMuteDialog(final MessageThread thread) {
        final CharSequence items[] = new CharSequence[] {
                AppStorage.getStringRes(this, R.string.text_15min), AppStorage.getStringRes(this, R.string.text_1hr),
                AppStorage.getStringRes(this, R.string.text_8hrs), AppStorage.getStringRes(this, R.string.text_24hrs),
                AppStorage.getStringRes(this, R.string.text_manual_on) };
        // Creating and Building the Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.MyDialogTheme);
        builder.setTitle("Mute notifications for this conversation");
        builder.setIcon(R.drawable.ic_unmuted);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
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
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private ArrayList<AvatarColors> avatarColorOptions;
    private ImageAlbum selectedAlbum;
    private Bitmap currentBitmap;
    private TextView photoOptionTitle;
    private View defaultView;
    private LinearLayout headerContainer;
    private int lastAvatarIndex;

    /**
     * Returns early when the card's tag already equals friendKey(p). Otherwise it shows the color
     * drawable as background, then loads the uploaded image in a circle over it when profileImage
     * is positive.
     */
    private void loadPersonAvatar(SearchPeopleViewHolder holder, final Friend p) {
        String pid = friendKey(p);
        String hid = (holder.avatarCard.getTag() != null) ? (String) holder.avatarCard.getTag() : "";
        if (pid.equals(hid)) {
            return;
        }
        holder.avatarImage.setImageDrawable(null);
        holder.avatarImage.setBackground(p.getProfileDrawable());
        try {
            if (p.profileImage > 0) {
                RequestBuilder rm = (RequestBuilder) Glide.with(getBaseContext()).asBitmap()
                        .load(AccountManager.buildProfileImageUrl(p.uid, p.profileImage)).circleCrop();
                rm.into(holder.avatarImage);
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * Counts of 10000 and above go through formatCount; smaller ones print in full, and 0 or less
     * hides the badge.
     */
    private void setFriendTabCount(int count) {
        TextView tv = (TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tabNotificationCount);
        if (count > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(count >= 10000 ? PageHelper.formatCount(count) : String.valueOf(count));
        }
        else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Fades the header out, swaps the text and fades it back: one 200 ms run plus one reversed
     * repeat. The text changes at the repeat, when the title is fully transparent. Alpha is 255 ×
     * (1 − t), so at t = 0.5 it is 127.
     */
    private void flashAlbumTitle(final String newTitle) {
        albumTitle.clearAnimation();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int color = ((int)(255f * (float)(1.0f - interpolatedTime)));
                albumTitle.setTextColor(Color.argb(color, 255, 255, 255));
            }
        };
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                albumTitle.setText(newTitle);
            }
        });
        a.setDuration(200);
        a.setRepeatCount(1);
        a.setRepeatMode(Animation.REVERSE);
        albumTitle.startAnimation(a);
    }

    /**
     * Same display rule as setFriendTabCount, applied to the My Pages tab.
     */
    private void setNotificationTabCount(int count) {
        TextView tv = (TextView) myPagesTab.getCustomView().findViewById(R.id.tabNotificationCount);
        if (count > 0) {
            tv.setVisibility(View.VISIBLE);
            String ce = count >= 10000 ? PageHelper.formatCount(count) : String.valueOf(count);
            tv.setText(ce);
        }
        else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Restores friends from the cache before the network reply: allocates any missing list and
     * appends the cached entries.
     */
    private void loadFriendsCache() {
        String feedCache = CacheStore.loadCache("friends");
        if (feedCache != null && feedCache.length() > 0) {
            try {
                JSONObject obj = new JSONObject(feedCache);
                if (acceptedFriends == null) {
                    acceptedFriends = new ArrayList<>();
                }
                if (sentRequests == null) {
                    sentRequests = new ArrayList<>();
                }
                if (receivedRequests == null) {
                    receivedRequests = new ArrayList<>();
                }
                loadFriendData(obj);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the count from the totalUnseenIndividualMessages field on the bottom bar; 0 hides it.
     */
    private void setFriendRequestCount(int count) {
        if (count == 0) {
            errorText.setVisibility(View.GONE);
        }
        else {
            errorText.setText(count + "");
            errorText.setVisibility(View.VISIBLE);
        }
    }

    private void setTabTextColor(int tabIndex, int color) {
        View v = tabLayout.getTabAt(tabIndex).getCustomView();
        TextView tv = (TextView) v.findViewById(R.id.tabText);
        tv.setTextColor(color);
    }

    /**
     * Fills pagesById from the cached pages array.
     */
    private void loadCachedPages() {
        String pagesCache = CacheStore.loadCache("pages");
        if (pagesCache != null && pagesCache.length() > 0) {
            try {
                JSONArray obj = new JSONArray(pagesCache);
                loadConversationIds(obj);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Leaving contacts for the inbox or discover tab, positions 0 and 1, clears the friend filter
     * first; camera and contacts taps keep it.
     */
    private void onTabPositionChanged(int position) {
        if (contactsSelected && position < 2) {
            clearSearchFilter();
        }
    }

    /**
     * Loads an image file into the crop view with EXIF orientation, showing the progress overlay
     * until it is ready. A load error shows a toast and resets the editor. Any previous bitmap is
     * recycled and the field cleared.
     */
    private void loadAlbumImage(String path) {
        avatarPath = path;
        System.gc();
        avatarOverlay.setVisibility(View.VISIBLE);
        avatarImage.recycle();
        avatarImage.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        avatarImage.setImage(ImageSource.uri(path));
        avatarImage.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onPreviewLoadError(Exception e) {

            }

            @Override
            public void onImageLoaded() {

            }

            @Override
            public void onPreviewReleased() {

            }

            @Override
            public void onReady() {
                avatarOverlay.setVisibility(View.GONE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                Toast.makeText(getBaseContext(), "Error loading Image", Toast.LENGTH_SHORT).show();
                avatarOverlay.setVisibility(View.GONE);
                resetAvatarView();
            }

            @Override
            public void onTileLoadError(Exception e) {

            }
        });
        if (currentBitmap != null && !currentBitmap.isRecycled()) {
            currentBitmap.recycle();
        }
        currentBitmap = null;
        System.gc();
    }

    /**
     * Shows the cropped bitmap in the drawer header on a 48 dp round card and as the circular
     * preview.
     */
    private void setProfileAvatar(Bitmap bm) {
        try {
            ImageView profileImage = (ImageView) findViewById(R.id.navMenuProfileImage);
            CardView cv = (CardView)profileImage.getParent();

            profileImage.setImageBitmap(bm);
            cv.setRadius(BridaNor.dpToPx(48) / 2.0f);
            RoundedBitmapDrawable corner = RoundedBitmapDrawableFactory.create(BridaNor.getInstance().getResources(), bm);
            corner.setCircular(true);
            avatarCircle.setBackground(corner);
            System.gc();
        }
        catch (Exception e) {
        }
    }

    /**
     * Handles notification and call extras. A notification extra opens its remoteData through
     * BridaNor. Any intent with extras replaces pendingCall, with null when there is no
     * callParcel, and the missed-call flag shows the call-back dialog.
     */
    private void handleIncomingIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            if (intent.getExtras() != null) {
                if (intent.getExtras().getBoolean("notification", false)) {
                    // we are coming from notification
                    HashMap<String, String> notification = (HashMap<String, String>) intent.getExtras().get("remoteData");
                    if (notification != null) {
                        BridaNor.openNotification(notification, BridaNor.parseNotificationType(notification));
                    }
                }
            }
            if (intent.getExtras() != null) {
                    pendingCall = (CallParcel) intent.getParcelableExtra("callParcel");
                    boolean isMissedCall = intent.getBooleanExtra("isFromMissedCallNotification", false);
                    if(isMissedCall) {
                        showMissedCallDialog();
                    }
            }
        } catch (Exception ex) {
            // Ignored error
        }
    }

    /**
     * Sets up the color grid, 4 columns or 6 on tablets, plus the invert and camera buttons.
     */
    private void setupAvatarColorPicker() {
        boolean isTablet = BridaNor.getContext().getApplicationContext().getResources().getBoolean(R.bool.isTablet);
        int columns = 4;
        if (isTablet) {
            columns = 6;
        }
        avatarColorGrid = (GridView)findViewById(R.id.navMenuEditAvatarColorOptions);
        final MainActivity activity = this;
        avatarColorGrid.setNumColumns(columns);
        // Screen width less 5 dp per column, split evenly. Example: 1080 px at density 3 with 4
        // columns gives floor((1080 − 60) / 4) = 255 px.
        avatarCellSize = (int)Math.floor((BridaNor.getScreenWidth() - (BridaNor.dpToPx(5 * columns))) / (columns));


        avatarColorOptions = new ArrayList<MainActivity.AvatarColors>();

        // The first ten swatches set both colors; the rest give only a background and take white
        // text.
        avatarColorOptions.add(new AvatarColors("ff6666", "ffffff"));
        avatarColorOptions.add(new AvatarColors("ff6666", "ffcccc"));
        avatarColorOptions.add(new AvatarColors("0066ff", "66ccff"));
        avatarColorOptions.add(new AvatarColors("00cc66", "99ffcc"));
        avatarColorOptions.add(new AvatarColors("ffcc00", "ffff99"));
        avatarColorOptions.add(new AvatarColors("ff6600", "ffcc99"));
        avatarColorOptions.add(new AvatarColors("00ccff", "0099cc"));
        avatarColorOptions.add(new AvatarColors("ff9966", "cc3366"));
        avatarColorOptions.add(new AvatarColors("33ffff", "ff3333"));
        avatarColorOptions.add(new AvatarColors("669999", "ccffff"));
        avatarColorOptions.add(new AvatarColors("8FF5FA","")); //LIGHT BLUE
        avatarColorOptions.add(new AvatarColors("3399CC","")); //blue
        avatarColorOptions.add(new AvatarColors("004C7F","")); //DARK BLUE
        avatarColorOptions.add(new AvatarColors("8FFA8F","")); // light green
        avatarColorOptions.add(new AvatarColors("33CC33","")); //green
        avatarColorOptions.add(new AvatarColors("007F00","")); // dark green
        avatarColorOptions.add(new AvatarColors("FFFA8F","")); //light yellow
        avatarColorOptions.add(new AvatarColors("FFCC33","")); //yellow
        avatarColorOptions.add(new AvatarColors("B27F00","")); //dark yellow
        avatarColorOptions.add(new AvatarColors("FF8FFF","")); //light pink
        avatarColorOptions.add(new AvatarColors("ff33ff","")); //pink
        avatarColorOptions.add(new AvatarColors("B200B2","")); //dark pink
        avatarColorOptions.add(new AvatarColors("FA8F5C","")); //salmon
        avatarColorOptions.add(new AvatarColors("CC3300","")); //red
        avatarColorOptions.add(new AvatarColors("7f0000","")); //dark red



        ColorGridAdapter adapter = new ColorGridAdapter(this, avatarColorOptions);
        avatarColorGrid.setAdapter(adapter);

        avatarColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Picking a swatch resets inversion. Without a selected photo the color is saved
                // at once; otherwise the choice waits for the exit dialog.
                isColorInverted = false;
                selectedColorIndex = position;
                activity.updateAvatarBackground();
                if(!avatarSelected)
                    saveProfileColors();
            }

        });

        cameraButton = (Button)findViewById(R.id.navMenuEditAvatarActionCamera);
        colorPanel = (Button)findViewById(R.id.navMenuEditAvatarActionInvert);
        cameraButton.setTypeface(BridaNor.getBarlowMedium());
        colorPanel.setTypeface(BridaNor.getBarlowMedium());
        colorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invert toggles the swap and saves at once when no photo is selected.
                isColorInverted = !isColorInverted;
                activity.updateAvatarBackground();
                if(!avatarSelected)
                    saveProfileColors();
            }
        });

        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Camera permission uses request code 200, which onRequestPermissionsResult
                // answers by launching the capture.
                if (ContextCompat.checkSelfPermission((Activity)activity, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions((Activity)activity,
                            new String[]{Manifest.permission.CAMERA},
                            200);
                }
                else {
                    activity.launchCameraCapture();
                }
            }
        });
    }

    /**
     * Updates the toolbar badge, the drawer badge and the bell color only when the count changed.
     * The toolbar badge shows "999+" from 1000 upward.
     */
    private void updateNotificationCount(int updatedCount) {

        if (updatedCount == this.notificationCount) {
            return;
        }

        this.notificationCount = updatedCount;

        if (this.notificationBadge != null) {
            String content = "" + (this.notificationCount < 1000 ? this.notificationCount : "999+");
            this.notificationBadge.setText(content);
            this.notificationBadge.setVisibility(this.notificationCount > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (this.bellBadgeCount != null) {
            this.bellBadgeCount.setText((this.notificationCount) + "");
            this.bellBadgeCount.setVisibility(this.notificationCount > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (this.notificationBell != null) {
            this.notificationBell.setTextColor(ResourcesCompat.getColor(getResources(),
                    this.notificationCount > 0 ? R.color.notification_bell_active : R.color.notification_bell_inactive, null));
        }
    }

    /**
     * Shows the cached thread list, if any, before the first network reply.
     */
    private void loadCachedMessages() {
        String messagesCached = CacheStore.loadCache("messages");
        if (messagesCached != null && !messagesCached.isEmpty()) {
            try {
                JSONArray obj = new JSONArray(messagesCached);
                loadFriends(obj);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Binds the crop editor: save crops and uploads, cancel resets. An album row opens its image
     * grid, and an image tap switches to crop mode and loads that file.
     */
    private void setupAvatarPhotoEditor() {
        avatarPickButton = (Button)findViewById(R.id.navMenuEditAvatarPhotoOptionSave);
        avatarRemoveButton = (Button)findViewById(R.id.navMenuEditAvatarPhotoOptionCancel);
        photoOptionTitle = (TextView)findViewById(R.id.navMenuEditAvatarPhotoOptionTitle);
        cropView = (View)findViewById(R.id.navMenuEditAvatarPhotoOptionHolder);
        defaultView = (View)findViewById(R.id.navMenuEditAvatarOptionHolder);
        gridOverlay = (View)findViewById(R.id.navMenuEditAvatarGridOverlay);
        avatarCard = (CardView)findViewById(R.id.navMenuEditAvatarPhotoView);
        avatarImage = (SubsamplingScaleImageView)findViewById(R.id.navMenuEditAvatarPhotoImageView);
        avatarOverlay = (View)findViewById(R.id.navMenuEditAvatarProgressHolder);
        // The crop card is a circle the height of the square preview.
        avatarCard.setRadius(avatarCircle.getLayoutParams().height / 2.0f);
        avatarImage.setZoomEnabled(true);
        // Zoom can go down to 0.1, but center crop keeps the image covering the view.
        avatarImage.setMinScale(0.1f);
        avatarImage.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);

        avatarPickButton.setTypeface(BridaNor.getBarlowMedium());
        avatarRemoveButton.setTypeface(BridaNor.getBarlowMedium());
        photoOptionTitle.setTypeface(BridaNor.getBarlowMedium());

        avatarRemoveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                resetAvatarView();
            }
        });
        avatarPickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startAvatarUpload();
            }
        });

        imageHolder = (View)findViewById(R.id.navMenuEditAvatarImageHolder);

        albumListView = (ListView)findViewById(R.id.navMenuEditAvatarAlbumOptions);
        albumListView.setItemsCanFocus(true);

        albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedAlbum = albums.get(position);
                showMediaGrid(selectedAlbum);
                AppStorage.slidePanels(albumListView, albumImageGrid);
                flashAlbumTitle(selectedAlbum.name);
            }
        });

        albumImageGrid = (GridView)findViewById(R.id.navMenuEditAvatarAlbumImageOptions);
        boolean isTablet = BridaNor.getContext().getApplicationContext().getResources().getBoolean(R.bool.isTablet);
        int columns = 4;
        if (isTablet) {
            columns = 6;
        }
        albumImageGrid.setNumColumns(columns);
        albumImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                cropView.setVisibility(View.VISIBLE);
                defaultView.setVisibility(View.INVISIBLE);
                cameraButton.setVisibility(View.GONE);
                avatarLabelView.setVisibility(View.GONE);
                gridOverlay.setVisibility(View.VISIBLE);
                imageHolder.setAlpha(0.5f);
                avatarCard.setVisibility(View.VISIBLE);
                loadAlbumImage((String) selectedAlbum.images.get(position));
            }
        });

        albumTitle = (TextView)findViewById(R.id.navMenuEditAvatarImageOptionsHeader);
    }

    /**
     * Saves the avatar colors locally and on the server with action "1", redraws the drawer avatar
     * and clears avatarSelected.
     */
    private void saveProfileColors() {
        String color = "";
        String backgroundColor = "";
        if (selectedColorIndex >= 0) {
            // Example: swatch background "ff6666", text "ffffff", not inverted, saves color
            // "ff6666" and background "ffffff"; inverted gives the reverse.
            AvatarColors a = avatarColorOptions.get(selectedColorIndex);
            // As the swatch and the preview draw it, its color is the avatar's face, which the profile
            // keeps as profileBGColor. Inversion simply swaps its foreground and background.
            color = isColorInverted ? a.color : a.backgroundColor;
            backgroundColor = isColorInverted ? a.backgroundColor : a.color;
        }
        else {
            // No swatch picked: take the colours stored on the profile
            Map<?, ?> map = AccountManager.getProfile();
            // Example: stored profileColor "fff" and profileBGColor "000" with inversion saves
            // color "000" and background "fff".
            String profileColor = map.get("profileColor").toString();
            backgroundColor = map.get("profileBGColor").toString();
            color = isColorInverted ? backgroundColor : profileColor;
            if (isColorInverted) {
                backgroundColor = profileColor;
            }
            // The stored colours now carry the inversion, so the next Invert inverts from them.
            isColorInverted = false;
        }

        AccountManager.saveProfileStyle(
                AccountManager.getUsername(), color, backgroundColor);

        setProfileImageDefault(R.id.navMenuProfileImage);

        Map<String, Object> options = new HashMap<String, Object>(0);
        options.put("action", "1");
        options.put("profileBGColor", backgroundColor);
        options.put("profileColor", color);
        ApiClient.send("profileColor", options);

        this.avatarSelected = false;
    }

    /**
     * Opens a BlankActivity while the lookup runs. PageLookupCallback finishes it for non-members,
     * shows a toast for an invalid code, and opens the page for members.
     */
    public void openPageByAlias(String alias, String code) {
        openBlankActivity();
        Map<String, Object> options = new HashMap<String, Object>(0);
        options.put("pageAlias", alias);
        options.put("pageCode", code);
        PageLookupCallback pageLookupCallback = new PageLookupCallback(this);
        pageLookupCallback.referrer = code;
        ApiClient.request("pageAlias", options, pageLookupCallback);
    }


    /**
     * Opens PageActivity for a page, optionally at one message.
     */
    public void openPageActivity(int pageId, int messageId) {
        Intent intent = new Intent(this, PageActivity.class);
        intent.putExtra("pageId", pageId);
        intent.putExtra("messageId", messageId);
        startActivity(intent);

    }


    /**
     * Any existing refresh timer is stopped first so only one poll loop runs. The timer fires
     * immediately, then every 10 seconds on its background thread, and each request is posted to
     * the UI thread.
     */
    public void startPolling() {
        stopRefreshTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The Timer runs on its own thread, so the request is posted to the UI thread
                // where the loading flag is read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestMessages();
                    }
                });
            }
        };
        refreshTimer = new Timer();

        // scheduling the task at interval
        refreshTimer.scheduleAtFixedRate(task, 0, 10000);
    }

    /**
     * Shows the given count on the bottom bar; 0 hides it.
     */
    public void setMessageCount(int count) {
        if (count == 0) {
            headerText.setVisibility(View.GONE);
        }
        else {
            headerText.setText(count + "");
            headerText.setVisibility(View.VISIBLE);
        }
    }

    public void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }

        // we are coming from deeplink
        try {

            if (intent.getData() != null) {
                Uri data = intent.getData();
                if ((data.getScheme().equals("bridaNor")) && (data.getHost().equals("page"))) {
                    List<String> parts = intent.getData().getPathSegments();
                    int linkPageId = 0;
                    if (parts != null && parts.size() > 0) {
                        linkPageId = Integer.parseInt(parts.get(0));
                    }
                    if (linkPageId > 0) {
                        refreshGroup(linkPageId);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Recreates an empty avatar.jpg and passes its FileProvider URI so the camera app can write
     * the full image there. If the file or URI step fails, the camera still starts without
     * EXTRA_OUTPUT. Nothing happens when no app handles the capture intent.
     */
    public void launchCameraCapture() {
        Intent cameraIntent = new Intent();
        cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("android.intent.extra.quickCapture",true);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = getAvatarFile();
            try {
                if (photoFile.exists()) {
                    photoFile.delete();
                }
                photoFile.createNewFile();
                Uri photoURI = FileProvider.getUriForFile(this,
                        "net.bridanor.bridanor.fileprovider", photoFile);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
            catch (Exception ex) {
            }
            startActivityForResult(cameraIntent, avatarRequestCode);
        }
    }

    /**
     * Fetches pages every 60 s, first after 60 s. fetchPages runs on the Timer thread here.
     */
    public void startSessionTimer() {
        stopPollTimer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                fetchPages();
            }
        };
        pollTimer = new Timer();

        // scheduling the task at interval
        pollTimer.scheduleAtFixedRate(task, 60000, 60000);
    }

    /**
     * Refreshes the drawer's username after it changes.
     */
    public void updateUsernameLabel() {
        TextView label = (TextView) findViewById(R.id.navMenuUsername);
        if (label != null) {
            label.setText(AccountManager.getUsername());
        }
    }

    @Override
    public void onPageSelected(PageInfo pageInfo) {
        pageInfoView.showPage(pageInfo);
    }

    /**
     * A numeric value with a stored page password opens PageActivity directly; anything else,
     * numbers without a password included, is looked up as an alias with the code. Example: "42"
     * with a password opens page 42, and "club" goes to the pageAlias lookup.
     */
    public void openPageByIdOrAlias(String pageIdOrAlias, String pageCode) {
        if (isInteger(pageIdOrAlias)) {
            int pageId = Integer.parseInt(pageIdOrAlias);
            if (PageHelper.getPagePassword(pageId) != null) {
                refreshGroup(pageId);
                return;
            }
        }
        openPageByAlias(pageIdOrAlias, pageCode);
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout bottomContainer;
    private LinearLayout footerContainer;

    /**
     * Expects a JSONArray. On any failure, messageThreads keeps its previous value.
     */
    private void loadFriends(Object posts) {
        try {
            ArrayList<MessageThread> threads = MessageThread.fromJsonArray((JSONArray) posts);
            // The adapter gets the new list before the field is updated.
            messageThreadAdapter.setItems(threads);

            this.messageThreads = threads;
        } catch (Exception e) {
        }
    }

    /**
     * FriendsCallback rebuilds the friend lists from the reply.
     */
    private void fetchFriends() {
        ApiClient.ApiCallback callback = new FriendsCallback(this);
        ApiClient.request("friends", null, callback);
    }

    /**
     * Acts only when the overlay is not visible. It disables the back button, then chooses: after
     * a counted back press the overlay goes INVISIBLE and back is re-enabled, on contacts it stays
     * GONE, otherwise it is shown.
     */
    private void updateOverlay() {
        if(overlayLayout.getVisibility() != View.VISIBLE) {
            backButton.setEnabled(false);
            if(backPressCount >= 1) {
                backPressCount=0;
                overlayLayout.setVisibility(View.INVISIBLE);
                backButton.setEnabled(true);
            } else if(contactsSelected) {
                overlayLayout.setVisibility(View.GONE);
            } else {
                overlayLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Runs on a worker thread from startAvatarUpload. It turns the visible square of the zoom view
     * into source coordinates, decodes the file through Glide with a blocking get, cuts and scales
     * that square to avatarScale pixels, shows it, compresses it and uploads it on another thread.
     * Any failure shows a toast and re-enables the controls.
     */
    private void cropAvatar() {
        try {
            // Cut the visible square out of the source image and scale it to the avatar size
            float cropSize = avatarImage.getWidth() / avatarImage.getScale();
            PointF center = avatarImage.getCenter();
            float centerX = center.x;
            float halfSize = cropSize / 2.0F;
            float offsetY = center.y - halfSize;

            // The signature is the file's modification time, so a new capture at the same path is
            // not served from Glide's cache.
            Bitmap b = Glide.with(MainActivity.this).asBitmap().load(avatarPath).signature(new ObjectKey(String.valueOf(new File(avatarPath).lastModified()))).submit().get();

            // Example: a 400 px crop scaled to 512 uses a factor of 1.28.
            float scaleFactor = avatarScale / cropSize;
            Matrix m = new Matrix();
            m.postScale(scaleFactor, scaleFactor);
            int size = (int) cropSize;
            // createBitmap throws when the square reaches outside the decoded image; the catch
            // reports that as a failure.
            final Bitmap cropped = Bitmap.createBitmap(b, (int) (centerX - halfSize), (int) offsetY, size, size, m, true);
            if(!b.isRecycled()) {
                b.recycle();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProfileAvatar(cropped);
                }
            });

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            int quality = 85;
            // Images with alpha are saved as PNG at 100 to keep transparency; the rest as JPEG at
            // 85.
            if(cropped.hasAlpha()) {
                format = Bitmap.CompressFormat.PNG;
                quality = 100;
            }
            cropped.compress(format, quality, bos);
            final byte[] bytes = bos.toByteArray();

            // The upload blocks, so it gets its own thread rather than this one.
            new Thread((new Runnable() {
                public void run() {
                    uploadProfileImage(bytes);
                }
            })).start();
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), AppStorage.getStringRes(getBaseContext(),R.string.error_message_avatar_get), Toast.LENGTH_LONG).show();
                    resetAvatarUi();
                }
            });

        }
    }
    /**
     * Ends the loading state after a search reply or error. One spinner row is removed from each
     * remote section, then the person row and page rows are inserted when results exist, and both
     * headers are rechecked. It relies on applySearch having inserted those spinner rows.
     */
    private void resetSearch() {
        isSearchLoading = false;
        String key = peopleRemoteSection;
        feedAdapter.notifyItemRemovedFromSection(key, 0);
        if (friendDetails != null) {
            feedAdapter.notifyItemInsertedInSection(peopleRemoteSection, 0);
        }
        peopleAdapter.refreshHeader();

        feedAdapter.notifyItemRemovedFromSection(pageRemoteSection, 0);
        if (inboxThreads.size() > 0) {
            feedAdapter.notifyItemRangeInsertedInSection(pageRemoteSection, 0, inboxThreads.size());
        }
        pageAdapter.updateHeaderVisibility();
    }
    /**
     * A link wins over a selector; the selector names a method that BridaNor invokes on this
     * activity.
     */
    private void openPromoLink() {
        if(promoData != null) {
            String link = "";
            String selector = "";
            try {
                if(promoData.has("button_link")) {
                    link = promoData.getString("button_link");
                }
                if(promoData.has("button_selector")) {
                    selector = promoData.getString("button_selector");
                }
            } catch(Exception e) {

            }
            if(!link.equals("")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(link));
                startActivity(browserIntent);
            } else if(!selector.equals("")) {
                BridaNor.invokeActivityMethod(MainActivity.this, selector);
            }
        }
    }
    /**
     * Returns the drawer from the avatar editor to the main menu. It first widens the menu back to
     * drawerWidth over 250 ms, then, starting as that ends, fades the menu blocks in and the
     * editor out over 200 ms. menuState is 2 during the resize, so back presses are ignored.
     */
    private void animateMenuOpen() {
        Animation resize = new ResizeAnimation(
                navMenuLayout,
                navMenuLayout.getWidth(),
                navMenuLayout.getHeight(),
                drawerWidth,
                navMenuLayout.getHeight()
        );
        resize.setDuration(250);
        navMenuLayout.startAnimation(resize);
        resize.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                menuState = 2;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                menuState = 0;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // Height goes back to MATCH_PARENT once the resize ends.
                drawerLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation alphaAnim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                float invertedInterpolatedTime = 1-interpolatedTime;
                findViewById(R.id.navMenuLogout).setAlpha(interpolatedTime);
                findViewById(R.id.navMenuHelp).setAlpha(interpolatedTime);
                findViewById(R.id.navMenuWhiteContainer).setAlpha(interpolatedTime);
                findViewById(R.id.navMenuProfile).setAlpha(interpolatedTime);
                // The drawer badge fades in only when there are notifications; otherwise it stays
                // hidden.
                if(notificationCount > 0) {
                    bellBadgeCount.setAlpha(interpolatedTime);
                }
                findViewById(R.id.navMenuEditAvatarContainer).setAlpha(invertedInterpolatedTime);
           }
        };
        alphaAnim.setDuration(200);
        alphaAnim.setStartOffset(resize.getDuration());
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                findViewById(R.id.navMenuLogout).setVisibility(View.VISIBLE);
                findViewById(R.id.navMenuHelp).setVisibility(View.VISIBLE);
                findViewById(R.id.navMenuWhiteContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.navMenuProfile).setVisibility(View.VISIBLE);
                if(notificationCount>0) {
                    bellBadgeCount.setAlpha(0);
                    bellBadgeCount.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.navMenuEditAvatarContainer).setVisibility(View.GONE);
                if(notificationCount == 0) {
                    bellBadgeCount.setAlpha(1);
                    bellBadgeCount.setVisibility(View.GONE);
                } else {
                    bellBadgeCount.setAlpha(1);
                    bellBadgeCount.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        findViewById(R.id.navMenuWhiteContainer).startAnimation(alphaAnim);
    }
    /**
     * Collapses the expanded dat message to height 0 over 200 ms while its content fades out, then
     * hides it.
     */
    private void hideSheet() {
        expandContainer.clearAnimation();

        Animation resize = new ResizeAnimation(
                expandContainer,
                expandContainer.getWidth(),
                expandContainer.getHeight(),
                expandContainer.getWidth(),
                0
        );
        resize.setDuration(200);
        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(resize.getDuration());
        scrollView.startAnimation(alphaAnim);

        expandContainer.startAnimation(resize);

        resize.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                expandContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


    }
    /**
     * Copies the file into a bridanor.net folder under public pictures, named by kind and seconds
     * since the epoch, then asks the media scanner to index it. Example: a photo saved at second T
     * becomes image-T.jpg, and a file ending in mp4 becomes video-T.mp4.
     */
    private void saveMediaToGallery(File file) {
        File storageDir = new File(AppStorage.getPublicPicturesDir().getAbsolutePath() +"/bridanor.net");
        storageDir.mkdirs();
        String prefix = "image";
        String suffix = "jpg";
        if(file.getAbsolutePath().endsWith("mp4")) {
            prefix = "video";
            suffix = "mp4";
        }
        File dest = new File(storageDir,prefix+"-"+(System.currentTimeMillis() / 1000L)+"."+suffix);
        try {
            AppStorage.copyFile(file, dest);

            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest));
            sendBroadcast(scanFileIntent);
        } catch (Exception e) {

        }
    }

    /**
     * Type 2 is a friend request and 1 a screenshot attempt; other types or unreadable data give
     * "".
     */
    private String getNotificationText(JSONObject data) {
        int type = 0;
        String username = "";
        try {
            type = data.getInt("type");
            username = data.getString("username");
        } catch(Exception e) {

        }
        if(type == 2) {
            return username + " has sent a friend request.";
        }
        if(type == 1) {
            return username + " attempted a screenshot!";
        }
        return "";
    }

    /**
     * Shows the social help tooltip above the bottom bar's social tab; dismissing it continues
     * onboarding.
     */
    private void showHelpDialog() {
        dialogShowing = true;
        new SimpleTooltip.Builder(MainActivity.this)
                .anchorView(contentLayout)
                .gravity(Gravity.TOP)
                .dismissOnOutsideTouch(true)
                .textColor(Color.WHITE)
                .backgroundColor(Color.BLACK)
                .contentView(R.layout.layout_help_social)
                .transparentOverlay(false)
                .arrowColor(Color.parseColor(AppStorage.isDarkMode(MainActivity.this)?"#1f1f1f":"#bac2c8"))
                .backgroundColor(Color.parseColor(AppStorage.isDarkMode(MainActivity.this)?"#2c2c2c":"#FFFFFF"))
                .onDismissListener(new SimpleTooltip.OnDismissListener() {
                    @Override
                    public void onDismiss(SimpleTooltip dg) {
                        dialogShowing = false;
                        continueAfterTour();
                    }
                })
                .build()
                .show();
    }
    /**
     * Only type 2, a friend request, acts: it shows the friends fragment.
     */
    private void handleNotification(JSONObject data) {
        int type = 0;
        try {
            type = data.getInt("type");
        } catch(Exception ne) {

        }
        if(type==2) {
            refreshList();
        }
    }

    /**
     * Entries are appended to any existing screenshots, and unreadable entries are skipped. A new
     * adapter is built on every call. The empty view is made visible whatever the count.
     */
    private void populateContacts(JSONArray items) {
        for(int a = 0; a < items.length(); a++) {
            try {
                screenshots.add(new Screenshot(items.getJSONObject(a)));
            } catch(Exception e) {

            }
        }
       screenshotAdapter = new ScreenshotAdapter(MainActivity.this, screenshots);
       listView.setAdapter(screenshotAdapter);

        if(emptyView.getVisibility() != View.VISIBLE) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-enables the crop controls and hides the progress overlay.
     */
    private void resetAvatarUi() {
        avatarPickButton.setEnabled(true);
        avatarRemoveButton.setEnabled(true);
        avatarImage.setEnabled(true);
        avatarOverlay.setVisibility(View.GONE);
    }
    /**
     * Disables the controls and shows the overlay, then crops on a worker thread because decoding
     * and compressing block.
     */
    private void startAvatarUpload() {
        disableAvatarButtons();

        new Thread(new Runnable() {
            @Override
            public void run() {
                cropAvatar();
            }
        }).start();
    }
    /**
     * Fixed cache path shared by launchCameraCapture and onActivityResult.
     */
    private File getAvatarFile() {
        return new File(getCacheDir()+"/avatar.jpg");
    }
    /**
     * Queries shorter than 3 characters clear the section. Otherwise every inbox thread is matched
     * against the lowercased query. If every match vanished the old range is removed; if the id
     * lists differ all old rows are removed and all new ones inserted; equal ids send nothing.
     * Example: old ids [3, 5] and new [5] remove 2 rows and insert 1.
     */
    private void filterMessages(String query) {
        ArrayList<Integer> oldIds = filteredMessageIds;
        ArrayList<MessageThread> messages = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();

        if(query.length() >= 3) {
            try {
                for(MessageThread m : messageThreadAdapter.items) {
                    if(m.matchesSearch(query.toLowerCase())) {
                        messages.add(m);
                        ids.add(m.gid);
                    }
                }
            } catch(Exception e) {

            }
            conversations=messages;
            filteredMessageIds = ids;
        } else {
            conversations=new ArrayList<MessageThread>();
            filteredMessageIds = new ArrayList<>();
        }
        if(filteredMessageIds.size()==0 && oldIds.size() > 0){
            feedAdapter.notifyItemRangeRemovedFromSection(messagesSection, 0, oldIds.size());
        } else if(!oldIds.equals(ids)) {
            feedAdapter.notifyItemRangeRemovedFromSection(messagesSection, 0, oldIds.size());
            feedAdapter.notifyItemRangeInsertedInSection(messagesSection, 0, ids.size());
        }
        messageAdapter.refreshHeader();
    }

    /**
     * 0 shows the color grid and invert button; any other value shows the photo picker and camera
     * button.
     */
    private void selectAvatarTab(int position) {
        if(position==0) {
            avatarToggleColorButton.setBackgroundResource(R.drawable.avatar_seg_colors_selected);
            avatarToggleColorButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.selected_avatar_option, null));
            avatarTogglePhotoButton.setBackgroundResource(R.drawable.avatar_seg_photo_unselected);
            avatarTogglePhotoButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray_button, null));
            colorPanel.setVisibility(View.VISIBLE);
            cameraButton.setVisibility(View.GONE);
            avatarColorGrid.setVisibility(View.VISIBLE);
            imageHolder.setVisibility(View.GONE);
        } else {
            avatarToggleColorButton.setBackgroundResource(R.drawable.avatar_seg_colors_unselected);
            avatarToggleColorButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_gray_button, null));
            avatarTogglePhotoButton.setBackgroundResource(R.drawable.avatar_seg_photo_selected);
            avatarTogglePhotoButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.selected_avatar_option, null));
            colorPanel.setVisibility(View.GONE);
            cameraButton.setVisibility(View.VISIBLE);
            avatarColorGrid.setVisibility(View.GONE);
            imageHolder.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Same pattern as filterMessages over every page in pagesById, comparing old and new PageInfo
     * lists with equals.
     */
    private void filterPages(String query) {
        ArrayList<PageInfo> oldPages = filteredPages;
        ArrayList<PageInfo> pages = new ArrayList<>();

        if(query.length() >= 3) {
            try {
                for(PageInfo p : pagesById.values()) {
                    if(p.matchesQuery(query.toLowerCase())) {
                        pages.add(p);
                    }
                }
            } catch(Exception e) {

            }
            filteredPages = pages;
        } else {
            filteredPages = new ArrayList<>();
        }
        if(filteredPages.size()==0 && oldPages.size() > 0){
            feedAdapter.notifyItemRangeRemovedFromSection(pageSection, 0, oldPages.size());
        } else if(!oldPages.equals(pages)) {
            feedAdapter.notifyItemRangeRemovedFromSection(pageSection, 0, oldPages.size());
            feedAdapter.notifyItemRangeInsertedInSection(pageSection, 0, pages.size());
        }
        pageAdapter.updateHeaderVisibility();
    }
    /**
     * Passes the display value from unreadCount to AppStorage.updateBadgeCount.
     */
    private void applyTheme(int theme) {
        AppStorage.updateBadgeCount(MainActivity.this, theme);
    }
    private void openBlankActivity() {
        startActivity(new Intent(this, BlankActivity.class));
    }
    public static boolean isInteger(String input) {
        return isIntegerInRadix(input, 10);
    }
    /**
     * Same pattern as filterMessages over sent, accepted and received friends, in that order. A
     * null list is skipped by its catch.
     */
    private void filterPeople(String query) {
        ArrayList<Friend> oldPeople = communityItems;
        ArrayList<Friend> people = new ArrayList<>();

        if(query.length() >= 3) {
            try {
                for(Friend f : sentRequests) {
                    if(f.matchesQuery(query.toLowerCase())) {
                        people.add(f);
                    }
                }
            } catch(Exception e) {

            }
            try {
                for(Friend f : acceptedFriends) {
                    if(f.matchesQuery(query.toLowerCase())) {
                        people.add(f);
                    }
                }
            } catch(Exception e) {

            }
            try {
                for(Friend f : receivedRequests) {
                    if(f.matchesQuery(query.toLowerCase())) {
                        people.add(f);
                    }
                }
            } catch(Exception e) {

            }
            communityItems = people;
        } else {
            communityItems = new ArrayList<>();
        }
        if(communityItems.size()==0 && oldPeople.size() > 0){
            feedAdapter.notifyItemRangeRemovedFromSection(peopleSection, 0, oldPeople.size());
        } else if(!oldPeople.equals(people)) {
            feedAdapter.notifyItemRangeRemovedFromSection(peopleSection, 0, oldPeople.size());
            feedAdapter.notifyItemRangeInsertedInSection(peopleSection, 0, people.size());
        }
        peopleAdapter.refreshHeader();
    }

    /**
     * Redraws the preview circle. A swatch gives (color, backgroundColor), swapped when inverted.
     * With no swatch the profile gives (profileBGColor, profileColor), or (profileColor,
     * profileBGColor) when inverted.
     */
    private void updateAvatarBackground() {
        String bg;
        String color;
        String bgColor;
        if(selectedColorIndex >=0) {
            AvatarColors colors = avatarColorOptions.get(selectedColorIndex);
            if(!isColorInverted) {
                bg = colors.color;
                bgColor = colors.backgroundColor;
            } else {
                bg = colors.backgroundColor;
                bgColor = colors.color;
            }

        } else {
            Map profile = AccountManager.getProfile();
                bgColor = profile.get("profileBGColor").toString();
                color = profile.get("profileColor").toString();
                if(!isColorInverted) {
                    bg = bgColor;
                    bgColor = color;
                } else {
                    bg = color;
                }
        }
        avatarCircle.setBackground(AppStorage.createAvatarDrawable(bg, bgColor));
    }
    /**
     * Starts a video call with pendingCall. If a live call screen already shows this user it is
     * brought forward; a call with someone else asks first, and New Call finishes the old screen
     * and retries. Nothing happens without pendingCall.
     */
    private void startVideoCall(final int userId) {
        if(pendingCall == null) {
            return;
        }
        VideoCallActivity callActivity = CallNotifier.findVideoCallActivity();
        if(callActivity != null && !callActivity.isDestroyed() && !callActivity.isFinishing()) {
            // The call with this user is already running, just bring it up
            if(userId == callActivity.getCallProfileId()) {
                BridaNor.restartActivity(callActivity);
                return;
            }
            new AlertDialog.Builder(this, R.style.MyDialogTheme)
                    .setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_new_video_call)))
                    .setPositiveButton(AppStorage.getStringRes(this, R.string.text_new_call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The retry passes the liveness check because the old screen is now
                            // finishing.
                            Activity current = CallNotifier.findVideoCallActivity();
                            if(current != null) {
                                current.finish();
                            }
                            startVideoCall(userId);
                        }
                    })
                    .setNeutralButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
            return;
        }
        Intent intent = new Intent(this, VideoCallActivity.class);
        intent.putExtra("callParcel", pendingCall);
        intent.putExtra("callType", 1);
        startActivity(intent);
    }
    /**
     * Checks that every character is a digit in radix, allowing one leading minus. Example: "-12"
     * is true, "-" and "" are false, "1a" is false in radix 10 but true in 16. It does not check
     * that the value fits in an int.
     */
    public static boolean isIntegerInRadix(String input, int radix) {
        if (input.isEmpty()) {
            return false;
        }

        for(int i = 0; i < input.length(); i++) {
            // A leading minus sign is allowed, but not on its own
            if(i == 0 && input.charAt(i) == '-') {
                if(input.length() == 1) {
                    return false;
                } else {
                    continue;
                }
            }

            if(Character.digit(input.charAt(i), radix) < 0) return false;
        }

        return true;
    }
    /**
     * Starts a remote search for queries of 3 or more characters. It first removes the old remote
     * rows, then clears them and, when loading, inserts one spinner row in each remote section.
     * The source sent is "1" on the inbox, "2" on discovery, "0" otherwise.
     */
    private void applySearch(String query) {
        boolean oldKeyword = isSearchLoading;
        if(query.length() >= 3) {
            isSearchLoading = true;
        } else {
            isSearchLoading = false;
        }
        searchQuery = query;
        // oldKeyword is the previous loading state: a loading search had one spinner row per
        // section, otherwise the person row and all remote page rows are removed.
        if(oldKeyword || friendDetails != null) {
            feedAdapter.notifyItemRemovedFromSection(peopleRemoteSection,0);
        }
        if(oldKeyword) {
            feedAdapter.notifyItemRemovedFromSection(pageRemoteSection, 0);
        } else if(!oldKeyword && inboxThreads.size() > 0) {
            feedAdapter.notifyItemRangeRemovedFromSection(pageRemoteSection, 0, inboxThreads.size() );
        }
        friendDetails = null;
        inboxThreads.clear();
        if(isSearchLoading) {
            feedAdapter.notifyItemInsertedInSection(peopleRemoteSection, 0);
            feedAdapter.notifyItemInsertedInSection(pageRemoteSection, 0);
        }
        peopleAdapter.refreshHeader();
        pageAdapter.updateHeaderVisibility();
        if(!isSearchLoading) {
            return;
        }

        Map params = new HashMap<>();
        params.put("search", query);
        String source = "0";
        if(friendsEnabled) {
            source = "1";
        } else if(discoveryTabSelected) {
            source = "2";
        }
        params.put("source", source);
        ApiClient.ApiCallback callback = new SearchCallback(this);
        ApiClient.request("mainSearch", params, callback);
    }
    /**
     * Returns the help-screen-seen flag.
     */
    private boolean isSignedIn() {
        return AccountManager.isHelpScreenSeen();
    }
    /**
     * Returns the editor from crop mode to its default layout and frees the zoom view's image.
     */
    private void resetAvatarView() {
        cropView.setVisibility(View.GONE);
        defaultView.setVisibility(View.VISIBLE);
        cameraButton.setVisibility(View.VISIBLE);
        avatarLabelView.setVisibility(View.VISIBLE);
        gridOverlay.setVisibility(View.GONE);
        avatarCard.setVisibility(View.GONE);
        imageHolder.setAlpha(1);
        avatarImage.recycle();
        avatarImage.invalidate();
        System.gc();
    }

    private ImageAlbumAdapter listAdapter;

    private TextView alertIcon;

    private TourDialog tourDialog;
    private boolean tourShowing;

    /**
     * Renders alertPayload into the two banners. The dat banner shows one title or "You have N
     * alerts". The app banner does the same using getNotificationText, is blue when numFriend is
     * non-zero and red otherwise, and its logo depends on numSS. The outer holder fades in when
     * either banner shows; this method does not hide it.
     */
    private void updateAlertBanners() {
        // early exit/fail safe check

        if (alertPayload == null) {
            return;
        }

        // dat alerts section

        if (alertPayload.containsKey("datMessages")) {
            JSONArray datMessages = (JSONArray) alertPayload.get("datMessages");

            if (datMessages == null || datMessages.length() == 0) {
                mainGlobalDatMessageView.setVisibility(View.GONE);
            } else {
                mainGlobalDatMessageView.setVisibility(View.VISIBLE);

                if (datMessages.length() == 1) {
                    try {
                        JSONObject messageInfo = datMessages.getJSONObject(0);
                        alertTitleButton.setText(messageInfo.getString("title"));
                        alertIconButton.setText("\uf205");
                    } catch (Exception ex) { }
                } else {
                    alertTitleButton.setText("You have " + datMessages.length() + " alerts");
                    alertIconButton.setText("\uf236");
                }
            }

        } else {
            mainGlobalDatMessageView.setVisibility(View.GONE);
        }

        // app alerts section

        int friendRequests = (alertPayload.containsKey("numFriend") ? (Integer) alertPayload.get("numFriend") : 0);
        int savedSearches = (alertPayload.containsKey("numSS") ? (Integer) alertPayload.get("numSS") : 0);

        if (alertPayload.containsKey("appMessages")) {
            JSONArray appMessages = (JSONArray) alertPayload.get("appMessages");

            if (appMessages == null || appMessages.length() == 0) {
                appAlertsContainer.setVisibility(View.GONE);
            } else {
                appAlertsContainer.setVisibility(View.VISIBLE);

                boolean noFriendRequests = (friendRequests == 0);
                boolean noSavedSearches = (savedSearches == 0);

                if (appMessages.length() == 1) {
                    try {
                        JSONObject messageInfo = appMessages.getJSONObject(0);
                        appAlertTitleButton.setText(getNotificationText(messageInfo));
                        appAlertIconButton.setText("\uf205");
                    } catch (Exception ex) { }
                } else {
                    appAlertTitleButton.setText("You have " + appMessages.length() + " alerts");
                    appAlertIconButton.setText("\uf236");
                }

                // Tag 0 is set only for the friend-request color scheme.
                if (!noFriendRequests) {
                    appAlertsContainer.setTag(0);
                    appAlertsContainer.setBackgroundColor(Color.argb(255, 214, 245, 255));
                    alertsAccentBar.setBackgroundColor(Color.argb(255, 58, 205, 255));
                    appMessageLogo.setTextColor(Color.argb(255, 51, 204, 255));
                    if (noSavedSearches) {
                        appMessageLogo.setText("\uf226");
                    } else {
                        appMessageLogo.setText("\uf06a");
                    }
                } else {
                    // Background: #FFE0E0, Accent: #FF6B6A, Icon: #FF6666

                    appAlertsContainer.setBackgroundColor(Color.argb(255, 255, 224, 224));
                    alertsAccentBar.setBackgroundColor(Color.argb(255, 255, 107, 106));
                    appMessageLogo.setText("\uf071");
                    appMessageLogo.setTextColor(Color.argb(255, 255, 102, 102));
                }

                // Title and icon take the logo's color by default, with gray for disabled and a
                // light gray for pressed.
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                };

                int[] colors = new int[]{
                        ResourcesCompat.getColor(getResources(), R.color.lightGray, null),
                        Color.parseColor("#D3D3D3"),
                        appMessageLogo.getCurrentTextColor()
                };

                ColorStateList myList = new ColorStateList(states, colors);

                this.appAlertTitleButton.setTextColor(myList);
                this.appAlertIconButton.setTextColor(myList);
            }
        } else {
            appAlertsContainer.setVisibility(View.GONE);
        }

        if (appAlertsContainer.getVisibility() == View.VISIBLE || mainGlobalDatMessageView.getVisibility() == View.VISIBLE) {
            alertsContainer.setVisibility(View.VISIBLE);
            AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setDuration(200);
            alertsContainer.startAnimation(fadeAnimation);
        }
    }

    /**
     * Leaves search mode in the toolbar: shows title and avatar card, hides the search field, and
     * shows the right-hand buttons of the active tab. The notification badge reappears only when
     * there are notifications.
     */
    private void updateToolbarButtons() {
        if (this.notificationBadge != null) {
            if (this.notificationCount > 0) {
                this.notificationBadge.setVisibility(View.VISIBLE);
            }
        }

        this.searchIconButton.setVisibility(View.INVISIBLE);
        this.toolbarCard.setVisibility(View.VISIBLE);
        this.titleText.setVisibility(View.VISIBLE);
        this.rootLayout.setVisibility(View.GONE);
        this.actionButton.setVisibility(View.VISIBLE);

        if (this.friendsEnabled) {
            this.backButton.setVisibility(View.VISIBLE);
            this.createPageButton.setVisibility(View.GONE);
            this.addFriendButton.setVisibility(View.GONE);
            this.composeIconButton.setVisibility(View.VISIBLE);
        } else if (this.discoveryTabSelected) {
            this.backButton.setVisibility(View.GONE);
            this.createPageButton.setVisibility(View.VISIBLE);
            this.addFriendButton.setVisibility(View.GONE);
            this.composeIconButton.setVisibility(View.GONE);
        } else if (this.contactsSelected) {
            this.backButton.setVisibility(View.GONE);
            this.createPageButton.setVisibility(View.GONE);
            this.addFriendButton.setVisibility(View.VISIBLE);
            this.composeIconButton.setVisibility(View.GONE);
        }
    }

    /**
     * For a user who has not seen help yet, marks it seen and starts the tour; otherwise returns.
     */
    private void refreshHome() {
        if (this.isSignedIn()) {
            return;
        }

        setOnboardingComplete();
        hideHelpAndLockDrawer();
    }

    /**
     * The inbox searches threads, people and the server; discovery searches pages and the server.
     * The contacts tab is handled by the query listener before this point.
     */
    private void applySearchFilter(String query) {
        query = query.trim();

        if (this.friendsEnabled) {
            filterMessages(query);
            filterPeople(query);
            applySearch(query);
        } else if (discoveryTabSelected) {
            filterPages(query);
            applySearch(query);
        }
    }

    /**
     * Refreshes the upgrade label and avatar, hides the keyboard, and opens the drawer's main
     * menu.
     */
    private void refreshNavHeader() {
        updateUpgradeButton();
        hideSearchKeyboard();
        setProfileImageDefault(R.id.navMenuProfileImage);

        showMainMenu();
    }

    /**
     * Re-enables the back button that updateOverlay disabled.
     */
    private void hideSearchOverlay() {
        this.backButton.setEnabled(true);
        this.overlayLayout.setVisibility(View.GONE);
    }

    /**
     * Keep returns to the menu without saving the color; Use Color saves it first.
     */
    private void showAvatarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        builder.setTitle(AppStorage.getStringRes(this, R.string.text_avatar_change));

        String message = AppStorage.getStringRes(this, R.string.text_avatar_discard_photo);

        builder.setMessage(AppStorage.createColoredText(this, message));

        builder.setNeutralButton(AppStorage.getStringRes(this, R.string.text_avatar_photo_keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                animateMenuOpen();
            }
        });

        builder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_avatar_use_color), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveProfileColors();
                animateMenuOpen();
            }
        });

        builder.show();
    }

    private void showMissedCallDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.text_missed_call)))
                .setPositiveButton(AppStorage.getStringRes(this, R.string.text_ignore), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })

                .setNeutralButton(AppStorage.getStringRes(this, R.string.call_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // pendingCall may have been replaced or cleared by a later intent while
                        // the dialog was open.
                        if (pendingCall == null) { return; }

                        int pid = pendingCall.getCallUid();
                        startVideoCall(pid);
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Asks for media permission and loads albums, then opens EditProfileActivity with a slide
     * transition.
     */
    private void openEditProfile() {
        this.requestMediaPermission();
        this.loadAlbums();

        Intent editProfileActivity = new Intent(getApplicationContext(), EditProfileActivity.class);
        editProfileActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityForResult(editProfileActivity, 457);

        overridePendingTransition(R.anim.slide_in, R.anim.slide_out_down);
    }

    /**
     * Shows the recovery reminder only when no other onboarding screen is up: terms, privacy view,
     * tour and help tooltip all block it. It also needs isAccountReady false and help seen. When
     * blocked, passwordPromptPending stays set for continueAfterTour; showing it saves the
     * reminder time, which restarts the 14-day wait.
     */
    private void showPasswordRecoveryPrompt() {
        View termsPromptView = findViewById(R.id.termsPrompt);

        if (termsPromptView.getVisibility() == View.VISIBLE) {
            return;
        }

        View privacyView = findViewById(R.id.privacyView);

        if (privacyView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (this.tourShowing) {
            return;
        }

        if (this.dialogShowing) {
            return;
        }

        if (!this.isAccountReady()) {
            if (this.isSignedIn()) {
                if (AccountManager.isHelpScreenSeen()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                    builder.setTitle(AppStorage.getStringRes(this, R.string.nav_menu_password_recovery));

                    String materialInstructions = AppStorage.getStringRes(this, R.string.message_password_recovery_reminder);
                    builder.setMessage(AppStorage.createColoredText(this, materialInstructions));

                    builder.setNegativeButton(AppStorage.getStringRes(this, R.string.no_thanks), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    builder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_recovery_add), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openPasswordRecovery();
                        }
                    });

                    builder.show();

                    passwordPromptPending = false;
                    AccountManager.saveRecoveryTime();
                }
            }
        }
    }

    /**
     * Advances onboarding after each step: nothing while terms are shown; when isAccountReady,
     * hideDrawerShade fades the privacy view in; otherwise, before help is seen, refreshHome
     * starts the tour, and after it a pending recovery prompt is shown.
     */
    private void continueAfterTour() {
        View termsPromptView = findViewById(R.id.termsPrompt);

        if (termsPromptView.getVisibility() == View.VISIBLE) {
            return;
        }

        if (this.isAccountReady()) {
            hideDrawerShade();
        } else {
            if (!this.isSignedIn()) {
                refreshHome();
            } else {
                if (!AccountManager.isHelpScreenSeen()) {
                    showHelpDialog();
                    AccountManager.setHelpScreenSeen(true);
                } else {
                    if (this.passwordPromptPending) {
                        showPasswordRecoveryPrompt();
                    }
                }
            }
        }
    }

    /**
     * Switches the toolbar into search mode for the active tab: sets the hint, clears the result
     * lists that tab does not use, hides title and action buttons, focuses the field and shows the
     * keyboard.
     */
    private void enterSearchMode() {
        String queryValue = searchView.getQuery().toString();

        if (this.friendsEnabled) {
            setSearchHint(R.string.text_search_inbox);

            if (!keepSearchResults) {
                this.filteredPages = new ArrayList<>();
                this.inboxThreads = new ArrayList<>();
            }
        } else if (this.discoveryTabSelected) {
            setSearchHint(R.string.text_search_discovery);

            this.friendDetails = null;
            this.communityItems = new ArrayList<>();
            this.conversations = new ArrayList<>();
        } else if (this.contactsSelected) {
            setSearchHint(R.string.text_search_friends);
        }

        this.feedAdapter.notifyDataSetChanged();

        // Clearing a query with submit fires onQueryTextChange, which updates the overlay and
        // schedules an empty filter; with no query the overlay is updated directly.
        if (queryValue.length() > 0 && !contactsSelected) {
            searchView.setQuery("", true);
        } else {
            this.updateOverlay();
        }

        this.searchIconButton.setVisibility(View.VISIBLE);
        this.searchIconButton.setText("\uf112");

        if (this.notificationBadge != null) {
            this.notificationBadge.setVisibility(View.INVISIBLE);
        }

        this.toolbarCard.setVisibility(View.GONE);
        this.titleText.setVisibility(View.GONE);
        this.rootLayout.setVisibility(View.VISIBLE);
        searchView.requestFocus();
        this.actionButton.setVisibility(View.GONE);
        this.createPageButton.setVisibility(View.GONE);
        this.backButton.setVisibility(View.GONE);
        this.addFriendButton.setVisibility(View.GONE);
        this.composeIconButton.setVisibility(View.GONE);
        this.updateOverlay();
        AppStorage.showKeyboard(this);
    }

    /**
     * Builds the tour in order: settings, search, the tab's right-hand button, inbox, social
     * network, camera, contacts. The search and button texts depend on the active tab. The remove
     * calls act on steps not in the list, so only the add calls shape it.
     */
    private void showTour() {
        View view1 = findViewById(R.id.bridaNorToolbarLeftCardView);
        View view2 = findViewById(R.id.bridaNorToolbarSearchButton);
        View view3 = findViewById(R.id.bridaNorToolbarRightButton);
        View view4 = findViewById(R.id.bottomBarSocialNetworkLinearLayout);
        View view5 = findViewById(R.id.socialNetworkCreatePageButton);
        View view6 = findViewById(R.id.bottomToolbarCamera);
        View view7 = findViewById(R.id.bottomToolbarContactsIcon);
        View view8 = findViewById(R.id.bottomToolbarInbox);
        View view9 = findViewById(R.id.toolBarAddFriendButton);

        String searchDesc = "";
        String rightBtnDesc = "";

        ArrayList<tour.TourStep> list = new ArrayList<>();

        if (this.friendsEnabled) {
            searchDesc = "Search \nFind people and pages";
            rightBtnDesc = "Compose \nStart a new direct message.";
        } else if (this.discoveryTabSelected) {
            searchDesc = "Search \nFind communities to join. Pages must be set as publicly searchable to find them here. If you are unable to find a specific page, you will need to be invited by it’s owner or one of it’s members ";
            rightBtnDesc = "Create Page \nCreate your own community";
        } else if (this.contactsSelected) {
            searchDesc = "Search \nFilter your friends list to quickly find a contact";
            rightBtnDesc = "Add Friend \nAdd a friend by username, phone number, or email. The user must have their profile set to allow people to find or add them as a friend.";
        }

        tour.TourStep view1Target = new tour.TourStep(view1, "Settings \n Access BridaNor settings, edit you profile, and upgrade to BridaNor Pro");
        tour.TourStep view2Target = new tour.TourStep(view8, "Inbox \n View your direct messages");
        tour.TourStep view3Target = new tour.TourStep(view2, searchDesc);
        tour.TourStep view4Target = new tour.TourStep(view3, rightBtnDesc);

        tour.TourStep view5Target = new tour.TourStep(view4, "Social Network+ \n Discover new communities to follow. Manage or administer pages you belong to. Create your own communities.");
        tour.TourStep view6Target = new tour.TourStep(view5, rightBtnDesc);
        tour.TourStep view7Target = new tour.TourStep(view6, "Camera \n Create encrypted covered images or videos to send to friends. Or even save them to your camera roll to open later.");
        tour.TourStep view8Target = new tour.TourStep(view7, "Contacts List \n View and manage your friends list. Add new friends.");
        tour.TourStep view9Target = new tour.TourStep(view9, rightBtnDesc);

        list.add(view1Target);
        list.add(view3Target);

        if (this.friendsEnabled == true) {
            list.add(view4Target);
            list.remove(view6Target);
            list.remove(view9Target);
        } else if (this.discoveryTabSelected == true) {
            list.remove(view4Target);
            list.add(view6Target);
            list.remove(view9Target);
        } else if (this.contactsSelected == true) {
            list.remove(view4Target);
            list.remove(view6Target);
            list.add(view9Target);
        }

        list.add(view2Target);
        list.add(view5Target);
        list.add(view7Target);
        list.add(view8Target);

        tourShowing = true;

        tourDialog = new TourDialog(this, list)
                .setBackgroundColorRes(R.color.transparentColor)
                .setTextColorRes(android.R.color.white)
                .setTitleColorRes(android.R.color.white)
                .setDescriptionColorRes(android.R.color.white);

        tourDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Dismiss and cancel both clear tourShowing and continue onboarding.
                tourShowing = false;
                continueAfterTour();
            }
        });

        tourDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tourShowing = false;
                continueAfterTour();
            }
        });

        tourDialog.show();
    }

    /**
     * Highlights the contacts tab and dims the other two.
     */
    private void updateTabSelection() {
        inboxIcon.setTextColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected_button));
        inboxBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected));
        inboxBorder.setVisibility(View.INVISIBLE);

        discoverTabText.setTextColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected_button));
        discoverTabIndicator.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_unselected));
        discoverTabIndicator.setVisibility(View.INVISIBLE);

        contactsIcon.setTextColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected_button));
        contactsBorder.setBackgroundColor(AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected));
        contactsBorder.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the notification list screen.
     */
    private void openNotifications() {
        Intent notificationsActivity = new Intent(this, NotificationActivity.class);
        startActivity(notificationsActivity);
    }

    /**
     * MessageCountsCallback fills alertPayload and redraws the banners.
     */
    private void requestSystemMessages() {
        ApiClient.request("getSystemMessages", null, new MessageCountsCallback(this));
    }

    /**
     * Waits one second on a new thread, then runs PageHelper.checkPageWithDefaults off the main
     * thread; errors are ignored.
     */
    private void scheduleDelayedRefresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    PageHelper.checkPageWithDefaults();
                } catch (Exception ex) { }
            }
        }).start();
    }

    /**
     * Only when isAccountReady: binds the privacy view, fades it in over 200 ms and locks the
     * drawer closed until Continue unlocks it.
     */
    private void hideDrawerShade() {
        if (!this.isAccountReady()) {
            return;
        }

        this.setupPrivacyView();

        this.drawerShade.setAlpha(1.0f);

        AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeAnimation.setDuration(200);

        final View drawerShadeFinal = this.drawerShade;

        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                drawerShadeFinal.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animation animation) {
                drawerShadeFinal.setAlpha(1.0f);
            }
        });

        this.drawerShade.startAnimation(fadeAnimation);
        this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Loads media buckets into the album list with white text; albumListView must be bound.
     */
    private void loadAlbums() {
        this.albums = AppStorage.queryBucketsScoped(false);
        this.listAdapter = new ImageAlbumAdapter(this, this.albums);
        this.listAdapter.setTextColor(Color.WHITE);
        this.albumListView.setAdapter(this.listAdapter);
    }

    /**
     * Reloads the friend lists from the server.
     */
    private void reloadCurrentFragment() {
        fetchFriends();
    }

    /**
     * Clears the friends filter, hides the overlay, restores the toolbar and empties the query
     * without submitting.
     */
    private void clearSearchFilter() {
        FriendsNewFragment friendsFragment = (FriendsNewFragment) getFriendsFragment();
        if (friendsFragment != null) {
            friendsFragment.filterAll("");
        }

        hideSearchOverlay();
        updateToolbarButtons();
        searchView.setQuery("", false);
    }

    /**
     * Hides, rather than removes, the friends fragment in its own transaction; an already hidden
     * fragment needs no commit.
     */
    private void removeCurrentFragment() {
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment _m = getFriendsFragment();

        if (_m != null) {
            if (_m.isHidden() == false) {
                fragmentTransaction.hide(_m);
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Copies currentTab into discoverBadgeCount and returns it for the bottom bar.
     */
    private int syncTabCount() {
        int x = currentTab;
        this.discoverBadgeCount = x;
        return x;
    }

    /**
     * From API level TIRAMISU on, READ_MEDIA_IMAGES is requested; earlier levels use
     * READ_EXTERNAL_STORAGE. 0 is PERMISSION_GRANTED, so any other value triggers the request.
     */
    private void requestMediaPermission() {
        String readPerm = "android.permission.READ_MEDIA_IMAGES";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            readPerm = "android.permission.READ_EXTERNAL_STORAGE";
        }

        int _num = ContextCompat.checkSelfPermission(this, readPerm);
        if (_num != 0) {
            String[] listArray = new String[1];
            listArray[0] = readPerm;
            ActivityCompat.requestPermissions(this, listArray, PERMISSION_REQUEST_CODE);
        }
    }

    private void openPasswordRecovery() {
        openSettings("password");
    }

    /**
     * Blocks further crop input while the upload runs.
     */
    private void disableAvatarButtons() {
        this.avatarImage.setEnabled(false);
        this.avatarPickButton.setEnabled(false);
        this.avatarRemoveButton.setEnabled(false);
        this.avatarOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Grows the expanded banner to fit the loaded page. The scroll view gets the WebView's height
     * capped at 550 px, and the container animates to that plus 8 dp, plus 28 dp when the hint
     * button shows, plus 1 px. Example at density 2: a 300 px page gives 300 + 16 + 56 + 1 = 373
     * px.
     */
    private void animateExpandView() {
        this.systemMessageWebView.setBackgroundColor(Color.TRANSPARENT);
        this.systemMessageWebView.requestLayout();

        final int finalHeight = Math.min(550, (int) ((float) this.systemMessageWebView.getHeight()));

        String tagValue = "1";
        boolean isWebViewVisible = expandHintButton.getTag().equals(tagValue);

        ViewGroup.LayoutParams layoutParams = this.scrollView.getLayoutParams();
        layoutParams.height = finalHeight;

        this.scrollView.requestLayout();

        int startHeight = this.expandContainer.getLayoutParams().height;
        float spaceHeight = isWebViewVisible ? BridaNor.dpToPx(28.0f) : 0.0f;
        float divider = BridaNor.dpToPx(8.0f);
        int endHeight = (int) (finalHeight + divider + spaceHeight + 1.0f);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                progressBar.setAlpha(1.0f - interpolatedTime);
                ViewGroup.LayoutParams layoutParams = expandContainer.getLayoutParams();

                // Linear step: halfway from 100 to 373 gives floor(236.5) = 236.
                layoutParams.height = (int) Math.floor(startHeight + (endHeight - startHeight) * interpolatedTime);

                // The last frame sets the exact end height in case rounding fell short.
                if (interpolatedTime == 1.0f) {
                    expandContainer.getLayoutParams().height = endHeight;
                }

                expandContainer.requestLayout();
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After growing, the spinner is removed and the content, plus the button when
                // tagged "1", fade in over 115 ms.
                progressBar.setAlpha(1.0f);
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(115);
                scrollView.startAnimation(animation1);
                if (isWebViewVisible) {
                    expandHintButton.setVisibility(View.VISIBLE);
                    AlphaAnimation animation2 = new AlphaAnimation(0, 1);
                    animation2.setDuration(animation1.getDuration());
                    expandHintButton.startAnimation(animation2);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        a.setDuration(250);
        this.expandContainer.startAnimation(a);
    }

    /**
     * Shows the friends fragment when it is hidden.
     */
    private void hideCurrentFragment() {
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment _m = getFriendsFragment();

        if (_m != null) {
            if (_m.isHidden() == true) {
                fragmentTransaction.show(_m);
                fragmentTransaction.commit();
            }
        }
    }

    private TextView headerTextView;
    private View topView;
    private TextView primaryTextView;
    private TextView secondaryTextView;
    public boolean active;

    /**
     * Binds the privacy choice screen. Continue reads the choice from its tag set by selectToggle,
     * marks the prompt unseen, sends type "1" and the value to invisible, fades the screen out,
     * unlocks the drawer (lock mode 0 is LOCK_MODE_UNLOCKED) and restarts the session.
     */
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
                        drawerShade.setAlpha(1.0f);
                        drawerLayout.setDrawerLockMode(0);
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

    /**
     * Empties the dat messages, collapsing an expanded message first; the banners redraw after the
     * collapse ends, or at once when nothing is expanded.
     */
    private void clearDatMessagesAndHide() {
        if (alertPayload == null) alertPayload = new HashMap<>();
        alertPayload.put("datMessages", new JSONArray());
        if (expandContainer != null && expandContainer.getVisibility() == View.VISIBLE) {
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
     * Only a single app message acts, through handleNotification.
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

    /**
     * Inflates the screenshot list once into the root content, or into the drawer's first child
     * when the root is a DrawerLayout. It starts hidden; populateContacts shows it.
     */
    private void setupScreenshotOverlay() {
        if (this.emptyView == null) {
            this.screenshots = new ArrayList<Screenshot>();
            final ViewGroup content = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
            final ViewGroup container;
            if( content.getClass().equals(DrawerLayout.class) ) {
                container = (ViewGroup) content.getChildAt(0);
            }
            else {
                container = content;
            }

            emptyView = getLayoutInflater().inflate(R.layout.main_screenshot, container, false);
            container.addView(emptyView);

            this.screenshotDismiss = (Button) emptyView.findViewById(R.id.mainScreenshotDismiss);
            this.listView = (ListView) emptyView.findViewById(R.id.mainScreenshotList);
            TextView title = (TextView) emptyView.findViewById(R.id.mainScreenshotTitle);

            title.setTypeface(BridaNor.getGlyphFont());

            screenshotDismiss.setTypeface(BridaNor.getGlyphFont());
            screenshotDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismiss clears the list, cancels the screenshot notification and fades the
                    // overlay out.
                    screenshots.clear();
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

            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Only with exactly one dat message: sends markDatMessage with its id, 0 when unreadable, and
     * clears the banner.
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
            clearDatMessagesAndHide();
        }
    }

    /**
     * Cancels the notification posted with tag "screenshot" and id 0.
     */
    private void cancelScreenshotNotification() {
        NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            nManager.cancel("screenshot", 0);
        }
        catch (Exception e) { }
    }

    /**
     * Toggles a single dat message: collapses it when expanded, otherwise expands it and loads its
     * content.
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
    private ViewPager2 socialViewPager;
    /**
     * Builds the three-tab social pager: Following, Discover, My Pages. Swiping is off, so only
     * the tabs change pages. Each tab has a custom view with a title and a badge, and the listener
     * colors the selected title. Until the discover help is seen the pager starts on Discover.
     */
    private void setupSocialNetworkTabs() {
        socialContainer = (RelativeLayout) findViewById(R.id.socialNetworkRootRelativeLayout);
        socialViewPager = findViewById(R.id.socialNetworkViewPager);
        tabLayout = (TabLayout)findViewById(R.id.socialNetworkTabLayout);

        final String[] tabTitles = new String[]{
                AppStorage.getStringRes(this, R.string.text_following),
                AppStorage.getStringRes(this, R.string.text_discover),
                AppStorage.getStringRes(this, R.string.text_my_pages)};

        pagerAdapter = new SocialPagerAdapter(this, pageLists);
        pagerAdapter.mainActivity = MainActivity.this;
        socialViewPager.setUserInputEnabled(false);
        socialViewPager.setAdapter(pagerAdapter);

        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, socialViewPager,
                new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(TabLayout.Tab tab, int position) {
                        tab.setText(tabTitles[position]);
                    }
                });
        tabLayoutMediator.attach();

        // Dark mode background for the tab strip
        StateListDrawable bg = new StateListDrawable();
        // Only dark mode sets a background; light mode keeps the layout's.
        if (AppStorage.isDarkMode(getBaseContext())) {
            bg.addState(new int[]{-android.R.attr.strokeColor}, new ColorDrawable(getResources().getColor(R.color.top_bar_header_bg)));
            tabLayout.setBackground(bg);
        }

        followingTab = tabLayout.getTabAt(0);
        // Tab badges start at currentTab and myPagesBadgeCount; setFriendTabCount and
        // setNotificationTabCount update them later.
        followingTab.setCustomView(createTabView(tabTitles[0], currentTab));
        setTabTextColor(0, AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected_button));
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
                setTabTextColor(tab.getPosition(), AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected_button));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setTabTextColor(tab.getPosition(), AppStorage.getColorRes(getBaseContext(), R.color.tab_unselected_color));
            }
        });

        if (!AccountManager.isSocialNetworkHelpDiscoverSeen()) {
            socialViewPager.setCurrentItem(1, false);
        }
    }

    /**
     * setQuery with submit fires the text listener, whose debounced empty filter then clears the
     * sections; setIconified(true) collapses the field.
     */
    private void clearSearch() {
        searchView.setQuery("", true);
        searchView.setIconified(true);
        this.clearSearchFilter();
    }

    /**
     * Shows the pull spinner, posted so it draws after layout, only when asked and not already
     * refreshing; requestMessages runs in either case.
     */
    private void refreshFeed(final boolean prepareNetwork) {
        if (!swipeRefresh.isRefreshing() && prepareNetwork) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
        requestMessages();
    }
    /**
     * Sends muteMessage type "0" with the length in minutes, 0 for the manual option, and sets
     * isMuted true once the server confirms; gid 0 is ignored.
     */
    private void muteGroup(int time, MessageThread group) {
        final int gid = group.gid;
        if (gid == 0) {
            return;
        }

        final Map<String, String> billing = new HashMap<String, String>();
        billing.put("groupId", "" + gid);
        billing.put("type", "0");
        billing.put("time", "" + time);
        ApiClient.request("muteMessage", billing, new FlagCallback(group, true));
    }
    /**
     * Inflates the tab view without a parent; the badge stays hidden for 0 or less.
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

    /**
     * Empties every search result list and redraws the whole search list.
     */
    private void resetThreadLists(){
        inboxThreads = new ArrayList<PageInfo>();
        filteredPages = new ArrayList<PageInfo>();
        friendDetails = null;
        communityItems = new ArrayList<Friend>();
        conversations = new ArrayList<MessageThread>();
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the terms prompt until accepted. Agree hides it, records acceptance locally, continues
     * onboarding and sends terms; Cancel forces a logout.
     */
    private void setupTermsPrompt() {
        this.termsPrompt = (RelativeLayout) this.findViewById(R.id.termsPrompt);
        if(AccountManager.isTosSeen()) return;

        termsPrompt.setVisibility(View.VISIBLE);
        final Button termsAgree = (Button) this.findViewById(R.id.termsAgree);
        final Button termsCancel = (Button) this.findViewById(R.id.termsCancel);

        TextView lblInfo = (TextView) findViewById(R.id.termsPromptTextView);
        lblInfo.setMovementMethod(LinkMovementMethod.getInstance());

        termsAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                termsPrompt.setVisibility(View.GONE);
                AccountManager.setTosSeen(true);
                continueAfterTour();
                // The flag is saved locally before the request is sent. Cancel logs out and opens
                // the login screen.
                ApiClient.send("terms", null);
            }
        });
        termsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AccountManager.forceLogout();
            }
        });
    }
    /**
     * Sets up the inbox list: messageThreadAdapter starts on an empty list with stable ids enabled
     * before attaching, and pull to refresh calls requestMessages.
     */
    private void setupThreadRecycler() {
        recyclerView = (RecyclerView) findViewById(R.id.threadRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        messageThreads = new ArrayList<>();
        messageThreadAdapter = new MessageThreadAdapter(this.getApplicationContext(), messageThreads);
        messageThreadAdapter.setRecyclerView(recyclerView);
        messageThreadAdapter.setActivity(this);

        messageThreadAdapter.setHasStableIds(true);

        recyclerView.setAdapter(messageThreadAdapter);
        DividerDecoration itemDecoration = new DividerDecoration(recyclerView.getContext(), R.drawable.recycler_divider);
        recyclerView.addItemDecoration(itemDecoration);

        swipeRefresh = (SwipeRefreshLayout)this.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestMessages();
            }
        });
    }

    /**
     * Finishes every started activity except this one, splash screens and main screens, walking
     * from last to first.
     */
    private void finishOtherActivities() {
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
     * Returns the privacy-prompt-seen flag.
     */
    private boolean isAccountReady() {
        return AccountManager.isPrivacyPromptSeen();
    }

    /**
     * Fills friendGroupIds and appends friends, sent and received requests. The two try blocks are
     * separate: a bad friendGroupId leaves the map empty while the lists still load, but within
     * the lists block a failure stops the remaining lists. The three lists must already exist.
     */
    private void loadFriendData(final JSONObject friendData) {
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

        try {
            final JSONArray accepted = friendData.getJSONArray("friends");
            for (int i = 0; i < accepted.length(); i++) {
                final Friend item = new Friend(accepted.getJSONObject(i));
                this.acceptedFriends.add(item);
            }

            final JSONArray sent = friendData.getJSONArray("sent");
            for (int i = 0; i < sent.length(); i++) {
                final Friend f = new Friend(sent.getJSONObject(i));
                this.sentRequests.add(f);
            }

            final JSONArray received = friendData.getJSONArray("received");
            for (int i = 0; i < received.length(); i++) {
                final Friend f = new Friend(received.getJSONObject(i));
                this.receivedRequests.add(f);
            }
        }
        catch (final Exception e) {
        }
    }

    /**
     * Closes the page info panel, the profile panel, the tour and the screenshot list, whichever
     * are open.
     */
    private void dismissOverlays() {
        if (this.pageInfoView.getVisibility() == View.VISIBLE)  this.pageInfoView.setVisibility(View.GONE);
        if (this.pageProfileView != null && this.pageProfileView.getVisibility() == View.VISIBLE) this.pageProfileView.hideProfile();
        if (tourDialog != null && MainActivity.this.tourShowing) {
            tourDialog.hide();
            tourShowing = false;
        }
        if (emptyView != null && emptyView.getVisibility() == View.VISIBLE) {
            try {
                screenshotDismiss.callOnClick();
            }
            catch (Exception e) { }
        }
    }

    /**
     * Reverse of showProNavAnimation: fades the Pro panel and close button out and the profile in
     * over 200 ms, then hides the panel and button with their alpha reset to 1.
     */
    private void animateNavMenuOut() {
        this.navProContainer = findViewById(R.id.navMenuProContainerView);
        navProfileView = findViewById(R.id.navMenuProfile);
        navProfileView.setAlpha(0.0f);
        navProfileView.setVisibility(View.VISIBLE);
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
                MainActivity.this.navProContainer.setAlpha(1.0f);
                MainActivity.this.navMenuButton.setVisibility(View.INVISIBLE);
                MainActivity.this.navMenuButton.setAlpha(1.0f);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });
        navProContainer.startAnimation(a);
    }

    /**
     * Expands the banner to 50 dp with a spinner, then applySystemMessage styles the button and
     * requests the HTML. The hint button stays hidden until animateExpandView shows it.
     */
    private void showPendingDat(final JSONObject pending) {
        expandContainer.getLayoutParams().height = 0;
        expandContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setAlpha(1.0f);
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
                applySystemMessage(pending);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }
        });
        expandContainer.startAnimation(ra);

        expandHintButton.setVisibility(View.GONE);
    }

    /**
     * Opens MessageActivity with no extras.
     */
    private void openMessages() {
        startActivity(new Intent(this.getApplicationContext(), MessageActivity.class));
    }
}
