/*
 * Downloads an encrypted media stream with Range requests, decrypts it in whole blocks and writes
 * the plaintext into a privately mapped buffer (inMemory) or a hidden part file. Received
 * encrypted bytes also go to a per-stream .enc file at their encrypted offsets, and start replays
 * that file through the same decrypt path before downloading unless LEGACY_CLEANUP is set.
 * Decrypted spans are recorded in availableRanges, and notifyWaiters wakes CacheSpanHolder waiters
 * whose span is enclosed. A main download resumes from the contiguous decrypted end, seekTo may
 * add a seek download with its own write position, and stop cancels every tracked call and closes
 * the files.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.ReentrantLock;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class MediaStreamCache {
    /**
     * Fourteen days expressed in milliseconds; the default age limit used by isFresh.
     */
    private static final long DEFAULT_MAX_AGE_MS = 1000L * 60 * 60 * 24 * 14;
    private static boolean LEGACY_CLEANUP;

    /**
     * When false, bytes handed to setPending are never written into the buffer or part file.
     */
    static boolean persistChunks = true;
    /**
     * Files whose last-modified time is older than this are treated as stale by isFresh.
     */
    private static long maxAgeMillis = DEFAULT_MAX_AGE_MS;

    public File partFile;
    public int chunkCount = 0;
    public long totalLength = 0;
    public RandomAccessFile fileAccess;
    public String cacheDirName = "";
    /**
     * Spans in encrypted-stream coordinates that were written to, or replayed from, the .enc file.
     */
    public RangeSet<Long> writtenRanges = TreeRangeSet.create();
    public String streamKey = "";
    /**
     * Decrypted bytes supplied through setPending, placed at pendingOffset when the target file or
     * buffer is set up in initFile.
     */
    public long pendingOffset = 0;
    public byte[] pendingBytes;
    /**
     * Guarded by its own monitor; stop cancels every call in it, and calls leave it on failure, on
     * completion or when a seek replaces them.
     */
    public ArrayList<Call> activeCalls = new ArrayList<Call>();
    private Call mainCall = null;
    private Call seekCall = null;
    public String password = "";
    /**
     * Length of one encrypted block; all offset arithmetic assumes each block decrypts to
     * blockSize - 1 bytes.
     */
    public int blockSize = CryptoUtils.videoBlockSize;
    /**
     * Set by seekTo; while true, flushFullBlocks skips blocks whose decrypted span is already
     * available.
     */
    private boolean seeking = false;
    /**
     * Spans in decrypted coordinates that readers can use; isComplete and getContiguousEnd read
     * only its first span.
     */
    public RangeSet<Long> availableRanges = TreeRangeSet.create();
    public boolean readerActive = true;
    /**
     * Encrypted bytes received per stream; seekTo compares mainBytes with an encrypted offset to
     * decide whether a seek download is needed.
     */
    public long mainBytes = 0;
    public long seekOffset = 0;
    public long seekBytes = 0;
    /**
     * In memory mode, the next decrypted write position of each stream; in disk mode the
     * per-response file pointer plays this role.
     */
    public long mainPos = 0;
    public long seekPos = 0;
    public Object mainLock = new Object();
    public Object seekLock = new Object();
    /**
     * Chooses between the mapped buffer (true) and the part file (false) for decrypted output.
     */
    public boolean inMemory = true;
    private OkHttpClient httpClient = null;
    public String url = "";
    /**
     * Gates resumeDownload; stop clears it so failing cancelled calls do not restart downloads.
     */
    boolean streaming = false;
    public boolean seekRequested = false;
    /**
     * Weak references, so a holder that its caller drops is discarded by notifyWaiters rather than
     * kept alive.
     */
    public CopyOnWriteArrayList<WeakReference<CacheSpanHolder>> waiters = new CopyOnWriteArrayList<WeakReference<CacheSpanHolder>>();
    private RNCryptorNative cryptor = new RNCryptorNative();
    public RandomAccessFile mappedAccess;
    public MappedByteBuffer mappedBuffer;
    public File mappedFile;
    public boolean dirty = false;
    private ConnectivityManager.NetworkCallback networkCallback;
    private RandomAccessFile encFileAccess;
    /**
     * Set when initMappedFile finds an existing mapping, which makes restoreFromFile skip
     * replaying the .enc file.
     */
    private boolean reuseMapping = false;
    /**
     * Updated by the network callback and read by DownloadCallback.onFailure before resuming.
     */
    boolean networkAvailable = true;

    /**
     * Returns cacheDir/stream/<streamKey>.enc without creating it; a stale existing file is
     * replaced by an empty one, and an existing file's modification time is refreshed so its age
     * counts from its last use.
     */
    private File resolveEncFile() {
        File dir = streamDir(BridaNor.getContext());
        dir.mkdirs();

        File enc = new File(dir + "/" + streamKey + ".enc");
        if (enc.exists()) {
            if (!isFresh(enc)) {
                try {
                    enc.delete();
                    enc.createNewFile();
                } catch (Exception e) {
                }
            }
            enc.setLastModified(new Date().getTime());
        }
        return enc;
    }

    /**
     * A reader's request for a decrypted byte range; notifyWaiters calls notify on lock as a plain
     * monitor once the range is enclosed.
     */
    public class CacheSpanHolder {
        public Range<Long> range;
        public ReentrantLock lock = new ReentrantLock();
        public boolean notified = false;
        public CacheSpanHolder(Range range) {
            this.range = range;
        }
    }

    /**
     * Parsed Content-Range header: start, end and total are encrypted offsets, position is the
     * decrypted offset of the block holding start.
     */
    private class ContentRange {
        long start = 0;
        long end = 0;
        long total = 0;
        long position = 0;
    }

    /**
     * Directory under the app's files dir for part and mapped files, named by cacheDirName or
     * "streams" when that is null or empty.
     */
    private File getStreamDir() {
        String dirname = (cacheDirName != null && cacheDirName.length() > 0) ? cacheDirName.trim() : "streams";
        File dir = new File(BridaNor.getContext().getFilesDir() + "/" + dirname);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Decrypted bytes per encrypted block; with blockSize 1000 each block yields 999 bytes.
     */
    private int getChunkDataSize() {
        return blockSize - 1;
    }

    /**
     * In disk mode the position is the file pointer of the response's own RandomAccessFile,
     * falling back to 0 on error.
     */
    private long currentWritePos(RandomAccessFile access, boolean isMain) {
        if (!inMemory) {
            try {
                return access.getFilePointer();
            } catch (Exception e) {
                return 0;
            }
        }
        if (isMain) {
            synchronized (mainLock) {
                return mainPos;
            }
        } else {
            synchronized (seekLock) {
                return seekPos;
            }
        }
    }

    /**
     * Stores raw encrypted bytes at their encrypted offset in the .enc file; the span is recorded
     * in writtenRanges even when write is false, so a replay from cache also marks it.
     */
    private void writeChunk(byte[] encData, long position, int length, boolean write) {
        if (write) {
            synchronized (encFileAccess) {
                try {
                    encFileAccess.seek(position);
                    encFileAccess.write(encData, 0, length);
                    dirty = true;
                } catch (Exception e) {
                }
            }
        }
        synchronized (writtenRanges) {
            Range<Long> byteRange = Range.closedOpen(position, position + length);
            writtenRanges.add(byteRange);
        }
    }

    final void processResponse(Response response, boolean mainStream, Call call) {
        startReading(response, mainStream, call);
    }

    /**
     * Each response gets its own write position: a fresh RandomAccessFile on the part file in disk
     * mode, or mainPos/seekPos in memory mode, both set to the decrypted start of the first block.
     */
    private void startReading(Response response, boolean mainStream, Call responseCall) {
        ContentRange cr = parseContentRange(response);
        RandomAccessFile access = null;
        if (!inMemory) {
            try {
                access = new RandomAccessFile(partFile.getAbsolutePath(), "rw");
            } catch (Exception e) {
                // If the part file cannot be opened the stream is still read with a null access,
                // so the encrypted bytes still reach the .enc file.
                readStream(response.body().byteStream(), cr.start, access, mainStream, response, responseCall, false);
                return;
            }
            try {
                // A missing or unparsable Content-Range leaves position at 0, so writing starts at
                // the beginning.
                access.seek(cr.position);
            } catch (Exception e) {
            }
        } else if (mainStream) {
            synchronized (mainLock) {
                mainPos = cr.position;
            }
        } else {
            synchronized (seekLock) {
                seekPos = cr.position;
            }
        }
        readStream(response.body().byteStream(), cr.start, access, mainStream, response, responseCall, false);
        if (access != null) {
            try {
                access.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads 10 KiB at a time, writes each read to the .enc file at streamPosition plus bytes read
     * so far, and lets flushFullBlocks decrypt and store every complete block as it accumulates.
     */
    private void readStream(InputStream inputStream, long streamPosition, RandomAccessFile access, boolean mainStream, Response response, Call responseCall, boolean fromCache) {
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        byte[] tmp = new byte[1024 * 10];
        boolean complete = false;
        int bytesWritten = 0;
        try {
            while (true) {
                int count = inputStream.read(tmp);
                if (count <= 0) break;
                writeChunk(tmp, streamPosition + bytesWritten, count, !fromCache);
                bufferStream.write(tmp, 0, count);
                bytesWritten += count;
                if (mainStream) {
                    mainBytes += count;
                } else {
                    seekBytes += count;
                }
                flushFullBlocks(bufferStream, access, response, responseCall, mainStream);
            }
            complete = true;
        } catch (SocketException e) {
        } catch (Exception e) {
            complete = true;
        }
        // A SocketException, such as from a cancelled call, leaves complete false and drops the
        // buffered partial block; normal end of stream or any other exception decrypts the
        // remainder, which is the stream's last short block.
        if (complete) {
            byte[] rawData = bufferStream.toByteArray();
            byte[] decrypted = cryptor.decryptBytesWithBlock(rawData, password, blockSize, null);
            long writePos = currentWritePos(access, mainStream);
            // An empty result means the tail could not be decrypted, so the write position moves
            // past it instead of storing anything.
            if (decrypted.length == 0) {
                skipAhead(access, writePos, mainStream, rawData.length);
            }
            try {
                if (readerActive) {
                    storeBytes(access, decrypted, writePos, mainStream);
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Does nothing until at least one whole block is buffered; once the contiguous decrypted data
     * covers totalLength it closes the response body and drops the call instead of decrypting.
     */
    private void flushFullBlocks(ByteArrayOutputStream bufferStream, RandomAccessFile access, Response response, Call responseCall, boolean mainStream) {
        if (bufferStream.size() < blockSize) {
            return;
        }
        if (isComplete()) {
            if (response != null) {
                response.body().close();
            }
            if (responseCall != null) {
                synchronized (activeCalls) {
                    activeCalls.remove(responseCall);
                }
            }
            return;
        }
        byte[] encrypted = bufferStream.toByteArray();
        long writePos = currentWritePos(access, mainStream);
        // Example with blockSize 1000 and 2500 buffered bytes: multiplier 2, 2000 bytes decrypted,
        // 500 kept for the next read, and the decrypted span is 2 * 999 = 1998 bytes.
        int multiplier = encrypted.length / blockSize;
        int bytesToDecrypt = blockSize * multiplier;
        int bytesToRemove = encrypted.length - bytesToDecrypt;
        long bytesToWrite = (long) multiplier * getChunkDataSize();
        // The span is in decrypted coordinates, so it can be checked against availableRanges.
        Range<Long> chunkRange = Range.closedOpen(writePos, writePos + bytesToWrite);

        // Decrypt only whole blocks; keep the remainder buffered for the next read
        ByteBuffer buffer = ByteBuffer.wrap(encrypted);
        byte[] decryptable = new byte[bytesToDecrypt];
        buffer.get(decryptable, 0, bytesToDecrypt);
        bufferStream.reset();
        if (bytesToRemove > 0) {
            byte[] leftover = new byte[bytesToRemove];
            buffer.get(leftover, 0, bytesToRemove);
            bufferStream.write(leftover, 0, bytesToRemove);
        }

        // While a seek is in progress, blocks already available are not decrypted again; the write
        // position is moved past them and the waiters are rechecked.
        if (seeking && availableRanges.encloses(chunkRange)) {
            skipAhead(access, writePos, mainStream, bytesToDecrypt);
            notifyWaiters();
        } else if (readerActive) {
            byte[] decrypted = cryptor.decryptBytesWithBlock(decryptable, password, blockSize, null);
            if (decrypted.length == 0) {
                skipAhead(access, writePos, mainStream, bytesToDecrypt);
            }
            try {
                storeBytes(access, decrypted, writePos, mainStream);
            } catch (Exception e) {
            }
        }
    }


    /**
     * A missing file gives lastModified 0 and is stale, a future timestamp gives a negative age
     * and is fresh, and a null file is never fresh.
     */
    public static boolean isFresh(File file) {
        if (file == null) return false;
        try {
            long lastModified = file.lastModified();
            long age = System.currentTimeMillis() - lastModified;
            return age <= maxAgeMillis;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Example with blockSize 1000: "bytes 2000-4999/10000" gives start 2000, end 4999, total 10000
     * and position chunkStart(2000) = 2 * 999 = 1998.
     */
    private ContentRange parseContentRange(Response response) {
        String rawContentRange = response.header("Content-Range", "");
        rawContentRange = rawContentRange.trim();
        rawContentRange = rawContentRange.replace("bytes ", "");
        ContentRange cr = new ContentRange();
        if (rawContentRange.length() > 0) {
            int rangeEnd = rawContentRange.indexOf("/");
            int rangeStart = rawContentRange.indexOf("-");
            try {
                cr.start = Long.parseLong(rawContentRange.substring(0, rangeStart));
                cr.end = Long.parseLong(rawContentRange.substring(rangeStart + 1, rangeEnd));
                cr.total = Long.parseLong(rawContentRange.substring(rangeEnd + 1));
                // Fields are filled in order, so a parse failure keeps the ones already set and
                // leaves the rest, including position, at 0.
                cr.position = chunkStart(cr.start);
            } catch (Exception e) {
            }
        }
        return cr;
    }

    /**
     * Only on API 24 and later, where registerDefaultNetworkCallback exists; any earlier callback
     * is removed first so at most one is registered.
     */
    private void registerNetworkWatch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        unregisterNetworkWatch();

        ConnectivityManager cm = (ConnectivityManager) BridaNor.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // The flag is tested before it is set, so only a return after a loss while
                // streaming restarts the main download.
                if (!networkAvailable && streaming) {
                    resumeDownload(true);
                }
                networkAvailable = true;
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                networkAvailable = false;
            }
        };
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    private void unregisterNetworkWatch() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (networkCallback == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) BridaNor.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.unregisterNetworkCallback(networkCallback);
        networkCallback = null;
    }

    /**
     * Example with blockSize 1000: a contiguous end of 1998 gives chunkIndex(1999) = 2 and a
     * request from encrypted offset 2000, the first missing block.
     */
    final void resumeDownload(boolean mainStream)
    {
        if (isComplete()) {
            streaming = false;
            return;
        }
        if (!streaming) return;
        long offset = chunkIndex(getContiguousEnd() + 1);
        long offsetLength = chunkOffset(((int) offset));
        startDownload(offsetLength, mainStream);
    }

    /**
     * Opens the .enc file first so both the replay and live downloads can write to it.
     */
    private void initFile(File file) {
        openEncFile();
        readerActive = true;
        File existing = file;
        File dir = getStreamDir();
        if (!inMemory) {
            if (existing != null && existing.length() != 0) {
                // A file already as long as totalLength is taken as complete: it becomes the part
                // file, everything is marked available and no write handle is opened.
                if (existing.length() == totalLength) {
                    partFile = existing;
                    try {
                        synchronized (availableRanges) {
                            Range<Long> cachedRange = Range.closedOpen(0L, totalLength);
                            availableRanges.add(cachedRange);
                        }
                    } catch (Exception e) {
                    }
                    return;
                }
                // A shorter non-empty file is moved to a random hidden name and its whole length
                // is assumed to be a valid prefix from offset 0.
                existing.renameTo(partFile = new File(dir, "." + ThreadLocalRandom.current().nextInt() + ".mp4"));
                try {
                    synchronized (availableRanges) {
                        Range<Long> cachedRange = Range.closedOpen(0L, partFile.length());
                        availableRanges.add(cachedRange);
                    }
                } catch (Exception e) {
                }
            } else {
                // No usable file: a new empty hidden part file with a random name is created.
                partFile = new File(dir, "." + ThreadLocalRandom.current().nextInt() + ".mp4");
                partFile.delete();
                try {
                    partFile.createNewFile();
                } catch (Exception e) {
                }
            }
            try {
                fileAccess = new RandomAccessFile(partFile.getAbsolutePath(), "rw");
            } catch (Exception e) {
            }
            writePendingToFile();
        } else {
            initMappedFile();
        }
    }

    /**
     * Maps totalLength bytes of a new hidden file in PRIVATE mode, so writes stay in this
     * process's copy and are not written back to the file.
     */
    private void initMappedFile() {
        // A second start on the same instance keeps the existing mapping and its availableRanges.
        if (mappedAccess != null && mappedBuffer != null) {
            reuseMapping = true;
            return;
        }
        // A fresh mapping starts with nothing available, so spans from an earlier mapping cannot
        // be trusted.
        availableRanges = TreeRangeSet.create();
        File dir = getStreamDir();
        mappedFile = new File(dir, "." + streamKey + "." + ThreadLocalRandom.current().nextInt() + ".mp4");
        mappedFile.delete();
        try {
            mappedFile.createNewFile();
            mappedFile.deleteOnExit();
            mappedAccess = new RandomAccessFile(mappedFile.getAbsolutePath(), "rw");
            mappedBuffer = mappedAccess.getChannel().map(FileChannel.MapMode.PRIVATE, 0, totalLength);
        } catch (Exception e) {
        }
        writePendingToBuffer();
    }

    /**
     * Requests everything from an encrypted offset to the end; the call is added to activeCalls
     * before enqueueing so stop can cancel it even before a response arrives.
     */
    private void startDownload(long position, boolean mainStream) {
        Map<String, Object> header = ApiClient.buildHeaders(null);
        String headerJson = "";
        try {
            headerJson = new JSONObject(header).toString();
        } catch (Exception e) {
        }
        Request request = new Request.Builder()
                .url(url)
                .addHeader("BridaNor-Header", headerJson)
                .addHeader("User-Agent", "streamclient-android")
                .addHeader("Range", "bytes=" + position + "-")
                .tag("DatSourceDownload")
                .build();
        Call call = httpClient.newCall(request);
        synchronized (activeCalls) {
            activeCalls.add(call);
        }
        if (mainStream) {
            mainCall = call;
        } else {
            seekCall = call;
        }
        call.enqueue(new DownloadCallback(this, mainStream));
    }

    /**
     * The HTTP client is created once and reused by later downloads, with a progress listener that
     * does nothing.
     */
    private void startStreaming() {
        if (httpClient == null) {
            httpClient = ApiClient.createClient(new ApiClient.ProgressListener() {
                @Override
                public void onProgress(long bytesSent, long contentLength, boolean done) {
                }
            });
        }
        // Must be set before resumeDownload, which returns at once while streaming is false.
        streaming = true;
        resumeDownload(true);
    }

    /**
     * pendingOffset is cast to int because buffer positions are ints.
     */
    private void writePendingToBuffer() {
        if (!persistChunks) {
            return;
        }
        if (pendingBytes != null && pendingBytes.length > 0) {
            try {
                synchronized (mappedBuffer) {
                    mappedBuffer.position(((int) pendingOffset));
                    mappedBuffer.put(pendingBytes);
                }
                synchronized (availableRanges) {
                    Range<Long> pendingRange = Range.closedOpen(pendingOffset, pendingOffset + pendingBytes.length);
                    availableRanges.add(pendingRange);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writing one zero byte at totalLength - 1 extends the part file to full length before the
     * pending bytes go in at their offset; the pointer is then rewound to 0.
     */
    private void writePendingToFile() {
        if (!persistChunks) return;
        if (pendingBytes != null && pendingBytes.length > 0) {
            try {
                fileAccess.seek(totalLength - 1);
                fileAccess.write(0);
                fileAccess.seek(pendingOffset);
                fileAccess.write(pendingBytes);
                fileAccess.seek(0);
                synchronized (availableRanges) {
                    Range<Long> pendingRange = Range.closedOpen(pendingOffset, pendingOffset + pendingBytes.length);
                    availableRanges.add(pendingRange);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Empty input changes neither positions nor ranges and wakes no one.
     */
    private void storeBytes(RandomAccessFile access, byte[] bytes, long streamPosition, boolean mainStream) throws IOException {
        if (bytes.length == 0) {
            return;
        }
        if (inMemory) {
            synchronized (mappedBuffer) {
                try {
                    mappedBuffer.position((int) streamPosition);
                    mappedBuffer.put(bytes);
                } catch (Exception e) {
                }
            }
            if (mainStream) {
                synchronized (mainLock) {
                    mainPos = streamPosition + bytes.length;
                }
            } else {
                synchronized (seekLock) {
                    seekPos = streamPosition + bytes.length;
                }
            }
        } else {
            // In disk mode bytes go to the handle's current pointer; streamPosition only labels
            // the recorded range, so it must equal that pointer.
            access.write(bytes);
        }
        // Recording the span and waking waiters under the same lock keeps a waiter from checking
        // between the two steps.
        synchronized (availableRanges) {
            Range<Long> byteRange = Range.closedOpen(streamPosition, streamPosition + bytes.length);
            availableRanges.add(byteRange);
            notifyWaiters();
        }
    }

    // Advances the write position past blocks that could not be decrypted
    private void skipAhead(RandomAccessFile access, long writePos, boolean mainStream, long bytesConsumed) {
        // Example with blockSize 1000: 2000 consumed bytes skip 2 * 999 = 1998 decrypted bytes,
        // and a 500-byte tail still skips a whole 999, clamped at totalLength.
        long chunkSize = getChunkDataSize();
        int numberOfChunks = (int) Math.ceil((double) bytesConsumed / blockSize);
        if (inMemory) {
            if (mainStream) {
                synchronized (mainLock) {
                    long mainPosition = mainPos;
                    mainPosition = Math.min(totalLength, mainPosition + (chunkSize * numberOfChunks));
                    mainPos = mainPosition;
                }
            } else {
                synchronized (seekLock) {
                    long seekPosition = seekPos;
                    seekPosition = Math.min(totalLength, seekPosition + (chunkSize * numberOfChunks));
                    seekPos = seekPosition;
                }
            }
        } else {
            try {
                long filePointer = access.getFilePointer();
                filePointer = Math.min(totalLength, filePointer + (chunkSize * numberOfChunks));
                access.seek(filePointer);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the .enc files; unlike getStreamDir it sits under the cache dir and ignores
     * cacheDirName.
     */
    public static File streamDir(Context context) {
        return new File(context.getCacheDir() + "/stream/");
    }

    /**
     * Example with blockSize 1000 and totalLength 5000: 5000 / 999 rounds up to 6 chunks.
     */
    private void computeChunkCount() {
        chunkCount = (int) Math.ceil((float) totalLength / getChunkDataSize());
    }

    /**
     * With LEGACY_CLEANUP set, old per-chunk cache entries are deleted and no replay happens.
     */
    private void restoreCache() {
        if (!LEGACY_CLEANUP) {
            restoreFromFile();
            return;
        }
        deleteChunks();
    }

    private void restoreFromFile() {
        try {
            // An empty .enc file has nothing to replay, and a reused mapping already holds the
            // data.
            if (encFileAccess.length() == 0 || reuseMapping) return;
            File file = resolveEncFile();
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch (Exception e) {
            }
            // Replayed as the main stream from offset 0 with fromCache true, so bytes are
            // decrypted and stored but not written back to the .enc file.
            readStream(inputStream, 0, null, true, null, null, true);
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Removes entries keyed streamKey.0 up to streamKey.(count - 1), using the same count formula
     * as computeChunkCount.
     */
    private void deleteChunks() {
        int chunkCount = (int) Math.ceil((double) totalLength / getChunkDataSize());
        for (int i = 0; i < chunkCount; i++) {
            String chunkKey = streamKey + "." + i;
            BridaNor.getVideoCache().remove(chunkKey);
        }
    }

    /**
     * Wakes each waiter for which availableRanges.encloses(range) holds and drops it from the list.
     * Waiters whose reference has been cleared are dropped as well. CopyOnWriteArrayList iterates
     * a snapshot, so removing during the loop is allowed. The wakeup is notify on the waiter's
     * lock used as a monitor, so the waiting code must wait on that monitor.
     */
    private void notifyWaiters() {
        try {
            synchronized (waiters) {
                if (waiters == null || waiters.size() == 0) {
                    return;
                }
                for (WeakReference<CacheSpanHolder> callback : waiters) {
                    CacheSpanHolder waiter = callback.get();
                    if (waiter == null) {
                        waiters.remove(callback);
                        continue;
                    }
                    if (availableRanges.encloses(waiter.range)) {
                        try {
                            waiters.remove(callback);
                        } catch (Exception e) {
                        }
                        synchronized (waiter.lock) {
                            waiter.lock.notify();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a decrypted offset to its block index; with blockSize 1000, offset 1999 gives index 2.
     */
    private int chunkIndex(long position) {
        int chunkIndex = (int) Math.floor((double) position / getChunkDataSize());
        return chunkIndex;
    }

    /**
     * Taken from the first entry of availableRanges.asRanges(): its upper endpoint when its lower one is 0,
     * otherwise 0. Also 0 when nothing is available, since next() then throws.
     */
    public long getContiguousEnd() {
        try {
            Range<Long> range = availableRanges.asRanges().iterator().next();
            if (range.lowerEndpoint().longValue() != 0L) {
                return 0;
            }
            long rangEnd = range.upperEndpoint().longValue();
            return rangEnd;
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * With totalLength 0 and nothing available both sides are 0, so the stream counts as complete
     * at once.
     */
    public boolean isComplete() {
        return getContiguousEnd() == totalLength;
    }

    /**
     * Runs on its own thread and deletes every stale file in the .enc directory; a failed listing
     * is caught and nothing is deleted.
     */
    public static void cleanOldFiles(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File streams = streamDir(context);
                if (streams.isDirectory()) {
                    File[] streamFiles = streams.listFiles();
                    try {
                        for (File sf : streamFiles) {
                            if (!isFresh(sf)) {
                                sf.delete();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }

    /**
     * On failure encFileAccess keeps its previous value.
     */
    private void openEncFile() {
        try {
            File file = resolveEncFile();
            encFileAccess = new RandomAccessFile(file.getAbsolutePath(), "rw");
        } catch (Exception e) {
        }
    }

    // Maps an encrypted stream offset to the start of its decrypted block
    private long chunkStart(long position) {
        // Example with blockSize 1000: encrypted offset 2500 lies in block 2, whose decrypted data
        // starts at 1998.
        int chunkIndex = (int) Math.floor((double) position / blockSize);
        return chunkIndex * getChunkDataSize();
    }

    /**
     * Inverse direction of chunkStart: block 2 starts at encrypted offset 2000 when blockSize is
     * 1000.
     */
    private long chunkOffset(int chunkIndex) {
        return chunkIndex * blockSize;
    }

    public boolean isAvailable(Range<Long> range) {
        if (availableRanges != null) {
            return availableRanges.encloses(range);
        }
        return false;
    }

    /**
     * The first non-null value wins; it only takes effect if set before start, since initFile
     * writes it.
     */
    public void setPending(byte[] bytes) {
        if (pendingBytes != null) {
            return;
        }
        pendingBytes = bytes;
    }

    /**
     * A request for offset 0 is ignored, and once seekRequested is set further calls return until
     * it is cleared.
     */
    public synchronized void seekTo(long position) {
        if (position == 0) {
            return;
        }
        if (seekRequested) {
            return;
        }
        seekRequested = true;
        // Rounds a decrypted offset down to the encrypted start of its block, e.g. 2500 becomes
        // 2000 with blockSize 1000.
        position = chunkOffset(chunkIndex(position));
        // A seek download is started only when the main stream has not yet received that many
        // encrypted bytes; any earlier seek call is cancelled first.
        if (!isComplete() && mainBytes < position) {
            if (seekCall != null) {
                seekCall.cancel();
                synchronized (activeCalls) {
                    activeCalls.remove(seekCall);
                }
            }
            this.seekOffset = position;
            seeking = true;
            startDownload(position, false);
        }
    }

    /**
     * Chunk count and files are set up on the caller's thread; replay, network watch and streaming
     * then run in order on a new thread, so replayed spans are available before resumeDownload
     * computes where to start.
     */
    public void start(final File file) {
        computeChunkCount();
        initFile(file);
        new Thread(new Runnable() {
            @Override
            public void run() {
                restoreCache();
                registerNetworkWatch();
                startStreaming();
            }
        }).start();
    }

    public void addWaiter(CacheSpanHolder callback) {
        if (waiters != null) {
            WeakReference<CacheSpanHolder> waiter = new WeakReference<CacheSpanHolder>(callback);
            waiters.add(waiter);
        }
    }

    /**
     * Registration does not check availableRanges, so an already enclosed range is only signalled
     * on a later notifyWaiters call; the caller must keep the holder reachable.
     */
    public CacheSpanHolder createSpan(Range byteRange) {
        CacheSpanHolder spanHolder = new CacheSpanHolder(byteRange);
        addWaiter(spanHolder);
        return spanHolder;
    }

    public void stop() {
        // Cleared before cancelling so that onFailure for the cancelled calls does not resume
        // downloading.
        streaming = false;
        synchronized (activeCalls) {
            for (Call call : activeCalls) {
                call.cancel();
            }
        }
        unregisterNetworkWatch();
        try {
            if (fileAccess != null) fileAccess.close();
            if (encFileAccess != null) encFileAccess.close();
            if (mappedAccess != null) mappedAccess.close();
        } catch (Exception e) {
        }
        // Only the part file is deleted here; the mapped file was marked deleteOnExit when
        // created.
        if (partFile != null) {
            partFile.delete();
        }
    }

    /**
     * Returns the mapped file in memory mode, otherwise the part file.
     */
    public File getFile() {
        if (inMemory) {
            return mappedFile;
        }
        return partFile;
    }
}
