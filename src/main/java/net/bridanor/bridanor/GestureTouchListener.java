/*
 * Turns raw touch events into tap, double-tap, long-press and swipe callbacks by feeding them to a
 * GestureDetector whose handler calls the overridable methods below. Subclasses override the
 * callbacks they need. The left, up and right swipe callbacks throw when not overridden, while the
 * others do nothing.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

    private final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown is what makes GestureDetector go on reporting the rest of the
         * gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            onDoubleTapped();
            return super.onDoubleTap(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            onLongPressed();
            super.onLongPress(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap();
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The larger axis of movement decides the direction, and both distance and velocity on
            // that axis must exceed 100; e.g. dx 150, dy -40 and vx 300 fire onSwipeRight, while
            // dx 80 fires nothing.
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if(Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch(Exception error) {
                error.printStackTrace();
            }
            // Returns false, so the fling is not reported as consumed.
            return false;
        }

    }


    private GestureDetector detector;

    public GestureTouchListener(Context context) {
        this.detector = new GestureDetector(context, new GestureHandler());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Passes on the detector's result, which for a down event is the true from onDown.
        return this.detector.onTouchEvent(motionEvent);
    }

    public void onSingleTap() { }

    public void onDoubleTapped() {

    }

    public void onLongPressed() {

    }

    public void onSwipeDown() { }

    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeUp() {
        throw null;
    }

    public void onSwipeRight() {
        throw null;
    }

}
