package net.bridanor.bridanor.Activities;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import h5.f0_2;
import h5.g0_2;
import h5.j_2;
import h5.y_2;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import net.bridanor.bridanor.DatContactsCompletionView;
import net.bridanor.bridanor.DownloadingVideoView;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.MediaUtils;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.SessionPrefs;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.MessageAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import uc.a_2;

public class MessageActivity extends a_2 {
    private static boolean autoDownloadEnabled;
    /**
     * Static, so the cap is shared by every instance. 0 disables the cap in autoDownloadMedia.
     */
    private static int maxConcurrentDownloads = 3;
    private static boolean downloadInProgress;
    private static boolean allowCellularLoads;

    private RelativeLayout actionLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout playerOverlay;
    private View anchorView2;
    private Button lockButton;
    private Button expireButton;
    private Button camouflageCloseButton;
    private Button camouflageEditButton;
    private Button camouflageSendButton;
    private Button callButton;
    private SeekBar composeSeekBar;
    private View composeLayout;
    private View composeHint;
    private View loadingView;
    private View composeView;
    private View contactsView;
    private EditText messageInput;
    private DownloadingVideoView cameraView;
    private PlayerView videoPlayer;
    private ae.b_2 socketClient;
    private JSONArray userIds = new JSONArray();
    private JSONArray messageIds = new JSONArray();
    private JSONObject groupUserInfo;
    private int groupId = 0;
    private int userId = 0;
    private boolean isVideo = false;
    private boolean isVideoBlurred = false;
    private boolean hasHiddenImage = false;
    private int cameraState = 0;
    private Object editedMedia = null;
    private Object audioData = null;
    private Object cover = null;
    private boolean hasSavedCover = false;
    private boolean hasSavedSecret = false;
    private boolean cameraRollSaved = false;
    private boolean camraflageActive = false;
    private int contactStatus = 0;
    /**
     * Keyed by message id. Its size is what autoDownloadMedia compares against
     * maxConcurrentDownloads.
     */
    private Map<Integer, DownloadTask> pendingDownloads = new HashMap<>();
    private FileInputStream audioStream = null;
    private FileDescriptor audioDescriptor = null;
    private boolean hasCustomKey = false;
    private Map<Integer, DatContact> contactsById;
    private DatContactsCompletionView contactsView2;
    private f0_2 exoPlayer = null;
    private String contactName;
    private String contactUsername;
    private LinearLayoutManager layoutManager;
    private MessageAdapter conversation;
    private int defaultViews = 0;
    private int defaultTime = 0;
    private int defaultViews2 = 0;
    private int defaultTime2 = 0;
    private int defaultExpireMode = 0;
    private int defaultLockMode = 0;

