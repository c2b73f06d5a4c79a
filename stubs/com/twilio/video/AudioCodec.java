/* Stand-in for the Twilio Video SDK (see Video): a preferred audio codec, by name. */
package com.twilio.video;

public abstract class AudioCodec {
    public final String name;

    protected AudioCodec(String name) {
        this.name = name;
    }
}
