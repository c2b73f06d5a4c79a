/*
 * Turns on the loading state for the owner's media; MessageSendTask posts it to the UI thread
 * before saving the media files.
 */
package net.bridanor.bridanor.Activities;

class MarkSentTask implements Runnable {
    final MessageSendTask owner; MarkSentTask(MessageSendTask owner) { this.owner = owner; }
    @Override public void run() { owner.activity.setMediaLoading(owner.mediaId, true); }
}
