package net.bridanor.bridanor;

import android.view.View;

/**
 * Runs on the timer thread after the hold and posts the cover opening to the UI thread.
 */
class TouchHoldTask extends MessageAdapter.DelayedAction {
    final TouchHoldListener touchListener;
    final View view;

    TouchHoldTask(TouchHoldListener touchListener, long delayInMillis, View view) {
        touchListener.adapter.super(delayInMillis);
        this.touchListener = touchListener;
        this.view = view;
    }

    @Override
    public void onDelayed() {
        touchListener.adapter.thread = null;

        touchListener.adapter.activity.runOnUiThread(new TouchHoldMenuRunnable(this));

    }
}
