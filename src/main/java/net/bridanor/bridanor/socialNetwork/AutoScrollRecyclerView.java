/*
 * A RecyclerView that moves itself sideways by posting a step every 16 ms to its own message
 * queue. Each step turns the speed into a pixel amount, carrying fractions over between frames,
 * and scrolls by the whole pixels. With looping enabled, reaching the end jumps back to the first
 * item, or to the last when reversed.
 */
package net.bridanor.bridanor.socialNetwork;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal carousel that scrolls itself at a steady speed (pixels per second). With looping on,
 * it starts over from the first item once it reaches the end.
 */
public class AutoScrollRecyclerView extends RecyclerView {

    private static final int DEFAULT_SPEED = 30;
    private static final int FRAME_MS = 16;

    private int speed = DEFAULT_SPEED;
    private boolean reverse = false;
    private boolean loopEnabled = false;
    private float pending = 0;

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Fractions are carried: at 30 px/s each frame adds 0.48, so frames one and two scroll
            // nothing and frame three scrolls 1 px, keeping 0.44.
            pending += speed * FRAME_MS / 1000f;
            int dx = (int) pending;
            pending -= dx;
            int direction = reverse ? -1 : 1;
            if (dx > 0) {
                if (canScrollHorizontally(direction)) {
                    scrollBy(direction * dx, 0);
                } else if (loopEnabled && getAdapter() != null && getAdapter().getItemCount() > 0) {
                    scrollToPosition(reverse ? getAdapter().getItemCount() - 1 : 0);
                }
            }
            // Reposts unconditionally, so the loop runs until stopAutoScroll or detach removes it.
            postDelayed(this, FRAME_MS);
        }
    };

    public AutoScrollRecyclerView(Context context) {
        super(context);
    }

    public AutoScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void startScrolling() {
        startScrollingAtSpeed(speed, reverse);
    }

    public void startScrollingAtSpeed(int speed, boolean reverse) {
        this.speed = speed;
        this.reverse = reverse;
        startAutoScroll();
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
    }

    public void startAutoScroll() {
        // Removing first keeps repeated starts from running two loops at once, which would double
        // the speed.
        removeCallbacks(scrollStep);
        postDelayed(scrollStep, FRAME_MS);
    }

    public void stopAutoScroll() {
        removeCallbacks(scrollStep);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoScroll();
        super.onDetachedFromWindow();
    }
}
