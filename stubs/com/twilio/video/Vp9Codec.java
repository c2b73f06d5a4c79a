/* Stand-in for the Twilio Video SDK (see Video). */
package com.twilio.video;

public class Vp9Codec extends VideoCodec {
    public Vp9Codec() {
        super("VP9");
    }
}
