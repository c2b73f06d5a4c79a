/*
 * Animates a view's layout size from one width and height to another over 300 ms by rewriting its
 * layout parameters on every frame.
 */
package net.bridanor.bridanor;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    private final float toHeight;
    private final float fromHeight;

    private final float toWidth;
    private final float fromWidth;

    private View view;

    public ResizeAnimation(View view, float fromWidth,float fromHeight, float toWidth, float toHeight) {
        this.toHeight = toHeight;
        this.toWidth = toWidth;
        this.fromHeight = fromHeight;
        this.fromWidth = fromWidth;
        this.view = view;
        setDuration(300);
    }

    /**
     * Interpolates each dimension in a straight line; from height 100 to 300 at interpolatedTime
     * 0.5 gives 200. The result is truncated to int, and requestLayout makes the new size take
     * effect.
     */
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float height =
                (toHeight - fromHeight) * interpolatedTime + fromHeight;
        final float width =
                (toWidth - fromWidth) * interpolatedTime + fromWidth;
        ViewGroup.LayoutParams p = view.getLayoutParams();
        p.height = (int) height;
        p.width = (int) width;
        view.requestLayout();
    }
}
