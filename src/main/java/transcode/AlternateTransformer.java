package transcode;

import android.media.MediaFormat;

/**
 * Leaves a video that is already small enough as it is (convert returns null) and re-encodes
 * only a larger one, at the default bitrate.
 */
public class AlternateTransformer extends DefaultTransformer {

    @Override
    public MediaFormat convert(MediaFormat format) {
        int shorter = Math.min(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
        return shorter <= VideoFormats.MAX_SHORT_SIDE ? null : super.convert(format);
    }
}
