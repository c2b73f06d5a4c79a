/*
 * Drives the press-and-hold gesture on a message bubble. ACTION_DOWN starts a 200 ms
 * LongPressTimerTask thread, unless the message is out of views and its countdown won't tick. A
 * vertical move over 10 px, a release or a cancel interrupts that thread. If the viewer was
 * already showing, it then posts LongPressReleaseRunnable to close it. The timer thread and pressY
 * live on the adapter and are shared with the other touch listeners.
 */
package net.bridanor.bridanor;

import android.view.MotionEvent;
import android.view.View;

class LongPressTouchListener implements View.OnTouchListener {

    final MessageAdapter adapter;
    final ChatMessage message;
    final MessageViewHolder holder;

    LongPressTouchListener(MessageAdapter ma, ChatMessage mess, MessageViewHolder hold) {
        this.adapter = ma;
        this.message = mess;
        this.holder = hold;
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // A message counts as exhausted when its counted views reach a positive limit (for
                // example 2 of 2) or when isOutOfViews is true; the press is then consumed without
                // starting a timer unless tickCountdown(false) returns true.
                if ((message.viewsAllowed > 0 && message.countViews(0) >= message.viewsAllowed) || message.isOutOfViews()) {
                    if (!message.tickCountdown(false)) {
                        return true;
                    }
                }

                    if (adapter.thread != null) {
                        adapter.thread.interrupt();
                    }

                adapter.pressY = e.getY();
                adapter.thread = new Thread(new LongPressTimerTask(this, 200, v));
                adapter.thread.start();

                break;

            case MotionEvent.ACTION_MOVE:

                float y = e.getY();
                if (Math.abs(y - adapter.pressY) > 10) {
                    if (adapter.thread != null) {
                        adapter.thread.interrupt();
                        adapter.thread = null;
                        if (message.isInViewer) {
                            message.isInViewer = false;
                            adapter.activity.runOnUiThread(new LongPressReleaseRunnable(this));
                        }
                        return true;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                if (adapter.thread != null) {
                    adapter.thread.interrupt();
                    adapter.thread = null;
                }

                if (message.isInViewer) {

                    message.isInViewer = false;

                    adapter.activity.runOnUiThread(new LongPressReleaseRunnable(this));
                }

                // Up and cancel are always consumed, and the parent is told not to intercept the
                // rest of the gesture.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            default:
                return false;
        }
        return false;
    }
}
