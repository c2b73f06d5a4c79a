package net.bridanor.bridanor.Activities;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.e0_2;
import androidx.recyclerview.widget.LinearLayoutManager;
import gd.r_2;
import gd.v_2;
import gd.w_2;
import gd.z_2;
import h5.f0_2;
import i1.t_2;
import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.ContentStreamSource;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.DatContact;
import net.bridanor.bridanor.DatContactAdapter;
import net.bridanor.bridanor.DatContactsCompletionView;
import net.bridanor.bridanor.Friend;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.PinnedTrustManager;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.TimeSlider;
import net.bridanor.bridanor.VideoDetails;
import net.bridanor.bridanor.VideoPlayer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import uc.BaseActivity;
import app.call.CallNotifier;

/**
 * Screen for one conversation, identified by groupId (0 until the first send returns a gid). It
 * keeps the media that is about to be sent, one socket per group, and per-message download threads
 * and tasks.
 */
@SuppressWarnings("unchecked")
public class MessageActivity extends BaseActivity {

    private TextView messageUserComposeTop;
    private MessageAdapter conversation;
    private int groupId = 0;
    public JSONObject pendingPayload;
    private int userId = 0;
    private JSONObject groupUserInfo;
    private ae.b_2 socketClient;
    private JSONArray userIds = new JSONArray();
    private JSONArray messageIds = new JSONArray();
    private boolean isVideo = false;
    private static int friendsRequestCode = 468;
    private Object editedMedia = null;
    private Object cover = null;
    private boolean isGroup = false;
    private Map<Integer, ChatMessage> messagesById = new HashMap<>();
    private DatContact[] contacts;
    private ArrayAdapter<DatContact> contactAdapter;
    private Button friendsButton;

    /**
     * Holds the handler only through a WeakReference, so a pending request doesn't keep it alive.
     * If it has been collected, the result is dropped. Any exception, including a result that
     * isn't a JSONObject, is swallowed.
     */
    private static class AddFriendCallback implements ApiClient.ApiCallback {
        private WeakReference<ResultCallback> handlerRef;

        private AddFriendCallback(ResultCallback handler) {
            handlerRef = new WeakReference<>(handler);
        }

        @Override
        public void onSuccess(Object result) {

            try {
                ResultCallback callback = handlerRef.get();
                // Handle null reference
                if (callback == null) {
                    return;
                }

                // Execute callback method
                callback.onResult((JSONObject) result);
            }
            catch (Exception e){

            }
        }

        /**
         * Failures are ignored, so the handler is never called when the request fails.
         */
        @Override
        public void onFailure(t_2 error) {

        }
    }

    private interface ResultCallback {
        void onResult(JSONObject result);
    }

    private boolean coverIsFile = false;
    private File coverFile = null;
    private ArrayList<Integer> timeSliderValues = TimeSlider.buildBaseDurations();
    private TextView countText2;
    private Runnable pendingTask;
    private byte[] coverBytes = null;
    private VideoPlayer attachmentDialog;
    private String aesPassword = "";
    private boolean hasCustomKey = false;
    private boolean hasCoverFile = false;
    private byte[] coverBytes2 = null;
    private File coverFile2 = null;
    private VideoDetails videoInfo = null;
    private f0_2 exoPlayer = null;
    private int defaultViews = 0;
    private int defaultTime = 0;
    private LinearLayout bubbleContainer;
    private int lastGroupId = 0;
    private PrivateKey privateKey;
    private int lastErrorCode = 0;
    private BroadcastReceiver messageReceiver;
    private Handler handler = new Handler();
    private Map<Integer, Thread> threadById = new HashMap<>();
    private Map<Integer, DownloadTask> pendingDownloads = new HashMap<>();
    private View anchorView;
    private RelativeLayout overlayLayout;
    private DatContactsCompletionView contactsView2;
    private ProgressBar progressBar;
    private RelativeLayout attachmentLayout;
    private RelativeLayout composeContainer;
    private LinearLayoutManager layoutManager;
    public RelativeLayout activeItemLayout;

