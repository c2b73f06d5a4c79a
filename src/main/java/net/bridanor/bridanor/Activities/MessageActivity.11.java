package net.bridanor.bridanor.Activities;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.i_2;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DownloadingVideoView;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.VideoDetails;
import net.bridanor.bridanor.VideoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import uc.BaseActivity;

/**
 * Screen for one conversation, either a group (groupId > 0) or one or more users. It merges
 * message batches into the adapter, shows the press-and-hold media preview and the full-screen
 * viewers, and starts a send by requesting recipients' public keys.
 */
public class MessageActivity extends BaseActivity {
    /**
     * Static, so the locked state is shared by every instance of this screen in the process.
     */
    private static boolean isLocked = false;
    TextView blockUserText;
    TextView muteNotificationsText;
    private Button addFriendButton;
    private Button blockUserButton;
    private Button attachButton;
    private Button friendsButton;
    private RecyclerView messageList;
    private Button callButton;
    private View offlineOverlay;
    private LinearLayoutManager layoutManager;
    private RelativeLayout optionsLayout;
    private RelativeLayout headerLayout;
    private MessageAdapter conversation;
    private PrivateKey privateKey;
    private DownloadingVideoView cameraView;
    private VideoPlayer attachmentDialog;
    public RelativeLayout activeItemLayout;
    private ImageView previewImage;
    private ProgressBar uploadProgress;
    private EditText messageInput;
    private PopupWindow menuPopup;
    private RelativeLayout addFriendLayout;
    private RelativeLayout blockUserLayout;
    private RelativeLayout bottomLayout;
    TextView addFriendText;
    /**
     * These three download flags are static too, so all open conversations share them.
     */
    private static boolean autoDownloadEnabled;
    private static boolean downloadInProgress;
    private static boolean allowCellularLoads;
    private Boolean composeEmpty = false;
    private int groupId = 0;
    private int userId = 0;
    private JSONArray userIds = new JSONArray();
    private JSONArray messageIds = new JSONArray();
    private int lastMessageId = 0;
    private boolean isSending2 = false;
    private boolean isClosed = false;
    private Button groupMessageButton = null;
    private int scrollOffset = 0;
    private ChatMessage selectedMessage = null;
    /**
     * Keyed by message id. mergeMessages checks it so a message that arrives in two batches is
     * added only once.
     */
    private Map<Integer, ChatMessage> messagesById = new HashMap<>();
    private int lastVisible = 0;
    private Map<Integer, DownloadTask> pendingDownloads = new HashMap<>();
    private i_2 activeMenu = null;
    private MenuItem muteMenuItem = null;
    private boolean isMenuOpen = false;
    private Button loadButton = null;
    private int pendingMessageId = 0;
    /**
     * Evaluated once, when the class is loaded. Later changes to the underlying setting are not
     * seen until the process restarts.
     */
    public static boolean isOfflineMode = CryptoUtils.isPlayMessagesEnabled();

