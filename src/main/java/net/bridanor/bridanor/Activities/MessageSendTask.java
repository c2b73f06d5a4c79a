/*
 * Posts MarkSentTask to the UI thread, saves the item's media files, then posts FinishSendTask. If
 * saving or posting throws, the link preview for the media id is cleared and FinishSendTask is
 * never posted.
 */
package net.bridanor.bridanor.Activities;

class MessageSendTask implements Runnable {
    final PageNewMessageActivity activity; final String mediaId; final PageNewMessageActivity.MediaItem item;
    MessageSendTask(PageNewMessageActivity activity, String mediaId, PageNewMessageActivity.MediaItem item) {
        this.activity = activity; this.mediaId = mediaId; this.item = item;
    }
    @Override public void run() {
        try {
            activity.runOnUiThread(new MarkSentTask(this));
            activity.saveMediaFiles(item);
            activity.runOnUiThread(new FinishSendTask(this));
        } catch (Exception e) {
            activity.clearLinkPreviewFor(mediaId);
        }
    }
}
