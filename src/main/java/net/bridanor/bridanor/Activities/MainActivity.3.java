package net.bridanor.bridanor.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;

import l1.g_2;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.ImageAlbum;
import net.bridanor.bridanor.ImageAlbumAdapter;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.PageHelper;
import net.bridanor.bridanor.PageInfo;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.base.BaseActivity;
import app.call.CallParcel;
import app.discover.DataListener;
import app.discover.PageSelectListener;

public class MainActivity extends BaseActivity implements PageSelectListener, DataListener {

    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private ScrollView scrollView;
    private View expandContainer;
    private Button expandHintButton;
    private TextView inboxIcon;
    private View inboxBorder;
    private TextView discoverTabText;
    private View discoverTabIndicator;
    private TextView contactsIcon;
    private View contactsBorder;

    private LinearLayout contentLayout;

    private View mainGlobalDatMessageView;
    private Button alertTitleButton;
    private Button alertIconButton;

    private Button searchIconButton;
    private Button composeIconButton;
    private Button actionButton;
    private Button backButton;
    private ImageAlbumAdapter listAdapter;
    private CardView toolbarCard;
    private Button addFriendButton;
    private Button createPageButton;

    private View alertsContainer;
    private View alertsAccentBar;
    private AppCompatTextView notificationBadge;

    private TextView alertIcon;

    private int notificationCount = 0;

    private SearchView searchView;

    private g_2 dialog;

    private ArrayList<PageInfo> inboxThreads;
    private ArrayList<PageInfo> filteredPages;
    private View appAlertsContainer;

    private Button appAlertTitleButton;
    private Button appAlertIconButton;

    private TextView titleText;
    private Friend friendDetails;
    private ArrayList<Friend> communityItems;
    private ArrayList<MessageThread> friendList;
    private ArrayList<MessageThread> conversations;

    private WebView systemMessageWebView;
    private View drawerShade;

    private Timer refreshTimer;

    int currentTab;
    int discoverBadgeCount;
    public Map<Integer, PageInfo> pagesById;

    public boolean dialogShowing;
    private boolean dialogShowing2;

    private boolean friendsEnabled;
    private boolean discoveryTabSelected;
    private boolean contactsSelected;

    private ListSectionAdapter feedAdapter;

    private boolean passwordPromptPending;
    private RelativeLayout overlayLayout;

    static boolean keepSearchResults;

    private View avatarOverlay;
    private SubsamplingScaleImageView avatarImage;
    private Button avatarPickButton;
    private Button avatarRemoveButton;

    private DrawerLayout drawerLayout;

    private ListView albumListView;
    private ArrayList<ImageAlbum> albums;
    private Map<String, Object> alertPayload;

    private CallParcel pendingCall = null;

