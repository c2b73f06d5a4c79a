/*
 * On the UI thread, after a TextFallbackTask's delay, clears the preview and restores the overlay,
 * then shows content picked by the task's mode.
 */
package net.bridanor.bridanor.Activities;

import android.view.View;

// UI-thread request to update fallback texts
class TextFallbackRunnable implements Runnable {

    final TextFallbackTask task;

    TextFallbackRunnable(TextFallbackTask parentTask) {
        task = parentTask;
    }

    @Override
    public void run() {
        // Clear canvas, then render appropriate state
        task.activity.imagePreview.setImageDrawable(null);
        task.activity.showOverlay();
        if (task.mode == 0) {
            // Mode 0 shows the media bytes when the camera is ready, otherwise the captured media.
            task.activity.loadImage(CameraActivity.cameraReady ? task.activity.mediaBytes : task.activity.capturedMedia, task.activity.imagePreview);
        } else if ((Integer) task.activity.importButton.getTag() == 0) {
            task.activity.loadImage(task.activity.importedImage, task.activity.imagePreview);
        } else {
            task.activity.hintLabel.setText(task.activity.currentPath);
            task.activity.hintLabel.setVisibility(View.VISIBLE);
        }
    }
}
