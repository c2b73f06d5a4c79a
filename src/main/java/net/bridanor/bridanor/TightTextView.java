/*
 * Shrinks a text view's width to its widest laid-out line whenever the parent does not force an
 * exact width, so wrapped text leaves no empty band at the side.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class TightTextView extends AppCompatTextView {

    public TightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the largest line width in pixels, or 0 for a layout with no lines.
     */
    private float maxLineWidth(Layout layout) {
        float maxWidth=0;
        int numOfLines= layout.getLineCount();
        for(int index=0; index<numOfLines ; index++) {
            if(layout.getLineWidth(index) > maxWidth)
                maxWidth = layout.getLineWidth(index);
        }
        return maxWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // if width is not exact, make it as small as needed to fit in the largest line
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.EXACTLY) {
            Layout layout = getLayout();
            if (layout != null) {
                // Example: line widths 80.3 and 120.6 with 8 px compound padding on each side give
                // ceil(120.6) + 16 = 137. If the first pass measured 200, the view is measured
                // again with AT_MOST 137, keeping the given height spec.
                int tightenedWidth = (int) Math.ceil(maxLineWidth(layout)) +
                        getCompoundPaddingLeft() + getCompoundPaddingRight();
                if (tightenedWidth < getMeasuredWidth()) {
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(tightenedWidth,
                            View.MeasureSpec.AT_MOST), heightMeasureSpec);
                }
            }
        }
    }

}
