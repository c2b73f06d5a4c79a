/* Stand-in for the Twilio Video SDK (see Video): a video track and the views it renders to. */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

import tvi.webrtc.VideoSink;

public abstract class VideoTrack extends Track {
    private final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    public synchronized void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public synchronized void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
