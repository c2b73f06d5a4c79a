/*
 * On the UI thread, after an ImageResetTask's delay, clears the preview, shows the overlay and
 * reloads the cover media.
 */
package net.bridanor.bridanor.Activities;

// UI-thread request to reset image view state
class ImageResetRunnable implements Runnable {

    final ImageResetTask task;

    ImageResetRunnable(ImageResetTask parentTask) {
        task = parentTask;
    }

    @Override
    public void run() {
        task.activity.imagePreview.setImageDrawable(null);
        task.activity.showOverlay();
        task.activity.loadImage(task.activity.coverMedia, task.activity.imagePreview);
    }
}
