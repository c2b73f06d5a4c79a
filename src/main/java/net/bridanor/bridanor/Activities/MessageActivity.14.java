package net.bridanor.bridanor.Activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import i1.ApiError;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.VideoDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

import uc.BaseActivity;

import yd.PasswordKdf;

public class MessageActivity extends BaseActivity {

    /**
     * Read once when the class loads. It decides whether videos are encrypted block-wise.
     */
    static boolean debugEnabled = CryptoUtils.isSendMessagesEnabled();
    private int groupId = 0;
    private int userId = 0;
    private JSONArray userIds = new JSONArray();
    private String contactName;
    private String contactUsername;
    private LinearLayout bubbleContainer;
    private View anchorView;
    private View attachView;
    private AtomicBoolean busy = new AtomicBoolean(false);
    private Button expireButton;
    private Button lockButton;
    private Button viewsButton;
    private boolean hasHiddenImage = false;
    private Object editedMedia = null;
    private Object audioData = null;
    private Object cover = null;
    private int contactStatus = 0;
    /**
     * Encrypted HD image or video from the last upload; null when there was no HD part.
     */
    private byte[] coverBytes = null;
    private boolean coverIsFile = false;
    private File coverFile = null;
    private String aesPassword = "";
    /**
     * Encrypted cover from the last upload. Together with mediaWidth and mediaHeight, it enables
     * the resend path.
     */
    private byte[] coverBytes2 = null;
    private boolean hasCoverFile = false;
    private File coverFile2 = null;
    private String mediaWidth = "";
    private String mediaHeight = "";
    private VideoDetails videoInfo = null;
    public JSONObject pendingPayload;
    private int defaultViews = 0;
    private int defaultTime = 0;
    private static boolean isLocked = false;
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
                    String encryptedKey = CryptoUtils.rsaEncryptWithPadding(randomKey, publicKey, usePadding);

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
                if (activity.hasCustomKey && activity.aesPassword != null && activity.coverBytes2 != null && !activity.mediaWidth.isEmpty() && !activity.mediaHeight.isEmpty()) {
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
                            // PasswordKdf, and success stays false, so no cover file is recorded.
                            image.compress(format, quality, outputStream);
                            byte[] imageData = outputStream.toByteArray();
                            outputStream.close();
                            encryptedCover = new PasswordKdf().derive(imageData, cryptoKey.toCharArray());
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
                    int[] dimensions = activity.readImageSize(imageStream);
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
                            byte[] imageData = ApiClient.readAllBytes(imageStream);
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
                        byte[] imageData = ApiClient.readAllBytes(imageStream);
                        encryptedCover = new PasswordKdf().derive(imageData, cryptoKey.toCharArray());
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
                        // For videos the source file is taken from audioData, not from
                        // editedMedia.
                        hdStream = new BufferedInputStream(new FileInputStream((File) activity.audioData));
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
                                int blockSize = CryptoUtils.defaultIterations;
                                String password = cryptoKey;
                                videoDetails = new VideoDetails();
                                videoDetails.blockSize = blockSize;
                                videoDetails.videoSize = ((File) activity.audioData).length();

                                try {
                                    // If the moov data cannot be read, moovPosition and moovData
                                    // stay unset, and the video is still encrypted and sent.
                                    AppStorage.MoovInfo info = AppStorage.readMoovInfo((File) activity.audioData);
                                    videoDetails.moovPosition = info.moovPosition;
                                    videoDetails.moovData = new RNCryptorNative().encryptBytes(info.moovBytes, cryptoKey);
                                } catch (Exception e) {
                                }

                                encryptedHd = new RNCryptorNative().encryptFileWithBlock(((File) activity.audioData).getAbsolutePath(), password, blockSize, activity.getVideoFile().getAbsolutePath());
                                useFile = isVideo;
                            } else {
                                encryptedHd = new RNCryptorNative().encryptFileNoBase64(((File) activity.audioData).getAbsolutePath(), cryptoKey, activity.getVideoFile().getAbsolutePath());
                                useFile = isVideo;
                                videoDetails = null;
                            }
                        } else {
                            encryptedHd = new PasswordKdf().derive(hdBytes, cryptoKey.toCharArray());
                            useFile = isVideo;
                            videoDetails = null;
                        }
                    } else {
                        // Handle GIF
                        byte[] hdBytes = ApiClient.readAllBytes(hdStream);
                        // GIFs are never recompressed; the bytes as read from the stream are what
                        // gets encrypted.
                        encryptedHd = CryptoUtils.loadNativeLibrary() ? new RNCryptorNative().encryptBytesNoBase64(hdBytes, cryptoKey)
                                : new PasswordKdf().derive(hdBytes, cryptoKey.toCharArray());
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
                activity.coverBytes2 = encryptedCover;
                activity.coverBytes = encryptedHd;
                activity.hasCoverFile = success;
                activity.coverFile2 = success ? tempFile2 : null;
                activity.coverIsFile = useFile;
                activity.coverFile = isVideo ? activity.getVideoFile() : encryptedFile2;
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
        WeakReference<Map<String, Object>> mapRef;

        public SendMessageFileThread(Map<String, Object> params, MessageActivity activity) {
            activityRef = new WeakReference<>(activity);
            mapRef = new WeakReference<>(params);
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
                    Map<String, Object> paramMap = mapRef.get();
                    // The video flag is copied into the key request unchanged.
                    if (paramMap != null && paramMap.containsKey("isVideo")) {
                        requestData.put("isVideo", paramMap.get("isVideo"));
                    }
                } catch (Exception paramEx) {
                }

                // On success, the key list goes straight to buildAndSendMessages. Only a failure
                // here calls showSendError and showSendComplete.
                ApiClient.post("publicKey", requestData, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        MessageActivity activity = activityRef.get();
                        Map<String, Object> localParams = mapRef.get();

                        if (activity == null)
                            return;

                        activity.buildAndSendMessages(result, localParams);
                    }

                    @Override
                    public void onFailure(ApiError error) {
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

        private PublicKeysCallback(MessageActivity activity, String message) {
            activityRef = new WeakReference<>(activity);
            messageText = message;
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
                    // Locked messages are sent with textMode "2", unlocked ones with "0".
                    postData.put("textMode", lockState == 0 ? "0" : "2");

                    //save settings
                    activity.saveSendSettings();

                    // Send the message
                    ApiClient.post("sendmessage", postData, new SendMessageCallback(activity, messageText));
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onFailure(ApiError error) {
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
        public void onFailure(ApiError error) {
            MessageActivity activity = activityRef.get();

            if (activity == null)
                return;

            activity.showSendError();
        }
    }

}
