/* Stand-in for the Twilio Video SDK (see Video): this client's participant; its tracks mirror to the peers. */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class LocalParticipant {
    final Room room;
    final String identity;
    final List<Track> tracks = new ArrayList<>();
    private EncodingParameters encodingParameters;

    LocalParticipant(Room room, String identity) {
        this.room = room;
        this.identity = identity;
    }

    public boolean publishTrack(LocalAudioTrack track) {
        return publish(track);
    }

    public boolean publishTrack(LocalVideoTrack track) {
        return publish(track);
    }

    public boolean unpublishTrack(LocalAudioTrack track) {
        return unpublish(track);
    }

    public boolean unpublishTrack(LocalVideoTrack track) {
        return unpublish(track);
    }

    /**
     * Only stores the parameters here and nothing reads them, while the SDK applies them as
     * bitrate limits to the media it sends.
     */
    public void setEncodingParameters(EncodingParameters encodingParameters) {
        this.encodingParameters = encodingParameters;
    }

    private synchronized boolean publish(final Track track) {
        if (track.released || tracks.contains(track)) {
            return false;
        }
        tracks.add(track);
        track.publishers.add(this);
        room.forEachPeerView(participant -> participant.trackPublished(track));
        return true;
    }

    synchronized boolean unpublish(final Track track) {
        if (!tracks.remove(track)) {
            return false;
        }
        track.publishers.remove(this);
        room.forEachPeerView(participant -> participant.trackUnpublished(track));
        return true;
    }

    void trackEnabled(final Track track, final boolean enabled) {
        room.forEachPeerView(participant -> participant.trackEnabled(track, enabled));
    }
}
