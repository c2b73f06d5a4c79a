/*
 * Shows one media upload's state in the message composer. Each callback finds the media id's
 * position in the activity's id list and, when a view holder is bound there, updates its progress
 * bar. Start and reset close the input stream and hide the bar, progress shows and fills it, and
 * finish also copies the item's upload future to the activity. Zoom reprocesses the file on a new
 * thread.
 */
package net.bridanor.bridanor.Activities;

import android.view.View;

import java.io.File;
import java.io.FileInputStream;

import net.bridanor.bridanor.AppStorage;

class UploadListener implements AppStorage.ProgressCallback {
    final PageNewMessageActivity activity; final String mediaId; final FileInputStream stream; final File file;
    UploadListener(PageNewMessageActivity activity, String mediaId, FileInputStream stream, File file) {
        this.activity = activity; this.mediaId = mediaId; this.stream = stream; this.file = file;
    }
    @Override public void onStart() {
        // The stream is closed as the upload starts; a failure to close is ignored.
        try { stream.close(); } catch (Exception e) {}
        int index = activity.mediaIds.indexOf(mediaId);
        if (index >= 0) {
            // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the
            // bar update is skipped.
            PageNewMessageActivity.MediaViewHolder holder = (PageNewMessageActivity.MediaViewHolder) activity.mediaRecyclerView.findViewHolderForAdapterPosition(index);
            if (holder != null) { holder.progressView.setVisibility(View.GONE); holder.progressView.setProgress(0); }
        }
    }
    @Override public void onFinish() {
        int index = activity.mediaIds.indexOf(mediaId);
        if (index >= 0) {
            PageNewMessageActivity.MediaViewHolder holder = (PageNewMessageActivity.MediaViewHolder) activity.mediaRecyclerView.findViewHolderForAdapterPosition(index);
            if (holder != null) { holder.progressView.setVisibility(View.GONE); holder.progressView.setProgress(0); }
            if (activity.mediaItems.containsKey(mediaId)) {
                PageNewMessageActivity.MediaItem item = activity.mediaItems.get(mediaId);
                if (item != null) activity.uploadFuture = item.uploadFuture;
            }
        }
    }
    @Override public void onProgress(double progress) {
        int index = activity.mediaIds.indexOf(mediaId);
        if (index >= 0) {
            PageNewMessageActivity.MediaViewHolder holder = (PageNewMessageActivity.MediaViewHolder) activity.mediaRecyclerView.findViewHolderForAdapterPosition(index);
            // Progress is a fraction: 0.375 becomes Math.round(37.5) = 38 percent.
            if (holder != null) { holder.progressView.setVisibility(View.VISIBLE); holder.progressView.setProgress((int) Math.round(progress * 100.0)); }
        }
    }
    @Override public void onReset() {
        try { stream.close(); } catch (Exception e) {}
        int index = activity.mediaIds.indexOf(mediaId);
        if (index >= 0) {
            PageNewMessageActivity.MediaViewHolder holder = (PageNewMessageActivity.MediaViewHolder) activity.mediaRecyclerView.findViewHolderForAdapterPosition(index);
            if (holder != null) { holder.progressView.setVisibility(View.GONE); holder.progressView.setProgress(0); }
        }
    }
    @Override public void onZoom(float percent) {
        // Processing runs on its own thread and uses the stream and file captured by this
        // listener.
        new Thread(new UploadProgressTask(this, percent)).start();
    }
}
