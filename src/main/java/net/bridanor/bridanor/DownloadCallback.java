package net.bridanor.bridanor;

import java.io.IOException;

class DownloadCallback implements gd.f_2 {
    final MediaStreamCache owner;
    final boolean mainStream;
    DownloadCallback(MediaStreamCache owner, boolean mainStream) {
        this.owner = owner;
        this.mainStream = mainStream;
    }

    /**
     * On failure the call is dropped from activeCalls. The download resumes from the contiguous
     * end only while streaming, with the network up, and when call.N() is false.
     */
    @Override
    public void c(final gd.e_2 call, IOException e) {
        owner.activeCalls.remove(call);
        if (owner.streaming
                && owner.networkAvailable
                && !call.N()) {
            owner.resumeDownload(mainStream);
        }
    }

    /**
     * Each successful response is read on a new ChunkReaderThread.
     */
    @Override
    public void e(final gd.e_2 call, final gd.b0_2 response) {
        try {
            new ChunkReaderThread(this, response, call).start();
        } catch (Exception e) {

        }
    }
}
