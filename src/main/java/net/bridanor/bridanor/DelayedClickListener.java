/*
 * Handles a tap on a message image by starting a 200 ms timer thread with
 * DelayedFileOpenClickTask, which later caches the image and asks the activity to open the hidden
 * message.
 */
package net.bridanor.bridanor;

import android.view.View;

class DelayedClickListener implements View.OnClickListener {
    final MessageAdapter adapter;
    final MessageViewHolder holder;
    final ChatMessage message;

    DelayedClickListener(MessageAdapter adapter, MessageViewHolder holder, ChatMessage message) {
        this.adapter = adapter;
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void onClick(View v) {
        if (adapter.thread != null) {
            adapter.thread.interrupt();
        }

        adapter.thread = new Thread(new DelayedFileOpenClickTask(this, 200));
        adapter.thread.start();
    }
}
