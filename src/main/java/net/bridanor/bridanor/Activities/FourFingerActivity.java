/*
 * Shows a hidden image or text only while the user holds three corner regions and has tapped the
 * fourth within the last 500 ms, and counts reveals as views against an optional view limit and
 * time limit. onCreate reads the intent extras, wires the regions, loads the cover and hidden
 * content, and draws the countdown. Each press change sets one of four flags and then calls
 * updateIndicators and updateRevealState, which toggle the content and covers, record views and
 * schedule an auto-finish check. Views are reported through a Messenger from the intent and
 * through RevealActivity's helpers. A receiver keyed on messageId merges updated limits, and a 50
 * ms timer drives a countdown wheel; onDestroy releases both.
 */
package net.bridanor.bridanor.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.todddavies.components.progressbar.ProgressWheel;

import jp.wasabeef.blurry.Blurry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.bridanor.bridanor.ChatMessage;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;

import tgio.rncryptor.RNCryptorNative;

import net.bridanor.bridanor.ui.BaseActivity;

/**
 * State lives in instance fields shared by touch callbacks, timer threads and the broadcast
 * receiver; timer callbacks reach the views only through runOnUiThread, directly or via
 * updateProgress.
 */
public class FourFingerActivity extends BaseActivity {
    /**
     * Three seconds in nanoseconds, used twice: as the minimum gap between all-pressed updates
     * that counts a new view, and, divided by 1,000,000, as the 3000 ms auto-finish delay.
     */
    static long holdTimeoutNanos = 3000000000L;
    /**
     * Static, so it applies to every instance; when false, scheduleAutoFinish does nothing and the
     * activity stays open after the limit is reached.
     */
    private static boolean autoFinishEnabled = true;

    /**
     * Set by loadHiddenImage and read by showHiddenText to choose between full-screen text and a
     * caption under the image, so loadHiddenImage must run first.
     */
    private boolean hasHiddenImage = false;

    private ImageView coverImageView;
    private ImageView hiddenImageView;

    private View leftTopView;
    private View rightTopView;
    private View leftBottomView;
    private View rightBottomView;

    /**
     * Content is revealed only when all four flags are true at once; the first three follow touch
     * events, while right-bottom is set by a click and cleared 500 ms later.
     */
    private Boolean leftTopPressed = false;
    private Boolean rightTopPressed = false;
    private Boolean leftBottomPressed = false;
    private Boolean rightBottomPressed = false;

    /**
     * Never reset once set, so after the first reveal every later one goes through the
     * elapsed-time check in updateRevealState.
     */
    private Boolean holdStarted = false;
    /**
     * System.nanoTime of the most recent update that saw all four pressed, not of the first press.
     */
    private long holdStartNanos = 0L;

    /**
     * Created once and reused, so removeCallbacks can drop the pending check before a new one is
     * posted.
     */
    private Handler autoFinishHandler;
    private Runnable autoFinishRunnable;

    private ProgressWheel progressWheel;
    private AlphaAnimation blinkAnimation;
    /**
     * Both stay null until startProgressTimer and are nulled again by cancelProgressTimer; the
     * timer is only scheduled when none exists, so at most one runs.
     */
    private Timer progressTimer;
    private TimerTask progressTask;
    /**
     * Countdown refresh period, giving 20 updates a second.
     */
    private int progressPeriodMs = 50;

    private View topOverlayView;
    private TextView overLimitText;
    private boolean hiddenFlag = false;

    /**
     * One-shot timer that clears the right-bottom press; replaced on every tap.
     */
    Timer revealTimer;

    /**
     * 0 when the extra is missing; 0 means no broadcast receiver is registered and onInterrupted
     * leaves the activity open.
     */
    private int messageId = 0;
    private int timesViewed = 0;
    /**
     * A value of 0 turns a limit off: viewsAllowed 0 means unlimited views, timeAllowed 0 means no
     * countdown.
     */
    private int viewsAllowed = 0;
    private int timeAllowed = 0;
    private double firstViewedElapsed = 0;
    /**
     * Both must be positive for recordView to increment, save and report the count.
     */
    private int ownerId = 0;
    private int fileId = 0;

    /**
     * Comes from the intent; recordView sends it a message with arg1 set to 1 for each counted
     * view.
     */
    private Messenger messenger;
    private BroadcastReceiver messageReceiver;