    private void fadeHeader(boolean in) {
        this.loadingView.clearAnimation();
        this.contactsView.clearAnimation();
        this.composeView.clearAnimation();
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
        if (this.cameraView != null) {
            try {
                this.cameraView.release();
                ((ViewGroup) this.cameraView.getParent()).removeView(this.cameraView);
                this.cameraView = null;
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
            updateLockState();
        }
    }

    private boolean hasHiddenFlag = false;
    private String hiddenText = "";
    private int numViews = 0;
    private int numTime = 0;
    private int expireMode = 0;
    private int lockMode = 0;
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
                        Toast.makeText(MessageActivity.this.getApplicationContext(), MediaUtils.getStringRes(MessageActivity.this.getBaseContext(), R.string.text_messaging_resizing_video), Toast.LENGTH_SHORT).show();
                    }
                    // The returned File is stored in audioData before any callback has run.
                    // onStart and onReset restore the send button and close the input stream.
                    MessageActivity.this.audioData = MessageActivity.this.compressVideo(MessageActivity.this.editedMedia, new MediaUtils.ProgressCallback() {
                        public void onStart() {
                            MessageActivity.this.showSendError();
                            MessageActivity.this.showSendComplete();
                            try {
                                MessageActivity.this.audioStream.close();
                            } catch (Exception e) {
                            }
                        }

                        public void onReset() {
                            MessageActivity.this.showSendError();
                            MessageActivity.this.showSendComplete();
                            try {
                                MessageActivity.this.audioStream.close();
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
                this.socketClient.W(cmd.toString());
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
        this.composeLayout.setVisibility(View.INVISIBLE);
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
            return SessionPrefs.queryNickname(groupId2, SessionPrefs.getUserId());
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
                int messaged = jData.getInt("messageId");
                boolean hasVideo = jData.has("video") && ApiClient.parseBool(jData.get("video"));
                if (camraflage == 1 && photo == 1 && messaged > 0) {
                    if (!hasVideo) {
                        // Non-video entries start their thread whatever the network type or
                        // download limits.
                        startCamraflageThread(messaged);
                    } else if (!((!allowCellularLoads && !(connectionType == ApiClient.ConnectionType.ConnectionTypeWiFi)) || !autoDownloadEnabled || downloadInProgress || (maxConcurrentDownloads != 0 && maxConcurrentDownloads <= this.pendingDownloads.size()))) {
                        if (!hasSavedImage(messaged)) {
                            startWorkerThread(messaged);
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
            setLockState(this.defaultLockMode > 0);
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
        if (!contact.getName().equalsIgnoreCase("")) {
            return contact.getName();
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
                this.exoPlayer = j_2.a(this, new l6.b_2(), new h5.e_2());
                this.videoPlayer.setPlayer(this.exoPlayer);
                this.videoPlayer.t();
                // The play argument decides whether playback starts on its own once ready.
                this.exoPlayer.q(play);
                final n6.g_2 dataSource = new n6.g_2();
                n6.e_2 dataSpec = new n6.e_2(uri);
                try {
                    // dataSource.c is called with the spec before the factory below hands out this
                    // same instance. Exceptions are printed or ignored.
                    dataSource.c(dataSpec);
                } catch (n6.g_2.a_2 e2) {
                    e2.printStackTrace();
                } catch (Exception e3) {
                }
                n6.d_2.a_2 factory = new n6.d_2.a_2() {
                    public n6.d_2 a() {
                        return dataSource;
                    }
                };
                this.exoPlayer.e0(new a6.f_2(dataSource.b(), factory, new m5.c_2(), null, null));
                this.exoPlayer.seekTo(0);
                this.exoPlayer.z(0);
                this.exoPlayer.o(new y_2.b_2() {
                    public void m(int playbackState) {
                    }

                    public void d(boolean isLoading) {
                    }

                    public void e(int repeatMode) {
                    }

                    public void s(boolean shuffling) {
                    }

                    public void k(h5.h_2 error) {
                    }

                    public void B(g0_2 timeline, Object manifest, int m) {
                    }

                    public void q(a6.p_2 trackGroups, l6.f_2 trackSelections) {
                    }

                    public void a(h5.w_2 playbackParameters) {
                    }

                    public void j() {
                    }

                    public void x(boolean b, int state) {
                        // State 4 hides the overlay, pauses and rewinds to the start.
                        if (state == 4) {
                            MessageActivity.this.playerOverlay.setVisibility(8);
                            MessageActivity.this.exoPlayer.q(false);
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
        Glide.with(this).load(this.conversation.getThumbnail(message)).into(holder);
    }

    private File compressVideo(final Object input, final MediaUtils.ProgressCallback callback) {
        // Null input reports onReset and returns null without touching the retriever.
        if (input == null) {
            if (callback != null) {
                callback.onReset();
            }
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (input.getClass().equals(File.class)) {
            retriever.setDataSource(((File) input).getAbsolutePath());
        } else {
            retriever.setDataSource(this, (Uri) input);
        }
        try {
            Integer.parseInt(retriever.extractMetadata(20));
        } catch (Exception e) {
        }
        if (!MediaUtils.isPlayableMp4(retriever)) {
            Toast.makeText(this, MediaUtils.getStringRes(this, R.string.error_message_video_invalid), 1).show();
            callback.onReset();
            return null;
        }
        // Metadata key 9 is the duration in milliseconds, so 45000 becomes 45.0 seconds. A longer
        // clip is clipped to the configured maximum. With a 30 second maximum, the range ends at
        // 1000000 * 30 = 30000000 and the reported duration becomes 30.
        float duration = ((float) Long.parseLong(retriever.extractMetadata(9))) / 1000.0f;
        float max_duration = MediaUtils.getMaxVideoSeconds();
        cd.h_2 range = null;
        if (duration > max_duration) {
            range = new cd.h_2(0, 1000000 * ((long) max_duration));
            duration = max_duration;
        }
        try {
            retriever.release();
        } catch (Exception e2) {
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
            dd.f_2.c();
            dd.f_2.b();
            dd.e_2 videoAlgoType = dd.f_2.a(2500000);
            if (input.getClass().equals(File.class)) {
                // The stream is kept in a field so onStart and onReset can close it after
                // compression ends.
                this.audioStream = new FileInputStream((File) input);
            } else {
                this.audioStream = (FileInputStream) getContentResolver().openInputStream((Uri) input);
            }
            this.audioDescriptor = this.audioStream.getFD();
            final float finalDuration = duration;
            ad.a_2.a().b(this.audioDescriptor, outputFile, videoAlgoType, range, new ad.a_2.c_2() {
                public void c(double progress) {
                    // Progress arrives as a fraction and is mapped to 0..100. For example, 0.42
                    // becomes 42.
                    progressBar.setProgress((int) Math.round(progress * 100.0d));
                }

                public void b() {
                    if (callback != null) {
                        callback.onZoom(finalDuration);
                    }
                }

                public void d() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }

                public void a() {
                }

                // On failure, the uncompressed media is stored in audioData and onZoom still
                // fires, so the upload goes ahead with the original.
                public void e(Exception exception) {
                    MessageActivity.this.audioData = MessageActivity.this.editedMedia;
                    callback.onZoom(finalDuration);
                }
            });
        } catch (Exception e3) {
        }
        return output;
    }

}
