package net.bridanor.bridanor;

import android.view.View;

/**
 * Runs on the timer thread after the delay and posts the cover opening to the UI thread.
 */
class TouchTimerTask extends MessageAdapter.DelayedAction {

    final MessageAdapter adapter;
    final View view;
    final ChatMessage message;

    TouchTimerTask(MessageAdapter adapter, long delayInMillis, View view, ChatMessage message) {
        adapter.super(delayInMillis);
        this.adapter = adapter;
        this.view = view;
        this.message = message;
    }

    @Override
    public void onDelayed() {

        if (adapter.thread == Thread.currentThread()) adapter.thread = null;

        adapter.activity.runOnUiThread(new DelayedTouchMenuRunnable(this));
    }
}
