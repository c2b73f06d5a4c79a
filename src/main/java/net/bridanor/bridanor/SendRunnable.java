/*
 * Posted by SendTimerTask for a message that is neither finished nor active: opens it, stops its
 * item timer, shows the media overlay, then sets the preload glyph, ignoring a failure there.
 */
package net.bridanor.bridanor;

class SendRunnable implements Runnable {
    final SendTimerTask timerTask;

    SendRunnable(SendTimerTask t) {
        this.timerTask = t;
    }

    @Override
    public void run() {

        timerTask.adapter.activity.openMessage(timerTask.message, timerTask.holder);
        timerTask.adapter.cancelItemTimer(timerTask.message);
        timerTask.adapter.activity.showMediaOverlay(timerTask.message);

        try {
            timerTask.message.viewHolder.videoPlayPreloadText.setText("\uf198");

        } catch (Exception e) {
        }
    }
}
