package net.bridanor.bridanor;

/**
 * Reads one response body on its own thread, so the download callback returns without waiting for
 * the whole stream.
 */
class ChunkReaderThread extends Thread {
    final DownloadCallback callback;
    final gd.b0_2 response;
    final gd.e_2 call;
    ChunkReaderThread(DownloadCallback callback, gd.b0_2 response, gd.e_2 call) {
        this.callback = callback;
        this.response = response;
        this.call = call;
    }
    public void run() {
        callback.owner.processResponse(response, callback.mainStream, call);
    }
}
