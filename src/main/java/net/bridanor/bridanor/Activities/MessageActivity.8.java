package net.bridanor.bridanor.Activities;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import i1.t_2;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.MediaOverlayView;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.MessageOverlayView;
import net.bridanor.bridanor.MessageViewHolder;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import uc.a_2;

public class MessageActivity extends a_2 {

    private DatContact[] contacts;
    private RecyclerView messageList;
    private Handler hideBarHandler;
    private Runnable hideBar;
    private Button callButton;
    private LinearLayoutManager layoutManager;
    private RelativeLayout moreLayout;
    private ProgressBar progressBar;
    private MessageAdapter conversation;
    private Handler handler;
    private ProgressBar progressGo;
    private JSONObject groupUserInfo;
    private MediaOverlayView mediaOverlay;
    private Timer overlayTimer;
    private MessageOverlayView messageOverlay;
    private Timer refreshTimer;
    private Timer lazyTimer;
    private EditText textMessage;
    private View friendOverlay;
    private Boolean systemMessage = Boolean.FALSE;
    private int groupId = 0;
    private int userId = 0;
    private JSONArray userIds = new JSONArray();
    private JSONArray messageIds = new JSONArray();
    private boolean lastReply = false;
    private int lastMessageId = 0;
    /**
     * Set while a message request is in flight; fetchMessages starts no other while it is set.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    public ChatMessage currentChat = null;
    private Button groupMessageButton = null;
    private int scrollOffset = 0;
    private ChatMessage selectedMessage = null;
    private boolean isGroup = false;
    private float overlayAlpha = 0.0F;
    private Map<Integer, Thread> threadById = new HashMap<Integer, Thread>();
    private boolean showMessageMenu = false;
    private Button composeButton = null;
    private int pendingMessageId = 0;

    /**
     * disabled true leads to a full reload and false to a status-only fetch. deleteThread passes
     * true for delete and false for destruct. Errors are ignored.
     */
    private static class FetchCallback implements ApiClient.ApiCallback {

        private boolean disabled;
        private WeakReference<MessageActivity> activityRef;

        @Override
        public void onSuccess(Object last) {

            MessageActivity ma = activityRef.get();
            if( ma == null ) {
                return;
            }
            if( disabled ) {
                ma.fetchMessages(false);
            } else {
                ma.fetchMessages(true);
            }
        }

        private FetchCallback(MessageActivity activity, boolean disabled) {
            this.disabled = disabled;
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void onError(t_2 error) {

        }
    }

    /**
     * Holds the activity weakly so a live Timer does not keep it from being collected. run
     * executes on the Timer's thread, not the main thread.
     */
    private static class RefreshTask extends TimerTask {

        private WeakReference<MessageActivity> activityRef;
        private boolean justStatus;

        @Override
        public void run() {
            try {
                MessageActivity ma = activityRef.get();
                if( ma == null ) {
                    return;
                }
                if( justStatus ) {
                    ma.refreshStatus();
                } else {
                    ma.fetchMessages(true);
                }
            } catch( Exception e ) { }
        }

