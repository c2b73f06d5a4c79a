/*
 * Timer action that holds its own adapter, message, holder and view. After the delay it frees the
 * shared thread slot if the slot still holds this thread. It posts SendRunnable when the message
 * is neither finished nor active, flags the message as initialized and in the viewer, then posts
 * LongPressSendRunnableAlt.
 */
package net.bridanor.bridanor;

import android.view.View;

class SendTimerTask extends MessageAdapter.DelayedAction {
    final MessageAdapter adapter;
    final ChatMessage message;
    final MessageViewHolder holder;
    final View view;

    SendTimerTask(MessageAdapter adapter, long delayInMillis, ChatMessage message, MessageViewHolder holder, View view) {
        adapter.super(delayInMillis);
        this.adapter = adapter;
        this.message = message;
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void onDelayed() {
        if (adapter.thread == Thread.currentThread()) adapter.thread = null;

        if (!message.isFinished && !message.isActive) adapter.activity.runOnUiThread(new SendRunnable(this));

        message.isInitialized = true;

        message.isInViewer = true;

        adapter.activity.runOnUiThread(new LongPressSendRunnableAlt(this));
    }
}
