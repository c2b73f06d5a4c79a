/*
 * Posted by RefreshTask when its delay elapses, so control visibility is recomputed on the UI
 * thread.
 */
package net.bridanor.bridanor.Activities;

// UI-thread request to refresh the controls
class RefreshRunnable implements Runnable {

    final RefreshTask task;

    RefreshRunnable(RefreshTask parentTask) {
        task = parentTask;
    }

    @Override
    public void run() {
        task.activity.updateControlsVisibility();
    }
}
