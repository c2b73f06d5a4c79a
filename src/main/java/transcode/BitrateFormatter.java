/*
 * Builds an output video MediaFormat from an input one. convert reads the input width and height,
 * hands them with the stored bitrate to VideoFormats.create, logs the input and output sizes, and
 * returns what create built. prepare yields null for every input.
 */
package transcode;

import android.media.MediaFormat;
import android.util.Log;

public class BitrateFormatter implements FormatTransformer {
    /**
     * Stays 0 until setBitrate runs; TransformerFactory.createBitrate calls it right after
     * construction, so convert uses whatever bitrate was passed there.
     */
    private int bitrate = 0;

    @Override
    public MediaFormat prepare(MediaFormat format) {
        return null;
    }

    @Override
    public MediaFormat convert(MediaFormat format) {
        int w = format.getInteger(MediaFormat.KEY_WIDTH);
        int h = format.getInteger(MediaFormat.KEY_HEIGHT);

        MediaFormat outfm = VideoFormats.create(w, h, bitrate);

        Log.d("DatLog", "outputFormat: " + outfm);

        // Read back from the created format, so the log shows the size VideoFormats.create
        // actually produced next to the input size.
        int out_w = outfm.getInteger(MediaFormat.KEY_WIDTH);
        int out_h = outfm.getInteger(MediaFormat.KEY_HEIGHT);

        Log.d("DatLog", String.format("inputFormat: %dx%d => outputFormat: %dx%d", w, h, out_w, out_h));
        return outfm;
    }

    public void setBitrate(int bitrate) {
        Log.d("DatLog", "setBitrate: " + bitrate);
        this.bitrate = bitrate;
    }
}
