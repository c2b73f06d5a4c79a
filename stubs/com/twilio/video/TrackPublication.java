/* Stand-in for the Twilio Video SDK (see Video): a track a peer published, with its subscription state. */
package com.twilio.video;

public abstract class TrackPublication {
    private final String trackSid;
    final Track track;
    boolean subscribed;

    TrackPublication(String trackSid, Track track, boolean subscribed) {
        this.trackSid = trackSid;
        this.track = track;
        this.subscribed = subscribed;
    }

    public String getTrackSid() {
        return trackSid;
    }

    public String getTrackName() {
        return track.getName();
    }

    public boolean isTrackEnabled() {
        return track.isEnabled();
    }

    public boolean isTrackSubscribed() {
        return subscribed;
    }
}
