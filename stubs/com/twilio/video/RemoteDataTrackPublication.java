/* Stand-in for the Twilio Video SDK (see Video): a published data track of a peer. */
package com.twilio.video;

public class RemoteDataTrackPublication extends TrackPublication {
    RemoteDataTrackPublication(String trackSid, RemoteDataTrack track, boolean subscribed) {
        super(trackSid, track, subscribed);
    }

}
