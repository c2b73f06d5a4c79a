/*
 * Final UI-thread step of a long press, posted by LongPressTimerTask. A finished message stops its
 * item timer and reopens in the message view. An unfinished one is opened if not yet active and
 * then flipped. Any exception, such as a missing view holder or parent, ends the step silently.
 */
package net.bridanor.bridanor;

class LongPressSendRunnable implements Runnable {
    final LongPressTimerTask timerTask;

    LongPressSendRunnable(LongPressTimerTask t) {
        this.timerTask = t;
    }

    @Override
    public void run() {
        try {
            timerTask.view.getParent().requestDisallowInterceptTouchEvent(true);

            if (timerTask.touchListener.message.isFinished) {

                timerTask.touchListener.adapter.cancelItemTimer(timerTask.touchListener.message);

                timerTask.touchListener.message.viewHolder.videoPlayPreloadText.setText("\uf198");

                timerTask.touchListener.adapter.activity.showMessageView(timerTask.touchListener.message, timerTask.touchListener.message.messageId, timerTask.touchListener.message.getDecryptionKey());

            } else {

                if (!timerTask.touchListener.message.isActive) {
                    timerTask.touchListener.adapter.activity.openMessage(timerTask.touchListener.message, timerTask.touchListener.holder);

                    timerTask.touchListener.adapter.cancelItemTimer(timerTask.touchListener.message);
                    timerTask.touchListener.message.viewHolder.videoPlayPreloadText.setText("\uf198");
                }

                // The flip runs for every unfinished message, whether it was opened here or
                // earlier.
                timerTask.touchListener.adapter.animateFlip(timerTask.touchListener.holder, timerTask.touchListener.message);
            }
        } catch (Exception e) {
        }
    }
}