        private RefreshTask(MessageActivity activity, boolean justStatus) {
            this.activityRef = new WeakReference(activity);
            this.justStatus = justStatus;
        }
    }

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
            startStatusRefresh();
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
        resetSelectionState();
        ChatMessage message = selectedMessage;
        int messageId;
        if (message != null) {
            messageId = message.messageId;
        } else {
            messageId = 0;
        }
        if (message != null) {
            int views = message.views;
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
                ChatMessage current = conversation.getItemById(messageId);
                // A timed message that expired while open is dropped once its overlay goes, unless
                // it is still counting down.
                if (current != null && current.isTimedExpired() && !current.isCountingDown(false)) {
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
        refreshMessage(messageId);
        if (handler == null) {
            handler = new Handler();
        }
        // Refreshes now, then scrolls to the message 400 ms later. The Handler is created on the
        // calling thread's Looper.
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
        groupMessageButton = (Button) layout.findViewById(R.id.navBarGroupMessageButton);
        updateGroupTitle();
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
            scrollToBottom();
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
            return (MessageViewHolder) messageList.Z(position + 1);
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
                MessageActivity.this.startCall();
            }
        });
        rightButton.setBackground(getResources().getDrawable(R.drawable.transparent_selector));
        rightButton.setTextColor(getResources().getColor(R.color.lightGray));
        leftButton.setText("\uf112");
        rightButton.setText("\uf271");
        composeButton = rightButton;
        leftButton.setVisibility(0);
        rightButton.setVisibility(0);
        leftButton.setTypeface(BridaNor.getIconTypeface());
        rightButton.setTypeface(BridaNor.getIconTypeface());
        logo.setTypeface(BridaNor.getIconTypeface());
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
                BridaNor.log("MessageActivity", "Initial showMessageMenu :: " + MessageActivity.this.showMessageMenu);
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
            setupUserTitle();
        }
    }

    public void cancelSelection() {
        try {
            ChatMessage message = selectedMessage;
            if (message != null) {
                MessageViewHolder holder = message.viewHolder;
                if (holder != null && holder.getTouchView() != null) {
                    // Action 3 is ACTION_CANCEL. It ends the pressed state on the selected row
                    // before the overlays are dismissed.
                    MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 3,
                            0.0F, 0.0F, 0);
                    selectedMessage.viewHolder.getTouchView().dispatchTouchEvent(event);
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
        button.setTypeface(BridaNor.getIconTypeface());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = MessageActivity.this.textMessage.getText().toString();
                // Only empty text is ignored; whitespace-only text is still sent.
                if (text.length() == 0) {
                    return;
                }
                MessageActivity.this.sendTextMessage(text);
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
        MessageAdapter adapter = conversation;
        if (adapter != null) {
            adapter.reload();
        }
    }

    public void setupSystemMessageTitle() {
        TextView view = (TextView) findViewById(R.id.bridaNorToolbarLogo);
        String title = view.getText().toString() + "\nSystem Message";
        SpannableStringBuilder builder = new SpannableStringBuilder(title);
        // 34 is SPAN_INCLUSIVE_INCLUSIVE. The first character is drawn at 30dp, and the rest at
        // 10dp in light blue and the default typeface.
        builder.setSpan(new AbsoluteSizeSpan(30, true), 0, 1, 34);
        builder.setSpan(new ForegroundColorSpan(y.a_2.d(this, R.color.lightBlue)), 1, title.length(),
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
                MessageAdapter adapter = conversation;
                if (adapter != null) {
                    MessageViewHolder holder = chat.viewHolder;
                    if (holder != null) {
                        adapter.releaseHolder(holder);
                    }
                }
                // With an open chat, it is closed, its overlays dismissed, and its playback
                // stopped and reset. currentChat is left set only if a step throws.
                ChatMessage current = currentChat;
                if (current.isOpen) {
                    current.isOpen = false;
                    dismissOverlays();
                    currentChat.stopPlayback();
                    currentChat.resetState();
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
                new GroupMembersCallback(this));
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
        if (!message.isDestructed() && !message.isTimedExpired()) {
            // Stored before launch so the result, with request code 764, can be matched to this
            // message.
            pendingMessageId = messageId;
            selectedMessage = message;
            Intent intent = new Intent(this, FourFingerActivity.class);
            String hiddenText = message.hiddenText;
            String text = "";
            boolean noHiddenText = hiddenText.equalsIgnoreCase("");
            boolean hasImage = false;
            boolean hasText;
            // Decryption is skipped when hiddenText is empty. hasText also needs a non-empty
            // decrypted text, otherwise the text sent stays empty.
            if (!noHiddenText && !(text = message.getDecryptedText()).equalsIgnoreCase("")) {
                hasText = true;
            } else {
                hasText = false;
            }
            if (message.hasHiddenImage) {
                File directory = getMessageDirectory();
                File encrypted = new File(directory, getEncryptedImageName(messageId));
                File decrypted = new File(directory, getDecryptedImageName(messageId));
                // A local encrypted copy is passed by path. Without one, the activity is asked to
                // pull the image. Key and padding go along either way.
                if (encrypted.exists()) {
                    intent.putExtra("encryptedHiddenImage", encrypted.toString());
                    intent.putExtra("decryptedHiddenImage", decrypted.toString());
                } else {
                    intent.putExtra("pullHiddenImage", true);
                }
                intent.putExtra("messageKey", message.messageKey);
                intent.putExtra("pkcs1Padding", message.pkcs1Padding);
                hasImage = true;
            }
            intent.putExtra("hasImage", hasImage);
            intent.putExtra("hasText", hasText);
            intent.putExtra("hiddenText", text);
            intent.putExtra("coverImageBitmap", coverImage.toString());
            addChatExtras(intent);
            startActivityForResult(intent, 764);
        }
    }

    public void deleteThread(int groupId, boolean delete) {
        Map map = new HashMap<>();
        map.put("groupId", "" + groupId);
        ApiClient.request(delete ? "deleteThread" : "destructThread", map, new FetchCallback(this, delete));
    }

    public void showMessageOptions(int position, View view, ChatMessage message) {
        openMessageOptions(position, view, message);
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
                showLoadingIndicator();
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
}
