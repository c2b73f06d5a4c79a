/* Stand-in for the Twilio Video SDK (see Video): a published video track of a peer. */
package com.twilio.video;

public class RemoteVideoTrackPublication extends TrackPublication {
    RemoteVideoTrackPublication(String trackSid, RemoteVideoTrack track, boolean subscribed) {
        super(trackSid, track, subscribed);
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return subscribed ? (RemoteVideoTrack) track : null;
    }
}
