/*
 * Posted by LongPressTimerTask after it opens a message; stops the message's item timer, then
 * swaps the preload label's glyph, ignoring any failure while setting it.
 */
package net.bridanor.bridanor;

class LongPressIconRunnable implements Runnable {
    final LongPressTimerTask timerTask;

    LongPressIconRunnable(LongPressTimerTask t) {
        this.timerTask = t;
    }

    @Override
    public void run() {
        timerTask.touchListener.adapter.cancelItemTimer(timerTask.touchListener.message);

        try {
            timerTask.touchListener.message.viewHolder.videoPlayPreloadText.setText("\uf198");
        } catch (Exception e) {
        }
    }
}
