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

import i1.t_2;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import l1.g_2;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.ContentStreamSource;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.ImageAlbum;
import net.bridanor.bridanor.ImageAlbumAdapter;
import net.bridanor.bridanor.ItemDivider;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.MessageThreadAdapter;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.PageInfoView;
import net.bridanor.bridanor.PageProfileView;
import net.bridanor.bridanor.ProView;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.Screenshot;
import net.bridanor.bridanor.ScreenshotAdapter;
import net.bridanor.bridanor.SessionPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import app.discover.DataListener;
import app.discover.PageLists;
import app.discover.PageSelectListener;
import app.discover.SocialPagerAdapter;

import base.BaseActivity;

import widgets.ViewController;

public class MainActivity extends BaseActivity implements PageSelectListener, DataListener {

    private static String messagesSection = "messages";
    private static String peopleSection = "people";
    private static String pageSection = "page";
    private static String pageRemoteSection = "pageRemote";
    private static String peopleRemoteSection = "peopleRemote";

    static int pageRequestCode = 425;
    private static int PERMISSION_REQUEST_CODE = 346;

    static int avatarRequestCode = 82;
    static boolean keepSearchResults = false;
    private AppCompatTextView notificationBadge;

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
    private JSONObject promoData = null;



    private Button upgradeButton;
    private View editAvatarNoAccessView;

    private MessagesSection messageAdapter;
    private PeopleSection peopleAdapter;
    private PageSection pageAdapter;
    private PageRemoteSection pageRemoteAdapter;
    private PeopleRemoteSection personSection;
    private FeedSection feedAdapter;


    public Boolean loading = false;
    private Timer refreshTimer;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    int currentTab = 0;
    int myPagesBadgeCount = 0;
    int discoverBadgeCount = 0;



    private MessagesCallback avatarTask = null;
    private String avatarPath;
    private Bitmap avatarBitmap;

    private TabLayout tabLayout;
    private TabLayout.Tab myPagesTab;
    private TabLayout.Tab discoverTab;
    private TabLayout.Tab followingTab;

    int backPressCount = 0;

    private boolean menuOpen;
    private boolean termsPromptVisible;

    private View recentsTab;
    private View contactsTab;
    private View recentsTabIndicator;
    private View contactsTabIndicator;

    private RecyclerView peopleRecyclerView;


    private DrawerLayout drawerLayout;
    private int drawerWidth = 0;
    private RecyclerView navOptionsRecyclerView;
    private LinearLayoutManager navOptionsLayoutManager;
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
    public boolean friendsLoaded = false;
    public boolean pagesLoaded = false;
    private View inboxTab;
    private SubsamplingScaleImageView avatarImage;

    private View bottomView;

    private View emptyView;
    private ListView listView;

    private Map<String, Object> alertPayload = new HashMap<>();
    private String tag = "MainActivity";

    private Map<String, String> pendingParams = new HashMap<>();

    private RelativeLayout socialMediaContainer;

    private ViewPager2 socialMediaTabPager;
    private SocialPagerAdapter pagerAdapter;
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
    private ImageAlbum selectedAlbum;
    private ScreenshotAdapter contactAdapter;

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
    private ArrayList<MessageThread> conversations = new ArrayList<>();
    private MessageThreadAdapter conversationAvatars;

    private int pendingCount = 0;

    private ArrayList<Screenshot> contacts;
    private ArrayList<ImageAlbum> albums = null;
    private float avatarScale = 512;
    private int searchCount = 0;
    private boolean pendingSync = false;
    private long remoteTimestamp = 0;
    private int tabCount = 0;
    private boolean dialogShowing = false;

    private PageInfoView pageInfoView;

    private RelativeLayout searchLayout;
    private SearchView searchView;
    private String searchQuery = "";
    public boolean searchActive = false;

    private Handler handler;
    private Timer pollTimer;
    private g_2 swipeHelper;
    private ViewController viewController = null;

    private RelativeLayout overlayLayout;
    private LinearLayout headerLayout;
    private LinearLayout contentLayout;
    private LinearLayout emptyStateLayout;

    private Button cancelCreateGroupBtnM;
    private Button nextCreateGroupBtnM;
    private Button reserveIconBtn;
    private TextView reserveIconLabel;


