/* Stand-in for the Twilio Video SDK (see Video): a published audio track of a peer. */
package com.twilio.video;

public class RemoteAudioTrackPublication extends TrackPublication {
    RemoteAudioTrackPublication(String trackSid, RemoteAudioTrack track, boolean subscribed) {
        super(trackSid, track, subscribed);
    }

}
