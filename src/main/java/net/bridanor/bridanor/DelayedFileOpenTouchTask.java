/*
 * Opens the hidden message for DelayedTouchListener once its 200 ms hold passes, caching the
 * holder's image first.
 */
package net.bridanor.bridanor;

import java.io.File;

class DelayedFileOpenTouchTask extends MessageAdapter.DelayedAction {
    final DelayedTouchListener touchListener;

    DelayedFileOpenTouchTask(DelayedTouchListener touchListener, long delayInMillis) {
        touchListener.adapter.super(delayInMillis);
        this.touchListener = touchListener;
    }

    @Override
    public void onDelayed() {
        // The shared slot is cleared only if it still points at this thread, so a thread started
        // by a newer press is kept.
        if (touchListener.adapter.thread == Thread.currentThread()) {
            touchListener.adapter.thread = null;
        }
        File smallFile = touchListener.adapter.cacheViewImage(touchListener.holder.imageView, touchListener.message);
        touchListener.adapter.activity.openHiddenMessage(touchListener.message.messageId, smallFile, touchListener.message);
    }
}
