/*
 * Turns a press on a message image into a delayed open. ACTION_DOWN starts a
 * DelayedFileOpenTouchTask thread. A vertical drag beyond 10 px, a release or a cancel interrupts
 * it and clears the adapter's thread slot. That slot and pressY live on the adapter, so one
 * pending press is tracked for all rows.
 */
package net.bridanor.bridanor;

import android.view.MotionEvent;
import android.view.View;

class DelayedTouchListener implements View.OnTouchListener {
    final MessageAdapter adapter;
    final MessageViewHolder holder;
    final ChatMessage message;

    DelayedTouchListener(MessageAdapter adapter, MessageViewHolder holder, ChatMessage message) {
        this.adapter = adapter;
        this.holder = holder;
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
                adapter.thread = new Thread(new DelayedFileOpenTouchTask(this, 200));
                adapter.thread.start();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = e.getY();
                // Example: a press at y=100 that moves to y=111 is 11 px away, which is over 10,
                // so the timer is interrupted and the event consumed; at y=108 it keeps running.
                if (Math.abs(y - adapter.pressY) > 10 && adapter.thread != null) {
                    adapter.thread.interrupt();
                    adapter.thread = null;
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (adapter.thread != null) {
                    adapter.thread.interrupt();
                    adapter.thread = null;
                }
                break;
            default:
                return false;
        }
        return false;
    }
}
