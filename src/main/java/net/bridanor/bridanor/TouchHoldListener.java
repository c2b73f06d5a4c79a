/*
 * Starts a TouchHoldTask thread on press, which posts TouchHoldMenuRunnable to open the cover. The
 * pending thread and press position are stored on the adapter, so a new press interrupts any
 * earlier timer, including one begun by another row's listener.
 */
package net.bridanor.bridanor;

import android.view.MotionEvent;
import android.view.View;

/**
 * Opens the message's cover after a 200 ms hold. A vertical move over 10 px cancels it.
 */
class TouchHoldListener implements View.OnTouchListener {
    final MessageAdapter adapter;
    final ChatMessage message;

    TouchHoldListener(MessageAdapter adapter, ChatMessage message) {
        this.adapter = adapter;
        this.message = message;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                    if (adapter.thread != null) {
                        adapter.thread.interrupt();
                    }

                adapter.pressY = e.getY();
                adapter.thread = new Thread(new TouchHoldTask(this, 200, v));
                adapter.thread.start();

                break;
            case MotionEvent.ACTION_MOVE:
                float y = e.getY();
                // Only a drag with a live timer is consumed; a drag after the timer has fired
                // returns false.
                if (Math.abs(y - adapter.pressY) > 10) {
                    if (adapter.thread != null) {
                        adapter.thread.interrupt();
                        adapter.thread = null;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release or cancel the adapter's cancelPlayback runs, then the event is
                // consumed and ancestors are told not to intercept.
                adapter.cancelPlayback();
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            default:
                return false;
        }
        return false;
    }
}
