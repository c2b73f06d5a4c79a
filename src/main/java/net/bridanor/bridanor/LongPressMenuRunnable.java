/*
 * Posted by LongPressTimerTask for video messages of type 1 that need a hold; it claims the touch
 * from ancestors, then shows the message view with the message's decryption key.
 */
package net.bridanor.bridanor;

class LongPressMenuRunnable implements Runnable {
    final LongPressTimerTask timerTask;

    LongPressMenuRunnable(LongPressTimerTask t) {
        this.timerTask = t;
    }

    @Override
    public  void run() {

        timerTask.view.getParent().requestDisallowInterceptTouchEvent(true);

        timerTask.touchListener.adapter.activity.showMessageView(timerTask.touchListener.message, timerTask.touchListener.message.messageId, timerTask.touchListener.message.getDecryptionKey());
    }
}
