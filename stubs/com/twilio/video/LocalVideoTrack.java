/* Stand-in for the Twilio Video SDK (see Video): the camera track of this client. */
package com.twilio.video;

import android.content.Context;

import tvi.webrtc.VideoCapturer;

public class LocalVideoTrack extends VideoTrack {
    private final VideoCapturer capturer;
    private final VideoFormat format;

    private LocalVideoTrack(String name, boolean enabled, VideoCapturer capturer, VideoFormat format) {
        super(name, enabled);
        this.capturer = capturer;
        this.format = format;
    }

    /**
     * The capturer and format are only stored, never started, while the SDK starts capturing in
     * the given format.
     */
    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer capturer, VideoFormat format, String name) {
        return capturer == null ? null : new LocalVideoTrack(name, enabled, capturer, format);
    }

    public void enable(boolean enabled) {
        setEnabled(enabled);
    }

    public void release() {
        releaseTrack();
    }
}
