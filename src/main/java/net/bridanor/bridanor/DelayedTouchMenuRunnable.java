/*
 * Posted to the UI thread by TouchTimerTask; opens the message cover for the timer's view and
 * message through the adapter's activity.
 */
package net.bridanor.bridanor;

class DelayedTouchMenuRunnable implements Runnable {
    final TouchTimerTask timerTask;

    DelayedTouchMenuRunnable(TouchTimerTask t) {
        this.timerTask = t;
    }

    @Override
    public void run() {
        // Blocks parent interception before opening the cover.
        timerTask.view.getParent().requestDisallowInterceptTouchEvent(true);
        timerTask.adapter.activity.openMessageCover(timerTask.message.messageId, timerTask.view, timerTask.message);
    }
}
