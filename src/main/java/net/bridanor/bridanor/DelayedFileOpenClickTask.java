/*
 * Opens the hidden message for a tap once DelayedClickListener's 200 ms timer fires, reaching the
 * adapter, holder and message through the listener that created it.
 */
package net.bridanor.bridanor;

import java.io.File;

class DelayedFileOpenClickTask extends MessageAdapter.DelayedAction {
    final DelayedClickListener clickListener;

    DelayedFileOpenClickTask(DelayedClickListener clickListener, long delayInMillis) {
        clickListener.adapter.super(delayInMillis);
        this.clickListener = clickListener;
    }

    @Override
    public void onDelayed() {
        clickListener.adapter.thread = null;
        // The image is cached from the holder's view first, so the activity receives that file
        // together with the message id.
        File smallFile = clickListener.adapter.cacheViewImage(clickListener.holder.imageView, clickListener.message);
        clickListener.adapter.activity.openHiddenMessage(clickListener.message.messageId, smallFile, clickListener.message);
    }
}
