/*
 * Plays one video message full screen and arranges an overlay around it: avatar and name, close
 * button, progress bar, plays-left counter and a replay countdown. The view inflates its layout at
 * construction, builds an ExoPlayer on the UI thread, and lets player callbacks drive the rest.
 * The first video size with positive width and height reveals the overlay and chooses a portrait
 * or landscape layout. The ready state starts a 50 ms progress loop, and the ended state starts a
 * three-second countdown that either restarts the video or cancels the selection once the allowed
 * views are used up. Rotation is done by rotating child views and rewriting their RelativeLayout
 * rules for 0, 90, 180 or 270 degrees. release() saves the position into the message's pending
 * timer before it stops the Handler loops and the player.
 */
package net.bridanor.bridanor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;

import net.bridanor.bridanor.Activities.MessageActivity;
import net.bridanor.bridanor.Activities.PageActivity;

/**
 * Abstract base for the video message view. The constructor casts its context to Activity.
 * messageActivity must be assigned before the player reaches the ready or ended state, because
 * those paths and the countdown call it directly.
 */
public abstract class BaseMediaView extends RelativeLayout {

    private LayoutInflater inflater;

    protected Context context;
    protected Activity activity;
    protected RelativeLayout rootLayout;
    /**
     * Darkened to half-transparent black while the replay countdown shows, and set back to
     * transparent when the countdown fires.
     */
    protected RelativeLayout clickButton;
    /**
     * Backdrop behind the avatar and name. Its long side is sized from the measured name width in
     * bindAvatar and setAvatarBlurPosition.
     */
    protected View avatarBlur;
    /**
     * Neither progress blur is ever shown for non-live content. setProgressBlurPosition hides both
     * and then shows only the one that matches the rotation, and only when isLive is true.
     */
    protected View progressBlurPortrait;
    protected View progressBlurLandscape;
    protected Button closeButton;

    private RelativeLayout overlayContainer;
    private RelativeLayout replayView;
    private TextView replayHint;
    private View viewCounter;
    private LinearLayout progressBar;
    private RelativeLayout progressHolder;
    private View progressPercent;
    private TextView currentTimeView;

    private PlayerView playerView;
    private ImageView preloadImage;
    private ImageView avatarView;
    private TextView playCountText;
    private TextView playLabelText;
    private TextView displayNameView;
    private VerticalTextView avatarLandscape;
    private RelativeLayout userHolder;
    private RelativeLayout userWrapperHolder;
    private FrameLayout frame;
    /**
     * Null until createPlayer runs and again after release(). pausePlayer and resumePlayer check
     * for null; replay, refreshPlaysLeft, updateProgress and setInternetStatus expect a live
     * player.
     */
    protected SimpleExoPlayer player = null;
    /**
     * Set once, at the first video size report where both dimensions are positive. Until then,
     * taps on the root layout do nothing and the one-time overlay setup has not run.
     */
    protected boolean videoReady = false;

    /**
     * Static, so every instance shares it. When true, applyRotation also resizes the player view
     * for 90 and 270, and the size callback neither auto-rotates landscape videos nor starts the
     * orientation listener.
     */
    static boolean useLegacyRotation = true;
    /**
     * Makes the landscape handling in onVideoSizeChanged run only for the first landscape size
     * report.
     */
    protected boolean rotationApplied = false;
    /**
     * Set by the first ready state, or by updateResumeOffset when a resume position is found. It
     * stops a second getViewCount request for the same play.
     */
    protected boolean playbackStarted = false;
    private ScreenOrientationListener orientationListener;
    protected long lastPosition = 0;
    /**
     * Virtual resume position in milliseconds computed by updateResumeOffset; 0 means start from
     * the beginning. For messageType 1, a positive value adds one to the plays-left figure.
     */
    public long resumeOffset = 0;
    /**
     * Copied from the player at every ready state. updateProgress uses it as the divisor.
     */
    private long durationMs;
    /**
     * Zero means the countdown runnable has not ticked yet. Its first tick records the start time
     * and schedules the replay deadline.
     */
    private long progressStartTime;
    public ChatMessage mediaItem;
    /**
     * When true, showReplay leaves the replay hint's visibility as it is.
     */
    public boolean hintHidden = false;

    // Timers
    private Handler progressHandler;
    /**
     * Each Handler/Runnable pair below is stopped by its cancel method, which removes the pending
     * callback and nulls the handler so the matching start method can create a fresh one.
     */
    private Handler replayHandler;
    /**
     * Drives the replay countdown wheel, not the playback progress bar.
     */
    private Runnable progressRunnable;
    /**
     * Drives the 50 ms playback progress loop. startProgressTimer refuses to start a second loop
     * while this is non-null.
     */
    private Handler resumeHandler;
    private Runnable resumeRunnable;
    private Runnable replayRunnable;
    private Handler overlayHandler;
    private Runnable overlayRunnable;
    /**
     * Milliseconds the overlay stays up before it fades.
     */
    private long overlayDelayMs = 3000;
    private ProgressWheel progressWheel;
    /**
     * Static and shared. It sets both the countdown deadline (3 × 1000 ms) and the number first
     * shown on the wheel.
     */
    private static int replayCountdownSeconds = 3;

    public int messageIndex = 0;
    public int displayIndex = 0;
    public String label = "";
    public int groupId = 0;
    public int position = 0;
    public boolean isLive = false;
    public int avatarUserId = 0;
    public int avatarImageId = 0;
    /**
     * Hex color strings without a leading '#'. They are passed to AppStorage.createAvatarDrawable
     * only when avatarImageId is not positive.
     */
    public String avatarBackgroundColor = "ffffff";
    public String avatarColor = "00ff00";
    public String displayName = "";
    /**
     * Only the value 0 has an effect: it pauses the player. Other values do not resume playback.
     */
    private int internetStatus = 1;
    /**
     * Rotation currently applied, in degrees (0, 90, 180 or 270). applyRotation compares against
     * it and updates it last.
     */
    protected int rotation = 0;
    /**
     * Snapshot values written by setupPlaysLeft. refreshPlaysLeft compares against lastPlayCount
     * and lastPlayPosition to decide whether the counter needs recomputing.
     */
    private int playsLeft = 0;
    private int lastPlayCount = 0;
    private int lastPlayPosition = 0;
    public PageActivity pageActivity;
    public MessageActivity messageActivity;


