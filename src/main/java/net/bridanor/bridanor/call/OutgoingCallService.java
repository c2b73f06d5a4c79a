/*
 * Shows an ongoing foreground notification for a call being placed and keeps the CPU awake while
 * the service lives. onStartCommand copies the CallParcel extra into fields, then starts a worker
 * thread that runs startCallNotification. That method fills a custom RemoteViews layout through
 * updateCallerViews, which may block on an image download, calls startForeground and only then
 * takes a partial wake lock. The wake lock is shared between that thread and onDestroy, both
 * synchronizing on the service instance.
 */
package net.bridanor.bridanor.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import app.call.CallParcel;

import com.bumptech.glide.Glide;

import net.bridanor.bridanor.AccountManager;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;

import androidx.core.app.NotificationCompat;

public class OutgoingCallService extends Service {

    private PowerManager.WakeLock wakeLock;
    /**
     * Set under the instance lock in onDestroy; once true, acquireWakeLock refuses, so a
     * notification thread that finishes late leaves no lock held.
     */
    private boolean destroyed = false;

    private NotificationManager notificationManager;
    private RemoteViews remoteViews;

    /**
     * Also used as the PendingIntent request code, so each call gets its own content intent.
     */
    private int notificationId = 0;
    private int callId = 0;
    private CallParcel callParcel;
    private String callerName = "";

    /**
     * Without a parcel it uses uid 0, image version 0 and empty colours, which leads to the
     * generated avatar branch. Must stay off the main thread because the image branch waits for
     * Glide synchronously.
     */
    private void updateCallerViews() {
        if (remoteViews == null) {
            return;
        }

        remoteViews.setTextViewText(R.id.callerNameTextView, callerName);

        int switchboardUid = 0;
        int imageVersion = 0;
        String profileBGColor = "";
        String profileColor = "";
        if (callParcel != null) {
            switchboardUid = callParcel.getReceiverUid();
            imageVersion = callParcel.getProfileImage();
            profileBGColor = callParcel.getProfileBGColor();
            profileColor = callParcel.getProfileColor();
        }

        // With image version 0 no URL is built; an avatar drawable from the profile colours is
        // drawn into a bitmap of its intrinsic size. A drawable without intrinsic size reports -1,
        // createBitmap then throws, and the catch leaves the image view unchanged.
        if (imageVersion == 0) {
            int width;
            int height;
            Drawable drawable;

            drawable = AppStorage.createAvatarDrawable(profileBGColor, profileColor);

            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            try {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, width, height);
                drawable.draw(new Canvas(bitmap));
                remoteViews.setImageViewBitmap(R.id.callerImageView, bitmap);
            }
            catch (Exception e) {

            }
        }
        else {
            String imageUrl = AccountManager.buildProfileImageUrl(switchboardUid, imageVersion);

            Bitmap bitmap = null;

            if (imageUrl != null && imageUrl.length() > 0) {
                try {
                    // submit().get() blocks this worker thread until Glide delivers the bitmap or
                    // fails; any failure leaves bitmap null.
                    bitmap = (Bitmap) Glide.with(getBaseContext()).asBitmap().load(imageUrl).submit().get();
                }
                catch (Exception e) {

                }
            }

            // Reached even when the URL was empty or loading failed, in which case null is passed.
            remoteViews.setImageViewBitmap(R.id.callerImageView, bitmap);
        }
    }
    /**
     * The field is cleared after release so a second call does nothing, and exceptions are
     * swallowed so onDestroy always reaches super.onDestroy.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }
        catch (Exception e) {
        }
    }

    private void startCallNotification() {
        Notification notification;
        NotificationChannel notificationChannel;
        int channelImportence = 0;
        String notificationChannelId = "";
        String notificationChannelName = "";
        NotificationCompat.Builder builder;
        PendingIntent activityPendingIntent;
        Intent i;

        // A positive call id doubles as the notification id; otherwise the current time in
        // milliseconds is cast to int, keeping only its low 32 bits, which can be negative.
        if (callId > 0) {
            notificationId = callId;
        }
        else {
            notificationId = (int)System.currentTimeMillis();
        }

        /* Create notification channels for Outgoing call */
        notificationChannelId = "outgoingCallChannelId";
        notificationChannelName = "Outgoing Call";
        channelImportence = NotificationManager.IMPORTANCE_LOW;

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(this, notificationChannelId);
        // Notification channels exist only from API 26 (O); creating an existing channel id again
        // does not fail, so this runs on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notificationChannel = new NotificationChannel(notificationChannelId, notificationChannelName, channelImportence);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(notificationChannel);

            builder.setChannelId(notificationChannelId);
        }

        remoteViews = new RemoteViews(getPackageName(), R.layout.call_notification);
        remoteViews.setViewVisibility(R.id.acceptButton, View.GONE);
        remoteViews.setViewVisibility(R.id.declineButton, View.GONE);

        remoteViews.setTextViewText(R.id.callTextView, "Calling...");

        updateCallerViews();

        i = new Intent(this, VideoCallActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP closes any
        // activities above an existing instance of VideoCallActivity.
        i.putExtra("ignoreIntent", true);
        i.putExtra("callId", callId);
        i.putExtra("callParcel", callParcel);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // From API 31 (S) every PendingIntent must state its mutability; FLAG_UPDATE_CURRENT
        // replaces the extras of an earlier intent with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            activityPendingIntent = PendingIntent.getActivity(this, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            activityPendingIntent = PendingIntent.getActivity(this, notificationId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Update notification
        notification = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(R.drawable.outgoing_call)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory("call")
                .setContentIntent(activityPendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setCustomContentView(remoteViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .build();

        startForeground(notificationId, notification);

        acquireWakeLock();
    }

    /**
     * Skips when the service is already destroyed or a lock is held, so repeated start commands
     * never stack locks. The lock has no timeout and is held until releaseWakeLock.
     */
    private synchronized void acquireWakeLock() {
        if (destroyed || wakeLock != null) {
            return;
        }
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BridaNor:OutgoingVideoCall:WakeLockTag");
        wakeLock.acquire();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Flag and release happen under the same lock acquireWakeLock uses, so no acquire can slip
        // in between them.
        synchronized (this) {
            destroyed = true;
            releaseWakeLock();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read before the worker starts so its fields are ready; without a parcel callId and
        // callerName keep their earlier values.
        callParcel = intent.getExtras().getParcelable("callParcel");
        if (callParcel != null) {
            callerName = callParcel.getDisplayName();
            callId = callParcel.getCallId();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                startCallNotification();
            }
        }).start();

        // If the system kills the process the service is not recreated until a new start command
        // arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
