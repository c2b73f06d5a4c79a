/*
 * Undoes a long-press view on the UI thread once the finger lifts or drifts: it animates the
 * bubble, closes overlays, starts the countdown and resets the view state.
 */
package net.bridanor.bridanor;

class LongPressReleaseRunnable implements Runnable {
    final LongPressTouchListener touchListener;

    LongPressReleaseRunnable(LongPressTouchListener t) {
        this.touchListener = t;
    }

    @Override
    public void run() {

        touchListener.adapter.animateBubble(touchListener.holder);
        touchListener.adapter.activity.dismissOverlays();
        touchListener.message.startCountdown();
        touchListener.message.resetViewState(touchListener.adapter.activity);
    }
}
