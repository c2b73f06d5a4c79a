/* Stand-in for the Twilio Video SDK (see Video): a room shared by the clients of this process. */
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Room {
    public enum State { CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED }

    /**
     * This stub never calls onReconnecting, onReconnected, onRecordingStarted or
     * onRecordingStopped; only the connect, disconnect and participant callbacks fire.
     */
    public interface Listener {
        void onConnected(Room room);
        void onConnectFailure(Room room, TwilioException twilioException);
        void onReconnecting(Room room, TwilioException twilioException);
        void onReconnected(Room room);
        void onDisconnected(Room room, TwilioException twilioException);
        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);
        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);
        void onRecordingStarted(Room room);
        void onRecordingStopped(Room room);
    }

    private static final Map<String, List<Room>> openRooms = new HashMap<>();
    private static int participantCount = 0;

    private final ConnectOptions options;
    private final Listener listener;
    private final Handler handler;
    private final LocalParticipant localParticipant;
    // Peer room -> that peer's participant as seen from this room.
    private final Map<Room, RemoteParticipant> remoteParticipants = new LinkedHashMap<>();
    private volatile State state = State.CONNECTING;

    Room(ConnectOptions options, Listener listener) {
        this.options = options;
        this.listener = listener;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        synchronized (openRooms) {
            participantCount++;
            // The identity is participant plus a counter shared by every room in the process,
            // while in the SDK it is the identity carried in the access token.
            this.localParticipant = new LocalParticipant(this, "participant" + participantCount);
        }
        handler.post(this::join);
    }

    private void join() {
        if (state != State.CONNECTING) {
            return;
        }
        // Any token that is not null or empty is accepted here, while the SDK has the server
        // validate it and rejects a bad one with this same code.
        if (options.accessToken == null || options.accessToken.isEmpty()) {
            state = State.DISCONNECTED;
            listener.onConnectFailure(this, new TwilioException(20101, "Invalid Access Token"));
            return;
        }
        for (LocalAudioTrack track : options.audioTracks) localParticipant.publishTrack(track);
        for (LocalVideoTrack track : options.videoTracks) localParticipant.publishTrack(track);
        if (options.encodingParameters != null) localParticipant.setEncodingParameters(options.encodingParameters);

        List<Room> peers;
        synchronized (openRooms) {
            List<Room> inRoom = openRooms.get(options.roomName);
            if (inRoom == null) {
                inRoom = new ArrayList<>();
                openRooms.put(options.roomName, inRoom);
            }
            peers = new ArrayList<>(inRoom);
            for (Room peer : peers) {
                remoteParticipants.put(peer, new RemoteParticipant(peer.localParticipant, options.automaticSubscription));
            }
            inRoom.add(this);
        }
        state = State.CONNECTED;
        listener.onConnected(this);
        for (final Room peer : peers) {
            peer.handler.post(() -> peer.participantJoined(this));
        }
    }

    private void participantJoined(Room other) {
        if (state != State.CONNECTED) {
            return;
        }
        RemoteParticipant participant = new RemoteParticipant(other.localParticipant, options.automaticSubscription);
        remoteParticipants.put(other, participant);
        listener.onParticipantConnected(this, participant);
    }

    private void participantLeft(Room other) {
        RemoteParticipant participant = remoteParticipants.remove(other);
        if (participant != null && state == State.CONNECTED) {
            listener.onParticipantDisconnected(this, participant);
        }
    }

    /** Hands a change of this room's local tracks to the mirrored participant in every peer room. */
    void forEachPeerView(final ParticipantChange change) {
        List<Room> peers;
        synchronized (openRooms) {
            List<Room> inRoom = openRooms.get(options.roomName);
            peers = inRoom == null ? new ArrayList<>() : new ArrayList<>(inRoom);
        }
        for (final Room peer : peers) {
            if (peer == this) continue;
            peer.handler.post(() -> {
                RemoteParticipant participant = peer.remoteParticipants.get(this);
                if (participant != null) change.apply(participant);
            });
        }
    }

    interface ParticipantChange {
        void apply(RemoteParticipant participant);
    }

    public String getName() {
        return options.roomName;
    }

    public State getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return state == State.CONNECTED ? localParticipant : null;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        return new ArrayList<>(remoteParticipants.values());
    }

    public void disconnect() {
        if (state == State.DISCONNECTED) {
            return;
        }
        boolean wasConnected = state == State.CONNECTED;
        state = State.DISCONNECTED;
        if (wasConnected) {
            List<Room> peers;
            synchronized (openRooms) {
                List<Room> inRoom = openRooms.get(options.roomName);
                peers = new ArrayList<>();
                if (inRoom != null) {
                    inRoom.remove(this);
                    peers.addAll(inRoom);
                    if (inRoom.isEmpty()) openRooms.remove(options.roomName);
                }
            }
            for (final Room peer : peers) {
                peer.handler.post(() -> peer.participantLeft(this));
            }
        }
        remoteParticipants.clear();
        handler.post(() -> listener.onDisconnected(this, null));
    }
}
