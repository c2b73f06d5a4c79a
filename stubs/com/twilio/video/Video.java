/*
 * Stand-in for the Twilio Video SDK, whose media engine is native and whose rooms live on Twilio's
 * servers. Rooms are kept in this process: clients that connect to the same room name see each
 * other as remote participants and get the published/subscribed/enabled track callbacks; no audio
 * or video frames flow.
 */
package com.twilio.video;

import android.content.Context;

public class Video {
    public static Room connect(Context context, ConnectOptions options, Room.Listener listener) {
        return new Room(options, listener);
    }
}
