/* Stand-in for the Twilio Video SDK (see Video): a peer in the room, mirroring that peer's local tracks. */
package com.twilio.video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RemoteParticipant {
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);
        void onAudioTrackUnpublished(RemoteParticipant participant, RemoteAudioTrackPublication publication);
        void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track);
        void onAudioTrackSubscriptionFailed(RemoteParticipant participant, RemoteAudioTrackPublication publication, TwilioException twilioException);
        void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack track);
        void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);
        void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication);
        void onVideoTrackPublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);
        void onVideoTrackUnpublished(RemoteParticipant participant, RemoteVideoTrackPublication publication);
        void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track);
        void onVideoTrackSubscriptionFailed(RemoteParticipant participant, RemoteVideoTrackPublication publication, TwilioException twilioException);
        void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack track);
        void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);
        void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication);
        void onDataTrackPublished(RemoteParticipant participant, RemoteDataTrackPublication publication);
        void onDataTrackUnpublished(RemoteParticipant participant, RemoteDataTrackPublication publication);
        void onDataTrackSubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack track);
        void onDataTrackSubscriptionFailed(RemoteParticipant participant, RemoteDataTrackPublication publication, TwilioException twilioException);
        void onDataTrackUnsubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack track);
    }

    private static int trackCount = 0;

    private final String identity;
    private final boolean subscribe;
    // Peer's local track -> its publication here.
    private final Map<Track, TrackPublication> publications = new LinkedHashMap<>();
    private Listener listener;

    RemoteParticipant(LocalParticipant source, boolean subscribe) {
        this.identity = source.identity;
        this.subscribe = subscribe;
        synchronized (source) {
            for (Track track : source.tracks) publications.put(track, publicationFor(track));
        }
    }

    private TrackPublication publicationFor(Track track) {
        String sid;
        synchronized (RemoteParticipant.class) {
            // Track SIDs here are MT plus one counter shared by every room in the process (MT1,
            // MT2, and so on), while the SDK's are MT plus 32 hex digits.
            sid = "MT" + (++trackCount);
        }
        if (track instanceof LocalAudioTrack) {
            return new RemoteAudioTrackPublication(sid, new RemoteAudioTrack(track.getName(), track.isEnabled()), subscribe);
        }
        // Every track that is not audio becomes a video publication, and nothing here reports a
        // failure, so the data-track and subscription-failed callbacks are never called in this
        // stub.
        return new RemoteVideoTrackPublication(sid, new RemoteVideoTrack(track.getName(), track.isEnabled()), subscribe);
    }

    public String getIdentity() {
        return identity;
    }

    public List<RemoteVideoTrackPublication> getRemoteVideoTracks() {
        List<RemoteVideoTrackPublication> list = new ArrayList<>();
        for (TrackPublication publication : publications.values()) {
            if (publication instanceof RemoteVideoTrackPublication) list.add((RemoteVideoTrackPublication) publication);
        }
        return list;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    void trackPublished(Track source) {
        TrackPublication publication = publicationFor(source);
        publications.put(source, publication);
        if (listener == null) return;
        if (publication instanceof RemoteAudioTrackPublication) {
            RemoteAudioTrackPublication audio = (RemoteAudioTrackPublication) publication;
            listener.onAudioTrackPublished(this, audio);
            if (subscribe) listener.onAudioTrackSubscribed(this, audio, (RemoteAudioTrack) audio.track);
        } else {
            RemoteVideoTrackPublication video = (RemoteVideoTrackPublication) publication;
            listener.onVideoTrackPublished(this, video);
            if (subscribe) listener.onVideoTrackSubscribed(this, video, video.getRemoteVideoTrack());
        }
    }

    void trackUnpublished(Track source) {
        TrackPublication publication = publications.remove(source);
        if (publication == null || listener == null) return;
        boolean wasSubscribed = publication.subscribed;
        publication.subscribed = false;
        if (publication instanceof RemoteAudioTrackPublication) {
            RemoteAudioTrackPublication audio = (RemoteAudioTrackPublication) publication;
            if (wasSubscribed) listener.onAudioTrackUnsubscribed(this, audio, (RemoteAudioTrack) audio.track);
            listener.onAudioTrackUnpublished(this, audio);
        } else {
            RemoteVideoTrackPublication video = (RemoteVideoTrackPublication) publication;
            if (wasSubscribed) listener.onVideoTrackUnsubscribed(this, video, (RemoteVideoTrack) video.track);
            listener.onVideoTrackUnpublished(this, video);
        }
    }

    void trackEnabled(Track source, boolean enabled) {
        TrackPublication publication = publications.get(source);
        if (publication == null) return;
        publication.track.enabled = enabled;
        if (listener == null) return;
        if (publication instanceof RemoteAudioTrackPublication) {
            RemoteAudioTrackPublication audio = (RemoteAudioTrackPublication) publication;
            if (enabled) listener.onAudioTrackEnabled(this, audio);
            else listener.onAudioTrackDisabled(this, audio);
        } else {
            RemoteVideoTrackPublication video = (RemoteVideoTrackPublication) publication;
            if (enabled) listener.onVideoTrackEnabled(this, video);
            else listener.onVideoTrackDisabled(this, video);
        }
    }
}
