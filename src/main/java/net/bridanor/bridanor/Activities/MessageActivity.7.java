package net.bridanor.bridanor.Activities;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import java.lang.ref.WeakReference;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import common.BaseActivity;

public class MessageActivity extends BaseActivity {

    private Handler screenshotHandler;
    private Runnable screenshotRunnable;
    private ImageView camraflageImage;
    private LinearLayout bubbleContainer;
    private TextView camraflageImageHint;
    private Handler lockHandler;
    private View composeHint;
    private Runnable lockRunnable;
    private View composeView;
    private View loadingView;
    private TextView nicknameView;
    private View recipientsContainer;
    private LinearLayoutManager layoutManager;
    private Button securityInfoButton;
    private Button lockButton;
    private RelativeLayout optionsLayout;
    private Button viewsButton;
    private RelativeLayout mediaLayout;
    private Button timeButton;
    private Button camraflageSendButton;
    private RelativeLayout infoLayout;
    private Button camraflageEditButton;
    private ProgressBar progressBar;
    private Button camraflageCloseButton;
    private TextView typingStateIndicator;
    private Button camraflageButton;
    private MessageAdapter conversation;
    private Handler updateHandler;
    private TextView securityText;
    private PrivateKey privateKey;
    private RelativeLayout destructionLayout;
    private SeekBar securitySeekBar;
    private RelativeLayout securityView;
    public RelativeLayout loadingOverlay;
    private Timer fetchTimer;
    private EditText messageInput;
    private ViewGroup contentGroup;
    private View attachView;

    private int groupId = 0;

    private int userId = 0;

    private JSONArray userIds = new JSONArray();

    private JSONArray messageIds = new JSONArray();

    private boolean loadedAll = false;

    private int loadedCount = 0;

    private boolean loadingMore = false;

    public ChatMessage currentChat = null;

    private String nickname = "";

    private Map<Integer, ChatMessage> messagesById = new HashMap<>();

    private int pageIndex = 0;

    private Button sendButton = null;

    private int defaultViews2 = 0;
    private int defaultTime2 = 0;

    private int defaultExpireMode = 0;
    private int defaultLockMode = 0;

    /**
     * One Handler per user id, used to schedule hiding that user's typing indicator. These
     * Handlers are created inside runOnUiThread, so they post to the main thread.
     */
    private Map<Integer, Handler> handlerById = new HashMap<>();

    /**
     * Polls the activity from a Timer thread. The weak reference lets a finished activity be
     * collected while the timer still holds this task.
     */
    private static class RefreshTask extends TimerTask {
        private WeakReference<MessageActivity> activityRef;
        private boolean refreshOnly;

        @Override
        public void run() {
            // Any exception is swallowed here, because an exception thrown out of a TimerTask ends
            // the Timer thread and stops all later polls.
            try {
                MessageActivity activity = activityRef.get();
                // The activity has already been collected, so this run does nothing.
                if (activity == null) {
                    return;
                }
                if (refreshOnly) {
                    activity.refreshMessages();
                } else {
                    activity.fetchMessages(true);
                }
            } catch (Exception e) {}
        }

        private RefreshTask(MessageActivity activity, boolean refreshOnly) {
            activityRef = new WeakReference<>(activity);
            this.refreshOnly = refreshOnly;
        }
    }

