/* Stand-in for the Twilio Video SDK (see Video): capture size and frame rate. */
package com.twilio.video;

public class VideoFormat {
    public final VideoDimensions dimensions;
    public final int framerate;

    public VideoFormat(VideoDimensions dimensions, int framerate) {
        this.dimensions = dimensions;
        this.framerate = framerate;
    }
}
