package net.bridanor.bridanor;

class TouchHoldMenuRunnable implements Runnable {
    final TouchHoldTask timerTask;

    TouchHoldMenuRunnable(TouchHoldTask t) {
        this.timerTask = t;
    }

    @Override
    public  void run() {

        // Blocks parent interception before the cover is opened over the message.
        timerTask.view.getParent().requestDisallowInterceptTouchEvent(true);
        timerTask.touchListener.adapter.activity.openMessageCover(timerTask.touchListener.message.messageId, timerTask.view, timerTask.touchListener.message);
    }
}
