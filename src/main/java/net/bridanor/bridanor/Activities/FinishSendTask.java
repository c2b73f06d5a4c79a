/*
 * Clears the loading flag for the owner's media, then, if that media is still the active one (same
 * reference or equal string), loads it and resets the active id to empty.
 */
package net.bridanor.bridanor.Activities;

class FinishSendTask implements Runnable {
    final MessageSendTask owner; FinishSendTask(MessageSendTask owner) { this.owner = owner; }
    @Override public void run() {
        owner.activity.setMediaLoading(owner.mediaId, false);
        if (owner.activity.activeMediaId == owner.mediaId
                || (owner.mediaId != null && owner.mediaId.equals(owner.activity.activeMediaId))) {
            owner.activity.loadMedia(owner.mediaId);
            owner.activity.activeMediaId = "";
        }
    }
}
