// Stand-in for the android-transcoder video transcoder with a trimming fork's TimeRange (not served
// by the package registry). It does not re-encode: it hands the job to the platform's
// MediaExtractor/MediaMuxer, copying every track's samples (cut at the range's end) into an MP4,
// and reports start, progress, completion or failure on the main thread, as the library's
// listener does. The format strategy is accepted and not applied.
package net.ypresto.androidtranscoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

import transcode.FormatTransformer;

public class MediaTranscoder {
    private static final MediaTranscoder instance = new MediaTranscoder();

    public interface Listener {
        void onTranscodeProgress(double progress);
        void onTranscodeCompleted();
        void onTranscodeCanceled();
        void onTranscodeStarted();
        void onTranscodeFailed(Exception exception);
    }

    /**
     * Start and end of the part to keep, in microseconds.
     */
    public static class TimeRange {
        public final long startUs;
        public final long endUs;

        public TimeRange(long startUs, long endUs) {
            this.startUs = startUs;
            this.endUs = endUs;
        }
    }

    public static MediaTranscoder getInstance() {
        return instance;
    }

    public void transcodeVideo(final FileDescriptor in, final String outPath, FormatTransformer strategy,
                               final TimeRange range, final Listener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        // The job runs on a bare thread, and no handle to it is returned, so nothing here can stop
        // it and onTranscodeCanceled is never called. In the library, cancelling a transcode is
        // reported through that callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTranscodeStarted();
                    }
                });
                MediaExtractor extractor = new MediaExtractor();
                MediaMuxer muxer = null;
                try {
                    extractor.setDataSource(in);
                    muxer = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    int[] tracks = new int[extractor.getTrackCount()];
                    long durationUs = 0;
                    int maxSize = 1 << 20;
                    for (int i = 0; i < tracks.length; i++) {
                        MediaFormat format = extractor.getTrackFormat(i);
                        extractor.selectTrack(i);
                        tracks[i] = muxer.addTrack(format);
                        if (format.containsKey(MediaFormat.KEY_DURATION)) {
                            durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                        }
                        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                            maxSize = Math.max(maxSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                        }
                        if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                            muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                        }
                    }
                    long startUs = range == null ? 0 : range.startUs;
                    long endUs = range == null ? 0 : range.endUs;   // 0: to the end
                    long spanUs = (endUs > 0 && (durationUs <= 0 || endUs < durationUs) ? endUs : durationUs) - startUs;
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    muxer.start();
                    ByteBuffer buffer = ByteBuffer.allocate(maxSize);
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    int lastPercent = -1;
                    while ((info.size = extractor.readSampleData(buffer, 0)) >= 0) {
                        long time = extractor.getSampleTime();
                        if (endUs > 0 && time > endUs) {
                            // Past the range's end: this track is done.
                            extractor.unselectTrack(extractor.getSampleTrackIndex());
                        } else {
                            info.offset = 0;
                            info.presentationTimeUs = Math.max(0, time - startUs);
                            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                            muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                            final int percent = spanUs > 0 ? (int) Math.min(100, 100 * (time - startUs) / spanUs) : 0;
                            if (percent > lastPercent) {
                                lastPercent = percent;
                                main.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onTranscodeProgress(percent / 100.0);
                                    }
                                });
                            }
                            extractor.advance();
                        }
                    }
                    muxer.stop();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCompleted();
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                } finally {
                    extractor.release();
                    if (muxer != null) {
                        try {
                            muxer.release();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }, "MediaTranscoder").start();
    }
}
