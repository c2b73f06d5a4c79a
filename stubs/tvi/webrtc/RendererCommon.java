/* Stand-in for Twilio Video's bundled WebRTC (see com.twilio.video.Video). */
package tvi.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();
        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
