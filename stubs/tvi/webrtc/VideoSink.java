/* Stand-in for Twilio Video's bundled WebRTC (see com.twilio.video.Video): a renderer a track draws to. */
package tvi.webrtc;

public interface VideoSink {
}
