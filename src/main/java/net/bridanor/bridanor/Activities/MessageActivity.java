package net.bridanor.bridanor.Activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.menu.i_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;

import media.MediaPlayerController;

import network.ApiError;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.AttachmentPanel;
import net.bridanor.bridanor.CacheDatabase;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.DatContactsCompletionView;
import net.bridanor.bridanor.MediaPreviewView;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.MessageViewHolder;
import net.bridanor.bridanor.TimeSlider;
import net.bridanor.bridanor.UncoverView;
import net.bridanor.bridanor.VideoDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import socket.SocketConnection;

import base.BaseActivity;

public class MessageActivity extends BaseActivity {

    /**
     * Holds the activity only weakly, so a slow mute request does not keep a finished activity
     * alive. If the activity has been collected, the result is dropped.
     */
    private static class MuteCallback implements ApiClient.ApiCallback {
        private WeakReference<MessageActivity> activityRef;
        private boolean muted;

        @Override
        public void onSuccess(Object response) {
            MessageActivity activity = activityRef.get();
            if (activity != null) {
                activity.onMuteChanged(muted);
            }
        }

        private MuteCallback(MessageActivity activity, boolean muted) {
            activityRef = new WeakReference<>(activity);
            this.muted = muted;
        }

        /**
         * A failed mute request changes nothing on screen.
         */
        @Override
        public void onFailure(ApiError error) {}
    }

