package net.bridanor.bridanor.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;

import app.call.CallParcel;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service for an ongoing video call. It shows the call notification, broadcasts the
 * elapsed time every second, and ends the call when a phone call goes off hook.
 */
public class AnsweringCallService extends Service {

    private int callId = 0;
    private String callerName = "";
    private CallParcel callInfo;
    private int callState = 0;
    private NotificationManager notificationManager;
    private RemoteViews notificationViews;
    private String firstName = "";
    private String lastName = "";

    private Timer callTimer;
    private int notificationId = 0;

	private TelephonyManager telephonyManager;
    private CallStateCallback telephonyCallback;
    private PhoneStateListener phoneStateListener;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Initiates the call by letting the foreground service
     * display an ongoing in-app notification for video calls.
     */
    private void startCall(){
        // The notification is built off the calling thread because updateCallerDisplay waits on a
        // blocking get() for the caller image. startForeground is therefore called from this
        // thread.
        new Thread(new Runnable() {
            public void run() {
                showOngoingNotification();
            }
        }).start();

        // The timer and call listener start at once, without waiting for the notification.
        startCallTimer();
        registerCallStateListener();
    }

    /**
     * Broadcast an intent to anything listening to notify them that the call
     * has ended
     */
    private void broadcastCallEnd(){
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
        // The timer uses the same action. Receivers tell the two apart by "callAnswerType":
        // "CallEnd" or "answerTimer".
        Intent intent = new Intent("bridanor.answeringCallBroadCast");
        intent.putExtra("callAnswerType", "CallEnd");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Listens for phone calls and executes the code within the onCallStateChanged() method
     */
    class CallStateCallback extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        private CallHoldListener listener;

        public CallStateCallback(CallHoldListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCallStateChanged(int state) {
            listener.onCallState(state);
        }
    }

    interface CallHoldListener {
        void onCallState(int state);
    }

    /**
     * Registers the call state listener depending on the android version installed on the users device
     */
    private void registerCallStateListener(){
        telephonyManager =
            (TelephonyManager) getSystemService(getBaseContext().TELEPHONY_SERVICE);
        // API 31 and up uses TelephonyCallback; older versions use PhoneStateListener. Both only
        // react to CALL_STATE_OFFHOOK.
        if (Build.VERSION.SDK_INT >= 31) {
            telephonyCallback = new CallStateCallback(new CallHoldListener() {
                @Override
                public void onCallState(int state) {
                    // A phone call went off hook, so the video call ends
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Toast.makeText(getBaseContext(), "Call put on Hold.", Toast.LENGTH_SHORT).show();
                        broadcastCallEnd();
                    }
                }
            });
            // On API 31 and up nothing is registered without READ_PHONE_STATE, so a phone call
            // will not end the video call.
            registerCallback(this, telephonyCallback, telephonyManager);
        } else {
            // Create the PhoneStateListener to listen for any call transitions
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    // A phone call went off hook, so the video call ends
                    if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Toast.makeText(getBaseContext(), "Call put on Hold.", Toast.LENGTH_SHORT).show();
                        broadcastCallEnd();
                    }
                }
            };
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Safely updates the notification interface after the calling details changed
     */
    private void updateCallerDisplay(){
        // Returns early until showOngoingNotification has created the views.
        if(notificationViews == null)
            return;

        notificationViews.setTextViewText(R.id.callerNameTextView, callerName);
        firstName = "";
        lastName = "";
        int profileImageId = 0;
        int profileUserId = 0;
        // Without callInfo the ids stay 0 and the generated avatar gets empty strings.
        if(callInfo != null){
            profileUserId = callInfo.getReceiverUid();
            profileImageId = callInfo.getProfileImage();
            firstName = callInfo.getProfileBGColor();
            lastName = callInfo.getProfileColor();
        }
        // An image id of 0 draws the generated avatar into a bitmap at its intrinsic size. A
        // drawable with no intrinsic size (-1) makes createBitmap throw, and the catch leaves the
        // image unchanged.
        if(profileImageId == 0){
            Drawable avatarBn = AppStorage.createAvatarDrawable(firstName, lastName);
            int width = avatarBn.getIntrinsicWidth();
            int height = avatarBn.getIntrinsicHeight();
            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                avatarBn.setBounds(0, 0, width, height);
                Canvas canvas = new Canvas(bitmap);
                avatarBn.draw(canvas);
                notificationViews.setImageViewBitmap(R.id.callerImageView, bitmap);
            }catch(Exception e){}
        }else{
            Bitmap avatar = null;
            String imgUrl = AccountManager.buildProfileImageUrl(profileUserId, profileImageId);
            if(imgUrl != null && imgUrl.length() > 0) {
                try {
                    avatar = com.bumptech.glide.Glide.with(getBaseContext())
                            .asBitmap()
                            .load(imgUrl)
                            .submit()
                            .get();
                } catch (Exception e) {
                }
            }
            // If the URL is empty or the load fails, avatar is null and the image is cleared.
            notificationViews.setImageViewBitmap(R.id.callerImageView, avatar);
        }
    }

    /**
     * Removes the custom call state listener.
     */
    private void unregisterCallStateListener() {
        if (Build.VERSION.SDK_INT >= 31) {
            if(telephonyManager != null && telephonyCallback != null) {
                telephonyManager.unregisterTelephonyCallback(telephonyCallback);
            }
        } else {
            if(telephonyManager != null && phoneStateListener != null) {
                // LISTEN_NONE stops all callbacks to the older-style listener.
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        }
    }

    /**
     * Displays the ongoing video call notification and keeps the service
     * in the foreground. Tapping the notification opens the call activity.
     */
    private void showOngoingNotification(){

        // Create unique id for the notification
        notificationId = (int)System.currentTimeMillis();

        // The millisecond time cast to int keeps only the low 32 bits, so the id may be negative.
        // It also serves as the PendingIntent request code.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create the notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "answeringCallChannelId");

        // Create an ongoing channel notification only for more recent android versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW posts the notification without sound. Creating a channel that already
            // exists does not change its importance.
            NotificationChannel channel = new NotificationChannel("answeringCallChannelId", "Ongoing Call", NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("answeringCallChannelId");
        }

        // Create the view with the accept and decline buttons
        notificationViews = new RemoteViews(getPackageName(), R.layout.call_notification);

        // Hide the accept and decline buttons
        notificationViews.setViewVisibility(R.id.acceptButton, View.GONE);
        notificationViews.setViewVisibility(R.id.declineButton, View.GONE);

        // Replace title text
        notificationViews.setTextViewText(R.id.callTextView, "Ongoing Video Call");

        // Update information about the caller
        this.updateCallerDisplay();

        // Allow the notification to be tapped to open the call activity
        Intent callActivity = new Intent(this, VideoCallActivity.class);
            // NEW_TASK is required to start an activity from a service. REORDER_TO_FRONT brings an
            // existing VideoCallActivity forward instead of creating another.
            callActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // Create the pending intent
        PendingIntent pendingintent;
        if(Build.VERSION.SDK_INT >= 31) {
            // From API 31 a PendingIntent must state its mutability, hence FLAG_IMMUTABLE.
            pendingintent = PendingIntent.getActivity(this, notificationId, callActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }else{
            pendingintent = PendingIntent.getActivity(this, notificationId, callActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Build notification
        Notification status = new NotificationCompat.Builder(this, "answeringCallChannelId")
            .setSmallIcon(R.drawable.ongoing_call)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory("call")
            .setContentIntent(pendingintent)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setCustomContentView(notificationViews) // Custom layout
            .setOngoing(true)
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .build();

        // Send notification
        startForeground(notificationId, status);
    }

    /**
     * Starts a timer that broadcasts the elapsed call time every second
     */
    private void startCallTimer(){
        callTimer = new Timer();
        // Wall-clock start time. Ticks run at a 0 ms delay and then every 1000 ms, so they report
        // about 0, 1000, 2000 ms and so on.
        long startTime = Calendar.getInstance().getTime().getTime();
        long[] endTime = {-1};
        callTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                endTime[0] = Calendar.getInstance().getTime().getTime();
                long difference = endTime[0] - startTime;

                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
                Intent intent = new Intent("bridanor.answeringCallBroadCast");
                intent.putExtra("callAnswerType", "answerTimer");
                intent.putExtra("callAnswerTime", difference);
                localBroadcastManager.sendBroadcast(intent);
            }
        }, 0, 1000);
    }

    /**
     * Stops / destroys the previous timer & its properties
     */
    private void stopCallTimer(){
        if(callTimer != null) {
            callTimer.cancel();
            // Nulling the timer makes a second call harmless.
            callTimer = null;
        }
    }

    public void onCreate(){
        super.onCreate();
    }

    /**
     * Catches any destroying behavior and cleans up class resources,
     * unregister listeners, & stops call timer.
     */
    public void onDestroy(){
        // The timer and listener stop before super.onDestroy, so no broadcasts or hold events fire
        // after teardown.
        stopCallTimer();
        unregisterCallStateListener();
        super.onDestroy();
    }

    /**
     * Receives the information about the call and starts the service to display
     * the custom in-app ongoing notification.
     */
    public int onStartCommand(Intent intent, int flags, int startid){
        callId = intent.getIntExtra("callId", 0);
        callerName = intent.getStringExtra("name");
        callInfo = intent.getParcelableExtra("callParcel");
        stopCallTimer();
        unregisterCallStateListener();
        startCall();
        // NOT_STICKY means a killed service is not restarted with a null intent, so the intent
        // read above is the one sent.
        return Service.START_NOT_STICKY;
    }

    public void registerCallback(Context context, CallStateCallback callStateCallback, TelephonyManager telephonyManager) {
        if (Build.VERSION.SDK_INT >= 31) {
            // Register the callback with the TelephonyManager class.
            if(androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                telephonyManager.registerTelephonyCallback(context.getMainExecutor(), callStateCallback);
            }
        }else{
            telephonyManager.registerTelephonyCallback(context.getMainExecutor(), callStateCallback);
        }
    }
}