    /**
     * Rebuilds the alert banners from alertPayload. "datMessages" and "appMessages" are read as
     * JSONArray and the counts as Integer, so other value types fail at the cast. A null payload
     * leaves every view as it was.
     */
    private void updateAlertBanners() {
        // early exit/fail safe check

        if (alertPayload == null) {
            return;
        }

        // dat alerts section

        if (alertPayload.containsKey("datMessages")) {
            JSONArray datMessages = (JSONArray) alertPayload.get("datMessages");

            // A key that is present but holds null hides this banner, the same as an empty array.
            if (datMessages == null || datMessages.length() == 0) {
                mainGlobalDatMessageView.setVisibility(View.GONE);
            } else {
                mainGlobalDatMessageView.setVisibility(View.VISIBLE);

                // A single alert shows its own title. If reading it fails, the exception is
                // swallowed and the earlier text stays. Two or more alerts show a count, for
                // example "You have 3 alerts".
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
            // When this key is present, the array is used without a null check.
            JSONArray appMessages = (JSONArray) alertPayload.get("appMessages");

            if (appMessages.length() == 0) {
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

                if (!noFriendRequests) {
                    // Tag 0 is set only when there are friend requests. The other colour scheme
                    // leaves any tag from an earlier call in place.
                    appAlertsContainer.setTag(0);
                    appAlertsContainer.setBackgroundColor(Color.argb(255, 214, 245, 255));
                    alertsAccentBar.setBackgroundColor(Color.argb(255, 58, 205, 255));
                    alertIcon.setTextColor(Color.argb(255, 51, 204, 255));
                    if (noSavedSearches) {
                        alertIcon.setText("\uf226");
                    } else {
                        alertIcon.setText("\uf06a");
                    }
                } else {
                    // Background: #FFE0E0, Accent: #FF6B6A, Icon: #FF6666

                    appAlertsContainer.setBackgroundColor(Color.argb(255, 255, 224, 224));
                    alertsAccentBar.setBackgroundColor(Color.argb(255, 255, 107, 106));
                    alertIcon.setText("\uf071");
                    alertIcon.setTextColor(Color.argb(255, 255, 102, 102));
                }

                // ColorStateList uses the first entry whose states match. A disabled button
                // therefore takes the grey colour even while pressed, and the empty entry must
                // stay last as the fallback.
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_pressed},
                        new int[]{}
                };

                int[] colors = new int[]{
                        a0.f_2.a(getResources(), R.color.lightGray, null),
                        Color.parseColor("#D3D3D3"),
                        alertIcon.getCurrentTextColor()
                };

                ColorStateList myList = new ColorStateList(states, colors);

                this.appAlertTitleButton.setTextColor(myList);
                this.appAlertIconButton.setTextColor(myList);
            }
        } else {
            appAlertsContainer.setVisibility(View.GONE);
        }

