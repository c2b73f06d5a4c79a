/* Stand-in for the Twilio Video SDK (see Video): a capture size. */
package com.twilio.video;

public class VideoDimensions {
    public static final VideoDimensions CIF_VIDEO_DIMENSIONS = new VideoDimensions(352, 288);
    public static final VideoDimensions VGA_VIDEO_DIMENSIONS = new VideoDimensions(640, 480);
    public static final VideoDimensions WVGA_VIDEO_DIMENSIONS = new VideoDimensions(800, 480);
    public static final VideoDimensions HD_540P_VIDEO_DIMENSIONS = new VideoDimensions(960, 540);
    public static final VideoDimensions HD_720P_VIDEO_DIMENSIONS = new VideoDimensions(1280, 720);
    public static final VideoDimensions HD_960P_VIDEO_DIMENSIONS = new VideoDimensions(1280, 960);
    public static final VideoDimensions HD_S1080P_VIDEO_DIMENSIONS = new VideoDimensions(1440, 1080);
    public static final VideoDimensions HD_1080P_VIDEO_DIMENSIONS = new VideoDimensions(1920, 1080);

    public final int width;
    public final int height;

    public VideoDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
