/* Stand-in for Twilio Video's bundled WebRTC (see com.twilio.video.Video): a frame source for a local video track. */
package tvi.webrtc;

public interface VideoCapturer {
}
