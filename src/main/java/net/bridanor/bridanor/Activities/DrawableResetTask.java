package net.bridanor.bridanor.Activities;

// Timed request to reset drawable state
class DrawableResetTask extends CameraActivity.DelayedThread {

    final CameraActivity activity;

    DrawableResetTask(CameraActivity activity, long delay) {
        activity.super(delay);
        this.activity = activity;
    }

    @Override
    public void onDelayElapsed() {
        // Clears drawableResetTask, then hands the view reset to the UI thread.
        activity.drawableResetTask = null;
        activity.runOnUiThread(new DrawableResetRunnable(this));
    }
}
