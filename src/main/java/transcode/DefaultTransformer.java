package transcode;

import android.media.MediaFormat;

/**
 * Re-encodes every video at the default bitrate; audio passes through (prepare returns null).
 */
public class DefaultTransformer implements FormatTransformer {

    static final int DEFAULT_BITRATE = 2000000;

    @Override
    public MediaFormat prepare(MediaFormat format) {
        return null;
    }

    @Override
    public MediaFormat convert(MediaFormat format) {
        return VideoFormats.create(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), DEFAULT_BITRATE);
    }
}