    private interface ResultCallback {
        void onResult(JSONObject result);
    }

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
        if (getLockState() == 0) {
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
        sendRequest(new ResultCallback() {
            @Override
            public void onResult(JSONObject object) {
                try {
                    // Reloads only when the response has a "result" that ApiClient.isTrue accepts.
                    // Any failure is ignored.
                    if (object.has("result") && ApiClient.isTrue(object.get("result"))) {
                        MessageActivity.this.reload(1, 0);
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
            background.setColor(AppStorage.getColor(BridaNor.getContext(), R.color.bottom_bar_selected));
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
    private void resetConversation() {
        try {
            MessageAdapter adapter = conversation;
            if (adapter != null) {
                adapter.clear();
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
                                        MessageActivity.this.hideTypingIndicator(typingUid);
                                    }
                                }, 3100L);
                            }
                            MessageActivity.this.showTypingIndicator(uid);
                        } else {
                            MessageActivity.this.hideTypingIndicator(uid);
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
                    MessageActivity.this.onComposeShown();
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
            if (getLockState() == 1) {
                background.setStroke(1, AppStorage.getColor(BridaNor.getContext(), R.color.bottom_bar_selected));
            } else if (messageInput.getText().toString().equalsIgnoreCase("")) {
                background.setStroke(1, AppStorage.getColor(BridaNor.getContext(), R.color.user_message_edittext_bg));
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
        builder.setTitle(AppStorage.getString(this, R.string.text_delete));
        builder.setMessage(AppStorage.formatMessage(this, AppStorage.getString(this, R.string.message_conversion_thread_delete)));
        Drawable drawable = ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.ic_delete, null)
                .mutate();
        // In dark mode the icon is tinted -1 (white), otherwise -16777216 (black). mutate keeps
        // the tint off the shared drawable.
        drawable.setTint(AppStorage.isDarkMode(this) ? -1 : -16777216);
        builder.setIcon(drawable);
        builder.setNegativeButton(AppStorage.getString(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(AppStorage.getString(this, R.string.text_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageActivity activity = MessageActivity.this;
                // Delete passes true, while destruct below passes false, the same flags used by
                // the destruction choices 1 and 0.
                activity.deleteConversation(activity.getGroupId(), true);
            }
        });
        builder.show();
    }

    public void confirmDestructConversation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getString(this, R.string.destruct));
        builder.setMessage(AppStorage.formatMessage(this, AppStorage.getString(this, R.string.message_conversation_destruct)));
        Drawable drawable = ResourcesCompat.getDrawable(BridaNor.getContext().getResources(), R.drawable.ic_bomb, null).mutate();
        drawable.setTint(AppStorage.getColor(this, R.color.blackToWhite));
        builder.setIcon(drawable);
        builder.setNegativeButton(AppStorage.getString(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.setPositiveButton(AppStorage.getString(this, R.string.destruct), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MessageActivity activity = MessageActivity.this;
                activity.deleteConversation(activity.getGroupId(), false);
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
                    ApiClient.post("destroyThread", params, null);
                }
            } else {
                deleteConversation(getGroupId(), true);
            }
        } else {
            deleteConversation(getGroupId(), false);
        }
    }

    public void setupComposeViews() {
        securityView = (RelativeLayout) findViewById(R.id.messageUserComposeSecurityView);
        securityText = (TextView) findViewById(R.id.messageUserComposeSecurityViewText);
        securityText.setTypeface(BridaNor.getTextFont());
        securitySeekBar = (SeekBar) findViewById(R.id.messageUserComposeSeekBar);
        securitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // The time button's tag is passed as the mode, and a null tag counts as 0.
                int progress = bar.getProgress();
                int mode = MessageActivity.this.timeButton.getTag() != null
                        ? ((Integer) MessageActivity.this.timeButton.getTag()).intValue() : 0;
                MessageActivity.this.updateSecuritySetting(progress, mode);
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
        viewsButton.setTypeface(BridaNor.getFontAwesome());
        timeButton.setTypeface(BridaNor.getFontAwesome());
        viewsButton.setBackground(createToggleBackground(0));
        timeButton.setBackground(createToggleBackground(1));
        viewsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the mode that is already selected does nothing.
                if (MessageActivity.this.viewsButton.getTag() != null
                        && ((Integer) MessageActivity.this.viewsButton.getTag()).intValue() == 1) {
                    return;
                }
                MessageActivity.this.selectSecurityMode(0);
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MessageActivity.this.timeButton.getTag() != null
                        && ((Integer) MessageActivity.this.timeButton.getTag()).intValue() == 1) {
                    return;
                }
                MessageActivity.this.selectSecurityMode(1);
            }
        });
        lockButton = (Button) findViewById(R.id.messageUserLock);
        securityInfoButton = (Button) findViewById(R.id.messageUserComposeSecurityViewInfo);
        lockButton.setTypeface(BridaNor.getFontAwesome());
        securityInfoButton.setTypeface(BridaNor.getFontAwesome());
        securityInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageActivity.this.showSecurityInfo();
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
        hintText.setTypeface(BridaNor.getHintFont());
        messageInput = (EditText) findViewById(R.id.messageUserReply);
        // The largerFont setting must be a Boolean. Unit 1 is scaled pixels, so the text becomes
        // 20sp.
        if ((Boolean) AccountManager.getSettings().get("largerFont")) {
            messageInput.setTextSize(1, 20.0F);
        }
        camraflageButton = (Button) findViewById(R.id.messageUserCamraflage);
        camraflageButton.setTypeface(BridaNor.getFontAwesome());
        camraflageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With an empty input this button opens the camraflage options. With text typed,
                // it sends a camraflage message.
                if (MessageActivity.this.messageInput.getText().toString().equalsIgnoreCase("")) {
                    MessageActivity.this.openCamraflageOptions();
                } else {
                    MessageActivity.this.sendCamraflageMessage();
                }
            }
        });
        camraflageSendButton = (Button) findViewById(R.id.messageUserCamraflageSend);
        camraflageEditButton = (Button) findViewById(R.id.messageUserCamraflageEdit);
        camraflageCloseButton = (Button) findViewById(R.id.messageUserCamraflageClose);
        camraflageSendButton.setTypeface(BridaNor.getFontAwesome());
        camraflageEditButton.setTypeface(BridaNor.getFontAwesome());
        camraflageCloseButton.setTypeface(BridaNor.getFontAwesome());
        camraflageImage = (ImageView) findViewById(R.id.messageUserCamraflageImage);
        TextView imageHint = (TextView) findViewById(R.id.messageUserCamraflageImageHint);
        camraflageImageHint = imageHint;
        if (BridaNor.tapToView) {
            imageHint.setText(AppStorage.getString(this, R.string.text_hold_tap_to_view));
        } else {
            imageHint.setText(AppStorage.getString(this, R.string.text_hold_to_view));
        }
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
                        MessageActivity.this.onScreenshotDetected();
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
        stopFetchTimer();
        fetchTimer = new Timer();
        fetchTimer.scheduleAtFixedRate(new RefreshTask(this, true), 0L, 3000);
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
        CharSequence[] options = {AppStorage.getString(this, R.string.text_15min),
                AppStorage.getString(this, R.string.text_1hr), AppStorage.getString(this, R.string.text_8hrs),
                AppStorage.getString(this, R.string.text_24hrs),
                AppStorage.getString(this, R.string.text_manual_on)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle(AppStorage.getString(this, R.string.message_mute_notifications_conversation));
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
                                    MessageActivity.this.muteNotifications(0);
                                }
                            } else {
                                MessageActivity.this.muteNotifications(1440);
                            }
                        } else {
                            MessageActivity.this.muteNotifications(480);
                        }
                    } else {
                        MessageActivity.this.muteNotifications(60);
                    }
                } else {
                    MessageActivity.this.muteNotifications(15);
                }
            }
        });
        builder.setNegativeButton(AppStorage.getString(this, R.string.text_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    public void updateState(boolean force) {
        startPolling(true, force);
    }

}
