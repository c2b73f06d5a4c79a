/* Stand-in for the Twilio Video SDK (see Video). */
package com.twilio.video;

public class OpusCodec extends AudioCodec {
    public OpusCodec() {
        super("opus");
    }
}
