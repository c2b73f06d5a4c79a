/* Stand-in for the Twilio Video SDK (see Video). */
package com.twilio.video;

public class PcmaCodec extends AudioCodec {
    public PcmaCodec() {
        super("PCMA");
    }
}
