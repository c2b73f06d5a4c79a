/*
 * Runs an incoming video call as a foreground service. onStartCommand reads the CallParcel from
 * the start intent, registers ringer-mode and screen-off receivers, and hands the rest to a worker
 * thread in showIncomingCall. That thread opens a server-sent-events stream to the call server,
 * builds a high-priority full-screen notification with accept and decline actions, then starts the
 * foreground state, a main-looper timeout and a partial wake lock, and registers
 * CallResponseReceiver. Stream commands, the timer, the decline action and accept all reach
 * tearDown, which undoes receivers, timer, wake lock, ringtone, vibration and the foreground
 * notification. The cancel and timeout paths then post a missed-call notification whose call-back
 * and ignore actions go to MissedCallResponseBroadCastReceiver.
 */
package net.bridanor.bridanor.call;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.bridanor.bridanor.Activities.MainActivity;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.CacheStore;
import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.PinnedTrustManager;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.AccountManager;

import app.call.CallConstants;
import app.call.CallNotifier;
import app.call.CallParcel;
import app.call.CallUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.app.NotificationCompat;

import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.json.JSONObject;

/**
 * The per-call fields are instance state that each onStartCommand overwrites, so a second start
 * while ringing replaces callId, callParcel and extras for every later step.
 */
public class IncomingCallService extends Service {