    @Override
    public void onConnectionRestored() {
        super.onConnectionRestored();
        // The load button is only re-enabled while the offline overlay is absent or not visible.
        if (loadButton != null && (offlineOverlay == null || offlineOverlay.getVisibility() != View.VISIBLE)) {
            loadButton.setEnabled(true);
        }
        if (callButton != null) {
            callButton.setEnabled(true);
        }
        if (groupMessageButton != null) {
            groupMessageButton.setEnabled(true);
        }
        // The view looked up here is the offline overlay, whatever the local name says.
        View scrollUpButton = findViewById(R.id.messageUserOfflineOverlay);
        if (scrollUpButton != null) {
            scrollUpButton.setVisibility(View.GONE);
        }
        if (cameraView != null) {
            // Any open viewer gets the same status update as the screen.
            cameraView.setInternetStatus(1);
        }
        if (attachmentDialog != null) {
            attachmentDialog.setInternetStatus(1);
        }
        // Cleared before togglePlayback() so that playback sees the reopened state.
        isClosed = false;
        togglePlayback();
        if (optionsLayout != null) {
            optionsLayout.setVisibility(View.VISIBLE);
        }
    }
    public void showMessageView(final ChatMessage mediaItem, final int messageKey, final String uuid) {
        // Hiding the keyboard may fail if nothing has focus. That failure is ignored so the viewer
        // still opens.
        try {
            hideKeyboard();
        }
        catch (Exception ex) {
        }
        // The recorder and media state are reset before a new viewer is attached, so two sources
        // never run at once.
        this.releaseMediaRecorder();
        int keyboardHeight = this.getStatusBarHeight();
        this.scrollOffset = 0;
        this.resetMediaState();
        mediaItem.stopCountdown();
        // Only scrolls when the list is offset by more than the status bar height, and records how
        // far it moved. Example: height 72 and offset 300 scroll up by 72, giving scrollOffset =
        // 72. An offset of 50 leaves scrollOffset at 0.
        if (this.messageList.computeVerticalScrollOffset() > keyboardHeight) {
            this.messageList.scrollBy(0, keyboardHeight * -1);
            this.scrollOffset = keyboardHeight;
        }
        selectedMessage = mediaItem;
        boolean showCamera = true;
        Thread workerThread = null;
        DownloadTask downloadProgress = null;
        // A download already running for this message is handed to the viewer, which waits on its
        // thread instead of starting another.
        if (pendingDownloads.size() > 0 && pendingDownloads.containsKey(messageKey)) {
            downloadProgress = pendingDownloads.get(messageKey);
            workerThread = downloadProgress.thread;
        }
        if (activeItemLayout != null && BridaNor.mediaWithoutHold) {
            this.hideOverlay();
        }
        // In this mode, type-1 videos play from the cached file at
        // filesDir/message-<groupId>/<high-def name>. The early return means no
        // DownloadingVideoView is created.
        if (mediaItem.videoType == 1 && isOfflineMode) {
            VideoPlayer videoPlayer = new VideoPlayer(this);
            ViewGroup viewGroup = (ViewGroup)findViewById(16908290);
            ViewGroup rootLayout = (ViewGroup)viewGroup.getChildAt(0);
            rootLayout.addView(videoPlayer);
            File basePath = new File(getFilesDir() + "/message-" + getGroupId());
            File shiftedFile = new File(basePath, getHighDefFileName(messageKey));
            videoPlayer.cacheFile = shiftedFile;
            videoPlayer.messageKey = messageKey;
            videoPlayer.label = uuid;
            videoPlayer.groupId = groupId;
            videoPlayer.mediaItem = mediaItem;
            videoPlayer.avatarWidth = mediaItem.userId;
            videoPlayer.avatarHeight = mediaItem.profileImage;
            videoPlayer.avatarColorA = mediaItem.profileBackgroundColor;
            videoPlayer.avatarColorB = mediaItem.profileColor;
            videoPlayer.displayName = mediaItem.getDisplayName();
            videoPlayer.loadAvatarFile(conversation.getMediaFile(mediaItem));
            videoPlayer.messageActivity = this;
            videoPlayer.bind(mediaItem.videoInfo);
            // Stores the parsed video details back on the message, so the next bind() for it
            // receives them.
            videoPlayer.moovListener = new VideoPlayer.MoovListener() {
                @Override
                public void onMoovLoaded(VideoDetails videoInfo) {
                    mediaItem.videoInfo = videoInfo;
                }
            };
            attachmentDialog = videoPlayer;
            // Starts fully transparent and fades in over 200 ms.
            videoPlayer.setAlpha(0f);
            attachmentDialog.animate().alpha(1f).setDuration(200).start();
            return;
        }
        cameraView = new DownloadingVideoView(this);
        ViewGroup viewGroup = (ViewGroup)findViewById(16908290);
        ViewGroup rootLayout = (ViewGroup)viewGroup.getChildAt(0);
        cameraView = new DownloadingVideoView(this);
        cameraView.messageKey = messageKey;
        cameraView.label = uuid;
        cameraView.groupId = groupId;
        cameraView.waitThread = workerThread;
        cameraView.downloadProgress = downloadProgress;
        cameraView.mediaItem = mediaItem;
        cameraView.avatarWidth = mediaItem.userId;
        cameraView.avatarHeight = mediaItem.profileImage;
        cameraView.avatarColorA = mediaItem.profileBackgroundColor;
        cameraView.avatarColorB = mediaItem.profileColor;
        cameraView.displayName = mediaItem.getDisplayName();
        // Type-1 messages open the downloading viewer in block mode.
        cameraView.blockMode = mediaItem.videoType == 1;
        cameraView.messageActivity = this;
        // If the preview overlay is visible, its image becomes the viewer's thumbnail and the
        // fade-in is skipped. In either case the overlay is dismissed before the viewer is added.
        if (activeItemLayout != null && BridaNor.mediaWithoutHold) {
            // Reuse the preview already on screen instead of fading in
            if (activeItemLayout.getVisibility() == View.VISIBLE) {
                cameraView.setThumbnail(previewImage.getDrawable());
                showCamera = false;
            }
            this.dismissMediaOverlay(false);
        }
        // Added to the hierarchy before loadVideo() starts loading.
        rootLayout.addView(cameraView);
        cameraView.loadVideo();
        if (showCamera) {
            cameraView.setAlpha(0f);
            cameraView.animate().alpha(1f).setDuration(200).start();
        }
    }

