/*
 * Holds one chat message parsed from server JSON and drives its on-screen status: payload
 * decryption, view and time limits, and the progress of held video playback. loadFromJson fills
 * the fields and sets the clock baselines (serverOffset, elapsedBase, timeOffset) that the timing
 * methods read later. getPlainText and getDecryptionKey decrypt lazily and consult the shared
 * result cache when the remote-config flags allow. startCountdown posts a CountdownRunnable that
 * polls tickCountdown every 50 ms. Once playback ends, it redraws the bound MessageViewHolder and
 * may remove the message through the activity.
 */
package net.bridanor.bridanor;

import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.widget.LinearLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.lang.ref.WeakReference;
import java.security.PrivateKey;

import net.bridanor.bridanor.Activities.MessageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessage {
    /**
     * These flags are read once, when the class is loaded, so later remote-config changes do not
     * affect them in this process.
     */
    private static boolean cachePasswords = FirebaseRemoteConfig.getInstance().getBoolean("android_cache_message_passwords");
    private static boolean cacheMessageData = FirebaseRemoteConfig.getInstance().getBoolean("android_cache_message_data");

    /**
     * This is null whenever the message is not bound to a row, and every UI method checks it
     * before touching views.
     */
    public MessageViewHolder viewHolder;
    public MessageAdapter.MediaLoadThread messageCallback;
    public MessageActivity activity;
    public PrivateKey privateKey;
    public Thread thread;
    public boolean initialized = false;
    public String plainText = "";
    public String encodedKey = "";
    public String encryptedData = "";
    public boolean unreadFlag = false;
    public boolean isCamouflaged = false;
    public boolean isHiddenPhoto = false;
    public boolean isPaused = false;
    public boolean isRegularImage = false;
    public boolean isDecrypted = false;
    public int textMode = 0;
    public int uncoverMode = 0;
    public int reputation = 0;
    /**
     * timestamp is the send time in server seconds. serverTimestamp and localTimestamp are the
     * server and device clocks captured in loadFromJson.
     */
    public double timestamp = 0;
    public double serverTimestamp = 0;
    public double localTimestamp = 0;
    public double elapsedStart = 0;
    /**
     * elapsedBase is the elapsedRealtime second matching the send time, so the elapsed time equals
     * now minus this value.
     */
    public double elapsedBase = 0;
    public double lastViewed = 0;
    /**
     * This is the first-view time in server seconds; zero means the message has never been viewed.
     */
    public double firstViewTimestamp = 0;
    public int messageId = 0;
    public int messageType = 0;
    public int userId = 0;
    public int viewsAllowed = 0;
    public int timeAllowed = 0;
    public int profileImage = 0;
    public String profileColor;
    public String profileBackgroundColor;
    public boolean hasPadding = false;
    public int width = 0;
    public int height = 0;
    public JSONArray viewStats = new JSONArray();
    /**
     * Server clock minus device clock, in whole seconds.
     */
    public int serverOffset = 0;

    public boolean isVideo = false;
    public boolean isVideoBlurred = false;
    public float videoDuration = 0;
    public int videoType = 0;
    public boolean isFinished = false;
    public boolean isActive = false;
    public boolean isInitialized = false;
    public float progressWeight = 0;
    public boolean isInViewer = false;
    public boolean isSaved = false;
    public boolean wasSwiped = false;
    public MessageAdapter.FlashTimer timer = null;
    public Handler handler = null;

    private String username;
    private String displayName;
    private String decryptionKey = "";
    /**
     * The Base64-decoded encodedKey, which is the input to the RSA step in getDecryptionKey.
     */
    private byte[] keyBytes;
    private int timesViewed = 0;
    /**
     * This is the elapsedRealtime second at which the time-limit countdown started; zero means it
     * has not started, and clampRemaining then reports the full allowance.
     */
    private double timeOffset = 0;
    private boolean cancelled = false;

    private Runnable countdownTask = null;
    /**
     * This is non-null while held video playback is being tracked; tickCountdown clears it after
     * playback reaches its total duration and the resume view is hidden.
     */
    public VideoResumeSettings pendingTimer = null;

    public VideoDetails videoInfo = null;
    public VideoPlayDetails mediaInfo = null;

    private void parseVideoInfo(JSONObject json) {
        // Video details are built only once and only when a block size is present. Each field is
        // read separately, so a missing field keeps its default.
        if (videoInfo == null && json.has("videoBlockSize")) {
            videoInfo = new VideoDetails();
            try {
                videoInfo.videoSize = json.getLong("videoSize");
            } catch (Exception ex) {
            }
            try {
                videoInfo.moovPosition = json.getLong("videoMoovPosition");
            } catch (Exception ex) {
            }
            try {
                videoInfo.blockSize = json.getInt("videoBlockSize");
            } catch (Exception ex) {
            }
        }
    }

    private double getRemainingTime() {
        return computeRemainingTime(true);
    }

    // Seconds left of allowedSeconds since the countdown started at offset (elapsed-realtime seconds).
    public static double clampRemaining(boolean includeOffset, int allowedSeconds, double offset) {
        // With offset zero the full allowance is returned. Example: with 30 allowed and a start
        // 12.4 s ago, the result is 17.6, which rounds to 18 when includeOffset is set; a start 40
        // s ago clamps to 0.
        double elapsed = allowedSeconds;
        if (offset != 0) {
            elapsed -= SystemClock.elapsedRealtime() / 1000.0f - offset;
            if (includeOffset)
                elapsed = Math.round(elapsed);
        }
        return Math.min(Math.max(elapsed, 0), allowedSeconds);
    }

    private void onViewExpired() {
        // Removal happens only when the message is outside the viewer, all its views are used, and
        // held playback is no longer running.
        boolean mediaExpired = !isInViewer && isOutOfViews();
        if (mediaExpired && !tickCountdown(false))
            activity.removeMessage(this.messageId, false, false);
    }

    // Polls the held video playback until it ends, then refreshes the message.
    private static class CountdownRunnable implements Runnable {
        /**
         * Weak references let the message and handler be collected while a post is still queued,
         * and a collected message ends the loop.
         */
        private WeakReference<ChatMessage> messageRef;
        private WeakReference<Handler> handlerRef;

        @Override
        public void run() {
            ChatMessage chatMessage = messageRef.get();
            if (chatMessage == null)
                return;
            Handler handler = handlerRef.get();
            if (chatMessage.isCountingDown()) {
                // The runnable re-posts itself every 50 ms, and isCountingDown also advances the
                // progress bar on each pass.
                handler.postDelayed(this, 50);
            } else {
                // After playback ends, the callbacks are removed before the status is redrawn and
                // the expiry check runs.
                chatMessage.stopCountdown();
                chatMessage.refreshDisplay();
                chatMessage.onViewExpired();
            }
        }

        private CountdownRunnable(ChatMessage message, Handler handler) {
            this.messageRef = new WeakReference<ChatMessage>(message);
            this.handlerRef = new WeakReference<Handler>(handler);
        }
    }

    public static int scaleDimension(int dimension, int sourceValue, int availableValue) {
        // The result is dimension scaled by available/source and rounded up; for example, source
        // 1080, available 1920 and dimension 540 give 960. A zero source makes the float fraction
        // infinite, or NaN for 0/0, which the int cast turns into Integer.MAX_VALUE or 0.
        float fraction = (float) availableValue / sourceValue;
        return (int) Math.ceil(fraction * dimension);
    }

    public static String buildCamouflageUrl(int messageId) {
        return "https://" + ApiClient.getCamouflageHost() + "/messages/camraflage/" + messageId + "-h.jpg";
    }

    public static String buildVideoThumbnailUrl(int messageId) {
        return "https://" + ApiClient.getVideoHost() + "/video/" + messageId + "-h.jpg";
    }

    /**
     * Moves the message into its finished state: playback is marked done at full progress weight
     * and the flash timer is stopped. Then the bound row's count text, preload label, progress
     * fill and hold prompt are reset. The row work is skipped when no holder is bound. If the
     * message is open in the viewer, the activity shows it again with the decryption key.
     */
    public void resetViewState(MessageActivity act) {
        isActive = false;
        isFinished = true;
        progressWeight = 1.0f;
        if (timer != null) {
            timer.cancelled = true;
            timer.cancel();
            timer.purge();
        }

        MessageViewHolder vh = viewHolder;
        if (vh == null)
            return;

        if (vh.countText.getVisibility() == View.VISIBLE) {
            vh.countText.setText("");
            vh.countText.setVisibility(View.GONE);
        }

        vh.videoPlayPreloadText.setText("\uF198");

        LinearLayout.LayoutParams progressFillParams =
                (LinearLayout.LayoutParams) vh.videoResumeProgressPercent.getLayoutParams();
        // Zero weight empties the resume progress bar.
        progressFillParams.weight = 0.0f;
        vh.videoResumeProgressPercent.setLayoutParams(progressFillParams);

        // The prompt wording follows the global mediaWithoutHold setting.
        if (BridaNor.mediaWithoutHold) {
            vh.videoResumeTitle.setText(AppStorage.getStringRes(act, R.string.text_hold_tap_to_play));
        } else {
            vh.videoResumeTitle.setText(AppStorage.getStringRes(act, R.string.text_hold_to_play));
        }

        vh.actionsView.setVisibility(View.VISIBLE);
        vh.controlsView.setVisibility(View.VISIBLE);

        if (this.isInViewer && act != null) {
            act.showMessageView(this, messageId, getDecryptionKey());
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void setTimesViewed(int value) {
        timesViewed = value;
    }

    public void setPendingTimer(VideoResumeSettings timer) {
        pendingTimer = timer;
    }

    public void startCountdown() {
        // Any earlier loop is stopped first, so only one CountdownRunnable is queued, and nothing
        // starts without a pendingTimer. new Handler() binds to the calling thread's Looper, so
        // this must run on a thread that has one.
        stopCountdown();
        if (pendingTimer != null) {
            this.handler = new Handler();
            this.countdownTask = new CountdownRunnable(this, this.handler);
            this.handler.post(countdownTask);
        }
    }

    /**
     * Builds the status line. With no limits it shows only the view count, or nothing when
     * unviewed. With a view limit it shows remaining of allowed, and otherwise the time left. The
     * first character is an icon glyph.
     */
    public SpannableStringBuilder buildStatusText() {
        String text = "";
        // Remaining views are floored at zero when more views were recorded than allowed.
        int remaining = viewsAllowed - getTimesViewed();
        if (remaining < 0) remaining = 0;
        int color = AppStorage.isDarkMode(BridaNor.getInstance().getApplicationContext())
                ? Color.WHITE : Color.argb(255, 102, 102, 102);

        if (viewsAllowed == 0 && timeAllowed == 0) {
            if (getTimesViewed() != 0) {
                text = "\uF201 " + getTimesViewed();
            }
        } else if (viewsAllowed > 0) {
            // A video view still playing, or just finished in the viewer, is not yet counted as
            // used. Example: with 3 allowed and 1 viewed mid-playback, the line shows 3 of 3.
            if (messageType == 1 && isVideo) {
                if ((isInViewer && isFinished) || (pendingTimer != null && tickCountdown(false))) {
                    remaining += 1;
                }
            }
            // The colour is blue once any view is used and grey (white in dark mode) while
            // untouched. At one or zero left it turns red, overriding the others.
            if (remaining != viewsAllowed) {
                color = Color.argb(255, 0, 146, 204);
            } else if (!AppStorage.isDarkMode(BridaNor.getInstance().getApplicationContext())) {
                color = Color.argb(255, 102, 102, 102);
            }
            if (remaining <= 1) {
                color = Color.argb(255, 255, 51, 51);
            }
            text = "\uF201 " + remaining + " (of " + viewsAllowed + ")";
            // At zero, the count is replaced by a terminal label that differs for camouflaged
            // messages.
            if (remaining == 0) {
                text = "\uF201 None remaining";
                if (isCamouflaged) {
                    text = "\uF201 Destructed";
                }
            }
        } else if (timeAllowed > 0) {
            // Blue means the countdown has started with more than a minute left, and red means a
            // minute or less. An unstarted countdown, where remaining equals the allowance, keeps
            // the default colour.
            int remainingTime = (int)getRemainingTime();
            if (remainingTime != timeAllowed && remainingTime > 60) {
                color = Color.argb(255, 0, 146, 204);
            } else if (remainingTime != timeAllowed && remainingTime <= 60) {
                color = Color.argb(255, 255, 51, 51);
            }
            text = "\uF196 " + DurationFormat.formatCountdown(remainingTime, true);
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        if (text.length() > 0) {
            // Only the first character, the icon glyph, gets the icon font.
            spannable.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannable;
    }

    public double computeRemainingTime(boolean snap) {
        // snap rounds to whole seconds, and timeOffset zero yields the full allowance.
        return clampRemaining(snap, timeAllowed, timeOffset);
    }

    public void updateAgoText() {
        if (viewHolder == null)
            return;
        // The elapsed seconds since sending are truncated to int and formatted as a duration.
        viewHolder.dateView.setText(DurationFormat.longDuration((int) getElapsedTime()) + " ago");
    }

    public boolean isCountingDown() {
        return tickCountdown(true);
    }

    // Returns whether held video playback is still running; with updateUI set, also updates the progress views.
    public boolean tickCountdown(boolean updateUI) {
        if (pendingTimer != null) {
            // The position is the uptime since unholdUptime plus lastPosition. Example: 2000 ms
            // since unholdUptime with lastPosition 5000 ms of a 10000 ms video gives 7000 ms and
            // weight 0.7.
            long now = SystemClock.uptimeMillis();
            now -= pendingTimer.unholdUptime;
            now += pendingTimer.lastPosition;
            long totalMs = pendingTimer.totalDuration;
            if (now < totalMs) {
                float currentSec = now / 1000.0f;
                float totalSec = totalMs / 1000.0f;
                // A caller that only asks whether playback is running returns here without
                // touching views.
                if (!updateUI)
                    return true;

                MessageViewHolder vh = viewHolder;
                if (vh != null) {
                    // Each visibility is set only when it differs, which avoids redundant view
                    // updates on every 50 ms tick.
                    if (vh.videoResumeHolder.getVisibility() != View.VISIBLE)
                        vh.videoResumeHolder.setVisibility(View.VISIBLE);
                    if (vh.actionsView.getVisibility() != View.GONE)
                        vh.actionsView.setVisibility(View.GONE);
                    if (vh.controlsView.getVisibility() != View.GONE)
                        vh.controlsView.setVisibility(View.GONE);
                    vh.videoResumePosition.setText(MessageAdapter.formatTime(Math.min(currentSec, totalSec), false));
                    // The weight is capped at 1 so the progress fill cannot exceed its track.
                    float weight = Math.min(1.0f, currentSec / totalSec);
                    LinearLayout.LayoutParams lp =
                            (LinearLayout.LayoutParams) vh.videoResumeProgressPercent.getLayoutParams();
                    lp.weight = weight;
                    vh.videoResumeProgressPercent.setLayoutParams(lp);
                }
                return true;
            }
        }

        // The query-only path reports false but leaves pendingTimer set; only the UI path tears it
        // down.
        if (!updateUI)
            return false;

        MessageViewHolder vh = viewHolder;
        // Teardown runs once: after the resume view is hidden, later ticks skip this block.
        // pendingTimer is cleared only when a holder is bound and its resume view was showing.
        if (vh != null && vh.videoResumeHolder.getVisibility() != View.GONE) {
            vh.videoResumeHolder.setVisibility(View.GONE);
            vh.controlsView.setVisibility(View.VISIBLE);
            vh.actionsView.setVisibility(View.VISIBLE);
            pendingTimer = null;
            refreshDisplay();
        }
        return false;
    }

    public double getElapsedTime() {
        return computeElapsedSeconds();
    }

    public double computeElapsedSeconds() {
        // Integer division truncates elapsedRealtime to whole seconds before elapsedBase is
        // subtracted, and the result is never below zero.
        double elapsed = SystemClock.elapsedRealtime() / 1000L;
        return Math.max(elapsed - elapsedBase, 0);
    }

    public void refreshTimedDisplay() {
        if (viewHolder == null)
            return;
        // In effect, only a time-limited message with time left is redrawn, because a zero
        // allowance makes the remaining time zero.
        if (timeAllowed == 0 && firstViewTimestamp == 0.0)
            return;
        if (getRemainingTime() <= 0)
            return;
        refreshDisplay();
    }

    public void setProgressWeight(float value) {
        progressWeight = value;
        if (viewHolder != null) {
            LinearLayout.LayoutParams lp =
                    (LinearLayout.LayoutParams) viewHolder.videoResumeProgressPercent.getLayoutParams();
            lp.weight = progressWeight;
            viewHolder.videoResumeProgressPercent.setLayoutParams(lp);
        }
    }

    public void refreshDisplay() {
        if (viewHolder == null)
            return;

        // The text is set only when it differs, and any failure reading or setting the view is
        // ignored.
        SpannableStringBuilder displayText = buildDisplayText();
        try {
            String currentText = viewHolder.viewsView.getText().toString();
            if (!currentText.equals(displayText.toString())) {
                viewHolder.viewsView.setText(displayText);
            }
        } catch (Exception ex) {
        }
    }

    public SpannableStringBuilder buildDisplayText() {
        // The stats text is used only for type 2 messages with more than one stats entry;
        // everything else uses buildStatusText.
        boolean hasViewStats = viewStats.length() > 1;
        return hasViewStats && messageType == 2 ? buildViewStatsText() : buildStatusText();
    }

    public void decryptMessage() {
        // The interrupt flag is checked before the key lookup and before decrypting, so an
        // interrupted worker stops early.
        if (Thread.currentThread().isInterrupted())
            return;
        decryptionKey = getDecryptionKey();
        if (Thread.currentThread().isInterrupted())
            return;
        // isDecrypted is set before decrypting and cleared if decryption throws, so a failure
        // keeps the old plainText and a later getPlainText tries again.
        isDecrypted = true;
        try {
            plainText = CryptoUtils.decryptString(encryptedData, decryptionKey);
            if (cacheMessageData)
                BridaNor.getResultCache().putResult("message." + messageId, plainText);
        } catch (Exception ex) {
            isDecrypted = false;
        }
    }

    public long getServerAdjustedTime() {
        // Device epoch seconds shifted onto the server clock.
        return System.currentTimeMillis() / 1000 + serverOffset;
    }

    public String getDisplayName() {
        // Falls back to username when the display name is null or empty.
        return displayName != null && displayName.length() > 0 ? displayName : username;
    }

    public void updateTimeOffset() {
        // On the server clock, now minus firstViewTimestamp is how long the countdown has run, and
        // subtracting that from the current elapsed seconds gives its start. Example: a first view
        // 100 s ago at elapsedRealtime 5000 s gives timeOffset 4900.
        double offset = serverTimestamp - localTimestamp;
        double now = System.currentTimeMillis() / 1000 + offset - firstViewTimestamp;
        timeOffset = SystemClock.elapsedRealtime() / 1000 - now;
    }

    public String getDecryptionKey() {
        // A stored key is returned directly. Otherwise the aes.<id> cache entry is tried when
        // password caching is on, and then keyBytes is RSA-decrypted with privateKey. A null or
        // empty result keeps hasDecryptionKey false, so the RSA step repeats on the next call.
        if (!hasDecryptionKey()) {
            if (cachePasswords) {
                String cached = BridaNor.getResultCache().getResult("aes." + messageId);
                if (cached != null && cached.length() > 0) {
                    decryptionKey = cached;
                    return cached;
                }
            }

            decryptionKey = CryptoUtils.rsaDecrypt(keyBytes, privateKey, hasPadding);
            if (cachePasswords && decryptionKey != null && decryptionKey.length() > 0) {
                BridaNor.getResultCache().putResult("aes." + messageId, decryptionKey);
            }
        }
        return decryptionKey;
    }

    public int scaleHeight(int dimension) {
        // Returns dimension multiplied by height/width, keeping the message's aspect ratio.
        return scaleDimension(dimension, width, height);
    }

    public double getTimeOffset() {
        return timeOffset;
    }

    public String getPlainText() {
        // Cached plaintext is used when message-data caching is on; on a cache miss,
        // decryptMessage runs on the calling thread.
        if (!isDecrypted) {
            if (cacheMessageData) {
                String cached = BridaNor.getResultCache().getResult("message." + messageId);
                if (cached != null && cached.length() > 0) {
                    isDecrypted = true;
                    plainText = cached;
                    return plainText;
                }
            }
            decryptMessage();
        }
        return plainText;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getTimesViewed() {
        return timesViewed;
    }

    public int countViews(int sumAll) {
        // For type 2 messages with stats, sumAll 0 gives the smallest view count among non-expired
        // entries, or viewsAllowed if every entry has expired. Any other sumAll gives the sum of
        // all entries' views. Example: 2, 1 (expired) and 3 views give 2 and 6. -1 marks that no
        // non-expired entry has been seen yet.
        int controlValue = sumAll == 0 ? -1 : 0;
        if (viewStats == null || viewStats.length() == 0 || messageType == 1)
            return timesViewed;

        for (int i = 0; i < viewStats.length(); ++i) {
            try {
                JSONObject stats = viewStats.getJSONObject(i);
                int views = stats.has("views") ? stats.getInt("views") : 0;
                boolean expired = stats.has("expired") && stats.getInt("expired") == 1;

                if (sumAll == 0) {
                    if (!expired) {
                        if (controlValue == -1) {
                            controlValue = views;
                        } else {
                            controlValue = Math.min(controlValue, views);
                        }
                    }
                } else {
                    controlValue += views;
                }
            } catch (Exception ex) {
            }
        }

        if (sumAll == 0 && controlValue == -1)
            return viewsAllowed;

        return controlValue;
    }

    public SpannableStringBuilder buildViewStatsText() {
        // Counts entries with at least one view against the number of entries, and sums the views
        // still unused by non-expired entries.
        long latestViewTime = -1L;
        int totalViews = 0;
        int uneatenViews = 0;

        for (int i = 0; i < viewStats.length(); ++i) {
            try {
                JSONObject stats = viewStats.getJSONObject(i);
                int views = stats.has("views") ? stats.getInt("views") : 0;
                boolean expired = stats.has("expired") && stats.getInt("expired") == 1;

                // latestViewTime tracks the newest first-view time, but drops to 0 and stays there
                // once any entry lacks one. It is therefore usable only when every entry has been
                // viewed.
                if (latestViewTime != 0L) {
                    long firstView = stats.has("first") ? stats.getLong("first") : 0;
                    if (firstView == 0) {
                        latestViewTime = 0L;
                    } else {
                        latestViewTime = Math.max(latestViewTime, firstView);
                    }
                }

                if (views > 0) ++totalViews;
                if (!expired) {
                    // Example: with 3 allowed, a non-expired entry with 1 view adds 2; expired
                    // entries add nothing.
                    uneatenViews += viewsAllowed - views;
                }
            } catch (Exception ex) {
            }
        }

        int color;
        String text;
        if (viewsAllowed > 0) {
            color = Color.argb(255, 0, 146, 204);
            text = "\uF105 " + totalViews + "/" + viewStats.length() + " (" + viewsAllowed + " each)";
            if (totalViews == 0) {
                color = Color.argb(255, 102, 102, 102);
            } else if (uneatenViews <= 1) {
                color = Color.argb(255, 255, 51, 51);
                if (uneatenViews == 0) {
                    text = "\uF105 None remaining";
                    if (isCamouflaged) {
                        text = "\uF105 Destructed";
                    }
                }
            }
        } else if (timeAllowed > 0) {
            color = Color.argb(255, 102, 102, 102);
            if (totalViews > 0) color = Color.argb(255, 0, 146, 204);
            // The countdown baseline is taken from stats only when no first view is known yet and
            // every entry has one. The latest first view becomes firstViewTimestamp, and then
            // timeOffset is recomputed.
            if (firstViewTimestamp == 0.0 && latestViewTime != 0L && firstViewTimestamp != latestViewTime) {
                firstViewTimestamp = latestViewTime;
                updateTimeOffset();
            }
            int remaining = (int) Math.floor(getRemainingTime());
            // Red at a minute or less once the countdown has started.
            if (remaining != timeAllowed && remaining <= 60) {
                color = Color.argb(255, 255, 51, 51);
            }
            text = "\uF196 " + totalViews + "/" + viewStats.length() + " (" +
                    DurationFormat.formatCountdown(remaining, true) + ")";
        } else {
            color = Color.argb(255, 102, 102, 102);
            text = "\uF105 " + totalViews + "/" + viewStats.length();
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        if (text.length() > 0) {
            spannable.setSpan(new CustomTypefaceSpan("", BridaNor.getIconFont()), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return spannable;
    }

    public boolean hasDecryptionKey() {
        return decryptionKey != null && decryptionKey.length() > 0;
    }

    public void incrementViews() {
        // Only type 1 messages count views locally. The first view lowers the badge count by one,
        // never below zero. A time-limited message starts its countdown at the current
        // elapsedRealtime second unless one is already running.
        if (messageType == 1) {
            if (getTimesViewed() == 0) {
                int badge = AppStorage.getBadgeCount();
                AppStorage.updateBadgeCount(BridaNor.getInstance().getApplicationContext(), Math.max(0, badge - 1));
            }
            ++timesViewed;
            refreshDisplay();
            if (timeAllowed > 0 && timeOffset == 0.0F) {
                timeOffset = SystemClock.elapsedRealtime() / 1000.0F;
            }
        }
    }

    public void updateElapsedBase() {
        // The server-clock age of the message (device now plus serverOffset minus timestamp, at
        // least zero) is subtracted from the current elapsedRealtime seconds. Later elapsed
        // readings therefore follow the monotonic clock. Example: an age of 30 s at
        // elapsedRealtime 1000 s gives 970.
        double elapsedSec = System.currentTimeMillis() / 1000;
        elapsedSec += serverOffset - timestamp;
        elapsedSec = Math.max(elapsedSec, 0);
        elapsedBase = SystemClock.elapsedRealtime() / 1000 - elapsedSec;
    }

    public boolean isMissingData() {
        // True for regular images, or for non-hidden-photo messages with null or empty data,
        // because && binds tighter than ||.
        return isRegularImage || !isHiddenPhoto &&
                (encryptedData == null || encryptedData.equalsIgnoreCase(""));
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isTimedAndExpired() {
        // Only a time-limited message that already has a first view can expire this way.
        return (timeAllowed != 0 && firstViewTimestamp != 0.0) &&
                getRemainingTime() <= 0;
    }

    public boolean isOutOfViews() {
        // Unlimited or unviewed messages are never out of views. Type 1 compares the local count
        // with the limit, while type 2 uses countViews(0). Any other type returns false.
        if (viewsAllowed == 0 || getTimesViewed() == 0) return false;
        if (viewsAllowed > 0 && messageType == 1 && timesViewed >= viewsAllowed) return true;
        return viewsAllowed > 0 && messageType == 2 && countViews(0) >= viewsAllowed;
    }

    public void stopCountdown() {
        // The queued runnable is removed and the handler dropped, so the next startCountdown
        // creates a fresh one.
        if (handler != null) {
            try {
                handler.removeCallbacks(countdownTask);
                handler = null;
            } catch (Exception ex) {
            }
        }
    }

    public void loadFromJson(JSONObject json) {
        // Each field is read in its own try, so a missing or mistyped key leaves that field's
        // current value. After parsing, the clocks are captured, serverOffset and elapsedBase are
        // derived, the local view count is merged, and timeOffset is rebuilt.
        try {
            messageId = json.getInt("id");
        } catch (Exception ex) {
        }
        try {
            userId = json.getInt("uid");
        } catch (Exception ex) {
        }
        try {
            messageType = json.getInt("messageType");
        } catch (Exception ex) {
        }
        try {
            textMode = json.getInt("textMode");
        } catch (Exception ex) {
        }
        try {
            isCamouflaged = json.getInt("camraflage") == 1;
        } catch (Exception ex) {
        }
        try {
            isHiddenPhoto = json.getInt("hidden_photo") == 1;
        } catch (Exception ex) {
        }
        try {
            uncoverMode = json.getInt("uncover_mode");
        } catch (Exception ex) {
        }
        try {
            viewsAllowed = json.getInt("views_allowed");
        } catch (Exception ex) {
        }
        try {
            timeAllowed = json.getInt("time_allowed");
        } catch (Exception ex) {
        }
        try {
            encodedKey = json.getString("key");
        } catch (Exception ex) {
        }
        try {
            encryptedData = json.getString("data");
        } catch (Exception ex) {
        }
        try {
            // This must follow the key read above, because it decodes whatever encodedKey holds at
            // this point.
            keyBytes = Base64.decode(encodedKey, Base64.DEFAULT);
        } catch (Exception ex) {
        }
        try {
            username = json.getString("username");
        } catch (Exception ex) {
        }
        try {
            displayName = json.getString("name");
        } catch (Exception ex) {
        }
        try {
            timesViewed = json.getInt("timesViewed");
        } catch (Exception ex) {
        }
        try {
            firstViewTimestamp = json.getDouble("firstTimestamp");
        } catch (Exception ex) {
        }
        try {
            lastViewed = json.getDouble("last");
        } catch (Exception ex) {
        }
        try {
            timestamp = json.getDouble("timestamp");
        } catch (Exception ex) {
        }
        try {
            serverTimestamp = json.getDouble("serverTimestamp");
        } catch (Exception ex) {
        }
        try {
            profileImage = json.getInt("profileImage");
        } catch (Exception ex) {
        }
        try {
            profileColor = json.getString("profileColor");
        } catch (Exception ex) {
        }
        try {
            profileBackgroundColor = json.getString("profileBGColor");
        } catch (Exception ex) {
        }
        try {
            hasPadding = ApiClient.toBoolean(json.get("padding"));
        } catch (Exception ex) {
        }
        try {
            height = json.getInt("height");
        } catch (Exception ex) {
        }
        try {
            width = json.getInt("width");
        } catch (Exception ex) {
        }
        try {
            isRegularImage = ApiClient.toBoolean(json.get("regular_image"));
        } catch (Exception ex) {
        }
        try {
            isVideo = ApiClient.toBoolean(json.get("video"));
        } catch (Exception ex) {
        }
        try {
            isVideoBlurred = ApiClient.toBoolean(json.get("videoBlurred"));
        } catch (Exception ex) {
        }
        try {
            videoDuration = (float)json.getDouble("videoDuration");
        } catch (Exception ex) {
        }
        try {
            reputation = json.getInt("reputation");
        } catch (Exception ex) {
        }
        try {
            videoType = json.getInt("videoType");
        } catch (Exception ex) {
        }

        // Video details are parsed only once per object, so a later reload keeps the first values.
        parseVideoInfo(json);

        try {
            viewStats = json.getJSONArray("viewStats");
        } catch (Exception ex) {
        }

        // Both clocks are captured before serverOffset is derived, and updateElapsedBase depends
        // on that offset, so this order is required.
        localTimestamp = System.currentTimeMillis() / 1000;
        elapsedStart = SystemClock.elapsedRealtime() / 1000;
        serverOffset = (int)(serverTimestamp - localTimestamp);

        updateElapsedBase();

        if (messageType != 2) {
            // The larger of the server count and the locally recorded count is kept, so local
            // views are not undercounted.
            timesViewed = Math.max(timesViewed, MessageViewCounter.getMessageViews(messageId));
        }

        // updateTimeOffset reads serverTimestamp, localTimestamp and firstViewTimestamp, which are
        // all set above.
        if (timesViewed > 0 && firstViewTimestamp > 0.0F) {
            updateTimeOffset();
        }
    }
}
