package net.bridanor.bridanor.Activities;

// Timed request to reset image view state
class ImageResetTask extends CameraActivity.DelayedRunnable {

    final CameraActivity activity;

    ImageResetTask(CameraActivity activity, long delay) {
        activity.super(delay);
        this.activity = activity;
    }

    @Override
    public void onDelayElapsed() {
        // Clears cameraThread, then posts the reset to the UI thread, where views may change.
        activity.cameraThread = null;
        activity.runOnUiThread(new ImageResetRunnable(this));
    }
}
