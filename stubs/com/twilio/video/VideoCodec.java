/* Stand-in for the Twilio Video SDK (see Video): a preferred video codec, by name. */
package com.twilio.video;

public abstract class VideoCodec {
    public final String name;

    protected VideoCodec(String name) {
        this.name = name;
    }
}
