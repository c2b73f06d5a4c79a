/* Stand-in for the Twilio Video SDK (see Video): what all tracks share. */
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public abstract class Track {
    private final String name;
    boolean enabled;
    boolean released;
    final List<LocalParticipant> publishers = new ArrayList<>();

    Track(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** For local tracks: switch on or off and tell the rooms the track is published in. */
    boolean setEnabled(boolean enabled) {
        if (released) {
            return false;
        }
        if (this.enabled != enabled) {
            this.enabled = enabled;
            for (LocalParticipant participant : new ArrayList<>(publishers)) {
                participant.trackEnabled(this, enabled);
            }
        }
        return true;
    }

    void releaseTrack() {
        for (LocalParticipant participant : new ArrayList<>(publishers)) {
            participant.unpublish(this);
        }
        released = true;
        enabled = false;
    }
}
