package net.bridanor.bridanor.Activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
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
import android.widget.TextView;

import androidx.appcompat.view.menu.i_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import i1.t_2;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContactAdapter;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.MessageViewHolder;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.UncoverView;

import org.json.JSONArray;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

import uc.BaseActivity;

import z1.m_2;

public class MessageActivity extends BaseActivity
{
    private ProgressBar progressBar;
    private Timer lazyLoadTimer;
    private MessageAdapter conversation;
    private LinearLayoutManager layoutManager;

    // Contact state.
    private View contactsView;
    private LinearLayout bubbleContainer;
    private int contactCount = 0;
    private DatContactAdapter contactAdapter;

    // Messaging mode and preview.
    private EditText messageInput;
    private ImageView previewImage;
    private ChatMessage selectedMessage = null;
    private boolean isGroup = false;

    private View surface;
    private View anchorView;
    private RelativeLayout headerLayout;
    private RelativeLayout layoutCompose;
    private RelativeLayout mediaLayout;
    private BroadcastReceiver finishReceiver;

    // Views, indices, and request codes.
    private RecyclerView messageList;
    /**
     * These request codes tell onActivityResult which screen returned.
     */
    static int messageActionRequest = 134;
    static int groupDetailsRequestCode = 521;
    private int lastVisible = 0;

    // Image sizing.
    static int imageSizePx = 1000;

    private View friendStatusView;
    private UncoverView uncoverView = null;
    private Timer countdownTimer;

    // Progress/user dialogs.
    private i_2 busyDialog;

    private RelativeLayout destructionLayout;
    private Boolean composeEmpty = Boolean.FALSE;

    private int groupId = 0;
    private int userId = 0;
    private JSONArray userIds = new JSONArray();
    private JSONArray messageIds = new JSONArray();
    private boolean hasMore = false;
    private int lastMessageId = 0;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean isSending = new AtomicBoolean(false);

    private Object editedMedia = null;

    private JSONObject groupUserInfo;
    private Map<Integer, ChatMessage> messageCache = new HashMap<>();

    private static class CountsListener implements ApiClient.ApiCallback
    {
        /**
         * The weak reference keeps a pending request from holding on to a closed activity.
         * Responses that arrive after the activity is gone are dropped.
         */
        private WeakReference<MessageActivity> activityRef;

        @Override
        public void onSuccess(Object response)
        {
            MessageActivity activity = this.activityRef.get();
            if (activity == null) return;
            try
            {
                JSONObject result = (JSONObject) response;
                int friendStatus = 0;
                int requestInfo = 0;
                int userInfo = 0;
                // Missing keys default to 0, and any parse error skips both updates.
                if (result.has("friends"))
                    friendStatus = result.getInt("friends");
                if (result.has("request"))
                    requestInfo = result.getInt("request");
                if (result.has("block"))
                    userInfo = result.getInt("block");
                activity.updateLayoutState(friendStatus, requestInfo);
                activity.applyMenuMode(userInfo, true);
            }
            catch (Exception e) {}
        }

        private CountsListener(MessageActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFailure(t_2 error) {}
    }

    private static class MessageViewedCallback implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;

        @Override
        public void onSuccess(Object response)
        {
            MessageActivity activity = this.activityRef.get();
            if (activity == null) return;
            // Only JSONObject responses carry the "views" array. Any other type is ignored.
            if(response.getClass() == JSONObject.class)
            {
                try
                {
                    JSONObject jsonObject = (JSONObject) response;
                    JSONArray jsonArray = jsonObject.getJSONArray("views");
                    activity.updateViewStats(jsonArray);
                }
                catch (Exception e) {}
            }
        }

        private MessageViewedCallback(MessageActivity activity)
        {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onFailure(t_2 error) {}
    }

    @SuppressLint("RestrictedApi")
    public void openMessageCover(int index, View cellView, ChatMessage msg)
    {
        // Ignore any requests while already busy.
        if(this.busyDialog != null) { if(this.busyDialog.d()){ return; } }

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
                        plaintext = new RNCryptorNative().a(data, pwd);
                    }
                    else
                    {
                        plaintext = new yd.b_2().a( data, pwd.toCharArray());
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
        ssb.setSpan(new CustomTypefaceSpan("", BridaNor.getZwodreiFont()), 1, titleStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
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
                removeDestructionView();
            }
        });
        destructClose.setTypeface(BridaNor.getIconFont());
        TextView destructTitle = (TextView) destructionLayout.findViewById(R.id.destructionViewTitle);
        SpannableStringBuilder ssb = new SpannableStringBuilder(destructTitle.getText());
        // The title text must contain a newline. Otherwise indexOf returns -1 and setSpan fails.
        // Only the first line is enlarged 1.4x.
        ssb.setSpan(new RelativeSizeSpan(1.4f), 0, destructTitle.getText().toString().indexOf("\n"), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        destructTitle.setText(ssb);
        destructTitle.setTypeface(BridaNor.getZwodreiFont());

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
        destructBombTitle.setTypeface(BridaNor.getZwodreiFont());
        destructTrashTitle.setTypeface(BridaNor.getZwodreiFont());
        destructNukeTitle.setTypeface(BridaNor.getZwodreiFont());

        // Touching a description also highlights its matching icon.
        destructBombTitle.setOnTouchListener(createTouchHighlightListener(destructBomb, destructBombTitle));
        destructTrashTitle.setOnTouchListener(createTouchHighlightListener(destructTrash, destructTrashTitle));
        destructNukeTitle.setOnTouchListener(createTouchHighlightListener(destructNuke, destructNukeTitle));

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
                animateDestructionPrompt();
            }
        });

        Button destructYes = (Button) destructionLayout.findViewById(R.id.destructionViewYes);
        destructYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onDestructionConfirm();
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
                this.lastVisible = ((ChatMessage) this.conversation.getItems().get(0)).getMessageId();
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
            i2.a_2<i2.h_2> baseOptions = new i2.h_2();
            // Bitmaps are requested at imageSizePx in both dimensions.
            i2.h_2 options = baseOptions
                    .d0(imageSizePx, imageSizePx)
                    .m(m_2.c)
                    .p0(true)
                    .k(s1.j_2.b);

            // This waits for the load to finish, and any failure returns null.
            Bitmap bp = (Bitmap) com.bumptech.glide.c_2
                    .x(this)
                    .f()
                    .N0(data)
                    .b(options)
                    .S0()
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
        if(this.isMediaDownloaded(message.messageId))
        {
            message.uncover(this);
        }
        else
        {
            this.downloadMedia(message.messageId);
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
        return this.messageCache.get(messageId);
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
                theMessage = conversation.getItemById(messageId);
            params.put("deviceTimestamp", "" + theMessage.getServerAdjustedTime());
        }
        catch (Exception e) {}

        // This runs before the request is sent and does not depend on its outcome.
        this.resetDatabaseTables(messageId, highestView);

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
            int firstPos = manager.c2();
            int lastPos = manager.f2();

            if (firstPos != RecyclerView.NO_POSITION && lastPos != RecyclerView.NO_POSITION)
            {
                for (int i = firstPos; i <= lastPos; i++)
                {
                    final ChatMessage message = conversation.getItem(i);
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
}
