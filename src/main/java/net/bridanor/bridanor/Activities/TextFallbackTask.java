package net.bridanor.bridanor.Activities;

// Timed request to update our fallback texts
class TextFallbackTask extends CameraActivity.DelayedThread {

    final CameraActivity activity;
    final int mode;

    TextFallbackTask(CameraActivity activity, long delay, int mode) {
        activity.super(delay);
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onDelayElapsed() {
        // Mode 0 clears photoPreviewTask; every other mode clears importPreviewTask before the UI update
        // is posted.
        if (mode == 0) {
            activity.photoPreviewTask = null;
        } else {
            activity.importPreviewTask = null;
        }
        activity.runOnUiThread(new TextFallbackRunnable(this));
    }
}
