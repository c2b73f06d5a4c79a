package transcode;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * The H.264 output format handed to the encoder: the input size scaled down so that its shorter
 * side is at most 720 pixels, both sides even, with the given bitrate.
 */
public class VideoFormats {

    static final int MAX_SHORT_SIDE = 720;

    public static MediaFormat create(int width, int height, int bitrate) {
        if (width <= 0 || height <= 0) {
            throw new TransformException("No video size: " + width + "x" + height);
        }
        double scale = Math.min(1.0, (double) MAX_SHORT_SIDE / Math.min(width, height));
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                even(width * scale), even(height * scale));
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }

    private static int even(double size) {
        return Math.max(2, (int) Math.round(size / 2) * 2);
    }
}
