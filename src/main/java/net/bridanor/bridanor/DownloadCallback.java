package net.bridanor.bridanor;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class DownloadCallback implements Callback {
    final MediaStreamCache owner;
    final boolean mainStream;
    DownloadCallback(MediaStreamCache owner, boolean mainStream) {
        this.owner = owner;
        this.mainStream = mainStream;
    }

    /**
     * On failure the call is dropped from activeCalls. The download resumes from the contiguous
     * end only while streaming, with the network up, and when call.isCanceled() is false.
     */
    @Override
    public void onFailure(final Call call, IOException e) {
        synchronized (owner.activeCalls) {
            owner.activeCalls.remove(call);
        }
        if (owner.streaming
                && owner.networkAvailable
                && !call.isCanceled()) {
            owner.resumeDownload(mainStream);
        }
    }

    /**
     * Each successful response is read on a new ChunkReaderThread.
     */
    @Override
    public void onResponse(final Call call, final Response response) {
        try {
            new ChunkReaderThread(this, response, call).start();
        } catch (Exception e) {

        }
    }
}
