package net.bridanor.bridanor;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Serves a media stream through MediaStreamCache, either from its in-memory buffer or from the
 * file at the spec's Uri path. A read outside the local data array blocks until the cache holds
 * that range.
 */
public class CacheDataSource implements n6.d_2 {

    public static class CacheDataSourceException extends IOException {
        public CacheDataSourceException(IOException e) {
            super(e);
        }

    }

    public MediaStreamCache cache;
    public n6.e_2 dataSpec;
    public byte[] data;
    private Uri uri;
    public long dataOffset = 0;
    public long cachedLength = 0;
    public long requestedPosition = 0;
    private long bytesRemaining;
    private boolean enabled = true;
    private boolean opened;
    private int position;
    private MediaStreamCache.StreamReader span = null;
    private n6.i_2<? super CacheDataSource> listener = null;
    private RandomAccessFile file = null;

    private long getCachedLength() {
        try {
            return cachedLength;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Uri b() {
        return uri;
    }

    @Override
    public long c(n6.e_2 spec) {
        this.dataSpec = spec;
        uri = spec.a;
        try {
            if (!cache.inMemory) {
                // Only file-backed mode opens a file. In-memory mode reads through
                // cache.memoryBuffer instead.
                file = new RandomAccessFile(spec.a.getPath(), "r");
                // Seeks only when the file already reaches the start offset. The read path seeks
                // to position again before every file read.
                if (file.length() >= spec.d) {
                    file.seek(spec.d);
                }
            }
        } catch (Exception e) {
        }
        // Remaining bytes are measured against cachedLength, not the file size. For example,
        // cachedLength 1000 and start 200 leave 800. The start offset is truncated to int.
        this.bytesRemaining = getCachedLength() - (position = (int) spec.d);
        this.opened = true;
        if (this.listener != null) {
            this.listener.c(this, spec);
        }

        // A start offset of 0 leaves both the cache and requestedPosition unchanged.
        if (cache != null && spec.d > 0) {

            cache.seekTo(spec.d);
        }
        if (spec.d > 0) {
            requestedPosition = spec.d;

        }


        return this.bytesRemaining;
    }

    @Override
    public int a(byte[] buffer, int offset, int length) throws CacheDataSourceException {

        int nlength = (int) Math.min(this.bytesRemaining, length);
        long endPosition = (long) position + nlength;
        // Fast path: the request lies entirely inside the data array, which begins at stream
        // offset dataOffset.
        boolean inSpan = data != null && (position >= dataOffset && position <= (int) (dataOffset + data.length)) && (position + length <= (int) (dataOffset + data.length));

        if (inSpan) {

            int dstart = (int) (position - dataOffset);

            byte[] buf = new byte[nlength];
            System.arraycopy(data, dstart, buf, 0, length);
            System.arraycopy(buf, 0, buffer, offset, length);
            position += nlength;
            bytesRemaining -= length;
            n6.i_2<? super CacheDataSource> listener = this.listener;

            if (listener != null) {
                listener.a(this, length);
            }

            return length;

        } else {
            s8.b0_2 range = s8.b0_2.c((long) position, endPosition);

            // Block until the cache holds the requested range
            if (!cache.containsRange(range)) {
                MediaStreamCache.StreamReader spn = cache.requestRange(range);

                // Waits on the reader's lock until the cache reports the range. An interrupted
                // wait surfaces as CacheDataSourceException.
                synchronized (spn.lock) {
                    while (!cache.containsRange(range)) {
                        try {
                            spn.lock.wait();
                        } catch (Exception e) {
                            throw new CacheDataSourceException(new IOException());
                        }
                    }
                }


            }

            // These checks come after the wait, so even a zero-length read blocks until the range
            // is cached.
            if (length == 0) {

                return 0;
            }

            // -1 tells the caller the stream has ended.
            if (bytesRemaining == 0) {
                return -1;
            }

            int bytesRead;
            try {
                if (cache.inMemory) {
                    synchronized (cache.memoryBuffer) {
                        cache.memoryBuffer.position(position);
                        cache.memoryBuffer.get(buffer, offset, nlength);
                        bytesRead = nlength;
                    }
                } else {
                    file.seek(position);

                    bytesRead = file.read(buffer, offset, nlength);


                }
                // Advances by the requested length, not by the bytes actually read
                position += nlength;
            } catch (Exception e) {
                throw new CacheDataSourceException((IOException) e);
            }
            // Only a positive count reduces bytesRemaining and is reported to the listener.
            if (bytesRead > 0) {
                this.bytesRemaining -= (long) bytesRead;
                n6.i_2<? super CacheDataSource> listener = this.listener;
                if (listener != null) {

                    listener.a(this, bytesRead);
                }
            }


            return bytesRead;


        }


    }

    @Override
    public void close() throws CacheDataSourceException {
        uri = null;
        try {

            RandomAccessFile file = this.file;
            if (file != null && !cache.inMemory) {
                file.close();
            }
        } catch (IOException e) {
            throw new CacheDataSourceException(e);
        } finally {
            this.file = null;
            // The close callback fires once per open, even when file.close() throws.
            if (this.opened) {
                this.opened = false;
                if (this.listener != null) {
                    this.listener.b(this);
                }
            }

        }
    }


}
