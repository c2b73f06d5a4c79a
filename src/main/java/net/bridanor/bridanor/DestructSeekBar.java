/*
 * Seek bar that draws one extra tick mark on its track at step tickCount - 1, and hides that tick
 * while the thumb covers its spot.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class DestructSeekBar extends AppCompatSeekBar {
    /**
     * The single tick is drawn tickCount - 1 spacings from the start of the track.
     */
    private int tickCount = 38;
    private Drawable tickMark;

    public DestructSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tickMark = getResources().getDrawable(R.drawable.destruct_tick_mark);
    }

    protected void drawTickMarks(Canvas canvas) {
        if (tickMark != null) {
            final int count = getMax();
            // With getMax() of 1 or less nothing extra is drawn.
            if (count > 1) {
                final int w = tickMark.getIntrinsicWidth();
                final int h = tickMark.getIntrinsicHeight();
                final int thumbWidth = getThumb().getIntrinsicWidth() / 2;
                // A drawable without an intrinsic size reports -1, so a half size of 1 px is used
                // instead.
                final int halfW = w >= 0 ? w / 2 : 1;
                final int halfturn = h >= 0 ? h / 2 : 1;
                tickMark.setBounds(-halfW, -halfturn, halfW, halfturn);
                // Spacing is the usable track width divided by getMax(); e.g. width 400, no
                // padding or offset, a 20 px thumb and max 20 give (400 - 20) / 20 = 19 px per
                // step.
                final float spacing =
                        ((float) (getWidth() - getPaddingLeft() - getPaddingRight() + getThumbOffset() * 2 - 2 * thumbWidth))
                                / (float) count;
                // restoreToCount undoes both translations so later drawing is not shifted.
                final int states = canvas.save();
                canvas.translate(
                        getPaddingLeft() - getThumbOffset() + thumbWidth, getHeight() / 2);
                float finalPosition = getPaddingLeft() - getThumbOffset() + thumbWidth + (tickCount - 1) * spacing;
                int lowLimit = getThumb().getBounds().left;
                int highLimit = getThumb().getBounds().right;
                canvas.translate(spacing * (tickCount - 1), 0);
                // The tick is skipped when the thumb's span reaches into the range from
                // finalPosition to one spacing past it.
                if (lowLimit > finalPosition + spacing || highLimit < finalPosition) {
                    tickMark.draw(canvas);
                }
                canvas.restoreToCount(states);
            }
        }
    }

    @Override
    synchronized protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw so the tick lies on top of the track.
        drawTickMarks(canvas);
    }
}
