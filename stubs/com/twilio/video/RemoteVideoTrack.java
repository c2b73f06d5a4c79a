/* Stand-in for the Twilio Video SDK (see Video): a peer's video track as seen here. */
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    RemoteVideoTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
