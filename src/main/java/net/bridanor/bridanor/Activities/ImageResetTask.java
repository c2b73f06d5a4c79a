package net.bridanor.bridanor.Activities;

// Timed request to reset image view state
class ImageResetTask extends CameraActivity.DelayedThread {

    final CameraActivity activity;

    ImageResetTask(CameraActivity activity, long delay) {
        activity.super(delay);
        this.activity = activity;
    }

    @Override
    public void onDelayElapsed() {
        // Clears coverResetTask, then posts the reset to the UI thread, where views may change.
        activity.coverResetTask = null;
        activity.runOnUiThread(new ImageResetRunnable(this));
    }
}