    private TextView hiddenTextView;
    private View textCoverView;
    /**
     * True only when the isText extra is true; it switches updateRevealState to toggling the text
     * cover and the hidden text view.
     */
    private boolean isTextMode;

    // Adds the overlay once, then moves it behind the other children
    private void raiseCoverView() {
        // Blurry.onto draws root's current content into a blurred view appended as its last child,
        // which is why getChildAt(count - 1) finds it. Exceptions are swallowed, so a failed blur
        // leaves the background unchanged instead of crashing the posted runnable.
        try {
            final RelativeLayout root = (RelativeLayout) findViewById(R.id.fourFingerActivity);
            if (this.topOverlayView == null) {
                Blurry.with(this).radius(200).sampling(20).onto(root);
                this.topOverlayView = root.getChildAt(root.getChildCount() - 1);
                this.topOverlayView.setAlpha(0.8f);
                root.removeView(this.topOverlayView);
                root.addView(this.topOverlayView, 0);
            }
        } catch(Exception ignored) { }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_fourfinger);

        // Order matters: readIntentExtras before registerMessageReceiver, which skips when
        // messageId is 0; both bind calls before applyTabletMargins, which uses all four region
        // views; setupTextMode and loadHiddenImage before showHiddenText, which reads isTextMode
        // and hasHiddenImage.
        hideSystemUi();
        readIntentExtras();
        registerMessageReceiver();
        bindFingerViews();
        bindRightBottomButton();
        startBlink();
        loadCoverImage();
        loadHiddenImage();
        setupTextMode();
        showHiddenText();
        // With a time limit and a remaining value of 60 or less, this draws the wheel now and
        // starts the progress timer before any view is recorded.
        updateCountdown();
        applyTabletMargins();
    }

    /**
     * Called on the UI thread from onCreate and the receiver, and on the timer thread by the
     * progress task; updateProgress does the thread switch.
     */
    private void updateCountdown() {
        if(timeAllowed <= 0)
            return;

        // The remaining value comes from ChatMessage.clampRemaining, fed with timeAllowed and
        // firstViewedElapsed.
        float remaining = (float) ChatMessage.clampRemaining(false, timeAllowed, (double) firstViewedElapsed);
        updateProgress(remaining);
    }

    /**
     * Runs 3 s after a reveal or a refused attempt and closes the activity only if the view limit
     * is reached by then, so a viewer with views left stays.
     */
    private void finishIfExhausted() {
        if(isViewLimitReached())
            finish();
    }

    /**
     * Each extra falls back to 0, or null for the messenger, when absent; one try wraps all the
     * int reads, so an exception partway leaves the later fields at 0.
     */
    private void readIntentExtras() {
        try {
            messenger = (Messenger) getIntent().getParcelableExtra("messageHandler");
        }catch (Exception ignored) {}

        try {
            messageId = getIntent().getIntExtra("messageId", 0);
            timesViewed = getIntent().getIntExtra("timesViewed", 0);
            viewsAllowed = getIntent().getIntExtra("viewsAllowed", 0);
            timeAllowed = getIntent().getIntExtra("timeAllowed", 0);
            firstViewedElapsed = getIntent().getDoubleExtra("firstViewedElapsed", 0);
            ownerId = getIntent().getIntExtra("ownerId", 0);
            fileId = getIntent().getIntExtra("fileId", 0);
        } catch(Exception ignored) { }
    }

    @Override
    protected void onDestroy() {
        // Removes the receiver and the countdown timer so neither keeps calling into this activity
        // after it is destroyed.
        unregisterMessageReceiver();
        cancelProgressTimer();
        super.onDestroy();
    }

    /**
     * cancel stops the task and purge drops it from the queue; both are nulled because a cancelled
     * Timer or TimerTask cannot be scheduled again, so startProgressTimer must build a new pair.
     */
    private void cancelProgressTimer() {
        if(progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
            progressTask = null;
        }
    }

    /**
     * Sizes the buffer from file.length() and fills it with one read call; a missing file has
     * length 0 and yields an empty array, and on a read error the stack trace is printed and the
     * zero-filled array is returned instead of an exception.
     */
    private static byte[] readFileBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream bis;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(bytes, 0, bytes.length);
            bis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Debounces the check: any pending run is removed before a new one is posted, so only the last
     * call's delay counts. new Handler() binds to the calling thread's looper, which is the UI
     * thread for every caller here.
     */
    private void scheduleAutoFinish() {
        if (!autoFinishEnabled) return;
        if (autoFinishHandler != null && autoFinishRunnable != null) {
            autoFinishHandler.removeCallbacks(autoFinishRunnable);
        }
        if (autoFinishHandler == null) autoFinishHandler = new Handler();
        if (autoFinishRunnable == null) {
            autoFinishRunnable = new Runnable() {
                @Override
                public void run() { finishIfExhausted(); }
            };
        }
        // 3,000,000,000 / 1,000,000 gives a 3000 ms delay.
        autoFinishHandler.postDelayed(autoFinishRunnable, holdTimeoutNanos / 1_000_000L);
    }

    /**
     * Called after every press change. With all four pressed it decides whether a new view is
     * counted and then reveals; otherwise it hides the content and restores the cover for the
     * current mode.
     */
    public void updateRevealState() {
        try {
            final RelativeLayout root = (RelativeLayout) findViewById(R.id.fourFingerContent);
            if (leftTopPressed && rightTopPressed && leftBottomPressed && rightBottomPressed) {
                // First reveal: if the limit is already met, show the over-limit state and stop;
                // otherwise start timing and count one view.
                if (!holdStarted) {
                    if (isViewLimitReached()) {
                        showOverLimit();
                        scheduleAutoFinish();
                        return;
                    }
                    holdStarted = true;
                    holdStartNanos = System.nanoTime();
                    recordView();
                } else {
                    // Later reveals count another view only if more than 3 s passed since the last
                    // all-pressed update. Example: reveal at 0 s, release, re-press at 2 s gives a
                    // 2 s gap and no view; release again and re-press at 5.5 s gives 3.5 s and a
                    // second view.
                    if ((System.nanoTime() - holdStartNanos) > holdTimeoutNanos) {
                        if (isViewLimitReached()) {
                            showOverLimit();
                            scheduleAutoFinish();
                            return;
                        }
                        recordView();
                    }
                    // Refreshed on each all-pressed update, so holding three regions and tapping
                    // right-bottom every 2 s keeps moving the window and counts no extra views.
                    holdStartNanos = System.nanoTime();
                }

                // The content container is shown; any exception in this method, such as a null
                // view lookup, is swallowed.
                root.setVisibility(View.VISIBLE);

                if(textCoverView != null)
                    textCoverView.setVisibility(View.GONE);
                if(coverImageView != null)
                    coverImageView.setVisibility(View.GONE);
                // hiddenTextView is non-null here, because setupTextMode assigns it whenever it
                // sets isTextMode to true.
                if(isTextMode)
                    hiddenTextView.setVisibility(View.VISIBLE);

                updateIndicators();
                // Each reveal restarts the 3 s auto-finish check, which closes the activity if
                // this view used up the limit.
                scheduleAutoFinish();
            } else {
                // Hiding does not depend on hold state, so lifting any region, or the right-bottom
                // press expiring, covers the content again.
                root.setVisibility(View.GONE);

                if(isTextMode) {
                    if(textCoverView != null)
                        textCoverView.setVisibility(View.VISIBLE);
                    hiddenTextView.setVisibility(View.GONE);
                } else {
                    if(coverImageView != null)
                        coverImageView.setVisibility(View.VISIBLE);
                }
            }
        } catch(Exception ignored) { }
    }

    /**
     * Counts one view. The messenger message is sent whatever the ids are; the local increment,
     * saved counts and report need positive owner and file ids, and the listener then replaces
     * timesViewed with the count it is given.
     */
    public void recordView() {
        if (messenger != null) {
            try {
                final Message msg = new Message();
                msg.arg1 = 1;
                messenger.send(msg);
            } catch (Exception ignored) { }
        }

        if (ownerId > 0 && fileId > 0) {
            timesViewed++;
            // The stored first-view count is read back and saved unchanged next to the new total.
            final int firstCount = RevealActivity.getFirstViewCountFor(ownerId, fileId);
            RevealActivity.saveViewCounts(ownerId, fileId, timesViewed, firstCount);
            RevealActivity.sendViewedReport(this, ownerId, fileId, timesViewed,
                new RevealActivity.ViewsUpdateListener() {
                    @Override
                    public void onViewsUpdated(int downloads) { timesViewed = downloads; }
                });
        }

        // Here the countdown starts only once a view is counted, unless updateCountdown already
        // started it.
        if(timeAllowed > 0)
            startProgressTimer();
    }

    /**
     * Creates the task and the timer lazily. scheduleAtFixedRate with delay 0 runs the first
     * update at once and then every 50 ms on the timer's background thread.
     */
    private void startProgressTimer() {
        if(progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() { updateCountdown(); }
            };
        }
        if(progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(progressTask, 0, progressPeriodMs);
        }
    }

    /**
     * Runs only when the isTablet resource is true: it moves the top regions down and the bottom
     * regions up by 125 dp. It needs all four region views bound first, and the casts assume the
     * parent gives margin layout params.
     */
    private void applyTabletMargins() {
        if(!BridaNor.getInstance().getApplicationContext().getResources().getBoolean(R.bool.isTablet)) return;

        final ViewGroup.MarginLayoutParams leftTopMargins = (ViewGroup.MarginLayoutParams) leftTopView.getLayoutParams();
        final ViewGroup.MarginLayoutParams rightTopMargins = (ViewGroup.MarginLayoutParams) rightTopView.getLayoutParams();
        final ViewGroup.MarginLayoutParams leftBottomMargins = (ViewGroup.MarginLayoutParams) leftBottomView.getLayoutParams();
        final ViewGroup.MarginLayoutParams rightBottomMargins = (ViewGroup.MarginLayoutParams) rightBottomView.getLayoutParams();

        int tabletMargin = (int) BridaNor.dpToPx(125.0f);

        leftTopMargins.topMargin = tabletMargin;
        rightTopMargins.topMargin = tabletMargin;
        leftBottomMargins.bottomMargin = tabletMargin;
        rightBottomMargins.bottomMargin = tabletMargin;

        leftTopView.setLayoutParams(leftTopMargins);
        leftBottomView.setLayoutParams(leftBottomMargins);
        rightTopView.setLayoutParams(rightTopMargins);
        rightBottomView.setLayoutParams(rightBottomMargins);
    }

    /**
     * Exceptions are swallowed so a window or action bar problem never stops onCreate or onResume.
     */
    private void hideSystemUi() {
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        } catch(Exception ignored) { }
    }

    @Override
    protected void onResume() {
        // Re-applied on every resume, not only at creation.
        hideSystemUi();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onInterrupted() {
        // Closes the activity on an interruption only when it was opened for a message id greater
        // than 0.
        super.onInterrupted();
        if(messageId > 0)
            finish();
    }

    /**
     * A new listener is built for each region, and each call finds its region with getFingerIndex.
     * Index 4 never arrives here, because right-bottom uses a click listener instead.
     */
    public View.OnTouchListener createTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_MASK strips the pointer index bits, so pointer-down and pointer-up
                // actions fall into the default branch and count as a release.
                switch(event.getAction() & MotionEvent.ACTION_MASK) {
                    // Returning true on down keeps the move and up events of this gesture coming
                    // to the view.
                    case MotionEvent.ACTION_DOWN: {
                        switch(getFingerIndex(v)) {
                            case 1: {
                                leftTopPressed = true;
                                findViewById(R.id.fourFingerLeftTopImage).setAlpha(0.5f);
                                break;
                            }
                            case 2: {
                                rightTopPressed = true;
                                findViewById(R.id.fourFingerRightTopImage).setAlpha(0.5f);
                                break;
                            }
                            case 3: {
                                leftBottomPressed = true;
                                findViewById(R.id.fourFingerLeftBottomImage).setAlpha(0.5f);
                                break;
                            }
                        }

                        updateIndicators();
                        updateRevealState();
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // The view's bounds are in parent coordinates while getX and getY are
                        // relative to the view, so adding getLeft and getTop puts the point in the
                        // same space. Example: left 100 and x 30 give 130, inside a rect spanning
                        // 100 to 200.
                        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        int distance = (int) event.getX();
                        int distance2 = (int) event.getY();

                        // Is the finger inside the button where the pointer started?
                        if(rect.contains(v.getLeft() + distance, v.getTop() + distance2))
                        {
                            // if so, do nothing
                            break;
                        }

                        // The finger has left the button, treat it as released

                        switch(getFingerIndex(v)) {
                            case 1: {
                                leftTopPressed = false;
                                findViewById(R.id.fourFingerLeftTopImage).setAlpha(1f);
                                break;
                            }
                            case 2: {
                                rightTopPressed = false;
                                findViewById(R.id.fourFingerRightTopImage).setAlpha(1f);
                                break;
                            }
                            case 3: {
                                leftBottomPressed = false;
                                findViewById(R.id.fourFingerLeftBottomImage).setAlpha(1f);
                                break;
                            }
                        }

                        updateIndicators();
                        updateRevealState();
                        return false;
                    }
                    // Up, cancel and every other action: the region counts as lifted and its image
                    // returns to full opacity.
                    default: {
                        switch(getFingerIndex(v)) {
                            case 1: {
                                leftTopPressed = false;
                                findViewById(R.id.fourFingerLeftTopImage).setAlpha(1f);
                                break;
                            }
                            case 2: {
                                rightTopPressed = false;
                                findViewById(R.id.fourFingerRightTopImage).setAlpha(1f);
                                break;
                            }
                            case 3: {
                                leftBottomPressed = false;
                                findViewById(R.id.fourFingerLeftBottomImage).setAlpha(1f);
                                break;
                            }
                        }

                        updateIndicators();
                        updateRevealState();
                        return false;
                    }
                }
                // Reached only after a move that stays inside the region; the press state is
                // unchanged and no reveal update runs.
                return true;
            }
        };
    }

    /**
     * A limit of 0 means unlimited. Example: 3 allowed and 3 viewed gives true; 0 allowed gives
     * false for any count.
     */
    public Boolean isViewLimitReached() {
        if(viewsAllowed > 0 && timesViewed >= viewsAllowed)
            return true;
        else return false;
    }

    /**
     * Draws only when the value is 60 or less, so the wheel stays hidden until then; calls from
     * other threads re-post themselves to the UI thread.
     */
    public void updateProgress(final float value) {
        if(value <= 60)
        {
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(value);
                    }
                });
            } else {
                if(progressWheel == null)
                    showProgressWheel();

                if(progressTask == null)
                    startProgressTimer();

                // A full 360 maps to the smaller of 60 and timeAllowed. Example: timeAllowed 30
                // and value 15 give 15 / 30 × 360 = 180; timeAllowed 120 and value 45 give 45 / 60
                // × 360 = 270.
                float progress = value / Math.min(60, timeAllowed);
                progress = progress * 360f;
                progressWheel.setProgress(progress);

                // The label is the value rounded to the nearest whole number, so 14.6 shows 15.
                progressWheel.setText("" + Math.round(value));
            }
        }
    }

    private void showProgressWheel() {
        progressWheel = ((ProgressWheel)findViewById(R.id.fourFingerProgressWheel));
        progressWheel.setVisibility(View.VISIBLE);
    }

    /**
     * Each tap cancels the previous reset and schedules a new one, so the press lasts 500 ms after
     * the last tap. Example: taps at 0 and 400 ms release it at 900 ms. The TimerTask runs on a
     * background thread, hence runOnUiThread.
     */
    public void scheduleResetHold() {
        if(revealTimer != null)
            revealTimer.cancel();

        revealTimer = new Timer();
        revealTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resetRightBottom();
                    }
                });
            }
        }, 500);
    }

    /**
     * The coverImageBitmap extra holds a file path; without it the cover view is hidden and
     * nothing is loaded.
     */
    public void loadCoverImage() {
        coverImageView = (ImageView)findViewById(R.id.fourFingerCoverImage);
        if(getIntent().hasExtra("coverImageBitmap") == false) {
            coverImageView.setVisibility(View.GONE);
            return;
        }

        final String coverPath = getIntent().getStringExtra("coverImageBitmap");
        try {
            File fCoverPath = new File(coverPath);
            coverImageView.setVisibility(View.VISIBLE);

            // GIFs get an explicit size override from AppStorage.getImageDimensions; other images
            // use Glide's default sizing.
            if (AppStorage.isGifSource(fCoverPath)) {
                int[] dims = AppStorage.getImageDimensions(fCoverPath);
                Glide.with(FourFingerActivity.this).load(fCoverPath).override(dims[0], dims[1]).into(coverImageView);
            } else {
                Glide.with(FourFingerActivity.this).load(fCoverPath).into(coverImageView);
            }
        }catch(Exception ignored) { }
    }

    /**
     * Only the branch with pullHiddenImage false loads anything; when it is true the view is shown
     * empty.
     */
    public void loadHiddenImage() {
        if(getIntent().hasExtra("hasImage") && getIntent().getBooleanExtra("hasImage", false) == true) {
            hasHiddenImage = true;

            boolean pullHiddenImage = getIntent().getBooleanExtra("pullHiddenImage", false);
            String encryptedImagePath = getIntent().getStringExtra("encryptedHiddenImage");
            String decryptedImagePath = getIntent().getStringExtra("decryptedHiddenImage");
            String unencryptedHiddenImage = getIntent().getStringExtra("uHiddenImage");

            hiddenImageView = (ImageView)findViewById(R.id.fourFingerHiddenImage);
            hiddenImageView.setVisibility(View.VISIBLE);
            if(!pullHiddenImage) {
                // An encrypted path takes precedence; the unencrypted path is used only when no
                // encrypted path is given.
                if(encryptedImagePath != null && encryptedImagePath.length() > 0) {
                    try {
                        File fEnc = new File(encryptedImagePath);
                        File fDecryptedImage = new File(decryptedImagePath);

                        byte[] decryptedImage;
                        // A non-empty decrypted file is read directly. Otherwise the messageKey
                        // extra is RSA-decrypted with the local private key, using the padding
                        // choice from the pkcs1Padding extra, and the result is the RNCryptor
                        // password for the encrypted file's bytes.
                        if (fDecryptedImage.exists() && fDecryptedImage.length() > 0)
                            decryptedImage = readFileBytes(fDecryptedImage);
                        else {
                            String key = CryptoUtils.decryptRsaBase64(getIntent().getStringExtra("messageKey"), CryptoUtils.loadPrivateKey(), getIntent().getBooleanExtra("pkcs1Padding", false));
                            byte[] encryptedBytes = readFileBytes(fEnc);
                            byte[] decrypted = new RNCryptorNative().decrypt(encryptedBytes, key);
                            decryptedImage = decrypted;
                        }

                        // GIF detection and sizing run on the decrypted bytes here, not on a file.
                        if (AppStorage.isGifSource(decryptedImage)) {
                            int[] dims = AppStorage.getImageDimensions(decryptedImage);
                            Glide.with(this).load(decryptedImage).override(dims[0], dims[1]).into(hiddenImageView);
                        } else {
                            Glide.with(this).load(decryptedImage).into(hiddenImageView);
                        }
                    } catch (Exception ignored) { }
                } else if (unencryptedHiddenImage != null && unencryptedHiddenImage.length() > 0) {
                    // Unencrypted images are deleted once loaded

                    try {
                        final File fullPath = new File(unencryptedHiddenImage);

                        final boolean isGif = AppStorage.isGifSource(fullPath);
                        // The file is deleted only once Glide has the resource ready; a failed
                        // load leaves it in place. Returning false from both callbacks lets Glide
                        // set the image or the error on the view as usual.
                        final RequestListener listener = new RequestListener() {
                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                                fullPath.delete();
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
                                return false;
                            }
                        };

                        if(isGif) {
                            int[] dims = AppStorage.getImageDimensions(fullPath);
                            Glide.with(this).load(fullPath).override(dims[0], dims[1]).listener(listener).into(hiddenImageView);
                        } else {
                            Glide.with(this).load(fullPath).listener(listener).into(hiddenImageView);
                        }
                    }catch(Exception ignored) { }
                }
            }
        }
    }

    /**
     * Returns at once in text mode, where setupTextMode already filled the full-screen text view.
     * Otherwise the text goes full-screen when there is no image, or into the bottom caption when
     * there is one.
     */
    public void showHiddenText() {
        if(getIntent().hasExtra("hasText") && getIntent().getBooleanExtra("hasText", false) == true) {
            if(this.isTextMode) return;

            if(hasHiddenImage == false) {
                TextView tv = (TextView) findViewById(R.id.fourFingerContentJustText);
                tv.setText(getIntent().getStringExtra("hiddenText"));
                tv.setVisibility(View.VISIBLE);
            } else {
                TextView tv = (TextView) findViewById(R.id.fourFingerContentBottomText);
                tv.setText(getIntent().getStringExtra("hiddenText"));
                tv.setVisibility(View.VISIBLE);

                final float radius = 0.0f;

                // Vertical gradient from a fully transparent top to a mostly opaque dark bottom;
                // radius 0 keeps the corners square.
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x00111111, 0xcc111111});
                gd.setCornerRadius(radius);

                tv.setBackground(gd);
            }
        }
    }

    /**
     * Matches by reference against the four bound region views and returns 0 for any other view,
     * which the touch switches ignore.
     */
    public int getFingerIndex(View v) {
        if(v == leftTopView)
            return 1;
        else if( v == rightTopView)
            return 2;
        else if (v == leftBottomView)
            return 3;
        else if(v == rightBottomView)
            return 4;

        return 0;
    }

    /**
     * Only the three held regions get touch listeners; right-bottom is wired as a tap in
     * bindRightBottomButton.
     */
    public void bindFingerViews() {
        leftTopView = findViewById(R.id.fourFingerLeftTop);
        leftBottomView = findViewById(R.id.fourFingerLeftBottom);
        rightTopView = findViewById(R.id.fourFingerRightTop);

        leftTopView.setOnTouchListener(createTouchListener());
        leftBottomView.setOnTouchListener(createTouchListener());
        rightTopView.setOnTouchListener(createTouchListener());
    }

    /**
     * While right-bottom is pressed, the blink stops and the image is dimmed to 0.5 like the other
     * pressed regions. Otherwise the shared animation restarts, fading between full and zero alpha
     * and reversing forever.
     */
    public void startBlink() {
        View rbv = findViewById(R.id.fourFingerRightBottomImage);
        if(rightBottomPressed) {
            rbv.clearAnimation();
            rbv.setAlpha(0.5f);
            return;
        }

        if(blinkAnimation == null) {
            blinkAnimation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible

            blinkAnimation.setDuration(250); // duration - a quarter of a second
            blinkAnimation.setRepeatMode(AlphaAnimation.REVERSE);
            blinkAnimation.setRepeatCount(AlphaAnimation.INFINITE);
        }

        rbv.startAnimation(blinkAnimation);
    }

    /**
     * A tap, not a hold: the click marks right-bottom pressed, stops its blink, starts the 500 ms
     * reset and checks whether all four are now pressed.
     */
    public void bindRightBottomButton() {
        rightBottomView = findViewById(R.id.fourFingerRightBottom);
        rightBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightBottomPressed = true;
                updateIndicators();
                startBlink();
                scheduleResetHold();
                updateRevealState();
            }
        });
    }

    /**
     * The setup below runs whenever the isText extra exists, whatever its value; only isTextMode
     * takes the value itself.
     */
    public void setupTextMode() {
        if(getIntent().hasExtra("isText")) {
            isTextMode = getIntent().getBooleanExtra("isText", false);
            RelativeLayout rl = (RelativeLayout)findViewById(R.id.fourFingerActivity);
            rl.setBackgroundResource(R.drawable.fourfinger_text_gradient_color);

            TextView hiddenTV = (TextView) findViewById(R.id.fourFingerContentJustText);
            hiddenTV.setText(getIntent().getStringExtra("hiddenText"));

            TextView titleLogo = (TextView) findViewById(R.id.fourFingerTextTitleLogo);
            titleLogo.setTypeface(BridaNor.getObviouslyCondensedBold());

            textCoverView = findViewById(R.id.fourFingerTextCover);
            textCoverView.setVisibility(View.VISIBLE);

            this.hiddenTextView = hiddenTV;

            // Posting defers the blur until root has been laid out.
            rl.post(new Runnable() {
                @Override
                public void run() {
                    raiseCoverView();
                }
            });
        }
    }

    /**
     * Runs on the UI thread from scheduleResetHold's timer; the closing updateRevealState hides
     * the content again if it was showing.
     */
    public void resetRightBottom() {
        rightBottomPressed = false;
        updateIndicators();
        startBlink();
        updateRevealState();
    }

    /**
     * With all four pressed, every indicator gets the shown style; otherwise each gets active or
     * inactive from its own flag. i2 is the left-bottom indicator and i3 the right-top one, which
     * is why they are paired with leftBottomPressed and rightTopPressed below.
     */
    public void updateIndicators() {
        try {
            final View i1 = findViewById(R.id.fourFingerLeftTopIndicator);
            final View i2 = findViewById(R.id.fourFingerLeftBottomIndicator);
            final View i3 = findViewById(R.id.fourFingerRightTopIndicator);
            final View i4 = findViewById(R.id.fourFingerRightBottomIndicator);

            if(leftTopPressed && rightTopPressed && leftBottomPressed && rightBottomPressed) {
                i1.setBackgroundResource(R.drawable.shape_fourfinger_shown);
                i2.setBackgroundResource(R.drawable.shape_fourfinger_shown);
                i3.setBackgroundResource(R.drawable.shape_fourfinger_shown);
                i4.setBackgroundResource(R.drawable.shape_fourfinger_shown);
            } else {
                if (leftTopPressed)
                    i1.setBackgroundResource(R.drawable.shape_fourfinger_active);
                else
                    i1.setBackgroundResource(R.drawable.shape_fourfinger_inactive);

                if (rightTopPressed)
                    i3.setBackgroundResource(R.drawable.shape_fourfinger_active);
                else
                    i3.setBackgroundResource(R.drawable.shape_fourfinger_inactive);

                if (leftBottomPressed)
                    i2.setBackgroundResource(R.drawable.shape_fourfinger_active);
                else
                    i2.setBackgroundResource(R.drawable.shape_fourfinger_inactive);

                if (rightBottomPressed)
                    i4.setBackgroundResource(R.drawable.shape_fourfinger_active);
                else
                    i4.setBackgroundResource(R.drawable.shape_fourfinger_inactive);
            }
        } catch(Exception ignored) { }
    }

    /**
     * Nulling the field makes a repeat call, including the one at the start of
     * registerMessageReceiver, do nothing.
     */
    private void unregisterMessageReceiver() {
        if(messageReceiver != null) {
            unregisterReceiver(messageReceiver);
            messageReceiver = null;
        }
    }

    /**
     * Any earlier receiver is removed first so two are never registered at once; with no message
     * id there is nothing to match, so none is registered.
     */
    private void registerMessageReceiver() {
        unregisterMessageReceiver();
        if(messageId <= 0)
            return;

        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int receivedMessageId = intent.getIntExtra("messageId", 0);
                int receivedTimesViewed = intent.getIntExtra("timesViewed", 0);
                // Broadcasts for other messages are ignored.
                if (receivedMessageId != messageId)
                    return;

                // Each current value serves as the default, so a missing extra keeps what is
                // already there.
                viewsAllowed = intent.getIntExtra("viewsAllowed", viewsAllowed);
                timeAllowed = intent.getIntExtra("timeAllowed", timeAllowed);
                firstViewedElapsed = intent.getDoubleExtra("firstViewedElapsed", firstViewedElapsed);
                // Broadcasts can only raise the count: current 2 and received 1 stays 2, and a
                // missing extra reads as 0 and changes nothing.
                timesViewed = Math.max(timesViewed, receivedTimesViewed);
                updateCountdown();
            }
        };
        AppStorage.registerNotExportedReceiver(this, messageReceiver, new IntentFilter("net.bridanor.message.details"));
    }

    /**
     * Puts the screen in its final state: clears all presses, detaches every listener so no reveal
     * can start again, hides the four regions and shows the over-limit text, placed at bottom
     * center in text mode.
     */
    public void showOverLimit() {
        leftTopPressed = leftBottomPressed = rightTopPressed = rightBottomPressed = false;
        updateIndicators();

        leftTopView.setOnTouchListener(null);
        leftBottomView.setOnTouchListener(null);
        rightTopView.setOnTouchListener(null);
        rightBottomView.setOnClickListener(null);

        leftTopView.setVisibility(View.INVISIBLE);
        leftBottomView.setVisibility(View.INVISIBLE);
        rightTopView.setVisibility(View.INVISIBLE);
        rightBottomView.setVisibility(View.INVISIBLE);

        overLimitText = ((TextView)findViewById(R.id.fourFingerOverLimit));
        overLimitText.setVisibility(View.VISIBLE);
        overLimitText.setTypeface(BridaNor.getBarlowRegular());

        if(isTextMode)
            overLimitText.setGravity(Gravity.CENTER | Gravity.BOTTOM);
    }
}
