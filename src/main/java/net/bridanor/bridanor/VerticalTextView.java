/*
 * Draws its text along a straight line through the middle of the view instead of using the normal
 * text layout, so it can read top to bottom, bottom to top, left to right or right to left.
 * onMeasure measures the text's bounding box and swaps width and height for the two vertical
 * directions. onDraw builds its line from that same box, so a measure pass has to fill textBounds
 * before drawing.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class VerticalTextView extends AppCompatTextView {
    /**
     * Filled in onMeasure and read by the measure helpers and onDraw.
     */
    Rect textBounds = new Rect();
    /**
     * 0 is top to bottom, 1 bottom to top, 2 left to right, 3 right to left; it is read from the
     * first styleable attribute and defaults to 0.
     */
    private int direction;

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VerticalTextView);
        direction = ta.getInt(0, 0);
        ta.recycle();

        this.requestLayout();
        this.invalidate();
    }

    /**
     * Returns the exact size from the spec, or the text width plus horizontal padding capped by an
     * AT_MOST limit, plus 4 pixels in every case; text 100 wide with 8 padding on each side under
     * AT_MOST 90 gives 94.
     */
    private int measureWidth(int measureSpec) {
        int specModeW = MeasureSpec.getMode(measureSpec);
        int specSizeW = MeasureSpec.getSize(measureSpec);
        int width = 0;

        if (specModeW != MeasureSpec.EXACTLY) {
            width = textBounds.width() + getPaddingLeft() + getPaddingRight();

            if (specModeW == MeasureSpec.AT_MOST) {
                width = Math.min(width, specSizeW);
            }
        } else {
            width = specSizeW;
        }

        return width + 4;
    }

    /**
     * Same rule as measureWidth with vertical padding, but without the extra 4 pixels.
     */
    private int measureHeight(int measureSpec) {
        int specModeH = MeasureSpec.getMode(measureSpec);
        int specSizeH = MeasureSpec.getSize(measureSpec);
        int height = 0;

        if (specModeH != MeasureSpec.EXACTLY) {
            height = textBounds.height() + getPaddingTop() + getPaddingBottom();
            if (specModeH == MeasureSpec.AT_MOST) {
                height = Math.min(height, specSizeH);
            }
        } else {
            height = specSizeH;
        }

        return height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        Path textPath = new Path();

        if (direction == 0) {
            // The line runs down the centre, shifted left by half the text height, and spans the
            // text width; in a 40x200 view with 120x30 text it goes from (5,40) to (5,160).
            int startX = (getWidth() - textBounds.height()) >> 1;
            int startY = (getHeight() - textBounds.width()) >> 1;
            int stopX = (getWidth() - textBounds.height()) >> 1;
            int stopY = (getHeight() + textBounds.width()) >> 1;
            textPath.moveTo(startX, startY);
            textPath.lineTo(stopX, stopY);
        } else if (direction == 1) {
            // Mirror of direction 0: it starts at the bottom and ends at the top, shifted right by
            // half the text height, so the glyphs read upward.
            int startX = (getWidth() + textBounds.height()) >> 1;
            int startY = (getHeight() + textBounds.width()) >> 1;
            int stopX = (getWidth() + textBounds.height()) >> 1;
            int stopY = (getHeight() - textBounds.width()) >> 1;
            textPath.moveTo(startX, startY);
            textPath.lineTo(stopX, stopY);
        } else if (direction == 2) {
            int startX = (getWidth() - textBounds.width()) >> 1;
            int startY = (getHeight() + textBounds.height()) >> 1;
            int stopX = (getWidth() + textBounds.width()) >> 1;
            int stopY = (getHeight() + textBounds.height()) >> 1;
            textPath.moveTo(startX, startY);
            textPath.lineTo(stopX, stopY);
        } else if (direction == 3) {
            int startX = (getWidth() + textBounds.width()) >> 1;
            int startY = (getHeight() - textBounds.height()) >> 1;
            int stopX = (getWidth() - textBounds.width()) >> 1;
            int stopY = (getHeight() - textBounds.height()) >> 1;
            textPath.moveTo(startX, startY);
            textPath.lineTo(stopX, stopY);
        }

        // The colour is set from the current text colour on each draw, since this method draws the
        // text itself without calling the TextView's own onDraw.
        getPaint().setColor(getCurrentTextColor());
        canvas.drawTextOnPath(getText().toString(), textPath, 0, 0, getPaint());
        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These bounds come from the paint alone, so the helpers add padding separately.
        getPaint().getTextBounds(getText().toString(), 0, getText().length(), textBounds);
        int measuredWidth = 0;
        int measuredHeight = 0;

        if ((direction == 2) || (direction == 3)) {
            measuredWidth = measureWidth(widthMeasureSpec);
            measuredHeight = measureHeight(heightMeasureSpec);
            this.setMeasuredDimension(measuredWidth, measuredHeight);
        } else if ((direction == 0) || (direction == 1)) {
            // Rotated text: the text's height becomes the view's width and vice versa
            measuredWidth = measureHeight(widthMeasureSpec);
            measuredHeight = measureWidth(heightMeasureSpec);
            this.setMeasuredDimension(measuredWidth, measuredHeight);
        }
    }

    /**
     * A new direction can swap the measured width and height, so it asks for a new layout as well
     * as a redraw.
     */
    public void setDirection(int dir) {
        direction = dir;
        this.requestLayout();
        this.invalidate();
    }
}
