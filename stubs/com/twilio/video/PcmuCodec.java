/* Stand-in for the Twilio Video SDK (see Video). */
package com.twilio.video;

public class PcmuCodec extends AudioCodec {
    public PcmuCodec() {
        super("PCMU");
    }
}
