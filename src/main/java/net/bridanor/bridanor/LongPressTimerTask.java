/*
 * Runs once a long press has been held for 200 ms, on the thread LongPressTouchListener started,
 * and posts UI work to the activity's UI thread. Type-1 videos with mediaWithoutHold off only get
 * LongPressMenuRunnable. Other messages are opened if neither finished nor active, flagged as
 * initialized and in the viewer, then passed to LongPressSendRunnable.
 */
package net.bridanor.bridanor;

import android.view.View;

import net.bridanor.bridanor.Activities.MessageActivity;

class LongPressTimerTask extends MessageAdapter.DelayedAction {
    final LongPressTouchListener touchListener;
    final View view;

    LongPressTimerTask(LongPressTouchListener touchListener, long delayInMillis, View view) {
        touchListener.adapter.super(delayInMillis);
        this.touchListener = touchListener;
        this.view = view;
    }

    @Override
    public void onDelayed() {
        // The slot is cleared only if a newer press hasn't already replaced this thread.
        if (touchListener.adapter.thread == Thread.currentThread()) touchListener.adapter.thread = null;

        if (touchListener.message.videoType == 1 && !BridaNor.mediaWithoutHold) {

            touchListener.adapter.activity.runOnUiThread(new LongPressMenuRunnable(this));

            touchListener.message.isInViewer = true;

            return;
        }

        if (!touchListener.message.isFinished && !touchListener.message.isActive) {
            touchListener.adapter.activity.openMessage(touchListener.message, touchListener.holder);

            touchListener.adapter.activity.runOnUiThread(new LongPressIconRunnable(this));
        }

        touchListener.message.isInitialized = true;
        touchListener.message.isInViewer = true;

        touchListener.adapter.activity.runOnUiThread(new LongPressSendRunnable(this));
    }
}
