package net.bridanor.bridanor;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Request body that writes a file or byte array in chunks of up to 2048 bytes, flushing and
 * reporting cumulative bytes after each. Mode 0 writes the file, mode 1 the bytes, and modes 2 and
 * 3 the range offset to offset + length.
 */
public class ContentStreamSource extends gd.a0_2 {
    private final File file;
    private byte[] bytes = null;
    private RandomAccessFile randomAccessFile;
    private InputStream stream = null;
    private final String contentType;
    private int mode = 0;
    private long offset = 0, length = 0;
    private final ProgressListener progressListener;

    public ContentStreamSource(File file, String contentType, ProgressListener progressListener) {
        this.file = file;
        this.contentType = contentType;
        this.progressListener = progressListener;
        // mode stays 0, so the file path is used.
        this.bytes = null;
    }

    public ContentStreamSource(byte[] bytes, String contentType, ProgressListener progressListener) {
        this.file = null;
        this.mode = 1;
        this.bytes = bytes;
        this.contentType = contentType;
        this.progressListener = progressListener;
    }

    @Override
    public gd.u_2 b() {
        return gd.u_2.d(this.contentType);
    }

    @Override
    public long a() {
        // Range modes report the range length, not the whole source's size.
        if (this.mode >= 2) {
            return length;
        } else if (this.mode == 1) {
            return this.bytes != null ? this.bytes.length : 0;
        }
        return this.file != null ? file.length() : 0;
    }

    @Override
    public void g(rd.d_2 sink) {
        if (this.mode == 3) {
            writeFileRange(sink, this.offset);
        } else if (this.mode == 2) {
            writeBufferedRange(sink, this.offset);
        } else if (this.mode == 1) {
            writeBuffered(sink);
        } else {
            writeFile(sink);
        }
    }

    public void writeBuffered(rd.d_2 sink) {
        long total = this.a();
        long current = 0, sent = 0;
        while (current < total) {
            // For example, 5000 bytes go out as 2048, 2048 and 904.
            long chunk = (total - current < 2048) ? (total - current) : 2048;
            sink.R(this.bytes, (int)current, (int)chunk);
            current = current + chunk;
            sent += chunk;
            // Flushed per chunk so progress counts data handed to the sink.
            sink.flush();
            // Every write path calls the listener without a null check, so it must not be null.
            progressListener.onProgress(sent);
        }
    }

    public void writeBufferedRange(rd.d_2 sink, long startByte) {
        // startByte runs from offset up to offset + length, while sent starts at 0, so progress is
        // relative to the range.
        long total =  offset + length;
        long sent = 0;
        while (startByte < total) {
            long chunk = (total - startByte < 2048) ? (total - startByte) : 2048;
            sink.R(this.bytes, (int)startByte, (int)chunk);
            startByte = startByte + chunk;
            sent += chunk;
            sink.flush();
            progressListener.onProgress(sent);
        }
    }

    public void writeFile(rd.d_2 sink) {
        rd.s_2 source = null;
        try {
            source = rd.l_2.j(this.file);
            long total = 0, read;
            // Stops on -1, the end of the source.
            while ((read = source.o(sink.c(), 2048)) != -1) {
                total += read;
                sink.flush();
                progressListener.onProgress(total);
            }
        } finally {
            // Runs even when the copy loop throws.
            hd.c_2.g(source);
        }
    }

    public void writeFileRange(rd.d_2 sink, long startByte) {
        try {
            long total =  offset + length;
            long sent = 0;
            while (startByte < total) {
                long chunk = (total - startByte < 2048) ? (total - startByte) : 2048;
                byte[] data = new byte[(int)chunk];
                // Seeks before every read, so each chunk comes from its absolute position.
                randomAccessFile.seek(startByte);
                randomAccessFile.readFully(data);
                sink.j0(data);
                startByte = startByte + chunk;
                sent += chunk;
                sink.flush();
                progressListener.onProgress(sent);
            }
        } catch (Throwable t) {
            // Checked exceptions propagate unwrapped, though this method declares none.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface ProgressListener {
        void onProgress(long bytesWritten);
    }
}