    public void addMessages(JSONArray messages) {
        this.mergeMessages(messages, false);
    }

    public void sendMessage(final String msg) {
        // When locked, input and send stay disabled with a progress indicator until the send
        // finishes. Otherwise the input is cleared at once.
        if (isLocked) {
            messageInput.setEnabled(false);
            ((Button)findViewById(R.id.messageUserSend)).setVisibility(View.GONE);
            findViewById(R.id.messageUserSendProgress).setVisibility(View.VISIBLE);
        }
        else {
            messageInput.setText("");
        }
        // Comes after clearing the input. The clear can fire onTextChanged and a typing-start
        // while focused, so the stop has to be the last signal sent.
        this.sendTypingStop();
        (new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    // Recipient priority is group, then a multi-user list, then a single user id,
                    // with the single id sent as a string. If none applies, the request goes out
                    // with empty params.
                    if (groupId > 0) {
                        params.put("groupId", getGroupId() + "");
                    } else if (userIds != null && userIds.length() > 1) {
                        params.put("recipientIds", userIds);
                    } else if (userId > 0) {
                        params.put("recipientIds", userId + "");
                    }
                } catch (Exception ex) {
                }
                String method = "publicKey";
                // Only the public keys are requested here. PublicKeysCallback receives msg and
                // carries on the send.
                ApiClient.request(method, params, (new PublicKeysCallback(MessageActivity.this.getMessageActivity(), msg)));
            }
        }).run();
    }

    /**
     * Does nothing unless BridaNor.mediaWithoutHold is set.
     */
    public void showMediaOverlay(ChatMessage mediaItem) {
        if (BridaNor.mediaWithoutHold) {
            openMediaOverlay(mediaItem);

            try {
                hideKeyboard();
            }
            catch (Exception ex) {
            }

            if (activeItemLayout != null) {
                activeItemLayout.clearAnimation();
                activeItemLayout.setVisibility(View.VISIBLE);
                activeItemLayout.setAlpha(0);
                activeItemLayout.animate().alpha(1).setDuration(200).start();
            }
        }
    }

    /**
     * Synchronized so that two quick taps cannot build two overlays. The first call builds the
     * overlay and adds it to the root. Later calls reuse it, retag it and reload the thumbnail.
     */
    public synchronized void openMediaOverlay(ChatMessage mediaItem) {
        try {
            if (activeItemLayout == null) {
                activeItemLayout = new RelativeLayout(this);
                activeItemLayout.setClickable(true);
                activeItemLayout.setVisibility(View.VISIBLE);
                // Black at 55% opacity: 0.55 * 255 = 140.25, which truncates to alpha 140.
                int color = Color.argb((int)(0.55 * 255), 0, 0, 0);
                activeItemLayout.setBackgroundColor(color);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                activeItemLayout.setLayoutParams(layoutParams);
                // The tag holds the id of the message currently previewed.
                activeItemLayout.setTag(mediaItem.messageId);

                previewImage = new ImageView(this);
                previewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                this.loadThumbnail(previewImage, mediaItem);
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                previewImage.setLayoutParams(layoutParams);

                ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
                spinner.setIndeterminate(true);
                spinner.setVisibility(View.VISIBLE);
                spinner.setProgressTintList(ColorStateList.valueOf(AppStorage.getColorRes(this, R.color.blueButton)));
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                // Although created with MATCH_PARENT, the spinner is then fixed at 100 × 100 px.
                layoutParams.height = 100;
                layoutParams.width = 100;
                spinner.setLayoutParams(layoutParams);

                activeItemLayout.addView(previewImage);
                activeItemLayout.addView(spinner);

                // If building the progress card fails, the overlay is still shown. uploadProgress
                // then keeps whatever it held before.
                try {
                    CardView progressCard = new CardView(this);
                    int barColor = AppStorage.getColorRes(this, R.color.main_bg_color);
                    b0.a_2.d(barColor, 1);
                    progressCard.setCardBackgroundColor(barColor);
                    progressCard.setRadius(BridaNor.dpToPx(3));
                    activeItemLayout.addView(progressCard);
                    // Layout params are changed only after addView, because addView is what
                    // assigns them to the card.
                    progressCard.getLayoutParams().width = (int)BridaNor.dpToPx(55);
                    progressCard.getLayoutParams().height = (int)BridaNor.dpToPx(6);
                    ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams)progressCard.getLayoutParams();
                    layoutParams2.leftMargin = (int)BridaNor.dpToPx(8);
                    layoutParams2.topMargin = (int)BridaNor.dpToPx(8);
                    ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                    progressBar.setIndeterminate(false);
                    // Stretches the thin horizontal bar vertically by 10×, inside a card 55 dp
                    // wide and 6 dp tall.
                    progressBar.setScaleY(10f);
                    progressBar.setVisibility(View.VISIBLE);
                    progressCard.addView(progressBar);
                    progressBar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    progressBar.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    progressBar.setProgress(0);
                    uploadProgress = progressBar;
                }
                catch (Exception ex) {
                }
                ViewGroup viewGroup = (ViewGroup)findViewById(16908290);
                ViewGroup rootLayout = (ViewGroup)viewGroup.getChildAt(0);
                rootLayout.addView(activeItemLayout);
            }
            else {
                activeItemLayout.setTag(mediaItem.messageId);
                activeItemLayout.bringToFront();
                activeItemLayout.setVisibility(View.VISIBLE);

                this.loadThumbnail(previewImage, mediaItem);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With prepend, an empty batch sets the adapter item count to 0. Without prepend, a null or
     * empty batch changes nothing. Entries that fail to parse are skipped one by one.
     */
    public void mergeMessages(JSONArray messages, boolean prepend) {
        if (messages != null && messages.length() == 0) {
            if (prepend) {
                try {
                    conversation.setItemCount(0);
                }
                catch (Exception ex) {
                }
                return;
            }
        }
        if (messages == null || messages.length() == 0) {
            return;
        }
        if (messageIds == null) {
            messageIds = new JSONArray();
        }
        List<ChatMessage> newItems = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            try {
                JSONObject item = messages.getJSONObject(i);
                ChatMessage msgItem = new ChatMessage();
                if (composeEmpty) {
                    msgItem.cancel();
                }
                msgItem.activity = this;
                msgItem.loadFromJson(item);
                // The key is attached after loadFromJson has filled in the message.
                msgItem.privateKey = privateKey;
                int msgId = msgItem.getMessageId();
                // Videos already saved locally are marked finished at full progress, so they are
                // not shown as downloading.
                if (msgItem.isVideo && hasSavedImage(msgId)) {
                    msgItem.progressWeight = 1.0F;
                    msgItem.isActive = false;
                    msgItem.isFinished = true;
                }
                // Duplicate ids are skipped. lastMessageId only ever grows, and messageIds holds
                // the ids as strings.
                if (!messagesById.containsKey(msgId)) {
                    newItems.add(msgItem);
                    messageIds.put("" + msgId);
                    messagesById.put(msgId, msgItem);
                    lastMessageId = Math.max(lastMessageId, msgId);
                }
            }
            catch (Exception ex) {
            }
        }
        // Prepending relies on the adapter already existing. The first load always goes through
        // the creation branch below.
        if (prepend) {
            if (newItems.size() > 0) {
                // Records the first new message of the batch as the visible anchor.
                lastVisible = newItems.get(0).messageId;
            }
            conversation.prependItems(newItems);
        } else if (conversation == null) {
            if (newItems.size() > 0) {
                lastVisible = newItems.get(0).messageId;
            }
            conversation = new MessageAdapter(this, newItems);
            conversation.setHeaderEnabled(true);
            messageList.setAdapter(conversation);
            conversation.setActivity(this);
        } else {
            try {
                conversation.addItems(newItems);
            }
            catch (Exception ex) {
            }
        }
    }

    public void createThread(Map<String, Object> params) {
        (new SendMessageFileThread(params, this)).start();
    }

    public void uploadMessage(JSONObject file, String thumbData) {
        (new UploadFilesThread(file, thumbData, this)).start();
    }

    public void showThreadNewMenu(View anchor) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.message_custom_menu, null);

        // The menu is two-thirds of the screen width; for example, 1080 px gives 720.
        int width = (int)(BridaNor.getScreenWidth() / 1.5);
        menuPopup = new PopupWindow(popupView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
        menuPopup.showAsDropDown(anchor);
        // Set after showing, then update() applies the change to the popup already on screen.
        menuPopup.setOutsideTouchable(true);
        menuPopup.update();
        menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isMenuOpen = false;
            }
        });

        addFriendLayout = (RelativeLayout)popupView.findViewById(R.id.messageMenuAddFriendRelativeLayout);
        addFriendText = (TextView)popupView.findViewById(R.id.messageMenuAddFriendTextView);
        addFriendButton = (Button)popupView.findViewById(R.id.messageMenuAddFriendButton);

        RelativeLayout groupLayout = (RelativeLayout)popupView.findViewById(R.id.messageMenuGroupDetailsRelativeLayout);
        groupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroupDetails();
                dismissMenuPopup();
            }
        });

        blockUserLayout = (RelativeLayout)popupView.findViewById(R.id.messageMenuBlockUserRelativeLayout);
        blockUserText = (TextView)popupView.findViewById(R.id.messageMenuBlockUserTextView);
        blockUserButton = (Button)popupView.findViewById(R.id.messageMenuBlockUserButton);

        bottomLayout = (RelativeLayout)popupView.findViewById(R.id.messageMenuMuteNotificationsRelativeLayout);
        muteNotificationsText = (TextView)popupView.findViewById(R.id.messageMenuMuteNotificationsTextView);
        attachButton = (Button)popupView.findViewById(R.id.messageMenuMuteNotificationButton);

        RelativeLayout deleteThreadLayout = (RelativeLayout)popupView.findViewById(R.id.messageMenuDeleteThreadRelativeLayout);
        deleteThreadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
                dismissMenuPopup();
            }
        });

        RelativeLayout deleteRelativeLayout = (RelativeLayout)popupView.findViewById(R.id.messageMenuDeleteRelativeLayout);
        deleteRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isGroupChat()) {
                    showDestructionView();
                }
                else {
                    showDestructDialog();
                }
                dismissMenuPopup();
            }
        });

        TextView deleteTextView = (TextView)popupView.findViewById(R.id.messageMenuDeleteTextView);

        // Group chats show group details and delete-thread. One-to-one chats show the friend and
        // block rows instead.
        if (this.isGroupChat()) {
            groupLayout.setVisibility(View.VISIBLE);
            addFriendLayout.setVisibility(View.GONE);
            blockUserLayout.setVisibility(View.GONE);
            deleteThreadLayout.setVisibility(View.VISIBLE);
            deleteTextView.setText(AppStorage.getStringRes(this, R.string.text_destruct_message));
        }
        else {
            groupLayout.setVisibility(View.GONE);
            addFriendLayout.setVisibility(View.VISIBLE);
            blockUserLayout.setVisibility(View.VISIBLE);
            deleteThreadLayout.setVisibility(View.GONE);
            deleteTextView.setText(AppStorage.getStringRes(this, R.string.text_destruct_delete));
        }
        this.setupMuteRow(bottomLayout, muteNotificationsText, attachButton);
        this.setupBlockRow(blockUserLayout, blockUserText, blockUserButton);
        this.setupFriendRow(addFriendLayout, addFriendText, addFriendButton);
        // Applied after the setup calls so it overrides any visibility they set.
        if (composeEmpty) {
            bottomLayout.setVisibility(View.GONE);
            addFriendLayout.setVisibility(View.GONE);
            blockUserLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each entry needs mid and active. Active entries also need views_allowed, time_allowed, views
     * and first; last and viewStats are optional. An entry with a missing key, or one whose
     * message is not in the adapter, throws and is skipped.
     */
    public void updateViewStats(JSONArray stats) {
        if (stats == null || stats.length() == 0) {
            return;
        }

        for (int i = 0; i < stats.length(); i++) {
            try {
                JSONObject stat = stats.getJSONObject(i);
                int messageId = stat.getInt("mid");
                int active = stat.getInt("active");
                // An inactive entry removes the message, and nothing else is applied for it.
                if (active == 0) {
                    this.deleteMessage(messageId);
                    continue;
                }
                int viewsAllowed = stat.getInt("views_allowed");
                int timeAllowed = stat.getInt("time_allowed");
                int timesViewed = stat.getInt("views");
                int firstViewTimestamp = stat.getInt("first");
                int lastViewed = stat.has("last") ? stat.getInt("last") : 0;
                JSONArray viewStats = stat.has("viewStats") ? stat.getJSONArray("viewStats") : null;
                final ChatMessage message = conversation.getItemById(messageId);
                if (message.lastViewed != lastViewed) {
                    message.lastViewed = lastViewed;
                }

                // Skip messages whose stats are unchanged
                if (
                    (
                        viewStats == null ||
                        message.viewStats == null ||
                        message.viewStats.toString().equals(viewStats.toString())
                    ) &&
                    message.getTimesViewed() == timesViewed &&
                    message.viewsAllowed == viewsAllowed &&
                    message.timeAllowed == timeAllowed &&
                    message.firstViewTimestamp == firstViewTimestamp
                ) {
                    continue;
                }

                // The first-view time is updated only when the view stats changed or none were
                // sent. If the local message has no stats but the server sends some, neither the
                // stats nor the first-view time is stored.
                if (
                    viewStats != null &&
                    message.viewStats != null &&
                    !message.viewStats.toString().equals(viewStats.toString())
                ) {
                    if (message.firstViewTimestamp != firstViewTimestamp) {
                        message.firstViewTimestamp = firstViewTimestamp;
                        message.updateTimeOffset();
                    }
                    message.viewStats = viewStats;
                }

                else if (viewStats == null) {
                    if (message.firstViewTimestamp != firstViewTimestamp) {
                        message.firstViewTimestamp = firstViewTimestamp;
                        message.updateTimeOffset();
                    }
                }
                message.viewsAllowed = viewsAllowed;
                message.timeAllowed = timeAllowed;
                // The view count never goes down. Example: local 3 and server 2 keep 3.
                message.setTimesViewed(Math.max(timesViewed, message.getTimesViewed()));
                if (pendingMessageId == messageId) {
                    broadcastCurrentDetails();
                }
                if (message.isVideo) {
                    // viewsAllowed 0 means no limit. An exhausted video is removed unless it is
                    // the one open, or tickCountdown(false) returns true.
                    if (message.viewsAllowed > 0 && message.viewsAllowed <= message.countViews(0)) {
                        if ((selectedMessage == null || selectedMessage.messageId != message.messageId) && !message.tickCountdown(false)) {
                            removeMessage(messageId, false, true);
                            continue;
                        }
                    }
                    if (selectedMessage != null && selectedMessage.messageId == message.messageId) {
                        if (cameraView != null) {
                            cameraView.refreshPlaysLeft();
                        }
                        if (attachmentDialog != null) {
                            attachmentDialog.refreshPlaysLeft();
                        }
                    }
                }
                // This method can run off the UI thread, so the view refresh is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message.refreshView();
                    }
                });
            }
            catch (Exception ex) {
            }
        }
    }

    @SuppressLint("RestrictedApi")
    public void refreshMenuItems(final boolean enabled) {
        // The mute menu item is re-set only while activeMenu.d() is true. The popup's mute row is
        // refreshed only once the popup has been built.
        isSending2 = enabled;
        if (activeMenu != null && activeMenu.d()) {
            if (muteMenuItem != null) {
                try {
                    this.setupMuteMenuItem(muteMenuItem);
                    ((View)muteMenuItem).getParent().requestLayout();
                }
                catch (Exception ex) {
                }
            }
        }
        if (bottomLayout != null) {
            if (muteNotificationsText != null) {
                if (attachButton != null) {
                    try {
                        this.setupMuteRow(bottomLayout, muteNotificationsText, attachButton);
                    }
                    catch (Exception ex) {
                    }
                }
            }
        }
    }

    public void updateSendButton() {
        Button sendButton = (Button)findViewById(R.id.messageUserSend);
        // Whitespace-only input counts as empty and disables send.
        if (TextUtils.getTrimmedLength(messageInput.getText()) == 0) {
            sendButton.setText("\uf213");
            sendButton.setEnabled(false);
        }
        else {
            sendButton.setText("\uf214");
            sendButton.setEnabled(true);
        }
    }

    public void deleteMessage(final int messageId) {
        this.deleteMessageById(messageId, true);
    }

    public void autoDownloadMessage(final int messageId) {
        // Acts only while auto-download is enabled or a download is running. On non-WiFi
        // connections, cellular loads must be allowed.
        if (autoDownloadEnabled || downloadInProgress) {
            if (!this.hasSavedImage(messageId)) {
                if (!allowCellularLoads && ApiClient.getConnectionType() != ApiClient.ConnectionType.ConnectionTypeWiFi) {
                    return;
                }
                startWorkerThread(messageId);
            }
            else {
                // A saved file marks the message finished without downloading. isInitialized is
                // cleared as well.
                ChatMessage message = messagesById.get(messageId);
                if (message != null) {
                    message.progressWeight = 1.0F;
                    message.isActive = false;
                    message.isFinished = true;
                    message.isInitialized = false;
                }
            }
        }
    }

    public void addInputWatcher() {
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSendButton();
                // Typing-start is sent only while the input has focus, so text set while unfocused
                // does not emit it.
                if (getCurrentFocus() == messageInput) {
                    sendTypingStart();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                resizeComposeInput();
            }
        });
    }
}
