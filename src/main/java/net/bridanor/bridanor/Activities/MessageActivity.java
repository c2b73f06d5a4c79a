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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.ui.PlayerView;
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
import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.Toast;
import com.tokenautocomplete.TokenCompleteTextView;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.DatContactAdapter;
import net.bridanor.bridanor.MessageViewCounter;
import net.bridanor.bridanor.R;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.style.AbsoluteSizeSpan;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ContentStreamSource;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.PinnedTrustManager;
import net.bridanor.bridanor.VideoPlayer;
import org.json.JSONException;
import app.call.CallNotifier;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import com.bumptech.glide.Glide;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import net.bridanor.bridanor.DownloadingVideoView;
import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Message;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import android.app.NotificationManager;
import android.os.Messenger;
import androidx.appcompat.app.AlertDialog;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import net.bridanor.bridanor.MediaStreamCache;
import android.animation.Animator;
import android.app.ActivityManager;
import androidx.core.content.res.ResourcesCompat;
import java.util.TimerTask;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodManager;
import net.bridanor.bridanor.MediaOverlayView;
import net.bridanor.bridanor.MessageOverlayView;
import tgio.rncryptor.RNCryptorNative;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.MenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.graphics.drawable.DrawableCompat;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import androidx.cardview.widget.CardView;
import java.util.List;
import android.widget.MultiAutoCompleteTextView;
import com.bumptech.glide.RequestBuilder;
import java.security.PublicKey;
import java.util.Iterator;
import java.io.ByteArrayOutputStream;
import com.android.volley.VolleyError;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import net.bridanor.bridanor.ui.BaseActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.signature.ObjectKey;
import jp.wasabeef.glide.transformations.BlurTransformation;
import net.ypresto.androidtranscoder.MediaTranscoder;
import transcode.FormatTransformer;
import transcode.TransformerFactory;
import net.ypresto.qtfaststart.QtFastStart;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.cryptonode.jncryptor.AES256JNCryptor;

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
                activity.refreshMenuItems(muted);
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
        public void onError(VolleyError error) {}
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
    private int groupId = 0;
    private int userId = 0;
    private JSONArray members = new JSONArray();
    private JSONArray messageIds = new JSONArray();
    private boolean hasMore = false;
    private int lastVisible = 0;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean isSending = new AtomicBoolean(false);
    private boolean isVideo = false;
    private boolean hasSavedCover = false;
    private boolean showHiddenImage = false;
    private int playerState = 0;
    private Object hiddenImage = null;
    private Object videoToSend = null;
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
    private MenuPopupHelper statusMenu = null;
    private MenuItem pinMenuItem = null;
    private MenuItem muteMenuItem = null;
    private MenuItem attachMenuItem = null;
    private boolean keyboardVisible = false;
    private Button camouflageButton = null;
    private ArrayList<Integer> timeValues = TimeSlider.getBasicDurations();
    private FileInputStream videoInputStream = null;
    private FileDescriptor videoDescriptor = null;
    private int audioSize = 0;
    private boolean cameraOpen = false;
    private byte[] hiddenPartBytes = null;
    private boolean hasCoverBytes = false;
    private File hiddenPartFile = null;
    private String coverPath = "";
    private boolean hasSecondCover = false;
    private byte[] secondCoverBytes = null;
    private boolean hasSecondCoverFile = false;
    private File secondCoverFile = null;
    private String secondCoverPath = "";
    private String aesPassword = "";
    private VideoDetails videoDetails = null;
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                net.bridanor.bridanor.R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_delete_message));
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.message_delete_message)));
        builder.setNeutralButton(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setNegativeButton(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatMessage target = message;
                // An unread incoming message lowers the badge count when deleted
                if (target.messageType == 1 && target.getTimesViewed() == 0) {
                    int badgeCount = AppStorage.getBadgeCount();
                    AppStorage.updateBadgeCount(BridaNor.getInstance().getApplicationContext(), Math.max(0, badgeCount - 1));
                }
                MessageActivity.this.removeMessage(message.messageId, true, true);
            }
        });
        builder.show();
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
        Handler handler = delayHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void setupUncoverView() {
        // Releases the old view and detaches it from its parent before dropping the reference.
        // Without this, stale overlays would pile up in the content root.
        UncoverView previous = uncoverView;
        if (previous != null) {
            previous.releaseHiddenImage();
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
                preparePlayerDefault();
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
        uncoverView.loadImage(cover, true);
        if (hasText) {
            uncoverView.setHiddenText(hiddenText);
        }
        uncoverView.setHasImage(hasImage);
        if (hasImage) {
            uncoverView.loadHiddenImage(hiddenImage, true);
        } else {
            uncoverView.setHiddenImageBitmap(null);
        }
        uncoverView.setIsLastView(false);
    }

    private void sendTypingStart() {
        // Without a socket nothing is sent, but the timeout is still scheduled. Send errors are
        // ignored.
        if (socketClient != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("command", "typing");
                object.put("action", "1");
                // The group id goes as a string, for example "42".
                object.put("gid", "" + groupId);
                socketClient.send(object.toString());
            } catch (Exception e) {}
        }
        scheduleDelayedUpdate();
    }

    private void cancelHideTimer() {
        Handler handler = clearHandler;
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
            resetMessageInput();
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
        resetMessageInput();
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
                hideAllChildren();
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
                    MessageActivity.this.hideAllChildren();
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                net.bridanor.bridanor.R.style.MyDialogTheme);
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.message_cancel_text_send_image)));
        builder.setTitle("Image");
        // Dialog confirming removal of the attached image. The positive button clears the text and
        // removes the image.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_image), new DialogInterface.OnClickListener() {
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
        builder.show();
    }

    private void sendMuteRequest() {
        // A group id of 0 means no group, so no request is sent.
        if (groupId == 0) {
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("groupId", "" + getGroupId());
        map.put("type", "1");
        ApiClient.request("muteMessage", map, new MuteCallback(this, false));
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                net.bridanor.bridanor.R.style.MyDialogTheme);
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.message_conversation_rename)));
        builder.setTitle(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_name));
        builder.setView(nameInput, 5, 0, 5, 0);
        builder.setCancelable(false);
        builder.setNegativeButton(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageActivity.this.customName = nameInput.getText().toString();
                MessageActivity.this.nickname = MessageActivity.this.customName;
                // An empty custom name shows the default name. A name made only of spaces is kept
                // as it is.
                MessageActivity.this.conversationNameText.setText(MessageActivity.this.customName.equalsIgnoreCase("") ? MessageActivity.this.defaultName
                        : MessageActivity.this.customName);
                MessageActivity.this.updateNicknameColor();
                MessageActivity activity = MessageActivity.this;
                activity.createMessageTables(activity.customName);
            }
        });
        builder.show();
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
        String extension = (!(image instanceof byte[]) || !AppStorage.isGifBytes((byte[]) image)) && (!(image instanceof File) || !AppStorage.isGifFile((File) image))
                ? "jpg" : "gif";
        // Mode 1 is the only mode passed on as true.
        prepareUpload(info, target, "image-" + CryptoUtils.newFileStamp() + "." + extension, image, mode == 1);
    }

    private void sendTypingStop() {
        if (socketClient != null) {
            try {
                JSONObject object = new JSONObject();
                object.put("command", "typing");
                object.put("action", "0");
                object.put("gid", "" + groupId);
                socketClient.send(object.toString());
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
        ApiClient.request("friends", null, new FriendsLoadCallback(this));
    }

    private void runUpdateQueries(int messageId, int state) {
        try {
            // Both statements run one after the other, with no transaction. If the second one
            // fails, the first stays applied, and the error is swallowed.
            String[] queries = database.getViewsUpsertSql(messageId, state);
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
        writeEncryptedFile(data, CryptoUtils.toPayloadBytes(info), target, fileName, flag);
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
        // A memberCount of 0 falls back to the length of the userIds array.
        if (count == 0) {
            JSONArray array = userIds;
            if (array != null) {
                count = array.length();
            }
        }
        String fallbackName = AppStorage.getStringRes(this, net.bridanor.bridanor.R.string.text_messaging_group);
        String groupName = getCurrentGroupName();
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
                    MessageActivity.this.openGroupDetails();
                }
            });
        } catch (Exception e) {}
    }

    private DatContactsCompletionView contactsView;
    private ArrayAdapter<DatContact> contactAdapter;
    private View lastBubbleView;
    private TextView camouflageImageHint;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private Handler clearHandler;
    private Runnable clearRunnable;
    private String defaultNickname = "";
    private String displayNickname = "";
    private Map<Integer, Boolean> seenById = new HashMap<Integer, Boolean>();
    private ImageView camouflageImage;

    private void positionCover() {
        int[] referenceLocation = new int[2];
        int[] dimensions = AppStorage.getDisplayedImageBounds(camouflageImage);
        camouflageImage.getLocationOnScreen(referenceLocation);
        // Moves the reference point to the image's drawn bounds. dimensions[2] and [3] size the
        // cover.
        referenceLocation[0] += dimensions[0];
        referenceLocation[1] -= getStatusBarHeight(); // Remove status bar height as offset
        try {
            if (coverView != null) {
                coverView.setCoverLocation(referenceLocation);
                coverView.setCoverSize(dimensions[2], dimensions[3]);
            }
            // The hint's left margin is at least 45 dp, or the image's x position plus 5 px when
            // that is larger.
            int margin = Math.round(BridaNor.dpToPx(45.0F));
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) camouflageImageHint.getLayoutParams();
            params.leftMargin = Math.max(referenceLocation[0] + 5, margin);
            camouflageImageHint.setLayoutParams(params);
        } catch (Exception e) { }
    }

    private void setupRecipientSearch() {

        setupFriendsButton();

        // Setup friends autocomplete search field
        loadCachedFriends();
        try {
            contactsView = (DatContactsCompletionView) findViewById(R.id.searchView);
            contactsView.setPrefix("To: ", -1);
            setupContactsAdapter();
            contactsView.allowCollapse(false);
            contactsView.allowDuplicates(false);
            // At most maxContactCount (6) recipients can be chosen.
            contactsView.setTokenLimit(maxContactCount);
            // Suggestions start after a single typed character.
            contactsView.setThreshold(1); // Start suggesting after typing a single character
            contactsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);
            contactsView.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);
            contactsView.setCallbackListener(new DatContactsCompletionView.TextCallback() {
                @Override
                public void onTextChanged(String token) {
                    // contactNotFound swallows exactly one callback and then clears itself.
                    if (contactNotFound) {
                        contactNotFound = false;
                    } else {
                        contactsView.performBestGuess(true);
                        contactsView.setTextColor(Color.BLACK);
                        handleTextChange(token);

                        TextView detailSelection = (TextView) findViewById(R.id.messageUserToDetails);
                        if (detailSelection.getVisibility() == View.VISIBLE && (Integer)detailSelection.getTag() == 1) {
                            detailSelection.setVisibility(View.GONE);
                        }
                    }
                }
            });
            contactsView.setTokenListener(new TokenCompleteTextView.TokenListener<DatContact>() {
                @Override
                public void onTokenAdded(DatContact contact) {
                    onContactSelected(contact);
                }

                @Override
                public void onTokenRemoved(DatContact contact) {
                    ((DatContactAdapter)contactAdapter).deselect(contact.getUid());
                    // Only uids above 0 clear the conversation on removal.
                    if (contact.getUid() > 0) {
                        clearConversation();
                    }
                    // Recipient state is rebuilt from the adapter's remaining selection. With one
                    // selection, userId is the first selected key. With none, userId and userIds
                    // are reset.
                    contactCount = ((DatContactAdapter)contactAdapter).getSelectionCount();
                    findViewById(R.id.messageUserToDetails).setVisibility(View.GONE);
                    friendsButton.setVisibility(View.VISIBLE);
                    handleTextChange(contactsView.getCurrentCompletiontext());
                    if (contactCount > 0) {
                        try {
                             userIds = new JSONArray(((DatContactAdapter)contactAdapter).getSelectedKeys());
                        } catch (Exception e) { }
                        if (contactCount == 1) {
                            userId = Integer.parseInt(((DatContactAdapter)contactAdapter).getSelectedKeys()[0]);
                            switchGroup(0);
                        }
                        else {
                            switchGroup(0);
                        }
                    }
                    else {
                        userId = 0;
                        userIds = new JSONArray();
                        switchGroup(0);
                    }

                    // With no group id, or several recipients, a group id is requested from
                    // scratch. A single recipient with a known group just refetches messages.
                    if (groupId == 0 || contactCount > 1) {
                        clearConversation();
                        requestGroupId();
                    }
                    else if (contactCount > 0) {
                        fetchMessages(false);
                    }
                }
            });
        } catch (Exception e) { }
    }

    private void showRecipientSendError(final int messageId)
    {
        // Views and toasts are only touched on the main thread. Other threads re-post this call
        // through runOnUiThread.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            View progress = findViewById(R.id.messageUserSendProgress);
            progress.setVisibility(View.GONE);

            updateLayoutState(-1, messageId);

            Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_recipient_send), Toast.LENGTH_LONG).show();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    showRecipientSendError(messageId);
                }
            });
        }
    }

    private void checkSendResult() {
        addFriend(new ResultCallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    // Only a true "result" updates the layout; failures and parse errors are
                    // ignored.
                    if (result.has("result") && ApiClient.toBoolean(result.get("result"))) {

                        updateLayoutState(-1, 1);

                    }
                } catch (Exception e) { }
            }
        });
    }

    private void handleSendFailure()
    {
        showSendError();
    }

    private void setupUserInfo() {

        // Setup user info layout listener
        contentGroup = (ViewGroup) findViewById(R.id.messageUserInfoView);
        attachView = findViewById(R.id.messageUserInfoViewArrow);

        // Tapping the overlay or its first child hides both the overlay and its arrow.
        contentGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (contentGroup.getVisibility() == View.VISIBLE) {
                    contentGroup.setVisibility(View.GONE);
                    attachView.setVisibility(View.GONE);
                }
            }
        });

        contentGroup.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (contentGroup.getVisibility() == View.VISIBLE) {
                    contentGroup.setVisibility(View.GONE);
                    attachView.setVisibility(View.GONE);
                }
            }
        });

        TextView headerText = (TextView) findViewById(R.id.messageUserInfoTitle);
        headerText.setTypeface(BridaNor.getBarlowRegular());

        findViewById(R.id.messageUserInfoBubble3);

        TextView iconAvatar = (TextView) findViewById(R.id.messageUserInfoBubble3Avatar);
        iconAvatar.setTypeface(BridaNor.getIconFont());

        TextView text1 = (TextView)findViewById(R.id.messageUserInfoBubble1Text);
        TextView text2 = (TextView)findViewById(R.id.messageUserInfoBubble2Text);
        TextView text3 = (TextView)findViewById(R.id.messageUserInfoBubble3Text);

        text1.setTypeface(BridaNor.getBarlowRegular());
        text2.setTypeface(BridaNor.getBarlowRegular());
        text3.setTypeface(BridaNor.getBarlowRegular());

        String s1 = text1.getText().toString();
        String s2 = text2.getText().toString();
        String s3 = text3.getText().toString();

        // Each text must contain its icon character. indexOf returns -1 when the character is
        // absent, and setSpan rejects a -1 start.
        int i1 = s1.indexOf("\uf268");
        int i2 = s2.indexOf("\uf266");
        int i2b = s2.indexOf("\uf267");
        int i3 = s3.indexOf("\uf313");

        SpannableStringBuilder str = new SpannableStringBuilder(s1);
        // Only the one icon character is switched to the icon font; the rest keeps the Barlow
        // typeface.
        str.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), i1, i1 + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text1.setText(str);

        SpannableStringBuilder str2 = new SpannableStringBuilder(s2);
        str2.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), i2, i2 + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        str2.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), i2b, i2b + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text2.setText(str2);

        SpannableStringBuilder str3 = new SpannableStringBuilder(s3);
        str3.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), i3, i3 + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        text3.setText(str3);

        // Resets the flag so adjustAvatarMargin measures again.
        iconAvatar.setTag("0");

        headerView = findViewById(R.id.messageUserInfoBubble1);
        anchorView = findViewById(R.id.messageUserInfoBubble2);
        lastBubbleView = findViewById(R.id.messageUserInfoBubble3Container);
    }

    private void updateUploadProgress(int messageId, float progress)
    {
        try {
            if (activeItemLayout != null && uploadProgress != null)
                if (activeItemLayout.getTag() != null && (int)activeItemLayout.getTag() == messageId)
                    uploadProgress.setProgress((int) (progress * 100));
        }
        catch (Exception e) { }
    }

    private void scheduleDelayedUpdate() {
        cancelTypingTimeout();
        if (delayHandler == null)
            delayHandler = new Handler();
        if (delayRunnable == null)
            delayRunnable = new Runnable() {
                @Override
                public void run() {
                    sendTypingStop();
                }
            };
        // Debounce: sendTypingStop runs 3 s after the most recent call, because each call cancels
        // the one still pending. The handler and runnable are created once and reused.
        delayHandler.postDelayed(delayRunnable, 3000);
    }

    private void removeVisibleItem(int messageId) {
        if (seenById.containsKey(messageId))
            seenById.remove(messageId);
        View item = bubbleContainer.findViewWithTag(messageId);
        // Once the last seen item is removed the whole bottom bar slides away. Otherwise only a
        // group chat hides the single bubble.
        if (seenById.size() == 0) {
            setBottomBarVisible(false, true);
        }
        else if (isGroupChat() && item != null) {
            item.setVisibility(View.GONE);
        }
    }

    private void scheduleHint() {
        cancelHideTimer();
        if (clearHandler == null)
            clearHandler = new Handler();
        if (clearRunnable == null)
            clearRunnable = new Runnable() {
                @Override
                public void run() {
                    reloadMessages();
                }
            };
        // Debounce: reloadMessages runs 1.5 s after the last call.
        clearHandler.postDelayed(clearRunnable, 1500);
    }

    private void setupToolbarNickname() {
        displayNickname = getCurrentGroupName();
        defaultNickname = getDisplayName();
        View actionBarTitle = findViewById(R.id.bridaNorToolbarLogo);
        ViewGroup parent = (ViewGroup)actionBarTitle.getParent();
        parent.removeView(actionBarTitle);
        RelativeLayout toolbarMiddle = (RelativeLayout) findViewById(R.id.bridaNorToolbarMiddleLayout);
        toolbarMiddle.setVisibility(View.VISIBLE);
        LayoutInflater inflater = getLayoutInflater();
        View nicknameView = inflater.inflate(R.layout.toolbar_nickname, null);
        // The nickname view is inflated with no root, so it has no layout params until addView
        // gives it the parent's default RelativeLayout params; the cast below depends on this
        // order.
        toolbarMiddle.addView(nicknameView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) nicknameView.getLayoutParams();
        // -1 is RelativeLayout.TRUE, so the nickname view is centred in the middle toolbar area.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        nicknameView.setLayoutParams(layoutParams);

        this.nicknameView = (TextView) nicknameView.findViewById(R.id.nicknameTextView);
        this.nicknameView.setText(displayNickname.equalsIgnoreCase("")?defaultNickname:displayNickname);
        conversationNameText = this.nicknameView;
        nickname = customName = displayNickname;
        defaultName = defaultNickname;
        updateNicknameColor();
        Button nicknameEdit = (Button) nicknameView.findViewById(R.id.nicknameEditButton);
        nicknameEdit.setTypeface(BridaNor.getIconFont());
        nicknameEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showRenameDialog();
            }
        });
        updateVideoCallButton();
    }

    private void showItem(int messageId) {

        // seenById holds the messages currently shown; removeVisibleItem hides the bottom bar once
        // it is empty.
        if (!seenById.containsKey(messageId))
            seenById.put(messageId, true);

        // Each new item restarts the 1.5 s timer, so reloadMessages runs only after items stop
        // arriving.
        scheduleHint();

        startTypingAnimation();

        if (isGroupChat()) {
            View child = bubbleContainer.findViewWithTag(messageId);
            if (child != null) {
                child.clearAnimation();
                // With the header hidden the bubble may have been left faded, so alpha is reset to
                // 1 as well as visibility.
                if (headerLayout.getVisibility() != View.VISIBLE) {
                    child.setAlpha(1);
                    child.setVisibility(View.VISIBLE);
                }
                else if (child.getVisibility() != View.VISIBLE) {
                    child.setVisibility(View.VISIBLE);
                }
            }
            bubbleContainer.setVisibility(View.VISIBLE);
        }
        else
            bubbleContainer.setVisibility(View.INVISIBLE);

        // A visible header with a tag other than -1 only fades in if its tag is 0. A hidden
        // header, or one tagged -1, brings up the bottom bar instead.
        if (headerLayout.getVisibility() == View.VISIBLE && (int) headerLayout.getTag() != -1)
        {
            if (headerLayout.getAlpha() != 1 && headerLayout.getTag() != null && (int)headerLayout.getTag() == 0 && headerLayout.getVisibility() == View.VISIBLE) {
                {
                    headerLayout.clearAnimation();
                    // Fades from the header's current alpha up to 1 over 200 ms, so an interrupted
                    // fade continues rather than jumping.
                    final float startAlpha = headerLayout.getAlpha();
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            headerLayout.setAlpha(startAlpha + ((1 - startAlpha) * interpolatedTime));
                        }
                    };
                    a.setDuration(200);
                    headerLayout.startAnimation(a);
                }
            }
        }
        else
            setBottomBarVisible(true, true);
    }

    private void adjustAvatarMargin() {
        TextView iconAvatar = (TextView) findViewById(R.id.messageUserInfoBubble3Avatar);

        // Tag "1" means the margin was already applied; setupUserInfo sets "0" so this can run
        // again.
        if (iconAvatar.getTag() != null && iconAvatar.getTag().equals("1"))
            return;

        View bubble3 = findViewById(R.id.messageUserInfoBubble3);
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) iconAvatar.getLayoutParams();
        // Drops the avatar to the bottom of bubble 3, for example 120 px bubble minus 40 px icon
        // gives an 80 px top margin. This needs both views laid out, because heights are 0 before
        // layout.
        layoutParams.topMargin = bubble3.getHeight() - iconAvatar.getHeight();
        iconAvatar.setLayoutParams(layoutParams);
        iconAvatar.setTag("1");
    }

    private void showSendError() {
        // Same main-thread rule as showRecipientSendError. The input is re-enabled so the user can
        // retry.
        if (Looper.myLooper() == Looper.getMainLooper()) {

            messageInput.setEnabled(true);

            clearPreviewState();

            View progress = findViewById(R.id.messageUserSendProgress);
            progress.setVisibility(View.GONE);

            View progressUpload = findViewById(R.id.messageUserVideoUploadContainer);
            progressUpload.setVisibility(View.GONE);

            Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_sending_message), Toast.LENGTH_LONG).show();
        } else {
            runOnUiThread(new Runnable() {
                public void run() {
                    showSendError();
                }
            });
        }
    }

    private static byte[] readFileBytes(File f) {
        BufferedInputStream bis;
        // The whole file is read into one array sized from its length, cast to int. If the file is
        // missing or a read fails, the zero-filled array is still returned.
        int size = (int) f.length();
        byte[] bytes = new byte[size];
        try {
            bis = new BufferedInputStream(new FileInputStream(f));
            bis.read(bytes, 0, bytes.length);
            bis.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static GradientDrawable createBubbleBackground(int type)
    {
        float innerRadius = 0;
        float outerRadius = 0;
        if (type == 0)
            innerRadius = BridaNor.dpToPx(4);
        else
            outerRadius = BridaNor.dpToPx(4);
        // Pairs are x/y radii for the top-left, top-right, bottom-right and bottom-left corners.
        // Type 0 rounds only the left corners, any other type only the right ones.
        float[] radii = new float[] { innerRadius, innerRadius, outerRadius, outerRadius, outerRadius, outerRadius, innerRadius, innerRadius };
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(AppStorage.getColorRes(BridaNor.getContext(), R.color.bottom_bar_selected));
        shape.setCornerRadii(radii);
        return shape;
    }

    private void startTypingAnimation() {

        // Tag 1 marks the animations as running, so repeated showItem calls don't restart them.
        if (loadingView.getTag() != null && (int)loadingView.getTag() == 1)
            return;

        loadingView.setTag(1);

        loadingView.clearAnimation();
        typingDot2View.clearAnimation();
        typingDot3View.clearAnimation();

        float startAlpha = 1f;

        loadingView.setAlpha(startAlpha);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                loadingView.setAlpha(0.2f + ((1 - interpolatedTime) * 0.8f));
            }
        };

        a.setDuration(300);
        a.setRepeatCount(-1);
        a.setInterpolator(new LinearInterpolator());
        a.setRepeatMode(Animation.REVERSE);
        loadingView.startAnimation(a);

        float startAlpha2 = 0.6f;

        typingDot2View.setAlpha(startAlpha2);

        Animation a2 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                typingDot2View.setAlpha(0.6f - (interpolatedTime * 0.4f));
            }
        };

        a2.setDuration(150);
        a2.setInterpolator(new LinearInterpolator());
        typingDot2View.startAnimation(a2);

        Animation a3 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                typingDot2View.setAlpha(0.2f + (interpolatedTime * 0.8f));
            }
        };

        a3.setDuration(300);
        // a3 starts 150 ms late, then pulses typingView between 0.2 and 1.0 every 300 ms.
        a3.setStartOffset(a2.getDuration());
        a3.setRepeatCount(-1);
        a3.setInterpolator(new LinearInterpolator());
        a3.setRepeatMode(Animation.REVERSE);
        typingDot2View.startAnimation(a3);

        // composeView starts at 0.2 and rises while loadingView falls from 1.0, so the two pulse
        // in opposite phase.
        typingDot3View.setAlpha(0.2f);

        Animation a4 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                typingDot3View.setAlpha(0.2f + (interpolatedTime * 0.8f));
            }
        };

        a4.setDuration(300);
        a4.setRepeatCount(-1);
        a4.setInterpolator(new LinearInterpolator());
        a4.setRepeatMode(Animation.REVERSE);
        a4.setFillEnabled(true);
        a4.setFillAfter(true);
        typingDot3View.startAnimation(a4);
    }

    private int resolveColor(int messageId) {
        return MessageViewCounter.getMessageViews(messageId);
    }

    private void updateComposeState() {
        // Nothing in this method re-enables these controls; it only disables them and shows the
        // overlay at 40% alpha.
        if (composeEmpty) {
            camouflageButton.setEnabled(false);
            messageInput.setEnabled(false);
            View layout = findViewById(R.id.messageUserComposeEmpty);
            layout.setVisibility(View.VISIBLE);
            layout.setAlpha(0.4f);
        }
    }

    private Activity findCameraActivity() {
        for (int i = 0; i < BridaNor.startedActivities.size(); i++)
        {
            // Matches the exact class only, returns the first started CameraActivity, or null if
            // none is running.
            if (BridaNor.startedActivities.get(i).getClass().equals(CameraActivity.class)) {
                return BridaNor.startedActivities.get(i);
            }
        }
        return null;
    }

    private void loadCachedFriends()
    {
        try {
            String friendData = CacheStore.loadCache("friends");
            // A missing or empty cache gives no contacts. In that case contactsById keeps its
            // earlier value.
            if (friendData == null || friendData.isEmpty())
                contacts = new DatContact[0];
            else {
                JSONObject responseJson = new JSONObject(friendData);
                JSONArray friendsJson = responseJson.getJSONArray("friends");
                JSONObject groupsJson;
                // friendGroupId is only used when it is an object keyed by uid strings.
                if (responseJson.has("friendGroupId") && responseJson.get("friendGroupId") instanceof JSONObject) {
                    groupsJson = responseJson.getJSONObject("friendGroupId");
                }
                else {
                    groupsJson = new JSONObject();
                }
                // If parsing fails partway, the remaining entries stay null.
                contacts = new DatContact[friendsJson.length()];
                contactsById = new HashMap<Integer, DatContact>();
                for (int i = 0; i < friendsJson.length(); i++) {
                    JSONObject friendJson = friendsJson.getJSONObject(i);
                    contacts[i] = new DatContact(friendJson);
                    if (groupsJson != null && groupsJson.has(""+contacts[i].getUid()))
                        contacts[i].setGroupId(groupsJson.getInt(""+contacts[i].getUid()));
                    contactsById.put(contacts[i].getUid(), contacts[i]);
                }
            }
        }
        catch (Exception e) { }
    }

    private void pruneExpiredConversations()
    {
        try {
            for (ChatMessage message : messageAdapter.getItems())
                if (message.viewsAllowed > 0 && message.countViews(0) >= message.viewsAllowed)
                    removeMessage(message.messageId, false, false);
        }
        catch (Exception e) { }
    }

    private Activity resolveHostActivity() {
        // A running CameraActivity takes precedence over this activity as host.
        Activity activeActivity = findCameraActivity();
        if (activeActivity != null)
            return activeActivity;
        return this;
    }

    private void resetConversation() {
        // Pending callbacks are cancelled before the maps are replaced, so old messages can't fire
        // into a cleared conversation.
        for (int messageId : handlerById.keySet())
            try {
                handlerById.get(messageId).removeCallbacksAndMessages(null);
            } catch (Exception e) { }
        cancelHideTimer();
        seenById = new HashMap<Integer, Boolean>();
        handlerById = new HashMap<Integer, Handler>();
        setBottomBarVisible(false, false);
        hideAllChildren();
        bubbleContainer.setVisibility(View.INVISIBLE);
        bubbleContainer.removeAllViews();
    }

    private TextView messageUserComposeTop;
    private WebSocketClient socketClient;
    private TextView countText2;
    private int lastGroupId = 0;
    private Handler handler = new Handler();
    private RelativeLayout overlayLayout;

    /**
     * Callable from the main thread or a worker thread; UI changes are posted when needed. Sends
     * the default params as strings, details under "android-data", always a "cover" part, a
     * "hidden" part when one is set, and the video fields when isVideo. Throws JSONException if
     * the response isn't JSON, or if a successful one has no "details" object or gid.
     */
    private void sendMessageWithMedia(JSONObject details) throws JSONException, IOException {
        final OkHttpClient client = BridaNor.getPrimaryClient();
        final Map<String, Object> params = ApiClient.getDefaultParams(null);
        final MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String endpoint = "sendmessage";

        for (String k : params.keySet()) {
            Object obj = params.get(k);
            // Every default param value must be non-null, since each is sent as its toString().
            String objStr = obj.toString();
            body.addFormDataPart(k, objStr);
        }

        body.addFormDataPart("android-data", details.toString());

        final ProgressBar uploadProgress = (ProgressBar) findViewById(R.id.messageUserVideoUploadProgress);

        final boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();

        if (isMainThread) {

            findViewById(R.id.messageUserVideoUploadContainer).setVisibility(View.VISIBLE);
            uploadProgress.setProgress(0);

        }
        else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.messageUserVideoUploadContainer).setVisibility(View.VISIBLE);
                    uploadProgress.setProgress(0);
                }
            });
        }

        // Upload size is the cover part (coverPartFile when coverPartInFile, else coverPartBytes) plus the
        // hidden part (hiddenPartFile when hiddenPartInFile, else hiddenPartBytes). Each file length is cast to
        // int, so it must fit in an int. For example, a 40,000-byte cover and a 60,000-byte hidden
        // part give 100,000. After 50,000 hidden bytes have gone, progress is (40,000 + 50,000) /
        // 100,000 = 90%.
        int totalSize = (coverPartInFile ? (int) coverPartFile.length() : (coverPartBytes != null ? coverPartBytes.length : 0)) + (hiddenPartInFile ? (int) hiddenPartFile.length() : (hiddenPartBytes != null ? hiddenPartBytes.length : 0));

        // The cover part is added on every send, before the hidden part. The hidden part's
        // progress offset depends on that order.
        if (coverPartInFile) {

            body.addPart(Headers.of("Content-Disposition", "form-data; name=\"cover\"; filename=\"cover\""),
                    new ContentStreamSource(coverPartFile, "image/*", new ContentStreamSource.ProgressListener() {
                        @Override
                        public void onProgress(long uploaded) {

                            // Progress starts from zero here because the cover is the first
                            // counted part.
                            final float percent = 100 * (((float) uploaded) / totalSize);

                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                uploadProgress.setProgress(Math.round(percent));
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadProgress.setProgress(Math.round(percent));
                                    }
                                });
                            }
                        }

                    }));
        }
        else {

            body.addPart(Headers.of("Content-Disposition", "form-data; name=\"cover\"; filename=\"cover\""),
                    new ContentStreamSource(coverPartBytes, "image/*", new ContentStreamSource.ProgressListener() {
                        @Override
                        public void onProgress(long uploaded) {

                            final float percent = 100 * (((float) uploaded) / totalSize);

                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                uploadProgress.setProgress(Math.round(percent));
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadProgress.setProgress(Math.round(percent));
                                    }
                                });
                            }
                        }

                    }));
        }

        // The hidden part is added only when hiddenPartBytes is set or hiddenPartInFile is true.
        if (hiddenPartBytes != null || hiddenPartInFile) {

            if (hiddenPartInFile){

                body.addPart(Headers.of("Content-Disposition", "form-data; name=\"hidden\"; filename=\"hidden\""),
                        new ContentStreamSource(hiddenPartFile, "image/*", new ContentStreamSource.ProgressListener() {
                            @Override
                            public void onProgress(long uploaded) {

                                // Adds coverPartBytes.length so the bar carries on from where the
                                // cover part ended.
                                uploaded += coverPartBytes.length;
                                float percent = 100 * (((float) uploaded) / totalSize);
                                uploadProgress.setProgress(Math.round(percent));
                            }

                        }));
            }
            else {

                body.addPart(Headers.of("Content-Disposition", "form-data; name=\"hidden\"; filename=\"hidden\""),
                        new ContentStreamSource(hiddenPartBytes, "image/*", new ContentStreamSource.ProgressListener() {
                            @Override
                            public void onProgress(long uploaded) {

                                uploaded += coverPartBytes.length;
                                float percent = 100 * (((float) uploaded) / totalSize);
                                uploadProgress.setProgress(Math.round(percent));
                            }

                        }));
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveSendSettingsFor(false);
            }
        });

        final String reqStr = ApiClient.getApiUrl(endpoint);
        String endpointUrl = reqStr;

        // Video sends go to the host from getUploadHost(true) instead of the default API URL.
        if (isVideo) {

            if (videoInfo != null) {

                body.addFormDataPart("videoDetails[type]", "1");
                body.addFormDataPart("videoDetails[blockSize]", "" + videoInfo.blockSize);
                body.addFormDataPart("videoDetails[moovPosition]", "" + videoInfo.moovPosition);
                body.addFormDataPart("videoDetails[videoSize]", "" + videoInfo.videoSize);
                // The moov part is not included in totalSize and reports no progress, so the bar
                // can reach 100% before it is sent.
                body.addPart(Headers.of("Content-Disposition", "form-data; name=\"moov\"; filename=\"moov\""),
                        new ContentStreamSource(videoInfo.moovData, "application/octet-stream", new ContentStreamSource.ProgressListener() {
                            @Override
                            public void onProgress(long uploaded) {

                            }

                        }));
            }

            endpointUrl = ApiClient.getApiUrlForHost(endpoint, ApiClient.getUploadHost(true));
        }

        final MultipartBody bodyBuilt = body.build();

        String respStr = client.newCall(new Request.Builder()
                .url(endpointUrl)
                .addHeader("User-Agent", "chatapp-android")
                .post(bodyBuilt)
                .build()).execute().body().string();
        final JSONObject result = new JSONObject(respStr);

        // The upload container is hidden whatever the outcome, before the result is examined.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.messageUserVideoUploadContainer).setVisibility(View.GONE);
            }
        });

        if (result.has("result") && ApiClient.toBoolean(result.get("result"))) {

            final JSONObject responseDetails = result.getJSONObject("details");
            // groupId 0 means no conversation exists yet. The response gid becomes the current
            // group, and messages are fetched for it below.
            final boolean loadMessages = (groupId == 0) ? true : false;

            // Posted in order with fetchMessages below, so the fetch runs for the new group.
            if (loadMessages) {
                final int newGroupId = responseDetails.getInt("gid");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switchGroup(newGroupId);
                    }
                });
            }

            if (responseDetails.has("singleUserInfo")) {
                responseDetails.getJSONObject("singleUserInfo");
            }

            saveMedia();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideUserDetailsPanel();
                    animateComposeHide();
                }
            });

            // Media state is cleared only on success, so the next compose starts empty. After a
            // failure the attached media stays set.
            editedMedia = null;
            cover = null;
            hiddenPartBytes = null;
            coverPartBytes = null;
            videoInfo = null;
            hiddenPartFile = null;
            coverPartFile = null;
            hiddenPartInFile = false;
            coverPartInFile = false;
            hasCustomKey = false;
            aesPassword = "";

            if (loadMessages) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchMessages(false);
                    }
                });

                BridaNor.playSound("msg_out");

            }
            else {
                BridaNor.playSound("msg_out");
            }
        }
        else {

            // A missing "error" becomes 0 and gets the generic error. Code 5 shows the recipient
            // error with "request" (0 if absent). Code 3 calls handleSendFailure. Exceptions from
            // these handlers are swallowed.
            int error = 0;
            if (result.has("error")) {
                error = result.getInt("error");
            }

            final int errorCode = error;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    showSendComplete();

                    try {
                        if (errorCode == 5) {

                            int requestId = 0;

                            if (result.has("request")) {
                                requestId = result.getInt("request");
                            }

                            showRecipientSendError(requestId);

                        }
                        else if (errorCode == 3) {

                            handleSendFailure();

                        }
                        else {
                            showSendError();
                        }

                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * Returns the thread without starting it; the caller must start it. Note that the constructor
     * takes the arguments in the order messageId, key, file.
     */
    private Thread createHiddenDownloadThread(int messageId, File file, String key) {

        return new HiddenImageDownloadThread(messageId, key, file);
    }

    /**
     * exoPlayer is set to null only if every call before it succeeds. If one throws, the field
     * keeps the player.
     */
    private void releaseMediaRecorder() {

        if (exoPlayer != null) {

            try {

                exoPlayer.setPlayWhenReady(false);
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;

            } catch (Exception e) {

            }
        }
    }

    /**
     * contactAdapter is stored even when contactsView2 doesn't exist yet, so it can be attached
     * later.
     */
    private void setupContactsAdapter() {

        contactAdapter = new DatContactAdapter(this, 0, contacts);

        if (contactsView2 != null) {
            contactsView2.setAdapter(contactAdapter);
        }
    }

    /**
     * The "remove" key is sent only when unblocking, as a Boolean. The ids are sent as strings.
     */
    private void blockUser(boolean unblock) {

        Map<String, Object> data = new HashMap<>();
        data.put("gid", "" + groupId);
        data.put("uid", "" + userId);

        if (unblock) {
            data.put("remove", unblock);
        }

        ApiClient.request("blockUser", data, new BlockUserCallback(this));
    }

    private void setupFriendsButton() {

        //Setup compose friends button
        friendsButton = (Button) findViewById(R.id.messageUserComposeFriends);

        Typeface fontAwesome = BridaNor.getIconFont();
        friendsButton.setTypeface(fontAwesome);

        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes the current userIds as a JSON string under excludedUids. The result comes
                // back with friendsRequestCode.
                Intent intent = new Intent(getBaseContext(), FriendsActivity.class);
                intent.putExtra("displayType", 2);
                intent.putExtra("excludedUids", userIds.toString());

                startActivityForResult(intent, friendsRequestCode);
            }
        });
    }

    private void addFriend(ResultCallback handler) {

        Map<String, Object> data = new HashMap<>();
        data.put("gid", "" + groupId);
        data.put("uid", "" + userId);

        ApiClient.request("addFriend", data, new AddFriendCallback(handler));
    }

    /**
     * Cancels every call in both collections whose request tag equals "CamraflageHiddenDownload" and
     * leaves all other calls alone. An exception on one call doesn't stop the loop.
     */
    private void cancelHiddenDownloads() {

        OkHttpClient client = BridaNor.getPrimaryClient();

        client.dispatcher().executorService();

        for (Call call : client.dispatcher().queuedCalls()) {

            try {
                if (call.request().tag().equals("CamraflageHiddenDownload")) {
                    call.cancel();
                }

            } catch (Exception e) {

            }
        }

        for (Call call : client.dispatcher().runningCalls()) {

            try {
                if (call.request().tag().equals("CamraflageHiddenDownload")) {
                    call.cancel();
                }

            } catch (Exception e) {

            }
        }
    }

    private void addFriendAndRefresh() {

        addFriend(new ResultCallback() {
            @Override
            public void onResult(JSONObject result) {

                try {
                    if (result.has("result") && ApiClient.toBoolean(result.get("result"))) {
                        updateLayoutState(-1, 0);
                    }

                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Rebuilds the strip only when groupId has changed. lastGroupId is updated before the work, so
     * a failed build is not retried for the same group.
     */
    private void updateProfileStrip() {

        if (groupId == lastGroupId) {
            return;
        }

        lastGroupId = groupId;

        bubbleContainer.removeAllViews();

        try {
            // An empty groupUserInfo makes names() return null. The resulting exception is caught
            // and ends the method with the strip left empty.
            JSONArray names = groupUserInfo.names();

            // With one member or fewer, the strip stays empty.
            if (names.length() <= 1) {
                return;
            }

            for (int i = 0; i < names.length(); ++i) {

                JSONObject obj = groupUserInfo.getJSONObject(names.getString(i));
                final int id = obj.getInt("id");
                final int profileImage = obj.getInt("profileImage");
                String color = obj.getString("profileColor");
                String bgColor = obj.getString("profileBGColor");

                final ImageView avatar = new ImageView(this);
                avatar.setLayoutParams(new LinearLayoutCompat.LayoutParams((int) BridaNor.dpToPx(12), -1));
                bubbleContainer.addView(avatar);

                ViewGroup.MarginLayoutParams imgParam = (ViewGroup.MarginLayoutParams) avatar.getLayoutParams();
                imgParam.leftMargin = (int) BridaNor.dpToPx(2);

                // A positive profileImage loads the picture. Otherwise a drawable is built from
                // the two colours. In both cases the tag is set to the user id only once the image
                // or background is in place.
                if (profileImage > 0) {

                    CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            avatar.setImageBitmap(resource);
                            avatar.setTag(id);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }
                    };
                    BaseRequestOptions options = new RequestOptions().override((int) BridaNor.dpToPx(12), (int) BridaNor.dpToPx(12));
                    options.circleCrop();
                    options.transform(new RoundedCorners((int) BridaNor.dpToPx(12)));
                    Glide.with(this)
                        .asBitmap()
                        .load(AccountManager.buildProfileImageUrl(id, profileImage))
                        .apply(options)
                        .into(target);
                }
                else {
                    try {
                        avatar.setBackground(AppStorage.createAvatarDrawable(color, bgColor));
                        avatar.setTag(id);

                    } catch (Exception e) {

                    }
                }

                // Every avatar is added hidden. Nothing here makes one visible.
                avatar.setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Sends the account credentials and groupId as headers. The TLS context trusts only
     * PinnedTrustManager. Exceptions from building the URI or the TLS setup are swallowed, so no
     * connection is made.
     */
    private void connectSocket() {

        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", AccountManager.getUsername());
        headers.put("X-Auth-Secret", AccountManager.getPassword());
        headers.put("X-Auth-Group", "" + groupId);

        TrustManager[] saved = {new PinnedTrustManager()};

        int sdk = android.os.Build.VERSION.SDK_INT;

        try {

            // Below API 24 the subclass also overrides onSetSSLParameters with an empty body. Apart from that, both
            // branches are identical.
            if (sdk >= Build.VERSION_CODES.N){
                socketClient = new WebSocketClient(new URI(ApiClient.resolveUrl("wss://s.chatapp.example:8081")), headers) {
                    @Override
                    public void onClose(int code, String reason, boolean remote) {

                        // socketClient is cleared before any reconnect, so connect() starts from
                        // null.
                        socketClient = null;

                        // Reconnects only when the code is positive, the close came from the
                        // remote side, and the code is not 1000.
                        if (code > 0 && remote && code != 1000) {

                            MessageActivity.this.connect();
                        }
                    }

                    @Override
                    public void onError(Exception ex) {

                        socketClient = null;
                        // Counts failures in a row; the handshake override resets the count to 0.
                        lastErrorCode += 1;
                    }

                    @Override
                    public void onMessage(String message) {

                        handleTypingCommand(message);
                    }

                    @Override
                    public void onMessage(ByteBuffer message) {

                        // Binary messages are decoded as UTF-8 and go through the same handler as
                        // text.
                        String decoded = new String(message.array(), StandardCharsets.UTF_8);
                        handleTypingCommand(decoded);
                    }

                    @Override
                    public void onOpen(ServerHandshake handshakedata) {

                        lastErrorCode = 0;

                        // Handshake success cancels the pending task posted on handler.
                        cancelPendingTask();
                    }
                };

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, saved, null);

                SSLSocketFactory factory = sc.getSocketFactory();
                if (socketClient.getURI().getScheme().equals("wss")) socketClient.setSocketFactory(factory);
                socketClient.connect();
            }
            else {
                socketClient = new WebSocketClient(new URI(ApiClient.resolveUrl("wss://s.chatapp.example:8081")), headers) {
                    @Override
                    public void onClose(int code, String reason, boolean remote) {

                        socketClient = null;

                        if (code > 0 && remote && code != 1000) {

                            MessageActivity.this.connect();
                        }
                    }

                    @Override
                    public void onError(Exception ex) {

                        socketClient = null;
                        lastErrorCode += 1;
                    }

                    @Override
                    public void onMessage(String message) {

                        handleTypingCommand(message);
                    }

                    @Override
                    public void onMessage(ByteBuffer message) {

                        String decoded = new String(message.array(), StandardCharsets.UTF_8);
                        handleTypingCommand(decoded);
                    }

                    @Override
                    public void onOpen(ServerHandshake handshakedata) {

                        lastErrorCode = 0;

                        cancelPendingTask();
                    }

                    @Override
                    protected void onSetSSLParameters(SSLParameters sslParameters) {

                    }
                };

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, saved, null);

                SSLSocketFactory factory = sc.getSocketFactory();
                if (socketClient.getURI().getScheme().equals("wss")) socketClient.setSocketFactory(factory);
                socketClient.connect();
            }

        }
        catch (Exception e){

        }
    }

    /**
     * Starts the thread immediately. For example, message id 30 gives the queue name
     * "net.bridanor.android.MessageQueue.camraflage.30".
     */
    private Thread startCamraflageThread(int messageId) {

        Thread thread = new VisibleImageDownloadThread(getQueueName(messageId), messageId, this);

        thread.start();

        return thread;
    }

    /**
     * Only interrupts the threads; entries stay in threadById. A failing entry is caught, and the
     * loop continues.
     */
    private void interruptThreads() {

        if (threadById == null) {
            return;
        }

        for (int threadId : threadById.keySet()) {

            if (threadById.containsKey(threadId)) {
                try {
                    threadById.get(threadId).interrupt();

                } catch (Exception e) {

                }
            }
        }
    }

    private void hideOverlay() {

        if (activeItemLayout != null) {
            activeItemLayout.setVisibility(View.GONE);
            activeItemLayout = null;
        }
    }

    /**
     * With type 0, count is a view count: 1 gives "1\nview" and 3 gives "3\nviews". The number is
     * shown at 26dp. With any other type, count is a 1-based slider position. Both 0 and 1 map to
     * the first duration, and a count above the list size throws.
     */
    private void updateCountLabel(int count, int type) {

        if (type == 0) {

            String text = count + "\nview" + (count == 1 ? "" : "s");
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.setSpan(new AbsoluteSizeSpan((int) BridaNor.dpToPx(26)), 0, ("" + count).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            countText2.setText(ssb);

            defaultViews = count;
        }
        else {

            int time = timeSliderValues.get(count > 0 ? (count - 1) : 0);
            // The duration text must contain a space. Otherwise indexOf returns -1 and setSpan
            // throws, after defaultTime has already been set.
            String text = TimeSlider.formatDuration(time, true).replace(" ", "\n");

            defaultTime = time;

            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            ssb.setSpan(new AbsoluteSizeSpan((int) BridaNor.dpToPx(26)), 0, text.indexOf("\n"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

            countText2.setText(ssb);
        }
    }

    /**
     * Does nothing in groups. Otherwise the first entry of groupUserInfo is taken as the user
     * passed to CallNotifier.handleIncomingVideoCall. If reading it fails, the error is logged and
     * no call is made.
     */
    private void showProfileDialog() {

        if (isGroup) {
            return;
        }

        Friend user = null;

        try {
            user = new Friend(groupUserInfo.getJSONObject((String) groupUserInfo.keys().next()));

        } catch (Exception e) {
            BridaNor.logDebug("Error: " + e);
        }

        if (user != null) {
            CallNotifier.handleIncomingVideoCall(this, user.uid, user);
        }
    }

    private Thread startWorkerThread(int id) {

        return startWorker(id, false);
    }

    /**
     * Removes the callbacks but keeps pendingTask, so it can be posted again.
     */
    private void cancelPendingTask() {

        if (handler == null || pendingTask == null) {
            return;
        }

        handler.removeCallbacks(pendingTask);
    }

    private String getQueueName(int id) {

        return "net.bridanor.android.MessageQueue.camraflage." + id;
    }

    /**
     * The task is put in pendingDownloads before the thread starts, replacing any earlier task for
     * the same id. The message flags are reset in a post to the UI thread, which may run after the
     * thread has started. Without a cached message, the task has no message.
     */
    private Thread startWorker(int id, boolean manual) {

        DownloadTask task = new DownloadTask(id);

        ChatMessage message = messagesById.get(id);

        if (message != null) {

            task.message = message;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    message.isActive = true;
                    message.isFinished = false;
                    message.progressWeight = 0;
                    message.setProgressWeight(0);
                }
            });
        }

        Thread thread = new VideoPreloadThread(id, task, manual, this);

        task.thread = thread;
        pendingDownloads.put(id, task);

        thread.start();

        return thread;
    }

    private void reloadMessages() {

        fadeHeader(true);
    }

    /**
     * videoPlayerView is set to null only if every step succeeds. With no parent, the cast call
     * throws and the field keeps the view.
     */
    private synchronized void releaseVideoView() {

        if (videoPlayerView != null) {
            try {
                videoPlayerView.release();
                ((ViewGroup) videoPlayerView.getParent()).removeView(videoPlayerView);
                videoPlayerView = null;

            } catch (Exception e) {

            }
        }
    }

    private RelativeLayout actionLayout;
    private Button camouflageCloseButton;
    private Button camouflageEditButton;
    private Button camouflageSendButton;
    private PlayerView videoPlayer;

    private void fadeHeader(boolean in) {
        this.loadingView.clearAnimation();
        this.typingDot2View.clearAnimation();
        this.typingDot3View.clearAnimation();
        this.loadingView.setTag(0);
        // With in false, running animations are only cleared and the loading tag reset to 0.
        if (in) {
            this.headerLayout.clearAnimation();
            // Starts from the current alpha only when it is above 0.6, otherwise from 1.0. The
            // fade never brightens the header. From 0.8, halfway through gives 0.5 * 0.2 + 0.6 =
            // 0.7.
            final float beginLevel = this.headerLayout.getAlpha() > 0.6 ? this.headerLayout.getAlpha() : 1.0f;
            Animation a = new Animation() {
                public void applyTransformation(float interpolatedTime, Transformation t) {
                    MessageActivity.this.headerLayout.setAlpha((1.0f - interpolatedTime) * (beginLevel - 0.6f) + 0.6f);
                }
            };
            a.setDuration(200);
            a.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                // Pins the final value so the header rests at exactly 0.6 after the 200 ms fade.
                public void onAnimationEnd(Animation animation) {
                    MessageActivity.this.headerLayout.setAlpha(0.6f);
                }
            });
            this.headerLayout.startAnimation(a);
        }
    }

    private void removeCameraView() {
        if (this.downloadingVideoView != null) {
            try {
                this.downloadingVideoView.release();
                ((ViewGroup) this.downloadingVideoView.getParent()).removeView(this.downloadingVideoView);
                this.downloadingVideoView = null;
            } catch (Exception e) {
            }
        }
    }

    // Swaps the lock button between its two icon-font glyphs.
    private void toggleLockButton() {
        // Does nothing while the button's tag is unset or 0.
        if (this.lockButton.getTag() != null && ((Integer) this.lockButton.getTag()).intValue() != 0) {
            if (this.lockButton.getText().toString().equalsIgnoreCase("\uf313")) {
                this.lockButton.setText("\uf312");
            } else {
                this.lockButton.setText("\uf313");
            }
            updateComposeState();
        }
    }
    private File getMessageDirectory() {
        return ensureMessageDirectory(true);
    }

    private void cancelDownload(int mid) {
        if (this.pendingDownloads != null && this.pendingDownloads.containsKey(mid)) {
            this.pendingDownloads.get(mid).cancelDownloads();
        }
    }

    private void setupCamraflageButtons() {
        this.camouflageCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MessageActivity.this.animateComposeHide();
            }
        });
        this.camouflageEditButton.setEnabled(false);
        this.camouflageSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (MessageActivity.this.isVideo) {
                    MessageActivity.this.findViewById(R.id.messageUserCamraflageSendProgress).setVisibility(View.VISIBLE);
                    MessageActivity.this.findViewById(R.id.messageUserCamraflageSend).setVisibility(View.GONE);
                    if (!MessageActivity.this.hasHiddenFlag) {
                        Toast.makeText(MessageActivity.this.getApplicationContext(), AppStorage.getStringRes(MessageActivity.this.getBaseContext(), R.string.text_messaging_resizing_video), Toast.LENGTH_SHORT).show();
                    }
                    // The returned File is stored in videoToSend before any callback has run.
                    // onStart and onReset restore the send button and close the input stream.
                    MessageActivity.this.videoToSend = MessageActivity.this.compressVideo(MessageActivity.this.editedMedia, new AppStorage.ProgressCallback() {
                        public void onStart() {
                            MessageActivity.this.showSendError();
                            MessageActivity.this.showSendComplete();
                            try {
                                MessageActivity.this.videoInputStream.close();
                            } catch (Exception e) {
                            }
                        }

                        public void onReset() {
                            MessageActivity.this.showSendError();
                            MessageActivity.this.showSendComplete();
                            try {
                                MessageActivity.this.videoInputStream.close();
                            } catch (Exception e) {
                            }
                        }

                        public void onZoom(final float duration) {
                            Thread thread = new Thread(new Runnable() {
                                // Upload preparation runs off the main thread. showSendComplete
                                // reposts itself to the UI thread when needed.
                                public void run() {
                                    MessageActivity.this.prepareVideoUpload(duration);
                                }
                            });
                            thread.start();
                        }

                        public void onProgress(double _progress) {
                        }

                        public void onFinish() {
                        }
                    });
                    // The video path ends here. The image path below is only for non-video media.
                    return;
                }
                Map<String, Object> params = new HashMap<>();
                // Sent as the string "1" or "0", not a boolean.
                params.put("regular_image", MessageActivity.this.hasHiddenImage ? "1" : "0");
                MessageActivity.this.findViewById(R.id.messageUserCamraflageSendProgress).setVisibility(View.VISIBLE);
                MessageActivity.this.findViewById(R.id.messageUserCamraflageSend).setVisibility(View.GONE);
                MessageActivity.this.createThread(params);
                MessageActivity.this.resetCamraflageState();
            }
        });
    }

    private void readIntentExtras() {
        this.hasCustomKey = false;
        this.editedMedia = null;
        this.cover = null;
        this.hiddenText = "";
        this.hasHiddenFlag = false;
        this.numViews = 0;
        this.numTime = 0;
        this.expireMode = 0;
        this.lockMode = 0;
        this.isVideo = false;
        this.isVideoBlurred = false;
        this.hasHiddenImage = false;
        this.hasSavedCover = false;
        this.hasSavedSecret = false;
        this.cameraRollSaved = false;
        this.cameraState = 0;
        // Every field is reset first, so no value from an earlier intent survives. Each extra is
        // read in its own try. A null bundle or a bad type leaves that field at its reset value. A
        // missing hiddenText yields null, not "".
        Bundle extras = getIntent().getExtras();
        try {
            this.cover = extras.get("cover");
        } catch (Exception e) {
        }
        try {
            this.editedMedia = extras.get("secret");
        } catch (Exception e2) {
        }
        try {
            this.hiddenText = extras.getString("hiddenText");
        } catch (Exception e3) {
        }
        try {
            this.numViews = extras.getInt("numViews", 0);
        } catch (Exception e4) {
        }
        try {
            this.numTime = extras.getInt("numTime", 0);
        } catch (Exception e5) {
        }
        try {
            this.expireMode = extras.getInt("expireMode", 0);
        } catch (Exception e6) {
        }
        try {
            this.lockMode = extras.getInt("lockMode", 0);
        } catch (Exception e7) {
        }
        try {
            this.hasHiddenImage = extras.getBoolean("regularImage", false);
        } catch (Exception e8) {
        }
        try {
            this.isVideo = extras.getBoolean("isVideo", false);
        } catch (Exception e9) {
        }
        try {
            this.isVideoBlurred = extras.getBoolean("isVideoBlurred", false);
        } catch (Exception e10) {
        }
        try {
            this.hasSavedCover = extras.getBoolean("hasSavedCover", false);
        } catch (Exception e11) {
        }
        try {
            this.hasSavedSecret = extras.getBoolean("hasSavedSecret", false);
        } catch (Exception e12) {
        }
        try {
            this.cameraRollSaved = extras.getBoolean("hasSavedCamraflage", false);
        } catch (Exception e13) {
        }
        // For a regular image, the secret media also serves as the cover.
        if (this.hasHiddenImage && this.editedMedia != null) {
            this.cover = this.editedMedia;
        }
        loadPreviewImage();
        showCameraflagePreview();
        this.camouflageEditButton.setEnabled(true);
        this.camouflageEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("finishCamera");
                intent.putExtra("editMode", true);
                // The recipient list is always sent as JSON array text. With zero or one stored
                // id, it falls back to the single user, e.g. "[42]".
                if (MessageActivity.this.userIds.length() <= 1) {
                    intent.putExtra("userIds", "[" + MessageActivity.this.userId + "]");
                } else {
                    intent.putExtra("userIds", MessageActivity.this.userIds.toString());
                }
                MessageActivity.this.sendBroadcast(intent);
                MessageActivity.this.finish();
            }
        });
        this.camouflageCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MessageActivity.this.finish();
            }
        });
    }

    private void switchGroup(int newGroupId) {
        // The server is told and the conversation cleared only when the group actually changes and
        // a socket exists. The id is sent as a string.
        if (!(this.groupId == newGroupId || this.socketClient == null)) {
            resetConversation();
            try {
                JSONObject cmd = new JSONObject();
                cmd.put("command", "switch-group");
                cmd.put("gid", "" + newGroupId);
                this.socketClient.send(cmd.toString());
            } catch (Exception e) {
            }
        }
        // Stored and refreshed even when unchanged or offline.
        this.groupId = newGroupId;
        refreshState();
    }

    private File ensureMessageDirectory(boolean create) {
        // One directory per group under the app files dir, e.g. files/message-7. It is created
        // only when create is true, and the mkdirs result is not checked.
        File file = new File(getFilesDir() + "/message-" + getGroupId());
        if (!file.exists() && create) {
            file.mkdirs();
        }
        return file;
    }

    private void cancelAllDownloads() {
        if (this.pendingDownloads != null) {
            for (Integer intValue : this.pendingDownloads.keySet()) {
                int i = intValue.intValue();
                // Each cancel is isolated, so one failing task does not stop the rest.
                try {
                    this.pendingDownloads.get(Integer.valueOf(i)).cancelDownloads();
                } catch (Exception e) {
                }
            }
        }
    }

    private void showSendComplete() {
        this.hasCustomKey = true;
        // May be called from any thread. Off the main thread, it reposts itself to the UI thread.
        // The flag is set on both passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            findViewById(R.id.messageUserCamraflageSendProgress).setVisibility(View.GONE);
            findViewById(R.id.messageUserCamraflageSend).setVisibility(View.VISIBLE);
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                MessageActivity.this.showSendComplete();
            }
        });
    }

    private void showMediaPanel() {
        boolean first = this.composeHint.getVisibility() != View.VISIBLE;
        this.composeHint.setVisibility(View.VISIBLE);
        this.composeView.setVisibility(View.INVISIBLE);
        // The fade plays only when the hint was not already visible, so repeated calls do not
        // restart it.
        if (first) {
            AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(250);
            this.composeHint.startAnimation(anim);
        }
    }

    private void updateVideoCallButton() {
        RelativeLayout mainToolbar = (RelativeLayout) findViewById(R.id.bridaNorToolbarMiddleLayout);
        // Skipped entirely while the middle toolbar is absent or hidden.
        if (mainToolbar == null || mainToolbar.getVisibility() != View.VISIBLE) {
            return;
        }
        Friend friend = null;
        try {
            // Only the first entry of groupUserInfo is read. Bad or missing data leaves friend
            // null, which hides the button.
            friend = new Friend(this.groupUserInfo.getJSONObject(this.groupUserInfo.keys().next()));
        } catch (Exception e) {
        }
        boolean isFriend = this.contactStatus == 1 || (friend != null && friend.friendStatus == 1);
        boolean callable = friend != null && friend.callable;
        boolean remoteConfigCalling = FirebaseRemoteConfig.getInstance().getBoolean("android_video_calling");
        boolean show = false;
        // The button needs all four: a one-to-one chat, friendship by either source, a callable
        // friend, and the remote config flag.
        if (!isGroupChat() && isFriend && callable && remoteConfigCalling) {
            show = true;
        }
        this.callButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private String getGroupName(int groupId2) {
        // Group ids of 0 or below have no nickname and give "".
        if (groupId2 > 0) {
            return AccountManager.queryNickname(groupId2, AccountManager.getUserId());
        }
        return "";
    }

    private void autoDownloadMedia(JSONArray pendingMsgs) {
        ApiClient.ConnectionType connectionType = ApiClient.getConnectionType();
        int i;
        try {
            i = pendingMsgs.length() - 1;
        } catch (Exception e) {
            return;
        }
        // Walks the array from the last entry to the first. Only entries with camraflage 1,
        // hidden_photo 1 and a positive messageId are handled. A missing key throws inside the
        // per-entry try, so that entry is skipped and the loop goes on.
        while (i >= 0) {
            try {
                JSONObject jData = pendingMsgs.getJSONObject(i);
                int camraflage = jData.getInt("camraflage");
                int photo = jData.getInt("hidden_photo");
                int messageId = jData.getInt("messageId");
                boolean hasVideo = jData.has("video") && ApiClient.toBoolean(jData.get("video"));
                if (camraflage == 1 && photo == 1 && messageId > 0) {
                    if (!hasVideo) {
                        // Non-video entries start their thread whatever the network type or
                        // download limits.
                        startCamraflageThread(messageId);
                    } else if (!((!allowCellularLoads && !(connectionType == ApiClient.ConnectionType.ConnectionTypeWiFi)) || !autoDownloadEnabled || downloadInProgress || (maxConcurrentDownloads != 0 && maxConcurrentDownloads <= this.pendingDownloads.size()))) {
                        if (!hasSavedImage(messageId)) {
                            startWorkerThread(messageId);
                        }
                    }
                }
            } catch (Exception e) {
            }
            i--;
        }
    }

    private void restoreViewState() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Copies the stored defaults into the live ones, then reapplies lock, slider, border
            // and label on the UI thread. An untagged expire button counts as 0.
            this.defaultViews = this.defaultViews2;
            this.defaultTime = this.defaultTime2;
            setLockEnabled(this.defaultLockMode > 0);
            setSliderMode(this.defaultExpireMode);
            setSecurityViewVisible(this.defaultLockMode != 0);
            updateInputBorder();
            updateCountLabel(this.composeSeekBar.getProgress(), this.expireButton.getTag() != null ? ((Integer) this.expireButton.getTag()).intValue() : 0);
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                MessageActivity.this.restoreViewState();
            }
        });
    }

    /**
     * Runs only once per activation. It rebinds the send buttons, replacing the listeners set in
     * readIntentExtras, and broadcasts finishCamera.
     */
    private void resetCamraflageState() {
        if (this.camraflageActive) {
            this.camraflageActive = false;
            setupCamraflageButtons();
            sendBroadcast(new Intent("finishCamera"));
        }
    }

    private String getDisplayName() {
        // Lookup order: first entry's name, then its username, then contactName, contactUsername,
        // and the contacts map. If nothing matches, the result is "".
        if (this.groupUserInfo != null) {
            try {
                JSONObject data = this.groupUserInfo.getJSONObject(this.groupUserInfo.keys().next());
                String un = data.getString("username");
                String nn = data.getString("name");
                if (!nn.equalsIgnoreCase("")) {
                    return nn;
                }
                return un;
            } catch (Exception e) {
            }
        }
        if (!(this.contactName == null || this.contactName.equalsIgnoreCase(""))) {
            return this.contactName;
        }
        if (!(this.contactUsername == null || this.contactUsername.equalsIgnoreCase(""))) {
            return this.contactUsername;
        }
        if (this.userId <= 0 || this.contactsById == null || !this.contactsById.containsKey(Integer.valueOf(this.userId))) {
            return "";
        }
        DatContact contact = this.contactsById.get(Integer.valueOf(this.userId));
        if (!contact.getDisplayName().equalsIgnoreCase("")) {
            return contact.getDisplayName();
        }
        return contact.getUsername();
    }

    private void preparePlayerDefault() {
        preparePlayer(false);
    }

    private void resetMessageInput() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.messageInput.setEnabled(true);
            this.messageInput.setText("");
            findViewById(R.id.messageUserSendProgress).setVisibility(View.GONE);
            clearPreviewState();
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                MessageActivity.this.resetMessageInput();
            }
        });
    }

    private void preparePlayer(boolean play) {
        if (this.editedMedia != null) {
            Uri uri = null;
            if (this.editedMedia instanceof File) {
                // A File becomes a bare path string with no scheme. Anything other than a File or
                // Uri fails the cast, leaves uri null, and no player is built.
                uri = Uri.parse(((File) this.editedMedia).getAbsolutePath());
            } else {
                try {
                    uri = (Uri) this.editedMedia;
                } catch (Exception e) {
                }
            }
            if (uri != null) {
                this.exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this)).setLoadControl(new DefaultLoadControl()).build();
                this.videoPlayer.setPlayer(this.exoPlayer);
                this.videoPlayer.hideController();
                // The play argument decides whether playback starts on its own once ready.
                this.exoPlayer.setPlayWhenReady(play);
                final FileDataSource dataSource = new FileDataSource();
                DataSpec dataSpec = new DataSpec(uri);
                try {
                    // dataSource.c is called with the spec before the factory below hands out this
                    // same instance. Exceptions are printed or ignored.
                    dataSource.open(dataSpec);
                    dataSource.close();
                } catch (FileDataSource.FileDataSourceException e2) {
                    e2.printStackTrace();
                } catch (Exception e3) {
                }
                DataSource.Factory factory = new DataSource.Factory() {
                    public DataSource createDataSource() {
                        return dataSource;
                    }
                };
                this.exoPlayer.prepare(new ProgressiveMediaSource.Factory(factory, new DefaultExtractorsFactory()).createMediaSource(uri));
                this.exoPlayer.seekTo(0);
                this.exoPlayer.setRepeatMode(Player.REPEAT_MODE_OFF);
                this.exoPlayer.addListener(new Player.EventListener() {
                    public void onPositionDiscontinuity(int playbackState) {
                    }

                    public void onLoadingChanged(boolean isLoading) {
                    }

                    public void onRepeatModeChanged(int repeatMode) {
                    }

                    public void onShuffleModeEnabledChanged(boolean shuffling) {
                    }

                    public void onPlayerError(ExoPlaybackException error) {
                    }

                    public void onTimelineChanged(Timeline timeline, Object manifest, int m) {
                    }

                    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                    }

                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    }

                    public void onSeekProcessed() {
                    }

                    public void onPlayerStateChanged(boolean b, int state) {
                        // State 4 hides the overlay, pauses and rewinds to the start.
                        if (state == 4) {
                            MessageActivity.this.playerOverlay.setVisibility(8);
                            MessageActivity.this.exoPlayer.setPlayWhenReady(false);
                            MessageActivity.this.exoPlayer.seekTo(0);
                        }
                    }
                });
            }
        }
    }

    private synchronized void searchUser(Object token) {
        String searchName;
        DatContact contact = null;
        // The token is either a String or a DatContact. Any other type fails the cast.
        if (token.getClass().equals(String.class)) {
            searchName = (String) token;
        } else {
            contact = (DatContact) token;
            searchName = contact.getUsername();
        }
        if (searchName != null) {
            String searchValue = searchName.trim();
            // Blank names send no request. Otherwise the view is disabled before the lookup is
            // issued.
            if (!searchValue.isEmpty()) {
                this.contactsView2.setEnabled(false);
                Map<String, Object> params = new HashMap<>();
                params.put("searchUsername", searchValue);
                ApiClient.request("openUser", params, new ContactLookupCallback(this, this.contactsView2, contact));
            }
        }
    }

    private String getCurrentGroupName() {
        return getGroupName(this.groupId);
    }

    private void loadThumbnail(ImageView holder, ChatMessage message) {
        Glide.with(this).load(this.messageAdapter.getMediaFile(message)).into(holder);
    }

    private File compressVideo(final Object input, final AppStorage.ProgressCallback callback) {
        // Null input reports onReset and returns null without touching the retriever.
        if (input == null) {
            if (callback != null) {
                callback.onReset();
            }
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        float duration;
        try {
            if (input.getClass().equals(File.class)) {
                retriever.setDataSource(((File) input).getAbsolutePath());
            } else {
                retriever.setDataSource(this, (Uri) input);
            }
            try {
                Integer.parseInt(retriever.extractMetadata(20));
            } catch (Exception e) {
            }
            if (!AppStorage.isPlayableMp4(retriever)) {
                Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_video_invalid), 1).show();
                callback.onReset();
                return null;
            }
            // Metadata key 9 is the duration in milliseconds, so 45000 becomes 45.0 seconds. A longer
            // clip is clipped to the configured maximum. With a 30 second maximum, the range ends at
            // 1000000 * 30 = 30000000 and the reported duration becomes 30.
            duration = ((float) Long.parseLong(retriever.extractMetadata(9))) / 1000.0f;
        } finally {
            try {
                retriever.release();
            } catch (Exception e2) {
            }
        }
        float max_duration = AppStorage.getMaxVideoSeconds();
        MediaTranscoder.TimeRange range = null;
        if (duration > max_duration) {
            range = new MediaTranscoder.TimeRange(0, 1000000 * ((long) max_duration));
            duration = max_duration;
        }
        final String outputFile = getFilesDir() + "/video.mp4";
        File output = new File(outputFile);
        // With the hidden flag set, no compression runs. onZoom gets the duration at once, and the
        // output path is returned whether or not that file exists.
        if (this.hasHiddenFlag) {
            if (callback != null) {
                callback.onZoom(duration);
            }
            return output;
        }
        try {
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.messageUserVideoUploadProgress);
            findViewById(R.id.messageUserVideoUploadContainer).setVisibility(0);
            progressBar.setProgress(0);
            // The output path is fixed, so any earlier video.mp4 is deleted before this run writes
            // to it.
            output.delete();
            if (!output.exists()) {
                output.createNewFile();
            }
            TransformerFactory.createDefault();
            TransformerFactory.createAlternate();
            FormatTransformer videoAlgoType = TransformerFactory.createBitrate(2500000);
            if (input.getClass().equals(File.class)) {
                // The stream is kept in a field so onStart and onReset can close it after
                // compression ends.
                this.videoInputStream = new FileInputStream((File) input);
            } else {
                this.videoInputStream = (FileInputStream) getContentResolver().openInputStream((Uri) input);
            }
            this.videoDescriptor = this.videoInputStream.getFD();
            final float finalDuration = duration;
            MediaTranscoder.getInstance().transcodeVideo(this.videoDescriptor, outputFile, videoAlgoType, range, new MediaTranscoder.Listener() {
                public void onTranscodeProgress(double progress) {
                    // Progress arrives as a fraction and is mapped to 0..100. For example, 0.42
                    // becomes 42.
                    progressBar.setProgress((int) Math.round(progress * 100.0d));
                }

                public void onTranscodeCompleted() {
                    if (callback != null) {
                        callback.onZoom(finalDuration);
                    }
                }

                public void onTranscodeCanceled() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }

                public void onTranscodeStarted() {
                }

                // On failure, the uncompressed media is stored in videoToSend and onZoom still
                // fires, so the upload goes ahead with the original.
                public void onTranscodeFailed(Exception exception) {
                    MessageActivity.this.videoToSend = MessageActivity.this.editedMedia;
                    callback.onZoom(finalDuration);
                }
            });
        } catch (Exception e3) {
        }
        return output;
    }
  private int lastViews = 0;
  private int lastTime = 0;
  private boolean isFromCamraflage = false;
  private int groupMembersCount = 0;

  private void handleMultiTouchLink(MotionEvent sender) {
    // MotionEvent.getRawX(int) and getRawY(int) with a pointer index exist only from API 29, so
    // older devices skip multi-touch link handling.
    if (Build.VERSION.SDK_INT < 29) {
      return;
    }

    // Only the second and later fingers are handled here.
    if (sender.getPointerCount() >= 2 && (sender.getActionMasked() == MotionEvent.ACTION_POINTER_UP || sender.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) { //Ensure touch end is intercepted.
      if (sender.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) { //A new second-finger press starts a fresh click.
        clickSpan = null;
      }

      if (sender.getActionMasked() == MotionEvent.ACTION_POINTER_UP && clickSpan == null) { //Only dispatch click for registered click events.
        return;
      }

      final int secondaryIndex = sender.getActionIndex();
      final float xTap = sender.getRawX(secondaryIndex);
      final float yTap = sender.getRawY(secondaryIndex);
      final int[] recyclerCoord = new int[2];

      messageList.getLocationInWindow(recyclerCoord);

      // findChildViewUnder expects coordinates relative to the list, so the tap's y is shifted by
      // the list's window position.
      View messageTarget = messageList.findChildViewUnder(xTap, yTap - recyclerCoord[1]);

      if (messageTarget == null) {
        return;
      }

      MessageViewHolder holder = (MessageViewHolder) messageList.getChildViewHolder(messageTarget);
      TextView messageObj = messageTarget.findViewById(R.id.userMessageMessageView);

      if (messageObj == null) {
        return;
      }

      final int[] messageCoord = new int[2];

      messageObj.getLocationInWindow(messageCoord);

      final float xStart = messageCoord[0];
      final float xEnd = messageCoord[0] + messageObj.getWidth();
      final float yStart = messageCoord[1];
      final float yEnd = messageCoord[1] + messageObj.getHeight();

      // Edges count as inside, so a tap exactly on the border still selects the message.
      boolean isEventTarget = xStart <= xTap && xEnd >= xTap && yStart <= yTap && yEnd >= yTap;

      if (!isEventTarget) { //Ensure event is within bounds of the target message.
        return;
      }

      try { //Split touch event into click or "do nothing".
        final float xRelTap = xTap - xStart;
        final float yRelTap = yTap - yStart;

        // Text that is not a SpannableString throws here and the touch is ignored by the catch
        // below.
        final SpannableString spans = (SpannableString) messageObj.getText();
        final ClickableSpan[] clickSpans = spans.getSpans(0, messageObj.getText().length(), ClickableSpan.class); //Get all available links.
        final ClickableSpan[] clickTargets = spans.getSpans(0, messageObj.getText().length(), URLSpan.class); //Use URLSpan as the addressable link type.

        if (clickTargets.length == 0) {
          return;
        }

        final int totalLines = messageObj.getLineCount(); //Get the number of lines for the spannable to ensure that multi-line events are properly managed.

        for (int eIndex = 0; eIndex < clickTargets.length; eIndex++) {
          final ClickableSpan cClickTarget = clickTargets[eIndex];
          final Layout spanLayout = messageObj.getLayout();
          final int objStart = spans.getSpanStart(cClickTarget);
          final int objEnd = spans.getSpanEnd(cClickTarget);
          final int objLineStart = spanLayout.getLineForOffset(objStart);
          final int objLineEnd = spanLayout.getLineForOffset(objEnd);
          final int objLineCt = (objLineEnd - objLineStart) + 1;
          final boolean isMultiline = objLineEnd > objLineStart;
          double objXStart = spanLayout.getPrimaryHorizontal(objStart);
          double objXEnd = spanLayout.getPrimaryHorizontal(objEnd);
          Rect objStartBound = new Rect();
          Rect objEndBound = new Rect();

          messageObj.getLineBounds(objLineStart, objStartBound);
          messageObj.getLineBounds(objLineEnd, objEndBound);

          boolean isSpanSquare = false, isSpanBound = false;

          if (totalLines == 1) {
            // With one line of text only the horizontal range matters, so both checks share one
            // result.
            isSpanSquare = isSpanBound = xRelTap >= objXStart && objXEnd >= xRelTap;
          } else {
            // The tap must lie between the top of the span's first line and the bottom of its last
            // line.
            isSpanBound = yRelTap >= objStartBound.top && objEndBound.bottom >= yRelTap;

            if (!isMultiline) {
              isSpanSquare = xRelTap >= objXStart && objXEnd >= xRelTap;
            } else { //Calculate the total rectangular region of a multiline segment.
              for (int rIndex = 0; rIndex < objLineCt; rIndex++) {
                Rect spanSelection = new Rect();
                messageObj.getLineBounds(objLineStart + rIndex, spanSelection);

                if (rIndex == 0) {
                  // Only the first line starts at the span's start position; later lines keep
                  // their own left bound.
                  spanSelection.left = (int) Math.ceil(objXStart);
                }

                // Every line, including the first, is cut off at the x where the span ends on its
                // last line.
                spanSelection.right = (int) Math.ceil(objXEnd);

                // Rect.contains excludes the right and bottom edges, and the tap is truncated to
                // whole pixels.
                if (spanSelection.contains((int) xRelTap, (int) yRelTap)) {
                  isSpanSquare = true;
                }
              }
            }
          }

          // The first matching span wins; with overlapping links, later spans are not checked.
          if ((isSpanSquare && isSpanBound)) { //Tap is within the link bounds: remember it on press, click it on release.
            if (sender.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
              clickSpan = cClickTarget;
            } else if (cClickTarget == clickSpan) {
              cClickTarget.onClick(messageList);
            }

            return;
          }
        }
      } catch (Exception ex) {

      }
    }
  }

  private void loadIntentExtras() {
    try {
      // Missing extras fall back to 0, null or false.
      groupId = getIntent().getIntExtra("groupId", 0);
      userId = getIntent().getIntExtra("userId", 0);
      contactName = getIntent().getStringExtra("userName");
      contactUsername = getIntent().getStringExtra("userUsername");
      isGroup = getIntent().getBooleanExtra("isGroup", false);
      composeEmpty = getIntent().getBooleanExtra("systemMessage", false);
      groupMembersCount = getIntent().getIntExtra("groupMembersCount", 0);

      String userIdString = getIntent().getStringExtra("userIds");

      if (userIdString != null && userIdString.length() > 0) {
        // A malformed string throws and skips the rest of the block, leaving isFromCamraflage
        // false.
        userIds = new JSONArray(userIdString);
      }

      if (userIds != null && userIds.length() > 1) {
        // More than one recipient always makes this a group, whatever the isGroup extra says.
        isGroup = true;
      }

      // The friends picker opened from the camera hands on the camera's extras for the camouflage preview.
      camraflageActive = isFromCamraflage = getIntent().getBooleanExtra("isFromCamraflage", false);
    } catch (Exception ex) {

    }
  }

  private void prepareVideoUpload(float seekTimeVar) {
    try {
      if (isVideoTempEnabled) {
        File fastStartFile = File.createTempFile("movie", ".mp4", getFilesDir());
        // The original file is deleted and replaced only when the copy reports success; otherwise
        // the upload uses the original.
        boolean isWritten = QtFastStart.fastStart((File) videoToSend, fastStartFile);

        if (isWritten) {
          ((File) videoToSend).delete();
          videoToSend = (Object) fastStartFile;
        }
      }
    } catch (Exception ex) {

    }

    final float seekTime = seekTimeVar;

    // Upload setup and the toast run on the UI thread; the upload proceeds even if the copy above
    // failed.
    runOnUiThread(new Runnable() {
      public void run() {
        hasHiddenFlag = true;
        Map<String, Object> submitData = new HashMap<>();

        Toast.makeText(getApplicationContext(), AppStorage.getStringRes(getBaseContext(), R.string.text_messaging_uploading_video), Toast.LENGTH_SHORT).show();

        submitData.put("isVideo", isVideo);
        submitData.put("videoBlurred", isVideoBlurred);
        submitData.put("videoDuration", seekTime);

        createThread(submitData);
        resetCamraflageState();

        try {
          // A null or already closed stream is ignored.
          videoInputStream.close();
        } catch (Exception ex) {

        }
      }
    });
  }

  private void showInvalidUserError() {
    final TextView v = findViewById(R.id.messageUserToDetails);
    v.setText(AppStorage.getStringRes(this, R.string.error_message_invalid_user));
    v.setTextColor(0xFFFF0000);
    v.setVisibility(View.VISIBLE);
    // Tag 1 marks the invalid-user message; the recipient-max message uses 0.
    v.setTag(1);
  }

  private int getLockMode() {
    // No tag means lock mode 0.
    return (lockButton.getTag() != null) ? (int) lockButton.getTag() : 0;
  }

  private Handler createUpdateHandler() {
    return new Handler(Looper.getMainLooper()) { //Bound to the main looper so messages are handled on the UI thread.
      @Override
      public void handleMessage(Message msg) {
        // The message contents are ignored; pendingMessageId is read when the message is handled,
        // not when it was sent.
        int viewCount = getViewCount(pendingMessageId);
        broadcastViewDetails(viewCount);
      }
    };
  }

  private void hideUserDetailsPanel() {
    if (offlineOverlay.getVisibility() == View.VISIBLE) {
      offlineOverlay.setVisibility(View.GONE);
      loadButton.setEnabled(true);

      // With no recipients, the group flags and toolbar stay as they were.
      if (userIds.length() > 0) {
        isGroup = userIds.length() > 1;
        groupMembersCount = userIds.length();

        if (isGroupChat()) {
          setupGroupToolbar();
        } else {
          setupToolbarNickname();
        }
      }
    }

    // The details line is hidden even when the overlay was already gone.
    findViewById(R.id.messageUserToDetails).setVisibility(View.GONE);
  }

  private void requestGroupId() {
    relayTime = System.currentTimeMillis();
    ApiClient.getRequestQueue().cancelAll("getGroupId");

    Map gidParams = new HashMap<>();
    // Values are sent as strings.
    gidParams.put("recipientId", "" + userId);
    gidParams.put("timeRelay", "" + relayTime);
    ApiClient.request(
      "getGroupId",
      ApiClient.putJsonArray(gidParams, "recipientIds", userIds),
      new GroupIdCallback(this)
    );
  }

  private void downloadMedia(ChatMessage currentView) {
    // From API 29 no read-storage permission is checked; below that it must be granted first.
    if (Build.VERSION.SDK_INT >= 29 || (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
      if (currentView.isVideo) {
        startMediaTransfer(currentView);
      } else {
        activeChat = null;
        new SaveImageThread(currentView.messageId, currentView, this).start();
      }
    } else { //Platform-specific request that targets Android v9 or below.
      // The message is kept while the permission request is outstanding.
      activeChat = currentView;
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 378);
    }
  }

  private void showRecipientMaxError() {
    final TextView v = findViewById(R.id.messageUserToDetails);
    v.setText(AppStorage.getStringRes(this, R.string.error_message_recipient_max));
    v.setTextColor(0xFFFFFFFF);
    v.setVisibility(View.VISIBLE);
    v.setTag(0);

    friendsButton.setVisibility(View.INVISIBLE);
  }

  private void applyUsersInfo(JSONObject cResult, int gid) {
    try {
      // Recipient data is replaced only when none is loaded yet or the group changed.
      if (groupUserInfo == null || groupUserInfo.length() == 0 || groupId != gid) {
        // A non-object "usersInfo" is treated as empty, which makes the chat a direct one.
        groupUserInfo = (cResult.get("usersInfo").getClass().equals(JSONObject.class)) ? cResult.getJSONObject("usersInfo") : new JSONObject();

        // More than one entry makes a group whose ids are the usersInfo keys.
        if (groupUserInfo.length() > 1) { //Group-specific properties
          groupMembersCount = groupUserInfo.length();
          isGroup = true;
          userIds = groupUserInfo.names();
        } else {
          isGroup = false;
          userIds = new JSONArray();
          userIds = new JSONArray(((DatContactAdapter) contactAdapter).getSelectedKeys());
          groupMembersCount = userIds.length();
        }
      }

      updateProfileStrip();
      updateVideoCallButton();
    } catch (Exception ex) {

    }
  }

  private void updateMenuMode(final int mMode) {
    applyMenuMode(mMode, false);
  }

  private File saveMedia(Object fileData, boolean isVideo) {
    final File saveLocation;
    final boolean isGif = AppStorage.isGifSource(fileData);

    saveLocation = createMediaFile(isVideo, isGif);

    // A File is copied and the source file is returned; a byte array is written out and the new
    // file is returned. Any failure returns null.
    if (!(fileData instanceof byte[])) {
      File fileObj = (File) fileData;

      try {
        AppStorage.copyFile(fileObj, saveLocation);

        // The media scanner is told only about a non-empty copy.
        if (saveLocation.exists() && saveLocation.length() > 0) {
          this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveLocation)));
        }

        return fileObj;
      } catch (Exception ex) {

      }
    } else {
      try {
        final byte[] dataObj = (byte[]) fileData;
        final FileOutputStream outStream = new FileOutputStream(saveLocation, false);

        outStream.write(dataObj);
        outStream.close();

        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveLocation)));

        return saveLocation;
      } catch (Exception ex) {

      }
    }

    return null;
  }

  private void showLoading() {
    if (loadMoreSpinner == null) {
      loadMoreSpinner = (ProgressBar) findViewById(R.id.messageUserProgress);
    }

    if (loadMoreSpinner != null) {
      loadMoreSpinner.setVisibility(View.VISIBLE);
    }
  }

  private void refreshState() {
    if (isGroupChat() && groupId > 0) {
      updateGroupHeader();
    }

    updateVideoCallButton();
  }

  @SuppressLint("RestrictedApi")
  private void applyMenuMode(final int mMode, boolean forceChange) {
    // Repeating the current mode is a no-op.
    if (mMode == blockStatus) {
      return;
    }

    // Mode 0 is applied only when forced, so updateMenuMode can never reset it.
    if (mMode == 0 && !forceChange) {
      return;
    }

    blockStatus = mMode;

    if (activeMenu != null && activeMenu.isShowing() && pinMenuItem != null) {
      try {
        setupBlockMenuItem(pinMenuItem);
      } catch (Exception ex2) {

      }
    }

    if (blockUserLayout == null || blockUserText == null || blockUserButton == null) {
      return;
    }

    try {
      setupBlockRow(blockUserLayout, blockUserText, blockUserButton);
    } catch (Exception ex) {

    }
  }

  private void saveMediaDefault(Object fileData) {
    saveMedia(fileData, false);
  }

  private void saveSendSettings() {
    saveSendSettingsFor(true);
  }

  @SuppressLint("RestrictedApi")
  private void updateLayoutState(int sMode, int lMode) {
    // Returns early only when both values are unchanged.
    if (sMode == contactStatus && lMode == panelState) {
      return;
    }

    if (sMode >= 1) {
      contactStatus = sMode;
    } else if (sMode == -1) {
      // -1 never overrides status 2; for example status 2 with sMode -1 stays 2.
      if (contactStatus != 2) {
        contactStatus = -1;
      }
    } else {
      // 0 and anything below -1 reset the status to 0.
      contactStatus = 0;
    }

    // Zero or negative lMode keeps the previous panel state.
    if (lMode > 0) {
      panelState = lMode;
    }

    if (contactStatus == -1) {
      isGroupChat();
    } else if (contactStatus >= 1) {
      hideOverlay2();
      enableCompose();
    }

    updateVideoCallButton();

    if (activeMenu != null && activeMenu.isShowing() && attachMenuItem != null) {
      setupFriendMenuItem(attachMenuItem);
    }

    if (addFriendLayout != null && addFriendText != null && addFriendButton != null) {
      setupFriendRow(addFriendLayout, addFriendText, addFriendButton);
    }
  }

  public static String getHighDefFileName(int messageId) {
    return buildHighDefFileName(messageId, true);
  }

  private void writeStreamToFile(String fileName, InputStream streamData) {
    final File parentFolder = getMessageDirectory();
    final File streamFile = new File(parentFolder, fileName);
    final File tempFile = new File(parentFolder, fileName + ".tmp"); //Data goes to a temp file first and is renamed once complete.

    // An existing non-empty file is kept and the stream is not read.
    if (streamFile.exists() && streamFile.length() > 0) { //Only initialize the stream if requested file was not found.
      return;
    }

    if (!streamFile.exists()) {
      if (tempFile.exists()) { //Fresh attempt to download file if temp file exists.
        tempFile.delete();
      }

      try {
        tempFile.createNewFile();
        streamFile.createNewFile();
      } catch (Exception ex) {

      }
    }

    try { //Copy stream to local storage.
      final OutputStream streamDestination = new FileOutputStream(tempFile);
      int bytesRead;
      byte[] buffer = new byte[1024];

      // read returns -1 at the end of the stream, which ends the loop.
      while ((bytesRead = streamData.read(buffer)) > 0) {
        streamDestination.write(buffer, 0, bytesRead);
      }

      streamDestination.close();
      // Only a finished copy is renamed onto the final name, so a partial download never appears
      // under it.
      tempFile.renameTo(streamFile);

      // An empty result is removed so a later call tries again.
      if (streamFile.length() == 0) {
        streamFile.delete();
      }
    } catch (Exception ex) {

    }
  }

  private void saveSendSettingsFor(boolean cVisible) {
    boolean cUseLast = (boolean) AccountManager.getSettings().get("useLastSent");
    // Any non-zero tag is stored as 2; for example tag 1 becomes 2.
    int newLockMode = (lockButton.getTag() == null || (int) lockButton.getTag() == 0) ? 0 : 2;
    int newExpireMode = (expireButton.getTag() == null || (int) expireButton.getTag() == 0) ? 0 : 2;

    if (cUseLast) {
      if (cVisible) {
        AccountManager.saveSetting("defaultLockMode", newLockMode);
        AccountManager.saveSetting("defaultExpireMode", newExpireMode);

        if (newExpireMode == 0) {
          AccountManager.saveSetting("defaultViews", defaultViews);
        } else {
          AccountManager.saveSetting("defaultTime", defaultTime);
        }
      } else {
        AccountManager.saveSetting("defaultLockMode", lockMode);

        // Expiry settings are saved only when the last message was locked.
        if (lockMode > 0) {
          AccountManager.saveSetting("defaultExpireMode", expireMode);

          if (expireMode == 0) {
            AccountManager.saveSetting("defaultViews", lastViews);
          } else {
            AccountManager.saveSetting("defaultTime", lastTime);
          }
        }

        restoreViewState();
      }
    }

    if (cVisible) {
      defaultExpireMode = (expireButton.getTag() != null) ? (int) expireButton.getTag() : 0;
      // A missing lock tag gives 2 here, whereas newLockMode treats it as 0.
      defaultLockMode = (lockButton.getTag() != null && (int) lockButton.getTag() == 0) ? 0 : 2;

      // Views tag 1 means the view count is the limit; otherwise the time limit is.
      if (viewsButton.getTag() != null && (int) viewsButton.getTag() == 1) {
        defaultViews2 = defaultViews;
      } else {
        defaultTime2 = defaultTime;
      }
    } else {
      defaultLockMode = lockMode;

      if (defaultLockMode > 0) {
        defaultExpireMode = expireMode;

        if (defaultExpireMode == 0) {
          defaultViews = lastViews;
        } else {
          defaultTime = lastTime;
        }
      }

      restoreViewState();
    }

    updateSendButton();
  }

  public static String buildHighDefFileName(int messageId, boolean includeExtension) {
    // For example 42 with the extension gives "42-h_d.jpg".
    return "" + messageId + "-h_d" + (includeExtension ? ".jpg" : "");
  }

  private void createMessageTables(String createMediaTable) {
    // Nothing is stored until a group id is known.
    if (groupId == 0) {
      return;
    }

    database = accountStore = BridaNor.getCacheDatabase();

    try {
      String[] sqlArray = accountStore.getNicknameUpsertSql(groupId, AccountManager.getUserId(), createMediaTable);

      // The two statements run in order on the same database.
      accountStore.getWritableDatabase().execSQL(sqlArray[0]);
      accountStore.getWritableDatabase().execSQL(sqlArray[1]);
    } catch (Exception ex) {

    }
  }

  private void showStoragePermissionError() {
    // Toasts must be shown on the main thread; other threads repost this call there.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_storage_permission), Toast.LENGTH_SHORT).show();
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showStoragePermissionError();
        }
      });
    }
  }

  private void ensureConnected() {
    // Without a client a new connection is made instead of reconnecting.
    if (socketClient == null) {
      connect();

      return;
    }

    try {
      if (socketClient.isClosed() || socketClient.isClosing()) {
        connect();
      } else {
        socketClient.reconnect();
      }
    } catch (Exception ex) {

    }
  }

  private void saveDownloadedMedia(Response cPart2, int mID, DownloadTask cTask) {
    try {
      InputStream imageStream = cPart2.body().byteStream();
      // Streams are closed only when writing succeeds.
      writeStreamToFile(buildFileName(mID, false), imageStream);
      imageStream.close();
      cPart2.close();

      if (cTask.message != null) {
        final ChatMessage activeImage = cTask.message;

        runOnUiThread(new Runnable() { //View state changes run on the UI thread.
          @Override
          public void run() {
            activeImage.progressWeight = 1.0F;
            activeImage.isActive = false;
            activeImage.isFinished = true;
            activeImage.resetViewState(MessageActivity.this);
          }
        });

        if (pendingOpen != null && pendingOpen.containsKey(mID) && pendingOpen.get(mID)) { //Open the media if it was requested while downloading.
          startMediaTransfer(cTask.message);
        }
      }

      // The download entry is removed only on success; a failure leaves it in place.
      pendingDownloads.remove(mID);
    } catch (Exception ex) {

    }
  }

  public static String getMediaFileName(int messageId) {
    return buildFileName(messageId, true);
  }

  private void startMediaTransfer(ChatMessage currentView) {
    // Messages of type 1 are not opened.
    if (currentView.messageType == 1) {
      return;
    }

    activeChat = null; //Clear the message waiting for the storage permission.

    // A saved file is opened at once and any pending open request is cleared.
    if (hasSavedImage(currentView.messageId)) {
      pendingOpen.remove(currentView.messageId);

      new SaveVideoThread(currentView, this).start();
    } else { //Mark the media to be opened once its download finishes.
      pendingOpen.put(currentView.messageId, true);

      if (currentView.isActive) { //A download is already running.
        return;
      }

      startWorkerThread(currentView.messageId);

      // The image hint is swapped for the loading indicator while the download runs.
      currentView.isInitialized = true;
      currentView.viewHolder.getImageHint().setVisibility(View.GONE);
      currentView.viewHolder.getVideoLoadingHolder().setVisibility(View.VISIBLE);
    }
  }
    private boolean isClosing = false;
    private int blockStatus = 0;
    private Runnable pendingTask;
    private int lastErrorCode = 0;
    private int panelState = 0;
    private SeekBar composeSeekBar;
    private DatContactsCompletionView contactsView2;
    private View anchorView2;
    private ArrayList<Integer> timeSliderValues = TimeSlider.buildBaseDurations();
    private RelativeLayout rootLayout;
    private static boolean isAutoScroll = true;

    private void showScreenshotToast() {
        String message = getLockMode() == 0 ? AppStorage.getStringRes(this, R.string.message_screenshot_protection_off) : AppStorage.getStringRes(this, R.string.message_screenshot_protection_on);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Each save path runs at most once per flag (hasSavedSecret, cameraRollSaved, hasSavedCover).
     * A denied permission returns at once and skips every later save too.
     */
    private void saveMedia() {
        Map<String, Object> settings = AccountManager.getSettings();
        boolean canSaveExternal = true;

        // From API 29 on no storage permission check is made. Below it, any nonzero result from
        // the check counts as denied.
        if (Build.VERSION.SDK_INT < 29 &&
                ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            canSaveExternal = false;
        }

        // A video is saved when either the camera roll or the secret setting is on. The method
        // returns so that none of the image paths run for a video.
        if (isVideo) {
            if (!hasSavedSecret && (settings.containsKey("saveCameraRoll") && (Boolean) settings.get("saveCameraRoll") || settings.containsKey("saveSecret") && (Boolean) settings.get("saveSecret"))) {
                if (!canSaveExternal) {
                    showStoragePermissionError();
                    return;
                }
                saveMediaDefault(editedMedia);
            }
            return;
        }

        if (!cameraRollSaved && settings.containsKey("saveCameraRoll") && (Boolean) settings.get("saveCameraRoll")) {
            if (!canSaveExternal) {
                showStoragePermissionError();
                return;
            }
            JSONObject params = new JSONObject();
            try {
                params.put("userMessage", hiddenText);
                params.put("hasGenericPassword", false);
                params.put("aesPassword", aesPassword);
                // The hidden part goes as a file or as raw bytes depending on hiddenPartInFile, with the
                // edited media passed as cover. Failures while building or sending are ignored.
                Object payload = hiddenPartInFile ? hiddenPartFile : hiddenPartBytes;
                uploadImage(params, 1, cover, payload);
            } catch (Exception e) {}
        }

        // Only a cover held as a File or byte[] can be saved.
        if (!hasSavedCover && settings.containsKey("saveCover") && (Boolean) settings.get("saveCover") && (cover instanceof File || cover instanceof byte[])) {
            if (!canSaveExternal) {
                showStoragePermissionError();
                return;
            }
            saveMediaDefault(cover);
        }

        // The secret image is saved only when there is no hidden image.
        if (!hasHiddenImage && !hasSavedSecret && settings.containsKey("saveSecret") && (Boolean) settings.get("saveSecret") && (editedMedia instanceof File || editedMedia instanceof byte[])) {
            if (!canSaveExternal) {
                showStoragePermissionError();
                return;
            }
            saveMediaDefault(editedMedia);
        }
    }

    /**
     * For id 42 this gives "42-h_e", or "42-h_e.jpg" when forShare is set.
     */
    public static String buildFileName(int id, boolean forShare) {
        return id + "-h_e" + (forShare ? ".jpg" : "");
    }

    /**
     * isClosing makes the report and finish run only once. finish is posted to the UI thread so
     * this can be called from any thread.
     */
    private void closeMessage() {
        if (!isClosing) {
            isClosing = true;
            int messageId = currentChat != null ? currentChat.messageId : 0;
            AppStorage.reportScreenshot(groupId, 0, groupId, messageId);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * The tag "message" and the groupId must match the pair the notification was posted with, or
     * cancel does nothing.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (groupId > 0) {
            try {
                notificationManager.cancel("message", groupId);
            } catch (Exception e) {}
        }
    }

    /**
     * Must stay in step with setupFriendRow. The same contactStatus and panelState values map to
     * the same titles and actions.
     */
    private void setupFriendMenuItem(MenuItem friendMenuItem) {
        if (contactStatus == 1) {
            friendMenuItem.setEnabled(false);
            friendMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_add_friend));
        } else {
            if (panelState == 1) {
                friendMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_remove_request));
                friendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    // Returning false lets the menu's normal item handling run as well.
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        addFriendAndRefresh();
                        return false;
                    }
                });
            } else if (panelState == 2) {
                friendMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_accept_friend));
                friendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        requestRefresh();
                        return false;
                    }
                });
            } else {
                friendMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_add_friend));
                friendMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem mi) {
                        checkSendResult();
                        return false;
                    }
                });
            }
            friendMenuItem.setEnabled(true);
        }
        Drawable icon = friendMenuItem.getIcon();
        // The icon is tinted light grey in dark mode and dark grey otherwise.
        DrawableCompat.setTint(icon, AppStorage.isDarkMode(this) ? Color.parseColor("#DBDBDB") : Color.DKGRAY);
    }

    /**
     * No request is made until a groupId exists.
     */
    private void muteForTime(int hours) {
        if (groupId == 0) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("groupId", "" + getGroupId());
        params.put("type", "0");
        params.put("time", "" + hours);
        // muteForTime always marks the result as muted. The hour count goes as a decimal string,
        // for example 8 becomes "8".
        ApiClient.request("muteMessage", params, new MuteCallback(this, true));
    }

    private void resetSession() {
        MediaStreamCache.cleanOldFiles(this);
        ApiClient.reset();
    }

    /**
     * Mirrors setupFriendMenuItem for the popup row. Each action also dismisses the popup.
     */
    private void setupFriendRow(RelativeLayout friendRow, TextView friendText, Button friendIcon) {
        if (contactStatus == 1) {
            friendRow.setClickable(false);
            friendRow.setBackgroundColor(AppStorage.getColorRes(this, R.color.message_menu_selectable));
            friendText.setText(AppStorage.getStringRes(this, R.string.text_add_friend));
        } else {
            if (panelState == 1) {
                friendText.setText(AppStorage.getStringRes(this, R.string.text_remove_request));
                friendRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addFriendAndRefresh();
                        dismissMenuPopup();
                    }
                });
            } else if (panelState == 2) {
                friendText.setText(AppStorage.getStringRes(this, R.string.text_accept_friend));
                friendRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestRefresh();
                        dismissMenuPopup();
                    }
                });
            } else {
                friendText.setText(AppStorage.getStringRes(this, R.string.text_add_friend));
                friendRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkSendResult();
                        dismissMenuPopup();
                    }
                });
            }
            friendRow.setClickable(true);
        }
    }

    /**
     * A uid of -1 is a search row, a uid above 0 is a real contact, and any other uid changes no
     * selection. Synchronized so two selections cannot interleave their updates to the count, the
     * ids and the group.
     */
    private synchronized void onContactSelected(DatContact contact) {
        if (contact.getUid() == -1) {
            hideUserProgress();
            searchUser(contact);
            return;
        }
        boolean keepOpen = true;
        if (contact.getUid() > 0) {
            // keepOpen is cleared here because requestGroupId already runs below. Without this the
            // else branch further down would request a second time.
            keepOpen = false;
            ((DatContactAdapter) contactAdapter).markSelected(contact.getUid());
            contactCount = ((DatContactAdapter) contactAdapter).getSelectionCount();
            handleTextChange(contactsView2.getCurrentCompletiontext());
            contactsView2.clearFocus();
            userId = contact.getUid();
            try {
                String[] selected = ((DatContactAdapter) contactAdapter).getSelectedKeys();
                userIds = new JSONArray(selected);
            } catch (Exception ignored) {
            }

            // One recipient reuses that contact's group. Two or more start from group 0 and wait
            // for a new id from requestGroupId.
            if (userIds.length() < 2) {
                switchGroup(contact.getGroupId());
            } else {
                switchGroup(0);
            }
            requestGroupId();
        }

        // The error is shown after the contact is already marked, so the selection count can sit
        // at or above the maximum.
        if (contactCount >= maxContactCount) {
            showRecipientMaxError();
        }

        // History is fetched only for a known group with at most one recipient. Otherwise the
        // countdown placeholder is stopped.
        if (groupId != 0 && contactCount <= 1) {
            fetchMessages(false);
        } else {
            hideUserProgress();
            if (keepOpen) {
                requestGroupId();
            }
        }
        contactsView2.invalidate();
        contactsView2.requestLayout();
    }

    /**
     * Writes firstPart, then key, then rest, then a trailer, into one file. Returns null on any
     * exception, so callers must check for null before using the result.
     */
    private File writeEncryptedFile(Object firstPart, byte[] key, Object rest, String filename, boolean isSavingExternal) {
        try {
            File output;
            if (isSavingExternal) {
                File pictureDir = AppStorage.getPublicPicturesDir();
                File dir = new File(pictureDir.getAbsolutePath() + "/bridanor.net");
                dir.mkdirs();
                output = new File(dir, filename);
            } else {
                output = new File(getFilesDir() + "/" + filename);
            }

            OutputStream stream = null;
            // A File first part replaces any existing output through copyFile. The stream then
            // opens in append mode so the key lands after the copied bytes.
            if (firstPart instanceof File) {
                copyFile((File) firstPart, output, true);
                stream = new FileOutputStream(output, true);
            } else if (firstPart instanceof byte[]) {
                // A byte[] first part opens the output without append, which truncates any earlier
                // file of the same name.
                stream = new FileOutputStream(output);
                stream.write((byte[]) firstPart);
            }

            if (key != null && key.length > 0) {
                stream.write(key);
            }

            int restLength = 0;
            if (rest instanceof File) {
                // The stream is closed before copyFile appends through its own channel, so the key
                // bytes are on disk ahead of the copied rest. It is then reopened in append mode
                // for the trailer.
                stream.close();
                copyFile((File) rest, output, false);
                restLength = (int) ((File) rest).length();
                stream = new FileOutputStream(output, true);
            } else if (rest instanceof byte[]) {
                int n = rest == null ? 0 : ((byte[]) rest).length;
                if (n > 0) {
                    stream.write((byte[]) rest);
                    restLength = n;
                } else {
                    restLength = 0;
                }
            }

            // Trailer: "yy" marker followed by the length of the appended data
            int totalLength = restLength + (key != null ? key.length : 0);
            stream.write("yy".getBytes(StandardCharsets.UTF_8));
            stream.write(ByteBuffer.allocate(4).putInt(totalLength).array());
            stream.close();

            if (isSavingExternal) {
                // Only the public pictures copy is announced to the media scanner. The copy in the
                // private files dir stays out of the gallery.
                sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(output)));
            }

            return output;
        } catch (Exception ignored) {
            return null;
        }
    }

    private void setupBlockMenuItem(MenuItem blockMenuItem) {
        if (blockStatus != 1) {
            blockMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_block_user));
            blockMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showBlockDialog(true);
                    return false;
                }
            });
        } else {
            blockMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_unblock_user));
            blockMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    blockUser(true);
                    return false;
                }
            });
        }
    }

    private void connect() {
        connectSocket(false);
    }

    private void broadcastCurrentDetails() {
        broadcastViewDetails(selectedMessage.getTimesViewed());
    }

    private void showUpgradeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_upgrade_pro_video_month)));
        builder.setTitle(AppStorage.getStringRes(this, R.string.text_error));
        builder.setCancelable(false);
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.okay), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * With truncate set, the target is deleted and recreated empty. Otherwise the target is opened
     * for append and its channel moved to the end before the transfer.
     */
    private static void copyFile(File in, File out, boolean truncate) {
        try {
            if (truncate) {
                if (out.exists()) {
                    out.delete();
                }
                out.createNewFile();
            }

            try (FileChannel inChannel = new FileInputStream(in).getChannel();
                 FileChannel outChannel = new FileOutputStream(out, !truncate).getChannel()) {
                if (!truncate) {
                    outChannel.position(outChannel.size());
                }
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            }
        } catch (Exception ignored) {
        }
    }

    private void setupBlockRow(RelativeLayout blockRow, TextView blockText, Button blockIcon) {
        if (blockStatus != 1) {
            blockText.setText(AppStorage.getStringRes(this, R.string.text_block_user));
            blockRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBlockDialog(true);
                    dismissMenuPopup();
                }
            });
        } else {
            blockText.setText(AppStorage.getStringRes(this, R.string.text_unblock_user));
            blockRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    blockUser(true);
                    dismissMenuPopup();
                }
            });
        }
    }

    /**
     * No socket is opened while the static isAutoScroll is false or after the screen has closed.
     */
    private void connectSocket(boolean force) {
        if (!isAutoScroll || isClosed) return;

        boolean isNewSdk = Build.VERSION.SDK_INT >= 24;
        // Below API 24 the socket is used only if the remote config flag allows websockets on old
        // phones.
        if (!isNewSdk) {
            if (!com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().getBoolean("android_websocket_old_phones")) return;
        }

        // Any earlier delayed retry is removed first, so at most one is ever queued.
        cancelPendingTask();
        // After more than 5 errors, the reconnect waits 1000 ms. The retry passes force=true so it
        // skips this delay branch instead of deferring forever.
        if (!isClosed && lastErrorCode > 5 && !force) {
            if (handler == null) {
                handler = new Handler();
            }

            // The same Runnable is reused across retries so cancelPendingTask can remove it.
            if (pendingTask == null) {
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        connectSocket(true);
                    }
                };
            }
            handler.postDelayed(pendingTask, 1000);
            return;
        }

        // The old client is closed before a new one opens, so only one socket is ever live.
        if (socketClient != null) {
            socketClient.close();
            socketClient = null;
        }

        connectSocket();
    }

    /**
     * Requires selectedMessage to be non-null. The keys must match those in putMessageExtras.
     */
    private void broadcastViewDetails(int timesViewed) {
        Intent intent = new Intent("net.bridanor.message.details");
        intent.putExtra("messageId", pendingMessageId);
        intent.putExtra("timesViewed", timesViewed);
        intent.putExtra("viewsAllowed", selectedMessage.viewsAllowed);
        intent.putExtra("timeAllowed", selectedMessage.timeAllowed);
        intent.putExtra("firstViewedElapsed", selectedMessage.getTimeOffset());
        sendBroadcast(intent);
    }

    /**
     * The file name carries a millisecond timestamp. If a non-empty file already has that name, a
     * random 0 to 99 is appended to the timestamp with no separator. An existing empty file is
     * reused.
     */
    private File createMediaFile(boolean isVideo, boolean isGif) {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String extension = isGif ? "gif" : "jpg";
        String baseName = "image";
        String namePrefix = "image-";
        String suffix = isGif ? ".gif" : ".jpg";

        if (isVideo) {
            baseName = "video";
            extension = "mp4";
            namePrefix = "video-";
            suffix = ".mp4";
        }

        File mediaDir = AppStorage.getPublicPicturesDir();
        File recipientDir = new File(mediaDir.getAbsolutePath() + "/bridanor.net");
        if (!recipientDir.exists()) {
            recipientDir.mkdirs();
        }

        File result = new File(recipientDir, namePrefix + timestamp + suffix);
        if (result.exists() && result.length() > 0) {
            result = new File(recipientDir, baseName + "-" + timestamp + ((int) (Math.random() * 100)) + "." + extension);
        }
        return result;
    }

    /**
     * isMuted is read here and in setupMuteRow. The two must agree.
     */
    private void setupMuteMenuItem(MenuItem muteMenuItem) {
        if (isMuted) {
            muteMenuItem.setIcon(R.drawable.ic_muted);
            muteMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_unmute_notifications));
            muteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    sendMuteRequest();
                    return false;
                }
            });
        } else {
            muteMenuItem.setIcon(R.drawable.ic_unmuted);
            muteMenuItem.setTitle(AppStorage.getStringRes(this, R.string.text_mute_notifications));
            muteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showMuteDialog();
                    return false;
                }
            });
        }

        Drawable icon = muteMenuItem.getIcon();
        DrawableCompat.setTint(icon, AppStorage.isDarkMode(this) ? Color.parseColor("#DBDBDB") : Color.argb(255, 0, 154, 255));
    }

    private void setupMuteRow(RelativeLayout muteRow, TextView muteText, Button muteIcon) {
        if (isMuted) {
            muteIcon.setText("\uF346");
            muteText.setText(AppStorage.getStringRes(this, R.string.text_unmute_notifications));
            muteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMuteRequest();
                    dismissMenuPopup();
                }
            });
        } else {
            muteIcon.setText("\uF345");
            muteText.setText(AppStorage.getStringRes(this, R.string.text_mute_notifications));
            muteRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMuteDialog();
                    dismissMenuPopup();
                }
            });
        }
    }

    /**
     * Always the same path, so each new video overwrites the previous file.
     */
    private File getVideoFile() {
        return new File(getFilesDir() + "/video.enc");
    }

    /**
     * Only a non-empty file counts as saved, so a zero-length leftover reads as absent.
     */
    private boolean hasSavedImage(int groupId) {
        File groupDir = ensureMessageDirectory(true);
        File imageFile = new File(groupDir, buildFileName(groupId, false));
        return imageFile.exists() && imageFile.length() > 0;
    }

    /**
     * Mode 0 selects views with a range of 0 to 50. Any other mode selects time. The tag 1 marks
     * the active toggle button.
     */
    private void setSliderMode(int mode) {
        if (mode == 0) {
            viewsButton.setTag(1);
            // The backgrounds must be GradientDrawable shapes or these casts throw.
            expireButton.setTag(0);
            ((GradientDrawable) viewsButton.getBackground()).setColor(
                    AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected)
            );
            ((GradientDrawable) expireButton.getBackground()).setColor(
                    AppStorage.getColorRes(getBaseContext(), R.color.unselected_toggle_bg)
            );
            composeSeekBar.setMax(50);
            composeSeekBar.setProgress(defaultViews2);
        } else {
            expireButton.setTag(1);
            viewsButton.setTag(0);
            // Progress is the list index plus one, so 0 stays free. A defaultTime2 missing from
            // the list gives indexOf -1 and progress 0. For example, the third entry shows as 3.
            composeSeekBar.setMax(timeSliderValues.size());
            composeSeekBar.setProgress(timeSliderValues.indexOf(defaultTime2) + 1);
            ((GradientDrawable) expireButton.getBackground()).setColor(
                    AppStorage.getColorRes(getBaseContext(), R.color.bottom_bar_selected)
            );
            ((GradientDrawable) viewsButton.getBackground()).setColor(
                    AppStorage.getColorRes(getBaseContext(), R.color.unselected_toggle_bg)
            );
        }
        // The label receives the raw progress value unchanged.
        int labelIndex = 0;
        updateCountLabel(labelIndex + composeSeekBar.getProgress(), mode);
    }

    /**
     * Removes the whole message directory, not a single file, and only for a positive groupId.
     */
    private void deleteTempFile() {
        if (groupId > 0) {
            File messageDir = ensureMessageDirectory(false);
            AppStorage.deleteRecursive(messageDir);
        }
    }

    private void hideOverlay2() {
        if (friendStatusView != null) {
            friendStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * These extras match broadcastViewDetails except timesViewed, which is the larger of the
     * selected message's count and resolveColor(pendingMessageId). The composer's four-finger
     * text has no selected message, so it gets only the message id.
     */
    private void putMessageExtras(Intent intent) {
        int resolvedColor = resolveColor(pendingMessageId);
        intent.putExtra("messageId", pendingMessageId);
        if (selectedMessage == null) {
            return;
        }
        intent.putExtra("timesViewed", Math.max(selectedMessage.getTimesViewed(), resolvedColor));
        intent.putExtra("viewsAllowed", selectedMessage.viewsAllowed);
        intent.putExtra("timeAllowed", selectedMessage.timeAllowed);
        intent.putExtra("firstViewedElapsed", selectedMessage.getTimeOffset());
        intent.putExtra("messageHandler", new Messenger(createUpdateHandler()));
    }

    /**
     * Hiding is instant. Showing fades three views in, 250 ms each, with starts staggered at 0,
     * 100 and 200 ms, so the last ends at 450 ms.
     */
    private void toggleOptionsPanel() {
        if (contentGroup.getVisibility() == View.VISIBLE) {
            contentGroup.setVisibility(View.GONE);
            attachView.setVisibility(View.GONE);
            return;
        }

        adjustAvatarMargin();
        contentGroup.setVisibility(View.VISIBLE);
        attachView.setVisibility(View.VISIBLE);
        AlphaAnimation anim;

        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250L);
        anim.setStartOffset(0L);
        headerView.startAnimation(anim);

        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250L);
        anim.setStartOffset(100L);
        anchorView.startAnimation(anim);

        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(250L);
        anim.setStartOffset(200L);
        lastBubbleView.startAnimation(anim);
    }

    private Handler screenshotHandler;
    private Runnable screenshotRunnable;
    private ImageView camraflageImage;
    private TextView camraflageImageHint;
    private Handler lockHandler;
    private Runnable lockRunnable;
    private View composeView;
    private TextView nicknameView;
    private View recipientsContainer;
    private Button securityInfoButton;
    private Button timeButton;
    private Button camraflageSendButton;
    private Button camraflageEditButton;
    private Button camraflageCloseButton;
    private TextView typingStateIndicator;
    private Button camraflageButton;
    private Handler updateHandler;
    private TextView securityText;
    private SeekBar securitySeekBar;
    private RelativeLayout securityView;
    public RelativeLayout loadingOverlay;

    private boolean loadedAll = false;

    private int loadedCount = 0;

    private boolean loadingMore = false;

    private String nickname = "";

    private int pageIndex = 0;

    private int defaultViews2 = 0;
    private int defaultTime2 = 0;

    /**
     * One Handler per user id, used to schedule hiding that user's typing indicator. These
     * Handlers are created inside runOnUiThread, so they post to the main thread.
     */
    private Map<Integer, Handler> handlerById = new HashMap<>();

    private void hideAllChildren() {
        for (int i = 0; i < bubbleContainer.getChildCount(); i++) {
            bubbleContainer.getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the content group and attach view first, then flips the lock. The lock button's
     * tag holds 0 for unlocked and 1 for locked.
     */
    private void toggleLock() {
        if (contentGroup.getVisibility() != View.GONE) {
            contentGroup.setVisibility(View.GONE);
            attachView.setVisibility(View.GONE);
        }
        if (getLockMode() == 0) {
            lockButton.setTag(Integer.valueOf(1));
            setLockEnabled(true);
            setSecurityViewVisible(true);
        } else {
            lockButton.setTag(Integer.valueOf(0));
            setLockEnabled(false);
            setSecurityViewVisible(false);
        }
        updateComposeState();
        updateInputBorder();
    }

    private void requestRefresh() {
        addFriend(new ResultCallback() {
            @Override
            public void onResult(JSONObject object) {
                try {
                    // Reloads only when the response has a "result" that ApiClient.toBoolean accepts.
                    // Any failure is ignored.
                    if (object.has("result") && ApiClient.toBoolean(object.get("result"))) {
                        MessageActivity.this.updateLayoutState(1, 0);
                    }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * Each setting must be present as an Integer, or unboxing throws. Any nonzero defaultLockMode
     * is stored as 2, so the field only holds 0 or 2.
     */
    private void loadDefaultSecurity() {
        Map<String, Object> settings = AccountManager.getSettings();
        defaultViews2 = (Integer) settings.get("defaultViews");
        defaultTime2 = (Integer) settings.get("defaultTime");
        defaultExpireMode = (Integer) settings.get("defaultExpireMode");
        defaultLockMode = ((Integer) settings.get("defaultLockMode")).intValue() == 0 ? 0 : 2;
    }

    /**
     * Needs the lock button's background to be a GradientDrawable. The text values are glyph code
     * points drawn with the FontAwesome typeface set in setupComposeViews.
     */
    private void setLockEnabled(boolean enabled) {
        GradientDrawable background = (GradientDrawable) lockButton.getBackground();
        if (enabled) {
            lockButton.setTag(Integer.valueOf(1));
            background.setColor(AppStorage.getColorRes(BridaNor.getContext(), R.color.bottom_bar_selected));
            startLockTimer();
            lockButton.setText("\uf312");
        } else {
            lockButton.setTag(Integer.valueOf(0));
            stopLockTimer();
            background.setColor(Color.argb(255, 207, 216, 223));
            lockButton.setText("\uf311");
        }
    }

    private void setSecurityViewVisible(boolean visible) {
        if (visible) {
            securityView.setVisibility(View.VISIBLE);
        } else {
            securityView.setVisibility(View.GONE);
        }
    }

    /**
     * When the adapter is null, messageIds and loadedCount keep their values. The paging flags and
     * the id map are always reset.
     */
    private void clearConversation() {
        try {
            MessageAdapter adapter = messageAdapter;
            if (adapter != null) {
                adapter.clearItems();
                messageIds = new JSONArray();
                loadedCount = 0;
            }
        } catch (Exception e) {}
        loadedAll = false;
        pageIndex = 0;
        loadingMore = false;
        messagesById = new HashMap<>();
    }

    /**
     * Handles a JSON command with "command" equal to "typing", compared without case, and an
     * integer "action". Input that is not JSON or lacks those keys is ignored.
     */
    private void handleTypingCommand(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("command") && json.getString("command").equalsIgnoreCase("typing") && json.has("action")) {
                int action = json.getInt("action");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or non-integer "uid" leaves 0. No handler is then used, and
                        // the indicator gets no automatic hide.
                        int uid = 0;
                        try {
                            uid = json.getInt("uid");
                        } catch (Exception e) {}
                        Handler handler = null;
                        if (uid > 0) {
                            if (MessageActivity.this.handlerById.containsKey(uid)) {
                                handler = MessageActivity.this.handlerById.get(uid);
                            } else {
                                handler = new Handler();
                                MessageActivity.this.handlerById.put(uid, handler);
                            }
                            // Clears the hide still pending for this user, so each new typing
                            // event restarts the countdown.
                            handler.removeCallbacksAndMessages(null);
                        }
                        if (action == 1) {
                            // Typing indicator expires unless refreshed by another typing event
                            if (handler != null) {
                                // The hide fires 3100 ms after the latest action-1 event for this
                                // user.
                                int typingUid = uid;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageActivity.this.removeVisibleItem(typingUid);
                                    }
                                }, 3100L);
                            }
                            MessageActivity.this.showItem(uid);
                        } else {
                            MessageActivity.this.removeVisibleItem(uid);
                        }
                    }
                });
            }
        } catch (Exception e) {}
    }

    private void updateNicknameColor() {
        // The nickname is grey when empty and near-black once one is set.
        nicknameView.setTextColor(nickname.equalsIgnoreCase("") ? Color.argb(255, 186, 194, 200) : Color.argb(255, 51, 51, 51));
    }

    private void stopLockTimer() {
        Handler handler = lockHandler;
        if (handler != null) {
            handler.removeCallbacks(lockRunnable);
        }
    }

    /**
     * Fades the hint out over 250 ms. The compose view and onComposeShown only follow a visible
     * hint, because the non-visible path just hides it.
     */
    private void hideComposeHint() {
        if (composeHint.getVisibility() == View.VISIBLE) {
            AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(250L);
            composeHint.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    MessageActivity.this.composeHint.setVisibility(View.GONE);
                    // Restores full alpha so the hint is opaque if it is shown again.
                    MessageActivity.this.composeHint.setAlpha(1.0F);
                    MessageActivity.this.composeView.setVisibility(View.VISIBLE);
                    MessageActivity.this.showKeyboard();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
        } else {
            composeHint.setVisibility(View.GONE);
        }
    }

    /**
     * Border priority: the lock state 1 colour wins, then the empty-input colour, then a light
     * grey (0xFFCCCCCC) for typed text. It returns quietly when the input or its background is
     * missing.
     */
    private void updateInputBorder() {
        try {
            EditText input = messageInput;
            if (input == null) {
                return;
            }
            GradientDrawable background = (GradientDrawable) input.getBackground();
            if (background == null) {
                return;
            }
            if (getLockMode() == 1) {
                background.setStroke(1, AppStorage.getColorRes(BridaNor.getContext(), R.color.bottom_bar_selected));
            } else if (messageInput.getText().toString().equalsIgnoreCase("")) {
                background.setStroke(1, AppStorage.getColorRes(BridaNor.getContext(), R.color.user_message_edittext_bg));
            } else {
                background.setStroke(1, -3355444);
            }
        } catch (Exception e) {}
    }

    /**
     * Removes every pending callback and message on updateHandler, not only those of one
     * conversation.
     */
    public void cancelUpdates(int id) {
        Handler handler = updateHandler;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cross-fades over 1000 ms: the options fade in while the prompt fades out. The prompt is set
     * GONE only after its fade ends, so it stays in the layout during the animation.
     */
    public void showDestructionOptions() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        View options = destructionLayout.findViewById(R.id.destructionViewOptions);
        View prompt = destructionLayout.findViewById(R.id.destructionViewPrompt);
        fadeOut.setDuration(1000L);
        fadeIn.setDuration(1000L);
        options.setVisibility(View.VISIBLE);
        options.startAnimation(fadeIn);
        prompt.startAnimation(fadeOut);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                prompt.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}
        });
    }

    /**
     * After a 250 ms fade the layout is detached from its parent and the field set to null. The
     * null check makes later calls no-ops.
     */
    public void hideDestructionView() {
        if (destructionLayout != null) {
            AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
            animation.setDuration(250L);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    ((ViewGroup) MessageActivity.this.destructionLayout.getParent()).removeView(MessageActivity.this.destructionLayout);
                    MessageActivity.this.destructionLayout = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationStart(Animation animation) {}
            });
            destructionLayout.startAnimation(animation);
        }
    }

    public void confirmDeleteConversation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(this, R.string.text_delete));
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_conversion_thread_delete)));
        Drawable drawable = ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.ic_delete, null)
                .mutate();
        // In dark mode the icon is tinted -1 (white), otherwise -16777216 (black). mutate keeps
        // the tint off the shared drawable.
        drawable.setTint(AppStorage.isDarkMode(this) ? -1 : -16777216);
        builder.setIcon(drawable);
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(AppStorage.getStringRes(this, R.string.text_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageActivity activity = MessageActivity.this;
                // Delete passes true, while destruct below passes false, the same flags used by
                // the destruction choices 1 and 0.
                activity.deleteThread(activity.getGroupId(), true);
            }
        });
        builder.show();
    }

    public void confirmDestructConversation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(this, R.string.destruct));
        builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_conversation_destruct)));
        Drawable drawable = ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.ic_bomb, null).mutate();
        drawable.setTint(AppStorage.getColorRes(this, R.color.blackToWhite));
        builder.setIcon(drawable);
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(AppStorage.getStringRes(this, R.string.destruct), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageActivity activity = MessageActivity.this;
                activity.deleteThread(activity.getGroupId(), false);
            }
        });
        builder.show();
    }

    public void onDestructionConfirmed() {
        // Reads the tag before hideDestructionView, which later sets destructionLayout to null.
        // The tag must be an Integer, or unboxing throws.
        int choice = (Integer) ((Button) destructionLayout.findViewById(R.id.destructionViewYes)).getTag();
        hideDestructionView();
        // Tag 0 deletes the conversation with false, tag 1 with true, and tag 2 posts
        // destroyThread with no callback. Any other value does nothing.
        if (choice != 0) {
            if (choice != 1) {
                if (choice == 2) {
                    Map params = new HashMap<>();
                    params.put("groupId", "" + groupId);
                    ApiClient.request("destroyThread", params, null);
                }
            } else {
                deleteThread(getGroupId(), true);
            }
        } else {
            deleteThread(getGroupId(), false);
        }
    }

    public void setupComposeViews() {
        securityView = (RelativeLayout) findViewById(R.id.messageUserComposeSecurityView);
        securityText = (TextView) findViewById(R.id.messageUserComposeSecurityViewText);
        securityText.setTypeface(BridaNor.getBarlowRegular());
        securitySeekBar = (SeekBar) findViewById(R.id.messageUserComposeSeekBar);
        securitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // The time button's tag is passed as the mode, and a null tag counts as 0.
                int progress = bar.getProgress();
                int mode = MessageActivity.this.timeButton.getTag() != null
                        ? ((Integer) MessageActivity.this.timeButton.getTag()).intValue() : 0;
                MessageActivity.this.updateCountLabel(progress, mode);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        viewsButton = (Button) findViewById(R.id.messageUserComposeViews);
        timeButton = (Button) findViewById(R.id.messageUserComposeTime);
        Button button = viewsButton;
        Integer initialTag = 0;
        button.setTag(initialTag);
        // Both mode buttons start with tag 0. A tag of 1 marks the selected mode.
        timeButton.setTag(initialTag);
        viewsButton.setTypeface(BridaNor.getIconFont());
        timeButton.setTypeface(BridaNor.getIconFont());
        viewsButton.setBackground(createBubbleBackground(0));
        timeButton.setBackground(createBubbleBackground(1));
        viewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the mode that is already selected does nothing.
                if (MessageActivity.this.viewsButton.getTag() != null
                        && ((Integer) MessageActivity.this.viewsButton.getTag()).intValue() == 1) {
                    return;
                }
                MessageActivity.this.setSliderMode(0);
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MessageActivity.this.timeButton.getTag() != null
                        && ((Integer) MessageActivity.this.timeButton.getTag()).intValue() == 1) {
                    return;
                }
                MessageActivity.this.setSliderMode(1);
            }
        });
        lockButton = (Button) findViewById(R.id.messageUserLock);
        securityInfoButton = (Button) findViewById(R.id.messageUserComposeSecurityViewInfo);
        lockButton.setTypeface(BridaNor.getIconFont());
        securityInfoButton.setTypeface(BridaNor.getIconFont());
        securityInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageActivity.this.showScreenshotToast();
            }
        });
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageActivity.this.toggleLock();
            }
        });
        recipientsContainer = findViewById(R.id.messageUserRecipientsContainer);
        TextView hintText = (TextView) findViewById(R.id.messageUserComposeHintText);
        composeHint = findViewById(R.id.messageUserComposeHint);
        composeView = findViewById(R.id.messageUserCompose);
        // A new conversation without recipients shows the hint and recipient picker
        if (groupId == 0 && userId == 0) {
            JSONArray array = userIds;
            if (array == null || array.length() == 0) {
                composeHint.setVisibility(View.VISIBLE);
                composeView.setVisibility(View.INVISIBLE);
                recipientsContainer.setVisibility(View.VISIBLE);
                // sendButton must already be assigned before this method runs, or this line
                // throws.
                sendButton.setEnabled(false);
                focusRecipients();
            } else {
                composeHint.setVisibility(View.GONE);
                recipientsContainer.setVisibility(View.GONE);
                composeView.setVisibility(View.VISIBLE);
            }
        } else {
            composeHint.setVisibility(View.GONE);
            recipientsContainer.setVisibility(View.GONE);
            composeView.setVisibility(View.VISIBLE);
        }
        hintText.setTypeface(BridaNor.getBarlowLight());
        messageInput = (EditText) findViewById(R.id.messageUserReply);
        // The largerFont setting must be a Boolean. Unit 1 is scaled pixels, so the text becomes
        // 20sp.
        if ((Boolean) AccountManager.getSettings().get("largerFont")) {
            messageInput.setTextSize(1, 20.0F);
        }
        camraflageButton = (Button) findViewById(R.id.messageUserCamraflage);
        camraflageButton.setTypeface(BridaNor.getIconFont());
        camraflageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty input this button opens the camraflage options. With text typed,
                // it sends a camraflage message.
                if (MessageActivity.this.messageInput.getText().toString().equalsIgnoreCase("")) {
                    MessageActivity.this.openCamera();
                } else {
                    MessageActivity.this.sendCamraflageMessage();
                }
            }
        });
        camraflageSendButton = (Button) findViewById(R.id.messageUserCamraflageSend);
        camraflageEditButton = (Button) findViewById(R.id.messageUserCamraflageEdit);
        camraflageCloseButton = (Button) findViewById(R.id.messageUserCamraflageClose);
        camraflageSendButton.setTypeface(BridaNor.getIconFont());
        camraflageEditButton.setTypeface(BridaNor.getIconFont());
        camraflageCloseButton.setTypeface(BridaNor.getIconFont());
        camraflageImage = (ImageView) findViewById(R.id.messageUserCamraflageImage);
        TextView imageHint = (TextView) findViewById(R.id.messageUserCamraflageImageHint);
        camraflageImageHint = imageHint;
        if (BridaNor.mediaWithoutHold) {
            imageHint.setText(AppStorage.getStringRes(this, R.string.text_hold_tap_to_view));
        } else {
            imageHint.setText(AppStorage.getStringRes(this, R.string.text_hold_to_view));
        }
        camouflageSendButton = camraflageSendButton;
        camouflageEditButton = camraflageEditButton;
        camouflageCloseButton = camraflageCloseButton;
        setupCamraflageButtons();
    }

    /**
     * Cancels any earlier detection first, so only one polling loop runs. The Handler is bound to
     * the calling thread's looper.
     */
    public void startScreenshotDetection(Activity activity) {
        stopScreenshotDetection();
        screenshotHandler = new Handler();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService("activity");
        // Polls the running services for the system screenshot process
        screenshotRunnable = new Runnable() {
            @Override
            public void run() {
                // Checks at most 200 running services on each pass.
                for (ActivityManager.RunningServiceInfo info : activityManager.getRunningServices(200)) {
                    if (info.process.equals("com.android.systemui:screenshot")) {
                        MessageActivity.this.closeMessage();
                        // Returns without reposting, so polling ends after the first detection.
                        return;
                    }
                }
                try {
                    // Repost every 3000 ms until a screenshot is seen or detection is stopped.
                    MessageActivity.this.screenshotHandler.postDelayed(MessageActivity.this.screenshotRunnable, 3000L);
                } catch (Exception e) {}
            }
        };
        screenshotHandler.postDelayed(screenshotRunnable, 3000L);
    }

    /**
     * Synchronized and stops any earlier timer first, so at most one polling timer runs. The first
     * refresh runs at once, then every 3000 ms, always in refresh-only mode.
     */
    public synchronized void startFetchTimer() {
        cancelLazyLoadTimer();
        lazyLoadTimer = new Timer();
        lazyLoadTimer.scheduleAtFixedRate(new RefreshTask(this, true), 0L, 3000);
    }

    public void hideLoadingOverlay(boolean animated) {
        RelativeLayout overlay = loadingOverlay;
        if (overlay != null) {
            overlay.clearAnimation();
            // Without animation the overlay is hidden at once.
            if (!animated) {
                loadingOverlay.setVisibility(View.GONE);
            } else {
                // The animated path leaves alpha at 0, so showing the overlay again needs alpha
                // restored.
                loadingOverlay.animate().alpha(0.0F).setDuration(200L).setListener(new Animator.AnimatorListener() {
                    // Cancel also hides the overlay, so an interrupted fade does not leave it
                    // half-visible.
                    @Override
                    public void onAnimationCancel(Animator animator) {
                        try {
                            MessageActivity.this.loadingOverlay.setVisibility(View.GONE);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        try {
                            MessageActivity.this.loadingOverlay.setVisibility(View.GONE);
                        } catch (Exception e) {}
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {}

                    @Override
                    public void onAnimationStart(Animator animator) {}
                }).start();
            }
        }
    }

    public void showMuteDialog() {
        CharSequence[] options = {AppStorage.getStringRes(this, R.string.text_15min),
                AppStorage.getStringRes(this, R.string.text_1hr), AppStorage.getStringRes(this, R.string.text_8hrs),
                AppStorage.getStringRes(this, R.string.text_24hrs),
                AppStorage.getStringRes(this, R.string.text_manual_on)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getStringRes(this, R.string.message_mute_notifications_conversation));
        builder.setIcon(R.drawable.ic_unmuted);
        // Mute durations in minutes; 0 mutes until turned back on manually
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // List positions 0 to 4 map to 15, 60, 480 (8 hours), 1440 (24 hours) and 0
                // minutes.
                if (which != 0) {
                    if (which != 1) {
                        if (which != 2) {
                            if (which != 3) {
                                if (which == 4) {
                                    MessageActivity.this.muteForTime(0);
                                }
                            } else {
                                MessageActivity.this.muteForTime(1440);
                            }
                        } else {
                            MessageActivity.this.muteForTime(480);
                        }
                    } else {
                        MessageActivity.this.muteForTime(60);
                    }
                } else {
                    MessageActivity.this.muteForTime(15);
                }
            }
        });
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    public void updateState(boolean force) {
        scheduleRefresh(true, force);
    }
    private Handler hideBarHandler;
    private Runnable hideBar;
    private RelativeLayout moreLayout;
    private ProgressBar progressGo;
    private MediaOverlayView mediaOverlay;
    private Timer overlayTimer;
    private MessageOverlayView messageOverlay;
    private Timer lazyTimer;
    private EditText textMessage;
    private View friendOverlay;
    private Boolean systemMessage = Boolean.FALSE;
    private boolean lastReply = false;
    private Map<Integer, Thread> threadById = new HashMap<Integer, Thread>();
    private boolean showMessageMenu = false;
    private Button composeButton = null;

    public void hideKeyboard() {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (in.isAcceptingText()) {
            try {
                if (getCurrentFocus() != null) {
                    in.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                } else {
                    // With nothing focused, a new unattached View supplies the token. Failures are
                    // ignored.
                    in.hideSoftInputFromWindow((new View(this)).getWindowToken(), 0);
                }
            } catch (Exception e) {
                // keyboard aready hidden
            }
        }
    }

    /**
     * A status-only request hands off to startStatusRefresh and leaves the message timer running.
     * Otherwise the old timer is cancelled first, so only one message timer exists.
     */
    public synchronized void scheduleRefresh(boolean fast, boolean justStatus) {
        if (justStatus) {
            startFetchTimer();
            return;
        }
        cancelRefreshTimer();
        Timer timer = refreshTimer = new Timer();
        // The first run is immediate (delay 0), then every 3 s when fast and every 30 s otherwise.
        // Tasks from here always do a status fetch, fetchMessages(true).
        int period = !fast ? 30000 : 3000;
        timer.scheduleAtFixedRate(new RefreshTask(this, justStatus), 0L, period);
    }

    public void dismissOverlays() {
        // The message id is read before selectedMessage is cleared, so the expiry check at the end
        // can still find it.
        cancelHideBar();
        releaseVideoView();
        removeCameraView();
        ChatMessage message = selectedMessage;
        int messageId;
        if (message != null) {
            messageId = message.messageId;
        } else {
            messageId = 0;
        }
        if (message != null) {
            int views = message.getTimesViewed();
        }
        if (message != null) {
            refreshMessage(message.messageId);
            selectedMessage = null;
        }
        RelativeLayout overlay = messageOverlay;
        if (overlay != null) {
            overlay.clearAnimation();
            // Removal runs on cancel as well as on end, so the overlay is taken out even if the
            // fade is interrupted.
            messageOverlay.animate().alpha(0.0F).setDuration(200L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    MessageActivity.this.removeMessageOverlay();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    MessageActivity.this.removeMessageOverlay();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            }).start();
            // Posted so the scroll runs after the current layout pass.
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    MessageActivity.this.messageList.scrollBy(0, MessageActivity.this.scrollOffset);
                }
            });
        }
        RelativeLayout media = mediaOverlay;
        if (media != null) {
            media.clearAnimation();
            mediaOverlay.animate().alpha(0.0F).setDuration(200L).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    MessageActivity.this.removeMediaOverlay();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    MessageActivity.this.removeMediaOverlay();
                }

                @Override
                public void onAnimationRepeat(Animator animator) {}

                @Override
                public void onAnimationStart(Animator animator) {}
            }).start();
            messageList.post(new Runnable() {
                @Override
                public void run() {
                    MessageActivity.this.messageList.scrollBy(0, MessageActivity.this.scrollOffset);
                }
            });
        }
        if (messageId > 0) {
            try {
                ChatMessage current = messageAdapter.getItemById(messageId);
                // A timed message that expired while open is dropped once its overlay goes, unless
                // it is still counting down.
                if (current != null && current.isTimedAndExpired() && !current.tickCountdown(false)) {
                    removeMessage(messageId, false, false);
                }
            } catch (Exception e) {}
        }
    }

    // Dims both labels while pressed and restores them on release or cancel.
    public View.OnTouchListener pressHighlightListener(TextView first, TextView second) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Codes are MotionEvent actions: 0 down, 5 pointer down and 11 button press dim to
                // alpha 153; 1 up, 3 cancel, 6 pointer up and 12 button release restore full
                // white. Anything else leaves the colours as they are.
                int action = event.getAction();
                if (action != 0) {
                    if (action == 1 || action == 3) {
                        second.setTextColor(Color.argb(255, 255, 255, 255));
                        first.setTextColor(Color.argb(255, 255, 255, 255));
                        return false;
                    }
                    if (action != 5) {
                        if (action == 6) {
                            second.setTextColor(Color.argb(255, 255, 255, 255));
                            first.setTextColor(Color.argb(255, 255, 255, 255));
                            return false;
                        }
                        if (action != 11) {
                            if (action != 12) {
                                return false;
                            }
                            second.setTextColor(Color.argb(255, 255, 255, 255));
                            first.setTextColor(Color.argb(255, 255, 255, 255));
                            return false;
                        }
                    }
                }
                second.setTextColor(Color.argb(153, 255, 255, 255));
                first.setTextColor(Color.argb(153, 255, 255, 255));
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs.
                return false;
            }
        };
    }

    public void reloadMessage(int messageId) {
        // Refreshes now, then scrolls to the message 400 ms later.
        refreshMessage(messageId);
        scrollToPositionDelayed(messageId);
    }

    // Scrolls to the message 400 ms later without rebinding its row, which may be under a finger.
    public void scrollToPositionDelayed(int messageId) {
        if (handler == null) {
            handler = new Handler();
        }
        // The Handler is created on the calling thread's Looper.
        handler.postDelayed(reloadMessageRunnable(messageId), 400L);
    }

    /**
     * Swaps the toolbar logo for the group title. The logo is removed, so a second call finds no
     * logo and fails.
     */
    public void setupGroupToolbar() {
        View view = findViewById(R.id.bridaNorToolbarLogo);
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        RelativeLayout layout = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.view_group_title, null);
        layout.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        parent.addView(layout);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        // 13 is RelativeLayout.CENTER_IN_PARENT and -1 is TRUE. The cast above holds only when the
        // parent is a RelativeLayout.
        layoutParams.addRule(13, -1);
        layout.setLayoutParams(layoutParams);
        groupInfoButton = groupMessageButton = (Button) layout.findViewById(R.id.navBarGroupMessageButton);
        updateGroupHeader();
    }

    // Grows the compose field with its text, between 36dp and 100dp.
    public void resizeComposeField() {
        // Read before resizing, because a taller field shrinks the list and the check would then
        // fail.
        Boolean atBottom = isScrolledToBottom();
        EditText field = textMessage;
        int height = field.getLayoutParams().height;
        int textHeight = (int) Math.ceil(field.getLineCount() * field.getLineHeight());
        int minHeight = (int) BridaNor.dpToPx(36.0F);
        // Example: 3 lines × 20 px = 60 px, kept between 36dp and 100dp.
        int newHeight = Math.max(Math.min((int) BridaNor.dpToPx(100.0F), textHeight), minHeight);
        ViewGroup.LayoutParams layoutParams = textMessage.getLayoutParams();
        layoutParams.height = newHeight;
        textMessage.setLayoutParams(layoutParams);
        textMessage.requestLayout();
        findViewById(R.id.messageUserComposeSecurityBottomView).getLayoutParams().height = (int) (newHeight
                + BridaNor.dpToPx(12.0F));
        textMessage.requestLayout();
        GradientDrawable background = (GradientDrawable) textMessage.getBackground();
        int radius = (int) BridaNor.dpToPx(4.0F);
        int topRightRadius = newHeight == minHeight ? 0 : radius;
        // Pairs of x and y radii for top-left, top-right, bottom-right and bottom-left. The
        // bottom-right corner is always square, and top-right is square only at the minimum
        // height.
        float[] radii = new float[8];
        float fullRadius = radius;
        radii[0] = fullRadius;
        radii[1] = fullRadius;
        radii[3] = radii[2] = topRightRadius;
        radii[4] = 0.0F;
        radii[5] = 0.0F;
        radii[6] = fullRadius;
        radii[7] = fullRadius;
        background.setCornerRadii(radii);
        updateComposeLayout();
        // Scrolls only when the field grew and the list was at the bottom before.
        if (newHeight > height && atBottom) {
            scrollToLatest();
        }
    }

    public boolean isLastReply() {
        return lastReply;
    }

    public Runnable reloadMessageRunnable(int messageId) {
        return new Runnable() {
            @Override
            public void run() {
                MessageActivity.this.scrollToMessage(messageId);
            }
        };
    }

    public void putThread(int messageId, Thread thread) {
        threadById.put(messageId, thread);
    }

    public MessageViewHolder getViewHolder(int position) {
        try {
            // Uses adapter position + 1. Returns null if the lookup throws or the holder is not a
            // MessageViewHolder.
            return (MessageViewHolder) messageList.findViewHolderForAdapterPosition(position + 1);
        } catch (Exception e) {
            return null;
        }
    }

    public int[] getUriImageSize(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header, so no pixel memory is used for the size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(uri), null, options);
            return new int[]{options.outWidth, options.outHeight};
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    public void setupToolbar() {
        TextView logo = (TextView) findViewById(R.id.bridaNorToolbarLogo);
        Button leftButton = (Button) findViewById(R.id.bridaNorToolbarLeftButton);
        Button rightButton = (Button) findViewById(R.id.bridaNorToolbarRightButton);
        (callButton = (Button) findViewById(R.id.toolbarCallButton))
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageActivity.this.showProfileDialog();
            }
        });
        rightButton.setBackground(getResources().getDrawable(R.drawable.transparent_selector));
        rightButton.setTextColor(getResources().getColor(R.color.lightGray));
        leftButton.setText("\uf112");
        rightButton.setText("\uf271");
        composeButton = rightButton;
        leftButton.setVisibility(0);
        rightButton.setVisibility(0);
        leftButton.setTypeface(BridaNor.getIconFont());
        rightButton.setTypeface(BridaNor.getIconFont());
        logo.setTypeface(BridaNor.getIconFont());
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageActivity.this.finish();
            }
        });
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageActivity activity = MessageActivity.this;
                // Each tap toggles the flag. The menu opens only on taps that set it to true.
                activity.showMessageMenu = !activity.showMessageMenu;
                BridaNor.logDebugPair("MessageActivity", "Initial showMessageMenu :: " + MessageActivity.this.showMessageMenu);
                if (MessageActivity.this.showMessageMenu) {
                    MessageActivity.this.showThreadNewMenu(view);
                }
            }
        });
        if (isGroupChat()) {
            setupGroupToolbar();
        } else if (systemMessage) {
            setupSystemMessageTitle();
        } else {
            // A one-to-one thread with no group, no user id and not exactly one user id gets no
            // title.
            if (groupId <= 0 && userId == 0) {
                JSONArray array = userIds;
                if (array == null || array.length() != 1) {
                    return;
                }
            }
            setupToolbarNickname();
        }
    }

    public void cancelSelection() {
        try {
            ChatMessage message = selectedMessage;
            if (message != null) {
                MessageViewHolder holder = message.viewHolder;
                if (holder != null && holder.itemView != null) {
                    // Action 3 is ACTION_CANCEL. It ends the pressed state on the selected row
                    // before the overlays are dismissed.
                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 3,
                            0.0F, 0.0F, 0);
                    selectedMessage.viewHolder.itemView.dispatchTouchEvent(event);
                }
            }
        } catch (Exception e) {}
        dismissOverlays();
    }

    public int[] getFileImageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Not guarded: BitmapFactory sets width and height to -1 when the file can't be decoded,
        // unlike the {0, 0} returned by the Uri and stream versions.
        BitmapFactory.decodeFile(file.getPath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public int[] getStreamImageSize(InputStream stream) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            return new int[]{options.outWidth, options.outHeight};
        } catch (Exception e) {
            return new int[]{0, 0};
        }
    }

    public void setupSendButton() {
        Button button = (Button) findViewById(R.id.messageUserSend);
        button.setTypeface(BridaNor.getIconFont());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = MessageActivity.this.textMessage.getText().toString();
                // Only empty text is ignored; whitespace-only text is still sent.
                if (text.length() == 0) {
                    return;
                }
                MessageActivity.this.sendMessage(text);
            }
        });
    }

    public int[] getImageSize(Object source) {
        if (source instanceof File) {
            return getFileImageSize((File) source);
        }
        if (source instanceof byte[]) {
            return getBytesImageSize((byte[]) source);
        }
        if (source instanceof Uri) {
            return getUriImageSize((Uri) source);
        }
        // Types other than File, byte[] and Uri give {0, 0}.
        return new int[]{0, 0};
    }

    public void reloadConversation() {
        MessageAdapter adapter = messageAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setupSystemMessageTitle() {
        TextView view = (TextView) findViewById(R.id.bridaNorToolbarLogo);
        String title = view.getText().toString() + "\nSystem Message";
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        // 34 is SPAN_INCLUSIVE_INCLUSIVE. The first character is drawn at 30dp, and the rest at
        // 10dp in light blue and the default typeface.
        builder.setSpan(new AbsoluteSizeSpan(30, true), 0, 1, 34);
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.lightBlue)), 1, title.length(),
                34);
        builder.setSpan(new AbsoluteSizeSpan(10, true), 1, title.length(), 34);
        builder.setSpan(new CustomTypefaceSpan("", Typeface.DEFAULT), 1, title.length(), 34);
        view.setText(builder);
    }

    public int[] getBytesImageSize(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public void releaseCurrentChat() {
        ChatMessage chat = currentChat;
        if (chat != null) {
            try {
                MessageAdapter adapter = messageAdapter;
                if (adapter != null) {
                    MessageViewHolder holder = chat.viewHolder;
                    if (holder != null) {
                        adapter.resetItem(chat, holder);
                    }
                }
                // With an open chat, it is closed, its overlays dismissed, and its playback
                // stopped and reset. currentChat is left set only if a step throws.
                ChatMessage current = currentChat;
                if (current.isActive) {
                    current.isActive = false;
                    dismissOverlays();
                    currentChat.stopCountdown();
                    currentChat.resetViewState(this);
                }
                currentChat = null;
            } catch (Exception e) {}
        } else {
            // With no current chat, the overlays are still dismissed.
            dismissOverlays();
        }
    }

    public boolean isGroupChat() {
        boolean result = false;
        try {
            JSONObject info = groupUserInfo;
            // The thread counts as a group when groupUserInfo has more than one key or isGroup is
            // set.
            if ((info == null || info.length() <= 1) && !isGroup) {
                return result;
            }
            result = true;
        } catch (Exception e) {}
        return result;
    }

    public boolean isScrolledToBottom() {
        // Treated as at the bottom within 5 px. Example: range 2000, offset 1200, extent 796 gives
        // 4, so true.
        return messageList.computeVerticalScrollRange()
                - (messageList.computeVerticalScrollOffset() + messageList.computeVerticalScrollExtent()) < 5;
    }

    public int getGroupId() {
        return groupId;
    }

    public void cancelOverlayTimer() {
        Timer timer = overlayTimer;
        if (timer != null) {
            timer.cancel();
        }
        overlayTimer = null;
        overlayAlpha = 0.0F;
    }

    public void removeThread(int messageId) {
        if (threadById.containsKey(messageId)) {
            // Only the mapping is dropped; nothing here stops the thread.
            threadById.remove(Integer.valueOf(messageId));
        }
    }

    public void loadGroupMembers() {
        int groupId = this.groupId;
        Map map = new HashMap<>();
        map.put("groupId", "" + groupId);
        ApiClient.request("getGroupMembers", ApiClient.putJsonArray(map, "recipientIds", userIds),
                new GroupInfoListener(this));
    }

    public void cancelHideBar() {
        Handler barHandler = hideBarHandler;
        if (barHandler == null) {
            return;
        }
        try {
            barHandler.removeCallbacks(hideBar);
            // The handler reference is cleared only when removing the callback does not throw.
            hideBarHandler = null;
        } catch (Exception e) {}
    }

    public void openHiddenMessage(int messageId, File coverImage, ChatMessage message) {
        // Destructed or expired messages are not opened.
        if (!message.isCancelled() && !message.isTimedAndExpired()) {
            // Stored before launch so the result, with request code 764, can be matched to this
            // message.
            pendingMessageId = messageId;
            selectedMessage = message;
            Intent intent = new Intent(this, FourFingerActivity.class);
            String hiddenText = message.encryptedData;
            String text = "";
            boolean noHiddenText = hiddenText.equalsIgnoreCase("");
            boolean hasImage = false;
            boolean hasText;
            // Decryption is skipped when hiddenText is empty. hasText also needs a non-empty
            // decrypted text, otherwise the text sent stays empty.
            if (!noHiddenText && !(text = message.getPlainText()).equalsIgnoreCase("")) {
                hasText = true;
            } else {
                hasText = false;
            }
            if (message.isHiddenPhoto) {
                File directory = getMessageDirectory();
                File encrypted = new File(directory, getMediaFileName(messageId));
                File decrypted = new File(directory, getHighDefFileName(messageId));
                // A local encrypted copy is passed by path. Without one, the activity is asked to
                // pull the image. Key and padding go along either way.
                if (encrypted.exists()) {
                    intent.putExtra("encryptedHiddenImage", encrypted.toString());
                    intent.putExtra("decryptedHiddenImage", decrypted.toString());
                } else {
                    intent.putExtra("pullHiddenImage", true);
                }
                intent.putExtra("messageKey", message.encodedKey);
                intent.putExtra("pkcs1Padding", message.hasPadding);
                hasImage = true;
            }
            intent.putExtra("hasImage", hasImage);
            intent.putExtra("hasText", hasText);
            intent.putExtra("hiddenText", text);
            intent.putExtra("coverImageBitmap", coverImage.toString());
            putMessageExtras(intent);
            startActivityForResult(intent, 764);
        }
    }

    public void deleteThread(int groupId, boolean delete) {
        Map map = new HashMap<>();
        map.put("groupId", "" + groupId);
        ApiClient.request(delete ? "deleteThread" : "destructThread", map, new FetchCallback(this, delete));
    }

    public void showMessageOptions(int position, View view, ChatMessage message) {
        showMessageMenu(view, message);
    }

    /**
     * A full reload (justStatus false) empties the list, resets lastMessageId to 0 and clears the
     * cache before requesting. A status pass with groupId 0 only clears the list and sends
     * nothing.
     */
    public synchronized void fetchMessages(boolean justStatus) {
        if (!justStatus) {
            clearConversation();
            if (getGroupId() != 0) {
                showLoading();
            }
            lastMessageId = 0;
            clearMessageCache();
        } else if (getGroupId() == 0) {
            clearConversation();
            return;
        }
        // Only one request is in flight at a time: a call made while busy is set returns here. The
        // clearing above has already run by then.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        Map map = new HashMap<>();
        map.put("groupId", "" + this.groupId);
        map.put("lastMessageId", "" + lastMessageId);
        map.put("getGroupInfo", "1");
        // userIds go to the server only for threads without a positive groupId.
        if (this.groupId <= 0) {
            JSONArray array = userIds;
            if (array != null) {
                map.put("userIds", array.toString());
            }
        }
        View overlay = friendOverlay;
        // 0 is View.VISIBLE, so friendStatus is true only while the friend overlay exists and is
        // shown.
        map.put("friendStatus", overlay != null && overlay.getVisibility() == 0);
        map.put("messageIdsJson", messageIds.toString());
        // The group id is captured now, so the listener gets the id this request was made for.
        int groupId = this.groupId;
        ApiClient.request("getmessageLazy", map, new MessagesListener(groupId, this, justStatus));
    }

    public synchronized void cancelLazyTimer() {
        Timer timer = lazyTimer;
        if (timer != null) {
            timer.cancel();
        }
        lazyTimer = null;
    }

    private View surface;
    private RelativeLayout layoutCompose;
    private RelativeLayout mediaLayout;

    // Progress/user dialogs.
    private MenuPopupHelper busyDialog;
    private Map<Integer, ChatMessage> messageCache = new HashMap<>();

    @SuppressLint("RestrictedApi")
    public void openMessageCover(int index, View cellView, ChatMessage msg)
    {
        // Ignore any requests while already busy.
        if(this.busyDialog != null) { if(this.busyDialog.isShowing()){ return; } }

        // Data to be supplied for the uncovered view.
        File mainFolder = new File(this.getFilesDir() + "/" + "message-" + this.getGroupId());
        // The cover path is <filesDir>/message-<groupId>/<messageId>-c.jpg. For example, group 12
        // and message 345 give message-12/345-c.jpg.
        File msgFile    = new File(mainFolder, msg.messageId +  "-" + "c" +  ".jpg");

        byte[] imageBytes = null;
        boolean hasImage = false;
        boolean hiddenTextPresent = false;
        String hiddenText = "";
        File deCover = null;

        // Is there hidden text under the cover?
        if(!msg.encryptedData.equalsIgnoreCase("") && !(hiddenText = msg.getPlainText()).equalsIgnoreCase(""))
        {
            hiddenTextPresent = true;
        }
        // Hidden photo: decrypt it into the high-res file if that is not there yet.
        if(msg.isHiddenPhoto)
        {
            try
            {
                File msgHidden = new File(mainFolder, getMediaFileName(index));
                File deFile = new File(mainFolder, getHighDefFileName(index));
                // Does the high-res file exist? If not, decrypt it.
                if(!deFile.exists() || deFile.length() <= 0)
                {
                    String pwd = msg.getDecryptionKey();
                    byte[] data = readFileBytes(msgHidden);
                    byte[] plaintext = null;
                    // When the native library loads, RNCryptorNative decrypts. Otherwise the
                    // fallback is given the same bytes and the key as a char array.
                    if(CryptoUtils.loadNativeLibrary())
                    {
                        plaintext = new RNCryptorNative().decrypt(data, pwd);
                    }
                    else
                    {
                        plaintext = new AES256JNCryptor().decryptData( data, pwd.toCharArray());
                    }
                    imageBytes = plaintext;

                    // Writing the plaintext to disk lets later opens of the same message skip
                    // decryption.
                    FileOutputStream stream = new FileOutputStream(deFile);
                    stream.write(plaintext);
                    stream.close();
                }
                deCover = deFile;
            }
            catch (Exception ex)
            {
            }
            // This is set even when the block above threw, because the exception is swallowed. The
            // view then gets deCover if it was reached, or imageBytes, which may be null.
            hasImage = true;
        }
        else if(msg.isMissingData())
        {
            // Messages with missing data use the cover file itself as the hidden image.
            deCover = msgFile;
            hasImage = true;
        }

        // Show the uncovering view.
        this.hideKeyboard();
        this.messageInput.clearFocus();
        this.selectedMessage = msg;

        // Does the uncover view still need to be initialized?
        int status_bar_height = this.getStatusBarHeight();

        // The uncover view is created once, added to the first child of the content view, and
        // reused. Each open therefore resets its location, size, image flag and last-view flag
        // below.
        if(this.uncoverView == null)
        {
            this.uncoverView = new UncoverView(this);
            final ViewGroup decor = (ViewGroup)findViewById(android.R.id.content);
            ViewGroup vg = (ViewGroup)decor.getChildAt(0);
            vg.addView(uncoverView);
        }

        int location[] = new int[2];
        cellView.getLocationOnScreen(location);
        // getLocationOnScreen counts the status bar, but the cover is drawn inside the content
        // view, so its height is subtracted. For example, a cell at screen y 600 with a 72 px
        // status bar gets a cover y of 528.
        location[1] -= status_bar_height;
        this.uncoverView.setCoverLocation(location);
        this.uncoverView.setCoverSize(cellView.getWidth(), cellView.getHeight());
        this.uncoverView.messageActivity = this;

        // Set the cover image, then the hidden content.
        this.uncoverView.setAndLoadCoverImage(msgFile);

        if(hiddenTextPresent) this.uncoverView.setHiddenText(hiddenText);
        this.uncoverView.setHasImage(hasImage);
        // A non-empty file wins over bytes. Otherwise the raw bytes are handed over, which can be
        // null when nothing was decrypted in this call.
        if(deCover != null && deCover.length() != 0)
        {
            this.uncoverView.loadHiddenImage(deCover, false);
        }
        else this.uncoverView.setHiddenImageBytes(imageBytes);

        // Is this the last view available? Set the last-view properties.
        if(msg.messageType == 1 && msg.viewsAllowed > 0 && (msg.viewsAllowed - msg.getTimesViewed()) == 1)
        {
            this.uncoverView.setIsLastView(true);
        }
        else this.uncoverView.setIsLastView(false);
        // The view is counted as the cover opens, so closeUncoverView removes a message out of views.
        this.getViewCount(msg.messageId);

        // Initialize the timer, if needed.
        final ChatMessage message = msg;
        if(message.timeAllowed > 0)
        {
            // Any countdown from a previous open is cancelled so that only one task updates the
            // shared uncover view.
            if(this.countdownTimer != null)
            {
                this.countdownTimer.cancel();
            }
            TimerTask timedMessage = new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        uncoverView.setProgress((float) message.computeRemainingTime(false), message.timeAllowed);
                    }
                    catch (Exception e)
                    { }
                }
            };
            this.countdownTimer = new Timer();
            // This starts with no delay and repeats every 250 ms, four updates per second. The
            // task runs on the Timer thread, and errors from setProgress are ignored.
            this.countdownTimer.scheduleAtFixedRate(timedMessage, 0, 250);
            uncoverView.setCountdownTimer(countdownTimer);
        }

        // Show the cover.
        this.uncoverView.show();

        // Scroll to the selected cell.
        this.scrollToPositionDelayed(msg.messageId);
    }

    public synchronized void cancelLazyLoadTimer()
    {
        // Safe to call repeatedly, because the field is always null afterwards.
        if(this.lazyLoadTimer != null)
        {
            this.lazyLoadTimer.cancel();
        }
        this.lazyLoadTimer = null;
    }

    public void showCameraflagePreview()
    {
        View previewCameraflageView = this.findViewById(R.id.messageUserCamraflagePreview);
        // The bottom margin is reset to 0 so the preview sits flush before it is shown.
        ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams)previewCameraflageView.getLayoutParams();
        rlp.bottomMargin = 0;
        previewCameraflageView.requestLayout();
        previewCameraflageView.setVisibility(View.VISIBLE);
        this.findViewById(R.id.messageUserCamraflageSendProgress).setVisibility(View.GONE);
        this.findViewById(R.id.messageUserCamraflageSend).setVisibility(View.VISIBLE);
        this.findViewById(R.id.messageUserCompose).setVisibility(View.GONE);
    }

    public void showDestructionPrompt(int buttonTag)
    {
        if(this.destructionLayout == null) return;
        TextView promptTitle = destructionLayout.findViewById(R.id.destructionViewDeleteTitle);

        // What message is to be set.
        String titleStr = AppStorage.getStringRes(this, R.string.text_nuke);
        // Any tag other than 0, 1 or 2 keeps the nuke title.
        switch (buttonTag)
        {
            case 0:
                titleStr = AppStorage.getStringRes(this, R.string.text_destruct);
                break;
            case 1:
                titleStr = AppStorage.getStringRes(this, R.string.text_delete_messages);
                break;
            case 2:
                titleStr = AppStorage.getStringRes(this, R.string.text_nuke);
                break;
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder(titleStr);
        // The first character gets the icon font at 1.15x and the rest gets the text font.
        // titleStr must be at least one character long, or setSpan with end 1 fails.
        ssb.setSpan(new RelativeSizeSpan(1.15f), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getGlyphFont()), 1, titleStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        promptTitle.setText(ssb);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
        AlphaAnimation fadeOut = new AlphaAnimation( 1.0f , 0.0f );
        final View optionsView = destructionLayout.findViewById(R.id.destructionViewOptions);
        final View promptView = destructionLayout.findViewById(R.id.destructionViewPrompt);

        // Fade out the options view while the prompt fades in.
        fadeOut.setDuration(1000);
        fadeIn.setDuration(1000);
        // The prompt must be visible before its fade-in starts. The options view is only set to
        // GONE when its fade-out ends.
        promptView.setVisibility(View.VISIBLE);
        optionsView.startAnimation(fadeOut);
        promptView.startAnimation(fadeIn);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                optionsView.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        Button destructYes = (Button)destructionLayout.findViewById(R.id.destructionViewYes);
        // The tag stored on the Yes button records which action, 0, 1 or 2, the prompt was opened
        // for.
        destructYes.setTag(buttonTag);
    }

    public void showDestructionView()
    {
        // Initialize the view for message destruction.
        LayoutInflater inflater = (LayoutInflater) getLayoutInflater();
        // The layout is inflated without a parent, so its layout params are set by hand. Each call
        // adds a new layout to the content view.
        destructionLayout = (RelativeLayout) inflater.inflate(R.layout.view_destruction, null);
        destructionLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Add the layout to the root layout.
        ViewGroup decorView2 = ((ViewGroup)findViewById(android.R.id.content));
        ViewGroup container = (ViewGroup) decorView2.getChildAt(0);
        container.addView(destructionLayout);

        // Set the icon values and prompt title.
        Button destructClose = (Button) destructionLayout.findViewById(R.id.destructionViewClose);
        destructClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideDestructionView();
            }
        });
        destructClose.setTypeface(BridaNor.getIconFont());
        TextView destructTitle = (TextView) destructionLayout.findViewById(R.id.destructionViewTitle);
        SpannableStringBuilder ssb = new SpannableStringBuilder(destructTitle.getText());
        // The title text must contain a newline. Otherwise indexOf returns -1 and setSpan fails.
        // Only the first line is enlarged 1.4x.
        ssb.setSpan(new RelativeSizeSpan(1.4f), 0, destructTitle.getText().toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        destructTitle.setText(ssb);
        destructTitle.setTypeface(BridaNor.getGlyphFont());

        TextView destructBomb = (TextView) destructionLayout.findViewById(R.id.destructionViewBombIcon);
        TextView destructTrash = (TextView) destructionLayout.findViewById(R.id.destructionViewTrashIcon);
        TextView destructNuke = (TextView) destructionLayout.findViewById(R.id.destructionViewNukeIcon);
        destructBomb.setTypeface(BridaNor.getIconFont());
        destructTrash.setTypeface(BridaNor.getIconFont());
        destructNuke.setTypeface(BridaNor.getIconFont());
        TextView destructBombTitle = (TextView) destructionLayout.findViewById(R.id.destructionViewBombDescription);
        TextView destructTrashTitle = (TextView) destructionLayout.findViewById(R.id.destructionViewTrashDescription);
        TextView destructNukeTitle = (TextView) destructionLayout.findViewById(R.id.destructionViewNukeDescription);

        SpannableStringBuilder bombSsb = new SpannableStringBuilder(AppStorage.getStringRes(this, R.string.message_destruct_all_messages));
        SpannableStringBuilder trashSsb = new SpannableStringBuilder(AppStorage.getStringRes(this, R.string.message_delete_all_messages));
        SpannableStringBuilder nukeSsb = new SpannableStringBuilder(AppStorage.getStringRes(this, R.string.message_nuke_all_messages));
        // The first 8, 6 and 4 characters of these strings are enlarged 2.15x, so each string must
        // be at least that long.
        bombSsb.setSpan(new RelativeSizeSpan(2.15f), 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        trashSsb.setSpan(new RelativeSizeSpan(2.15f), 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        nukeSsb.setSpan(new RelativeSizeSpan(2.15f), 0, 4, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        destructBombTitle.setText(bombSsb);
        destructTrashTitle.setText(trashSsb);
        destructNukeTitle.setText(nukeSsb);
        destructBombTitle.setTypeface(BridaNor.getGlyphFont());
        destructTrashTitle.setTypeface(BridaNor.getGlyphFont());
        destructNukeTitle.setTypeface(BridaNor.getGlyphFont());

        // Touching a description also highlights its matching icon.
        destructBombTitle.setOnTouchListener(pressHighlightListener(destructBomb, destructBombTitle));
        destructTrashTitle.setOnTouchListener(pressHighlightListener(destructTrash, destructTrashTitle));
        destructNukeTitle.setOnTouchListener(pressHighlightListener(destructNuke, destructNukeTitle));

        // Show the matching confirmation prompt when tapped.
        destructBombTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDestructionPrompt(0);
            }
        });

        destructTrashTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDestructionPrompt(1);
            }
        });

        destructNukeTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showDestructionPrompt(2);
            }
        });

        Button destructNo = (Button) destructionLayout.findViewById(R.id.destructionViewNo);
        destructNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDestructionOptions();
            }
        });

        Button destructYes = (Button) destructionLayout.findViewById(R.id.destructionViewYes);
        destructYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDestructionConfirmed();
            }
        });

        // Fade in the destruct view.
        AlphaAnimation animation = new AlphaAnimation(0.0f , 1.0f );
        animation.setDuration(250);
        destructionLayout.startAnimation(animation);
    }

    public void handleTextChange(String text)
    {

        // With no contacts the media panel is always shown. With contacts, typed text shows it and
        // empty text hides the compose hint.
        if(contactCount == 0)
        {
            this.showMediaPanel();
        }
        else if (text.length() > 0)
        {
            this.showMediaPanel();
        }
        else if(contactCount > 0 && text.length() == 0)
        {
            this.hideComposeHint();
        }
    }

    public synchronized void loadMessagesLazy()
    {
        // Do nothing if group ID is invalid
        if(this.groupId == 0) return;

        // Atomic compare-and-set: only proceed if we're not already sending
        if(!this.isSending.compareAndSet(false, true))
        {
            return;
        }

        // Use the first loaded message as the top message.
        if(this.lastVisible == 0)
        {
            // Once found, lastVisible is kept for later calls and is not read again from the
            // adapter. If the adapter has no items, the load is abandoned.
            try
            {
                this.lastVisible = ((ChatMessage) this.messageAdapter.getItems().get(0)).getMessageId();
            }
            catch (Exception ex)
            {
                return;
            }
        }

        // Prepare the API parameters.
        Map<String, Object> params = new HashMap<>();
        params.put("groupId", "" + groupId);
        params.put("topMessageId", "" + lastVisible);
        params.put("getGroupInfo", "1");
        boolean friendStatus = this.friendStatusView != null && this.friendStatusView.getVisibility() == View.VISIBLE;
        params.put("friendStatus", friendStatus);
        // The server gets the known message ids as JSON text. Group and top ids are sent as
        // strings, while friendStatus is sent as a raw boolean.
        params.put("messageIdsJson", this.messageIds.toString());

        // Make the API request.
        ApiClient.request("getmessageLazy", params, new MessagesListener(this.groupId, this, false, true));
    }

    public Bitmap loadBitmap(Object data)
    {
        try
        {
            // Load the bitmap through Glide at a fixed size.
            BaseRequestOptions<RequestOptions> baseOptions = new RequestOptions();
            // Bitmaps are requested at imageSizePx in both dimensions.
            RequestOptions options = baseOptions
                    .override(imageSizePx, imageSizePx)
                    .downsample(DownsampleStrategy.CENTER_INSIDE)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);

            // This waits for the load to finish, and any failure returns null.
            Bitmap bp = (Bitmap) Glide
                    .with(this)
                    .asBitmap()
                    .load(data)
                    .apply(options)
                    .submit()
                    .get();
            return bp;
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    public void openFourFingerText(String textToSend)
    {
        // Open the view to leave four-finger text.
        Intent intent = new Intent(this, FourFingerActivity.class);
        intent.putExtra("isText", true);
        intent.putExtra("hiddenText", textToSend);
        this.putMessageExtras(intent);
        // Request code 764 identifies the four-finger result.
        startActivityForResult(intent, 764);
    }

    public void openGroupDetails()
    {
        // Open the group details view.
        Intent intent = new Intent(getApplicationContext(), GroupDetailsActivity.class);
        // The finish receiver is registered before the details screen starts.
        this.registerFinishReceiver();
        intent.putExtra("groupId", groupId);
        intent.putExtra("userIds", userIds.toString());
        // groupUserInfo is optional and is passed only when it is loaded.
        if(this.groupUserInfo != null)
        {
            try
            {
                intent.putExtra("groupUserInfo", this.groupUserInfo.toString());
            }
            catch (Exception ex)
            { }
        }
        startActivityForResult(intent, groupDetailsRequestCode);
    }

    public void openMessage(ChatMessage message, MessageViewHolder holder)
    {
        // Show the message if its media is ready, otherwise fetch it first.
        if(this.hasSavedImage(message.messageId))
        {
            this.openMessageCover(message.messageId, holder.itemView, message);
        }
        else
        {
            this.downloadMedia(message);
        }
    }

    public void loadFriendStatus()
    {
        if(this.groupId == 0) return;

        Map<String, Object> params = new HashMap<>();
        params.put("gid", "" + this.groupId);
        params.put("uid", "" + this.userId);
        ApiClient.request("friendStatus", params, new CountsListener(this));
    }

    /**
     * Returns 0 when the platform does not define the dimension.
     */
    public int getStatusBarHeight()
    {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns null for ids that are not in the cache.
     */
    public ChatMessage getMessage(int messageId)
    {
        return this.messagesById.get(messageId);
    }

    public int getViewCount(int messageId)
    {
        int theViews = 0;
        // Each call counts one more view, but only when the id matches the selected message.
        // Otherwise the local count is taken as 0.
        if(this.selectedMessage != null)
        {
            if(this.selectedMessage.messageId == messageId)
            {
                this.selectedMessage.incrementViews();
                theViews = this.selectedMessage.getTimesViewed();
            }
        }

        // Get the highest view value, return it, and send that to the server.
        int highestView = Math.max(this.resolveColor(messageId), theViews);
        this.sendMessageViewed(messageId, highestView, selectedMessage);

        return highestView;
    }

    public void sendMessageViewed(int messageId, int highestView, ChatMessage msg)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("messageId", "" + messageId);
        params.put("timesViewed", "" + highestView);
        // composeEmpty decides the systemMessage flag, "1" or "0".
        params.put("systemMessage", this.composeEmpty.booleanValue() ? "1" : "0");
        try
        {
            ChatMessage theMessage = msg;
            // deviceTimestamp is left out when the message cannot be found, because the exception
            // is swallowed.
            if (theMessage == null)
                theMessage = messageAdapter.getItemById(messageId);
            params.put("deviceTimestamp", "" + theMessage.getServerAdjustedTime());
        }
        catch (Exception e) {}

        // This runs before the request is sent and does not depend on its outcome.
        this.runUpdateQueries(messageId, highestView);

        ApiClient.request("messageViewed", params, new MessageViewedCallback(this));
    }

    public void updateVisibleMessages()
    {
        if (this.messageList == null) return;
        try
        {
            LinearLayoutManager manager = (LinearLayoutManager) messageList.getLayoutManager();
            if (manager == null)
                return;

            // Get the position of the first and last visible message.
            int firstPos = manager.findFirstVisibleItemPosition();
            int lastPos = manager.findLastVisibleItemPosition();

            if (firstPos != RecyclerView.NO_POSITION && lastPos != RecyclerView.NO_POSITION)
            {
                for (int i = firstPos; i <= lastPos; i++)
                {
                    final ChatMessage message = messageAdapter.getItem(i);
                    if (message == null) continue;

                    // Update time-ago or remove expired messages.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            message.updateAgoText();
                            if (message.isTimedAndExpired())
                            {
                                removeMessage(message.messageId, false, true);
                            }
                            else
                            {
                                message.refreshTimedDisplay();
                            }
                        }
                    });
                }
            }
        }
        catch (Exception e) {}
    }

    public void openMessageDetails(ChatMessage msg)
    {
        int messageId = msg.messageId;
        Intent intent = new Intent(this, MessageDetailsActivity.class);
        intent.putExtra("messageId", messageId);
        String senderId = "0";
        // Camouflaged messages send image and video details. Others send only their plain text.
        if(msg.isCamouflaged)
        {
            intent.putExtra("isImage", true);
            intent.putExtra("coverWidth", msg.width);
            intent.putExtra("coverHeight", msg.height);
            intent.putExtra("regularImage", msg.isMissingData());
            intent.putExtra("isVideo", msg.isVideo);
            intent.putExtra("videoDuration", msg.videoDuration);
        }
        else
        {
            intent.putExtra("isImage", false);
            intent.putExtra("textMessage", msg.getPlainText());
        }

        if(this.groupUserInfo != null)
        {
            intent.putExtra("groupUserInfo", this.groupUserInfo.toString());
            try
            {
                // senderId is the first key of groupUserInfo. It stays "0" when there is no info
                // or no keys.
                JSONArray names = this.groupUserInfo.names();
                senderId = names.getString(0);
            }
            catch (Exception ex)
            {
                senderId = "0";
            }
        }
        intent.putExtra("timestamp", msg.timestamp);
        intent.putExtra("serverTimestamp", msg.serverTimestamp);
        intent.putExtra("deviceTimestamp", msg.localTimestamp);
        intent.putExtra("viewsAllowed", msg.viewsAllowed);
        intent.putExtra("timeAllowed", msg.timeAllowed);
        intent.putExtra("textMode", msg.textMode);
        intent.putExtra("uncoverMode", msg.uncoverMode);
        intent.putExtra("groupId", this.groupId);
        intent.putExtra("isGroup", this.isGroup);

        if(this.isGroup)
        {
            intent.putExtra("viewStats", msg.viewStats.toString());
        }
        else
        {
            // For one-to-one chats, a single-entry stats array is built by hand. For example,
            // message 345 with 2 views from user 17 gives
            // [{"mid":"345",...,"views":"2","uid":"17"}].
            String statString = "[{\"mid\":\"" + msg.messageId + "\",\"first\":\"" +
                    msg.firstViewTimestamp + "\",\"last\":\"" +  msg.lastViewed + "\",\"views\":\"" +
                    msg.getTimesViewed() + "\",\"uid\":\"" + senderId + "\"}]";
            intent.putExtra("viewStats",  statString);
        }

        startActivityForResult(intent, messageActionRequest);
    }
	public static boolean isVerified;
	private int lastMessageId = 0;
	private TextView toDetailsText;
	private MenuPopupHelper messageMenu;
	private int cameraState = 0;
	private CacheDatabase accountStore;
	private RelativeLayout typingView;
	private LinearLayout typingAvatarContainer;
	private View typingDot1View;
	private View typingDot2View;
	private View typingDot3View;

	private VideoPlayer videoPlayerView;
	private RelativeLayout messageContainer;
	private RelativeLayout videoUploadContainer;
	private RelativeLayout composeEmptyLayout;
	private DownloadingVideoView downloadingVideoView;
	private RelativeLayout destructionLayout;
	private RelativeLayout composeContainer;
	private ProgressBar loadMoreSpinner;
	private RelativeLayout sliderHolder;
	private boolean cameraRollSaved = false;

	public ChatMessage currentChat = null;
	private boolean isOffline = false;

	private boolean camraflageActive = false;
	private boolean camraflageText = false;
	private Button groupMessageButton = null;
	private DatContactsCompletionView contactsCompletionView;
	private int stateCounter = 0;
	private ChatMessage pendingSaveMessage = null;
	private MenuPopupHelper activeMenu = null;

	@SuppressLint("RestrictedApi")
	public void showMessageMenu(View anchor, final ChatMessage chat) {

		MenuBuilder alertMenu = new MenuBuilder(this);
		new MenuInflater(this).inflate(R.menu.user_message, alertMenu);

		MenuItem itemDelete = alertMenu.findItem(R.id.menuUserMessageDelete);
		MenuItem itemSave = alertMenu.findItem(R.id.menuUserMessageSave);
		MenuItem itemManage = alertMenu.findItem(R.id.menuUserMessageManage);

		// update menu icons
		Drawable delIcon = itemDelete.getIcon();
		Drawable saveIcon = itemSave.getIcon();
		Drawable manageIcon = itemManage.getIcon();
		int resBlack = AppStorage.getColorRes(this, R.color.blackToWhite);
		DrawableCompat.setTint(delIcon, resBlack);
		DrawableCompat.setTint(saveIcon, resBlack);
		DrawableCompat.setTint(manageIcon, resBlack);

		itemSave.setVisible(false);
		itemManage.setVisible(false);
		// Manage and Save start hidden and are shown only for direction 2 while the view limit is
		// not reached.
		if (chat.messageType == 2){
			// view limit not reached yet, or no view limit set
			if (chat.viewsAllowed > chat.getTimesViewed() || chat.viewsAllowed == 0) {
				itemManage.setVisible(true);
				// A zero time limit titles the item by views; any other value titles it by time.
				if (chat.timeAllowed == 0){
					itemManage.setTitle(AppStorage.getStringRes(this, R.string.text_manage_views));
				}
				else {
					itemManage.setTitle(AppStorage.getStringRes(this, R.string.text_manage_time));
				}
				//save message if not yet saved
				if (chat.isCamouflaged && !chat.isSaved){
					itemSave.setVisible(true);
				}
			}
		}
		if (chat.messageType == 2){
			itemDelete.setTitle(AppStorage.getStringRes(this, R.string.destruct));
			final Resources res = BridaNor.getInstance().getResources();
			// set bomb drawable
			Drawable bombIcon = ResourcesCompat.getDrawable(res, R.drawable.ic_bomb, null).mutate();

			// update bomb icon
			int tintColor = AppStorage.getColorRes(this, R.color.blackToWhite);
			bombIcon.setTint(tintColor);
			itemDelete.setIcon(bombIcon);
		} else {
			itemDelete.setTitle(AppStorage.getStringRes(this, R.string.text_delete));
			itemDelete.setIcon(R.drawable.ic_delete);
		}
		itemDelete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				showDeleteMessageDialog(chat);
				// Returning false leaves the click unconsumed, so the menu's default handling
				// still runs.
				return false;
			}
		});
		itemManage.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				openMessageDetails(chat);
				return false;
			}
		});
		itemSave.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				downloadMedia(chat);
				return false;
			}
		});

		//show popup
		if (messageMenu != null) {
			try {
				messageMenu.dismiss();
			} catch (Exception e) {
			}
		}

		messageMenu = new MenuPopupHelper(this, alertMenu, anchor);
		messageMenu.setForceShowIcon(true);
		if (chat.messageType == 2) {
			messageMenu.setGravity(Gravity.RIGHT);
		} else {
			messageMenu.setGravity(Gravity.LEFT);
		}
		messageMenu.show();

		if (uncoverView != null) {
			closeUncoverView();
		}
	}



	public void onMutedChanged(int muted) {
		// 1 means muted. Menu items are rebuilt only when that differs from isMuted.
		boolean nowMuted = (muted == 1);
		if (nowMuted != isMuted) {
			refreshMenuItems(nowMuted);
		}

	}
	public void onOverlayDismissed() {
		hideOverlay();
	}

	public void showKeyboard() {
		AppStorage.showKeyboard(this);
	}

	public void scrollToLatest() {
		try {
			// An empty adapter would give position -1. Example: 10 items scrolls to position 9.
			if (layoutManager != null && messageAdapter != null && messageAdapter.getItemCount() > 0) {
				layoutManager.scrollToPosition(messageAdapter.getItemCount() -1  );
			}
		} catch (Exception e) {
		}
	}

	public void openCamera() {
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("sourceType", 1);
		startActivityForResult(intent, 15);
	}

	public void startUncover(int messageId, String text, ChatMessage chat) {
		// Expired or destroyed messages never open the uncover view, and the pending state is left
		// untouched.
		if (chat.isTimedAndExpired()){
			return ;
		}
		if (chat.isCancelled()){
			return ;
		}

		//remember callback value
		pendingMessageId = messageId;
		selectedMessage = chat;

		//open uncover
		openFourFingerText(text);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Checked whatever the result code is. The pending pair is always cleared afterwards so a
		// later result cannot act on a stale message. Example: viewsAllowed 3 with 3 views removes
		// it; viewsAllowed 0 is never removed here.
		if (requestCode == 764){
			if (selectedMessage != null && pendingMessageId > 0){
				if (selectedMessage.getTimesViewed() >= selectedMessage.viewsAllowed && selectedMessage.viewsAllowed > 0) {
					//this message is marked for auto delete due to expire rule

					deleteMessage(pendingMessageId,false);
				}
			}

			selectedMessage = null;
			pendingMessageId = 0;
		}
		if (resultCode == RESULT_OK && requestCode == friendsRequestCode) {

			Bundle bundle = data.getExtras();
			String idsStr = bundle.getString("userIds", "");
			String friendsStr = bundle.getString("uidToDetails", "");
			if (!idsStr.isEmpty()) {
				try {
					JSONArray friendsArr = new JSONArray(idsStr);
					JSONObject friendsObj;
					if (!friendsStr.isEmpty()) {
						friendsObj = new JSONObject(friendsStr);
					} else {
						friendsObj = new JSONObject();
					}
					//find old and new list
					ArrayList<Integer> newIds = AppStorage.toIntegerList(friendsArr);
					ArrayList<Integer> oldIds = AppStorage.toIntegerList(userIds);
					// Old ids minus new ids gives the removed ones. Example: old [1,2,3], new
					// [2,4] gives diff [1]; 2 and 4 are then added from the new list.
					ArrayList<Integer> diffIds = new ArrayList<Integer>(oldIds);
					//keep only the ids that were removed
					diffIds.removeAll(newIds);
					for (int n = 0; n < friendsArr.length(); n++) {
						int userId = friendsArr.getInt(n);
							// A cached contact is used first; otherwise one is built from
							// uidToDetails and cached. Ids found in neither are skipped.
							if (contactsById != null && contactsById.containsKey(userId)) {
								DatContact contact = contactsById.get(userId);
								contactsCompletionView.addObject(contact);
							} else if (friendsObj.has( ""+userId)) {
								JSONObject item = friendsObj.getJSONObject( ""+userId);
								DatContact contact = new DatContact(item);
								if (contactsById == null) {
									contactsById = new HashMap<>();
								}
								contactsById.put(userId, contact);
								contactsCompletionView.addObject(contact);
							}
					}
					//remove removed objects
					for (int n = 0; n < diffIds.size(); n++) {
						int userId = diffIds.get(n);
							// Only contacts present in contactsById can be removed from the view.
							if (contactsById != null && contactsById.containsKey(userId)) {
								DatContact contact = contactsById.get(userId);
								contactsCompletionView.removeObject(contact);
							}
					}
				} catch (Exception ignored) {
				}
			}
		} else if (resultCode == RESULT_OK && requestCode == 15) {
			// Every compose field is reset before reading, so an extra missing from this capture
			// cannot carry over a value from the previous one.
			hasCustomKey = false;
			editedMedia = null;
			cover = null;
			hiddenText = "";
			numViews = 0;
			numTime = 0;
			expireMode = 0;
			lockMode = 0;
			hasHiddenImage = false;
			isVideo = false;
			hasHiddenFlag = false;
			isVideoBlurred = false;
			hasSavedCover = false;
			hasSavedSecret = false;
			cameraRollSaved = false;

			cameraState = 1;
			Bundle bundle = data.getExtras();
			// Each extra is read in its own try, so one failing key does not skip the rest.
			try {
				cover = bundle.get("cover");
			} catch (Exception ignore){

			}
			try {
				editedMedia = bundle.get("secret");
			} catch (Exception ignore){

			}
			try {
				// Bundle.getString without a default yields null when the key is absent.
				hiddenText = bundle.getString("hiddenText");
			} catch (Exception ignore){

			}
			try {
				numViews = bundle.getInt("numViews", 0);
			} catch (Exception ignore){

			}
			try {
				numTime = bundle.getInt("numTime", 0);
			} catch (Exception ignore){

			}
			try {
				expireMode = bundle.getInt("expireMode", 0);
			} catch (Exception ignore){

			}
			try {
				lockMode = bundle.getInt("lockMode", 0);
			} catch (Exception ignore){

			}
			try {
				hasHiddenImage = bundle.getBoolean("regularImage", false);
			} catch (Exception ignore){

			}
			try {
				isVideo = bundle.getBoolean("isVideo", false);
			} catch (Exception ignore){

			}
			try {
				isVideoBlurred = bundle.getBoolean("isVideoBlurred", false);
			} catch (Exception ignore){

			}
			try {
				hasSavedCover = bundle.getBoolean("hasSavedCover", false);
			} catch (Exception ignore){

			}
			try {
				hasSavedSecret = bundle.getBoolean("hasSavedSecret", false);
			} catch (Exception ignore){

			}
			try {
				cameraRollSaved = bundle.getBoolean("hasSavedCamraflage", false);
			} catch (Exception ignore){

			}
			// a regular image is sent as its own cover
			if (hasHiddenImage) {
				// Only when secret media exists; otherwise the cover received from the bundle is
				// kept.
				if (editedMedia != null) {
					cover = editedMedia;
				}
			}
			// Order matters: the send click reads the fields set above, so it must come after they
			// are filled and the preview is shown.
			resetMessageInput();
			loadPreviewImage();
			showCameraflagePreview();
			camouflageSendButton.callOnClick();

		} else  if (resultCode == RESULT_OK && requestCode == messageActionRequest) {
			// Action 1 deletes. Actions 2 and 3 update the limits, and any extra that is absent
			// keeps the message's current value through the defaults.
			int action = data.getExtras().getInt("action", 0);
			int messageId = data.getExtras().getInt("messageId", 0);
			if (action == 1) {
				deleteMessage(messageId);
			} else if (action == 2 || action == 3) {
				// A message no longer in the adapter is ignored.
				ChatMessage chat = messageAdapter.getItemById(messageId);
				if (chat != null) {
					chat.textMode = data.getExtras().getInt("textMode", chat.textMode);
					chat.uncoverMode = data.getExtras().getInt("uncoverMode", chat.uncoverMode);
					chat.timeAllowed = data.getExtras().getInt("timeAllowed", chat.timeAllowed);
					chat.viewsAllowed = data.getExtras().getInt("viewsAllowed", chat.viewsAllowed);
                    chat.refreshDisplay();
                }
			}
		} else  if (resultCode == RESULT_OK && requestCode == groupDetailsRequestCode) {
			int action = data.getExtras().getInt("action", 0);
			String dateStr = data.getExtras().getString("groupUserInfo");
			if (action==0 && dateStr != "groupUserInfo"){
				try {
					// Empty info leaves groupUserInfo, the profile strip and the call button
					// unchanged.
					if (dateStr.length() > 0) {
						groupUserInfo = new JSONObject(dateStr);
						updateProfileStrip();
						updateVideoCallButton();
					}
				} catch (Exception ignore){

				}
			}
			// The title is refreshed for every OK result from group details, whatever the action.
			updateGroupHeader();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the top-most visible layer in this fixed order. The activity finishes only
		// when none is visible.
		if (destructionLayout != null && destructionLayout.getVisibility() == View.VISIBLE) {

			hideDestructionView();
		} else  if (contentGroup != null && contentGroup.getVisibility() == View.VISIBLE) {
			toggleOptionsPanel();
		} else if (uncoverView != null && uncoverView.getVisibility() == View.VISIBLE) {
			closeUncoverOverlay();
			reloadConversation();
		} else if (downloadingVideoView != null && downloadingVideoView.getVisibility() == View.VISIBLE) {
			reloadConversation();
			releaseCurrentChat();
		} else if (videoPlayerView != null && videoPlayerView.getVisibility() == View.VISIBLE) {
			reloadConversation();
			releaseCurrentChat();
		} else if (activeItemLayout != null && activeItemLayout.getVisibility() == View.VISIBLE) {
            hideOverlay();
            reloadConversation();
            releaseCurrentChat();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras come first so groupId, userId and userIds are set before the fetch decisions
		// below.
		loadIntentExtras();
		// Each setup step has its own try, so one failure does not stop the later ones; the
		// affected fields may stay null.
		try {
			setContentView(R.layout.activity_message);
			setupToolbar();
		} catch (Exception e2) {
		}
		try {
			loadFriends();
		} catch (Exception e3) {
		}
		try {
			initViews();
		} catch (Exception e4) {
		}

		try {
			setupSendButton();
		} catch (Exception e4) {
		}
		try {
			addInputWatcher();
		} catch (Exception e5) {
		}
		try {
			privateKey = CryptoUtils.loadPrivateKey();
			database = accountStore = BridaNor.getCacheDatabase();

		} catch (Exception e5) {
		}
		try {
			composeContainer = (RelativeLayout) findViewById(R.id.messageUserComposeContainer);
			messageContainer = (RelativeLayout) findViewById(R.id.messageUserMessageContainer);
			videoUploadContainer = (RelativeLayout) findViewById(R.id.messageUserVideoUploadContainer);
			sliderHolder = (RelativeLayout) findViewById(R.id.messageUserSliderViewHolder);
			progressBar = (ProgressBar) findViewById(R.id.messageUserSendProgress);
			composeEmptyLayout = (RelativeLayout) findViewById(R.id.messageUserComposeEmpty);
			toDetailsText = (TextView) findViewById(R.id.messageUserToDetails);
			messageList = (RecyclerView) findViewById(R.id.messageUserMessages);
			loadMoreSpinner = (ProgressBar) findViewById(R.id.messageUserProgress);
			layoutManager = new LinearLayoutManager(this);
			messageList.setLayoutManager(this.layoutManager);

			messageIds = new JSONArray();
			// Bottom padding with clipToPadding off lets the last message scroll clear of the edge
			// while items still draw into the padding.
			int bottomPadding = (int) BridaNor.dpToPx(20.0F);
			messageList.setPadding(0, 0, 0, bottomPadding);
			messageList.setClipToPadding(false);

			bottomBar = headerLayout = typingView = (RelativeLayout) findViewById(R.id.messageUserTypingView);
			bottomBar.setTag(Integer.valueOf(0));
			bubbleContainer = typingAvatarContainer = (LinearLayout) findViewById(R.id.messageUserTypingAvatarView);
			loadingView = typingDot1View = findViewById(R.id.messageUserTypingDot1View);
			typingDot2View = findViewById(R.id.messageUserTypingDot2View);
			typingDot3View = findViewById(R.id.messageUserTypingDot3View);
		} catch (Exception lErr) {
		}
		if (this.userIds == null) {
			this.userIds = new JSONArray();
		}

		// A known groupId fetches messages directly. Otherwise the group id is requested from the
		// user ids, and members are loaded only for more than one user.
		if (this.groupId > 0) {
			this.fetchMessages(false);
		} else if (this.userId > 0 || (this.userIds != null && this.userIds.length() > 0)) {
			this.requestGroupId();
			if (this.userIds != null && this.userIds.length() > 1) {
				this.loadGroupMembers();
			}
		}
		this.loadDefaultSecurity();
		this.startUpdates();
		this.restoreViewState();
		this.messageList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean b) {

			}

			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
				try {
					handleMultiTouchLink(event);
				}catch (Exception e ) {}

				boolean used = false;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						if (messageAdapter != null) {
							messageAdapter.setTouchPosition(event.getX(), event.getY());
						}
						// ACTION_MASK strips the pointer index bits, so secondary-pointer variants
						// still compare against the plain action constants.
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						if (messageAdapter == null) {
							break;
						}

						//clear long click detector
						messageAdapter.cancelTouchTimer();

						// A tap is tried only when no message is being dragged. A handled tap
						// returns true, so the RecyclerView takes the rest of the gesture.
						if (currentMessage == null) {
							int messagePos = recyclerView.getChildAdapterPosition(recyclerView.findChildViewUnder(event.getX(), event.getY()));
							ChatMessage chat = messageAdapter.getItem(messagePos);
							if (chat != null) {
								boolean isEvent = messageAdapter.handleSwipe(event.getX(), event.getY(), chat);
								if (isEvent) {
									return true;
								}
							}
						}
						//end an active drag
						if (isDragging && currentMessage != null) {
							//hide swipe reaction
							ChatMessage chat = messagesById.get(dragMessageId);
							if (chat != null) {
								if (!chat.wasSwiped) {
									boolean isEvent = messageAdapter.handleSwipe(event.getX(), event.getY(), chat);
									if (isEvent){
										currentMessage = null;
										dragMessageId = 0;
										isDragging = false;
										return true;
									}
								}
								chat.wasSwiped = false;
							}
							messageAdapter.stopPlaying(dragMessageId);
							currentMessage = null;
							dragMessageId = 0;
							isDragging = false;
						}
						break;
				}
				// Only the early returns above intercept; otherwise the gesture is left to the
				// item views.
				return used;
			}

			@Override
			public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
			}
		});
        startScreenshotDetection(this);
        if (camraflageActive) {
			readIntentExtras();
        }

        friendStatusView = findViewById(R.id.messageUserFriendContainer);

        updateComposeState();
        setupUserInfo();
        updateSendButton();
	}

	@Override
	protected void onDestroy() {
		// Socket updates are stopped and unsubscribed before disconnect, and super.onDestroy runs
		// last after all timers and tasks are cancelled.
		cancelTypingTimeout();
		cancelRefreshTimer();
		cancelLazyLoadTimer();
		releaseVideoView();
		cancelPollingTask();
		cancelReadReceiptTask();
		interruptThreads();
		clearSendQueue();
		unregisterFinishReceiver();
		releaseKeyboardListener();
		if (socketClient != null) {
			sendTypingStop();
			cancelPendingTask();
			socketClient.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The uncover and camera views get the same cleanup here as on back press.
		sendTypingStop();
		saveSendSettings();
		releaseVideoView();
		if (groupId > 0) {
			cancelRefreshTimer();
		}
		if (uncoverView != null && uncoverView.getVisibility() == View.VISIBLE) {
			closeUncoverOverlay();
			reloadConversation();
		}
		if (downloadingVideoView != null && downloadingVideoView.getVisibility() == View.VISIBLE) {
			reloadConversation();
			releaseCurrentChat();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// pendingSaveMessage is cleared whether or not permission was granted.
		if (requestCode == 378) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				downloadMedia(pendingSaveMessage);
			} else {
				Toast.makeText(this, AppStorage.getStringRes(this, R.string.error_message_save_photo_permission), Toast.LENGTH_SHORT)
						.show();
			}
			pendingSaveMessage = null;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		startScreenshotDetection(this);
		ensureConnected();
		// Overlay alpha is reset to full on every resume.
		overlayAlpha = 1.0F;
		restartUpdates(1.0F, true);
		if (groupId > 0) {
			updateState(false);
		}
		cancelNotification();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		// While the app is not unlocked, expired conversations are pruned and the lock screen is
		// shown unless isVerified. inForeground is set either way before super.onStart.
		if (LockActivity.shouldLock()) {
			this.pruneExpiredConversations();
			BridaNor.inBackground = false;
			if (!MessageActivity.isVerified) {

				super.showLockScreen();
			}
		}
		BridaNor.inBackground = false;
		super.onStart();
	}

	@Override
	@SuppressLint("RestrictedApi")
	public void onOfflineMode() {
		// Going offline disables the action buttons, dismisses every open menu, closes the uncover
		// view, hides the message container and shows the offline overlay. isOffline records the
		// state.
		super.onOfflineMode();
		if (loadButton != null) {
			loadButton.setEnabled(false);
		}
		if (callButton != null) {
			callButton.setEnabled(false);
		}
		if (groupMessageButton != null) {
			groupMessageButton.setEnabled(false);
		}


		if (messageMenu != null && messageMenu.isShowing()) {
			messageMenu.dismiss();
		}
		if (activeMenu != null && activeMenu.isShowing()) {
			activeMenu.dismiss();
		}
		dismissMenuPopup();
		View offlineOverlay = findViewById(R.id.messageUserOfflineOverlay);
		if (offlineOverlay != null) {
			offlineOverlay.setVisibility(View.VISIBLE);
		}
		try {
			hideKeyboard();
		} catch (Exception ignored) {}
		try {
			if (uncoverView != null) {
				closeUncoverView();
			}
		} catch (Exception ignored) {}
		isOffline = true;
		if (downloadingVideoView != null) {
			downloadingVideoView.setInternetStatus(0);
		}
		if (videoPlayerView != null) {
			videoPlayerView.setInternetStatus(0);
		}
		if (messageContainer != null) {
			messageContainer.setVisibility(View.GONE);
		}
	}
    /**
     * Static, so the locked state is shared by every instance of this screen in the process.
     */
    private static boolean isLocked = false;
    TextView blockUserText;
    TextView muteNotificationsText;
    private Button attachButton;
    private View offlineOverlay;
    private RelativeLayout headerLayout;
    TextView addFriendText;
    private static boolean downloadInProgress;
    private Boolean composeEmpty = false;
    /**
     * Evaluated once, when the class is loaded. Later changes to the underlying setting are not
     * seen until the process restarts.
     */
    public static boolean isOfflineMode = CryptoUtils.isPlayMessagesEnabled();

    @Override
    public void onOnlineMode() {
        super.onOnlineMode();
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
        if (downloadingVideoView != null) {
            // Any open viewer gets the same status update as the screen.
            downloadingVideoView.setInternetStatus(1);
        }
        if (videoPlayerView != null) {
            videoPlayerView.setInternetStatus(1);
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
        this.removeCameraView();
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
            videoPlayer.messageIndex = messageKey;
            videoPlayer.label = uuid;
            videoPlayer.groupId = groupId;
            videoPlayer.mediaItem = mediaItem;
            videoPlayer.avatarUserId = mediaItem.userId;
            videoPlayer.avatarImageId = mediaItem.profileImage;
            videoPlayer.avatarBackgroundColor = mediaItem.profileBackgroundColor;
            videoPlayer.avatarColor = mediaItem.profileColor;
            videoPlayer.displayName = mediaItem.getDisplayName();
            videoPlayer.loadAvatarFile(messageAdapter.getMediaFile(mediaItem));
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
            videoPlayerView = videoPlayer;
            // Starts fully transparent and fades in over 200 ms.
            videoPlayer.setAlpha(0f);
            videoPlayerView.animate().alpha(1f).setDuration(200).start();
            return;
        }
        downloadingVideoView = new DownloadingVideoView(this);
        ViewGroup viewGroup = (ViewGroup)findViewById(16908290);
        ViewGroup rootLayout = (ViewGroup)viewGroup.getChildAt(0);
        downloadingVideoView = new DownloadingVideoView(this);
        downloadingVideoView.messageIndex = messageKey;
        downloadingVideoView.label = uuid;
        downloadingVideoView.groupId = groupId;
        downloadingVideoView.waitThread = workerThread;
        downloadingVideoView.downloadProgress = downloadProgress;
        downloadingVideoView.mediaItem = mediaItem;
        downloadingVideoView.avatarUserId = mediaItem.userId;
        downloadingVideoView.avatarImageId = mediaItem.profileImage;
        downloadingVideoView.avatarBackgroundColor = mediaItem.profileBackgroundColor;
        downloadingVideoView.avatarColor = mediaItem.profileColor;
        downloadingVideoView.displayName = mediaItem.getDisplayName();
        // Type-1 messages open the downloading viewer in block mode.
        downloadingVideoView.blockMode = mediaItem.videoType == 1;
        downloadingVideoView.messageActivity = this;
        // If the preview overlay is visible, its image becomes the viewer's thumbnail and the
        // fade-in is skipped. In either case the overlay is dismissed before the viewer is added.
        if (activeItemLayout != null && BridaNor.mediaWithoutHold) {
            // Reuse the preview already on screen instead of fading in
            if (activeItemLayout.getVisibility() == View.VISIBLE) {
                downloadingVideoView.setThumbnail(previewImage.getDrawable());
                showCamera = false;
            }
            this.hideOverlay();
        }
        // Added to the hierarchy before loadVideo() starts loading.
        rootLayout.addView(downloadingVideoView);
        downloadingVideoView.loadVideo();
        if (showCamera) {
            downloadingVideoView.setAlpha(0f);
            downloadingVideoView.animate().alpha(1f).setDuration(200).start();
        }
    }

    public void addMessages(JSONArray messages) {
        this.mergeMessages(messages, false);
    }

    /**
     * Sends the typed text through sendMessage as a four-finger text (text mode 1).
     */
    public void sendCamraflageMessage() {
        camraflageText = true;
        sendMessage(messageInput.getText().toString());
        camraflageText = false;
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
                ApiClient.request(method, params, (new PublicKeysCallback(MessageActivity.this.getActivity(), msg)));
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
                    ColorUtils.setAlphaComponent(barColor, 1);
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
                    loadedAll = true;
                    messageAdapter.notifyItemChanged(0);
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
            messageAdapter.prependItems(newItems);
        } else if (messageAdapter == null) {
            if (newItems.size() > 0) {
                lastVisible = newItems.get(0).messageId;
            }
            messageAdapter = new MessageAdapter(this, newItems);
            messageList.setAdapter(messageAdapter);
            messageAdapter.setActivity(this);
        } else {
            try {
                messageAdapter.addItems(newItems);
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
                confirmDeleteConversation();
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
                    confirmDestructConversation();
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
                long firstViewTimestamp = stat.getLong("first");
                long lastViewed = stat.has("last") ? stat.getLong("last") : 0;
                JSONArray viewStats = stat.has("viewStats") ? stat.getJSONArray("viewStats") : null;
                final ChatMessage message = messageAdapter.getItemById(messageId);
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
                        if (downloadingVideoView != null) {
                            downloadingVideoView.refreshPlaysLeft();
                        }
                        if (videoPlayerView != null) {
                            videoPlayerView.refreshPlaysLeft();
                        }
                    }
                }
                // This method can run off the UI thread, so the view refresh is posted to it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        message.refreshDisplay();
                    }
                });
            }
            catch (Exception ex) {
            }
        }
    }

    @SuppressLint("RestrictedApi")
    public void refreshMenuItems(final boolean muted) {
        // The mute menu item is re-set only while activeMenu.isShowing() is true. The popup's mute row is
        // refreshed only once the popup has been built.
        isMuted = muted;
        if (activeMenu != null && activeMenu.isShowing()) {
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
        this.deleteMessage(messageId, true);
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
                resizeComposeField();
            }
        });
    }
    private Button actionButton;
    private View mainView;
    private RelativeLayout toolbarLayout;
    private RelativeLayout previewLayout;
    private MessageAdapter messageAdapter;
    private Timer updateTimer;
    private BroadcastReceiver messageReceiver;
    private RelativeLayout playerOverlay;
    private JSONArray messageQueue = new JSONArray();
    private JSONArray messageKeys = new JSONArray();
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    private boolean isMuted = false;
    private boolean isVideoBlurred = false;
    private int numViews = 0;
    private int numTime = 0;
    private int expireMode = 0;
    private int lockMode = 0;
    private boolean hasSavedSecret = false;
    private boolean isConnected = false;
    private float overlayAlpha = 0.0f;
    private ChatMessage activeMediaMessage = null;
    private int pendingMessageId = 0;
    private SimpleExoPlayer exoPlayer = null;
    private UncoverView coverView = null;

    /**
     * This path always plays the removal sound.
     */
    public void deleteMessage(int messageId, boolean notifyServer) {
        removeMessage(messageId, notifyServer, true);
    }

    public void closeUncoverView() {
        if (this.uncoverView != null) {
            // Read the id now, because selectedMessage is cleared further down, before the dismiss
            // callback runs.
            int idd = (this.selectedMessage != null) ? this.selectedMessage.messageId : 0;
            this.uncoverView.closeWithListener(new UncoverView.UncoverListener() {
                @Override
                public void onFinished() {
                    uncoverView.releaseHiddenImage();
                    ((ViewGroup) uncoverView.getParent()).removeView(uncoverView);
                    uncoverView = null;
                    clearPreviewState();

                    // A message that has used up its views is removed locally only, with no server
                    // call and no sound.
                    try {
                        if (idd > 0) {
                            ChatMessage cm = messageAdapter.getItemById((int) idd);
                            if (cm != null && cm.isOutOfViews()) {
                                removeMessage((int) idd, false, false);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }

        if (this.selectedMessage != null) {
            cancelUpdates(this.selectedMessage.messageId);
            this.selectedMessage = null;
        }

        // Posted so the scroll is applied after the list has laid out again.
        this.messageList.post(new Runnable() {
            public void run() {
                messageList.scrollBy(0, MessageActivity.this.scrollOffset);
            }
        });
    }

    public void loadPreviewImage() {
        // Cleared first, so the preview stays blank if anything below throws. Such an exception
        // also skips showUncoverView.
        this.previewImage.setImageBitmap(null);
        float maxHeightDp = 338;
        try {
            int maxHeight = (int) BridaNor.dpToPx(maxHeightDp);
            float overlayWidth = (int) BridaNor.dpToPx((int) BridaNor.getScreenWidthDp() - 80);
            float overlayHeight = maxHeight;
            // Fit the image inside the box while keeping its aspect. On a 360dp screen the box is
            // 280 x 338dp (aspect about 0.83). A 1000x500 image (aspect 2) becomes 280 x 140dp,
            // and a 500x1000 image (aspect 0.5) becomes 169 x 338dp.
            float viewAspect = overlayWidth / overlayHeight;
            Object srcFile = this.hasHiddenImage && this.editedMedia != null ? this.editedMedia : this.cover;
            int[] imgSize = this.getImageSize(srcFile);
            // A 0x0 size makes the aspect NaN, which the minimum-height fallback below catches.
            float imgAspect = (float) imgSize[0] / imgSize[1];
            float imgWidth = imgSize[0];
            float imgHeight = imgSize[1];
            if (viewAspect > imgAspect) {
                overlayWidth = imgWidth * overlayHeight / imgHeight;
            } else {
                overlayHeight = imgHeight * overlayWidth / imgWidth;
            }

            // Fall back to the minimum height for invalid or very flat images
            float previewHeight = Double.isNaN(overlayHeight) || overlayHeight < BridaNor.dpToPx(89) ? BridaNor.dpToPx(89) : overlayHeight;

            ViewGroup.LayoutParams layoutParams = this.previewImage.getLayoutParams();
            int heightPx = (int) previewHeight;
            layoutParams.height = heightPx;
            layoutParams = this.previewImage.getLayoutParams();
            // The width is kept as computed even when the height is raised to the minimum.
            int widthPx = (int) overlayWidth;
            layoutParams.width = widthPx;
            // The messageUserCamraflagePreview container is kept 12dp taller than the image.
            this.findViewById(R.id.messageUserCamraflagePreview).getLayoutParams().height = (int) BridaNor.dpToPx(12) + heightPx;
            srcFile = this.cover;
            if (this.hasHiddenImage && this.editedMedia != null) {
                srcFile = this.editedMedia;
            }

            if (srcFile instanceof Uri) {
                Uri uri = (Uri) srcFile;
                BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
                ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(uri).override(widthPx, heightPx)).centerCrop()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final com.bumptech.glide.load.DataSource dataSource, final boolean isFirstResource) {
                        // positionCover runs 10 ms after the image is ready, so the view has its
                        // new size. Returning false leaves Glide to show the image as usual.
                        MessageActivity.this.previewImage.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        MessageActivity.this.positionCover();
                                    }
                                }, 10L);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(final GlideException glideException, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                        return false;
                    }
                }).apply((isVideo && isVideoBlurred) ? (RequestOptions) requestOptions.transform(new BlurTransformation(50, 2)) : requestOptions).into(this.previewImage);
            } else {
                File file = (File) srcFile;
                BaseRequestOptions<RequestOptions> requestOptions = new RequestOptions();
                ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(file).signature(new ObjectKey(String.valueOf(file.lastModified()))))
                        .override(widthPx, heightPx)).centerCrop()).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(final Drawable resource, final Object model, final Target<Drawable> target, final com.bumptech.glide.load.DataSource dataSource, final boolean isFirstResource) {
                        MessageActivity.this.previewImage.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        MessageActivity.this.positionCover();
                                    }
                                }, 10L);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(final GlideException glideException, final Object model, final Target<Drawable> target, final boolean isFirstResource) {
                        return false;
                    }
                }).apply((isVideo && isVideoBlurred) ? (RequestOptions) requestOptions.transform(new BlurTransformation(50, 2)) : requestOptions).into(this.previewImage);
            }

            if (isVideo) {
                // Play the video while the preview is held down
                previewImage.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        // Masked action codes: 0 is down, 1 up, 3 cancel. Returning true keeps the
                        // up and cancel events coming to this listener.
                        switch (motionEvent.getAction() & 255) {
                            case 0:
                                playerOverlay.setVisibility(View.VISIBLE);

                                // The player is built on the first press. Later presses rewind and
                                // replay the existing one.
                                if (exoPlayer == null) {
                                    preparePlayer(true);
                                } else {
                                    try {
                                        exoPlayer.seekTo(0L);
                                        exoPlayer.setPlayWhenReady(true);
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            case 1:
                            case 3:
                                if (playerOverlay != null) {
                                    playerOverlay.setVisibility(View.GONE);
                                }

                                // Pausing and rewinding on release makes every hold start from the
                                // beginning.
                                if (exoPlayer != null) {
                                    try {
                                        exoPlayer.setPlayWhenReady(false);
                                        exoPlayer.seekTo(0L);
                                    } catch (Exception e) {
                                    }
                                }
                        }

                        return true;
                    }
                });
            } else {
                previewImage.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        switch (motionEvent.getAction() & 255) {
                            case 0:
                                // The cover view shows only while the finger is down.
                                coverView.show();
                                break;
                            case 3:
                            case 1:
                                coverView.close();
                        }

                        return true;
                    }
                });
            }

            showUncoverView();
        } catch (Exception e) {
        }
    }

    public void removeMessage(final int localId, final boolean serverDelete, final boolean playSound) {
        // If the removed message is the one opened with request code 764, that screen is closed
        // and the selection dropped.
        if (localId == this.pendingMessageId) {
            this.finishActivity(764);
            this.pendingMessageId = 0;
            this.selectedMessage = null;
        }

        ChatMessage cm = this.messageAdapter.getItemById(localId);
        // A video's download and countdown are stopped before the item leaves the adapter.
        if (cm != null && cm.isVideo) {
            this.cancelDownload(localId);
            cm.stopCountdown();
        }

        if (serverDelete && cm != null) {
            // A message of type 1 is hidden on the server instead of deleted.
            String param = cm.messageType == 1 ? "hideMessage" : "deleteMessage";
            Map params = new HashMap<>();
            params.put("messageId", "" + localId);
            // Sent with no callback. The local removal below happens whatever the server answers.
            ApiClient.request(param, params, null);
        }

        this.messageAdapter.removeItem(localId);
        // messageKeys is refreshed from the adapter so it matches the list after the removal.
        this.messageKeys = this.messageAdapter.getKeys();
        if (playSound) {
            BridaNor.playSound("disappear");
        }

        this.handleBackState();
    }

    public void animateComposeHide() {
        this.releaseMediaRecorder();
        final View previewView = this.findViewById(R.id.messageUserCamraflagePreview);
        final View composeView = this.findViewById(R.id.messageUserCompose);
        // Slide distance in px. For example, a 400px preview over a 120px compose bar moves 280px.
        final int dist = previewView.getHeight() - composeView.getHeight();
        Animation anim = new Animation() {
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                int val = (int) ((float) dist * interpolatedTime);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewView.getLayoutParams();
                // A negative bottom margin pushes the preview down by val.
                layoutParams.bottomMargin = -val;
                previewView.requestLayout();
            }
        };
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation anonAnimation) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) previewView.getLayoutParams();
                // The margin is reset before hiding, so the preview is back in place when next
                // shown.
                layoutParams.bottomMargin = 0;
                previewView.requestLayout();
                resizeComposeField();
                previewView.setVisibility(View.GONE);
                composeView.setAlpha(0.0F);
                composeView.setVisibility(View.VISIBLE);
                // The compose view fades in over a further 250 ms, so the whole change takes 500
                // ms.
                anonAnimation = new Animation() {
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        composeView.setAlpha(interpolatedTime);
                        composeView.requestLayout();
                    }
                };
                anonAnimation.setDuration(250);
                composeView.startAnimation(anonAnimation);
            }

            public void onAnimationRepeat(Animation anonAnimation) {
            }

            public void onAnimationStart(Animation anonAnimation) {
            }
        });
        anim.setDuration(250);
        previewView.startAnimation(anim);
    }

    public void buildAndSendMessages(Object responseObj, Map<String, Object> extra) {
        String text = this.hiddenText;
        // One key serves every device in this send: the custom password when one is set, otherwise
        // a fresh 85-character random string.
        String pass = (this.hasCustomKey && this.aesPassword != null) ? this.aesPassword : CryptoUtils.randomString(85);
        // These are exact class checks, so subclasses fall through and any other response type is
        // ignored without feedback.
        if (responseObj.getClass() == JSONObject.class) {
            JSONObject errorResponse = (JSONObject) responseObj;
            if (errorResponse.has("error")) {
                try {
                    // Error 16 also shows the upgrade dialog. Any other error, or an object
                    // without "error", shows only the generic failure.
                    if (errorResponse.getInt("error") == 16) {
                        this.showSendError();
                        this.showSendComplete();
                        this.showUpgradeDialog();
                        return;
                    }
                } catch (Exception e) {
                }
            }

            this.showSendError();
            this.showSendComplete();
        } else if (responseObj.getClass() == JSONArray.class) {
            JSONArray contacts = (JSONArray) responseObj;

            JSONObject currentContact;
            int currentContactId;
            JSONArray deviceArray;
            JSONObject currentDevice;
            boolean usePadding;
            PublicKey publicKey;
            JSONObject encryptedJounrals;
            String key_;
            JSONArray encryptedList = new JSONArray();
            JSONArray devList = new JSONArray();
            JSONArray recipientList = new JSONArray();
            JSONObject jsonUser = new JSONObject();
            currentContactId = AccountManager.getUserId();
            int lastUid = 0;

            // Encrypt the text and its key separately for every device of every recipient
            for (int i = 0; i < contacts.length(); ++i) {
                // A malformed contact or device stops only the rest of that contact. Devices
                // already added stay in the lists.
                try {
                    currentContact = contacts.getJSONObject(i);
                    deviceArray = currentContact.getJSONArray("device");
                    // The sender's own entry still gets device copies but is left out of
                    // recipientIds. recipientId ends as the last other contact, or 0 if there is
                    // none.
                    if (currentContact.getInt("id") != currentContactId) {
                        lastUid = currentContact.getInt("id");
                        recipientList.put(currentContact.getInt("id"));
                    }

                    for (int k = 0; k < deviceArray.length(); ++k) {
                        currentDevice = deviceArray.getJSONObject(k);
                        publicKey = CryptoUtils.parsePublicKey(currentDevice.getString("pem"));
                        // A device whose PEM does not parse gets no copy and is not listed in
                        // deviceIds.
                        if (publicKey != null) {
                            encryptedJounrals = new JSONObject();
                            usePadding = false;
                            if (currentDevice.has("usePadding") && currentDevice.getInt("usePadding") == 1) {
                                usePadding = true;
                            }

                            // The text is encrypted again with the same key for each device. Null
                            // or empty text is sent as "".
                            if (text != null && text.length() > 0) {
                                encryptedJounrals.put("message", CryptoUtils.encryptString(text, pass));
                            } else {
                                encryptedJounrals.put("message", "");
                            }

                            // Only this wrapped key differs per device: it is encrypted to that
                            // device's public key, with or without padding as the device requests.
                            key_ = CryptoUtils.encryptWithPublicKey(pass, publicKey, usePadding);
                            encryptedJounrals.put("deviceId", currentDevice.getInt("id") + "");
                            encryptedJounrals.put("key", key_);
                            encryptedJounrals.put("padding", usePadding ? "1" : "0");
                            encryptedList.put(encryptedJounrals);
                            devList.put(currentDevice.getInt("id"));
                        }
                    }
                } catch (Exception e) {
                }
            }

            try {
                jsonUser.put("recipientId", "" + lastUid);
                jsonUser.put("recipientIds", recipientList);
                jsonUser.put("groupId", this.groupId + "");
                jsonUser.put("deviceIds", devList);
                jsonUser.put("message", encryptedList);
                // expireMode 0 limits by views and any other value limits by time. The unused
                // limit is sent as "0".
                jsonUser.put("views_allowed", this.expireMode == 0 ? this.numViews + "" : "0");
                jsonUser.put("time_allowed", this.expireMode != 0 ? this.numTime + "" : "0");
                jsonUser.put("uncover_mode", this.lockMode);
            } catch (Exception e) {
            }

            // Extra entries are written last, so they replace any field of the same name set
            // above.
            if (extra != null) {
                Iterator<Map.Entry<String, Object>> iterator = extra.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<String, Object> main = iterator.next();

                    try {
                        jsonUser.put(main.getKey().toString(), main.getValue());
                    } catch (Exception e) {
                    }
                }
            }

            this.uploadMessage(jsonUser, pass);
        }
    }

    public void startUpdates() {
        this.startUpdatesAtRate(1.0F);
    }

    public void closeUncoverOverlay() {
        this.closeUncoverView();
    }

    public void startUpdatesAtRate(final float rate) {
        this.restartUpdates(rate, false);
    }

    public void showBlockDialog(final boolean block) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        String msg = AppStorage.getStringRes(this, R.string.text_block);
        if (block) {
            builder.setTitle(AppStorage.getStringRes(this, R.string.text_block_user));
            builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_user_block_user)));
        } else {
            builder.setTitle(AppStorage.getStringRes(this, R.string.text_unblock_user));
            builder.setMessage(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_user_unblock_user)));
            msg = AppStorage.getStringRes(this, R.string.text_unblock);
        }

        Drawable cancel = ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.ic_block, null).mutate();
        // -1 is opaque white and -16777216 opaque black, so the icon contrasts with the theme.
        cancel.setTint(AppStorage.isDarkMode(this) ? -1 : -16777216);
        builder.setIcon(cancel);
        final DialogInterface.OnClickListener cancel1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setNegativeButton(AppStorage.getStringRes(this, R.string.text_Cancel), cancel1);
        DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                blockUser(!block);
            }
        };
        builder.setPositiveButton(msg, delete);
        builder.show();
    }

    /**
     * overlayAlpha holds the rate of the running timer, and a call with the same rate is ignored
     * unless forceRestart is set. The period is 1000 * rate ms, so 1.0 polls every second and 0.5
     * every 500 ms. A rate under 0.001 gives a zero period, which Timer rejects with an exception.
     */
    public void restartUpdates(final float rate, final boolean forceRestart) {
        if (this.updateTimer != null) {
            if (rate == this.overlayAlpha && !forceRestart) {
                return;
            }

            this.updateTimer.cancel();
        }

        TimerTask task = new TimerTask() {
            public void run() {
                MessageActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        MessageActivity.this.updateVisibleMessages();
                    }
                });
            }
        };
        // A cancelled Timer cannot be scheduled again, so each restart makes a new one. The task
        // runs on the timer's own thread and posts each update to the UI thread.
        this.updateTimer = new Timer();
        this.updateTimer.scheduleAtFixedRate(task, 0L, (long) (1000.0F * rate));
        this.overlayAlpha = rate;
    }

    private void clearPreviewState() {
    }

    public MessageActivity getActivity() {
        return this;
    }

    public void onEmptyCallback() {
    }

    /**
     * Tracks one message's video download and reports its progress.
     */
    public class DownloadTask {
        public ChatMessage message;
        public OkHttpClient httpClient;
        public Request request;
        public Thread thread = null;
        public float progress = 0.0F;
        private int messageId = 0;
        public boolean broadcastEnabled = true;

        public DownloadTask(final int mid) {
            this.messageId = mid;
        }

        public void cancelDownloads() {
            this.httpClient.dispatcher().executorService();

            // Both lists from the client's dispatcher are scanned, and only entries labelled
            // "VideoViewDownload" are cancelled.
            for (Call current : this.httpClient.dispatcher().queuedCalls()) {
                if (current.request().tag().equals("VideoViewDownload")) {
                    current.cancel();
                }
            }

            for (Call current : this.httpClient.dispatcher().runningCalls()) {
                if (current.request().tag().equals("VideoViewDownload")) {
                    current.cancel();
                }
            }
        }

        public void onProgress(final float p) {
            this.progress = p;
            if (this.broadcastEnabled) {
                // Listeners register for "video.progress." plus the message id, for example
                // "video.progress.42".
                Intent intent = new Intent("video.progress." + this.messageId);
                intent.putExtra("progress", this.progress);
                LocalBroadcastManager.getInstance(MessageActivity.this.getBaseContext()).sendBroadcast(intent);
            }

            // The UI update is posted to the main thread, so this method can be called from any
            // thread. It runs even when broadcasting is off.
            MessageActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    if (DownloadTask.this.message != null) {
                        DownloadTask.this.message.setProgressWeight(p);
                    }

                    MessageActivity.this.updateUploadProgress(DownloadTask.this.messageId, p);
                }
            });
        }

        @Override
        public String toString() {
            return "PreloadVideoStatus : (mid: " + this.messageId + ";thread: " + this.thread + "; progress: " + this.progress + ")";
        }
    }

    /**
     * Holds weak references so a slow lookup does not keep the activity or view alive. Nothing
     * runs once either of them is gone.
     */
    private static class ContactLookupCallback implements ApiClient.ApiCallback {
        private WeakReference<MessageActivity> activityRef;
        private WeakReference<DatContactsCompletionView> viewRef;
        private WeakReference<DatContact> contactRef;

        @Override
        public void onSuccess(Object result) {
            final MessageActivity activity = this.activityRef.get();
            final DatContactsCompletionView view = this.viewRef.get();
            if (activity != null && view != null) {
                final DatContact contact = this.contactRef.get();
                // The field is enabled again here on success and in onError on failure.
                view.setEnabled(true);
                if (contact != null) {
                    view.removeObject(contact);
                }

                try {
                    JSONObject jsonObject = (JSONObject) result;
                    if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                        JSONObject o = jsonObject.getJSONObject("details");
                        DatContact c = new DatContact(o);
                        view.addObject(c);
                        activity.onContactSelected(c);
                    } else {
                        // The failure styling is posted to the view's thread.
                        view.post(new Runnable() {
                            public void run() {
                                activity.contactNotFound = true;
                                if (contact != null) view.setCompletionText(contact.getUsername());
                                view.setTextColor(Color.RED);
                                view.requestFocus();
                                activity.hideKeyboard();
                                activity.showInvalidUserError();
                                view.dismissDropDown();
                                view.performBestGuess(false);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onError(VolleyError errorType) {
            MultiAutoCompleteTextView mv = this.viewRef.get();
            if (mv != null) {
                mv.setEnabled(true);
            }
        }

        private ContactLookupCallback(MessageActivity activity, DatContactsCompletionView sender, DatContact contact) {
            this.activityRef = new WeakReference<>(activity);
            this.viewRef = new WeakReference<>(sender);
            this.contactRef = new WeakReference<>(contact);
        }
    }

    /**
     * A weak reference, so a late reply does not keep a closed activity alive.
     */
    private static class FriendsLoadCallback implements ApiClient.ApiCallback {
        private WeakReference<MessageActivity> activityRef;

        @Override
        public void onSuccess(Object result) {
            MessageActivity activity = this.activityRef.get();
            if (activity != null) {
                try {
                    JSONObject d = (JSONObject) result;
                    JSONArray friends = d.getJSONArray("friends");
                    JSONObject groups = d.getJSONObject("friendGroupId");
                    // The contact array and map are replaced wholesale, not merged.
                    activity.contacts = new DatContact[friends.length()];
                    activity.contactsById = new HashMap<>();

                    for (int i = 0; i < friends.length(); ++i) {
                        JSONObject json = friends.getJSONObject(i);
                        activity.contacts[i] = new DatContact(json);
                        // friendGroupId maps a uid, given as a string key, to its group id.
                        if (groups != null && groups.has("" + activity.contacts[i].getUid())) {
                            activity.contacts[i].setGroupId(groups.getInt("" + activity.contacts[i].getUid()));
                        }

                        activity.contactsById.put(activity.contacts[i].getUid(), activity.contacts[i]);
                    }

                    // Cached only after every entry has parsed.
                    CacheStore.saveCache("friends", d.toString());
                    activity.setupContactsAdapter();
                } catch (Exception e) {
                }
            }

        }

        @Override
        public void onError(VolleyError errorType) {
        }

        private FriendsLoadCallback(MessageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }
    private JSONArray userIds = new JSONArray();
    private RelativeLayout profileStrip;
    private boolean isGroup = false;
    /**
     * Token compared against "timeRelay" in GroupIdCallback replies. Only the reply whose value
     * equals this field switches the group.
     */
    private long relayTime = 0;

    private Object editedMedia = null;



    private static class GroupIdCallback implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;

        private GroupIdCallback(MessageActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            MessageActivity activity = activityRef.get();
            if (activity == null) return;
            // The check is on the exact class, so any other response type, including a JSONObject
            // subclass, is ignored without effect.
            if (responseObj.getClass() == JSONObject.class) {
                try {
                    JSONObject jsonObject = (JSONObject) responseObj;
                    if (jsonObject.getBoolean("result")) {
                        JSONObject details = jsonObject.getJSONObject("details");
                        // A missing "timeRelay" or "details" throws, and the catch below turns
                        // that into a silently ignored reply.
                        long relayTime = jsonObject.getLong("timeRelay");
                        // Only the reply to the latest request is applied
                        if (relayTime == activity.relayTime) {
                            activity.switchGroup(details.getInt("gid"));
                            activity.fetchMessages(false);
                            activity.updateState(false);
                        }
                    }
                } catch (Exception e) {}
            }
        }

        @Override
        public void onError(VolleyError error) {}
    }

    private static class AddFriendCallback implements ApiClient.ApiCallback
    {
        /**
         * The handler is only weakly held. If nothing else keeps it reachable, it can be collected
         * before the reply arrives and the result is lost.
         */
        private WeakReference<ResultCallback> handlerRef;

        private AddFriendCallback(ResultCallback handler)
        {
            this.handlerRef = new WeakReference<>(handler);
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            try {
                ResultCallback handler = handlerRef.get();
                if (handler == null) return;
                JSONObject jsonObject = (JSONObject) responseObj;
                handler.onResult(jsonObject);
            } catch (Exception e) {}
        }

        @Override
        public void onError(VolleyError error) {}
    }

    private interface ResultCallback
    {
        void onResult(JSONObject jsonObject);
    }

    private static class BlockUserCallback implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;

        private BlockUserCallback(MessageActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            try {
                MessageActivity activity = activityRef.get();
                JSONObject jsonObject = (JSONObject) responseObj;
                if (jsonObject.has("status") && activity != null) {
                    // -1 is passed for the friends value here, unlike CountsListener, which passes
                    // the count from the reply.
                    activity.applyMenuMode(jsonObject.getInt("status"), true);
                    activity.updateLayoutState(-1, 0);
                }
            } catch (Exception e) {}
        }

        @Override
        public void onError(VolleyError error) {}
    }

    private static class GroupInfoListener implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;
        private int groupIdAtCreation = 0;

        private GroupInfoListener(MessageActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
            // The group id is captured when the request is made so that a reply arriving after the
            // user switches conversation can be recognised and dropped.
            this.groupIdAtCreation = activity.groupId;
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            MessageActivity activity = activityRef.get();
            if (activity == null) return;
            // The reply belongs to a conversation that is no longer shown, so it is ignored.
            if (groupIdAtCreation != activity.groupId) return;
            if (responseObj.getClass() == JSONObject.class) {
                try {
                    JSONObject jsonObject = (JSONObject) responseObj;
                    // A server-supplied groupId is adopted only while no group is known (0). An id
                    // that is already set is never overwritten here.
                    if (activity.groupId == 0 && jsonObject.has("groupId")) {
                        activity.groupId = jsonObject.getInt("groupId");
                    }
                    activity.groupUserInfo = jsonObject.getJSONObject("usersInfo");
                    // More than one entry in usersInfo marks a group, with one member per key. For
                    // example, three keys give memberCount 3. userIds is filled from those keys
                    // only when it is null or empty, so an existing list is kept.
                    if (activity.groupUserInfo.length() > 1) {
                        activity.isGroup = true;
                        activity.memberCount = activity.groupUserInfo.length();
                        if (activity.userIds == null || activity.userIds.length() == 0) {
                            activity.userIds = activity.groupUserInfo.names();
                        }
                    }
                    activity.refreshState();
                    activity.updateProfileStrip();
                } catch (Exception e) {}
            }
        }

        @Override
        public void onError(VolleyError error) {}
    }

    private static class MessageViewedCallback implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;

        private MessageViewedCallback(MessageActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            MessageActivity activity = activityRef.get();
            if (activity == null) return;
            if (responseObj.getClass() == JSONObject.class) {
                try {
                    activity.updateViewStats(((JSONObject) responseObj).getJSONArray("views"));
                } catch (Exception e) {}
            }
        }

        @Override
        public void onError(VolleyError error) {}
    }

    private static class CountsListener implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;

        private CountsListener(MessageActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            MessageActivity activity = activityRef.get();
            if (activity == null) return;
            try {
                JSONObject jsonObject = (JSONObject) responseObj;
                // Absent fields default to 0, so a partial reply still updates the layout and
                // menu.
                int friends = jsonObject.has("friends") ? jsonObject.getInt("friends") : 0;
                int requests = jsonObject.has("request") ? jsonObject.getInt("request") : 0;
                int blockMode = jsonObject.has("block") ? jsonObject.getInt("block") : 0;
                activity.updateLayoutState(friends, requests);
                activity.applyMenuMode(blockMode, true);
            } catch (Exception e) {}
        }

        @Override
        public void onError(VolleyError error) {}
    }

    private static class MessagesListener implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;
        private int groupId;
        private boolean skipStateSave;
        private boolean loadMore = false;

        public MessagesListener(int groupId, MessageActivity activity, boolean skipStateSave)
        {
            this(groupId, activity, skipStateSave, false);
        }

        public MessagesListener(int groupId, MessageActivity activity, boolean skipStateSave, boolean loadMore)
        {
            this.activityRef = new WeakReference<>(activity);
            this.groupId = groupId;
            this.skipStateSave = skipStateSave;
            this.loadMore = loadMore;
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            MessageActivity activity = activityRef.get();
            if (activity == null) return;
            if (responseObj.getClass() == JSONObject.class) {
                try {
                    JSONObject jsonObject = (JSONObject) responseObj;
                    JSONArray messages = jsonObject.getJSONArray("messages");
                    // The conversation changed while the request was running: discard and refetch
                    if (groupId != activity.groupId) {
                        // The captured groupId differs from the current one. Both flags are
                        // cleared here, because the stale request may have been either kind, and a
                        // new fetch starts only when a positive group id is now set.
                        activity.hideUserProgress();
                        if (activity.groupId > 0) {
                            activity.fetchMessages(true);
                        }
                        activity.busy.set(false);
                        activity.isSending.set(false);
                        return;
                    }
                    activity.hideUserProgress();
                    // A load-more reply is merged, clears isSending and cancels the fetch timer. A
                    // normal reply replaces the list, clears busy and scrolls only when at least
                    // one message came back.
                    if (loadMore) {
                        activity.mergeMessages(messages, true);
                        activity.isSending.set(false);
                        activity.cancelLazyLoadTimer();
                    } else {
                        activity.addMessages(messages);
                        activity.busy.set(false);
                        if (messages.length() > 0) {
                            activity.scrollToLatest();
                        }
                    }
                    activity.updateViewStats(jsonObject.getJSONArray("views"));
                    activity.autoDownloadMedia(messages);
                    activity.onMutedChanged(jsonObject.getInt("isMuted"));
                    // With skipStateSave the users info and hasMore are left as they were, so a
                    // background refresh cannot reset paging state.
                    if (!skipStateSave) {
                        activity.applyUsersInfo(jsonObject, groupId);
                        activity.hasMore = ApiClient.toBoolean(jsonObject.get("moreMessages"));
                    }
                    // Friends, request and block default to 0 when absent. Note that block goes
                    // through updateMenuMode here, not applyMenuMode.
                    activity.updateLayoutState(
                        jsonObject.has("friends") ? jsonObject.getInt("friends") : 0,
                        jsonObject.has("request") ? jsonObject.getInt("request") : 0
                    );
                    activity.updateMenuMode(jsonObject.has("block") ? jsonObject.getInt("block") : 0);
                } catch (Exception e) {}
            }
        }

        @Override
        public void onError(VolleyError error)
        {
            MessageActivity activity = activityRef.get();
            if (activity == null) return;
            // This mirrors onSuccess: only the flag owned by this request's mode is released.
            if (loadMore) {
                activity.isSending.set(false);
            } else {
                activity.busy.set(false);
            }
            activity.hideUserProgress();
        }
    }

    private static class FetchCallback implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;
        private boolean enabled;

        private FetchCallback(MessageActivity activity, boolean enabled)
        {
            this.enabled = enabled;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            MessageActivity activity = activityRef.get();
            if (activity == null) return;
            // The flag is inverted when passed on: enabled calls fetchMessages(false) and disabled
            // calls fetchMessages(true).
            if (enabled) {
                activity.fetchMessages(false);
            } else {
                activity.fetchMessages(true);
            }
        }

        @Override
        public void onError(VolleyError error) {}
    }

    private static class RefreshTask extends TimerTask
    {
        private boolean forceReload;
        private WeakReference<MessageActivity> activityRef;

        @Override
        public void run()
        {
            MessageActivity activity;
            // An uncaught exception in a TimerTask ends the java.util.Timer thread and cancels all
            // its later tasks. Catching here keeps the schedule running.
            try {
                activity = activityRef.get();
                if (activity == null) return;
                if (forceReload) {
                    activity.loadMessagesLazy();
                } else {
                    activity.fetchMessages(true);
                }
            } catch (Exception e) {}
        }

        private RefreshTask(MessageActivity activity, boolean forceReload)
        {
            this.activityRef = new WeakReference<>(activity);
            this.forceReload = forceReload;
        }
    }

    private static class SaveImageThread extends Thread
    {
        private int messageId;
        private WeakReference<ChatMessage> messageRef;
        private WeakReference<MessageActivity> activityRef;

        public SaveImageThread(int messageId, ChatMessage message, MessageActivity activity)
        {
            this.messageId = messageId;
            this.messageRef = new WeakReference<>(message);
            this.activityRef = new WeakReference<>(activity);
            setName("SaveCamraflageThread:" + messageId);
        }

        @Override
        public void run()
        {
            try {
                MessageActivity activity = activityRef.get();
                ChatMessage message = messageRef.get();
                if (activity == null || message == null) return;

                File gcDir = new File(activity.getFilesDir() + "/message-" + activity.getGroupId());
                File hiddenFile = new File(gcDir, message.messageId + "-c.jpg");
                File visibleFile = new File(gcDir, getMediaFileName(message.messageId));

                // Download whichever of the two images is not cached yet
                Thread hiddenThread = null;
                // An empty file counts as not cached and is downloaded again.
                if (!hiddenFile.exists() || hiddenFile.length() == 0) {
                    hiddenThread = activity.createHiddenDownloadThread(message.messageId, hiddenFile, message.getDecryptionKey());
                    hiddenThread.start();
                }

                Thread visibleThread = null;
                // The visible image is fetched only for hidden photos.
                if (message.isHiddenPhoto && (!visibleFile.exists() || visibleFile.length() == 0)) {
                    visibleThread = activity.startCamraflageThread(message.messageId);
                }

                // Both downloads must finish before the files are sent. A null thread means that
                // file was already on disk.
                if (hiddenThread != null) hiddenThread.join();
                if (visibleThread != null) visibleThread.join();

                JSONObject params = new JSONObject();
                params.put("userMessage", message.getPlainText());
                params.put("hasGenericPassword", false);
                params.put("aesPassword", message.getDecryptionKey());
                activity.uploadImage(params, 1, hiddenFile, visibleFile);
                // Toast must be shown on the main thread. The activity is read again there because
                // it may have been collected meanwhile.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        MessageActivity activity = activityRef.get();
                        if (activity != null) {
                            Toast.makeText(activity, AppStorage.getStringRes(activity, R.string.success_image_saved), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {}
        }
    }

    private static class SaveVideoThread extends Thread
    {
        WeakReference<MessageActivity> activityRef;
        WeakReference<ChatMessage> messageRef;

        public SaveVideoThread(ChatMessage message, MessageActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
            this.messageRef = new WeakReference<>(message);
            setName("SaveSentVideoThread");
        }

        @Override
        public void run()
        {
            ChatMessage message = messageRef.get();
            MessageActivity activity = activityRef.get();
            if (message == null || activity == null) return;

            File mediaDir = activity.ensureMessageDirectory(true);
            File encryptedFile = new File(mediaDir, buildFileName(message.messageId, false));
            // With no encrypted copy, or an empty one, there is nothing to decrypt, and the method
            // returns without a toast.
            if (!encryptedFile.exists() || encryptedFile.length() <= 0) return;

            try {
                // The native path decrypts file to file and then asks the media scanner to index
                // the result so it appears in galleries. The fallback path holds the whole
                // encrypted and decrypted video in memory.
                if (CryptoUtils.loadNativeLibrary()) {
                    RNCryptorNative cryptor = new RNCryptorNative();
                    File saveFile = activity.createMediaFile(true, false);
                    cryptor.decryptFileNoBase64(encryptedFile.getAbsolutePath(), message.getDecryptionKey(), saveFile.getAbsolutePath());
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(saveFile)));
                } else {
                    byte[] encrypted = ApiClient.readBytes(new FileInputStream(encryptedFile));
                    byte[] decrypted = new AES256JNCryptor().decryptData(encrypted, message.getDecryptionKey().toCharArray());
                    activity.saveMedia(decrypted, true);
                }

                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        MessageActivity activity = activityRef.get();
                        if (activity != null) {
                            Toast.makeText(activity, AppStorage.getStringRes(activity, R.string.success_video_saved), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {}
        }
    }

    private static class VisibleImageDownloadThread extends Thread
    {
        private int messageId;
        WeakReference<MessageActivity> activityRef;

        public VisibleImageDownloadThread(String name, int messageId, MessageActivity activity)
        {
            setName(name);
            this.messageId = messageId;
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run()
        {
            try {
                String url = ChatMessage.buildCamouflageUrl(messageId);
                Map<String, Object> headers = ApiClient.buildHeaders(null);
                String jsonHeader = "";
                try {
                    jsonHeader = new JSONObject(headers).toString();
                } catch (Exception e) {}

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("BridaNor-Header", jsonHeader)
                        .addHeader("User-Agent", "bridanor-android")
                        .tag("CamraflageHiddenDownload")
                        .build();
                Response response = BridaNor.getPrimaryClient()
                        .newCall(request)
                        .execute();
                // An unsuccessful response writes nothing.
                if (!response.isSuccessful()) return;

                InputStream inputStream = response.body().byteStream();
                String visibleName = getMediaFileName(messageId);
                MessageActivity activity = activityRef.get();
                if (activity != null) {
                    // "BridaNor-Cache: 0" stores the image under the high-definition name
                    String priority = response.header("BridaNor-Cache", "1");
                    if (priority.equals("0")) {
                        activity.writeStreamToFile(getHighDefFileName(messageId), inputStream);
                    } else {
                        activity.writeStreamToFile(visibleName, inputStream);
                    }
                }
                inputStream.close();
            } catch (Exception e) {}
        }
    }

    private static class HiddenImageDownloadThread extends Thread
    {
        WeakReference<File> fileRef;
        public int messageId = 0;
        public String password;

        public HiddenImageDownloadThread(int messageId, String password, File targetFile)
        {
            this.messageId = messageId;
            this.password = password;
            this.fileRef = new WeakReference<>(targetFile);
            setName("CamraflageThread:" + messageId);
        }

        @Override
        public void run()
        {
            try {
                String url = MessageAdapter.cameraUrl(messageId);
                Map<String, Object> headers = ApiClient.buildHeaders(null);
                String jsonHeader = "";
                try {
                    jsonHeader = new JSONObject(headers).toString();
                } catch (Exception e) {}

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("BridaNor-Header", jsonHeader)
                        .addHeader("User-Agent", "bridanor-android")
                        .build();
                InputStream inputStream = BridaNor.getPrimaryClient()
                        .newCall(request)
                        .execute()
                        .body().byteStream();
                // If the target File has been collected by the time the body arrives, the download
                // is discarded.
                File targetFile = fileRef.get();
                if (targetFile == null) return;

                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                // The whole response is buffered in memory in 16 KiB reads before decryption,
                // because both decrypt paths take a complete byte array.
                byte[] buffer = new byte[16384];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                outputStream.flush();
                byte[] encrypted = outputStream.toByteArray();

                // Decrypt natively when the library is available, otherwise in Java
                byte[] decrypted;
                if (CryptoUtils.loadNativeLibrary()) {
                    RNCryptorNative cryptor = new RNCryptorNative();
                    decrypted = cryptor.decrypt(encrypted, password);
                } else {
                    AES256JNCryptor cryptor = new AES256JNCryptor();
                    decrypted = cryptor.decryptData(encrypted, password.toCharArray());
                }
                // The old file is removed and recreated so no bytes from a previous, longer
                // content remain after writing.
                targetFile.delete();
                targetFile.createNewFile();
                FileOutputStream out = new FileOutputStream(targetFile);
                out.write(decrypted);
                out.close();
            } catch (Exception e) {}
        }
    }

    private static class VideoPreloadThread extends Thread
    {
        private int messageId;
        private boolean directLoad;
        WeakReference<DownloadTask> downloadRef;
        WeakReference<MessageActivity> activityRef;

        public VideoPreloadThread(int messageId, DownloadTask task, boolean directLoad, MessageActivity activity)
        {
            this.messageId = messageId;
            this.directLoad = directLoad;
            this.downloadRef = new WeakReference<>(task);
            this.activityRef = new WeakReference<>(activity);
            setName("VideoPreloadThread:" + messageId);
        }

        @Override
        public void run()
        {
            try {
                String url = ChatMessage.buildVideoThumbnailUrl(messageId);
                Map<String, Object> headers = ApiClient.buildHeaders(null);
                String jsonHeader = "";
                try {
                    jsonHeader = new JSONObject(headers).toString();
                } catch (Exception e) {}

                OkHttpClient dm = ApiClient.createClient(new ApiClient.ProgressListener()
                {
                    @Override
                    public void onProgress(long bytesRead, long contentLen, boolean done)
                    {
                        DownloadTask task = downloadRef.get();
                        if (task != null) {
                            // Float division gives the completed fraction. For example, 512 of
                            // 2048 bytes gives 0.25. A contentLen of 0 yields Infinity, or NaN
                            // when bytesRead is also 0.
                            task.onProgress((float) bytesRead / contentLen);
                        }
                    }
                });

                DownloadTask task = downloadRef.get();
                if (task == null) return;
                // The client and request are stored on the task before the call starts.
                task.httpClient = dm;
                task.request = new Request.Builder()
                        .url(url)
                        .addHeader("BridaNor-Header", jsonHeader)
                        .addHeader("User-Agent", "bridanor-android")
                        .tag("VideoViewDownload")
                        .build();

                Call call = dm.newCall(task.request);
                MessageActivity activity = activityRef.get();
                if (activity == null) return;
                // Either download synchronously on this thread or enqueue it
                if (directLoad) {
                    activity.saveDownloadedMedia(call.execute(), messageId, task);
                } else {
                    // By the time the enqueued call completes, the activity or task may be gone,
                    // so both are read again. A failed call is ignored.
                    call.enqueue(new Callback()
                    {
                        @Override
                        public void onResponse(Call call, Response response)
                        {
                            MessageActivity activity = activityRef.get();
                            DownloadTask task = downloadRef.get();
                            if (activity != null && task != null) {
                                activity.saveDownloadedMedia(response, messageId, task);
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {}
                    });
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Read once when the class loads. It decides whether videos are encrypted block-wise.
     */
    static boolean debugEnabled = CryptoUtils.isSendMessagesEnabled();
    private String contactName;
    private String contactUsername;
    private boolean hasHiddenImage = false;
    private Object cover = null;
    private boolean hiddenPartInFile = false;
    /**
     * Encrypted cover from the last upload. Together with mediaWidth and mediaHeight, it enables
     * the resend path.
     */
    private byte[] coverPartBytes = null;
    private boolean coverPartInFile = false;
    private File coverPartFile = null;
    private VideoDetails videoInfo = null;
    private boolean hasCustomKey = false;

    private static class EncryptForDeviceThread extends Thread {

        private int deviceIndex;
        private int senderId;
        private String cryptoKey;
        private WeakReference<JSONArray> recipientsJson;
        private WeakReference<JSONArray> deviceIdsOut;
        private WeakReference<int[]> firstRecipientId;
        private WeakReference<JSONArray> recipientIdsOut;
        private WeakReference<JSONArray> messagesOut;

        /**
         * PublicKeysCallback passes the message text as the key argument. Each instance handles
         * only the recipient at deviceIndex, and it appends into arrays that all sibling threads
         * share.
         */
        public EncryptForDeviceThread(int index, int sender, String key, JSONArray recipients, JSONArray recipientIds, JSONArray messages, JSONArray deviceIds, int[] firstId) {
            deviceIndex = index;
            senderId = sender;
            cryptoKey = key;
            recipientsJson = new WeakReference<>(recipients);
            recipientIdsOut = new WeakReference<>(recipientIds);
            messagesOut = new WeakReference<>(messages);
            deviceIdsOut = new WeakReference<>(deviceIds);
            firstRecipientId = new WeakReference<>(firstId);
        }

        @Override
        public void run() {
            try {
                JSONArray recipients = recipientsJson.get();
                JSONArray recipientIds = recipientIdsOut.get();
                JSONArray deviceIds = deviceIdsOut.get();
                JSONArray messages = messagesOut.get();

                // These arrays are held weakly; if the caller's arrays are gone there is nothing
                // to fill, so the thread stops.
                if (recipients == null || recipientIds == null)
                    return;

                int[] firstId = firstRecipientId.get();
                JSONObject recipient = recipients.getJSONObject(deviceIndex);
                JSONArray devices = recipient.getJSONArray("device");

                // Track recipient IDs (excluding self)
                if (recipient.getInt("id") != senderId) {
                    // All threads write this one shared slot without a lock, and the sender's own
                    // entry never writes it. It stays 0 when every recipient is the sender.
                    firstId[0] = recipient.getInt("id");
                    // The output arrays are shared between threads, so every put holds that
                    // array's own lock.
                    synchronized (recipientIds) {
                        recipientIds.put(recipient.getInt("id"));
                    }
                }

                // Encrypt the message with a random key, then that key for each device
                String randomKey = CryptoUtils.randomString(85);
                // One random 85-character key encrypts the text once per recipient. Every device
                // of that recipient gets the same ciphertext; only the RSA-wrapped key differs.
                String encryptedMessage = CryptoUtils.encryptString(cryptoKey, randomKey);

                for (int i = 0; i < devices.length(); i++) {
                    JSONObject deviceInfo = devices.getJSONObject(i);
                    PublicKey publicKey = CryptoUtils.parsePublicKey(deviceInfo.getString("pem"));
                    // A device whose PEM does not parse gets no entry in either messages or
                    // deviceIds.
                    if (publicKey == null) continue;

                    // Padding is used only when the field exists and equals 1. The choice is sent
                    // as "1" or "0" next to the wrapped key.
                    boolean usePadding = deviceInfo.has("usePadding") && deviceInfo.getInt("usePadding") == 1;
                    String encryptedKey = CryptoUtils.encryptWithPublicKey(randomKey, publicKey, usePadding);

                    JSONObject messageData = new JSONObject();
                    messageData.put("deviceId", "" + deviceInfo.getInt("id"));
                    messageData.put("message", encryptedMessage);
                    messageData.put("key", encryptedKey);
                    messageData.put("padding", usePadding ? "1" : "0");

                    synchronized (messages) {
                        messages.put(messageData);
                    }

                    synchronized (deviceIds) {
                        deviceIds.put(deviceInfo.getInt("id"));
                    }
                }
            } catch (Exception e) {
                // Encryption failed, skip the remaining devices of this recipient
            }
        }
    }

    private static class UploadFilesThread extends Thread {

        WeakReference<JSONObject> objectRef;
        WeakReference<MessageActivity> activityRef;
        private String cryptoKey;

        public UploadFilesThread(JSONObject payload, String key, MessageActivity activity) {
            objectRef = new WeakReference<>(payload);
            cryptoKey = key;
            activityRef = new WeakReference<>(activity);
            setName("UploadFilesThread");
        }

        @Override
        public void run() {
            try {
                MessageActivity activity = activityRef.get();
                if (activity == null)
                    return;

                Activity context = activity.resolveHostActivity();
                JSONObject payload = objectRef.get();
                if (payload == null)
                    return;

                // Media already encrypted: send it again with the stored size
                if (activity.hasCustomKey && activity.aesPassword != null && activity.coverPartBytes != null && !activity.mediaWidth.isEmpty() && !activity.mediaHeight.isEmpty()) {
                    payload.put("cWidth", activity.mediaWidth);
                    payload.put("cHeight", activity.mediaHeight);
                    activity.sendMessageWithMedia(payload);
                    return;
                }

                boolean isGif = false;
                InputStream imageStream;

                if (activity.cover instanceof Uri) {
                    Uri imageUri = (Uri) activity.cover;
                    imageStream = new BufferedInputStream(context.getContentResolver().openInputStream(imageUri));
                    String mimeType = context.getContentResolver().getType(imageUri);
                    // getType can return null, which throws here and ends in the outer catch as a
                    // send error.
                    isGif = mimeType.equalsIgnoreCase("image/gif");
                } else {
                    imageStream = new BufferedInputStream(new FileInputStream((File) activity.cover));
                }

                // Check if it's a GIF
                imageStream.mark(imageStream.available());
                if (!isGif) {
                    isGif = AppStorage.isGifStream(imageStream);
                    try {
                        imageStream.reset();
                    } catch (Exception resetEx) {
                    }
                }

                byte[] encryptedCover;
                boolean useFile = false;
                boolean success;

                // Fixed names in the app files directory, so each upload overwrites the previous
                // temp files.
                File tempFile1 = new File(activity.getFilesDir(), "c-u.jpg");
                File tempFile2 = new File(activity.getFilesDir(), "c-e.jpg");

                // Still images are re-encoded, GIFs are encrypted as they are
                if (!isGif) {
                    Bitmap image = activity.loadBitmap(activity.cover);
                    payload.put("cWidth", "" + image.getWidth());
                    payload.put("cHeight", "" + image.getHeight());

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    int quality = 85;

                    if (image.hasAlpha()) {
                        format = Bitmap.CompressFormat.PNG;
                        quality = 100;
                    }

                    try {
                        // With the native library, the bitmap is written to c-u.jpg and encrypted
                        // file-to-file into c-e.jpg. success records that the result lives in
                        // c-e.jpg.
                        if (CryptoUtils.loadNativeLibrary()) {
                            tempFile1.createNewFile();
                            FileOutputStream fileOut = new FileOutputStream(tempFile1);
                            image.compress(format, quality, fileOut);
                            fileOut.close();
                            tempFile2.createNewFile();
                            encryptedCover = new RNCryptorNative().encryptFileNoBase64(tempFile1.toString(), cryptoKey, tempFile2.toString());
                            success = true;
                        } else {
                            // Without the native library, the image is encrypted in memory with
                            // JNCryptor, and success stays false, so no cover file is recorded.
                            image.compress(format, quality, outputStream);
                            byte[] imageData = outputStream.toByteArray();
                            outputStream.close();
                            encryptedCover = new AES256JNCryptor().encryptData(imageData, cryptoKey.toCharArray());
                            success = false;
                        }
                    } catch (Exception e) {
                        // A failure while encoding or encrypting leaves the cover null and
                        // continues with the HD part instead of aborting.
                        encryptedCover = null;
                        success = false;
                    }

                    image.recycle();
                } else {
                    // Reading the size consumes part of the stream, so the stream is rewound
                    // before its bytes are encrypted.
                    int[] dimensions = activity.getImageSize(imageStream);
                    payload.put("cWidth", "" + dimensions[0]);
                    payload.put("cHeight", "" + dimensions[1]);

                    try {
                        imageStream.reset();
                    } catch (Exception resetEx) {
                    }

                    if (CryptoUtils.loadNativeLibrary()) {
                        // A Uri has no path for the file-based encryptor, so its bytes are first
                        // copied to c-u.jpg. A File cover is encrypted straight from its own path.
                        if (activity.cover instanceof Uri) {
                            byte[] imageData = ApiClient.readBytes(imageStream);
                            tempFile1.createNewFile();
                            FileOutputStream fileOut = new FileOutputStream(tempFile1);
                            fileOut.write(imageData);
                            fileOut.close();
                            encryptedCover = new RNCryptorNative().encryptFileNoBase64(tempFile1.toString(), cryptoKey, tempFile2.toString());
                        } else {
                            encryptedCover = new RNCryptorNative().encryptFileNoBase64(((File) activity.cover).toString(), cryptoKey, tempFile2.toString());
                        }
                        success = true;
                    } else {
                        byte[] imageData = ApiClient.readBytes(imageStream);
                        encryptedCover = new AES256JNCryptor().encryptData(imageData, cryptoKey.toCharArray());
                        success = false;
                    }
                }

                imageStream.close();

                boolean isVideo;
                File encryptedFile2;
                byte[] encryptedHd;
                VideoDetails videoDetails;

                // Process HD image or video
                if (activity.editedMedia != null && !activity.hasHiddenImage) {
                    isVideo = payload.has("isVideo") && payload.getBoolean("isVideo");

                    BufferedInputStream hdStream;
                    boolean isHdGif;

                    if (isVideo) {
                        // For videos the source file is taken from videoToSend, not from
                        // editedMedia.
                        hdStream = new BufferedInputStream(new FileInputStream((File) activity.videoToSend));
                        isHdGif = false;
                    } else if (activity.editedMedia instanceof Uri) {
                        Uri hdUri = (Uri) activity.editedMedia;
                        isHdGif = context.getContentResolver().getType(hdUri).equalsIgnoreCase("image/gif");
                        hdStream = new BufferedInputStream(context.getContentResolver().openInputStream(hdUri));
                    } else {
                        hdStream = new BufferedInputStream(new FileInputStream((File) activity.editedMedia));
                        isHdGif = false;
                    }

                    hdStream.mark(hdStream.available());
                    if (!isHdGif) {
                        isHdGif = AppStorage.isGifStream(hdStream);
                        try {
                            hdStream.reset();
                        } catch (Exception resetEx) {
                        }
                    }

                    if (!isHdGif) {
                        File hdTempFile1;
                        byte[] hdBytes;

                        if (!isVideo) {
                            ByteArrayOutputStream hdOutput = new ByteArrayOutputStream();
                            Bitmap hdImage = activity.loadBitmap(activity.editedMedia);

                            hdTempFile1 = new File(activity.getFilesDir(), "h-u.jpg");
                            encryptedFile2 = new File(activity.getFilesDir(), "h-e.jpg");

                            FileOutputStream hdFileOut = new FileOutputStream(hdTempFile1);
                            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                            int quality = 85;

                            if (hdImage.hasAlpha()) {
                                format = Bitmap.CompressFormat.PNG;
                                quality = 100;
                            }

                            if (CryptoUtils.loadNativeLibrary()) {
                                hdTempFile1.createNewFile();
                                hdImage.compress(format, quality, hdFileOut);
                                hdFileOut.close();
                                hdBytes = null;
                            } else {
                                hdImage.compress(format, quality, hdOutput);
                                hdBytes = hdOutput.toByteArray();
                                hdOutput.close();
                            }

                            hdImage.recycle();
                        } else {
                            hdBytes = null;
                            hdTempFile1 = null;
                            encryptedFile2 = null;
                        }

                        if (CryptoUtils.loadNativeLibrary()) {
                            if (!isVideo) {
                                encryptedFile2.createNewFile();
                                encryptedHd = new RNCryptorNative().encryptFileNoBase64(hdTempFile1.toString(), cryptoKey, encryptedFile2.toString());
                                videoDetails = null;
                                // useFile marks that the HD result lives in a file (h-e.jpg or the
                                // video file) rather than in memory. GIFs and in-memory images
                                // leave it false.
                                useFile = true;
                            } else if (isVideo && debugEnabled) {
                                // Encrypt the video in blocks and keep its moov details
                                int blockSize = CryptoUtils.videoBlockSize;
                                String password = cryptoKey;
                                videoDetails = new VideoDetails();
                                videoDetails.blockSize = blockSize;
                                videoDetails.videoSize = ((File) activity.videoToSend).length();

                                try {
                                    // If the moov data cannot be read, moovPosition and moovData
                                    // stay unset, and the video is still encrypted and sent.
                                    AppStorage.MoovInfo info = AppStorage.readMoovInfo((File) activity.videoToSend);
                                    videoDetails.moovPosition = info.moovPosition;
                                    videoDetails.moovData = new RNCryptorNative().encryptBytes(info.moovBytes, cryptoKey);
                                } catch (Exception e) {
                                }

                                encryptedHd = new RNCryptorNative().encryptFileWithBlock(((File) activity.videoToSend).getAbsolutePath(), password, blockSize, activity.getVideoFile().getAbsolutePath());
                                useFile = isVideo;
                            } else {
                                encryptedHd = new RNCryptorNative().encryptFileNoBase64(((File) activity.videoToSend).getAbsolutePath(), cryptoKey, activity.getVideoFile().getAbsolutePath());
                                useFile = isVideo;
                                videoDetails = null;
                            }
                        } else {
                            encryptedHd = new AES256JNCryptor().encryptData(hdBytes, cryptoKey.toCharArray());
                            useFile = isVideo;
                            videoDetails = null;
                        }
                    } else {
                        // Handle GIF
                        byte[] hdBytes = ApiClient.readBytes(hdStream);
                        // GIFs are never recompressed; the bytes as read from the stream are what
                        // gets encrypted.
                        encryptedHd = CryptoUtils.loadNativeLibrary() ? new RNCryptorNative().encryptBytesNoBase64(hdBytes, cryptoKey)
                                : new AES256JNCryptor().encryptData(hdBytes, cryptoKey.toCharArray());
                        videoDetails = null;
                        encryptedFile2 = null;
                        useFile = false;
                    }

                    hdStream.close();
                } else {
                    videoDetails = null;
                    encryptedHd = null;
                    encryptedFile2 = null;
                    isVideo = false;
                }

                // Update activity with encrypted data
                activity.coverPartBytes = encryptedCover;
                activity.hiddenPartBytes = encryptedHd;
                activity.coverPartInFile = success;
                activity.coverPartFile = success ? tempFile2 : null;
                activity.hiddenPartInFile = useFile;
                activity.hiddenPartFile = isVideo ? activity.getVideoFile() : encryptedFile2;
                activity.aesPassword = cryptoKey;
                activity.mediaHeight = payload.getString("cHeight");
                activity.mediaWidth = payload.getString("cWidth");
                activity.videoInfo = isVideo ? videoDetails : null;

                activity.sendMessageWithMedia(payload);

            } catch (Exception e) {
                MessageActivity activity = activityRef.get();
                if (activity == null)
                    return;
                // Any failure in this thread both reports an error and calls showSendComplete.
                activity.showSendError();
                activity.showSendComplete();
            }
        }
    }

    private static class SendMessageFileThread extends Thread {

        WeakReference<MessageActivity> activityRef;
        // Nothing else holds the parameters while the key request runs, so they are held here.
        final Map<String, Object> params;

        public SendMessageFileThread(Map<String, Object> params, MessageActivity activity) {
            activityRef = new WeakReference<>(activity);
            this.params = params;
            setName("SendMessageFileThread");
        }

        @Override
        public void run() {

            try {

                JSONObject requestData = new JSONObject();
                MessageActivity activity = activityRef.get();

                if (activity == null)
                    return;

                // Build request based on chat type
                try {
                    // Order of precedence: a group id wins, then a list of more than one recipient
                    // (sent as an array), then a single user id (sent as a string). With none of
                    // these, no recipient field is sent.
                    if (activity.groupId > 0) {
                        requestData.put("groupId", "" + activity.getGroupId());
                    } else if (activity.userIds != null && activity.userIds.length() > 1) {
                        requestData.put("recipientIds", activity.userIds);
                    } else if (activity.userId > 0) {
                        requestData.put("recipientIds", "" + activity.userId);
                    }
                } catch (Exception contactEx) {
                }

                try {
                    // Add media flag if present
                    Map<String, Object> paramMap = params;
                    // The video flag is copied into the key request unchanged.
                    if (paramMap != null && paramMap.containsKey("isVideo")) {
                        requestData.put("isVideo", paramMap.get("isVideo"));
                    }
                } catch (Exception paramEx) {
                }

                // On success, the key list goes straight to buildAndSendMessages. Only a failure
                // here calls showSendError and showSendComplete.
                ApiClient.request("publicKey", requestData, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        MessageActivity activity = activityRef.get();
                        Map<String, Object> localParams = params;

                        if (activity == null)
                            return;

                        activity.buildAndSendMessages(result, localParams);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        MessageActivity activity = activityRef.get();

                        if (activity == null)
                            return;

                        activity.showSendError();
                        activity.showSendComplete();
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    private static class PublicKeysCallback implements ApiClient.ApiCallback {

        private WeakReference<MessageActivity> activityRef;
        private String messageText = "";
        private boolean camraflageText;

        private PublicKeysCallback(MessageActivity activity, String message) {
            activityRef = new WeakReference<>(activity);
            messageText = message;
            camraflageText = activity.camraflageText;
        }

        @Override
        public void onSuccess(Object result) {
            MessageActivity activity = activityRef.get();

            if (activity == null)
                return;

            // A JSONObject reply is treated as an error. A JSONArray holds one entry per
            // recipient, each with its devices. Any other type is ignored.
            if (result.getClass() == JSONObject.class) {
                activity.showSendError();
            } else if (result.getClass() == JSONArray.class) {
                JSONArray dataArray = (JSONArray) result;
                int[] firstRecipient = new int[1];
                JSONArray messageArray = new JSONArray();
                JSONArray deviceIds = new JSONArray();
                JSONArray recipientIds = new JSONArray();
                JSONObject postData = new JSONObject();
                int senderId = AccountManager.getUserId();

                // Create threads for parallel encryption
                EncryptForDeviceThread[] threads = new EncryptForDeviceThread[dataArray.length()];
                for (int i = 0; i < dataArray.length(); i++) {
                    threads[i] = new EncryptForDeviceThread(i, senderId, messageText, dataArray, recipientIds, messageArray, deviceIds, firstRecipient);
                    threads[i].start();
                }

                // Wait for all threads to complete
                for (int i = 0; i < threads.length; i++) {
                    try {
                        threads[i].join();
                    } catch (Exception e) {
                    }
                }

                // This is 0 when no recipient other than the sender was found.
                int recipientId = firstRecipient[0];

                try {
                    postData.put("recipientId", "" + recipientId);
                    postData.put("recipientIds", recipientIds);

                    // Get message settings from buttons
                    int lockState = activity.lockButton.getTag() != null ? (Integer) activity.lockButton.getTag() : 0;
                    int viewsState = activity.viewsButton.getTag() != null ? (Integer) activity.viewsButton.getTag() : 0;
                    int timeState = activity.expireButton.getTag() != null ? (Integer) activity.expireButton.getTag() : 0;

                    postData.put("groupId", "" + activity.groupId);
                    postData.put("deviceIds", deviceIds);
                    postData.put("message", messageArray);
                    // A limit is sent only when the lock is on and the matching option is on;
                    // otherwise "0" is sent. For example, lock 1, views 1 and defaultViews 3 give
                    // "3", while lock 0 gives "0" whatever the views state.
                    postData.put("views_allowed", (lockState == 1 && viewsState == 1) ? "" + activity.defaultViews : "0");
                    postData.put("time_allowed", (lockState == 1 && timeState == 1) ? "" + activity.defaultTime : "0");
                    // A camraflage text is sent with textMode "1", locked messages with "2", others with "0".
                    postData.put("textMode", camraflageText ? "1" : lockState == 0 ? "0" : "2");

                    //save settings
                    activity.saveSendSettings();

                    // Send the message
                    ApiClient.request("sendmessage", postData, new SendMessageCallback(activity, messageText));
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onError(VolleyError error) {
            MessageActivity activity = activityRef.get();
            if (activity != null)
                activity.showSendError();
        }
    }

    private static class SendMessageCallback implements ApiClient.ApiCallback {

        private WeakReference<MessageActivity> activityRef;
        private String messageText = "";

        private SendMessageCallback(MessageActivity activity, String message) {
            activityRef = new WeakReference<>(activity);
            messageText = message;
        }

        @Override
        public void onSuccess(Object result) {
            MessageActivity activity = activityRef.get();

            if (activity == null)
                return;

            // busy is cleared before the reply is checked, so a failed send also allows the next
            // one.
            activity.busy.set(false);

            try {

                JSONObject response = (JSONObject) result;
                boolean success = Boolean.valueOf(response.getBoolean("result"));
                if (!success) {
                    // Error 5 passes its request value (0 if absent) to showRecipientSendError,
                    // error 3 goes to handleSendFailure, and anything else shows the generic
                    // error. All of them stop here.
                    int errorCode = response.has("error") == true ? response.getInt("error") : 0;

                    if (errorCode == 5) {
                        activity.showRecipientSendError(response.has("request") ? response.getInt("request") : 0);
                    } else {
                        if (errorCode == 3)
                            activity.handleSendFailure();
                        else
                            activity.showSendError();
                    }

                    return;
                }

                // A groupId of 0 means the chat had no group yet, so the gid in the reply becomes
                // the current group.
                boolean switchContact = activity.groupId == 0 ? true : false;
                JSONObject details = response.getJSONObject("details");

                // Switch to new group if needed
                if (switchContact) {
                    activity.switchGroup(details.getInt("gid"));
                }

                // Update contact info
                if (details.has("singleUserInfo")) {
                    JSONObject contactInfo = details.getJSONObject("singleUserInfo");
                    if (contactInfo.has("username")) {
                        activity.contactUsername = contactInfo.getString("username");
                    }
                    if (contactInfo.has("name")) {
                        activity.contactName = contactInfo.getString("name");
                    }
                }

                activity.hideUserDetailsPanel();
                activity.restoreViewState();

                // Refresh messages and play the outgoing sound
                if (switchContact) {
                    // After switching groups, a full fetch is done, and the return skips the input
                    // reset and fetchMessages(true) below.
                    activity.fetchMessages(false);
                    BridaNor.playSound("msg_out");
                    return;
                } else {
                    int messageId = details.getInt("messageId");
                    // For an existing group, the new message id and its text are kept in
                    // pendingPayload before the incremental fetch.
                    activity.pendingPayload = new JSONObject();
                    activity.pendingPayload.put("messageId", messageId);
                    activity.pendingPayload.put("text", messageText);
                    BridaNor.playSound("msg_out");
                }
            } catch (Exception e) {
            }

            // isLocked is static, so every instance of this activity shares it. A parse error
            // above still reaches this point.
            if (isLocked)
                activity.resetMessageInput();

            activity.fetchMessages(true);
        }

        @Override
        public void onError(VolleyError error) {
            MessageActivity activity = activityRef.get();

            if (activity == null)
                return;

            activity.showSendError();
        }
    }

    private void initViews() {
        sendButton = (Button) findViewById(R.id.messageUserSend);
        loadButton = sendButton;
        offlineOverlay = findViewById(R.id.messageUserOfflineOverlay);
        previewImage = (ImageView) findViewById(R.id.messageUserCamraflagePreviewImage);
        playerOverlay = (RelativeLayout) findViewById(R.id.messageUserCamraflagePreviewPlayer);
        videoPlayer = (PlayerView) findViewById(R.id.messageUserCamraflagePreviewVideo);
        setupRecipientSearch();
        contactsView2 = contactsCompletionView = contactsView;
        setupComposeViews();
        textMessage = messageInput;
        expireButton = timeButton;
        composeSeekBar = securitySeekBar;
        countText2 = securityText;
        camouflageButton = camraflageButton;
        camouflageImage = camraflageImage;
        camouflageImageHint = camraflageImageHint;
        setupContactsAdapter();
    }

    /**
     * Older pages are still to come until a load-more reply arrives empty.
     */
    public boolean isBusy() {
        return !loadedAll;
    }

    private void cancelRepeat() {
        if (repeatHandler != null) {
            repeatHandler.removeCallbacks(repeatRunnable);
        }
    }

    private void onRepeatTick() {
        sendTypingStart();
    }

    private void closeMediaPanels() {
        if (mediaPreview != null) {
            mediaPreview.setVisibility(View.GONE);
        }
        if (attachmentPanel != null) {
            attachmentPanel.setVisibility(View.GONE);
        }
    }

    private void removeImageAttachment() {
        cover = null;
        hiddenPartBytes = null;
        editedMedia = null;
        closeMediaPanels();
    }

    private void startLockTimer() {
        stopLockTimer();
        lockHandler = new Handler();
        lockRunnable = new Runnable() {
            @Override
            public void run() {
                updateInputBorder();
            }
        };
        lockHandler.post(lockRunnable);
    }

    private void focusRecipients() {
        if (contactsView != null) {
            contactsView.requestFocus();
        }
    }

    private void stopScreenshotDetection() {
        if (screenshotHandler != null) {
            screenshotHandler.removeCallbacks(screenshotRunnable);
        }
    }

    private synchronized void cancelRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = null;
    }

    private void refreshMessage(int messageId) {
        ChatMessage message = messageAdapter != null ? messageAdapter.getItemById(messageId) : null;
        if (message != null && message.viewHolder != null && message.viewHolder.getAdapterPosition() >= 0) {
            messageAdapter.notifyItemChanged(message.viewHolder.getAdapterPosition());
        }
    }

    private void scrollToMessage(int messageId) {
        ChatMessage message = messageAdapter != null ? messageAdapter.getItemById(messageId) : null;
        if (message != null && message.viewHolder != null && message.viewHolder.getAdapterPosition() >= 0) {
            messageList.smoothScrollToPosition(message.viewHolder.getAdapterPosition());
        }
    }

    private void removeMessageOverlay() {
        if (messageOverlay != null && messageOverlay.getParent() != null) {
            ((ViewGroup) messageOverlay.getParent()).removeView(messageOverlay);
        }
        messageOverlay = null;
    }

    private void removeMediaOverlay() {
        if (mediaOverlay != null && mediaOverlay.getParent() != null) {
            ((ViewGroup) mediaOverlay.getParent()).removeView(mediaOverlay);
        }
        mediaOverlay = null;
    }

    private void updateComposeLayout() {
        if (composeView != null) {
            composeView.requestLayout();
        }
    }

    private void clearMessageCache() {
        messageCache.clear();
        messagesById.clear();
    }

    private void cancelPollingTask() {
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        updateTimer = null;
    }

    private void cancelReadReceiptTask() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = null;
    }

    private void clearSendQueue() {
        messageQueue = new JSONArray();
    }

    private void releaseKeyboardListener() {
        hideKeyboard();
    }

    private void togglePlayback() {
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(!isClosed);
        }
    }

    private void showUncoverView() {
        if (uncoverView != null) {
            uncoverView.setVisibility(View.VISIBLE);
        }
    }

    private void handleBackState() {
        hideOverlay();
    }
}
