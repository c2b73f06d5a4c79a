/*
 * Unit tests for the formats TransformerFactory's transformers pick from an H.264 input format.
 * They cover the bitrate one, the alternate one, and the default one's refusal of a zero-size
 * input.
 */
package transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransformerFactoryTest {

    private static MediaFormat video(int width, int height) {
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
    }

    @Test
    public void bitrateFormatScalesToAtMost720pWithTheGivenBitrate() {
        // Portrait 1080 x 1920 is scaled by 1080 / 720 = 1.5, giving 720 x 1280. The short side
        // becomes 720 and the aspect ratio is kept.
        MediaFormat out = TransformerFactory.createBitrate(2500000).convert(video(1080, 1920));
        assertEquals(720, out.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1280, out.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(2500000, out.getInteger(MediaFormat.KEY_BIT_RATE));
        // For this input the bitrate transformer's prepare gives null.
        assertNull(TransformerFactory.createBitrate(2500000).prepare(video(1080, 1920)));
    }

    @Test
    public void alternateKeepsASmallVideoAndShrinksALargeOne() {
        // A null output format here means 640 x 360 is left as it is.
        assertNull(TransformerFactory.createAlternate().convert(video(640, 360)));
        // The short side 1000 becomes 720 and the long side 1280 × 720 / 1000 = 921.6. The
        // expected 922 shows the width is rounded, not truncated.
        MediaFormat out = TransformerFactory.createAlternate().convert(video(1280, 1000));
        assertEquals(922, out.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(720, out.getInteger(MediaFormat.KEY_HEIGHT));
    }

    @Test(expected = TransformException.class)
    public void refusesAFormatWithoutSize() {
        // A width and height of 0 must throw TransformException rather than give a format.
        TransformerFactory.createDefault().convert(video(0, 0));
    }
}
