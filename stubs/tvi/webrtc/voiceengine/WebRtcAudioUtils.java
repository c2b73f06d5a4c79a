/* Stand-in for Twilio Video's bundled WebRTC (see com.twilio.video.Video): which audio effects the engine would use. */
package tvi.webrtc.voiceengine;

public class WebRtcAudioUtils {
    private static boolean acousticEchoCanceler;
    private static boolean noiseSuppressor;
    private static boolean automaticGainControl;

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        acousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        noiseSuppressor = enable;
    }

    public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
        automaticGainControl = enable;
    }
}
