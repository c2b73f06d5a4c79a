package net.bridanor.bridanor.Activities;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import gd.w_2;
import gd.z_2;

import h5.f0_2;

import i1.t_2;
import java.io.File;
import java.lang.ref.WeakReference;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.DatContactsCompletionView;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.UncoverView;

import org.json.JSONArray;
import org.json.JSONObject;

import s1.q_2;
import uc.BaseActivity;

public class MessageActivity extends BaseActivity {
    private DatContact[] contacts;
    private Map<Integer, DatContact> contactsById;
    private RecyclerView messageList;
    private ImageView previewImage;
    private Button actionButton;
    private View mainView;
    private LinearLayoutManager layoutManager;
    private RelativeLayout toolbarLayout;
    private RelativeLayout composeLayout;
    private RelativeLayout previewLayout;
    private MessageAdapter conversation;
    private PrivateKey privateKey;
    private Timer updateTimer;
    private BroadcastReceiver messageReceiver;
    public JSONObject pendingPayload;
    private View friendStatusView;
    private RelativeLayout playerOverlay;
    private int groupId = 0;
    private JSONArray messageQueue = new JSONArray();
    private JSONArray messageKeys = new JSONArray();
    private AtomicBoolean isLoading = new AtomicBoolean(false);
    private boolean isSending2 = false;
    private boolean isVideo = false;
    private boolean isVideoBlurred = false;
    private boolean hasHiddenImage = false;
    private Object editedMedia = null;
    private Object cover = null;
    private String hiddenText = "";
    private int numViews = 0;
    private int numTime = 0;
    private int expireMode = 0;
    private int lockMode = 0;
    private boolean hasSavedSecret = false;
    private boolean contactNotFound = false;
    private boolean isConnected = false;
    private int scrollOffset = 0;
    private ChatMessage selectedMessage = null;
    private UncoverView uncoverView = null;
    private float overlayAlpha = 0.0f;
    private ChatMessage activeMediaMessage = null;
    private int pendingMessageId = 0;
    private boolean coverIsFile = false;
    private String aesPassword = "";
    private boolean hasCustomKey = false;
    private f0_2 exoPlayer = null;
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
            this.uncoverView.dismiss(new UncoverView.UncoverListener() {
                @Override
                public void onFinished() {
                    uncoverView.release();
                    ((ViewGroup) uncoverView.getParent()).removeView(uncoverView);
                    uncoverView = null;
                    clearPreviewState();

                    // A message that has used up its views is removed locally only, with no server
                    // call and no sound.
                    try {
                        if (idd > 0) {
                            ChatMessage cm = conversation.getItemById((int) idd);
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
            cancelPending(this.selectedMessage.messageId);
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
            int[] imgSize = this.readImageSize(srcFile);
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
                i2.a_2<i2.h_2> requestOptions = new i2.h_2();
                ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(uri).d0(widthPx, heightPx)).n()).K0(new i2.g_2<Drawable>() {
                    @Override
                    public boolean c(final Drawable resource, final Object model, final j2.i_2<Drawable> target, final p1.a_2 dataSource, final boolean isFirstResource) {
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
                    public boolean f(final q_2 glideException, final Object model, final j2.i_2<Drawable> target, final boolean isFirstResource) {
                        return false;
                    }
                }).b((isVideo && isVideoBlurred) ? (i2.h_2) requestOptions.s0(new ic.b_2(50, 2)) : requestOptions).into(this.previewImage);
            } else {
                File file = (File) srcFile;
                i2.a_2<i2.h_2> requestOptions = new i2.h_2();
                ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.with(this).load(file).n0(new l2.b_2(String.valueOf(file.lastModified()))))
                        .d0(widthPx, heightPx)).n()).K0(new i2.g_2<Drawable>() {
                    @Override
                    public boolean c(final Drawable resource, final Object model, final j2.i_2<Drawable> target, final p1.a_2 dataSource, final boolean isFirstResource) {
                        MessageActivity.this.previewImage.postDelayed(
                                new Runnable() {
                                    public void run() {
                                        MessageActivity.this.positionCover();
                                    }
                                }, 10L);
                        return false;
                    }

                    @Override
                    public boolean f(final q_2 glideException, final Object model, final j2.i_2<Drawable> target, final boolean isFirstResource) {
                        return false;
                    }
                }).b((isVideo && isVideoBlurred) ? (i2.h_2) requestOptions.s0(new ic.b_2(50, 2)) : requestOptions).into(this.previewImage);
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
                                        exoPlayer.q(true);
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
                                        exoPlayer.q(false);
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

        ChatMessage cm = this.conversation.getItemById(localId);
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

        this.conversation.removeItem(localId);
        // messageKeys is refreshed from the adapter so it matches the list after the removal.
        this.messageKeys = this.conversation.getKeys();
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
                resizeComposeInput();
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
                                encryptedJounrals.put("message", CryptoUtils.encryptText(text, pass));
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
            builder.s(AppStorage.getStringRes(this, R.string.text_block_user));
            builder.j(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_user_block_user)));
        } else {
            builder.s(AppStorage.getStringRes(this, R.string.text_unblock_user));
            builder.j(AppStorage.createColoredText(this, AppStorage.getStringRes(this, R.string.message_user_unblock_user)));
            msg = AppStorage.getStringRes(this, R.string.text_unblock);
        }

        Drawable cancel = a0.f_2.c(BridaNor.getContext().getResources(), R.drawable.ic_block, null).mutate();
        // -1 is opaque white and -16777216 opaque black, so the icon contrasts with the theme.
        cancel.setTint(AppStorage.isDarkMode(this) ? -1 : -16777216);
        builder.setIcon(cancel);
        final DialogInterface.OnClickListener cancel1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.k(AppStorage.getStringRes(this, R.string.text_Cancel), cancel1);
        DialogInterface.OnClickListener delete = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                blockUser(!block);
            }
        };
        builder.p(msg, delete);
        builder.v();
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
                MessageActivity.this.updateVisibleMessages();
            }
        };
        // A cancelled Timer cannot be scheduled again, so each restart makes a new one. The task
        // runs on the timer's own thread, not the UI thread.
        this.updateTimer = new Timer();
        this.updateTimer.scheduleAtFixedRate(task, 0L, (long) (1000.0F * rate));
        this.overlayAlpha = rate;
    }

    private void clearPreviewState() {
    }

    public void updateComposeState() {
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
        public w_2 downloadManager;
        public z_2 downloadCallbacks;
        public Thread thread = null;
        public float progress = 0.0F;
        private int messageId = 0;
        public boolean broadcastEnabled = true;

        public DownloadTask(final int mid) {
            this.messageId = mid;
        }

        public void cancelDownloads() {
            this.downloadManager.n().a();

            // Both lists from the manager are scanned, and only entries labelled
            // "VideoViewDownload" are cancelled.
            for (gd.e_2 current : this.downloadManager.n().i()) {
                if (current.e().i().equals("VideoViewDownload")) {
                    current.cancel();
                }
            }

            for (gd.e_2 current : this.downloadManager.n().j()) {
                if (current.e().i().equals("VideoViewDownload")) {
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
                w0.a_2.b(MessageActivity.this.getBaseContext()).d(intent);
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
                    view.X(contact);
                }

                try {
                    JSONObject jsonObject = (JSONObject) result;
                    if (jsonObject.has("result") && jsonObject.getBoolean("result")) {
                        JSONObject o = jsonObject.getJSONObject("details");
                        DatContact c = new DatContact(o);
                        view.v(c);
                        activity.onContactSelected(c);
                    } else {
                        // The failure styling is posted to the view's thread. -65536 is opaque
                        // red.
                        view.post(new Runnable() {
                            public void run() {
                                activity.contactNotFound = true;
                                view.t(contact.getUsername());
                                view.setTextColor(-65536);
                                view.requestFocus();
                                activity.hideKeyboard2();
                                activity.showInvalidUserError();
                                view.dismissDropDown();
                                view.U(false);
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onError(t_2 errorType) {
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
        public void onError(t_2 errorType) {
        }

        private FriendsLoadCallback(MessageActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }
    }
}
