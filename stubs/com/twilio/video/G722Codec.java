/* Stand-in for the Twilio Video SDK (see Video). */
package com.twilio.video;

public class G722Codec extends AudioCodec {
    public G722Codec() {
        super("G722");
    }
}
