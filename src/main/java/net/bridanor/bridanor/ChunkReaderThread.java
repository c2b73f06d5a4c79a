/*
 * Moves reading of one HTTP response off the OkHttp callback thread: run hands the response, its
 * call and the stream flag to the owning cache's processResponse.
 */
package net.bridanor.bridanor;

import okhttp3.Call;
import okhttp3.Response;

class ChunkReaderThread extends Thread {
    final DownloadCallback callback;
    final Response response;
    final Call call;
    ChunkReaderThread(DownloadCallback callback, Response response, Call call) {
        this.callback = callback;
        this.response = response;
        this.call = call;
    }
    public void run() {
        callback.owner.processResponse(response, callback.mainStream, call);
    }
}
