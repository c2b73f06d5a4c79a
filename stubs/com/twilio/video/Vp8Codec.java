/* Stand-in for the Twilio Video SDK (see Video). */
package com.twilio.video;

public class Vp8Codec extends VideoCodec {
    public final boolean simulcast;

    public Vp8Codec() {
        this(false);
    }

    public Vp8Codec(boolean simulcast) {
        super("VP8");
        this.simulcast = simulcast;
    }
}
