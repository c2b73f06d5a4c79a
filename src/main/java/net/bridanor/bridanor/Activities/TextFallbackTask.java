package net.bridanor.bridanor.Activities;

// Timed request to update our fallback texts
class TextFallbackTask extends CameraActivity.DelayedRunnable {

    final CameraActivity activity;
    final int mode;

    TextFallbackTask(CameraActivity activity, long delay, int mode) {
        activity.super(delay);
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onDelayElapsed() {
        // Mode 0 clears readThread; every other mode clears backgroundThread3 before the UI update
        // is posted.
        if (mode == 0) {
            activity.readThread = null;
        } else {
            activity.backgroundThread3 = null;
        }
        activity.runOnUiThread(new TextFallbackRunnable(this));
    }
}