    public static boolean isOpen;
    static boolean isVideoTempEnabled = true;
    private static int maxContactCount = 6;
    private static int friendsRequestCode = 468;
    static int messageActionRequest = 134;
    private static boolean autoDownloadEnabled;
    private static int maxConcurrentDownloads = 3;
    private static boolean allowCellularLoads;
    private static boolean pendingRestart;
    static int groupDetailsRequestCode = 521;
    /**
     * Read once when the class loads, so it does not change for later instances of this activity.
     */
    public static boolean playMessagesEnabled = CryptoUtils.isPlayMessagesEnabled();
    /**
     * Read once when the class loads, like playMessagesEnabled.
     */
    static boolean sendMessagesEnabled = CryptoUtils.isSendMessagesEnabled();
    private static boolean reloadOnResume = false;
    static int imageSizePx = 1000;
    private static boolean firstOpen = true;
    private DatContact[] contacts;
    TextView titleLabel;
    private ArrayAdapter<DatContact> contactsAdapter;
    TextView subtitleLabel;
    private Button expireButton;
    private Button lockButton;
    private Map<Integer, DatContact> contactsById;
    private Button viewsButton;
    private Button friendsButton;
    private RecyclerView messageList;
    private Handler refreshHandler;
    private RelativeLayout bottomBar;
    private Runnable refreshRunnable;
    private ImageView previewImage;
    private LinearLayout bubbleContainer;
    private TextView fileNameText;
    private Handler repeatHandler;
    private View dividerView;
    private View attachView;
    private Runnable repeatRunnable;
    private View headerView;
    private Button loadButton;
    private View composeHint;
    private SocketConnection socketConnection;
    private View footerView;
    private TextView conversationNameText;
    private View statusIndicator;
    private LinearLayoutManager layoutManager;
    private Button cameraButton;
    private RelativeLayout composeLayout;
    private Button recordButton;
    private Runnable hideRunnable;
    private RelativeLayout bottomLayout;
    private String mediaWidth;
    private Button pinButton;
    private RelativeLayout optionsLayout;
    private String mediaHeight;
    private Button callButton;
    private RelativeLayout infoLayout;
    private Button muteButton;
    private Handler hideHandler;
    private RelativeLayout blockedLayout;
    private Button addFriendButton;
    private Runnable fadeRunnable;
    private ProgressBar progressBar;
    private Button blockUserButton;
    private TextView countText;
    private Button sendButton;
    private Handler typingHandler;
    private MessageAdapter messageAdapter;
    private Handler mediaHandler;
    private TextView statusText;
    private Runnable typingRunnable;
    private PrivateKey privateKey;
    private RelativeLayout coverLayout;
    private SeekBar timeSeekBar;
    private ProgressBar userProgress;
    private RelativeLayout attachContainer;
    private CacheDatabase database;
    private Timer refreshTimer;
    private JSONObject groupUserInfo;
    private MediaPreviewView mediaPreview;
    private Timer fetchTimer;
    private AttachmentPanel attachmentPanel;
    public RelativeLayout activeItemLayout;
    private Timer countdownTimer;
    private ImageView infoButton;
    private Timer lazyLoadTimer;
    private ProgressBar uploadProgress;
    private EditText messageInput;
    private BroadcastReceiver finishReceiver;
    public JSONObject pendingPayload;
    private i_2 activeMenu;
    private View loadingView;
    private ViewGroup contentGroup;
    private View anchorView;
    private PopupWindow menuPopup;
    private View friendStatusView;
    private RelativeLayout attachmentLayout;
    private View contactsHeaderView;
    private RelativeLayout addFriendLayout;
    private RelativeLayout videoOverlay;
    private View cameraContainer;
    private RelativeLayout blockUserLayout;
    private PlayerView playerView;
    private DatContactsCompletionView contactsInput;
    TextView statusLabel;
    private Boolean isLocked = Boolean.FALSE;
    private int groupId = 0;
    private int userId = 0;
    private JSONArray members = new JSONArray();
    private JSONArray messageIds = new JSONArray();
    private boolean hasMore = false;
    private int lastVisible = 0;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean isSending = new AtomicBoolean(false);
    private boolean isVerified = false;
    private boolean isVideo = false;
    private boolean hasSavedCover = false;
    private boolean showHiddenImage = false;
    private int playerState = 0;
    private Object hiddenImage = null;
    private Object audioData = null;
    private Object coverImage = null;
    private boolean hasHiddenFlag = false;
    private String hiddenText = "";
    private int imageAttachmentCount = 0;
    private int videoAttachmentCount = 0;
    private int documentAttachmentCount = 0;
    private int audioAttachmentCount = 0;
    private boolean isLoadingMore = false;
    private boolean isClosed = false;
    private boolean contactsInit = false;
    public ChatMessage selectedMessage = null;
    private boolean isMenuOpen = false;
    private boolean contactNotFound = false;
    private ClickableSpan clickSpan = null;
    private int contactCount = 0;
    private boolean isUploading = false;
    private boolean composeEnabled = false;
    private Button groupInfoButton = null;
    private String defaultName = "";
    private String customName = "";
    public MessageViewHolder currentMessage = null;
    public int dragMessageId = 0;
    public boolean isDragging = false;
    private int contactStatus = 0;
    private ChatMessage activeChat = null;
    private UncoverView revealView = null;
    private boolean messageSaved = false;
    private int memberCount = 0;
    private long lastMessageTime = 0L;
    private float offsetPx = 0.0F;
    private Map<Integer, ChatMessage> messagesById = new HashMap<>();
    private Map<Integer, Thread> threadsById = new HashMap<>();
    private int topIndex = 0;
    private int firstUnreadIndex = 0;
    private int scrollTarget = 0;
    private int lastReadId = 0;
    private Map<Integer, DownloadTask> pendingDownloads = new HashMap<>();
    private ChatMessage editedMessage = null;
    private Map<Integer, Boolean> pendingOpen = new HashMap<>();
    private i_2 statusMenu = null;
    private MenuItem pinMenuItem = null;
    private MenuItem muteMenuItem = null;
    private MenuItem attachMenuItem = null;
    private boolean keyboardVisible = false;
    private Button camouflageButton = null;
    private ArrayList<Integer> timeValues = TimeSlider.getDefaultValues();
    private FileInputStream audioStream = null;
    private FileDescriptor audioDescriptor = null;
    private int audioSize = 0;
    private boolean cameraOpen = false;
    private byte[] coverBytes = null;
    private boolean hasCoverBytes = false;
    private File coverFile = null;
    private String coverPath = "";
    private boolean hasSecondCover = false;
    private byte[] secondCoverBytes = null;
    private boolean hasSecondCoverFile = false;
    private File secondCoverFile = null;
    private String secondCoverPath = "";
    private String aesPassword = "";
    private VideoDetails videoDetails = null;
    private MediaPlayerController videoPlayer = null;
    private UncoverView uncoverView = null;
    private int defaultViews = 0;
    private int defaultTime = 0;
    private int defaultExpireMode = 0;
    private int defaultLockMode = 0;
    private int scrollOffset = 0;
    private int lastVisibleIndex = 0;
    private int keyboardHeight = 0;
    private int keyboardBaseline = 0;
    private int retryCount = 0;
    private int sendAttempts = 0;
    private Handler uiHandler = new Handler();
    private Map<Integer, Handler> handlersById = new HashMap<>();
    private int pendingUploads = 0;
    private Map<Integer, Boolean> updatePendingById = new HashMap<>();