    /**
     * Holds the activity weakly. The status is applied only when the response has "status" and the
     * activity still exists.
     */
    private static class BlockUserCallback implements ApiClient.ApiCallback {
        private WeakReference<MessageActivity> activityRef;

        private BlockUserCallback(MessageActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(Object result) {

            try {
                MessageActivity activity = activityRef.get();
                final JSONObject obj = (JSONObject) result;

                if (obj.has("status") && activity != null) {
                    activity.applyMenuMode(obj.getInt("status"), true);
                    activity.updateLayoutState(-1, 0);
                }

            }
            catch (Exception e){

            }
        }

        @Override
        public void onFailure(t_2 error) {

        }
    }

    /**
     * Callable from the main thread or a worker thread; UI changes are posted when needed. Sends
     * the default params as strings, details under "android-data", always a "cover" part, a
     * "hidden" part when one is set, and the video fields when isVideo. Throws JSONException if
     * the response isn't JSON, or if a successful one has no "details" object or gid.
     */
    private void sendMessageWithMedia(JSONObject details) throws JSONException {
        final w_2 client = BridaNor.getPrimaryClient();
        final Map<String, Object> params = ApiClient.getDefaultParams(null);
        final v_2.a_2 body = new v_2.a_2().f(v_2.j);
        String endpoint = "sendmessage";

        for (String k : params.keySet()) {
            Object obj = params.get(k);
            // Every default param value must be non-null, since each is sent as its toString().
            String objStr = obj.toString();
            body.a(k, objStr);
        }

        body.a("android-data", details.toString());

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

        // Upload size is the cover part (coverFile2 when hasCoverFile, else coverBytes2) plus the
        // hidden part (coverFile when coverIsFile, else coverBytes). Each file length is cast to
        // int, so it must fit in an int. For example, a 40,000-byte cover and a 60,000-byte hidden
        // part give 100,000. After 50,000 hidden bytes have gone, progress is (40,000 + 50,000) /
        // 100,000 = 90%.
        int totalSize = (hasCoverFile ? (int) coverFile2.length() : (coverBytes2 != null ? coverBytes2.length : 0)) + (coverIsFile ? (int) coverFile.length() : (coverBytes != null ? coverBytes.length : 0));

        // The cover part is added on every send, before the hidden part. The hidden part's
        // progress offset depends on that order.
        if (hasCoverFile) {

            body.c(r_2.g("Content-Disposition", "form-data; name=\"cover\"; filename=\"cover\""),
                    new ContentStreamSource(coverFile2, "image/*", new ContentStreamSource.ProgressListener() {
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

            body.c(r_2.g("Content-Disposition", "form-data; name=\"cover\"; filename=\"cover\""),
                    new ContentStreamSource(coverBytes2, "image/*", new ContentStreamSource.ProgressListener() {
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

        // The hidden part is added only when coverBytes is set or coverIsFile is true.
        if (coverBytes != null || coverIsFile) {

            if (coverIsFile){

                body.c(r_2.g("Content-Disposition", "form-data; name=\"hidden\"; filename=\"hidden\""),
                        new ContentStreamSource(coverFile, "image/*", new ContentStreamSource.ProgressListener() {
                            @Override
                            public void onProgress(long uploaded) {

                                // Adds coverBytes2.length so the bar carries on from where the
                                // cover part ended.
                                uploaded += coverBytes2.length;
                                float percent = 100 * (((float) uploaded) / totalSize);
                                uploadProgress.setProgress(Math.round(percent));
                            }

                        }));
            }
            else {

                body.c(r_2.g("Content-Disposition", "form-data; name=\"hidden\"; filename=\"hidden\""),
                        new ContentStreamSource(coverBytes, "image/*", new ContentStreamSource.ProgressListener() {
                            @Override
                            public void onProgress(long uploaded) {

                                uploaded += coverBytes2.length;
                                float percent = 100 * (((float) uploaded) / totalSize);
                                uploadProgress.setProgress(Math.round(percent));
                            }

                        }));
            }
        }

        saveSendSettingsFor(false);

        final String reqStr = ApiClient.getApiUrl(endpoint);
        String endpointUrl = reqStr;

        // Video sends go to the host from getUploadHost(true) instead of the default API URL.
        if (isVideo) {

            if (videoInfo != null) {

                body.a("videoDetails[type]", "1");
                body.a("videoDetails[blockSize]", "" + videoInfo.blockSize);
                body.a("videoDetails[moovPosition]", "" + videoInfo.moovPosition);
                body.a("videoDetails[videoSize]", "" + videoInfo.videoSize);
                // The moov part is not included in totalSize and reports no progress, so the bar
                // can reach 100% before it is sent.
                body.c(r_2.g("Content-Disposition", "form-data; name=\"moov\"; filename=\"moov\""),
                        new ContentStreamSource(videoInfo.moovData, "application/octet-stream", new ContentStreamSource.ProgressListener() {
                            @Override
                            public void onProgress(long uploaded) {

                            }

                        }));
            }

            endpointUrl = ApiClient.getApiUrlForHost(endpoint, ApiClient.getUploadHost(true));
        }

        final v_2 bodyBuilt = body.e();

        String respStr = client.b(new z_2.a_2()
                .l(endpointUrl)
                .a("User-Agent", "chatapp-android")
                .g(bodyBuilt)
                .b()).l().a().u();
        final JSONObject result = new JSONObject(respStr);

        // The upload container is hidden whatever the outcome, before the result is examined.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.messageUserVideoUploadContainer).setVisibility(View.GONE);
            }
        });

        if (result.has("result") && ApiClient.isSuccess(result.get("result"))) {

            final JSONObject responseDetails = result.getJSONObject("details");
            // groupId 0 means no conversation exists yet. The response gid becomes the current
            // group, and messages are fetched for it below.
            final boolean loadMessages = (groupId == 0) ? true : false;

            if (loadMessages) {
                switchGroup(responseDetails.getInt("gid"));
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
            coverBytes = null;
            coverBytes2 = null;
            videoInfo = null;
            coverFile = null;
            coverFile2 = null;
            coverIsFile = false;
            hasCoverFile = false;
            hasCustomKey = false;
            aesPassword = "";

            if (loadMessages) {

                fetchMessages(false);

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
     * takes the arguments in the order delay, key, file.
     */
    private Thread createHiddenDownloadThread(int delay, File file, String key) {

        return new CamraflageThread(delay, key, file);
    }

    /**
     * exoPlayer is set to null only if every call before it succeeds. If one throws, the field
     * keeps the player.
     */
    private void releaseMediaRecorder() {

        if (exoPlayer != null) {

            try {

                exoPlayer.q(false);
                exoPlayer.j0();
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

        ApiClient.postRequest("blockUser", data, new BlockUserCallback(this));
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

        ApiClient.postRequest("addFriend", data, new AddFriendCallback(handler));
    }

    /**
     * Cancels every call in both collections whose e().i() equals "CamraflageHiddenDownload" and
     * leaves all other calls alone. An exception on one call doesn't stop the loop.
     */
    private void cancelHiddenDownloads() {

        w_2 client = BridaNor.getPrimaryClient();

        client.n().a();

        for (gd.e_2 call : client.n().i()) {

            try {
                if (call.e().i().equals("CamraflageHiddenDownload")) {
                    call.cancel();
                }

            } catch (Exception e) {

            }
        }

        for (gd.e_2 call : client.n().j()) {

            try {
                if (call.e().i().equals("CamraflageHiddenDownload")) {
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
                    if (result.has("result") && ApiClient.isSuccess(result.get("result"))) {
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
                avatar.setLayoutParams(new e0_2.a_2((int) BridaNor.dpToPx(12), -1));
                bubbleContainer.addView(avatar);

                ViewGroup.MarginLayoutParams imgParam = (ViewGroup.MarginLayoutParams) avatar.getLayoutParams();
                imgParam.leftMargin = (int) BridaNor.dpToPx(2);

                // A positive profileImage loads the picture. Otherwise a drawable is built from
                // the two colours. In both cases the tag is set to the user id only once the image
                // or background is in place.
                if (profileImage > 0) {

                    j2.c_2 target = new j2.c_2<Bitmap>() {
                        @Override
                        public void d(Bitmap resource, k2.b_2<? super Bitmap> transition) {

                            avatar.setImageBitmap(resource);
                            avatar.setTag(id);
                        }

                        @Override
                        public void m(Drawable placeholder) {

                        }
                    };
                    i2.a_2 options = (i2.h_2) new i2.h_2().d0((int) BridaNor.dpToPx(12), (int) BridaNor.dpToPx(12));
                    options.f();
                    options.s0(new z1.z_2((int) BridaNor.dpToPx(12)));
                    com.bumptech.glide.c_2.x(this)
                        .f()
                        .O0(AccountManager.getProfileImageUrl(id, profileImage))
                        .b(options)
                        .F0(target);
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

            // Below API 24 the subclass also overrides U with an empty body. Apart from that, both
            // branches are identical.
            if (sdk >= Build.VERSION_CODES.N){
                socketClient = new ae.b_2(new URI("wss://s.chatapp.example:8081"), headers) {
                    @Override
                    public void N(int code, String reason, boolean remote) {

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
                    public void Q(Exception ex) {

                        socketClient = null;
                        // Counts failures in a row; the handshake override resets the count to 0.
                        lastErrorCode += 1;
                    }

                    @Override
                    public void R(String message) {

                        handleTypingCommand(message);
                    }

                    @Override
                    public void S(ByteBuffer message) {

                        // Binary messages are decoded as UTF-8 and go through the same handler as
                        // text.
                        String decoded = new String(message.array(), StandardCharsets.UTF_8);
                        handleTypingCommand(decoded);
                    }

                    @Override
                    public void T(ge.h_2 handshakedata) {

                        lastErrorCode = 0;

                        // Handshake success cancels the pending task posted on handler.
                        cancelPendingTask();
                    }
                };

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, saved, null);

                SSLSocketFactory factory = sc.getSocketFactory();
                socketClient.Z(factory);
                socketClient.I();
            }
            else {
                socketClient = new ae.b_2(new URI("wss://s.chatapp.example:8081"), headers) {
                    @Override
                    public void N(int code, String reason, boolean remote) {

                        socketClient = null;

                        if (code > 0 && remote && code != 1000) {

                            MessageActivity.this.connect();
                        }
                    }

                    @Override
                    public void Q(Exception ex) {

                        socketClient = null;
                        lastErrorCode += 1;
                    }

                    @Override
                    public void R(String message) {

                        handleTypingCommand(message);
                    }

                    @Override
                    public void S(ByteBuffer message) {

                        String decoded = new String(message.array(), StandardCharsets.UTF_8);
                        handleTypingCommand(decoded);
                    }

                    @Override
                    public void T(ge.h_2 handshakedata) {

                        lastErrorCode = 0;

                        cancelPendingTask();
                    }

                    @Override
                    protected void U(SSLParameters sslParameters) {

                    }
                };

                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, saved, null);

                SSLSocketFactory factory = sc.getSocketFactory();
                socketClient.Z(factory);
                socketClient.I();
            }

        }
        catch (Exception e){

        }
    }

    /**
     * Starts the thread immediately. For example, delay 30 gives the queue name
     * "net.bridanor.android.MessageQueue.camraflage.30".
     */
    private Thread startCamraflageThread(int delay) {

        Thread thread = new CamraflageThread2(getQueueName(delay), delay, this);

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
     * attachmentDialog is set to null only if every step succeeds. With no parent, the cast call
     * throws and the field keeps the dialog.
     */
    private synchronized void releaseVideoView() {

        if (attachmentDialog != null) {
            try {
                attachmentDialog.stop();
                attachmentDialog.destroy();
                ((ViewGroup) attachmentDialog.getParent()).removeView(attachmentDialog);
                attachmentDialog = null;

            } catch (Exception e) {

            }
        }
    }
}