    /**
     * Inflates and wires every child view right away, so the public fields and loaders can be used
     * straight after construction. A context that is not an Activity fails the cast here.
     */
    public BaseMediaView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = (Activity) context;
        initViews();
    }

    /**
     * Fades the overlay over 500 ms and sets it INVISIBLE only when the animation ends. During the
     * fade the overlay still reports VISIBLE, so toggleOverlay treats it as shown.
     */
    private void hideOverlay() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                overlayContainer.setVisibility(INVISIBLE);
            }
        });
        overlayContainer.startAnimation(fadeOut);
    }

    /**
     * measure(0, 0) passes UNSPECIFIED specs, so each label reports its natural text width; a
     * fixed 62 dp is added. For example, a 100 px name at a density of 2 gives 124 + 100 = 224 px.
     * The landscape flag picks the vertical label's width instead.
     */
    private int measureNameWidth(boolean landscape) {
        displayNameView.requestLayout();
        userHolder.requestLayout();
        displayNameView.measure(0, 0);
        avatarLandscape.measure(0, 0);

        View target = landscape ? avatarLandscape : displayNameView;
        return (int) BridaNor.dpToPx(62) + target.getMeasuredWidth();
    }

    /**
     * Called from the orientation listener with 0, 90, 180 or 270. It returns early when nothing
     * changed. In non-legacy mode, 0 and 180 only update the stored rotation and move no views.
     */
    private void applyRotation(int newRotation) {
        if (newRotation == rotation) return;

        // Legacy rotation mode
        if (useLegacyRotation) {
            // Portrait angles rotate the player by the same angle and size it to the screen, then
            // reposition every overlay group for that angle.
            if (newRotation == 0 || newRotation == 180) {
                playerView.setRotation(newRotation);
                playerView.getLayoutParams().height = (int) BridaNor.getScreenHeight();
                playerView.getLayoutParams().width = (int) BridaNor.getScreenWidth();
                setReplayPosition(newRotation);
                setAvatarPosition(newRotation);
                setCloseButtonPosition(newRotation);
                setProgressBlurPosition(newRotation);
                setProgressHolderPosition(newRotation);
            } else {
                // Landscape angles swap the sizes so the player is screen-height wide and
                // screen-width tall. After the 90-degree view rotation below, it fills the screen.
                playerView.getLayoutParams().width = (int) BridaNor.getScreenHeight();
                playerView.getLayoutParams().height = (int) BridaNor.getScreenWidth();
            }
            playerView.requestLayout();
        }

        // The player is counter-rotated by 360 minus the device angle, so 270 becomes 90 and 90
        // becomes 270. The overlay helpers then move their views to match.
        if (newRotation == 270) {
            playerView.setRotation(360 - 270);
            setReplayPosition(newRotation);
            setAvatarPosition(newRotation);
            setCloseButtonPosition(newRotation);
            setProgressBlurPosition(newRotation);
            setProgressHolderPosition(newRotation);
        } else if (newRotation == 90) {
            playerView.setRotation(360 - 90);
            setReplayPosition(newRotation);
            setAvatarPosition(newRotation);
            setCloseButtonPosition(newRotation);
            setProgressBlurPosition(newRotation);
            setProgressHolderPosition(newRotation);
        }
        // Stored last, so the early return at the top compares against the last angle actually
        // applied.
        rotation = newRotation;
    }


    /**
     * Called once from the constructor. The wheel starts as a full 360-degree ring showing the
     * countdown seconds, so it is ready before any replay.
     */
    private void initViews() {
        View rootView = inflater.inflate(R.layout.view_video, this, true);
        rootLayout = rootView.findViewById(R.id.videoViewRootRelativeLayout);

        // Video & UI refs
        playerView = rootView.findViewById(R.id.videoViewPlayerView);
        preloadImage = rootView.findViewById(R.id.videoViewPreloadImageView);
        frame = rootView.findViewById(R.id.videoViewFrame);
        progressHolder = rootView.findViewById(R.id.videoViewProgressHolder);
        viewCounter = rootView.findViewById(R.id.videoViewViewCounter);
        progressBar = rootView.findViewById(R.id.videoViewProgressBar);
        progressPercent = rootView.findViewById(R.id.videoViewProgressPercent);
        currentTimeView = rootView.findViewById(R.id.videoViewCurrentTimeTextView);
        userHolder = rootView.findViewById(R.id.videoViewUserHolder);
        userWrapperHolder = rootView.findViewById(R.id.videoViewUserWrapperHolder);
        avatarBlur = rootView.findViewById(R.id.videoViewAvatarBlur);
        progressBlurPortrait = rootView.findViewById(R.id.videoViewProgressBlurPortrait);
        progressBlurLandscape = rootView.findViewById(R.id.videoViewProgressBlurLandscape);
        closeButton = rootView.findViewById(R.id.videoViewCloseButton);
        closeButton.setTypeface(BridaNor.getIconFont());
        closeButton.setShadowLayer(0.8f, 1f, 1f, Color.BLACK);
        closeButton.setOnClickListener(v -> onCloseClicked());

        overlayContainer = rootView.findViewById(R.id.videoViewOverlayContainerView);
        avatarView = rootView.findViewById(R.id.videoViewAvatar);
        displayNameView = rootView.findViewById(R.id.videoViewDisplayName);
        avatarLandscape = rootView.findViewById(R.id.videoViewAvatarLandscape);
        playCountText = rootView.findViewById(R.id.videoViewPlayCountTextView);
        playLabelText = rootView.findViewById(R.id.videoViewPlayLabelTextView);
        replayView = rootView.findViewById(R.id.videoViewReplayView);
        replayHint = rootView.findViewById(R.id.videoViewReplayHint);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.videoViewProgressWheel);
        progressWheel.setRimColor(Color.TRANSPARENT);
        progressWheel.setContourColor(Color.TRANSPARENT);
        progressWheel.setBarColor(Color.argb(255, 66, 149, 247));
        progressWheel.setBarWidth((int) BridaNor.dpToPx(2));
        progressWheel.setProgress(360);
        progressWheel.setText("" + replayCountdownSeconds);
        progressWheel.setTextColor(Color.WHITE);
        progressWheel.setTextSize((int) BridaNor.dpToPx(32));

        clickButton = rootView.findViewById(R.id.videoViewClickButton);
        // Taps before the video size is known are ignored, so the overlay can't be toggled while
        // the layout is still unset.
        rootLayout.setOnClickListener(v -> {
            if (videoReady) toggleOverlay();
        });
    }

    /**
     * Runs at the start of createPlayer, so displayName and the avatar id and color fields must be
     * set before initPlayer is called.
     */
    private void bindAvatar() {
        displayNameView.setText(displayName);
        avatarLandscape.setText(displayName);

        // A positive avatarImageId loads the profile image. Otherwise the avatar is drawn from the
        // two colors.
        if (avatarImageId > 0) {
            String imageUrl = AccountManager.buildProfileImageUrl(avatarUserId, avatarImageId);
            Glide.with(context).asBitmap().load(imageUrl).circleCrop().into(avatarView);
        } else {
            avatarView.setBackground(AppStorage.createAvatarDrawable(avatarBackgroundColor, avatarColor));
        }

        // Width comes from getNameSize, which measures the horizontal name label plus 62 dp. This
        // matches the 0-degree layout.
        avatarBlur.getLayoutParams().width = getNameSize();
    }

    /**
     * A no-op when no hide is pending. The Runnable field is left as is, and only the handler
     * reference is dropped.
     */
    private void cancelOverlayTimer() {
        if (overlayHandler != null) {
            try {
                overlayHandler.removeCallbacks(overlayRunnable);
                overlayHandler = null;
            } catch (Exception ignored) {}
        }
    }

    private void cancelProgressTimer() {
        if (progressHandler != null) {
            try {
                progressHandler.removeCallbacks(progressRunnable);
                progressHandler = null;
            } catch (Exception ignored) {}
        }
    }

    private void cancelReplayTimer() {
        if (replayHandler != null) {
            try {
                replayHandler.removeCallbacks(replayRunnable);
                replayHandler = null;
            } catch (Exception ignored) {}
        }
    }

    /**
     * Runs when the replay countdown finishes. A viewsAllowed of 0 counts as unlimited; otherwise
     * a replay needs views left. For example, allowed 3 and countViews(0) 2 leaves 1, so the video
     * restarts and the count is refreshed; a count of 3 cancels the selection instead.
     */
    private void onPlaybackEnded() {
        if (mediaItem.viewsAllowed - mediaItem.countViews(0) > 0 || mediaItem.viewsAllowed == 0) {
            replay();
            messageActivity.getViewCount(messageIndex);
        } else {
            messageActivity.cancelSelection();
        }
    }

    /**
     * Always measures the horizontal label, whatever the current rotation.
     */
    private int getNameSize() {
        return measureNameWidth(false);
    }

    /**
     * Must run after player is built. createPlayer calls it right after setPlayWhenReady(true).
     */
    private void setupPlayerListeners() {
        // Player events
        player.addListener(new Player.EventListener() {
            @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray selections) {}
            @Override public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {}
            @Override public void onLoadingChanged(boolean load) {}
            @Override public void onSeekProcessed() {}
            @Override public void onPlaybackParametersChanged(PlaybackParameters err) {}
            @Override public void onPositionDiscontinuity(int reason) {}
            @Override public void onShuffleModeEnabledChanged(boolean enabled) {}
            @Override public void onRepeatModeChanged(int mode) {}

            @Override
            public void onPlayerStateChanged(boolean play, int state) {
                // show player after first frame is available
                if ((playerView.getHeight() > 0 || playerView.getWidth() > 0) && playerView.getAlpha() == 0) {
                    frame.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playerView.setAlpha(1);
                            preloadImage.setVisibility(GONE);
                        }
                    }, 10);
                }

                // trigger when playback setup is complete
                if (play) {
                    // ready: not triggered when restored from last position
                    if (state == 3) {
                        if (!playbackStarted) {
                            playbackStarted = true;
                            if (!isLive) messageActivity.getViewCount(messageIndex);
                        }
                        // Refreshed at every ready state, so the progress fraction uses the
                        // current media's length.
                        durationMs = player.getDuration();
                        startProgressTimer();
                    }

                    // Video ended
                    if (state == 4) {
                        updateProgress();
                        cancelResumeTimer();
                        showReplay();
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException err) {

            }
        });

        // When the video size is ready, we will now show the video, rotation, progress, etc.
        player.addVideoListener(new VideoListener() {
            @Override public void onRenderedFirstFrame() {}

            @Override
            public void onVideoSizeChanged(int w, int h, int r, float pxr) {
                // Properly load views when video dimensions are ready
                if (
                    w > 0 && h > 0
                    && !videoReady
                ) {
                    progressHolder.setVisibility(VISIBLE);
                    userHolder.setVisibility(VISIBLE);
                    // Flips the overlay's visibility. The scheduleOverlayHide call at the end of
                    // this block then restarts the 3 s auto-hide.
                    toggleOverlay();

                    // The global mediaWithoutHold flag decides whether the close button is offered
                    // at all.
                    if (BridaNor.mediaWithoutHold) {
                        closeButton.setVisibility(VISIBLE);
                    } else {
                        closeButton.setVisibility(GONE);
                    }

                    videoReady = true;

                    // Non-legacy mode picks the label from the aspect ratio alone. Landscape
                    // videos use the vertical label and show the landscape blur only for live
                    // media.
                    if (!useLegacyRotation) {
                        if (h >= w) {
                            displayNameView.setVisibility(VISIBLE);
                            avatarLandscape.setVisibility(GONE);
                        } else {
                            avatarLandscape.setVisibility(VISIBLE);
                            displayNameView.setVisibility(GONE);

                            if (isLive) progressBlurLandscape.setVisibility(VISIBLE);
                            progressBlurPortrait.setVisibility(GONE);
                        }
                    } else {
                        // Legacy mode positions the label and blur for the angle already stored in
                        // rotation, which starts at 0.
                        if (h >= w) {
                            displayNameView.setVisibility(VISIBLE);
                            avatarLandscape.setVisibility(GONE);
                        } else {
                            setAvatarUsernamePosition(rotation);
                            setProgressBlurPosition(rotation);
                        }
                    }

                    scheduleOverlayHide();
                }

                // Auto rotate, portrait videos are not affected
                if (w < h) {
                    disableRotation(); // Portrait video, we don't need to rotate
                }

                // Landscape video... rotate in landscape mode... only once
                if (w > h && !rotationApplied) {
                    rotationApplied = true;

                    if (!useLegacyRotation) {
                        // Rotate screen orientation on portrait, after the first frame is loaded
                        playerView.getLayoutParams().width = (int) BridaNor.getScreenHeight();
                        playerView.getLayoutParams().height = (int) BridaNor.getScreenWidth();
                        setReplayPosition(270);
                        setAvatarPosition(270);
                        setCloseButtonPosition(270);
                        setProgressBlurPosition(270);
                        setProgressHolderPosition(270);
                        playerView.setRotation(360 - 270);
                        enableOrientationListener();
                    }

                    // show progress bar
                    progressHolder.setVisibility(VISIBLE);
                }
            }
        });
    }

    /**
     * Live media restarts at once with no countdown or counter. Other media uses the same
     * allowance check as onPlaybackEnded.
     */
    private void showReplay() {
        if (isLive) {
            replay();
            return;
        }

        int viewViewsAllowed = mediaItem.viewsAllowed;
        int viewCount = mediaItem.countViews(0);
        if (viewViewsAllowed - viewCount > 0 || viewViewsAllowed == 0) {
            refreshPlaysLeftState();
            replayView.setVisibility(VISIBLE);

            if (!hintHidden) {
                // The hint appears only for messageType 1 with a limited view count.
                replayHint.setVisibility(mediaItem.messageType == 1 && mediaItem.viewsAllowed > 0 ? VISIBLE: INVISIBLE);
            }

            // Resolves the same view as clickButton and dims it to 50% black (alpha 128) behind
            // the countdown.
            findViewById(R.id.videoViewClickButton).setBackgroundColor(Color.argb(128, 0, 0, 0));

            // Countdown progress animation
            progressWheel.setProgress(360);
            progressWheel.setText("" + replayCountdownSeconds);
            startProgressCountdown();
        } else {
            messageActivity.cancelSelection();
        }
    }

    /**
     * Returns early while a countdown is still running. The first tick records the start and
     * schedules replayRunnable for 3000 ms later; each tick then shrinks the wheel. For example,
     * at 1200 ms the fraction is 0.4, the ring is 216 degrees and the text reads ceil(1.8) = 2.
     */
    private void startProgressCountdown() {
        if (progressHandler != null) return;
        replayHandler = new Handler();
        replayRunnable = new Runnable() {
            public void run() {
                replayView.setVisibility(GONE);
                clickButton.setBackgroundColor(Color.TRANSPARENT);
                onPlaybackEnded();
            }
        };
        progressStartTime = 0L;
        progressHandler = new Handler();
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                // The start time is taken on the first tick rather than at setup, so the deadline
                // and the animation share the same origin.
                if (progressStartTime == 0L) {
                    progressStartTime = SystemClock.uptimeMillis();
                    replayHandler = new Handler();
                    // postAtTime uses the uptimeMillis clock, the same clock as progressStartTime.
                    replayHandler.postAtTime(replayRunnable, SystemClock.uptimeMillis() + replayCountdownSeconds * 1000);
                }

                long tt = SystemClock.uptimeMillis() - progressStartTime;
                // Clamped at 1 so a late tick never draws a negative ring.
                float percentage = Math.min(1, tt / (replayCountdownSeconds * 1000f));
                progressWheel.setProgress((1 - percentage) * 360);
                // Ceil makes the text read 3, 2, 1 during the countdown, reaching 0 only at the
                // end.
                progressWheel.setText("" + (int) Math.ceil((1 - percentage) * replayCountdownSeconds));
                if (tt < replayCountdownSeconds * 1000f && percentage < 1) {
                    progressHandler.postDelayed(this, 50);
                } else {
                    // Nulls progressHandler, so the guard at the top lets the next showReplay
                    // start a new countdown.
                    cancelProgressTimer();
                }
            }
        };

        progressHandler.post(progressRunnable);
    }

    /**
     * All four parent alignments are cleared first so rules from an earlier angle don't combine
     * with the new ones. The 44 dp thickness and the name-based length are swapped for 90 and 270,
     * so the strip runs along the side edge. Any other angle leaves the view with no alignment
     * rules.
     */
    private void setAvatarBlurPosition(int rotation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) avatarBlur.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);

        int height = (int) BridaNor.dpToPx(44);
        int width = getNameSize();
        switch (rotation) {
            case 90:
                params.height = width;
                params.width = height;
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
            case 180:
                params.width = width;
                params.height = height;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
            case 270:
                params.height = width;
                params.width = height;
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
            case 0:
                params.width = width;
                params.height = height;
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
        }
        avatarBlur.setLayoutParams(params);
    }

    private void setAvatarPosition(int rotation) {
        // The avatar is counter-rotated. Each angle anchors it to a different neighbour, and 270
        // adds no rule here because the vertical label is anchored below the avatar in
        // setAvatarUsernamePosition.
        avatarView.setRotation(360 - rotation);
        ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).removeRule(RelativeLayout.BELOW);
        ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).removeRule(RelativeLayout.LEFT_OF);
        ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).removeRule(RelativeLayout.RIGHT_OF);
        ((RelativeLayout.LayoutParams) displayNameView.getLayoutParams()).removeRule(RelativeLayout.LEFT_OF);
        ((RelativeLayout.LayoutParams) displayNameView.getLayoutParams()).removeRule(RelativeLayout.RIGHT_OF);
        switch (rotation) {
            case 90:
                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.videoViewAvatarLandscape);
                break;
            case 180:
                ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, displayNameView.getId());
                break;
            case 0:
                ((RelativeLayout.LayoutParams) displayNameView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, avatarView.getId());
                break;
        }

        // The blur, the holder and the label are repositioned after the avatar because each takes
        // the same angle and reads the name width.
        setAvatarBlurPosition(rotation);
        setAvatarUsernameHolderPosition(rotation);
        setAvatarUsernamePosition(rotation);
    }

    /**
     * At 0 no rule is added, so the cleared holder falls back to RelativeLayout's default top-left
     * placement.
     */
    private void setAvatarUsernameHolderPosition(int rotation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) userWrapperHolder.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switch (rotation) {
            case 90:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                break;
            case 180:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
            case 270:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
        }
        userWrapperHolder.setLayoutParams(params);
    }

    /**
     * 90 and 270 show the vertical label and hide the horizontal one. The other angles do the
     * reverse.
     */
    private void setAvatarUsernamePosition(int rotation) {
        boolean vertical = rotation == 90 || rotation == 270;
        displayNameView.setVisibility(vertical ? GONE : VISIBLE);
        avatarLandscape.setVisibility(vertical ? VISIBLE : GONE);

        int leftSpace = (int) BridaNor.dpToPx(6);
        int rightSpace = (int) BridaNor.dpToPx(14);

        switch (rotation) {
            case 90:
                avatarLandscape.setDirection(1);
                ((RelativeLayout.LayoutParams) avatarLandscape.getLayoutParams()).removeRule(RelativeLayout.BELOW);
                break;
            // At 180 the label is turned upside down, so the left and right margins are swapped.
            // For example, 0 gives left 6 dp and right 14 dp, while 180 gives left 14 dp and right
            // 6 dp, which looks the same on screen.
            case 180:
                ((ViewGroup.MarginLayoutParams) displayNameView.getLayoutParams()).rightMargin = leftSpace;
                ((ViewGroup.MarginLayoutParams) displayNameView.getLayoutParams()).leftMargin = rightSpace;
                displayNameView.setRotation(180);
                break;
            case 270:
                avatarLandscape.setDirection(0);
                ((RelativeLayout.LayoutParams) avatarLandscape.getLayoutParams()).addRule(RelativeLayout.BELOW, R.id.videoViewAvatar);
                break;
            case 0:
                ((ViewGroup.MarginLayoutParams) displayNameView.getLayoutParams()).leftMargin = leftSpace;
                ((ViewGroup.MarginLayoutParams) displayNameView.getLayoutParams()).rightMargin = rightSpace;
                displayNameView.setRotation(0);
                break;
        }
    }

    /**
     * Unlike most overlay views, the button rotates by the same angle. Its corner moves with each
     * step: top-right at 0, top-left at 90, bottom-left at 180, bottom-right at 270. addRule with
     * only a verb means TRUE.
     */
    private void setCloseButtonPosition(int rotation) {
        closeButton.setRotation(rotation);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        switch (rotation) {
            case 90:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 180:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 270:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 0:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }
        closeButton.setLayoutParams(params);
    }

    /**
     * Each angle adds or removes a single rule, and the rule stays set between calls. For example,
     * 90 adds right alignment to the landscape blur and 270 removes it.
     */
    private void setProgressBlurPosition(int rotation) {
        boolean landscape = rotation == 90 || rotation == 270;

        progressBlurPortrait.setVisibility(GONE);
        progressBlurLandscape.setVisibility(GONE);
        if (isLive) {
            if (landscape) {
                progressBlurLandscape.setVisibility(VISIBLE);
            } else {
                progressBlurPortrait.setVisibility(VISIBLE);
            }
        }

        progressBlurPortrait.requestLayout();
        progressBlurLandscape.requestLayout();

        switch (rotation) {
            case 90:
                ((RelativeLayout.LayoutParams) progressBlurLandscape.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 180:
                ((RelativeLayout.LayoutParams) progressBlurPortrait.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 270:
                ((RelativeLayout.LayoutParams) progressBlurLandscape.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 0:
                ((RelativeLayout.LayoutParams) progressBlurPortrait.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
        }
    }

    /**
     * -1 is MATCH_PARENT. At 0 and 180 the holder spans the full width, 50 dp tall with 5 dp top
     * and bottom margins. At 90 and 270 it spans the full height, 50 dp wide with 5 dp side
     * margins. It sits at the bottom, right, top or left edge for 0, 90, 180 and 270.
     */
    private void setProgressHolderPosition(int rotation) {
        setVideoCounterPosition(rotation);

        int h = (int) BridaNor.dpToPx(50);
        int m = (int) BridaNor.dpToPx(5);

        progressHolder.getLayoutParams().width = rotation == 0 || rotation == 180 ? -1 : h;
        progressHolder.getLayoutParams().height = rotation == 0 || rotation == 180 ? h : -1;
        ((ViewGroup.MarginLayoutParams) progressHolder.getLayoutParams()).bottomMargin = rotation == 0 || rotation == 180 ? m : 0;
        ((ViewGroup.MarginLayoutParams) progressHolder.getLayoutParams()).topMargin = rotation == 0 || rotation == 180 ? m : 0;
        ((ViewGroup.MarginLayoutParams) progressHolder.getLayoutParams()).leftMargin = rotation == 0 || rotation == 180 ? 0 : m;
        ((ViewGroup.MarginLayoutParams) progressHolder.getLayoutParams()).rightMargin = rotation == 0 || rotation == 180 ? 0 : m;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressHolder.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        switch (rotation) {
            case 90:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 180:
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case 270:
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case 0:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
        }

        progressHolder.setLayoutParams(params);

        // The children are laid out after the holder's own size and edge are set, for the same
        // angle.
        setVideoCurrentTimePosition(rotation);
        setVideoProgressPosition(rotation);
        setVideoProgressPercentPosition(rotation);
    }

    /**
     * Counter-rotated and centred along the edge it sits on, with a 20 dp margin from that edge.
     * For example, at 0 it is top-centre with 20 dp top and bottom margins; at 90 it is
     * left-centre with 20 dp side margins.
     */
    private void setReplayPosition(int rotation) {
        replayView.setRotation(360 - rotation);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) replayView.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        params.removeRule(RelativeLayout.CENTER_VERTICAL);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        switch (rotation) {
            case 90:
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                break;
            case 180:
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                break;
            case 270:
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                break;
            case 0:
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                break;
        }
        replayView.setLayoutParams(params);

        int m = (int) BridaNor.dpToPx(20);
        boolean landscape = rotation == 90 || rotation == 270;
        ((ViewGroup.MarginLayoutParams) replayView.getLayoutParams()).rightMargin = landscape ? m : 0;
        ((ViewGroup.MarginLayoutParams) replayView.getLayoutParams()).leftMargin = landscape ? m : 0;
        ((ViewGroup.MarginLayoutParams) replayView.getLayoutParams()).topMargin = landscape ? 0 : m;
        ((ViewGroup.MarginLayoutParams) replayView.getLayoutParams()).bottomMargin = landscape ? 0 : m;
    }

    /**
     * Only bottom and right alignment are cleared and re-added, so at 180 the counter has neither.
     */
    private void setVideoCounterPosition(int rotation) {
        viewCounter.setRotation(360 - rotation);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewCounter.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switch (rotation) {
            case 90:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 270:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 0:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }
        viewCounter.setLayoutParams(params);
    }

    private void setVideoCurrentTimePosition(int rotation) {
        boolean landscape = rotation == 90 || rotation == 270;
        // In landscape the time counter-rotates. In portrait it turns with the angle, so it is
        // upside down at 180.
        currentTimeView.setRotation(landscape ? 360 - rotation : rotation);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentTimeView.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        switch (rotation) {
            case 90:
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 180:
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }
        currentTimeView.setLayoutParams(params);
    }

    /**
     * The bar's LinearLayout is vertical in landscape, so the zero dimension is the one its weight
     * fills. At 180 a horizontal mirror makes the fill grow from the opposite end.
     */
    private void setVideoProgressPercentPosition(int rotation) {
        boolean landscape = rotation == 90 || rotation == 270;
        progressPercent.setScaleX(rotation == 180 ? -1 : 1);
        progressPercent.getLayoutParams().width = landscape ? -1: 0;
        progressPercent.getLayoutParams().height = landscape ? 0 : -1;
    }

    /**
     * The bar is 6 dp thick, with a 50 dp margin at its start. The far end gets 20 dp when
     * lastMessage is true (live or unlimited views, so no counter), otherwise 50 dp to leave room
     * for the counter. For example, at 0 with limited views the margins are left 50 dp and right
     * 50 dp.
     */
    private void setVideoProgressPosition(int rotation) {
        boolean landscape = rotation == 90 || rotation == 270;
        int b = (int) BridaNor.dpToPx(6);
        int h = (int) BridaNor.dpToPx(50);
        int m = (int) BridaNor.dpToPx(20);
        boolean lastMessage = isLive || mediaItem.viewsAllowed == 0;

        progressBar.getLayoutParams().width = landscape ? b : -1;
        progressBar.getLayoutParams().height = landscape ? -1 : b;
        progressBar.setRotation(rotation == 180 ? 180 : 0);
        progressBar.setGravity(rotation == 90 ? Gravity.BOTTOM : Gravity.TOP);
        progressBar.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Centred across its thickness: horizontally when it runs vertically, vertically when it
        // runs horizontally.
        if (landscape) {
            ((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            ((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).removeRule(RelativeLayout.CENTER_HORIZONTAL);
            ((RelativeLayout.LayoutParams) progressBar.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL);
        }

        // Leave room for the play count unless it is hidden
        ViewGroup.MarginLayoutParams progressBarParams = (ViewGroup.MarginLayoutParams) progressBar.getLayoutParams();
        // All four margins are zeroed so only the current angle's two margins apply.
        progressBarParams.leftMargin = 0;
        progressBarParams.rightMargin = 0;
        progressBarParams.topMargin = 0;
        progressBarParams.bottomMargin = 0;
        switch (rotation) {
            case 90:
                progressBarParams.bottomMargin = h;
                progressBarParams.topMargin = lastMessage ? m : h;
                break;
            case 180:
                progressBarParams.rightMargin = h;
                progressBarParams.leftMargin = lastMessage ? m : h;
                break;
            case 270:
                progressBarParams.topMargin = h;
                progressBarParams.bottomMargin = lastMessage ? m : h;
                break;
            case 0:
                progressBarParams.leftMargin = h;
                progressBarParams.rightMargin = lastMessage ? m : h;
                break;
        }

        progressBar.setLayoutParams(progressBarParams);

    }

    /**
     * Live media and unlimited views hide the counter and set the bar's right margin to 20 dp. For
     * messageType 1 a resumed play adds one: for example, allowed 3 with count 2 gives 2 when
     * resumed and 1 otherwise. The label says "play" only when the count is exactly 1.
     */
    private void setupPlaysLeft(boolean resumed) {
        if (isLive) {
            playCountText.setVisibility(INVISIBLE);
            playLabelText.setVisibility(INVISIBLE);
            ((ViewGroup.MarginLayoutParams) progressBar.getLayoutParams()).rightMargin = (int) BridaNor.dpToPx(20);
        } else {
            if (mediaItem.viewsAllowed == 0) {
                playCountText.setVisibility(INVISIBLE);
                playLabelText.setVisibility(INVISIBLE);
                ((ViewGroup.MarginLayoutParams) progressBar.getLayoutParams()).rightMargin = (int) BridaNor.dpToPx(20);
            } else {
                playCountText.setVisibility(VISIBLE);
                playLabelText.setVisibility(VISIBLE);
            }

            // Still computed when the counter is hidden, so with unlimited views playsLeft ends up
            // at or below zero.
            int viewCount = mediaItem.countViews(0);
            if (mediaItem.messageType == 1) {
                playsLeft = mediaItem.viewsAllowed - viewCount + (resumeOffset > 0 || resumed ? 1 : 0);
            } else {
                playsLeft = mediaItem.viewsAllowed - viewCount;
            }
            // Snapshot used by refreshPlaysLeft to tell whether anything has changed since this
            // run.
            lastPlayCount = mediaItem.viewsAllowed;
            lastPlayPosition = viewCount;
            playCountText.setText("" + playsLeft);
            playLabelText.setText(playsLeft == 1 ? "play" : "plays");
        }
    }

    /**
     * Skips work once the activity is gone. runOnUiThread runs createPlayer at once when already
     * on the UI thread and otherwise posts it. Exceptions from scheduling are swallowed.
     */
    public void initPlayer() {
        if (activity == null) return;
        if (activity.isDestroyed() || activity.isFinishing()) return;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createPlayer();
                }
            });
        } catch (Exception ignore) {}
    }

    /**
     * Position = saved position + uptime elapsed since it was saved. For example, 4000 ms saved at
     * uptime 100000 and read at 103500 gives 7500; with a 10000 ms duration playback resumes there
     * and is marked started, so no second count request is made. Read at 110000, the result is
     * 14000, so it starts over.
     */
    protected void updateResumeOffset() {

        if (mediaItem == null || mediaItem.pendingTimer == null) return;

        long nowUptime = SystemClock.uptimeMillis();
        VideoResumeSettings vt = mediaItem.pendingTimer;
        long elapsedSinceUnlock = nowUptime - vt.unholdUptime;
        long currentVirtualPos = vt.lastPosition + elapsedSinceUnlock;

        // Video still within duration? Resume
        if (currentVirtualPos < vt.totalDuration) {
            resumeOffset = currentVirtualPos;
            playbackStarted = true;
        } else {
            // Video ended while hidden
            resumeOffset = 0;
        }
    }

    /**
     * Recomputes when the allowed count changed or the view count hasn't grown past the last
     * snapshot. For example, a snapshot of 2 with a count of 2 refreshes, but a count of 3 doesn't
     * unless the allowance changed. Unless the player has ended, the recount treats the play as
     * resumed.
     */
    public void refreshPlaysLeft() {
        if (isLive) return;
        if (mediaItem.viewsAllowed != lastPlayCount
            || (lastPlayPosition + 1) > mediaItem.countViews(0)
        ) setupPlaysLeft(!(player.getPlaybackState() == 4));
    }

    /**
     * Either activity reference may be null, and each is handled only if set.
     */
    public void onCloseClicked() {

        if (messageActivity != null) {
            messageActivity.reloadConversation();
            messageActivity.releaseCurrentChat();
        }

        if (pageActivity != null) {
            pageActivity.resetPressState();
        }
    }

    /**
     * Reuses an existing preload drawable as the player's default artwork and stops there.
     * Otherwise it takes the frame at time 0 from a non-empty file. A drawable that isn't a
     * BitmapDrawable makes the cast throw, which is ignored. The retriever is released on both the
     * success and the failure path.
     */
    protected void loadThumbnail(File file) {

        if (preloadImage.getDrawable() != null) {
            try {
                Bitmap bitmap = ((BitmapDrawable) preloadImage.getDrawable()).getBitmap();
                playerView.setDefaultArtwork(new BitmapDrawable(getResources(), bitmap));
            } catch (Exception ignore) {}
            return;
        }

        if (file == null || file.length() == 0) {
            return;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            Bitmap mediaThumbnail = retriever.getFrameAtTime(0);
            preloadImage.setImageBitmap(mediaThumbnail);

            // Stops the shutter from painting an opaque colour over the view before the first
            // frame is drawn.
            playerView.setShutterBackgroundColor(Color.TRANSPARENT);
            playerView.setDefaultArtwork(new BitmapDrawable(getResources(), mediaThumbnail));

            retriever.release();
        } catch (Exception ignore) {
            try {
                retriever.release();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Binds the avatar, then builds the player, attaches it, hides the controls and sets it to
     * play as soon as it is ready. Must run on the UI thread, which initPlayer arranges.
     */
    protected void createPlayer() {
        bindAvatar();
        player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context))
            .setTrackSelector(new DefaultTrackSelector(context))
            .setLoadControl(new DefaultLoadControl())
            .build();
        playerView.setPlayer(player);
        playerView.hideController();
        player.setPlayWhenReady(true);
        setupPlayerListeners();
        playerView.setResizeMode(0); // fit
    }

    /**
     * Can be called more than once; later calls find the listener already null.
     */
    protected void disableRotation() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    public void pausePlayer() {
        if (player != null) player.setPlayWhenReady(false);
    }

    public void resumePlayer() {
        if (player != null) player.setPlayWhenReady(true);
    }

    /**
     * Glide shows the file in the preload view, and the listener copies the bitmap into the
     * player's artwork. Returning false lets Glide still set the image into the target.
     */
    public void loadAvatarFile(File file) {
        // Thumbnail image
        Glide.with(this).load(file)
            .listener(new RequestListener<Drawable>() {
                public boolean onLoadFailed(GlideException loadException, Object model, Target<Drawable> target, boolean firstResource) { return false; }
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    try {
                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                        playerView.setDefaultArtwork(new BitmapDrawable(getResources(), bitmap));
                    } catch (Exception ignore) {
                    }

                    return false;
                }
            })
            .into(preloadImage);
    }

    /**
     * Same flow as loadAvatarFile, but loads from a GlideUrl.
     */
    public void loadAvatar(GlideUrl image) {
        // Thumbnail image
        Glide.with(this)
            .load(image)
            .listener(new RequestListener<Drawable>() {
                public boolean onLoadFailed(GlideException loadException, Object model, Target<Drawable> target, boolean firstResource) { return false; }
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    try {
                        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                        playerView.setDefaultArtwork(new BitmapDrawable(getResources(), bitmap));
                    } catch (Exception ignore) {
                    }

                    return false;
                }
            })
            .into(preloadImage);
    }

    /**
     * The drawable is always shown in the preload view, but it becomes player artwork only when it
     * is a BitmapDrawable.
     */
    public void setThumbnail(Drawable drawable) {
        preloadImage.setImageDrawable(drawable);
        try {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            playerView.setDefaultArtwork(new BitmapDrawable(getResources(), bitmap));
        } catch (Exception ignore) {}
    }

    /**
     * Live media is never saved. A null player, an ended player or an idle player clears the
     * pending timer instead. The saved uptime is what updateResumeOffset measures elapsed time
     * from.
     */
    protected void saveProgress() {
        if (isLive) return;
        // keep the position unless playback ended (4) or is idle (1)
        if (player != null && player.getPlaybackState() != 4 && player.getPlaybackState() != 1) {
            VideoResumeSettings vTimer = new VideoResumeSettings();
            vTimer.lastPosition = player.getCurrentPosition();
            vTimer.totalDuration = player.getDuration();
            vTimer.unholdUptime = SystemClock.uptimeMillis();
            mediaItem.setPendingTimer(vTimer);
        } else {
            mediaItem.setPendingTimer(null);
        }
    }

    private void cancelResumeTimer() {
        if (resumeHandler != null) {
            try {
                resumeHandler.removeCallbacks(resumeRunnable);
                resumeHandler = null;
            } catch (Exception ignored) {}
        }
    }

    public void release() {
        // Runs first, while the player still exists, so its position and duration can be read.
        saveProgress();
        disableRotation();
        // All four loops are cancelled before the player is released, so no queued runnable
        // touches the player afterwards.
        cancelResumeTimer();
        cancelProgressTimer();
        cancelReplayTimer();
        cancelOverlayTimer();

        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop();
            player.release();
            player = null;
        }
    }

    /**
     * The fraction of the duration played becomes progressPercent's layout weight. For example,
     * 2500 of 10000 ms gives 0.25. The time text is "0:" plus the whole seconds, padded below 10,
     * so 7 s reads "0:07".
     */
    protected void updateProgress() {
        float percentage = (float) player.getCurrentPosition() / (float) durationMs;
        int sec = (int) Math.floor((float) player.getCurrentPosition() / 1000);
        currentTimeView.setText("0:" + (sec < 10 ? "0" : "") + sec);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressPercent.getLayoutParams();
        params.weight = percentage;
        progressPercent.setLayoutParams(params);
    }

    /**
     * Restarts from 0 without showing the countdown. The ready state after the seek restarts the
     * progress loop.
     */
    public void replay() {
        player.setPlayWhenReady(true);
        lastPosition = 0;
        player.seekTo(0);
    }

    /**
     * Cancels any pending hide first, so only one fade is queued, 3000 ms from the latest call.
     */
    protected void scheduleOverlayHide() {
        cancelOverlayTimer();
        overlayHandler = new Handler();
        overlayRunnable = new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        };
        overlayHandler.postDelayed(overlayRunnable, overlayDelayMs);
    }

    public int getGroupId() {
        return groupId;
    }

    protected void enableOrientationListener() {
        orientationListener = new ScreenOrientationListener(context) {
            @Override
            public void onScreenRotated(int prev, int current) {
                int rotation = 0;

                // Maps the listener's quarter-turn index 0 to 3 onto degrees. Any other value
                // becomes 0.
                switch (current) {
                    case 0: rotation = 0; break;
                    case 1: rotation = 90; break;
                    case 2: rotation = 180; break;
                    case 3: rotation = 270; break;
                }

                applyRotation(rotation);
            }
        };

        orientationListener.enable();
    }

    /**
     * Recounts with resumed set to false, as showReplay needs after a play has ended.
     */
    protected void refreshPlaysLeftState() {
        setupPlaysLeft(false);
    }

    /**
     * Updates every 50 ms until cancelResumeTimer runs at the end of playback or in release(). If
     * updateProgress throws, the repost is skipped and the loop ends.
     */
    protected void startProgressTimer() {
        if (resumeHandler != null) return;

        resumeHandler = new Handler();
        resumeRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    updateProgress();
                    resumeHandler.postDelayed(this, 50);
                } catch (Exception ignore) {
                }
            }
        };
        resumeHandler.post(resumeRunnable);
    }

    /**
     * A visible overlay is faded at once and its timer dropped. A hidden one is shown at full
     * alpha and gets a fresh auto-hide.
     */
    protected void toggleOverlay() {
        if (overlayContainer.getVisibility() == VISIBLE) {
            cancelOverlayTimer();
            hideOverlay();
        } else {
            // Show UI and schedule auto-hide
            overlayContainer.setVisibility(VISIBLE);
            overlayContainer.setAlpha(1f);
            scheduleOverlayHide();
        }
    }

    public void setInternetStatus(int status) {
        internetStatus = status;
        // Requires a player to exist. Restoring the status does not resume playback.
        if (internetStatus == 0) player.setPlayWhenReady(false);
    }
}
