/* Stand-in for the Twilio Video SDK (see Video). */
package com.twilio.video;

public class IsacCodec extends AudioCodec {
    public IsacCodec() {
        super("isac");
    }
}