    /**
     * Wires both banners. On the dat message, the title opens it and the action marks it read. On
     * the app message, the title handles it and the action dismisses it.
     */
    private void initGlobalMessageViews() {

        alertsContainer = (View) findViewById(R.id.mainGlobalSystemMessageHolder);
        mainGlobalDatMessageView = (View) findViewById(R.id.mainGlobalDatMessage);

        appAlertsContainer = (View) findViewById(R.id.mainGlobalAppMessage);
        datMessageLogo = (TextView) findViewById(R.id.mainGlobalDatMessageLogo);
        appMessageLogo = (TextView) findViewById(R.id.mainGlobalAppMessageLogo);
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

        expandHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPromoLink();
            }
        });

        alertTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDatMessage();
            }
        });
        appAlertTitleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAppMessages();
            }
        });

        alertIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markDatMessageRead();
            }
        });

        appAlertIconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAppMessage();
            }
        });
    }

    private void applySystemMessage(JSONObject _obj) {
        JSONObject jobj = _obj;

        setupGlobalMessageWebView();
        String buttonText = null;
        String buttonTextColor = "";
        String buttonColor = "";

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


        // A missing or empty button_text marks the button with tag "0" and leaves promoData as it
        // was. Only a labelled button gets tag "1" and stores this object in promoData.
        if (buttonText == null || buttonText.equals("")) {
            expandHintButton.setTag("0");
        } else {

            expandHintButton.setText(buttonText);
            if (!buttonTextColor.equals("")) {
                // ColorStateList uses the first entry whose states match. Disabled and pressed
                // must therefore come before the empty default set, which matches everything.
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_enabled}, // Disabled state
                        new int[]{android.R.attr.state_pressed},  // Pressed (active) state
                        new int[]{}  // Default state (none of the above)
                };

                // These colors pair with the state sets above by index, so both arrays must keep
                // the same length and order. parseColor expects a form such as "#RRGGBB".
                int[] textColors = new int[]{
                        ResourcesCompat.getColor(getResources(), R.color.lightGray, null),  // Text color when disabled
                        Color.parseColor("#D3D3D3"),    // Text color when pressed
                        Color.parseColor(buttonTextColor)   // Text color when active
                };
                ColorStateList colorStateList = new ColorStateList(states, textColors);
                expandHintButton.setTextColor(colorStateList);
            } else {
                // Without a custom color, the button copies the title button's whole color state
                // list.
                expandHintButton.setTextColor(alertTitleButton.getTextColors());
            }

            // This runs after the text color is set because the border copies
            // getCurrentTextColor().
            try {
                // mutate() gives this button its own drawable state, so recoloring it does not
                // change other views that use the same background resource. A background that is
                // not a GradientDrawable throws here, and the button keeps its current look.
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
        // Falls back to 1 when the object has no readable "id".
        int systemUserId = 1;
        try {
            systemUserId = _obj.getInt("id");
        } catch (Exception e) {

        }
        Map<String, Object> params = new HashMap<>();
        params.put("systemId", systemUserId);
        ApiClient.request("getSystemMessage", params, new MainActivity.HtmlLoadCallback(systemMessageWebView, scrollView));
    }

    private Map<String, Object> settings = null;
    private boolean friendsEnabled = true;

    /**
     * A 200 ms crossfade driven by one Animation started on navProContainer. applyTransformation
     * sets the alpha of all three views, so they change in step. navMenuButton must already be
     * assigned.
     */
    private void showProNavAnimation() {
        navProContainer = (RelativeLayout) findViewById(R.id.navMenuProContainerView);
        navProfileView = (View) findViewById(R.id.navMenuProfile);
        // The views start visible at alpha 0, so the fade begins fully transparent.
        navProContainer.setAlpha(0f);
        navProContainer.setVisibility(View.VISIBLE);
        ((ProView) navProContainer).refresh();
        ((ProView) navProContainer).styleSubscribeText();

        navMenuButton.setAlpha(0f);
        navMenuButton.setVisibility(View.VISIBLE);

            // Create fade in animation
            Animation fadeIn = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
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
                    // The profile view is hidden, then reset to full alpha, so it shows at full
                    // opacity the next time it is made visible.
                    navProfileView.setVisibility(View.INVISIBLE);
                    navProfileView.setAlpha(1f);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            navProContainer.startAnimation(fadeIn);

    }

    private int notificationCount = 0;

    /**
     * Handles links on host dat.chat with paths /u/<user>/<hash> or /p/<id>/<alias>. It also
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
            // The host match ignores case. The u and p checks look only at the first path segment.
            if (data.getHost().equalsIgnoreCase("dat.chat")){
                String firstSegment = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : "";
                if (firstSegment.equalsIgnoreCase("u")) {
                    String username = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                    String hash = data.getPathSegments().size() > 2 ? data.getPathSegments().get(2) : "";
                    openPageByCode(username, hash);
                }
                if (firstSegment.equalsIgnoreCase("p")) {
                    String pageId = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                    String pageAlias = data.getPathSegments().size() > 2 ? data.getPathSegments().get(2) : "";
                    openPageByIdOrAlias(pageId, pageAlias);
                }
            }
            if (data.getHost() != null && data.getHost().equalsIgnoreCase("user")) {
                String username = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : "";
                String hash = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                openPageByCode(username, hash);
            }
            if (data.getHost() != null && data.getHost().equalsIgnoreCase("page")) {
                String pageId = data.getPathSegments().size() > 0 ? data.getPathSegments().get(0) : "";
                String pageAlias = data.getPathSegments().size() > 1 ? data.getPathSegments().get(1) : "";
                // Both segments must parse as integers. A link such as page/12 reaches
                // parseInt("") and is ignored by the catch below.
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
     * Holds the views weakly so a slow response does not keep a closed screen alive. If the
     * WebView is gone the result is dropped. The ScrollView is shown even when "details" or "html"
     * is missing.
     */
    private static class HtmlLoadCallback implements ApiClient.ApiCallback {
        private WeakReference<WebView> webView;
        private WeakReference<ScrollView> scrollView;
        private HtmlLoadCallback(WebView webView, ScrollView scrollView) {
            this.webView = new WeakReference<>(webView);
            this.scrollView = new WeakReference<>(scrollView);
        }
        @Override
        public void onResult(Object _result) {
            WebView view = webView.get();
            if (view == null) return;

            JSONObject result = (JSONObject) _result;
            try {
                JSONObject details = result.getJSONObject("details");
                String html = details.getString("html");
                view.loadData(html, "text/html; charset=utf-8", "UTF-8");
            } catch (Exception e) {

            }
            ScrollView s = scrollView.get();
            if (s != null) {
                s.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(t_2 error) {

        }
    }

    private void initSession() {
        settings = SessionPrefs.getSettings();
        startPolling();
        refreshAll();
        // Posted 100 ms later on the current thread's looper, so continueAfterTour runs after
        // polling and the refresh have been started.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                continueAfterTour();
            }
        }, 100);
    }

    private void setOnboardingComplete() {
        SessionPrefs.setHelpScreenSeen(true);
    }

    private void initNavMenu() {
        navOptionsRecyclerView = (RecyclerView) findViewById(R.id.navMenuOptionsRecyclerView);
        navOptionsLayoutManager = new LinearLayoutManager(this);
        navOptionsRecyclerView.setLayoutManager(navOptionsLayoutManager);
        navOptionsRecyclerView.setAdapter(new NavMenuAdapter(this));
        // The divider takes its context from recyclerView, so recyclerView must already be
        // assigned when this runs.
        ItemDivider divider = new ItemDivider(recyclerView.getContext());
        divider.setInset(35);
        divider.setSkipLast(true);
        navOptionsRecyclerView.addItemDecoration(divider);
    }

    private void initPageInfoView() {
        pageInfoView = (PageInfoView) findViewById(R.id.mainPageInfoView);
    }

    /**
     * Uses a blocking execute(), so it must be called off the main thread. All view updates are
     * posted back with runOnUiThread.
     */
    private void uploadProfileImage(byte[] data) {
        JSONObject jsonArg = new JSONObject();
        try {
            jsonArg.put("action", "2");
        } catch (Exception e) {

        }
        OkHttpClient client = BridaNor.getPrimaryClient();

        MultipartBody.Builder buildernew = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Map<String, Object> params = ApiClient.commonParams(null);
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            // Every common parameter is sent as a text form part through toString().
            String val = params.get(key).toString();
            buildernew.addFormDataPart(key, val);
        }
        buildernew.addFormDataPart("android-data", jsonArg.toString());


        // The image goes as a single part named profileImage with a fixed filename. The server
        // reply decides the stored image index.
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
                    .url(ApiClient.url("profileColor"))
                    .header("User-Agent", "bridanor-android")
                    .post(multipartBody)
                    .build();

            Response response = client.newCall(request).execute();
            responseBody = response.body().string();
            JSONObject result = new JSONObject(responseBody);
            Map<String, Object> _profile = SessionPrefs.getProfile();
            if (result.has("result")) {

                if (ApiClient.isSuccess(result.get("result"))) {
                    int imageIndex = 0;
                    // The index stays 0 when the reply has no profileImage. The saved style keeps
                    // the current profile colors and changes only the image.
                    if (result.has("profileImage")) {
                        imageIndex = result.getInt("profileImage");
                    }
                    SessionPrefs.saveProfileStyleImage(SessionPrefs.getUsername(), (String) _profile.get("profileColor"), (String) _profile.get("profileBGColor"), imageIndex);
                }
            }

            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetAvatarUi();
                    resetAvatarView();
                }
            });

        } catch (Exception ext) {
            // Any failure, including a reply that is not JSON, only resets the editing controls.
            // The avatar view is not reset on this path.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetAvatarUi();
                }
            });
        }
    }

    /**
     * Keeps the activity weakly so a pending request does not hold a finished screen. Both paths
     * stop the refresh spinner and clear loading.
     */
    private static class MessagesCallback implements ApiClient.ApiCallback {
        private WeakReference<MainActivity> activity;

        @Override
        public void onResult(Object _result) {
            MainActivity act = activity.get();
            if (act == null) return;

            act.swipeRefresh.setRefreshing(false);
            act.loading = false;
            // This is an exact class check. A JSONObject reply is neither cached nor loaded. Any
            // other result is cached under "messages" and passed to loadFriends.
            if (_result.getClass() == JSONObject.class) {
                return;
            }
            CacheStore.saveCache("messages", _result.toString());
            act.loadFriends(_result);
        }

        @Override
        public void onError(t_2 error) {
            MainActivity act = activity.get();
            if (act == null) return;
            act.loading = false;
            act.swipeRefresh.setRefreshing(false);
            // On error, the last cached messages are loaded instead.
            act.loadCachedMessages();
        }

        private MessagesCallback(MainActivity activity) {
            this.activity = new WeakReference<>(activity);
        }
    }

    private ArrayList<MessageThread> friendList;
    private SwipeRefreshLayout swipeRefresh;

    private ArrayList<PageInfo> filteredPages = new ArrayList<>();
    private ArrayList<PageInfo> inboxThreads = new ArrayList<>();
    private ArrayList<Integer> filteredMessageIds = new ArrayList<>();
    private ArrayList<Friend> allFriends = new ArrayList<>();
    private Friend selectedFriend = null;
    private PageProfileView pageProfileView;

    private List<Friend> friendsOnline = new ArrayList<>();
    private List<Friend> friendsAway = new ArrayList<>();
    private List<Friend> friendsOffline = new ArrayList<>();
    public Map<Integer, PageInfo> pagesById = new HashMap<>();

    public ArrayList<Integer> groupIds = new ArrayList<>();
    public ArrayList<Integer> userIds = new ArrayList<>();
    private Map<String, Integer> friendGroupIds = new HashMap<>();

    /**
     * Empties the app message list and sets both counters to 0 before the banners are redrawn.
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
     * Only one remaining message, or none, clears the banners. With more than one, nothing changes
     * here. If the cast fails, the empty array above is used.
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
     * Synchronized so two responses arriving together cannot both compare against the same stored
     * timestamp. A null object or a missing key leaves the stored value untouched.
     */
    private synchronized void handleRemoteTimestamp(JSONObject _data) {
        JSONObject data = _data;
        if (data == null) {
            return;
        }
        try {
            if (data.has("remote-timestamp")) {
                long rt = data.getLong("remote-timestamp");
                // The first timestamp seen is only recorded. A config fetch happens only when a
                // later value is strictly greater than a positive earlier one: 100 then 105
                // fetches, but 105 then 105, or 105 then 90, does not.
                if (remoteTimestamp > 0) {
                    if (rt > remoteTimestamp) {
                        BridaNor.fetchRemoteConfig();
                    }
                }
                // Stored even when it is older, so a lower value becomes the baseline for the next
                // comparison.
                remoteTimestamp = rt;

            }
        } catch (Exception ext) {

        }

    }

    private boolean passwordPromptPending = false;

    private void checkTermsRenewal(boolean alreadyPrompted) {
        // A caller that has already prompted skips the time check entirely.
        if (alreadyPrompted) {
            return;
        }
        long d = SessionPrefs.getRecoveryTime();
        Date now = new Date();
        long nt = now.getTime();
        //0 just means it was never set; otherwise prompt again after 14 days
        if (d == 0 || (nt - 1209600000L) > d) {
            passwordPromptPending = true;
            showPasswordRecoveryPrompt();
        }
    }

    /**
     * Deletes fixed file names in the app's internal files directory. A missing file is skipped,
     * and the result of delete() is ignored.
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
     * Clears the privacy-prompt-seen flag, so that prompt counts as not yet seen.
     */
    private void setPendingSyncOff() {
        SessionPrefs.setPrivacyPromptSeen(false);
    }

    private boolean isColorInverted = false;
    private boolean discoveryTabSelected = false;
    private boolean contactsSelected = false;
    private int avatarCellSize = 85;
    private int selectedColorIndex = -1;

    public static class AvatarColors {
        public String color = "";
        public String backgroundColor = "";

        /**
         * The background color comes first, then the text color. An empty text color becomes
         * "ffffff", with no leading '#'. The background is kept as given.
         */
        public AvatarColors(String _backgroundColor, String _textColor) {
            this.color = _textColor;
            this.backgroundColor = _backgroundColor;
            if (_textColor.length() == 0) {
                this.color = "ffffff";
            }
        }
    }


}