        // The outer container is only ever shown here, never hidden. The 200 ms fade replays on
        // every call while either banner is visible.
        if (appAlertsContainer.getVisibility() == View.VISIBLE || mainGlobalDatMessageView.getVisibility() == View.VISIBLE) {
            alertsContainer.setVisibility(View.VISIBLE);
            AlphaAnimation fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeAnimation.setDuration(200);
            alertsContainer.startAnimation(fadeAnimation);
        }
    }

    /**
     * Restores the normal toolbar after search mode. The badge is shown when the count is
     * positive, but a zero count does not hide it here. If no tab flag is set, the tab-specific
     * buttons keep their previous visibility.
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
     * Only the signed-out path completes onboarding and locks the drawer; a signed-in user returns
     * early.
     */
    private void refreshHome() {
        if (this.isSignedIn()) {
            return;
        }

        setOnboardingComplete();
        hideHelpAndLockDrawer();
    }

    /**
     * The query is trimmed before use, so a null query throws. The contacts tab does not filter
     * here.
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

    private void refreshNavHeader() {
        updateUpgradeButton();
        hideSearchKeyboard();
        setProfileImageDefault(R.id.navMenuProfileImage);

        showMainMenu();
    }

    /**
     * The back button is re-enabled when the overlay closes.
     */
    private void hideSearchOverlay() {
        this.backButton.setEnabled(true);
        this.overlayLayout.setVisibility(View.GONE);
    }

    private void showAvatarDialog() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this, R.style.MyDialogTheme);

        builder.s(AppStorage.getString(this, R.string.text_avatar_change));

        String message = AppStorage.getString(this, R.string.text_avatar_discard_photo);

        builder.j(AppStorage.formatMessage(this, message));

        // Both choices close the prompt. "Use color" applies the colour avatar first.
        builder.l(AppStorage.getString(this, R.string.text_avatar_photo_keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                closeAvatarPrompt();
            }
        });

        builder.p(AppStorage.getString(this, R.string.text_avatar_use_color), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                applyColorAvatar();
                closeAvatarPrompt();
            }
        });

        builder.v();
    }

    /**
     * "Call back" reads pendingCall when clicked, not when the dialog is built. If it is null by
     * then, the click does nothing. "Ignore" only closes the dialog.
     */
    private void showMissedCallDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyDialogTheme)
                .setMessage(AppStorage.formatMessage(this, AppStorage.getString(this, R.string.text_missed_call)))
                .setPositiveButton(AppStorage.getString(this, R.string.text_ignore), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })

                .setNeutralButton(AppStorage.getString(this, R.string.call_back), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (pendingCall == null) { return; }

                        int pid = pendingCall.getCallUid();
                        callUser(pid);
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * The permission request and the album load happen before the editor opens. Request code 457
     * identifies this editor's result.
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
     * Nothing shows while the terms prompt, the privacy view, the tour or another dialog is
     * visible. Beyond that, the prompt appears only when the account isn't ready, the user is
     * signed in and help has already been shown.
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

        if (this.dialogShowing2) {
            return;
        }

        if (this.dialogShowing) {
            return;
        }

        if (!this.isAccountReady()) {
            if (this.isSignedIn()) {
                if (AccountManager.isHelpShown()) {
                    androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this, R.style.MyDialogTheme);
                    builder.s(AppStorage.getString(this, R.string.nav_menu_password_recovery));

                    String materialInstructions = AppStorage.getString(this, R.string.message_password_recovery_reminder);
                    builder.j(AppStorage.formatMessage(this, materialInstructions));

                    builder.k(AppStorage.getString(this, R.string.no_thanks), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    });

                    builder.p(AppStorage.getString(this, R.string.text_recovery_add), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openPasswordRecovery();
                        }
                    });

                    builder.v();

                    // The pending flag is cleared and the reminder is recorded right after
                    // showing, so a later pass through continueAfterTour won't show the prompt
                    // again.
                    passwordPromptPending = false;
                    AccountManager.markRecoveryReminderShown();
                }
            }
        }
    }

    /**
     * Runs after the tour closes. The first time, a signed-in user with an account that isn't
     * ready gets the help dialog. The recovery prompt can only come on a later pass, because help
     * is marked shown at that point.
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
                if (!AccountManager.isHelpShown()) {
                    showHelpDialog();
                    AccountManager.setHelpShown(true);
                } else {
                    if (this.passwordPromptPending) {
                        showPasswordRecoveryPrompt();
                    }
                }
            }
        }
    }

    /**
     * Switches the toolbar into search mode for the current tab. The tab flags are tested in the
     * order inbox, discovery, contacts, so the first flag that is set wins.
     */
    private void enterSearchMode() {
        String queryValue = searchView.getQuery().toString();

        if (this.friendsEnabled) {
            setSearchHint(R.string.text_search_inbox);

            // keepSearchResults is static, so it applies to every instance. When it is set, the
            // previous inbox results survive re-entering search.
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

        this.feedAdapter.l();

        // Contacts keeps its typed query. The other tabs clear a non-empty query with submit set
        // to true instead of calling updateOverlay here.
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

        ArrayList<l1.a_2> list = new ArrayList<>();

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

        l1.a_2 view1Target = new l1.a_2(view1, "Settings \n Access BridaNor settings, edit you profile, and upgrade to BridaNor Pro");
        l1.a_2 view2Target = new l1.a_2(view8, "Inbox \n View your direct messages");
        l1.a_2 view3Target = new l1.a_2(view2, searchDesc);
        l1.a_2 view4Target = new l1.a_2(view3, rightBtnDesc);

        l1.a_2 view5Target = new l1.a_2(view4, "Social Network+ \n Discover new communities to follow. Manage or administer pages you belong to. Create your own communities.");
        l1.a_2 view6Target = new l1.a_2(view5, rightBtnDesc);
        l1.a_2 view7Target = new l1.a_2(view6, "Camera \n Create encrypted covered images or videos to send to friends. Or even save them to your camera roll to open later.");
        l1.a_2 view8Target = new l1.a_2(view7, "Contacts List \n View and manage your friends list. Add new friends.");
        l1.a_2 view9Target = new l1.a_2(view9, rightBtnDesc);

        // The list order sets the tour's step order: settings, search, the tab's right-hand
        // button, inbox, social network, camera, then contacts. The target names don't follow
        // their views; view2Target points at view8, the inbox.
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

        // The flag is set before the tour shows, which keeps showPasswordRecoveryPrompt silent
        // while the tour is up. Both dismiss and cancel clear it and move on to the next
        // onboarding step.
        dialogShowing2 = true;

        dialog = new g_2(this, list)
                .l(R.color.transparentColor)
                .m(android.R.color.white)
                .n(android.R.color.white)
                .o(android.R.color.white);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialogShowing2 = false;
                continueAfterTour();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogShowing2 = false;
                continueAfterTour();
            }
        });

        dialog.show();
    }

    /**
     * Always marks contacts as the selected tab, and inbox and discover as unselected.
     */
    private void updateTabSelection() {
        inboxIcon.setTextColor(AppStorage.getTextColor(getBaseContext(), R.color.bottom_bar_unselected_button));
        inboxBorder.setBackgroundColor(AppStorage.getColor(getBaseContext(), R.color.bottom_bar_unselected));
        inboxBorder.setVisibility(View.INVISIBLE);

        discoverTabText.setTextColor(AppStorage.getTextColor(getBaseContext(), R.color.bottom_bar_unselected_button));
        discoverTabIndicator.setBackgroundColor(AppStorage.getColor(getBaseContext(), R.color.bottom_bar_unselected));
        discoverTabIndicator.setVisibility(View.INVISIBLE);

        contactsIcon.setTextColor(AppStorage.getTextColor(getBaseContext(), R.color.bottom_bar_selected_button));
        contactsBorder.setBackgroundColor(AppStorage.getColor(getBaseContext(), R.color.bottom_bar_selected));
        contactsBorder.setVisibility(View.VISIBLE);
    }

    private void openNotifications() {
        Intent notificationsActivity = new Intent(this, NotificationActivity.class);
        startActivity(notificationsActivity);
    }

    private void requestSystemMessages() {
        ApiClient.request("getSystemMessages", null, new MessageCountsCallback(this));
    }

    /**
     * Runs on a separate thread, so the one-second wait does not block the UI thread. Every
     * exception, including an interrupt, is swallowed.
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
     * Only runs once the account is ready. The view's alpha stays at 1 and the animation provides
     * the 200 ms fade-in. The drawer stays locked closed while the shade is up.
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
     * Each call queries the albums again and sets a new adapter.
     */
    private void loadAlbums() {
        this.albums = AppStorage.queryBucketsScoped(false);
        this.listAdapter = new ImageAlbumAdapter(this, this.albums);
        this.listAdapter.setTextColor(Color.WHITE);
        this.albumListView.setAdapter(this.listAdapter);
    }

    private void reloadCurrentFragment() {
        refreshFriendsFragment();
    }

    /**
     * The filter is reset before the toolbar is restored. The query is cleared with submit set to
     * false, so clearing it does not submit a search.
     */
    private void clearSearchFilter() {
        FriendsNewFragment k = (FriendsNewFragment) getFriendsFragment();
        if (k != null) {
            k.filterAll("");
        }

        hideSearchOverlay();
        updateToolbarButtons();
        searchView.setQuery("", false);
    }

    private void removeCurrentFragment() {
        androidx.fragment.app.v_2 fragmentTransaction = T().m();
        Fragment _m = getFriendsFragment();

        // A missing fragment leaves the transaction uncommitted.
        if (_m != null) {
            if (_m.m0() == false) {
                fragmentTransaction.l(_m);
                fragmentTransaction.f();
            }
        }
    }

    /**
     * Copies currentTab into discoverBadgeCount and returns the same value.
     */
    private int syncTabCount() {
        int x = currentTab;
        this.discoverBadgeCount = x;
        return x;
    }

    private static int PERMISSION_REQUEST_CODE = 346;

    /**
     * From API 33 (TIRAMISU) on, READ_MEDIA_IMAGES is requested; older versions use
     * READ_EXTERNAL_STORAGE. Any nonzero result from the check triggers a request with code 346.
     */
    private void requestMediaPermission() {
        String readPerm = "android.permission.READ_MEDIA_IMAGES";

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            readPerm = "android.permission.READ_EXTERNAL_STORAGE";
        }

        int _num = y.a_2.a(this, readPerm);
        if (_num != 0) {
            String[] listArray = new String[1];
            listArray[0] = readPerm;
            x.a_2.o(this, listArray, PERMISSION_REQUEST_CODE);
        }
    }

    private void openPasswordRecovery() {
        openSettings("password");
    }

    /**
     * Disables all three avatar controls and shows the overlay above them.
     */
    private void disableAvatarButtons() {
        this.avatarImage.setEnabled(false);
        this.avatarPickButton.setEnabled(false);
        this.avatarRemoveButton.setEnabled(false);
        this.avatarOverlay.setVisibility(View.VISIBLE);
    }

    private void animateExpandView() {
        this.systemMessageWebView.setBackgroundColor(Color.TRANSPARENT);
        this.systemMessageWebView.requestLayout();

        // The panel height is capped at 550 px. For example, a 900 px WebView gives 550, and a 300
        // px one gives 300. The scroll view is set to this height before the container animation
        // starts.
        final int finalHeight = Math.min(550, (int) ((float) this.systemMessageWebView.getHeight()));

        String tagValue = "1";
        // expandHintButton must already carry a tag. A tag of "1" reserves room for the hint
        // button and fades it in at the end.
        boolean isWebViewVisible = expandHintButton.getTag().equals(tagValue);

        ViewGroup.LayoutParams layoutParams = this.scrollView.getLayoutParams();
        layoutParams.height = finalHeight;

        this.scrollView.requestLayout();

        int startHeight = this.expandContainer.getLayoutParams().height;
        float spaceHeight = isWebViewVisible ? BridaNor.dpToPx(28.0f) : 0.0f;
        float divider = BridaNor.dpToPx(8.0f);
        // The target container height is the capped height plus an 8 dp divider, plus 28 dp when
        // the hint button will show, plus 1 px, then truncated. For example, if dpToPx gives 16
        // and 56, a 550 cap yields 550 + 16 + 56 + 1 = 623.
        int endHeight = (int) (finalHeight + divider + spaceHeight + 1.0f);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                // The progress bar fades out as the container grows. It is reset to full alpha
                // when hidden, so the next time it is shown it starts opaque.
                progressBar.setAlpha(1.0f - interpolatedTime);
                ViewGroup.LayoutParams layoutParams = expandContainer.getLayoutParams();

                // Each frame moves the height linearly from startHeight to endHeight and floors
                // it. The final frame is pinned to endHeight so that rounding can't leave the
                // container short.
                layoutParams.height = (int) Math.floor(startHeight + (endHeight - startHeight) * interpolatedTime);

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
                progressBar.setAlpha(1.0f);
                progressBar.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                AlphaAnimation animation1 = new AlphaAnimation(0, 1);
                animation1.setDuration(115);
                scrollView.startAnimation(animation1);
                if (isWebViewVisible) {
                    expandHintButton.setVisibility(View.VISIBLE);
                    AlphaAnimation animation2 = new AlphaAnimation(0, 1);
                    // The hint button reuses the scroll view's 115 ms fade so that both appear
                    // together.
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

    private void hideCurrentFragment() {
        androidx.fragment.app.v_2 fragmentTransaction = T().m();
        Fragment _m = getFriendsFragment();

        if (_m != null) {
            if (_m.m0() == true) {
                fragmentTransaction.s(_m);
                fragmentTransaction.f();
            }
        }
    }
}
