/*
 * Contract for turning one MediaFormat into another, through separate prepare and convert steps.
 */
package transcode;

import android.media.MediaFormat;

public interface FormatTransformer {

    MediaFormat prepare(MediaFormat inf);
    MediaFormat convert(MediaFormat inf);

}
