/*
 * Serves media bytes to an ExoPlayer pipeline from a MediaStreamCache, using one of three sources:
 * the in-memory array data, the cache's mapped buffer, or a file opened from the spec's path. open
 * records the spec, opens and positions the file in file-backed mode, sets bytesRemaining from
 * cachedLength, notifies the listener and asks the cache to seek. read serves from data when the
 * whole request lies inside it; otherwise it blocks on a cache span lock until the range is
 * available, then reads. close releases the file and reports the end of the transfer once per
 * open. cache must be set before open.
 */
package net.bridanor.bridanor;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.common.collect.Range;

import java.io.IOException;
import java.io.RandomAccessFile;

public class CacheDataSource implements DataSource {

    public static class CacheDataSourceException extends IOException {
        public CacheDataSourceException(IOException e) {
            super(e);
        }

    }

    /**
     * Must be assigned before open, which reads cache.inMemory without a null check.
     */
    public MediaStreamCache cache;
    public DataSpec dataSpec;
    /**
     * Bytes whose first byte sits at stream offset dataOffset; read copies straight from here when
     * the request fits inside.
     */
    public byte[] data;
    private Uri uri;
    public long dataOffset = 0;
    /**
     * Upper bound for this source; open derives bytesRemaining from it.
     */
    public long cachedLength = 0;
    public long requestedPosition = 0;
    private long bytesRemaining;
    private boolean enabled = true;
    private boolean opened;
    private int position;
    private MediaStreamCache.CacheSpanHolder span = null;
    private TransferListener listener = null;
    private RandomAccessFile file = null;

    private long getCachedLength() {
        try {
            return cachedLength;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        this.listener = transferListener;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public long open(DataSpec spec) throws CacheDataSourceException {
        this.dataSpec = spec;
        uri = spec.uri;
        try {
            if (!cache.inMemory) {
                // Only file-backed mode opens a file. In-memory mode reads through
                // cache.mappedBuffer instead.
                file = new RandomAccessFile(spec.uri.getPath(), "r");
                // The seek happens only when the requested position is within the file's current
                // length.
                if (file.length() >= spec.position) {
                    file.seek(spec.position);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file fails the open, so no read seeks on a null file.
            throw new CacheDataSourceException(e);
        } catch (Exception e) {
        }
        // Example: cachedLength 1000 and spec.position 200 give position 200 and bytesRemaining
        // 800.
        this.bytesRemaining = getCachedLength() - (position = (int) spec.position);
        this.opened = true;
        if (this.listener != null) {
            this.listener.onTransferStart(this, spec, false);
        }

        if (cache != null && spec.position > 0) {

            cache.seekTo(spec.position);
        }
        if (spec.position > 0) {
            requestedPosition = spec.position;

        }


        return this.bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws CacheDataSourceException {

        // The request is capped by what remains: length 4096 with 800 remaining reads 800.
        int nlength = (int) Math.min(this.bytesRemaining, length);
        long endPosition = (long) position + nlength;
        // Requires position to fall inside data and position plus the full requested length to end
        // within it.
        boolean inSpan = data != null && (position >= dataOffset && position <= (int) (dataOffset + data.length)) && (position + length <= (int) (dataOffset + data.length));

        if (inSpan) {

            // Index into data: dataOffset 100 and position 150 give dstart 50.
            int dstart = (int) (position - dataOffset);

            byte[] buf = new byte[nlength];
            System.arraycopy(data, dstart, buf, 0, nlength);
            System.arraycopy(buf, 0, buffer, offset, nlength);
            position += nlength;
            bytesRemaining -= nlength;
            TransferListener listener = this.listener;

            if (listener != null) {
                listener.onBytesTransferred(this, dataSpec, false, nlength);
            }

            return nlength;

        } else {
            // Half-open range [position, position + nlength) that must be cached before reading.
            Range<Long> range = Range.closedOpen((long) position, endPosition);

            // Block until the cache holds the requested range
            if (!cache.isAvailable(range)) {
                // The loop rechecks availability after each wake-up, so a notify that comes before
                // the range is cached does not end the wait; an interrupted wait becomes a
                // CacheDataSourceException.
                MediaStreamCache.CacheSpanHolder spn = cache.createSpan(range);

                synchronized (spn.lock) {
                    while (!cache.isAvailable(range)) {
                        try {
                            spn.lock.wait();
                        } catch (Exception e) {
                            throw new CacheDataSourceException(new IOException());
                        }
                    }
                }


            }

            // A zero-length request returns 0 only after the wait above; with nothing remaining,
            // -1 signals end of input.
            if (length == 0) {

                return 0;
            }

            if (bytesRemaining == 0) {
                return -1;
            }

            int bytesRead;
            try {
                if (cache.inMemory) {
                    // Locking the shared buffer keeps the position-then-get pair from interleaving
                    // with other readers of the same buffer.
                    synchronized (cache.mappedBuffer) {
                        cache.mappedBuffer.position(position);
                        cache.mappedBuffer.get(buffer, offset, nlength);
                        bytesRead = nlength;
                    }
                } else {
                    // Seeks on every read because reads served from data advance position without
                    // moving the file pointer.
                    file.seek(position);

                    bytesRead = file.read(buffer, offset, nlength);


                }
            } catch (Exception e) {
                throw new CacheDataSourceException(e instanceof IOException ? (IOException) e : new IOException(e));
            }
            // Only a positive count advances position, reduces bytesRemaining and is reported to the listener.
            if (bytesRead > 0) {
                position += bytesRead;
                this.bytesRemaining -= (long) bytesRead;
                TransferListener listener = this.listener;
                if (listener != null) {

                    listener.onBytesTransferred(this, dataSpec, false, bytesRead);
                }
            }


            return bytesRead;


        }


    }

    @Override
    public void close() throws CacheDataSourceException {
        // The file reference is cleared in finally even if closing throws.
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
            // The opened flag makes onTransferEnd fire once per open, even when close is called
            // again.
            if (this.opened) {
                this.opened = false;
                if (this.listener != null) {
                    this.listener.onTransferEnd(this, dataSpec, false);
                }
            }

        }
    }


}
