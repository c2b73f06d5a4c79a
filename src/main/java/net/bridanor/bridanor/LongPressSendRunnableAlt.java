/*
 * UI-thread step posted by SendTimerTask, mirroring LongPressSendRunnable but reading the adapter,
 * holder and message straight from the timer. A finished message stops its timer, becomes the
 * activity's currentChat and opens in the message view. Otherwise an inactive message is opened,
 * and the bubble is flipped in either case. Exceptions end the step silently.
 */
package net.bridanor.bridanor;

class LongPressSendRunnableAlt implements Runnable {
    final SendTimerTask timerTask;

    LongPressSendRunnableAlt(SendTimerTask t) {
        this.timerTask = t;
    }

    @Override
    public void run() {
        try {
            timerTask.view.getParent().requestDisallowInterceptTouchEvent(true);

            if (timerTask.message.isFinished) {

                timerTask.adapter.cancelItemTimer(timerTask.message);

                timerTask.message.viewHolder.videoPlayPreloadText.setText("\uf198");

                timerTask.adapter.activity.currentChat = timerTask.message;
                timerTask.adapter.activity.showMessageView(timerTask.message, timerTask.message.messageId, timerTask.message.getDecryptionKey());

            } else {

                if (!timerTask.message.isActive) {
                    timerTask.adapter.activity.openMessage(timerTask.message, timerTask.holder);

                    timerTask.adapter.cancelItemTimer(timerTask.message);
                    timerTask.message.viewHolder.videoPlayPreloadText.setText("\uf198");
                }

                timerTask.adapter.animateFlip(timerTask.holder, timerTask.message);
            }
        } catch (Exception e) {
        }
    }
}
