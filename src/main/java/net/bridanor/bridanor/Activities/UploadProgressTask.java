/*
 * Started on a new thread by UploadListener.onZoom; passes the listener's stream, media id and
 * file, plus the zoom percent, to processUpload.
 */
package net.bridanor.bridanor.Activities;

class UploadProgressTask implements Runnable {
    final UploadListener listener; final float progress; UploadProgressTask(UploadListener listener, float progress) { this.listener = listener; this.progress = progress; }
    @Override public void run() { listener.activity.processUpload(listener.stream, listener.mediaId, listener.file, progress); }
}