    /**
     * Serves as the foreground notification id and as the form field sent to the call server. It
     * is also the fallback when a response broadcast carries no callId, since that extra defaults
     * to 0.
     */
    private int callId = 0;
    private CallParcel callParcel;
    /**
     * Replaced by the parcel's getCallTimeout when a parcel arrives; scheduleTimeout treats the
     * value as seconds and multiplies it by 1000.
     */
    private int timeoutSeconds = 45000;
    /**
     * Created once by scheduleTimeout and then reused, so removeCallbacks in cancelTimeout always
     * targets the same object that was posted.
     */
    private Runnable timeoutRunnable;
    /**
     * Bound to the main looper, so onCallTimeout runs on the main thread even though scheduling
     * happens on the worker and stream threads.
     */
    private Handler handler;
    private String callerName = "";
    /**
     * The start intent's extras, copied wholesale into both the full-screen intent and the accept
     * intent.
     */
    private Bundle extras;
    /**
     * Static: assigned in showIncomingCall and tested in tearDown to decide whether to cancel the
     * foreground notification; once set in the process it stays set for later instances.
     */
    private static NotificationManager incomingNotificationManager;
    /**
     * Content and full-screen intent of the ringing notification; it opens IncomingCallActivity.
     */
    private PendingIntent answerPendingIntent = null;
    /**
     * Written from OkHttp's stream callback threads, not from the main thread.
     */
    public int callState = 0; /// 0:init, 1:open, -1:closed
    /**
     * Partial wake lock held from showIncomingCall until tearDown; it is null whenever no lock is
     * held.
     */
    private PowerManager.WakeLock wakeLock;
    private String channelId = "incomingCallChannelId";
    /**
     * Large icon for the ringing notification, reused later by the missed-call notification.
     */
    private Bitmap avatar = null;
    private PendingIntent acceptPendingIntent = null;
    private PendingIntent declinePendingIntent = null;
    private CallResponseReceiver responseReceiver = null;
    /**
     * Set by the stream thread when the server supplies its own timeout and read by startTimeout
     * on the worker thread. When true, it keeps the local timeout from replacing the server's
     * delay.
     */
    private volatile boolean serverTimeoutReceived = false;
    /**
     * Assigned only near the end of showIncomingCall; until then, tearDown sends no local end
     * broadcast.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it is shared by every instance in the process; connectToCallServer passes any
     * previous value to cancel() and clears it before assigning a new one.
     */
    public static EventSource activeConnection;
    /**
     * Calls CallUtils.startIncomingAlert whenever the system reports a ringer-mode change while
     * ringing. It is registered in onStartCommand and unregistered in tearDown.
     */
    BroadcastReceiver ringerModeReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == AudioManager.RINGER_MODE_CHANGED_ACTION) {
                CallUtils.startIncomingAlert(context);
            }
        }
    };

    /**
     * When the screen turns off and CallUtils reports ringer mode 2, only the ringtone is stopped;
     * vibration and the notification keep running.
     */
    BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == Intent.ACTION_SCREEN_OFF) {
                int ringerMode = CallUtils.getRingerMode(context);
                if (ringerMode == 2) {
                    CallUtils.stopRingtone();
                }
            }
        }
    };

    /**
     * Assigned from the clock in showMissedCallNotification before the call-back intent is built,
     * because createCallBackIntent reads this field for its extra and request code.
     */
    private int missedCallNotificationId = 0;
    private Notification missedNotification;
    private static NotificationManager missedNotificationManager;
    /**
     * Static like callBackIntent. When callParcel is null, createCallBackIntent returns early and
     * the value left from an earlier missed call stays in place.
     */
    private static PendingIntent callBackPendingIntent;
    private static Intent callBackIntent;
    private PendingIntent ignorePendingIntent = null;

    /**
     * A cancel from the caller is handled like an unanswered timeout: ringing stops and a
     * missed-call notification is posted.
     */
    private void onCallCancelled(){
        onCallTimeout();
    }

    /**
     * The call was taken on another device, so this one stops ringing without posting a missed
     * call.
     */
    private void onAcceptedOnOtherDevice(){
        endCall();
    }

    /**
     * A denial ends ringing the same way; no decline request goes to the server, unlike
     * declineCall.
     */
    private void onCallDenied(){
        endCall();
    }

    /**
     * Receives the action bridanor.incomingCallBroadCast.Response, which the notification's
     * decline action sends. A missing callId extra yields 0, which declineCall and acceptCall
     * replace with the service's own id. Every delivery ends in tearDown, even for an unknown or
     * missing responseType.
     */
    public class CallResponseReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            int callId = intent.getIntExtra("callId", 0);
            String responseType = intent.getStringExtra("responseType");
            if(responseType!=null) {
                if (responseType.equals("ReceiverCallDecline")) {
                    declineCall(callId);
                } else if (responseType.equals("CallAccept")) {
                    acceptCall(callId);
                }else if (responseType.equals("CallerCallDecline")) {

                }
            }
            // Decline and accept have already run tearDown through endCall, so this is a second
            // pass. Its unregister calls catch the exception thrown for a receiver that is no
            // longer registered.
            tearDown();
        }
    }

    /**
     * Opens or reuses the call screen for the parcel's receiver. Both arguments must be non-null,
     * otherwise nothing happens.
     */
    private static void openCallScreen(CallParcel  callParcel, Context context){
        if(callParcel == null || context == null) return;

        // An empty receiver id becomes 0, and "42" becomes 42. Any other non-numeric text throws
        // NumberFormatException out of this method.
        int userId = "".equals(callParcel.getReceiverUserId()) ? 0 : Integer.parseInt(callParcel.getReceiverUserId());
        VideoCallActivity videoCallActivity = CallNotifier.findVideoCallActivity();

        // A destroyed or finishing activity counts as absent, so a fresh VideoCallActivity is
        // started instead.
        if(videoCallActivity == null || videoCallActivity.isDestroyed() || videoCallActivity.isFinishing()) {
            ///start VideoCallActivity
            Intent videoIntent  = new Intent(context, VideoCallActivity.class);
            // Rebuilds the parcel around the parsed id, so an empty id is passed on as "0".
            CallParcel newCallParcel = new CallParcel(userId+ "" ,callParcel.getUserName(), callParcel.getDisplayName(), callParcel.getProfileImage(), callParcel.getProfileColor(), callParcel.getProfileBGColor(), callParcel.isCallable());
            videoIntent.putExtra("callParcel", newCallParcel);
            videoIntent.putExtra("callType", 1);
            videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(videoIntent);
        }else{
            ///VideoCallActivity Already Started
            if(userId != videoCallActivity.getCallProfileId()){
                String message = AppStorage.getStringRes(context, R.string.message_make_another_call);
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            else{
                BridaNor.restartActivity(videoCallActivity);
            }
        }
    }

    /**
     * Refreshes the friends list through ApiClient, stores it in CacheStore under "friends", then
     * opens the call screen from the cached friend entry. Request errors are ignored, so a failed
     * fetch opens nothing.
     */
    public static void loadFriendsAndOpenCall(final CallParcel  callParcel, final int callId, final Context context){
        ApiClient.request("friends", null, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                try{
                    // The cast expects a JSONObject; any other response type, or a failure while
                    // opening, lands in the empty catch and no screen opens.
                    CacheStore.saveCache("friends", ((JSONObject)response).toString());
                    openCallFromParcel(callParcel, callId, context);
                }catch (Exception e){

                }
            }
            @Override
            public void onError(VolleyError error) { }
        });
    }



    /**
     * Nulls the field after release so a repeated call does nothing; exceptions from release are
     * discarded.
     */
    private void releaseWakeLock(){
        try{
            if(wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }catch (Exception e){

        }
    }

    /**
     * Unregisters any receiver left from an earlier call before creating a fresh one;
     * showIncomingCall registers the new instance right after this returns.
     */
    private void resetResponseReceiver(){
        if(responseReceiver != null){
            try{
                unregisterReceiver(responseReceiver);
            }catch (Exception e) {}
        }
        responseReceiver = new CallResponseReceiver();
    }

    /**
     * Synchronized on the service, like startTimeout and scheduleTimeout. It returns once the
     * EventSource exists; OkHttp then connects and delivers onOpen, onEvent and onClosed on its
     * own threads, concurrently with the rest of showIncomingCall.
     */
    private synchronized void connectToCallServer() {
        // Each call's connection decides anew whether the server sent a timeout.
        serverTimeoutReceived = false;
        if (activeConnection != null) {
            // The earlier stream is cancelled before the static handle is reused for this call.
            try { activeConnection.cancel(); activeConnection = null; } catch (Exception ignored) {}
        }
        PinnedTrustManager trustManager = new PinnedTrustManager();
        // A fresh client is built per call with the pinned trust manager. A read timeout of 0
        // disables it in OkHttp, so the stream can stay idle between events for the whole ringing
        // period.
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(ApiClient.socketFactory(trustManager), trustManager)
                .readTimeout(0L, TimeUnit.SECONDS)
                .build();
        EventSource.Factory factory = EventSources.createFactory(client);
        Map<String, Object> params = ApiClient.getDefaultParams(null);
        String urlStr = "https://voip.service.example/call/client";
        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The call id is the first form field, followed by every default parameter.
        formBuilder.addFormDataPart("callId", callId + "");
        // Every value from getDefaultParams must be non-null; toString() on a null value throws and the
        // thread ends before activeConnection is assigned.
        for (String key : params.keySet()) {
            formBuilder.addFormDataPart(key, params.get(key).toString());
        }
        MultipartBody formBody = formBuilder.build();
        activeConnection = factory.newEventSource(new Request.Builder()
                .url(ApiClient.resolveUrl(urlStr)).post(formBody).build(),
                new EventSourceListener() {
                    @Override
                    public void onOpen(EventSource c, Response response) {
                        callState = 1;
                    }
                    @Override public void onEvent(EventSource c, String connectionId, String type, String message) {
                        if (type.equalsIgnoreCase("message")) {
                            try {
                                JSONObject jsonObject = new JSONObject(message);
                                if (jsonObject.has("result")) {
                                    // A falsy result ends the call and skips any command in the
                                    // same message. For {"result":true,"timeout":30}, the pending
                                    // timer is cancelled and a new one fires after 30000 ms; the
                                    // flag also stops a later startTimeout from overriding it.
                                    if (!ApiClient.toBoolean(jsonObject.get("result"))) { endCall(); return; }
                                    if (jsonObject.has("timeout")) { serverTimeoutReceived = true; scheduleTimeout(jsonObject.getInt("timeout")); }
                                }
                                // A missing command becomes "" and matches no case. JSON errors
                                // fall into the empty catch, so a malformed message changes
                                // nothing.
                                String command = jsonObject.has("command") ? jsonObject.getString("command") : "";
                                // cancelled and cancel lead to onCallTimeout and a missed-call
                                // notification. denied, deny and accepted-otherdevice end ringing
                                // without one.
                                switch (command)
                                {
                                    case "cancelled":
                                        onCallCancelled();
                                        break;
                                    case "denied":
                                        onCallDenied();
                                        break;
                                    case "accepted-otherdevice":
                                        onAcceptedOnOtherDevice();
                                        break;
                                    case "deny":
                                        onCallDenied();
                                        break;
                                        case "cancel":
                                            onCallCancelled();
                                            break;
                                }

                            } catch (Exception e) { }
                        }
                    }
                    // A stream closed by the server marks the state closed and ends ringing.
                    @Override public void onClosed(EventSource c) { callState = -1; endCall(); }
                    // A failure neither ends the call nor reconnects; the timer and the
                    // notification actions remain the ways out.
                    @Override public void onFailure(EventSource c, Throwable t, Response r) { }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: returning null means clients cannot bind.
        return null;
    }

    /**
     * Each builder method stores its PendingIntent in a field that the notification builder reads,
     * so this must run before the builder.
     */
    private void createPendingIntents(){
        createDeclineIntent();
        createAnswerIntent();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Lowers the flag also when the service is destroyed without tearDown having run.
        CallConstants.callPermissionsGranted = false;
        super.onDestroy();
    }

    /**
     * Releasing first means repeated calls never stack holds. The partial lock keeps the CPU awake
     * with no time limit until releaseWakeLock runs in tearDown.
     */
    private void acquireWakeLock() {
        releaseWakeLock();
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Messenger:IncomingVideoCall:WakeLockTag");
        wakeLock.acquire();
    }

    /**
     * The intent must carry extras, because getExtras() returning null would fail on the next
     * line. Without a "callParcel" extra, the previous callId, timeout and caller name stay in
     * effect.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        extras = intent.getExtras();
        callParcel = extras.getParcelable("callParcel");
        if (callParcel != null) {
            callId = callParcel.getCallId();
            timeoutSeconds = callParcel.getCallTimeout();
            callerName = callParcel.getDisplayName();
        }
        // Receivers are registered before the worker starts, so tearDown can unregister them
        // whichever path ends the call.
        registerRingerModeReceiver();
        registerScreenOffReceiver();
        // A worker thread is needed because showIncomingCall blocks on Glide's submit().get() for
        // the avatar, which must not run on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                    showIncomingCall();
            }
        }).start();
        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    private void registerScreenOffReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
    }

    private void registerRingerModeReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        registerReceiver(ringerModeReceiver, filter);
    }

    /**
     * Order matters here. The stream opens first, so server events can arrive while the
     * notification is built. The pending intents exist before the builder reads them,
     * startForeground precedes the timer and wake lock, and the response receiver is registered
     * last.
     */
    private void showIncomingCall(){

            connectToCallServer();
            Intent intent = new Intent(this, IncomingCallActivity.class);
            intent.putExtras(extras);
            intent.putExtra("callId", callId);
            intent.putExtra("callParcel", callParcel);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                 // Under FLAG_UPDATE_CURRENT with the fixed request code
                 // CallConstants.missedNotificationId, a new ringing call overwrites the extras of
                 // the previous answer intent. From Android S on, a mutability flag must be given.
                 answerPendingIntent = PendingIntent.getActivity(this, CallConstants.missedNotificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
             }else{
                 answerPendingIntent = PendingIntent.getActivity(this, CallConstants.missedNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
             }
            // Must be set before createNotificationChannel, which uses it to create the channel.
            incomingNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            createNotificationChannel();
            createPendingIntents();
            // The launcher icon stays as the avatar when the parcel is missing or image loading
            // fails.
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);
            avatar = drawable.getBitmap();
            if(callParcel != null) {

                    // A remote image is fetched only when both the profile image and the receiver
                    // uid are positive; otherwise a colored placeholder is drawn.
                    if (callParcel.getProfileImage() > 0 && callParcel.getReceiverUid() > 0) {
                        String receiverAvatarUrl = AccountManager.buildProfileImageUrl(callParcel.getReceiverUid(), callParcel.getProfileImage());
                        if (receiverAvatarUrl != null && receiverAvatarUrl.length() > 0) {
                            try {
                                // Blocks this worker thread until Glide returns the bitmap; any
                                // failure keeps the launcher icon.
                                avatar = com.bumptech.glide.Glide.with(getBaseContext())
                                        .asBitmap()
                                        .load(receiverAvatarUrl)
                                        .submit()
                                        .get();
                            } catch (Exception e) {

                            }
                        }

                    } else {
                        Drawable drawable1 = AppStorage.createAvatarDrawable(callParcel.getProfileBGColor(), callParcel.getProfileColor());
                        // The drawable's intrinsic size becomes the bitmap size. A width or height
                        // of 0 or -1 makes createBitmap throw, which is caught and leaves the
                        // launcher icon.
                        int width = drawable1.getIntrinsicWidth();
                        int height = drawable1.getIntrinsicHeight();
                        try {
                            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            drawable1.setBounds(0, 0, width, height);
                            drawable1.draw(canvas);
                            avatar = bitmap;
                        } catch (Exception ignored) {
                        }
                    }

                }

                    // The full-screen intent plus high priority let the notification appear over
                    // the lock screen; the ongoing flag keeps it from being swiped away while
                    // ringing.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
                    builder.setSmallIcon(R.drawable.incoming_call)
                            .setLargeIcon(avatar)
                            .setContentTitle(callerName)
                            .setContentText("Incoming Call...")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory("call")
                            .setContentIntent(answerPendingIntent)
                            .setFullScreenIntent(answerPendingIntent, true)
                            .setAutoCancel(true)
                            .setOngoing(true)
                    .addAction(R.drawable.bridanor_logo, CallUtils.getColoredText(this, R.string.call_accept, R.color.accept_color), acceptPendingIntent)
                    .addAction(R.drawable.bridanor_logo, CallUtils.getColoredText(this, R.string.call_decline, R.color.decline_color), declinePendingIntent);

                    // An IncomingCallActivity already on screen gets the new call id and parcel
                    // before the notification is posted.
                    notifyIncomingCallActivity();
                    Notification notification = builder.build();
                    notification.flags = Notification.FLAG_NO_CLEAR;
                    CallConstants.callPermissionsGranted = true;
                    // callId doubles as the notification id, which tearDown later cancels.
                    startForeground(callId, notification);
                    // Runs after connectToCallServer, so a server timeout that has already arrived
                    // is left in place.
                    startTimeout();
                    acquireWakeLock();
                    // From here on, tearDown also sends the local end broadcast.
                    localBroadcastManager = LocalBroadcastManager.getInstance(this);
                    resetResponseReceiver();
                    IntentFilter callResponseFilter = new IntentFilter();
                    callResponseFilter.addAction("bridanor.incomingCallBroadCast.Response");
                    // The decline intent sets this app's package, so it still reaches this
                    // non-exported receiver.
                    AppStorage.registerNotExportedReceiver(this, responseReceiver, callResponseFilter);
    }

    /**
     * Everything is wrapped in a catch-all, so a failure here does not propagate out of
     * onCallTimeout. A clock-derived id gives consecutive missed calls different notifications and
     * request codes, so a later one neither replaces an earlier notification nor overwrites its
     * action extras.
     */
    private void showMissedCallNotification(){
        String notificationText =  callerName;
        try{
            // Keeps only the low 32 bits of the millisecond clock, which can be negative;
            // notification ids accept any int.
            missedCallNotificationId = (int) System.currentTimeMillis();
            missedNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "missedCallChannelId");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_LOW: missed calls show on this channel without sound.
                NotificationChannel notificationChannel = new  NotificationChannel("missedCallChannelId", "Missed Call", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                missedNotificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId("missedCallChannelId");
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("isFromMissedCallNotification", true);
            intent.putExtra("callParcel", callParcel);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, missedCallNotificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            }else{
                pendingIntent = PendingIntent.getActivity(this, missedCallNotificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            // createCallBackIntent reads missedCallNotificationId from the field, so it must
            // follow the assignment above. Both methods return early when callParcel is null,
            // leaving the fields with their previous values.
            createCallBackIntent();
            createIgnoreIntent(missedCallNotificationId);
            NotificationCompat.Builder builder2 = new NotificationCompat.Builder(this, "missedCallChannelId")
                    .setSmallIcon(R.drawable.missed_call)
                    .setContentTitle(notificationText)
                    .setContentText("Missed Video Call")
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)

                    .setStyle(new  NotificationCompat.DecoratedCustomViewStyle())
                    .addAction(R.drawable.bridanor_logo, CallUtils.getColoredText(this, R.string.call_back, R.color.accept_color), callBackPendingIntent)
                    .addAction(R.drawable.bridanor_logo, CallUtils.getColoredText(this, R.string.text_ignore, R.color.accept_color), ignorePendingIntent);
            // Reuses the avatar resolved while ringing; it is null only if showIncomingCall never
            // set one.
            if(avatar != null){
                builder2.setLargeIcon(avatar);
            }
            missedNotification = builder2.build();
            missedNotificationManager.notify(missedCallNotificationId, missedNotification);
        }catch (Exception e){

        }
    }


    /**
     * Looks up the friend entry by the numeric receiver id, and a non-numeric id throws.
     * openCallScreen returns early if the lookup gives null.
     */
    private static void openCallFromParcel(CallParcel parcel, int callId, Context context){
        if(context == null || parcel == null) return;
        CallParcel cachedCallParcel = CallUtils.findFriendCallParcel(Integer.parseInt(parcel.getReceiverUserId()));
        openCallScreen(cachedCallParcel, context);
    }

    /**
     * The local timeout is used only when the current stream has not yet supplied one.
     */
    private  synchronized void  startTimeout(){
        if (serverTimeoutReceived) return;
        int timeout = timeoutSeconds;
        scheduleTimeout(timeout);
    }

    /**
     * Cancels any pending timer before posting, so only one is queued. For example, a local
     * 60-second timer followed by a server value of 20 leaves just a 20-second timer from the
     * server message. The delay is computed in int, so values above 2,147,483 seconds overflow.
     */
    private  synchronized void  scheduleTimeout(int timeout){
        //Timeout callback
        cancelTimeout();
        if(handler == null){
            handler = new Handler(Looper.getMainLooper());
        }
        if(timeoutRunnable == null) {
            timeoutRunnable = new Runnable() {
                public void run() {
                    onCallTimeout();
                }
            };
        }
        handler.postDelayed(timeoutRunnable, timeout * 1000);
    }

    /**
     * The accept action opens VideoCallActivity directly with hasAnswered true, carrying the same
     * extras as the full-screen intent.
     */
    private void createAnswerIntent(){
        Intent answerIntent = new Intent(this, VideoCallActivity.class);
        answerIntent.putExtras(extras);
        answerIntent.putExtra("callId", callId);
        answerIntent.putExtra("callParcel", callParcel);
        answerIntent.putExtra("hasAnswered", true);
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            acceptPendingIntent = PendingIntent.getActivity(this, CallConstants.incomingNotificationId, answerIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            acceptPendingIntent = PendingIntent.getActivity(this, CallConstants.incomingNotificationId, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Decline is a broadcast rather than an activity. Pressing it reaches CallResponseReceiver
     * with responseType ReceiverCallDecline and this call's id, and setPackage limits delivery to
     * this app.
     */
    private void createDeclineIntent(){
        Intent receiverCallDeclineIntent = new Intent();
        receiverCallDeclineIntent.putExtra("callId", callId);
        receiverCallDeclineIntent.putExtra("callParcel", callParcel);
        receiverCallDeclineIntent.putExtra("responseType", "ReceiverCallDecline");
        receiverCallDeclineIntent.setAction("bridanor.incomingCallBroadCast.Response");
        receiverCallDeclineIntent.setPackage(getPackageName());
        receiverCallDeclineIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            declinePendingIntent =  PendingIntent.getBroadcast(this, CallConstants.ongoingNotificationId, receiverCallDeclineIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            declinePendingIntent =  PendingIntent.getBroadcast(this, CallConstants.ongoingNotificationId, receiverCallDeclineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * An explicit component, so the ignore action goes straight to
     * MissedCallResponseBroadCastReceiver. The notification id is both the extra that says which
     * notification to cancel and the request code.
     */
    private void createIgnoreIntent(int notificationId){
        if(callParcel == null) return;
        Intent receiverCallIgnoreIntent =  new Intent(this, MissedCallResponseBroadCastReceiver.class);
        receiverCallIgnoreIntent.putExtra("responseType", "bridanor.missedCallBroadCast.Response.Ignore");
        receiverCallIgnoreIntent.putExtra("missedCallNotificationId", notificationId);
        receiverCallIgnoreIntent.setAction("bridanor.missedCallBroadCast.Response.Ignore");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ignorePendingIntent = PendingIntent.getBroadcast(this, notificationId, receiverCallIgnoreIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            ignorePendingIntent = PendingIntent.getBroadcast(this, notificationId, receiverCallIgnoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

    }

    /**
     * Looks up the caller among cached friends by getCallUid, so the call-back carries the cached
     * friend parcel rather than the incoming one. If that parcel is null, the receiver returns
     * without acting.
     */
    private void createCallBackIntent(){
        if(callParcel == null) return;

        callBackIntent =  new Intent(this, MissedCallResponseBroadCastReceiver.class);
        callBackIntent.putExtra("responseType", "bridanor.missedCallBroadCast.Response.CallBack");
        callBackIntent.putExtra("missedCallNotificationId", missedCallNotificationId);
        CallParcel cachedCallParcel = CallUtils.findFriendCallParcel(callParcel.getCallUid());
        callBackIntent.putExtra("callParcel", cachedCallParcel);
        callBackIntent.setAction("bridanor.missedCallBroadCast.Response.CallBack");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callBackPendingIntent = PendingIntent.getBroadcast(this, missedCallNotificationId, callBackIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }else{
            callBackPendingIntent = PendingIntent.getBroadcast(this, missedCallNotificationId, callBackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }

    /**
     * Stops ringing and the stream before asking the server; the answer arrives through
     * AcceptCallback. A callId of 0 falls back to this.callId.
     */
    private void acceptCall(int callId){
        endCall();
        Map<String, Object> params = new HashMap<>();
        params.put("callId", callId == 0 ? this.callId : callId);
        ApiClient.request("https://voip.service.example/call/accept", params, new AcceptCallback(this));
    }

    /**
     * Holds the service weakly so a pending request does not keep it reachable; if the service has
     * been collected, the result is dropped.
     */
    private class AcceptCallback implements  ApiClient.ApiCallback{

        WeakReference<IncomingCallService> serviceRef;

        public AcceptCallback(IncomingCallService service){
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onSuccess(Object response) {
            IncomingCallService service = serviceRef.get();
            if(service == null) return;
            try{
                Class<?> clazz = response.getClass();
                // Only a JSONObject response is handled; other types do nothing.
                if(clazz == JSONObject.class){
                    JSONObject result = (JSONObject) response;
                    boolean accepted = result.getBoolean("result");
                    if(accepted){
                        String encryptedRoom = result.getString("room");
                        String encryptedToken= result.getString("token");
                        // The room is decrypted with RSA and the device's private key, then serves
                        // as the key for decrypting the token, so the token depends on the room
                        // succeeding first.
                        String room = CryptoUtils.decryptRsaBase64(encryptedRoom, CryptoUtils.loadPrivateKey(), false);
                        String token = CryptoUtils.decryptString(encryptedToken, room);
                        // Missing client details become an empty object.
                        JSONObject details = result.has("client") ? result.getJSONObject("client") : new JSONObject();
                        service.startVideoCall(room, token, details);
                    }else{
                        service.endCall();
                        service.notifyVideoCallActivitiesEnded();
                    }
                }
            }catch (Exception ignored){
                // Parse or decryption errors only notify the video screens, because acceptCall has
                // already ended the ringing.
                service.notifyVideoCallActivitiesEnded();
            }
        }

        @Override
        public void onError(VolleyError error) {
            IncomingCallService service = serviceRef.get();
            if(service == null) return;
            service.endCall();
            service.notifyVideoCallActivitiesEnded();
        }
    }

    /**
     * Runs on the main looper from the timer, or on the stream thread for cancel commands. It
     * cancels the stream, tears down, then posts the missed-call notification.
     */
    private void onCallTimeout(){
        EventSource conn = activeConnection;
        if (conn != null) {
            conn.cancel();
        }
        tearDown();
        showMissedCallNotification();
    }

    /**
     * Tells the server with a one-way send, with no callback, then ends locally; callId 0 falls
     * back to this.callId.
     */
    private void declineCall(int callId){
            Map<String, Object> params = new HashMap<>();
            params.put("callId", callId == 0 ? this.callId : callId);
            ApiClient.send("https://voip.service.example/call/decline", params);
            endCall();
    }

    /**
     * Does nothing before the first schedule, since handler and runnable are created lazily.
     */
    private void cancelTimeout(){
        try {
            if (this.handler != null && this.timeoutRunnable != null) {
                this.handler.removeCallbacks(timeoutRunnable);
            }
        }catch (Exception e){

        }
    }

    /**
     * Each step tolerates a repeat run: receivers are unregistered inside try/catch, and the wake
     * lock and timer steps are null-guarded.
     */
    private void tearDown(){
        if(localBroadcastManager != null){
            // Tells in-process listeners that this incoming call has ended.
            Intent intent = new Intent("bridanor.incomingCallBroadCast");
            localBroadcastManager.sendBroadcast(intent);
        }
        if(responseReceiver != null){
            try{
                unregisterReceiver(responseReceiver);
            }catch (Exception e) {}
        }
        cancelTimeout();
        releaseWakeLock();
        CallUtils.stopRingtone();
        CallUtils.stopVibration();
        // stopForeground(true) also removes the foreground notification; the permission flag is
        // lowered with it.
        if(incomingNotificationManager != null){
            incomingNotificationManager.cancel(callId);
            stopForeground(true);
            CallConstants.callPermissionsGranted = false;
        }
        if(ringerModeReceiver != null) {
            try {
                unregisterReceiver(ringerModeReceiver);
            } catch (Exception ignored) {

            }
        }

        if(screenOffReceiver != null) {
            try {

                unregisterReceiver(screenOffReceiver);
            } catch (Exception ignored) {

            }
        }
    }



    /**
     * Updates only the first IncomingCallActivity found in BridaNor.allActivities; any exception
     * during the scan is swallowed.
     */
    private void notifyIncomingCallActivity(){
        try{
            for(Activity activity : BridaNor.allActivities){
                if(activity.getClass().equals(IncomingCallActivity.class)){
                    IncomingCallActivity incomingCallActivity = (IncomingCallActivity)activity;
                    incomingCallActivity.setCall(callId, callParcel);
                    break;
                }
            }
        }catch (Exception ignored){

        }

    }

    /**
     * Reads the static handle once into a local, so another thread reassigning it between the
     * check and cancel cannot cause a null dereference. Unlike onCallTimeout, it posts no
     * missed-call notification.
     */
    private void endCall(){
        EventSource conn = activeConnection;
        if (conn != null) { conn.cancel(); }
        tearDown();
    }

    /**
     * Tells every started VideoCallActivity that this callId has ended, swallowing each one's
     * exception separately.
     */
    private void notifyVideoCallActivitiesEnded(){
        for(Activity activity : BridaNor.startedActivities){
            if(activity instanceof VideoCallActivity){
                try{
                    ((VideoCallActivity) activity).onCallIdEnded(callId);
                }catch (Exception ignored){

                }
            }
        }
    }

    /**
     * Launches the call screen with the decrypted room and token from AcceptCallback and, when
     * present, the client details as a JSON string.
     */
    private void startVideoCall(String room, String token, JSONObject clientData){
        Intent receiverCallIntent =  new Intent(this, VideoCallActivity.class);
        receiverCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        receiverCallIntent.putExtra("room", room);
        receiverCallIntent.putExtra("token", token);
        if(clientData != null) {
            receiverCallIntent.putExtra("detailsJson", clientData.toString());
        }
        receiverCallIntent.putExtra("callParcel", callParcel);
        receiverCallIntent.putExtra("callId", callId);
        startActivity(receiverCallIntent);
    }


    /**
     * The channel has no sound, so the ringtone played through CallUtils is the only audio.
     * Android ignores importance and sound when recreating an existing channel, so later calls
     * keep the first settings.
     */
    private void createNotificationChannel(){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new  NotificationChannel(channelId, "Incoming Call", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            incomingNotificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }
    }


    /**
     * Ignore gets the notification manager from the context. Call back uses the static
     * missedNotificationManager; if no missed notification has been shown in this process it is
     * null, and the notification is left in place.
     */
    public static class MissedCallResponseBroadCastReceiver extends BroadcastReceiver {

        /**
         * Both actions cancel through the context's NotificationManager, using the notification id
         * from the extra, which is 0 if absent.
         */
        public void onReceive(Context context, Intent intent) {
            String responseType = intent.getStringExtra("responseType");
            int missedCallNotificationId = intent.getIntExtra("missedCallNotificationId", 0);
            CallParcel callParcel = intent.getParcelableExtra("callParcel");
            if(responseType!=null){
                if(responseType.equals("bridanor.missedCallBroadCast.Response.Ignore")){
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if(manager != null) {
                        manager.cancel(missedCallNotificationId);
                    }
                }
                else if (responseType.equals("bridanor.missedCallBroadCast.Response.CallBack")) {
                    // Call back needs a parcel; without one, the notification stays and nothing
                    // happens.
                    if(callParcel == null) return;
                    // While the phone is in another call, only a toast is shown and the
                    // notification remains.
                    if(CallUtils.isPhoneInCall(context)){
                        String message = AppStorage.getStringRes(context, R.string.message_make_another_call);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }else {
                        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if(manager != null) {
                            manager.cancel(missedCallNotificationId);
                        }
                        // The notification id is passed in as the callId argument.
                        loadFriendsAndOpenCall(callParcel, missedCallNotificationId, context);
                    }
                }
            }
        }
    }



}
