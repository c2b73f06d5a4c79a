/* Stand-in for the Twilio Video SDK (see Video): a peer's data track (no client here publishes one). */
package com.twilio.video;

public class RemoteDataTrack extends Track {
    RemoteDataTrack(String name, boolean enabled) {
        super(name, enabled);
    }
}
