package net.bridanor.bridanor.Activities;

// Timed request to refresh the controls
class RefreshTask extends CameraActivity.DelayedThread {

    final CameraActivity activity;

    RefreshTask(CameraActivity activity, long delay) {
        // Qualified super call: DelayedThread is an inner class of CameraActivity.
        activity.super(delay);
        this.activity = activity;
    }

    @Override
    public void onDelayElapsed() {
        activity.runOnUiThread(new RefreshRunnable(this));
    }
}
