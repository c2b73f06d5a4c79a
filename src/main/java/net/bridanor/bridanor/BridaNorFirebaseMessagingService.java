/*
 * Receives push messages and routes each one by its "command" field to a remote-config refresh, a
 * page password check, an incoming call or a regular alert. Messages whose uid names another user
 * are dropped before calls and alerts are handled. For a regular alert it updates the badge and
 * throttles bursts while an activity is resumed. It then plays vibration and sound, and posts
 * either a system notification through showNotification when no activity is resumed or an in-app
 * one through BridaNor.showNotification. showNotification picks a channel and notification id per
 * command and groups page alerts under one summary per page, while new push tokens are kept in
 * BridaNor.pushToken.
 */
package net.bridanor.bridanor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.google.common.collect.EvictingQueue;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.call.CallNotifier;
import net.bridanor.bridanor.Activities.MainActivity;

public class BridaNorFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Width in milliseconds of both throttle windows: a key shown again, or the oldest recorded
     * arrival, within this many ms of now counts as throttled.
     */
    private static long throttleMillis = 1000;
    /**
     * Capacity of recentTimes, read once when the queue is created, so changing it later does not
     * resize an existing queue.
     */
    private static int maxNotifications = 50;
    /**
     * Last time an alert was let through for each key ("group-<gid>", "page-<pageId>" or the
     * command); a throttled message does not refresh its entry.
     */
    private Map<String, Long> lastShownTimes = new HashMap<>();
    /**
     * Arrival times of the most recent messages; EvictingQueue drops its oldest entry on each add
     * once full, so it never holds more than 50.
     */
    private EvictingQueue<Long> recentTimes = EvictingQueue.create(maxNotifications);

    /**
     * Registers a high-importance channel on API 26 and later, where channels exist; older
     * versions need none. The platform accepts a repeated id, so callers can run this before every
     * post.
     */
    private void createChannel(String id, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs a page check only when the message names the signed-in user: a missing uid stays 0 and
     * is rejected like a mismatched one, and a missing or zero pageId returns early.
     */
    private void handlePagePassword(Map data) {
        boolean forYou = false;
        int uid = 0;
        if (data.containsKey("uid")) {
            uid = Integer.parseInt((String) data.get("uid"));
        }
        if (uid != 0 && uid == AccountManager.getUserId()) {
            forYou = true;
        }
        if (forYou) {
            int pageId = 0;
            if (data.containsKey("pageId")) {
                pageId = Integer.parseInt((String) data.get("pageId"));
            }

            if (pageId == 0) {
                return;
            }

            try {
                // Any exception while looking up the stored password ends handling quietly.
                final String password = PageHelper.getPagePassword(pageId);

                // A null or empty password means there is nothing to check, so no thread is
                // started.
                if (password != null && password.length() > 0) {
                    final int pageIdCopy = pageId;
                    // checkPage runs on its own thread so the message callback returns without
                    // waiting for it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            PageHelper.checkPage(pageIdCopy, password);
                        }
                    }).start();
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map data = null;
        try {
            data = message.getData();
        } catch (Exception e) {
            data = null;
        }

        // Commands are checked in order: remote-config and page-password return before the uid
        // filter below, so they run whatever uid the message carries, while "calling" comes after
        // it.
        if (data.containsKey("command") && data.get("command").toString().equals("remote-config")) {
            BridaNor.fetchRemoteConfig();
            return;
        }

        if (data.containsKey("command") && data.get("command").toString().equals("page-password")) {
            handlePagePassword(data);
            return;
        }

        int uid = 0;
        // Only a present uid is compared; a message without one passes the filter and leaves uid
        // at 0.
        if (data.containsKey("uid")) {
            uid = Integer.parseInt((String) data.get("uid"));
            if (uid != AccountManager.getUserId()) {
                return;
            }
        }

        if (data.containsKey("command") && data.get("command").toString().equals("calling")) {
            CallNotifier.showIncomingCall(this, data);
            return;
        }

        try {
            // A bad badge value only skips the badge update; the exception is swallowed so sound
            // and notification still follow.
            if (data.containsKey("badge") && uid == AccountManager.getUserId()) {
                int badgeNumber = Integer.parseInt((String) data.get("badge"));
                AppStorage.updateBadgeCount(getApplicationContext(), badgeNumber);
            }
        } catch (Exception e) {

        }

        // Throttling is checked only while some activity is resumed; in the background throttled
        // stays false and every message can vibrate, sound and post.
        boolean throttled = false;
        if (BridaNor.resumedActivities.size() > 0) {
            try {
                // The queue is full and its oldest entry is still within the throttle window.
                if (recentTimes.remainingCapacity() == 0 && recentTimes.peek() + throttleMillis > new Date().getTime()) {
                    throttled = true;
                }
                // Every arrival is recorded, throttled or not. Example with 50 entries, the oldest
                // at 0 ms: a message at 800 ms is throttled since 0 + 1000 > 800, and one at 1000
                // ms is not.
                recentTimes.add(new Date().getTime());
            } catch (Exception e2) {
            }

            // The per-key throttle groups by gid first, then pageId, else the command; with none
            // of them, "" + null gives the key "null".
            String key = "";
            if (data.containsKey("gid")) {
                key = "group-" + data.get("gid");
            } else if (data.containsKey("pageId")) {
                key = "page-" + data.get("pageId");
            } else {
                key = "" + data.get("command");
            }

            // Example for key "group-7" with arrivals at 0, 400 and 1200 ms: the first stores 0,
            // the second is throttled because 0 + 1000 > 400 and leaves 0 stored, and the third
            // passes and stores 1200. A steady stream therefore still gets through about once per
            // window.
            if (lastShownTimes.containsKey(key)) {
                if (lastShownTimes.get(key) + throttleMillis > new Date().getTime()) {
                    throttled = true;
                } else {
                    lastShownTimes.put(key, new Date().getTime());
                }
            } else {
                lastShownTimes.put(key, new Date().getTime());
            }
        }

        // showingNotification silences vibration and sound; it is set by either throttle or, when
        // the remote-config flag "android_useAlreadyShowingNotification" is on, by an in-app
        // notification already showing.
        boolean showingNotification = throttled;
        if (BridaNor.resumedActivities.size() > 0 && FirebaseRemoteConfig.getInstance().getBoolean("android_useAlreadyShowingNotification") && BridaNor.notificationShowing) {
            showingNotification = true;
        }

        if ( ((Boolean) AccountManager.getSettings().get("vibrateAlert")).booleanValue()
                && !showingNotification)
        {
            AppStorage.vibratePattern();
        }

        if ( ((Boolean) AccountManager.getSettings().get("playSounds")).booleanValue()
                && !showingNotification)
        {
            try {
                if (data.containsKey("sound")) {
                    BridaNor.playSound(data.get("sound").toString());
                } else {
                    BridaNor.playSound("push");
                }
            } catch (Exception e) {
            }
        }

        // With no resumed activity the alert goes to the system tray; otherwise
        // BridaNor.showNotification gets the payload together with the flag.
        if (BridaNor.resumedActivities.size() == 0) {
            showNotification(data);
        } else {
            BridaNor.showNotification(data, showingNotification);
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        // A null or empty token leaves the previous value in place.
        if (refreshedToken != null && refreshedToken.length() > 0) {
            BridaNor.pushToken = refreshedToken;
        }
    }

    /**
     * Channel id and notification tag are both the command, defaulting to "datalert". The id comes
     * from gid for messages, fuid for friends and notificationId for page alerts, and is 0
     * otherwise, so two alerts with the same command and id replace each other. Page alerts take
     * their own path and return early; every other command shares the generic builder at the end.
     */
    public void showNotification(Map<String, String> data) {
        if (data == null) {
            return;
        }

        String title = "";
        String text = "";
        if (data.containsKey("title")) {
            title = (String) data.get("title");
        }
        if (data.containsKey("text")) {
            text = (String) data.get("text");
        }
        String command = "datalert";
        if (data.containsKey("command")) {
            command = (String) data.get("command");
        }

        String channelName = "BridaNor Notification";
        int id = 0;
        try {
            // Messages use the group id as the notification id.
            if (command.equalsIgnoreCase("message")) {
                // If gid fails to parse, the catch below also skips the channel name, so the alert
                // posts with id 0 under the default channel name.
                if (data.containsKey("gid")) {
                    id = Integer.parseInt((String) data.get("gid"));
                }
                channelName = "New Messages";
            }

            if (command.equalsIgnoreCase("test-message")) {
                channelName = "New Test Message";
            }

            if (command.equalsIgnoreCase("friends")) {
                if (data.containsKey("fuid")) {
                    id = Integer.parseInt((String) data.get("fuid"));
                }
                channelName = "Friend Alerts";
            }

            // A page alert's channel id becomes "page-" plus its subcommand, e.g. "page-invite". A
            // missing subcommand makes the switch below throw on null, and the catch then sends
            // the alert down the generic path under "page-null".
            if (command.equalsIgnoreCase("page")) {
                String subcommand = (String) data.get("subcommand");
                command += "-" + subcommand;
                int pageId = 0;
                if (data.containsKey("pageId")) {
                    pageId = Integer.parseInt((String) data.get("pageId"));
                }

                if (data.containsKey("notificationId")) {
                    id = Integer.parseInt((String) data.get("notificationId"));
                }

                String groupName = "net.bridanor.page." + pageId;
                String pageTitle = "";
                String pageBody = "";
                String pageIcon = "";
                if (data.containsKey("pageTitle")) {
                    pageTitle = (String) data.get("pageTitle");
                }
                if (data.containsKey("text")) {
                    pageBody = (String) data.get("text");
                }
                if (data.containsKey("pageIcon")) {
                    pageIcon = (String) data.get("pageIcon");
                }

                // Subcommands map first to an index and the index to a channel name; an unknown
                // subcommand stays at -1 and keeps the default channel name.
                int subcommandId = -1;
                switch (subcommand) {
                    case "message":
                        subcommandId = 0;
                        break;

                    case "invite":
                        subcommandId = 1;
                        break;

                    case "invite-answer":
                        subcommandId = 2;
                        break;

                    case "invite-mod":
                        subcommandId = 3;
                        break;

                    case "invite-mod-answer":
                        subcommandId = 4;
                        break;

                    case "removed":
                        subcommandId = 5;
                        break;

                    case "suspended":
                        subcommandId = 6;
                        break;

                    case "message-removed":
                        subcommandId = 7;
                        break;

                    case "mod-removed":
                        subcommandId = 8;
                        break;

                    case "screenshot":
                        subcommandId = 9;
                        break;

                    case "join":
                        subcommandId = 10;
                        break;

                    case "denied":
                        subcommandId = 11;
                        break;
                }

                switch (subcommandId) {
                    case 0:
                        channelName = "New Page Messages";
                        break;

                    case 1:
                        channelName = "New Page Invites";
                        break;

                    case 2:
                    case 3:
                    case 4:
                        channelName = "New Page Moderator Invites";
                        break;

                    case 5:
                        channelName = "Page Removal";
                        break;

                    case 6:
                        channelName = "Page Suspensions";
                        break;

                    case 7:
                        channelName = "Page Message Removal";
                        break;

                    case 8:
                        channelName = "Page Moderator Removal";
                        break;

                    case 9:
                        channelName = "Page Screenshots";
                        break;

                    case 10:
                        channelName = "Page Request Approvals";
                        break;

                    case 11:
                        channelName = "Page Request Denials";
                        break;
                }

                // Both channels are created before posting: the child's own channel and the shared
                // "page" channel that the summary uses.
                createChannel(command, channelName);
                createChannel("page", "Page Notifications");

                String finalPageTitle = pageTitle;
                String finalPageBody = pageBody;
                final String finalGroupName = groupName;
                NotificationCompat.Builder builder;

                // Glide's submit().get() blocks this thread until the icon loads; any failure
                // leaves largeIcon null and the alert posts without a large icon.
                Bitmap largeIcon = null;
                if (pageIcon != null && pageIcon.length() > 0) {
                    try {
                        largeIcon = Glide.with(getBaseContext())
                                .asBitmap()
                                .load(pageIcon)
                                .submit().get();
                    } catch (Exception ignored) {
                    }
                }

                // Tapping a child opens MainActivity with a copy of the whole payload, marked with
                // source "regular".
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("notification", true);
                HashMap extraInfo = new HashMap(data);
                extraInfo.put("source", "regular");
                intent.putExtra("remoteData", extraInfo);
                // The request code follows the notification tag and id, so each page child keeps
                // its own payload; a repeated tag and id updates the existing intent.
                PendingIntent pendingIntent =
                        PendingIntent.getActivities(this, (command + "-" + id).hashCode(), new Intent[] {intent}, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The builder uses the per-subcommand channel created above, and the group key
                // "net.bridanor.page.<pageId>" ties the child to its page's summary.
                builder = new NotificationCompat.Builder(this, command)
                        .setSmallIcon(R.drawable.ic_notification_dchat)
                        .setContentTitle(finalPageTitle)
                        .setContentText(finalPageBody)
                        .setLargeIcon(largeIcon)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setColor(ResourcesCompat.getColor(getResources(), R.color.datBottomGradientColor, null))
                        .setGroup(finalGroupName);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                // Tag plus id identify the notification, so a second alert with the same
                // subcommand and notificationId replaces the first instead of stacking.
                notificationManager.notify(command, id, builder.build());

                // The summary's tap target carries only pageId, load "0", command "page" and
                // source "summary", not the child's payload.
                Intent intent2 = new Intent(this, MainActivity.class);
                intent2.putExtra("notification", true);
                HashMap extraInfo2 = new HashMap();
                extraInfo2.put("load", "" + 0);
                extraInfo2.put("pageId", "" + pageId);
                extraInfo2.put("command", "page");
                extraInfo2.put("source", "summary");
                intent2.putExtra("remoteData", extraInfo2);
                PendingIntent pendingIntent2 =
                        PendingIntent.getActivities(this, 2, new Intent[] {intent2}, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Notification summaryNotification = new NotificationCompat.Builder(this, "page")
                        .setContentTitle(finalPageTitle)
                        .setSmallIcon(R.drawable.ic_notification_dchat)
                        .setColor(ResourcesCompat.getColor(getResources(), R.color.datBottomGradientColor, null))
                        .setContentIntent(pendingIntent2)
                        .setAutoCancel(true)
                        .setLargeIcon(largeIcon)
                        .setStyle(new NotificationCompat.InboxStyle().setBigContentTitle(finalPageTitle).setSummaryText(finalPageTitle))
                        .setGroup(finalGroupName)
                        .setGroupSummary(true)
                        .build();
                // Group summaries are posted only on API 24 and later. They use tag "page" and the
                // pageId as id, so each page keeps one summary that every new child refreshes.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    notificationManager.notify("page", pageId, summaryNotification);
                }

                return;
            }

            // Screenshot and newdevice alerts only change the channel name; like any other command
            // here they keep id 0.
            if (command.equalsIgnoreCase("screenshot")) {
                channelName = "Screenshot Attempts";
            }

            if (command.equalsIgnoreCase("newdevice")) {
                channelName = "Device Management";
            }
        } catch (Exception e) {
        }

        // On the generic path the channel id is the command, so each distinct command gets its own
        // channel, named by the choices above or the default.
        createChannel(command, channelName);

        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("notification", true);
            HashMap extraInfo = new HashMap(data);
            intent.putExtra("remoteData", extraInfo);
            // The request code is the notification id, so generic alerts sharing an id share one
            // PendingIntent, and FLAG_UPDATE_CURRENT puts the newest payload's extras into it.
            PendingIntent pendingIntent =
                    PendingIntent.getActivities(this, id, new Intent[] {intent}, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setChannelId(command)
                    .setColor(ResourcesCompat.getColor(getResources(), R.color.datBottomGradientColor, null))
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setContentText(text);

            builder.setSmallIcon(R.drawable.ic_notification_dchat);
            intent.setType(command);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Any failure while building or posting is swallowed, so a bad payload drops the alert
            // without an error.
            notificationManager.notify(command, id, builder.build());
        } catch (Exception e) {
        }
    }
}
