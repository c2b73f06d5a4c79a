/* Stand-in for the Twilio Video SDK (see Video): a peer's audio track as seen here. */
package com.twilio.video;

public class RemoteAudioTrack extends Track {
    RemoteAudioTrack(String name, boolean enabled) {
        super(name, enabled);
    }

    public boolean isPlaybackEnabled() {
        return true;
    }
}
