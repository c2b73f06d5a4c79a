/*
 * RecyclerView whose own touch handling can be switched off at run time through touchEnabled.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class DatRecyclerView extends RecyclerView {
    /**
     * When false, the list neither intercepts nor handles touches, so it does not scroll, while
     * child views still get the events that reach them.
     */
    public boolean touchEnabled = true;

    public DatRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (touchEnabled) {
            return super.onInterceptTouchEvent(e);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchEnabled) {
            return super.onTouchEvent(e);
        } else {
            return false;
        }
    }
}
