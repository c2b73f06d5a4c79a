/*
 * On the UI thread, after a DrawableResetTask's delay, clears the preview and restores the
 * overlay, then resumes video or reloads the saved media.
 */
package net.bridanor.bridanor.Activities;

import android.view.View;

// UI-thread request to reset drawable state
class DrawableResetRunnable implements Runnable {

    final DrawableResetTask task;

    DrawableResetRunnable(DrawableResetTask parentTask) {
        task = parentTask;
    }

    @Override
    public void run() {
        task.activity.imagePreview.setImageDrawable(null);
        task.activity.showOverlay();
        // If we're playing back video, reattach player view
        if (task.activity.isVideo) {
            // The player view is taken off the overlay before being added to the holder, since an
            // Android view can have only one parent.
            task.activity.overlayLayout.removeView(task.activity.playerView);
            task.activity.fullPlayerHolder.addView(task.activity.playerView);
            task.activity.playerView.setResizeMode(0);
            task.activity.exoPlayer.setPlayWhenReady(true);
            task.activity.playerView.setVisibility(View.VISIBLE);
        }else{
            task.activity.loadImage(task.activity.savedMedia, task.activity.imagePreview);
        }
    }
}
