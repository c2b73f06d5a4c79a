/*
 * Draws a divider below each visible RecyclerView child in onDraw, beneath the items, without
 * reserving space for it. The drawable comes from the theme's listDivider or from a given
 * resource. Each divider starts insetDp from the left edge and ends at the parent's right padding.
 * Setters change how the last visible child's divider is inset.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    /**
     * Converted from dp to pixels on every draw, so changes made through setInsetDp apply on the
     * next frame.
     */
    private int insetDp = 25;

    private Drawable divider;

    private boolean noInsetOnLast = false;
    private boolean extraInsetOnLast = false;

    private int indent = 0;

    public DividerDecoration(Context context) {

        final TypedArray styledAttrs = context.obtainStyledAttributes(ATTRS);

        divider = styledAttrs.getDrawable(0);
        styledAttrs.recycle();
    }

    public DividerDecoration(Context context, int drawable) {

        divider = ContextCompat.getDrawable(context, drawable);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int padding = (int) BridaNor.dpToPx(insetDp);

        // The left padding read above is replaced by the inset, so the parent's left padding does
        // not move the divider.
        left = padding;

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            int currentLeft = left;
            // Both flags test the last visible child, not the last item of the adapter.
            // noInsetOnLast is checked first and wins if both are set.
            if (noInsetOnLast && i == (childCount - 1)) {

                currentLeft = 0;
            } else if (extraInsetOnLast && i == (childCount - 1)) {

                // Starts the last divider at the screen width, which is at or past the right bound
                // whenever the list is no wider than the screen.
                currentLeft = (int) Math.ceil(BridaNor.getScreenWidth());
            }

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The divider sits directly under the child's bottom margin and takes the drawable's
            // intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(currentLeft, top, right, bottom);
            divider.draw(c);
        }
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setNoInsetOnLast(boolean noInsetOnLast) {
        this.noInsetOnLast = noInsetOnLast;
    }

    public void setExtraInsetOnLast(boolean extraInsetOnLast) {
        this.extraInsetOnLast = extraInsetOnLast;
    }

    public void setInsetDp(int insetDp) {
        this.insetDp = insetDp;
    }
}
