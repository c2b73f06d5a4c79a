/*
 * A LinearLayoutManager that measures every item itself to size the RecyclerView. onMeasure walks
 * each adapter position through measureChild, which takes the view from the recycler, measures it
 * with its margins, writes the result into the shared measuredSizes array and returns the view.
 * Sizes are summed along the orientation, and across it the first item's size is used; an EXACTLY
 * spec replaces the computed value.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// Sizes itself to wrap the measured size of its items.
public class CustomLinearLayoutManager extends LinearLayoutManager {

    /**
     * Scratch output of measureChild: width in index 0 and height in index 1, both including
     * margins.
     */
    private int[] measuredSizes = new int[2];

    protected CustomLinearLayoutManager() {
        super(null);
    }

    private void measureChild(final RecyclerView.Recycler recycler, final int position, final int widthSpec, final int heightSpec, final int[] measuredDimension) {
        try {
            // Positions at or beyond getItemCount() are skipped, and the array keeps its previous contents.
            if (getItemCount() <= position) {
                return;
            }

            final View view = recycler.getViewForPosition(position);

            if (view != null) {
                final RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();

                // The manager's padding is subtracted from the parent spec, and the item's own
                // layout width or height decides each child spec.
                final int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
                final int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);

                view.measure(childWidthSpec, childHeightSpec);

                measuredDimension[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                measuredDimension[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;

                // The measured view goes back to the recycler, so the measuring pass holds on to
                // no views.
                recycler.recycleView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMeasure(final RecyclerView.Recycler recycler, final RecyclerView.State state, final int widthSpec, final int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);

        int width = 0;
        int height = 0;
        // For example, a vertical list of three items 40, 60 and 50 pixels tall, each 300 wide
        // with no margins, gives height 150 and width 300, the width taken from item 0 only.
        for (int i = 0; i < getItemCount(); i++) {
            measureChild(recycler, i,
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED),
                    measuredSizes);
            if (getOrientation() == HORIZONTAL) {
                width = width + measuredSizes[0];
                if (i == 0) {
                    height = measuredSizes[1];
                }
            } else {
                height = height + measuredSizes[1];
                if (i == 0) {
                    width = measuredSizes[0];
                }
            }
        }
        switch (widthMode) {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // Returning false keeps RecyclerView from running the pre-layout pass that predictive item
        // animations use.
        return false;
    }
}
