package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.tokenautocomplete.TokenCompleteTextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CustomTypefaceSpan;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.DatContactAdapter;
import net.bridanor.bridanor.DatContactsCompletionView;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.MessageViewCounter;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.UncoverView;

import org.json.JSONArray;
import org.json.JSONObject;

import uc.BaseActivity;

public class MessageActivity extends BaseActivity {

    private LinearLayoutManager layoutManager;
    private MessageAdapter conversation;

    private DatContactsCompletionView contactsView;
    private DatContact[] contacts;
    private ArrayAdapter<DatContact> contactAdapter;
    private Map<Integer, DatContact> contactsById;
    private static int maxContactCount = 6;

    private View headerView;
    private View anchorView;
    private View lastBubbleView;

    private ViewGroup contentGroup;
    private View attachView;

    private LinearLayout bubbleContainer;
    private RelativeLayout headerLayout;
    private RelativeLayout composeLayout;
    private View loadingView;
    private View typingView;
    private View composeView;
    private TextView nicknameView;
    private Button camouflageButton;
    private Button friendsButton;
    private TextView camouflageImageHint;

    private Boolean composeEmpty = Boolean.FALSE;
    private Handler delayHandler;
    private Runnable delayRunnable;
    private Handler clearHandler;
    private Runnable clearRunnable;

    private int groupId = 0;
    private int userId = 0;
    private JSONArray userIds = new JSONArray();
    private boolean isVideo = false;
    private int contactCount = 0;
    private boolean contactNotFound = false;
    private String defaultNickname = "";
    private String displayNickname = "";

    public RelativeLayout activeItemLayout;
    private ProgressBar uploadProgress;
    private UncoverView coverView = null;
    private Map<Integer, Handler> handlerById = new HashMap<Integer, Handler>();
    private Map<Integer, Boolean> seenById = new HashMap<Integer, Boolean>();

    private EditText messageInput;
    private ProgressBar progressBar;
    private ImageView camouflageImage;

    private void positionCover() {
        int[] referenceLocation = new int[2];
        int[] dimensions = AppStorage.getImageBounds(camouflageImage);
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
        loadFriends();
        try {
            contactsView = (DatContactsCompletionView) findViewById(R.id.searchView);
            contactsView.Z("To: ", -1);
            setupContactsAdapter();
            contactsView.x(false);
            contactsView.y(false);
            // At most maxContactCount (6) recipients can be chosen.
            contactsView.setTokenLimit(maxContactCount);
            // Suggestions start after a single typed character.
            contactsView.setThreshold(1); // Start suggesting after typing a single character
            contactsView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.SelectDeselect);
            contactsView.setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.Clear);
            contactsView.setCallbackListener(new TokenCompleteTextView.h_2() {
                @Override
                public void a(String token) {
                    // contactNotFound swallows exactly one callback and then clears itself.
                    if (contactNotFound) {
                        contactNotFound = false;
                    } else {
                        contactsView.U(true);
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
                public void a(DatContact contact) {
                    onContactSelected(contact);
                }

                @Override
                public void b(DatContact contact) {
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

    private interface ResultCallback {
        void onResult(JSONObject result);
    }

    private void checkSendResult() {
        addFriend(new ResultCallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    // Only a true "result" updates the layout; failures and parse errors are
                    // ignored.
                    if (result.has("result") && ApiClient.isTrue(result.get("result"))) {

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
        cancelTypingCallbacks();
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
            animateBottomBar(false, true);
        }
        else if (isGroupChat() && item != null) {
            item.setVisibility(View.GONE);
        }
    }

    private void scheduleHint() {
        cancelClearCallbacks();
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
        updateHintColor();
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
            animateBottomBar(true, true);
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
        typingView.clearAnimation();
        composeView.clearAnimation();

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

        typingView.setAlpha(startAlpha2);

        Animation a2 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                typingView.setAlpha(0.6f - (interpolatedTime * 0.4f));
            }
        };

        a2.setDuration(150);
        a2.setInterpolator(new LinearInterpolator());
        typingView.startAnimation(a2);

        Animation a3 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                typingView.setAlpha(0.2f + (interpolatedTime * 0.8f));
            }
        };

        a3.setDuration(300);
        // a3 starts 150 ms late, then pulses typingView between 0.2 and 1.0 every 300 ms.
        a3.setStartOffset(a2.getDuration());
        a3.setRepeatCount(-1);
        a3.setInterpolator(new LinearInterpolator());
        a3.setRepeatMode(Animation.REVERSE);
        typingView.startAnimation(a3);

        // composeView starts at 0.2 and rises while loadingView falls from 1.0, so the two pulse
        // in opposite phase.
        composeView.setAlpha(0.2f);

        Animation a4 = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                composeView.setAlpha(0.2f + (interpolatedTime * 0.8f));
            }
        };

        a4.setDuration(300);
        a4.setRepeatCount(-1);
        a4.setInterpolator(new LinearInterpolator());
        a4.setRepeatMode(Animation.REVERSE);
        a4.setFillEnabled(true);
        a4.setFillAfter(true);
        composeView.startAnimation(a4);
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

    private void loadFriends()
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
            for (ChatMessage message : conversation.getItems())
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
        cancelClearCallbacks();
        seenById = new HashMap<Integer, Boolean>();
        handlerById = new HashMap<Integer, Handler>();
        animateBottomBar(false, false);
        hideAllChildren();
        bubbleContainer.setVisibility(View.INVISIBLE);
        bubbleContainer.removeAllViews();
    }

}
