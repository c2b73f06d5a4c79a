package net.bridanor.bridanor.Activities;

// Timed request to reset drawable state
class DrawableResetTask extends CameraActivity.DelayedRunnable {

    final CameraActivity activity;

    DrawableResetTask(CameraActivity activity, long delay) {
        activity.super(delay);
        this.activity = activity;
    }

    @Override
    public void onDelayElapsed() {
        // Clears backgroundThread2, then hands the view reset to the UI thread.
        activity.backgroundThread2 = null;
        activity.runOnUiThread(new DrawableResetRunnable(this));
    }
}
