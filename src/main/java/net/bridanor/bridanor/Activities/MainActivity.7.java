package net.bridanor.bridanor.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import i1.t_2;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import base.BaseActivity;
import app.discover.DataListener;
import app.discover.DiscoverResponseHandler;
import app.discover.PageSelectListener;
import app.discover.PagesUpdateCallback;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.GroupDialogView;
import net.bridanor.bridanor.MediaUtils;
import net.bridanor.bridanor.MessageThread;
import net.bridanor.bridanor.MessageThreadAdapter;
import net.bridanor.bridanor.PageInfoView;
import net.bridanor.bridanor.PageProfileView;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.SessionPrefs;
import net.bridanor.bridanor.StartupHelper;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements PageSelectListener, DataListener {

    /**
     * Request codes must stay distinct from each other and from the 200 used for the camera
     * permission. onActivityResult and onRequestPermissionsResult match on them.
     */
    static int pageRequestCode = 425;
    private static int PERMISSION_REQUEST_CODE = 346;
    static int avatarRequestCode = 82;

    // -- Views --
    private PageInfoView pageInfoView;
    private boolean contactsSelected;
    private CardView avatarCard;
    private RecyclerView recyclerView;
    private MessageThreadAdapter conversationAvatars;
    private SwipeRefreshLayout swipeRefresh;
    private RelativeLayout overlayLayout;
    private PageProfileView pageProfileView;
    private Timer refreshTimer;
    private LinearLayout emptyStateLayout;
    private LinearLayout contentLayout;
    private LinearLayout searchBarLayout;
    private TextView cameraIcon;
    private View drawerShade;
    private TextView emptyStateMessage;
    private DrawerLayout drawerLayout;
    private Button friendsButton;
    private RelativeLayout drawerContent;
    private Button inboxButton;
    private View imageHolder;
    private View helpOverlayView;
    private View editAvatarNoAccessView;
    private View emptyView;
    private Button screenshotDismiss;
    private Button searchIconButton;
    private ListView albumListView;
    private ImageView searchImage;
    private GridView albumImageGrid;
    private Button backButton;
    private Button actionButton;
    private Button createPageButton;
    private Button composeIconButton;
    private RelativeLayout socialContainer;
    private Button cameraButton;
    private Button addFriendButton;
    private View placeHolderViewOverlay;
    private Button avatarRemoveButton;
    private View cropView;
    private View gridOverlay;
    private View placeHolderView;
    private View cropBlockingView;

    public Boolean loading;

    private MessagesCallback avatarTask;

    private int currentUserId;

    private List<Friend> friends;
    private Map<String, Integer> friendGroupIds;

    int createCount;

    private Map<String, String> groupNames;

    private int drawerWidth;

    private int menuState;

    private boolean needsHelp;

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
     * Holds the activity through a WeakReference so a pending request does not keep it alive. A
     * result that arrives after the activity is gone is dropped.
     */
    private static class MessagesCallback implements ApiClient.ApiCallback {

        private WeakReference<MainActivity> activity;

        @Override
        public void onResult(Object response) {
            MainActivity c = activity.get();
            if(c == null) return;

            // The spinner and the loading flag are reset before the type check, so a JSONObject
            // response still ends the refresh and allows the next request.
            c.swipeRefresh.setRefreshing(false);
            c.loading = false;

            // Only a non-object response carries the message list
            if (response.getClass() == JSONObject.class)
                return;

            // Only the list form is cached. Loading falls back to this cache on error.
            CacheStore.saveCache("messages", response.toString());
            c.loadFriends(response);
        }

        @Override
        public void onError(t_2 error) {
            MainActivity c = activity.get();
            if(c == null) return;

            c.loading = false;
            c.swipeRefresh.setRefreshing(false);
            // On failure the last cached message list is shown instead of leaving the list empty.
            c.loadCachedMessages();
        }

        private MessagesCallback(MainActivity activity) {
            this.activity = new WeakReference<MainActivity>(activity);
        }

    }

    /**
     * Only a JSONObject response is applied. Errors are ignored, so the counts keep their previous
     * values.
     */
    private static class CountsCallback implements ApiClient.ApiCallback {

        private WeakReference<MainActivity> activityRef;

        @Override
        public void onResult(Object response) {
            MainActivity activity = activityRef.get();
            if(activity == null) return;
            try {
                if (response.getClass() != JSONObject.class)
                    return;

                JSONObject countJSON = (JSONObject) response;
                int unseenIndividual = countJSON.getInt("display");
                int friendRequestCount = countJSON.getInt("request");
                int notificationCount = countJSON.getInt("notifications");
                int unreadTotal = countJSON.getInt("totalUnseenIndividualMessages");
                activity.setProfileImageDefault(unseenIndividual);
                activity.setInboxBadge(friendRequestCount);
                activity.updateNotificationCount(notificationCount);
                activity.setFriendRequestCount(unreadTotal);
                if(countJSON.has("recovery"))
                    activity.checkTermsRenewal(ApiClient.parseBoolean(countJSON.get("recovery")));
                // The four getInt calls run before any update, so if one of those keys is missing
                // nothing is updated and the exception is swallowed. An exception from
                // checkTermsRenewal skips handleRemoteTimestamp only.
                activity.handleRemoteTimestamp(countJSON);
            }
            catch(Exception ex)
            {

            }


        }

        private CountsCallback(MainActivity activity) {
            this.activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void onError(t_2 error) {

        }
    }

    public class AddFriendCallback implements ApiClient.ApiCallback {

        private WeakReference<MainActivity> activityRef;

        public AddFriendCallback(MainActivity activity) {

            this.activityRef = new WeakReference<MainActivity>(activity);
        }
        @Override
        public void onResult(Object response) {
            if(activityRef == null || activityRef.get() == null) return;
            activityRef.get().fetchFriends();
        }

        @Override
        public void onError(t_2 error) {

        }
    }

    private static class FlagCallback implements ApiClient.ApiCallback{

        private WeakReference<MessageThread> groupRef;
        private boolean flag;

        @Override
        public void onResult(Object response) {
            MessageThread group = groupRef.get();
            if(group != null)
            {
                // The local flag changes only after the server answered. On error the thread keeps
                // its previous isMuted value.
                group.isMuted = this.flag;
            }
        }

        private FlagCallback(MessageThread group, boolean flag)
        {
            this.groupRef = new WeakReference<>(group);
            this.flag = flag;
        }

        @Override
        public void onError(t_2 error) {

        }
    }

    public void showNukeConversationDialog(final MessageThread messageThread)
    {
        final androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this, R.style.MyDialogTheme);

        String title = MediaUtils.getStringRes(this, R.string.text_nuke_conversation);
        builder.s(title);
        builder.j(MediaUtils.createColoredText(this, MediaUtils.getStringRes(this, R.string.message_nuke_conversation_confirm)));
        builder.f(R.drawable.ic_nuke);


        builder.k(MediaUtils.getStringRes(this, R.string.nuke), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Map<String, Object> data = new HashMap<String,Object>();
                data.put("groupId", "" + messageThread.groupId);
                // The row is removed locally before the request is sent. The request has no
                // callback, so the list is not touched again whatever the server answers.
                conversationAvatars.removeItemById(messageThread.groupId);
                ApiClient.request("destroyThread", data, null);

            }
        });

        builder.p(MediaUtils.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        builder.v();
    }

    public void showPageProfile(Friend friend)
    {
        // The profile view is looked up once and starts INVISIBLE. showPageProfileById and
        // openPageByCode use the same lazy setup.
        if(pageProfileView == null) {

            pageProfileView = (PageProfileView)findViewById(R.id.mainPageProfileView);
            pageProfileView.setVisibility(View.INVISIBLE);
            pageProfileView.closeAfterMessage = true;
        }

        pageProfileView.setFriendStatus(friend.friendStatus);

        pageProfileView.hostActivity = this;
        // Reset on each call so a page id from an earlier profile is not reused.
        pageProfileView.pageId = 0;

        pageProfileView.showUserProfile(friend.uid, friend);
    }

    public Fragment getFriendsFragment()
    {
        return getSupportFragmentManager().findFragmentById(R.id.friendsFragment);
    }

    /**
     * Out-of-range positions and an empty or null item list are ignored.
     */
    public void openConversation(int position)
    {
        if(position < 0 || conversationAvatars.items == null || conversationAvatars.items.size() == 0 || position >= conversationAvatars.items.size())
            return;

        MessageThread conversation = conversationAvatars.items.get(position);


        // Group threads open the group dialog. All other threads open the user's profile.
        if(conversation.isGroup) {
            // Open group if it's group
            int groupId = conversation.groupId;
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
     * Returns "" for id 0. Other ids are cached under their decimal string, and the result is
     * stored as returned by queryNickname. Later calls reuse it until onResume replaces the map.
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
            // The user id is read lazily and kept once it is non-zero.
            if(currentUserId == 0)
                currentUserId = SessionPrefs.readUserId(this);
            String nick = SessionPrefs.queryNickname(groupId, currentUserId);
            groupNames.put("" + groupId, nick);
            return nick;
        }
    }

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

    public void requestMessages() {
        // Prevents overlapping requests. loading is cleared only by MessagesCallback, on result or
        // on error. One callback instance is reused across requests.
        if(loading)
            return;

        loading = true;
        if(avatarTask == null)
            avatarTask = new MessagesCallback(this);

        ApiClient.request("getmessages", null, avatarTask);
    }

    public void openPageByCode(String code, String title)
    {
        // Null or blank codes are ignored before any other activity or fragment is closed.
        if(code == null || code.trim().length() == 0)
            return;

        // Other activities and the current fragment are cleared first so the profile is shown on
        // top of this screen.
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

    public void refreshAll()
    {
        loadContacts();
        fetchUnreadCount();
        initBottomToolbar();
        fetchFriends();
        fetchPages();
        SessionPrefs.fetchProStatus();
        requestSystemMessages();

    }

    public void fetchUnreadCount()
    {
        ApiClient.request("unreadCount", null, new CountsCallback(this));
    }

    /**
     * Makes the drawer as wide as the drawer layout's parent and locks it open. unlockDrawer
     * restores the saved drawerWidth, when one was set.
     */
    public void setDrawerWidth()
    {
        View drawer = (View)drawerLayout.getParent();
        int width = drawer.getWidth();

        drawerContent.getLayoutParams().width = width;
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
    }

    public void addFriend(Friend friend, SearchPeopleViewHolder holder)
    {
        // The friend is marked with status 3 and added to the local list before the server
        // replies. AddFriendCallback then refetches friends to replace this local state.
        friend.friendStatus = 3;
        friends.add(friend);
        Map<String, Object> data = new HashMap<String,Object>();
        data.put("uid", "" + friend.uid);
        ApiClient.request("addFriend", data, new AddFriendCallback(this));

        holder.actionButton.setText(MediaUtils.getStringRes(this, R.string.cancel_request));
        holder.actionButton.setTextColor(ResourcesCompat.getColor(getResources(), R.color.orange_button, null));
        // The same button now cancels: a second tap calls denyFriend with the same friend and
        // holder.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                denyFriend(friend, holder);
            }
        });
    }

    /**
     * The drawer stays locked while the help overlay or the shade is visible, even though the
     * width is restored.
     */
    public void unlockDrawer()
    {
        if(drawerWidth > 0)
        {
            drawerContent.getLayoutParams().width = drawerWidth;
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

    public void openSettings(String settingName)
    {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.putExtra("setting", settingName);
        intent.putExtra("backFinishes", true);
        startActivity(intent);
    }

    public void openMessages(Friend friend) {
        hideSearchKeyboard();
        int groupId = 0;

        // Friends are keyed by the decimal string of uid. Without a known thread, groupId 0 is
        // sent.
        if(friendGroupIds.containsKey("" + friend.uid)) {
            groupId = friendGroupIds.get("" + friend.uid);
        }

        Intent intent = new Intent(this, MessageActivity.class);

        // If adding an extra throws, the activity is still started, with only the extras set
        // before the failure.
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

    public void fetchDiscoverPages()
    {
        Map<String, Object> data = new HashMap<String,Object>();
        data.put("requestDiscoveryPages", "" + "all");
        // Asks for all discovery pages, at most 30.
        data.put("requestDiscoveryLimit", 30);
        ApiClient.request("getPageDiscover", data, new DiscoverResponseHandler(this));
    }

    public void fetchPages() {
        ApiClient.request("getPages", new HashMap<String, Object>(), new PagesUpdateCallback(this));
    }

    public void hideHelp()
    {
        findViewById(R.id.mainHelp).setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // If help is still needed, the help dialog follows closing the overlay.
        if(needsHelp)
            showHelpDialog();
    }

    /**
     * The key changes whenever any avatar field changes. For example, uid 12, profileImage 3,
     * profileBGColor "blue" and profileColor "red" give "12:3:blue:red".
     */
    public String friendKey(Friend friend)
    {
        String key = "" + friend.uid + ":" + friend.profileImage + ":" + friend.profileBGColor + ":" + friend.profileColor;
        return key;
    }

    public void muteGroup(MessageThread group)
    {
        int groupId = group.groupId;

        // Thread id 0 is never sent to the server.
        if(groupId == 0)
            return;

        Map<String, Object> data = new HashMap<String,Object>();
        data.put("groupId", "" + groupId);
        data.put("type", "" + 1);

        // On success, the thread's local isMuted is set to false.
        ApiClient.request("muteMessage", data, new FlagCallback(group, false));
    }

    public void showInvalidPageCodeError()
    {

        Toast.makeText(this, MediaUtils.getStringRes(this, R.string.error_message_invalid_page_code), Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A returned pageId of 0 or less does not refresh anything.
        if (requestCode == pageRequestCode && resultCode == RESULT_OK)
        {
            int groupId =  data.getIntExtra("pageId", 0);
            if(groupId > 0)
            {
                refreshGroup(groupId);
            }
        }

        // Shows the crop UI for the captured file before saving it to the gallery and loading it
        // into the cropper.
        if (requestCode == avatarRequestCode && resultCode == RESULT_OK)
        {
            File outFile = getAvatarFile();
            cropView.setVisibility(View.VISIBLE);
            placeHolderView.setVisibility(View.INVISIBLE);
            cameraButton.setVisibility(View.GONE);
            imageHolder.setVisibility(View.GONE);
            gridOverlay.setVisibility(View.VISIBLE);
            placeHolderViewOverlay.setAlpha((float)0.5);
            avatarCard.setVisibility(View.VISIBLE);
            saveMediaToGallery(outFile);
            loadAlbumImage(outFile.getAbsolutePath());
        }
    }

    /**
     * Back is handled in a fixed priority: open drawer, help overlay, empty view, page info,
     * profile, search overlay, then the contacts fragment. super.onBackPressed is never called, so
     * back never finishes this activity from here. When nothing matches, back does nothing.
     */
    @Override
    public void onBackPressed() {

        if(drawerLayout.A(GravityCompat.START))
        {
            // While menuState is above zero, back is ignored entirely with the drawer open.
            if(menuState > 0)
                return;
            View editAvatar = findViewById(R.id.navMenuEditAvatarContainer);
            // If we're on the edit avatar page, switch
            if(editAvatar.getVisibility() == View.VISIBLE)
            {
                // If we're in crop edit, go back
                if(placeHolderViewOverlay.getVisibility() == View.VISIBLE && albumImageGrid.getVisibility() == View.VISIBLE)
                {
                    // If we're in the crop view
                    if(cropView.getVisibility() == View.VISIBLE)
                    {
                        // Back only removes the crop while cropBlockingView is GONE. Otherwise it
                        // is swallowed, so the crop cannot be left mid-operation.
                        if(cropBlockingView.getVisibility() == View.GONE) {
                            avatarRemoveButton.callOnClick();
                        }


                    }
                    else
                    {
                        MediaUtils.slidePanels(albumImageGrid, albumListView);
                        flashAlbumTitle("Albums");
                    }

                }
                else // Just go back to edit menu
                {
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
                    ((FriendsNewFragment) friendsFragment).handleBack();
                }
            }
            catch(Exception ex)
            {

            }
        }
    }

    /**
     * setContentView has to run before the setup calls that look up views. Cached messages,
     * friends and pages are loaded before the intent is read, so the lists are filled before any
     * network reply.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCount++;
        prepareWindow();
        MediaUtils.prepareActivity(this);
        setContentView(R.layout.activity_main);
        setupToolbar();
        setupDrawer();
        setupConversationList();
        setupNavigationMenu();
        setupSwipeRefresh();
        StartupHelper.init();
        SessionPrefs.load();
        setupSearchBar();
        setupBottomBar();
        setupFriendsPanel();
        setupPageInfoView();
        fetchDiscoverPages();
        setupEditAvatar();
        loadCachedMessages();
        loadCachedFriends();
        loadCachedPages();
        readIntentExtras(getIntent());
        checkStartupState();
        registerListeners();

        // Coming from the splash screen, show the lock screen first when it is enabled
        try {
            // Any exception here, such as a missing source string, is swallowed and the lock
            // screen is skipped.
            if (getIntent().hasExtra("source") && getIntent().getStringExtra("source").equals("splash")
                    && LockActivity.isLockEnabled()) {
                startActivity(new Intent(this, LockActivity.class));
            }
        }
        catch(Exception e)
        {

        }

        loadAvatar(R.id.navMenuProfileImage);
        loadRoundedAvatar(R.id.bridaNorToolbarLeftImage, 32.0f);
        // Deep-link data is handled only after all views and caches are set up.
        if(getIntent() != null && getIntent().getData() != null) {
            handleIntentData();
        }
    }

    /**
     * Both timers are stopped so no callbacks run after destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopRefreshTimer();
        stopPollTimer();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Extras are read before the new intent is handled, so handleNewIntent sees the updated
        // state.
        readIntentExtras(intent);
        handleNewIntent(intent);
        super.onNewIntent(intent);
    }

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

        // Code 200 is the camera permission. Denial only shows a toast.
        if (requestCode == 200)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                launchCameraCapture();
            } else {
                // Permission denied
                Toast.makeText(this, MediaUtils.getStringRes(this, R.string.error_message_photo_take_permission), Toast.LENGTH_SHORT).show();
            }
        }

        // Every permission result, including the two handled above, is also passed to the friends
        // fragment when it is attached.
        FriendsNewFragment friendsFragment = (FriendsNewFragment) getFriendsFragment();

        if(friendsFragment != null) {
            friendsFragment.handlePermissionResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replaces the group name cache on every resume, so nicknames are queried again after
        // returning to the screen.
        groupNames = new HashMap<String,String>();
        initSession();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startPolling();
        startSessionTimer();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A java.util.Timer cannot be scheduled again after cancel, so the refresh timer has to be
        // recreated before it is used after onStart.
        refreshTimer.cancel();
        refreshTimer.purge();
    }

    @Override
    public void disableControls() {
        super.disableControls();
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
        // forces an open drawer shut. enableControls follows the same rule.
        if(drawerLayout != null && !drawerLayout.A(GravityCompat.START))
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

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

        // A visible profile is closed while controls are disabled.
        if(pageProfileView != null) {
            if(pageProfileView.getVisibility() == View.VISIBLE) {
                pageProfileView.hideProfile();
            }
        }


    }

    @Override
    public void enableControls() {
        super.enableControls();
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

        if(drawerLayout != null && !drawerLayout.A(GravityCompat.START))
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if(swipeRefresh != null)
            swipeRefresh.setVisibility(View.VISIBLE);
        if(swipeRefresh != null) {
            swipeRefresh.setEnabled(true);
        }
        if(recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        // Views are restored after the list and refresh control become visible again.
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

}
