/* Stand-in for the Twilio Video SDK (see Video). */
package com.twilio.video;

public class H264Codec extends VideoCodec {
    public H264Codec() {
        super("H264");
    }
}
