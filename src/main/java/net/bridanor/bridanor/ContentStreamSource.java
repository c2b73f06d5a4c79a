/*
 * Streams a file or a byte array as an OkHttp request body in chunks of at most 2048 bytes. After
 * each chunk it flushes the sink and reports the running byte total to the ProgressListener. The
 * mode field chooses both the length that contentLength reports and the write path that writeTo
 * takes. Modes 0 and 1 send the whole file or array. Modes 2 and 3 send only the range from offset
 * to offset + length, from the array or through randomAccessFile.
 */
package net.bridanor.bridanor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ContentStreamSource extends RequestBody {
    private final File file;
    private byte[] bytes = null;
    private RandomAccessFile randomAccessFile;
    private InputStream stream = null;
    private final String contentType;
    /**
     * Write path selector: 0 is the whole file, 1 the whole byte array, 2 a range of the byte
     * array, 3 a range of the file read through randomAccessFile.
     */
    private int mode = 0;
    /**
     * Bounds of the range for modes 2 and 3: contentLength reports length, and the range loops
     * stop at offset + length.
     */
    private long offset = 0, length = 0;
    private final ProgressListener progressListener;

    public ContentStreamSource(File file, String contentType, ProgressListener progressListener) {
        this.file = file;
        this.contentType = contentType;
        this.progressListener = progressListener;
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
    public MediaType contentType() {
        return MediaType.parse(this.contentType);
    }

    @Override
    public long contentLength() {
        if (this.mode >= 2) {
            return length;
        } else if (this.mode == 1) {
            return this.bytes != null ? this.bytes.length : 0;
        }
        // For mode 0, File.length() gives 0 when the file does not exist, so a missing file is
        // announced as an empty body.
        return this.file != null ? file.length() : 0;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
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

    public void writeBuffered(BufferedSink sink) throws IOException {
        long total = this.contentLength();
        long current = 0, sent = 0;
        while (current < total) {
            // The last chunk takes whatever is left. For 5000 bytes the chunks are 2048, 2048 and
            // 904, and the listener sees 2048, 4096 and 5000.
            long chunk = (total - current < 2048) ? (total - current) : 2048;
            sink.write(this.bytes, (int)current, (int)chunk);
            current = current + chunk;
            sent += chunk;
            sink.flush();
            progressListener.onProgress(sent);
        }
    }

    public void writeBufferedRange(BufferedSink sink, long startByte) throws IOException {
        long total =  offset + length;
        long sent = 0;
        while (startByte < total) {
            // The write position starts at offset, but sent counts only bytes within the range.
            // For offset 1000 and length 3000 the loop writes bytes 1000 to 3047, then 3048 to
            // 3999, and reports 2048, then 3000.
            long chunk = (total - startByte < 2048) ? (total - startByte) : 2048;
            sink.write(this.bytes, (int)startByte, (int)chunk);
            startByte = startByte + chunk;
            sent += chunk;
            sink.flush();
            progressListener.onProgress(sent);
        }
    }

    public void writeFile(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(this.file);
            long total = 0, read;
            // Reads up to 2048 bytes straight into the sink's own buffer, so no separate copy is
            // needed; read returns -1 at end of file.
            while ((read = source.read(sink.getBuffer(), 2048)) != -1) {
                total += read;
                sink.flush();
                progressListener.onProgress(total);
            }
        } finally {
            // Runs even when a read or flush throws, so the file source is released; any exception
            // from closing is swallowed.
            Util.closeQuietly(source);
        }
    }

    public void writeFileRange(BufferedSink sink, long startByte) {
        try {
            long total =  offset + length;
            long sent = 0;
            while (startByte < total) {
                long chunk = (total - startByte < 2048) ? (total - startByte) : 2048;
                byte[] data = new byte[(int)chunk];
                // Seeks before every chunk so each read starts at its absolute position; readFully
                // throws EOFException if the file ends before the range does.
                randomAccessFile.seek(startByte);
                randomAccessFile.readFully(data);
                sink.write(data);
                startByte = startByte + chunk;
                sent += chunk;
                sink.flush();
                progressListener.onProgress(sent);
            }
        } catch (Throwable t) {
            // This method declares no exceptions, so any IOException is passed on unchanged
            // through sneakyThrow instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown as is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

    public interface ProgressListener {
        /**
         * Receives the cumulative number of bytes written so far in the current writeTo call, not
         * the size of the last chunk.
         */
        void onProgress(long bytesWritten);
    }
}
