/*
 * Shows a cover image that grows from its place on screen to fill the whole screen while fading
 * into a hidden image or text, and shrinks back again on close. Callers set the cover size and
 * location first, load the cover and the hidden content, then call show(). If the cover is still
 * loading, show() only marks the view as shown, and the Glide target calls show() again once the
 * drawable arrives. The bottom text slide and the last-view hint are timed from the reveal
 * animation's offset and duration. A Blurry overlay on the hidden holder fades out during the
 * reveal and back in on close, after which resetLayout returns every part to the cover geometry
 * for the next show().
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.todddavies.components.progressbar.ProgressWheel;

import jp.wasabeef.blurry.Blurry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Timer;

import net.bridanor.bridanor.Activities.MessageActivity;

public class UncoverView extends RelativeLayout {
    /**
     * Milliseconds for the reveal, the close and the overlay fades.
     */
    private static int ANIMATION_DURATION = 150;
    /**
     * Static, so it applies to every instance; when false the blur overlay is never created or
     * faded, while the reveal and close still run.
     */
    static boolean animationsEnabled;
    public MessageActivity messageActivity;
    public boolean hasImage = false;
    /**
     * Last object passed to loadImage; Glide loads from this field rather than from the parameter.
     */
    private Object coverSource;
    private LayoutInflater inflater;
    private RelativeLayout imageHolder;
    private View background;
    private Button closeButton;
    private ImageView coverImage;
    private ImageView hiddenImage;
    private SubsamplingScaleImageView hiddenImageScale;
    private RelativeLayout hiddenImageHolder;
    private TextView hiddenTextView;
    private TextView bottomText;
    private View lastViewHint;
    /**
     * Start offset in ms for the reveal and overlay fades; this private field is never changed
     * from 0, so the hint and bottom text start right after the reveal's duration.
     */
    private int revealDelay = 0;
    private boolean hasHiddenText = false;
    private String hiddenTextValue = "";
    private Bitmap hiddenBitmap = null;
    /**
     * Cover size from setCoverSize; the reveal animates from it to the full screen, and the close
     * animates back to it.
     */
    private int coverWidth = 0;
    private int coverHeight = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private boolean isLastView = false;
    private Animation revealAnimation;
    private AlphaAnimation hintShowAnimation = null;
    private AlphaAnimation hintFadeAnimation = null;
    private View hiddenOverlay;
    /**
     * True once the cover bitmap or drawable is in coverImage; until then show() only makes the
     * view visible.
     */
    private boolean imageLoaded = false;
    /**
     * Margins of the cover inside this layout, set by setCoverLocation; the reveal interpolates
     * them to 0, and the close brings them back.
     */
    private int coverLeft = 0;
    private int coverTop = 0;
    private ProgressWheel progressWheel;
    private Context context;
    private Timer countdownTimer = null;
    /**
     * Makes closeWithListener ignore a second call while a close is running; show() clears it.
     */
    private boolean closing = false;
    /**
     * True between show() and close, so a cover that finishes loading late can call show() itself
     * and start the reveal.
     */
    private boolean shown = false;
    /**
     * Set when the close animation ends, so later applyTransformation frames leave the reset
     * layout alone.
     */
    private boolean animationFinished = false;
    /**
     * Cache file holding the hidden image bytes for the scale view; setHiddenImageBytes deletes
     * the previous one when replacing it.
     */
    private File hiddenTempFile = null;

    public UncoverView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.context = context;
        initViews();
    }

    public UncoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        this.context = context;
        initViews();
    }

    /**
     * Fades the blur back in over the hidden content during a close; it does nothing until
     * fadeOutOverlay has created the overlay, and its end listener hides the overlay again.
     */
    private void fadeInOverlay() {
        if (animationsEnabled) {
            try {
                if (hiddenOverlay == null) {
                    return;
                }
                hiddenOverlay.setVisibility(VISIBLE);
                hiddenOverlay.setAlpha(1);

                // Animation alpha multiplies the view's own alpha, which is set to 1 just above so
                // the fade covers the full 0 to 1 range.
                AlphaAnimation a = new AlphaAnimation(0, 1);
                a.setStartOffset(revealDelay);
                a.setDuration(ANIMATION_DURATION);

                hiddenOverlay.startAnimation(a);

                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hiddenOverlay.setVisibility(INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

            } catch (Exception e) {

            }
        }
    }

    /**
     * Blurs the hidden image holder once, then fades that blur away during the reveal so the
     * hidden content sharpens as it grows.
     */
    private void fadeOutOverlay() {
        if (animationsEnabled) {
            ViewGroup hiddenImageHolder = this.hiddenImageHolder;

            try {
                if (hiddenOverlay == null) {
                    // The overlay is created once and added as the holder's last child
                    Blurry.with(context).radius(20).sampling(2).onto(hiddenImageHolder);
                    hiddenOverlay = hiddenImageHolder.getChildAt(hiddenImageHolder.getChildCount() - 1);
                }

                // Posted to the holder's message queue, so the fade starts on a later pass after
                // the overlay child added above is in place.
                hiddenImageHolder.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AlphaAnimation af = new AlphaAnimation(1, 0);
                            af.setStartOffset(revealDelay);
                            af.setDuration(ANIMATION_DURATION);

                            hiddenOverlay.startAnimation(af);

                            af.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // Makes sure the overlay starts fully opaque before the
                                    // animation scales its alpha down.
                                    hiddenOverlay.setAlpha(1);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    hiddenOverlay.setVisibility(INVISIBLE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Looked up lazily on the first setProgress call that needs it, which is also when the wheel
     * first becomes visible.
     */
    private void initProgressWheel() {
        progressWheel = (ProgressWheel) findViewById(R.id.uncoverViewProgressWheel);
        progressWheel.setVisibility(VISIBLE);
    }

    /**
     * Builds the last-view hint: it fades in over 1250 ms once the reveal ends, holds for 3000 ms,
     * then fades out over 250 ms and is hidden. With offset 0 and duration 150, it appears at 150
     * ms, is fully shown at 1400 ms, and is gone at 4650 ms. It reads revealAnimation, so it must
     * run after setupRevealAnimation.
     */
    private void setupHintAnimation() {
        hintShowAnimation = new AlphaAnimation(0, 1);
        hintShowAnimation.setStartOffset(revealAnimation.getStartOffset() + revealAnimation.getDuration());
        hintShowAnimation.setDuration(1250);
        hintShowAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                lastViewHint.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (lastViewHint == null) {
                    return;
                }
                lastViewHint.setAlpha(1);

                // The fade-out is built only when the fade-in ends, so its 3000 ms offset counts
                // from that moment.
                hintFadeAnimation = new AlphaAnimation(1, 0);
                hintFadeAnimation.setDuration(250);
                hintFadeAnimation.setStartOffset(3000);
                lastViewHint.startAnimation(hintFadeAnimation);

                hintFadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        lastViewHint.setVisibility(INVISIBLE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Builds the reveal, rebuilt on each show(), that grows imageHolder from the cover rectangle
     * to the whole screen while the cover fades out and the hidden holder fades in. Each frame
     * writes layout params, so the holder's real bounds change, not just a drawn transform.
     */
    private void setupRevealAnimation() {
        revealAnimation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                try {
                    // Linear step from cover size to screen size; for example, a 200x300 cover on
                    // a 1080x1920 screen is 640x1110 at t = 0.5.
                    float newHeight = coverHeight + (screenHeight - coverHeight) * interpolatedTime;
                    float newWidth = coverWidth + (screenWidth - coverWidth) * interpolatedTime;

                    // Margins shrink linearly to 0, so the holder ends at the top-left corner; a
                    // cover at left 100 sits at 50 halfway through.
                    int newX = Math.round(coverLeft - (coverLeft * interpolatedTime));
                    int newY = Math.round(coverTop - (coverTop * interpolatedTime));

                    RelativeLayout.MarginLayoutParams layoutParams = (RelativeLayout.MarginLayoutParams) imageHolder.getLayoutParams();
                    layoutParams.leftMargin = newX;
                    layoutParams.topMargin = newY;

                    layoutParams.height = (int) newHeight;
                    layoutParams.width = (int) newWidth;

                    imageHolder.setLayoutParams(layoutParams);
                    coverImage.setAlpha(1 - interpolatedTime);
                    hiddenImageHolder.setAlpha(interpolatedTime);
                    // The background dim runs from 0.1 to 0.9, and 0.1 matches what
                    // onAnimationStart and resetLayout set.
                    background.setAlpha(0.8f * interpolatedTime + 0.1f);
                } catch (Exception e) { }
            }
        };

        LinearInterpolator interpolator = new LinearInterpolator();
        revealAnimation.setStartOffset(revealDelay);
        revealAnimation.setDuration(ANIMATION_DURATION);
        revealAnimation.setInterpolator(interpolator);

        revealAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                BridaNor.playSound("fold_unfold");
                // Sets the same dim as the first frame, so the background does not jump when the
                // reveal starts.
                background.setAlpha(0.1f);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void showCloseButton() {
        // The close button appears only when the app-wide mediaWithoutHold flag is on.
        if (BridaNor.mediaWithoutHold && closeButton != null) {
            closeButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Slides the hidden text up from below the edge after the reveal, but only when there is both
     * hidden text and a hidden image; with text alone, setHasImage shows it in the centre text
     * view instead.
     */
    private void showBottomText() {
        if (!hasHiddenText || !hasImage) {
            bottomText.setVisibility(GONE);
            return;
        }

        bottomText.setText(hiddenTextValue);
        bottomText.requestLayout();

        final View view = bottomText;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                RelativeLayout.MarginLayoutParams lp = (RelativeLayout.MarginLayoutParams) view.getLayoutParams();
                // The bottom margin runs from minus the view's height up to 0, so the text starts
                // fully below the edge and ends flush; with a height of 120 it is -60 halfway
                // through.
                lp.bottomMargin = -Math.round((view.getHeight() - (view.getHeight() * interpolatedTime)));
                view.setLayoutParams(lp);
            }
        };

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Starts as the reveal ends, 150 ms in with the default offset.
        a.setStartOffset(revealAnimation.getStartOffset() + revealAnimation.getDuration());
        a.setDuration(150);
        bottomText.startAnimation(a);
        // Stays invisible during the start offset; onAnimationStart makes it visible when the
        // slide begins.
        bottomText.setVisibility(INVISIBLE);
    }

    private void startHintAnimation() {
        // Only the last view shows the hint, and show() has built hintShowAnimation before this
        // runs.
        if (isLastView) {
            lastViewHint.startAnimation(hintShowAnimation);
        }
    }

    private void clearLastViewHint() {
        if (lastViewHint != null) {
            lastViewHint.clearAnimation();
        }
    }

    /**
     * Inflates the layout into this view and binds the children by id, except the progress wheel,
     * which is looked up lazily; both constructors call it.
     */
    private void initViews() {
        inflater.inflate(R.layout.view_uncover, this, true);

        imageHolder = (RelativeLayout) findViewById(R.id.uncoverViewImageHolder);
        background = (View) findViewById(R.id.uncoverViewBackground);

        closeButton = (Button) findViewById(R.id.uncoverViewCloseButton);
        closeButton.setTypeface(BridaNor.getIconFont());
        coverImage = (ImageView) findViewById(R.id.uncoverViewCoverImage);
        hiddenImage = (ImageView) findViewById(R.id.uncoverViewHiddenImage);
        hiddenImageScale = (SubsamplingScaleImageView) findViewById(R.id.uncoverViewHiddenImageScale);
        hiddenImageHolder = (RelativeLayout) findViewById(R.id.uncoverViewHiddenImageHolder);
        hiddenTextView = (TextView) findViewById(R.id.uncoverViewHiddenText);
        bottomText = (TextView) findViewById(R.id.uncoverViewBottomText);
        lastViewHint = (View) findViewById(R.id.uncoverViewLastViewHint);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is notified only when one is attached; close() runs in either case.
                if (messageActivity != null) {
                    messageActivity.closeUncoverOverlay();
                    messageActivity.reloadConversation();
                }

                close();
            }
        });

        closeButton.setShadowLayer(0.8f, 1, 1, Color.BLACK);
    }

    /**
     * Puts everything back to its state before the reveal: the view hidden, the bottom text pushed
     * below by its own height, a light dim, the cover opaque, the hidden content transparent and
     * the holder at the cover rectangle. It runs at the end of each close, so the next show()
     * starts from the cover.
     */
    private void resetLayout() {
        setVisibility(INVISIBLE);
        bottomText.setVisibility(INVISIBLE);

        MarginLayoutParams layoutParams = (MarginLayoutParams) bottomText.getLayoutParams();
        layoutParams.bottomMargin = -Math.round(bottomText.getHeight());
        bottomText.setLayoutParams(layoutParams);

        background.setAlpha(0.1f);
        setAlpha(1);
        hiddenImageHolder.setAlpha(0);
        coverImage.setAlpha(1);

        MarginLayoutParams params = (MarginLayoutParams) imageHolder.getLayoutParams();
        params.leftMargin = coverLeft;
        params.topMargin = coverTop;
        imageHolder.setLayoutParams(params);

        imageHolder.getLayoutParams().width = coverWidth;
        imageHolder.getLayoutParams().height = coverHeight;

        if (hiddenOverlay != null && animationsEnabled) {
            hiddenOverlay.setAlpha(1);
            hiddenOverlay.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the cover. A Bitmap is applied at once; anything else goes through Glide into a
     * CoverImageTarget that finishes later. Either way imageLoaded becomes true, and if show() was
     * already called, show() runs again to start the reveal.
     */
    public void loadImage(Object image, boolean isFile) {
        coverSource = image;

        if (image instanceof Bitmap) {
            coverImage.setImageBitmap((Bitmap) image);
            imageLoaded = true;

            if (shown) {
                show();
            }

            return;
        }

        CoverImageTarget ciTarget = new CoverImageTarget(this);

        // When AppStorage.isGifSource holds, the source's own dimensions are read, so Glide
        // decodes at that size instead of the screen size.
        boolean gifOrPng = AppStorage.isGifSource(image);
        int[] sizes = null;

        if (gifOrPng) {
            sizes = AppStorage.getImageDimensions(image);
        }

        BaseRequestOptions<RequestOptions> imageOptions = new RequestOptions();

        if (isFile && image instanceof File) {
            File imageFile = (File) image;

            int width;
            int height;

            if (gifOrPng) {
                width = sizes[0];
                height = sizes[1];
            } else {
                width = (int) BridaNor.getScreenWidth();
                height = (int) BridaNor.getScreenHeight();
            }

            RequestBuilder<Drawable> builder = Glide.with(context).load(coverSource);
            // The file's modification time is the cache signature, so a file rewritten at the same
            // path is loaded again instead of coming from Glide's cache.
            builder = builder.signature(new ObjectKey(String.valueOf(imageFile.lastModified())));
            builder = builder.override(width, height);
            builder.into(ciTarget);
        } else {
            if (gifOrPng) {
                imageOptions = imageOptions.override(sizes[0], sizes[1]);
            } else {
                imageOptions = imageOptions.override((int) BridaNor.getScreenWidth(), (int) BridaNor.getScreenHeight());
            }

            Glide.with(context).load(coverSource).apply(imageOptions).into(ciTarget);
        }
    }

    /**
     * Records the cover size, sizes the holder to it, and takes the screen size used as the
     * reveal's target; call it before show(), since the reveal and close read these fields.
     */
    public void setCoverSize(int width, int height) {
        coverWidth = width;
        coverHeight = height;

        imageHolder.getLayoutParams().width = width;
        imageHolder.getLayoutParams().height = height;

        screenWidth = (int) BridaNor.getScreenWidth();
        screenHeight = (int) BridaNor.getScreenHeight();
    }

    /**
     * Picks one of two views for the hidden image. A File that is not a GIF source goes to the
     * zoomable subsampling view when the remote config flag android_page_enhanced_images is on.
     * Everything else is loaded by Glide into the plain ImageView. In each branch exactly one of
     * the two views is left visible.
     */
    public void loadHiddenImage(Object image, boolean isFile) {
        boolean gifOrPng = AppStorage.isGifSource(image);
        int[] sizes = null;

        if (gifOrPng) {
            sizes = AppStorage.getImageDimensions(image);
        }

        BaseRequestOptions<RequestOptions> imageOptions = new RequestOptions();
        boolean enhancedImages = FirebaseRemoteConfig.getInstance().getBoolean("android_page_enhanced_images");

        if (isFile && image instanceof File) {
            File imageFile = (File) image;

            if (!gifOrPng && enhancedImages) {
                hiddenImage.setVisibility(GONE);
                hiddenImageScale.setVisibility(VISIBLE);

                try {
                    hiddenImageScale.setImage(ImageSource.uri(imageFile.getAbsolutePath()));
                } catch (Exception e) { }
            } else {
                hiddenImage.setVisibility(VISIBLE);
                hiddenImageScale.setVisibility(GONE);

                // Only the decoded resource is cached on disk, keyed by the file's modification
                // time like the cover.
                RequestBuilder<Drawable> builder = Glide.with(context).load(image).diskCacheStrategy(DiskCacheStrategy.RESOURCE);
                builder = builder.signature(new ObjectKey(String.valueOf(imageFile.lastModified())));

                if (gifOrPng) {
                    imageOptions = imageOptions.override(sizes[0], sizes[1]);
                }

                builder.apply(imageOptions).into(hiddenImage);
            }
        } else {
            if (!gifOrPng && image instanceof File && enhancedImages) {
                try {
                    hiddenImageScale.setImage(ImageSource.uri(((File) image).getAbsolutePath()));
                } catch (Exception e) { }

                hiddenImage.setVisibility(GONE);
                hiddenImageScale.setVisibility(VISIBLE);
            } else {
                hiddenImage.setVisibility(VISIBLE);
                hiddenImageScale.setVisibility(GONE);

                if (gifOrPng) {
                    imageOptions = imageOptions.override(sizes[0], sizes[1]);
                }

                Glide.with(context).load(image).apply(imageOptions).into(hiddenImage);
            }
        }
    }

    /**
     * Shows the countdown only in its last 60 seconds. A full circle stands for 60 seconds, or for
     * the default timer value if that is shorter: with a 30-second default and 15 seconds left, it
     * draws 180 degrees and the label "15".
     */
    public void setProgress(float timeLeft, int defaultTimerValue) {
        if (timeLeft <= 60) {
            if (progressWheel == null) {
                initProgressWheel();
            }

            float percent = timeLeft / Math.min(60, defaultTimerValue);
            progressWheel.setProgress(360 * percent);
            progressWheel.setText("" + Math.round(timeLeft));
        }
    }

    /**
     * Makes the view visible and, once the cover is loaded, builds and starts the reveal. Order
     * matters: the bottom text and the hint take their offsets from revealAnimation, so
     * setupRevealAnimation runs first. Without a loaded cover it returns after setting shown, and
     * the cover load calls show() again.
     */
    public void show() {
        setVisibility(VISIBLE);
        closing = false;
        shown = true;

        if (!imageLoaded) {
            return;
        }

        setupRevealAnimation();
        showBottomText();
        setupHintAnimation();
        fadeOutOverlay();
        showCloseButton();
        startRevealAnimation();
        startHintAnimation();
    }

    public void startRevealAnimation() {
        imageHolder.startAnimation(revealAnimation);
    }

    public void clearHiddenOverlayAnimation() {
        if (hiddenOverlay != null) {
            hiddenOverlay.clearAnimation();
        }
    }

    public void clearImageHolderAnimation() {
        if (imageHolder != null) {
            imageHolder.clearAnimation();
        }
    }

    public void clearBottomTextAnimation() {
        if (bottomText != null) {
            bottomText.clearAnimation();
        }
    }

    public void setAndLoadCoverImage(Object image) {
        loadImage(image, false);
    }

    public void setCountdownTimer(Timer timer) {
        countdownTimer = timer;
    }

    /**
     * Takes an [x, y] array as the cover's top-left margins and keeps them as the reveal's start
     * point and the close's end point.
     */
    public void setCoverLocation(int[] location) {
        RelativeLayout.MarginLayoutParams layoutParams = (RelativeLayout.MarginLayoutParams) imageHolder.getLayoutParams();
        layoutParams.leftMargin = location[0];
        layoutParams.topMargin = location[1] - 0;

        imageHolder.setLayoutParams(layoutParams);
        coverLeft = layoutParams.leftMargin;
        coverTop = layoutParams.topMargin;
    }

    /**
     * With no image, the centre text view gets hiddenTextValue as it stands now, so setHiddenText
     * has to be called first; passing true changes no visibility.
     */
    public void setHasImage(Boolean hasImage) {
        this.hasImage = hasImage;

        if (!hasImage) {
            hiddenImage.setVisibility(GONE);
            hiddenImageScale.setVisibility(GONE);
            hiddenTextView.setVisibility(VISIBLE);
            hiddenTextView.setText(hiddenTextValue);
        }
    }

    /**
     * Puts the same bitmap on both hidden views; null clears the plain view and recycles the scale
     * view, and any error from the scale view is ignored.
     */
    public void setHiddenImageBitmap(Bitmap image) {
        hiddenBitmap = image;
        hiddenImage.setImageBitmap(image);

        try {
            if (image == null) {
                hiddenImageScale.invalidate();
                hiddenImageScale.recycle();
                hiddenImageScale.setBackground(null);
            } else {
                hiddenImageScale.setImage(ImageSource.bitmap(image));
            }
        } catch (Exception e) { }
    }

    /**
     * Shows raw image bytes. GIFs play through Glide at their own size. Other images, when the
     * enhanced-images flag is on, are written to a cache file and opened in the scale view; the
     * rest go to Glide's plain view. Null or empty input changes nothing. If writing the file
     * fails, the partial file is deleted and Glide is used instead.
     */
    public void setHiddenImageBytes(byte[] imageBytes) {
        if (imageBytes == null || imageBytes.length <= 0) {
            return;
        }

        boolean enhancedImages = FirebaseRemoteConfig.getInstance().getBoolean("android_page_enhanced_images");
        boolean isGif = AppStorage.isGifBytes(imageBytes);

        if (isGif) {
            int[] sizes = AppStorage.getImageDimensions(imageBytes);
            Glide.with(context).asGif().load(imageBytes).override(sizes[0], sizes[1]).into(hiddenImage);
            hiddenImage.setVisibility(VISIBLE);
            hiddenImageScale.setVisibility(GONE);

            return;
        }

        if (enhancedImages) {
            String filename = "";
            File temp = null;
            FileOutputStream stream = null;

            try {
                temp = File.createTempFile("image", "jpg", BridaNor.getContext().getCacheDir());
                stream = new FileOutputStream(temp);
                stream.write(imageBytes);
                stream.close();
                filename = temp.getAbsolutePath();
            } catch (Exception e) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception ignored) { }

                if (temp != null) {
                    temp.delete();
                }

                Glide.with(context).load(imageBytes).into(hiddenImage);
                hiddenImage.setVisibility(VISIBLE);
                hiddenImageScale.setVisibility(GONE);
                return;
            }

            try {
                hiddenImageScale.setImage(ImageSource.uri(filename));
            } catch (Exception e) { }

            // The previous temp file is deleted only after the new one has been given to the scale
            // view, so this view keeps one such file at a time.
            if (hiddenTempFile != null) {
                hiddenTempFile.delete();
            }
            hiddenTempFile = temp;

            hiddenImage.setVisibility(GONE);
            hiddenImageScale.setVisibility(VISIBLE);
        } else {
            Glide.with(context).load(imageBytes).into(hiddenImage);

            hiddenImage.setVisibility(VISIBLE);
            hiddenImageScale.setVisibility(GONE);
        }
    }

    public void setHiddenImageObject(Object image) {
        loadHiddenImage(image, false);
    }

    /**
     * Marks text as present even for an empty string; showBottomText checks this flag, not the
     * string's length.
     */
    public void setHiddenText(String hiddenText) {
        hasHiddenText = true;
        hiddenTextValue = hiddenText;
    }

    public void setIsLastView(boolean isLast) {
        isLastView = isLast;
    }

    /**
     * The view is removed from its screen after each close, so the hidden image's temp file goes
     * with it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (hiddenTempFile != null) {
            hiddenTempFile.delete();
            hiddenTempFile = null;
        }
    }

    /**
     * Removes the Blurry overlay from the hidden holder if fadeOutOverlay created one.
     */
    public void releaseHiddenImage() {
        try {
            if (hiddenOverlay != null) {
                Blurry.delete(hiddenImageHolder);
            }
        } catch (Exception e) { }
    }

    public void close() {
        closeWithListener(null);
    }

    /**
     * Animates the holder from its current bounds back to the cover rectangle while the hidden
     * content fades out and the cover fades back in, then calls the listener and resets the
     * layout. Calls made while a close is running are ignored, and the countdown timer is
     * cancelled first. Running animations are cleared so their frames stop writing layout params
     * before the close starts.
     */
    public void closeWithListener(final UncoverListener listener) {
        if (closing) {
            return;
        }

        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        } catch (Exception e) { }

        closing = true;
        shown = false;
        animationFinished = false;

        clearImageHolderAnimation();
        clearLastViewHint();
        clearHiddenOverlayAnimation();
        clearBottomTextAnimation();

        final UncoverView view = this;

        // Start values are read from the live views, so closing in the middle of a reveal carries
        // on from wherever the reveal had got to.
        final float startBackgroundAlpha = background.getAlpha();
        final float startCoverAlpha = coverImage.getAlpha();
        final float startHiddenAlpha = hiddenImageHolder.getAlpha();

        final int startLeft = imageHolder.getLeft();
        final int startTop = imageHolder.getTop();
        final int startHeight = imageHolder.getHeight();
        final int startWidth = imageHolder.getWidth();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);

                if (animationFinished) {
                    return;
                }

                // The whole view's alpha goes from the background's current alpha down to 0.1;
                // starting from 0.9, it is 0.5 halfway through.
                view.setAlpha((((startBackgroundAlpha - 0.1f) * (1 - interpolatedTime)) + 0.1f));
                hiddenImageHolder.setAlpha(-(startHiddenAlpha) * interpolatedTime + startHiddenAlpha);
                coverImage.setAlpha((1 - startCoverAlpha) * interpolatedTime + startCoverAlpha);

                // Size and margins move from their start values to the cover values; a 1080-wide
                // holder closing to a 200-wide cover is 640 wide halfway through.
                float newHeight = (startHeight - coverHeight) * (1 - interpolatedTime) + coverHeight;
                float newWidth = (startWidth - coverWidth) * (1 - interpolatedTime) + coverWidth;

                int newX = Math.round((startLeft - coverLeft) * (1 - interpolatedTime) + coverLeft);
                int newY = Math.round((startTop - coverTop) * (1 - interpolatedTime) + coverTop);

                RelativeLayout.MarginLayoutParams layoutParams = (RelativeLayout.MarginLayoutParams) imageHolder.getLayoutParams();
                layoutParams.leftMargin = newX;
                layoutParams.topMargin = newY;
                layoutParams.height = (int) newHeight;
                layoutParams.width = (int) newWidth;

                imageHolder.setLayoutParams(layoutParams);
            }
        };

        a.setDuration(ANIMATION_DURATION);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Set first, so no later frame moves the holder after resetLayout.
                animationFinished = true;

                // The listener runs before resetLayout hides the view and restores the cover
                // state.
                if (listener != null) {
                    listener.onFinished();
                }

                resetLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        startAnimation(a);
        // Starts the blur fading back over the hidden content alongside the close.
        fadeInOverlay();
    }

    public interface UncoverListener {
        void onFinished();
    }

    /**
     * Glide target for the cover. It holds the view through a weak reference, so a pending load
     * does not keep a discarded view alive. When the drawable arrives, it is set on coverImage,
     * and show() runs again if it was asked for in the meantime.
     */
    private static class CoverImageTarget extends CustomTarget<Drawable> {
        private WeakReference<UncoverView> viewRef;
        private boolean cancelled = false;

        private CoverImageTarget(UncoverView parent) {
            viewRef = new WeakReference<>(parent);
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {

        }

        @Override
        public void onResourceReady(Drawable t, Transition<? super Drawable> transition) {
            UncoverView view = viewRef.get();
            // If the view was collected before the load finished, the result is dropped.
            if (view == null) {
                return;
            }
            view.coverImage.setImageDrawable((Drawable) t);
            view.imageLoaded = true;

            if (view.shown) {
                view.show();
            }
        }
    }
}
