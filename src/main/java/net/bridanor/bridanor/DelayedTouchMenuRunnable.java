package net.bridanor.bridanor;

class DelayedTouchMenuRunnable implements Runnable {
    final TouchTimerTask timerTask;

    DelayedTouchMenuRunnable(TouchTimerTask t) {
        this.timerTask = t;
    }

    @Override
    public void run() {
        // Blocks parent interception before opening the menu.
        timerTask.view.getParent().requestDisallowInterceptTouchEvent(true);
        timerTask.adapter.activity.showMessageOptions(timerTask.message.messageId, timerTask.view, timerTask.message);
    }
}