    private void showDeleteMessageDialog(ChatMessage message) {
        // Dialog asking to confirm deletion of one message. Cancel does nothing.
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this,
                net.bridanor.bridanor.R.style.MyDialogTheme);
        builder.s(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_delete_message));
        builder.j(AppStorage.formatMessage(this, AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.message_delete_message)));
        builder.l(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.k(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatMessage target = message;
                // An unread incoming message lowers the badge count when deleted
                if (target.incoming == 1 && target.getViewCount() == 0) {
                    int badgeCount = AppStorage.getBadgeCount();
                    AppStorage.setBadgeCount(BridaNor.getInstance().getApplicationContext(), Math.max(0, badgeCount - 1));
                }
                MessageActivity.this.deleteMessage(message.messageId, true, true);
            }
        });
        builder.v();
    }

    private void startRepeatWhileHeld() {
        // Clears any pending tick first, so a second press never runs two repeat loops.
        cancelRepeat();
        // Repeats only while the record button is tagged with Integer 1. Any other tag, or no tag,
        // only cancels.
        if (recordButton.getTag() != null && ((Integer) recordButton.getTag()).intValue() == 1) {
            // The runnable is made once and reused. Each tick reschedules itself, so ticks keep
            // coming every 300 ms until they are cancelled.
            if (repeatRunnable == null) {
                repeatRunnable = new Runnable() {
                    @Override
                    public void run() {
                        MessageActivity.this.onRepeatTick();
                        MessageActivity.this.scheduleRepeat();
                    }
                };
            }
            scheduleRepeat();
        }
    }

    private void cancelTypingTimeout() {
        // Removes every callback and message on this handler, not just the typing timeout.
        Handler handler = typingHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setupUncoverView() {
        // Releases the old view and detaches it from its parent before dropping the reference.
        // Without this, stale overlays would pile up in the content root.
        UncoverView previous = uncoverView;
        if (previous != null) {
            previous.release();
            ((ViewGroup) uncoverView.getParent()).removeView(uncoverView);
            uncoverView = null;
        }
        if (isVideo) {
            // The video overlay and player are built once and then reused. They go into the first
            // child of the content view, start GONE (8), and get a half-transparent black
            // background (alpha 128 of 255).
            if (videoOverlay == null) {
                RelativeLayout layout = new RelativeLayout(this);
                ((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)).addView(layout);
                layout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
                layout.setBackgroundColor(Color.argb(128, 0, 0, 0));
                videoOverlay = layout;
                layout.setVisibility(8);
                playerView = new PlayerView(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                playerView.setLayoutParams(params);
                // Resize mode 0 is ExoPlayer's fit mode, so the whole frame stays visible.
                playerView.setResizeMode(0);
                playerView.setUseController(false);
                videoOverlay.addView(playerView);
            }
            // Playback starts only when playerState is 0. Any other state leaves the player alone.
            if (playerState == 0) {
                startVideoPlayback();
            }
            return;
        }
        uncoverView = new UncoverView(this);
        ((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)).addView(uncoverView);
        uncoverView.setVisibility(8);
        // Text made only of whitespace counts as no hidden text.
        boolean hasText = !hiddenText.trim().equals("");
        Object image = hiddenImage;
        boolean hasImage;
        // An image is shown when one exists, or when showHiddenImage forces it.
        if (image == null && !showHiddenImage) {
            hasImage = false;
        } else {
            hasImage = true;
        }
        // The hidden image is used as the cover only when showHiddenImage is set and an image
        // exists. Otherwise coverImage is used.
        Object cover = !showHiddenImage || image == null ? coverImage : image;
        uncoverView.setCover(cover, true);
        if (hasText) {
            uncoverView.setHiddenText(hiddenText);
        }
        uncoverView.setHasImage(hasImage);
        if (hasImage) {
            uncoverView.setHiddenImage(hiddenImage, true);
        } else {
            uncoverView.setHiddenImageBitmap(null);
        }
        uncoverView.setIsLastView(false);
    }

    private void sendTypingStart() {
        // Without a socket nothing is sent, but the timeout is still scheduled. Send errors are
        // ignored.
        if (socketConnection != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("command", "typing");
                object.put("action", "1");
                // The group id goes as a string, for example "42".
                object.put("gid", "" + groupId);
                socketConnection.send(object.toString());
            } catch (Exception e) {}
        }
        scheduleTypingTimeout();
    }

    private void cancelHideTimer() {
        Handler handler = hideHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void closeTopPanel() {
        // Checks in order. A visible reveal view is closed on its own and the method stops there.
        // Otherwise overlays are always dismissed, and compose state is reset only when the media
        // preview or attachment panel is visible.
        RelativeLayout layout = revealView;
        if (layout != null && layout.getVisibility() == 0) {
            closeUncoverView();
            resetComposeState();
            return;
        }
        dismissOverlays();
        RelativeLayout preview = mediaPreview;
        if (preview == null || preview.getVisibility() != 0) {
            RelativeLayout panel = attachmentPanel;
            if (panel == null || panel.getVisibility() != 0) {
                return;
            }
        }
        resetComposeState();
        closeMediaPanels();
    }

    private void registerFinishReceiver() {
        // Unregisters any earlier receiver first, so calling this twice never leaves two receivers
        // registered.
        unregisterFinishReceiver();
        registerReceiver(finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again even though the filter already limits it to
                // "finishMessage".
                if ("finishMessage".equals(intent.getAction())) {
                    MessageActivity.this.finish();
                }
            }
        }, new IntentFilter("finishMessage"));
    }

    /**
     * Visibility 0 is VISIBLE and 4 is INVISIBLE. The tag records the state: 1 while sliding in,
     * -1 while sliding out, 0 at rest.
     */
    private void setBottomBarVisible(boolean show, boolean animate) {
        int hiddenVisibility = 4;
        // Hiding a bar that is already invisible does nothing, even if it was asked to animate.
        if (!show && bottomBar.getVisibility() == 4) {
            return;
        }
        if (!animate) {
            bottomBar.clearAnimation();
            bottomBar.setVisibility(show ? 0 : hiddenVisibility);
            ((ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams()).bottomMargin = show ? 0
                    : -Math.round(bottomBar.getLayoutParams().height);
            bottomBar.setAlpha(1.0F);
            bottomBar.setTag(Integer.valueOf(0));
            if (!show) {
                onBottomBarHidden();
            }
            return;
        }
        // Clears any running slide, so the new one starts from the bar's current alpha and margin.
        bottomBar.clearAnimation();
        // A bar that was not visible fades in from fully transparent.
        if (show && bottomBar.getVisibility() != 0) {
            bottomBar.setAlpha(0.0F);
        }
        bottomBar.setVisibility(0);
        bottomBar.setTag(Integer.valueOf(show ? 1 : -1));
        float startAlpha = bottomBar.getAlpha();
        float startMargin = ((ViewGroup.MarginLayoutParams) bottomBar.getLayoutParams()).bottomMargin;
        float hiddenMargin;
        float finalMargin = hiddenMargin = -bottomBar.getLayoutParams().height;
        // Fades and slides the bar in or out by changing its bottom margin
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                if (show) {
                    float alpha = startAlpha;
                    // Sliding in moves the margin from its start value to 0. From -120 it reaches
                    // -60 at t = 0.5 and 0 at the end. Alpha rises linearly to 1.
                    float margin = startMargin * (1.0F - interpolatedTime);
                    MessageActivity.this.bottomBar.setAlpha(alpha + (1.0F - alpha) * interpolatedTime);
                    ((ViewGroup.MarginLayoutParams) MessageActivity.this.bottomBar.getLayoutParams()).bottomMargin = Math.round(margin);
                } else {
                    float alpha = (1.0F - interpolatedTime) * startAlpha;
                    // Sliding out from a margin of 0 with a height of 120 gives -60 at t = 0.5 and
                    // -120 at the end. Alpha falls linearly to 0.
                    float margin = (hiddenMargin + startMargin) * interpolatedTime;
                    MessageActivity.this.bottomBar.setAlpha(alpha);
                    ((ViewGroup.MarginLayoutParams) MessageActivity.this.bottomBar.getLayoutParams()).bottomMargin = Math.round(margin);
                }
                MessageActivity.this.bottomBar.requestLayout();
            }
        };
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation endedAnimation) {
                // At the end, the final margin and visibility are set exactly, alpha goes back to
                // 1 and the tag back to 0. This means the next show or hide starts from a known
                // state.
                if (!show) {
                    MessageActivity.this.bottomBar.setVisibility(4);
                    MessageActivity.this.onBottomBarHidden();
                    ((ViewGroup.MarginLayoutParams) MessageActivity.this.bottomBar.getLayoutParams()).bottomMargin = Math.round(finalMargin);
                } else {
                    MessageActivity.this.bottomBar.setVisibility(0);
                    ((ViewGroup.MarginLayoutParams) MessageActivity.this.bottomBar.getLayoutParams()).bottomMargin = 0;
                }
                MessageActivity.this.bottomBar.setAlpha(1.0F);
                MessageActivity.this.bottomBar.setTag(Integer.valueOf(0));
                MessageActivity.this.bottomBar.requestLayout();
            }

            @Override
            public void onAnimationRepeat(Animation repeatedAnimation) {}

            @Override
            public void onAnimationStart(Animation startedAnimation) {}
        });
        // Each slide lasts 200 ms.
        animation.setDuration(200L);
        bottomBar.startAnimation(animation);
    }

    private void hideUserProgress() {
        if (userProgress == null) {
            // The progress bar is looked up lazily. The null check covers a layout without this
            // view.
            userProgress = (ProgressBar) findViewById(net.bridanor.bridanor.R.id.messageUserProgress);
        }
        ProgressBar bar = userProgress;
        if (bar != null) {
            bar.setVisibility(8);
        }
    }

    private void showCancelImageDialog() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this,
                net.bridanor.bridanor.R.style.MyDialogTheme);
        builder.j(AppStorage.formatMessage(this, AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.message_cancel_text_send_image)));
        builder.s("Image");
        // Dialog confirming removal of the attached image. The positive button clears the text and
        // removes the image.
        builder.k("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.p(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_image), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Focus is cleared before the keyboard is hidden, so the field does not take focus
                // again and reopen it.
                MessageActivity.this.messageInput.clearFocus();
                MessageActivity.this.hideKeyboard();
                MessageActivity.this.messageInput.setText("");
                MessageActivity.this.removeImageAttachment();
            }
        });
        builder.v();
    }

    private void sendMuteRequest() {
        // A group id of 0 means no group, so no request is sent.
        if (groupId == 0) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("groupId", "" + getGroupId());
        map.put("type", "1");
        ApiClient.post("muteMessage", map, new MuteCallback(this, false));
    }

    private void dismissMenuPopup() {
        PopupWindow popup = menuPopup;
        if (popup != null) {
            popup.dismiss();
        }
    }

    @SuppressLint("RestrictedApi")
    private void showRenameDialog() {
        EditText nameInput = new EditText(this);
        // Input type 1 is plain text. Colours -1 and -16777216 are opaque white and opaque black,
        // chosen by dark mode.
        nameInput.setInputType(1);
        nameInput.setTextColor(AppStorage.isDarkMode(this) ? -1 : -16777216);
        nameInput.setHintTextColor(!AppStorage.isDarkMode(this) ? -16777216 : -1);
        nameInput.setText(customName);
        nameInput.setHint(defaultName);
        // Puts the cursor after the current custom name.
        nameInput.setSelection(customName.length());
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(this,
                net.bridanor.bridanor.R.style.MyDialogTheme);
        builder.j(AppStorage.formatMessage(this, AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.message_conversation_rename)));
        builder.s(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_name));
        builder.u(nameInput, 5, 0, 5, 0);
        builder.d(false);
        builder.k(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.p(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageActivity.this.customName = nameInput.getText().toString();
                // An empty custom name shows the default name. A name made only of spaces is kept
                // as it is.
                MessageActivity.this.conversationNameText.setText(MessageActivity.this.customName.equalsIgnoreCase("") ? MessageActivity.this.defaultName
                        : MessageActivity.this.customName);
                MessageActivity.this.refreshTitle();
                MessageActivity activity = MessageActivity.this;
                activity.saveConversationName(activity.customName);
            }
        });
        builder.v();
    }

    private void unregisterFinishReceiver() {
        BroadcastReceiver receiver = finishReceiver;
        if (receiver != null) {
            // The reference is cleared after unregistering, so a second call does nothing.
            // Unregistering a receiver that is not registered would throw.
            unregisterReceiver(receiver);
            finishReceiver = null;
        }
    }

    private void uploadImage(JSONObject info, int mode, Object image, Object target) {
        // The extension is "gif" only for byte arrays or files that are detected as GIF. Any other
        // image, or any other type, gets "jpg".
        String extension = (!(image instanceof byte[]) || !AppStorage.isGifData((byte[]) image)) && (!(image instanceof File) || !AppStorage.isGifFile((File) image))
                ? "jpg" : "gif";
        // Mode 1 is the only mode passed on as true.
        prepareUpload(info, target, "image-" + CryptoUtils.newFileStamp() + "." + extension, image, mode == 1);
    }

    private void sendTypingStop() {
        if (socketConnection != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("command", "typing");
                object.put("action", "0");
                object.put("gid", "" + groupId);
                socketConnection.send(object.toString());
            } catch (Exception e) {}
        }
        // Like cancelTypingTimeout, this removes everything queued on the typing handler.
        cancelTypingTimeout();
    }

    private void enableCompose() {
        sendButton.setEnabled(true);
        messageInput.setEnabled(true);
        // Hides the placeholder shown while composing is disabled.
        findViewById(net.bridanor.bridanor.R.id.messageUserComposeEmpty).setVisibility(8);
    }

    private void loadFriends() {
        ApiClient.post("friends", null, new FriendsCallback(this));
    }

    private void runUpdateQueries(int messageId, int state) {
        try {
            // Both statements run one after the other, with no transaction. If the second one
            // fails, the first stays applied, and the error is swallowed.
            String[] queries = database.getUpdateQueries(messageId, state);
            database.getWritableDatabase().execSQL(queries[0]);
            database.getWritableDatabase().execSQL(queries[1]);
        } catch (Exception e) {}
    }

    // Adds the file keys and, if missing, a password to the info, then writes the upload file
    private Map<String, String> prepareUpload(JSONObject info, Object target, String fileName, Object data, boolean flag) {
        // New file keys are made on every call. The key map goes back to the caller, and the same
        // keys are written into info.
        Map<String, String> map = CryptoUtils.newFileKeys();
        try {
            info.put("idKey", map.get("idKey"));
            info.put("fileId", map.get("fileId"));
            // A password already in info is kept. Only a missing one is replaced by a new
            // 85-character random string.
            if (!info.has("aesPassword")) {
                info.put("aesPassword", CryptoUtils.randomString(85));
            }
        } catch (Exception e) {}
        // The file is written even if adding to info failed, because those errors are swallowed
        // above.
        writeUploadFile(data, CryptoUtils.toPayloadBytes(info), target, fileName, flag);
        return map;
    }

    private void scheduleRepeat() {
        if (repeatHandler == null) {
            // The handler is created lazily, on the thread of the first call.
            repeatHandler = new Handler();
        }
        cancelRepeat();
        // Cancelling first means at most one tick is pending. Each tick is 300 ms apart.
        repeatHandler.postDelayed(repeatRunnable, 300L);
    }

    private void updateGroupHeader() {
        int count = memberCount;
        // A memberCount of 0 falls back to the length of the members array.
        if (count == 0) {
            JSONArray array = members;
            if (array != null) {
                count = array.length();
            }
        }
        String fallbackName = AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_messaging_group);
        String groupName = getGroupName();
        // An empty group name is replaced by the generic group text.
        String name = groupName.length() > 0 ? groupName : fallbackName;
        // Builds two lines, such as "Friends\n3 Users" or "Friends\n1 User". Only a count of
        // exactly 1 drops the "s".
        String label = new StringBuilder().append(name).append("\n").append(count).append(" User").append(count == 1 ? "" : "s")
                .toString();
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder(label);
            // Flag 34 is SPAN_EXCLUSIVE_INCLUSIVE. The name line is shown 1.25 times larger and
            // the count line in grey.
            builder.setSpan(new RelativeSizeSpan(1.25F), 0, label.indexOf("\n"), 34);
            builder.setSpan(new ForegroundColorSpan(Color.rgb(158, 158, 158)), label.indexOf("\n"), label.length(), 34);
            groupInfoButton.setText(builder);
            groupInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageActivity.this.openGroupInfo();
                }
            });
        } catch (Exception e) {}
    }
}
