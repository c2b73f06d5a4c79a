package net.bridanor.bridanor.Activities;

import android.content.Intent;
import android.net.Uri;
import android.widget.RelativeLayout;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;

import gd.b0_2;
import gd.e_2;
import gd.f_2;
import gd.w_2;
import gd.z_2;

import i1.ApiError;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.PrivateKey;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.Localization;
import net.bridanor.bridanor.MessageAdapter;
import net.bridanor.bridanor.R;

import org.json.JSONArray;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

import uc.BaseActivity;

import yd.b_2;

/**
 * Screen for one conversation. Every network callback and worker thread below is a static nested
 * class that holds the activity only through a WeakReference, so a pending request does not keep a
 * closed screen in memory. Once the activity is collected, a late reply is dropped.
 */
public class MessageActivity extends BaseActivity
{
    private PrivateKey privateKey;
    private int groupId = 0;
    private JSONArray userIds = new JSONArray();
    private JSONObject groupUserInfo;
    private LinearLayoutManager layoutManager;
    private boolean hasMore = false;
    /**
     * busy guards the normal load and isSending guards the load-more path. MessagesListener
     * releases whichever flag matches its own mode, on success and on failure alike.
     */
    private AtomicBoolean busy = new AtomicBoolean(false);
    private AtomicBoolean isSending = new AtomicBoolean(false);
    private RelativeLayout profileStrip;
    private boolean isGroup = false;
    private int memberCount = 0;
    /**
     * Token compared against "timeRelay" in GroupIdCallback replies. Only the reply whose value
     * equals this field switches the group.
     */
    private long relayTime = 0;

    private Object editedMedia = null;
    private String hiddenText = "";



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
        public void onFailure(ApiError error) {}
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
        public void onFailure(ApiError error) {}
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
        public void onFailure(ApiError error) {}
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
        public void onFailure(ApiError error) {}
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
        public void onFailure(ApiError error) {}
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
        public void onFailure(ApiError error) {}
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
                        activity.cancelFetchTimer();
                    } else {
                        activity.addMessages(messages);
                        activity.busy.set(false);
                        if (messages.length() > 0) {
                            activity.scrollToLatest();
                        }
                    }
                    activity.updateViewStats(jsonObject.getJSONArray("views"));
                    activity.autoDownloadMedia(messages);
                    activity.onModeSelected(jsonObject.getInt("isMuted"));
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
        public void onFailure(ApiError error)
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
        public void onFailure(ApiError error) {}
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

    private static class MuteCallback implements ApiClient.ApiCallback
    {
        private WeakReference<MessageActivity> activityRef;
        private boolean muted;

        private MuteCallback(MessageActivity activity, boolean muted)
        {
            this.activityRef = new WeakReference<>(activity);
            this.muted = muted;
        }

        @Override
        public void onSuccess(Object responseObj)
        {
            MessageActivity activity = activityRef.get();
            if (activity != null) {
                activity.refreshMenuItems(muted);
            }
        }

        @Override
        public void onFailure(ApiError error) {}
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
                activity.sendImageMessage(params, 1, hiddenFile, visibleFile);
                // Toast must be shown on the main thread. The activity is read again there because
                // it may have been collected meanwhile.
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        MessageActivity activity = activityRef.get();
                        if (activity != null) {
                            Toast.makeText(activity, Localization.getString(activity, R.string.success_image_saved), Toast.LENGTH_SHORT).show();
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
                    byte[] decrypted = new b_2().a(encrypted, message.getDecryptionKey().toCharArray());
                    activity.saveMedia(decrypted, true);
                }

                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        MessageActivity activity = activityRef.get();
                        if (activity != null) {
                            Toast.makeText(activity, Localization.getString(activity, R.string.success_video_saved), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } catch (Exception e) {}
        }
    }

    private static class CamraflageThread2 extends Thread
    {
        private int messageId;
        WeakReference<MessageActivity> activityRef;

        public CamraflageThread2(String name, int messageId, MessageActivity activity)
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

                z_2 request = new z_2.a_2()
                        .l(url)
                        .a("BridaNor-Header", jsonHeader)
                        .a("User-Agent", "bridanor-android")
                        .j("CamraflageHiddenDownload")
                        .b();
                b0_2 response = BridaNor.getPrimaryClient()
                        .b(request)
                        .l();
                // An unsuccessful response writes nothing.
                if (!response.t()) return;

                InputStream inputStream = response.a().a();
                String visibleName = getMediaFileName(messageId);
                MessageActivity activity = activityRef.get();
                if (activity != null) {
                    // "BridaNor-Cache: 0" stores the image under the high-definition name
                    String priority = response.l("BridaNor-Cache", "1");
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

    private static class CamraflageThread extends Thread
    {
        WeakReference<File> fileRef;
        public int threadId = 0;
        public String password;

        public CamraflageThread(int threadId, String password, File targetFile)
        {
            this.threadId = threadId;
            this.password = password;
            this.fileRef = new WeakReference<>(targetFile);
            setName("CamraflageThread:" + threadId);
        }

        @Override
        public void run()
        {
            try {
                String url = MessageAdapter.cameraUrl(threadId);
                Map<String, Object> headers = ApiClient.buildHeaders(null);
                String jsonHeader = "";
                try {
                    jsonHeader = new JSONObject(headers).toString();
                } catch (Exception e) {}

                z_2 request = new z_2.a_2()
                        .l(url)
                        .a("BridaNor-Header", jsonHeader)
                        .a("User-Agent", "bridanor-android")
                        .b();
                InputStream inputStream = BridaNor.getPrimaryClient()
                        .b(request)
                        .l()
                        .a().a();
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
                    decrypted = cryptor.a(encrypted, password);
                } else {
                    b_2 kdf = new b_2();
                    decrypted = kdf.a(encrypted, password.toCharArray());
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

                w_2 dm = ApiClient.createProgressClient(new ApiClient.ProgressListener()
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
                task.downloadManager = dm;
                task.downloadCallbacks = new z_2.a_2()
                        .l(url)
                        .a("BridaNor-Header", jsonHeader)
                        .a("User-Agent", "bridanor-android")
                        .j("VideoViewDownload")
                        .b();

                e_2 call = dm.b(task.downloadCallbacks);
                MessageActivity activity = activityRef.get();
                if (activity == null) return;
                // Either download synchronously on this thread or enqueue it
                if (directLoad) {
                    activity.saveDownloadedMedia(call.l(), messageId, task);
                } else {
                    // By the time the enqueued call completes, the activity or task may be gone,
                    // so both are read again. A failed call is ignored.
                    call.h0(new f_2()
                    {
                        @Override
                        public void e(e_2 call, b0_2 response)
                        {
                            MessageActivity activity = activityRef.get();
                            DownloadTask task = downloadRef.get();
                            if (activity != null && task != null) {
                                activity.saveDownloadedMedia(response, messageId, task);
                            }
                        }

                        @Override
                        public void c(e_2 call, IOException e) {}
                    });
                }
            } catch (Exception e) {}
        }
    }
}
