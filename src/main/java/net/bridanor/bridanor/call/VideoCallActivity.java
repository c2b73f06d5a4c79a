/*
 * Runs one video call screen, from the outgoing ringing view through the connected call to
 * teardown. onCreate reads the launching intent, binds views and calls initCallServices; once
 * camera and microphone permission is held, resumeCallFlow does one of three things: starts
 * outgoing signalling over a server-sent-event stream, joins a Twilio room directly, or broadcasts
 * that an already answered call was accepted. Signalling commands such as "accept", "deny" and
 * "cancel" either switch the UI to the in-call view and join the room, or end the activity. After
 * connectRoom, a second event stream reports screenshots and remote hang-ups, while a MediaStore
 * observer reports local screenshots back to the server. onDestroy notifies the server, stops
 * audio routing and services, disconnects the room and releases the local tracks; the two static
 * stream fields are shared across instances and closed by closeCallChannels.
 */
package net.bridanor.bridanor.call;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.github.mmin18.widget.RealtimeBlurView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.skyfishjy.library.RippleBackground;
import com.twilio.audioswitch.AudioDevice;
import com.twilio.audioswitch.AudioSwitch;
import com.twilio.video.AudioCodec;
import com.twilio.video.ConnectOptions;
import com.twilio.video.EncodingParameters;
import com.twilio.video.G722Codec;
import com.twilio.video.H264Codec;
import com.twilio.video.IsacCodec;
import com.twilio.video.LocalAudioTrack;
import com.twilio.video.LocalParticipant;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.OpusCodec;
import com.twilio.video.PcmaCodec;
import com.twilio.video.PcmuCodec;
import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoCodec;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoFormat;
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoTextureView;
import com.twilio.video.VideoTrack;
import com.twilio.video.VideoView;
import com.twilio.video.Vp8Codec;
import com.twilio.video.Vp9Codec;

import com.android.volley.VolleyError;

import app.call.CallParcel;
import app.call.CallNotifier;
import app.call.CallUtils;

import camera.AppCameraCapturer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import net.bridanor.bridanor.ApiClient;
import net.bridanor.bridanor.PinnedTrustManager;
import net.bridanor.bridanor.CryptoUtils;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.AppStorage;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.AccountManager;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import overlay.CallOverlayView;

import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import tvi.webrtc.RendererCommon;
import tvi.webrtc.voiceengine.WebRtcAudioUtils;

import net.bridanor.bridanor.ui.BaseActivity;

/**
 * Activity that hosts both the outgoing ringing UI and the in-call UI for a single call at a time;
 * onNewIntent can swap in a different call without recreating it.
 */
public class VideoCallActivity extends BaseActivity {
    /**
     * Signalling stream opened by startCallSignaling; it is static so closeCallChannels can cancel
     * it without an instance, and it is null whenever no outgoing signalling is open.
     */
    public static EventSource callChannel;
    /**
     * Stream opened by connectStatusChannel after the room connect is attempted; it carries the
     * "screenshot" and "user-disconnected" commands and is cancelled together with callChannel.
     */
    public static EventSource statusChannel;
    private static final String[] videoCodecNames = {"VP8", "H264", "VP9"};
    private static final String[] audioCodecNames = {"isac", "opus", "PCMA", "PCMU", "G722"};
    /**
     * Ring timeout in seconds that startOutgoingCall passes to scheduleTimeout, so an unanswered
     * outgoing call finishes after 120 s unless the server sends its own timeout.
     */
    static int defaultRingTimeoutSeconds = 120;
    /**
     * Read only by scheduleHideControls, where it is the 2000 ms delay before the zoom holder
     * fades out.
     */
    private static int statusPollIntervalMs = 2000;
    /**
     * Registered by registerAnsweringReceiver once the room connects, and unregistered in
     * releaseAudioRouting; it receives hang-up requests and elapsed-time ticks.
     */
    private CallAnswerReceiver answerReceiver = new CallAnswerReceiver();
    boolean finishing = false;
    private boolean callFlag = false;
    /**
     * callSecret is regenerated as 32 random characters for each outgoing call and sent with
     * finish and decline requests; callUuid comes from the server's "call" command.
     */
    private String callSecret = "", callUuid = "";
    /**
     * Set in onConnected (and refreshed in publishLocalTracks); it stays null until the room
     * connects, which is why every publish and unpublish call checks it first.
     */
    private LocalParticipant localParticipant;
    /**
     * Holds only the first remote participant seen; remoteIdentity is kept beside it so
     * detachParticipantVideo ignores anyone else.
     */
    private RemoteParticipant remoteParticipant;
    private RelativeLayout rootView, outgoingView;
    private TextView usernameTextView, bottomUsernameTextView, screenshotTextView, callingTextView, cameraZoomLabel, remoteMicrophoneStatusView,
            timeTextView;
    private RelativeLayout headerAdditionalView;
    private RelativeLayout primaryView;
    private RelativeLayout blurredAvatarView;
    private CardView outgoingAvatarCardView;
    private ImageView outgoingAvatarFullImageView, outgoingAvatarImageView, noVideoPrimaryAvatarView, noVideoThumbnailAvatarView;
    private RealtimeBlurView outgoingAvatarBlurView;
    private ConstraintLayout thumbnailHolderView;
    private View primaryNoVideoView, cameraZoomHolder;
    private Button endCallButton, disableMicrophoneButton, disableCameraButton, swapCameraButton, swapAspectRatioButton,
            zoomInButton, zoomOutButton, cameraZoomButton, outgoingCancelButton, speakerPhoneButton;
    private SeekBar cameraZoomSeek;
    private RippleBackground outgoingRippleBackground;
    /**
     * Shared duration in milliseconds for the header, name, thumbnail, outgoing view and
     * screenshot fades.
     */
    private int animationDurationMs = 300;
    /**
     * Flipped by toggleControls; when true, a tap on the thumbnail shows the zoom holder instead
     * of restoring hidden controls.
     */
    private boolean controlsVisible = true;
    private SharedPreferences preferences;
    private LocalBroadcastManager answerBroadcastManager, outgoingBroadcastManager;

    /**
     * Timer driving the periodic ping; replaced on each startPing and nulled by stopPing.
     */
    private Timer pollTimer;
    /**
     * finishHandler and finishRunnable implement the ring timeout; the runnable is created once
     * and reused so cancelFinishTimer can remove exactly the pending one.
     */
    private Handler finishHandler;
    private Runnable finishRunnable;
    /**
     * isOutgoing comes from the intent's callType being 1 and hasAnswered from its hasAnswered
     * flag; together they pick the branch in resumeCallFlow.
     */
    private boolean isOutgoing = false, hasAnswered = false;

    /**
     * accessToken and roomName come from intent extras or, for outgoing calls, are decrypted in
     * onCallAccepted; connectRoom does nothing while roomName is null or empty.
     */
    private String accessToken, remoteIdentity, roomName, displayName = "", callUid = "";
    /**
     * ringTimeoutSeconds is overwritten by the server's timeout in onIncomingCall;
     * lastScreenshotId is sent to the status stream so it can resume after the last screenshot it
     * reported.
     */
    private int callId = 0, missedCallNotificationId = 0, ringTimeoutSeconds = VideoCallActivity.defaultRingTimeoutSeconds, lastScreenshotId = 0;
    /**
     * audioCodec, videoCodec, encodingParameters and autoSubscribe are recomputed from preferences
     * in publishLocalTracks and then read by connectRoom, so publishLocalTracks must run before a
     * room connect.
     */
    private AudioCodec audioCodec;
    private VideoCodec videoCodec;
    private EncodingParameters encodingParameters;
    private boolean autoSubscribe;

    // Twilio Variables
    private boolean disconnectRequested;
    private LocalAudioTrack localAudioTrack;
    private LocalVideoTrack localVideoTrack;
    private VideoTextureView primaryVideoView;
    private VideoTextureView thumbnailVideoView;
    private AppCameraCapturer cameraCapturer;
    private Room room;
    /**
     * Volume stream active before initCallServices switched to the voice-call stream;
     * stopAudioSwitch restores it.
     */
    private int savedVolumeStream;
    private AudioSwitch audioSwitch;
    /**
     * Starts as TRUE, so onCreate routes audio to the speakerphone; toggleSpeaker flips it and
     * reselects the device.
     */
    private Boolean speakerOn = Boolean.TRUE;

    /**
     * Thumbnail width in dp when controls are hidden; shown controls widen it by thumbnailScale,
     * so 100 × 1.50 gives 150 dp.
     */
    private int thumbnailBaseWidth = 100;
    private float thumbnailScale = 1.50f;
    /**
     * When true (its initial value), zoom is driven by the single button and thumbnail taps; when
     * false, the label and seek bar are shown and pinch zoom is enabled.
     */
    private boolean useZoomButton = true;
    /**
     * maxZoom is refreshed from the capturer by resetZoom; currentZoom is the value that the zoom
     * button and drag gesture step through.
     */
    private float maxZoom = 1.0f, currentZoom = 1.0f;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    @SuppressLint("SetTextI18n")
    private boolean reconnecting = false, replacingCall = false;
    /**
     * hideControlsHandler schedules the zoom holder fade-out, screenshotHideHandler the indicator
     * fade-out, and zoomHideHandler the deferred camera zoom apply in setZoom.
     */
    private Handler hideControlsHandler, screenshotHideHandler, zoomHideHandler;
    private Runnable screenshotHideRunnable;

    /**
     * The remote-config values below are read once, when the activity instance is constructed;
     * useDefaultDimensions picks between the configured dimensions and the fixed HD_S1080P size.
     */
    private boolean videoEnabled = true, useDefaultDimensions = true,
            useCustomVideoFormat = FirebaseRemoteConfig.getInstance().getBoolean("android_video_call_use_custom_videoformat");
    private long customFrameRate = FirebaseRemoteConfig.getInstance().getLong("android_video_call_frame_rate");
    private String customAspectRatio = FirebaseRemoteConfig.getInstance().getString("android_video_call_aspect_ratio");
    /**
     * When true, turning the camera or microphone off unpublishes and releases the track, and
     * turning it on creates a new one, instead of only enabling or disabling the existing track.
     */
    private boolean useCameraMicIndicator = FirebaseRemoteConfig.getInstance().getBoolean("android_video_call_camera_mic_indicator");

    /**
     * Registered only for outgoing calls by registerOutgoingReceiver; any broadcast it gets ends
     * the ringing call.
     */
    private CallEndReceiver outgoingCallReceiver = new CallEndReceiver();
    /**
     * 0 before the signalling stream opens, 1 once open, -1 after it closes; endCallRequest and
     * endCallAndFinish send a decline only in state 1 with the stream still present.
     */
    public int callStatus = 0;
    /**
     * Same 0/1/-1 scheme for the status stream; onResumeActivity reconnects it when it is -1 and a
     * room exists.
     */
    public int statusChannelState = 0;
    /**
     * Highest MediaStore id processed so far; queries only ask for images with a larger id, so
     * each image is checked once.
     */
    private long lastImageId = 0L;
    /**
     * Two observers, one for the internal and one for the external image collection, both created
     * lazily and reused across resumes.
     */
    private ContentObserver imageObserver, internalImageObserver;

    /**
     * Called from onConnected: starts the answering foreground service and then listens for its
     * local broadcasts, which bring the elapsed-call time and hang-up requests.
     */
    private void registerAnsweringReceiver() {
        startAnsweringService();
        answerBroadcastManager = LocalBroadcastManager.getInstance(VideoCallActivity.this);
        IntentFilter answerIntent = new IntentFilter();
        answerIntent.addAction("bridanor.answeringCallBroadCast");
        answerBroadcastManager.registerReceiver(answerReceiver, answerIntent);
    }

    /**
     * Maps a remote-config dimension name to a Twilio constant; any unknown name, including null,
     * falls back to 1080p, so "VGA_VIDEO_DIMENSIONS" gives VGA while "foo" gives HD_1080P.
     */
    private VideoDimensions toVideoDimensions(String ratioName) {
        Map<String, VideoDimensions> map = new HashMap<>();
        map.put("CIF_VIDEO_DIMENSIONS", VideoDimensions.CIF_VIDEO_DIMENSIONS);
        map.put("HD_1080P_VIDEO_DIMENSIONS", VideoDimensions.HD_1080P_VIDEO_DIMENSIONS);
        map.put("HD_S1080P_VIDEO_DIMENSIONS", VideoDimensions.HD_S1080P_VIDEO_DIMENSIONS);
        map.put("HD_540P_VIDEO_DIMENSIONS", VideoDimensions.HD_540P_VIDEO_DIMENSIONS);
        map.put("VGA_VIDEO_DIMENSIONS", VideoDimensions.VGA_VIDEO_DIMENSIONS);
        map.put("HD_720P_VIDEO_DIMENSIONS", VideoDimensions.HD_720P_VIDEO_DIMENSIONS);
        map.put("HD_960P_VIDEO_DIMENSIONS", VideoDimensions.HD_960P_VIDEO_DIMENSIONS);
        map.put("WVGA_VIDEO_DIMENSIONS", VideoDimensions.WVGA_VIDEO_DIMENSIONS);

        return map.containsKey(ratioName) ? map.get(ratioName) : VideoDimensions.HD_1080P_VIDEO_DIMENSIONS;
    }

    // SCREENSHOT CONTENT OBSERVERS
    private void registerMediaObservers() {
        // Screenshot detection needs read access to images: READ_MEDIA_IMAGES on API 33 and above,
        // READ_EXTERNAL_STORAGE below; without it nothing is registered.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(VideoCallActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else if (ContextCompat.checkSelfPermission(VideoCallActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Unregistering first keeps repeated onResume calls from stacking registrations of the
        // same observer objects.
        unregisterMediaObservers();
        // Seeds lastImageId with the newest existing image, so screenshots taken before the call
        // are never reported.
        queryRecentImages(false);
        if (imageObserver == null) {
            // Any change under the collection triggers a full re-query in update mode; onChange
            // carries no detail about which image changed, so the query decides.
            imageObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    queryRecentImages(true);
                }
            };
        }
        if (internalImageObserver == null) {
            internalImageObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    queryRecentImages(true);
                }
            };
        }
        // Both URIs are watched with descendants included; a registration failure is ignored, and
        // screenshots then simply go unreported.
        try {
            getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalImageObserver);
            getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, imageObserver);
        } catch (Exception ignored) {
        }
    }

    /**
     * 30 fps unless the custom video format flag is set, in which case the remote-config frame
     * rate is cast to int.
     */
    private int getFrameRate() {
        return useCustomVideoFormat ? (int) customFrameRate : 30;
    }

    /**
     * Shows the other party's profile photo full-screen behind the blur view; it reads callInfo,
     * so callers only use it when a parcel with a profile image is present.
     */
    private void showBlurredAvatar() {
        blurredAvatarView.setVisibility(View.VISIBLE);
        outgoingAvatarFullImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(VideoCallActivity.this).load(AccountManager.buildProfileImageUrl(callInfo.getReceiverUid(), callInfo.getProfileImage())).into(outgoingAvatarFullImageView);
        outgoingAvatarBlurView.setVisibility(View.VISIBLE);
    }

    /**
     * With default dimensions the remote-config name is used only when the custom format flag is
     * on, otherwise 1080p; the non-default branch always uses HD_S1080P.
     */
    private VideoDimensions getVideoDimensions() {
        if (useDefaultDimensions) {
            return useCustomVideoFormat
                    ? toVideoDimensions(customAspectRatio)
                    : VideoDimensions.HD_1080P_VIDEO_DIMENSIONS;
        } else {
            return VideoDimensions.HD_S1080P_VIDEO_DIMENSIONS;
        }
    }

    /**
     * Lets the call show over the lock screen and wake the display; below API 27 this is done with
     * window flags, from API 27 on with the activity setters that replaced them.
     */
    private void configureLockScreen() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
    }

    /**
     * Bitrate caps are stored as strings in preferences and default to "0" when unset; a
     * non-numeric value makes parseInt throw out of publishLocalTracks.
     */
    private EncodingParameters createEncodingParameters() {
        int audioMaxBitrate = Integer.parseInt(preferences.getString("sender_max_audio_bitrate", "0"));
        int videoMaxBitrate = Integer.parseInt(preferences.getString("sender_max_video_bitrate", "0"));
        return new EncodingParameters(audioMaxBitrate, videoMaxBitrate);
    }

    /**
     * Listens for the outgoing-call broadcast action; stopOutgoingCall unregisters it again.
     */
    private void registerOutgoingReceiver() {
        outgoingBroadcastManager = LocalBroadcastManager.getInstance(VideoCallActivity.this);
        IntentFilter answerIntent = new IntentFilter();
        answerIntent.addAction("bridanor.outgoingCallBroadCast");
        outgoingBroadcastManager.registerReceiver(outgoingCallReceiver, answerIntent);
    }

    /**
     * Can be called from the status stream's thread, so it re-posts itself to the main thread; it
     * cancels any running fade, fades the indicator fully in and restarts the 2.5 s hide timer.
     */
    private synchronized void showScreenshotIndicator() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            runOnUiThread(this::showScreenshotIndicator);
            return;
        }
        screenshotTextView.clearAnimation();
        screenshotTextView.animate().cancel();
        // Alpha is reset to 0 only when the indicator was hidden, so a second screenshot while it
        // is showing fades on from its current alpha instead of flashing.
        if (screenshotTextView.getVisibility() != View.VISIBLE) {
            screenshotTextView.setVisibility(View.VISIBLE);
            screenshotTextView.setAlpha(0f);
        }
        screenshotTextView.animate()
                .alpha(1f)
                .setDuration(animationDurationMs)
                .setListener(null)
                .start();
        scheduleScreenshotHide();
    }

    /**
     * Returns the receiver's uid when a parcel with a positive uid is present, otherwise 0.
     */
    public int getCallProfileId() {
        return (callInfo != null && callInfo.getReceiverUid() > 0) ? callInfo.getReceiverUid() : 0;
    }

    /**
     * 1.0 without a capturer, which resetZoom and canZoom treat as no zoom range.
     */
    private float getMaxCameraZoom() {
        if (cameraCapturer != null) {
            return cameraCapturer.getMaxZoom();
        } else
            return 1.0f;
    }

    /**
     * Starts the outgoing-call foreground service with the display name from the launching intent
     * and the call parcel; getExtras() is assumed non-null here.
     */
    private void startOutgoingCallService() {
        Intent intent = new Intent(this, OutgoingCallService.class);
        intent.putExtra("name", getIntent().getExtras().getString("displayName"));
        intent.putExtra("callParcel", callInfo);
        ContextCompat.startForegroundService(VideoCallActivity.this, intent);
    }

    /**
     * Rounds to one decimal using Locale.ROOT so the formatted text always uses '.', which
     * parseFloat needs; for example 1.26 becomes "1.3" and then 1.3, and any failure yields 1.0.
     */
    private float roundZoom(float zoom) {
        try {
            DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
            return Float.parseFloat(df.format(zoom));
        } catch (Exception ignored) {

        }
        return 1.0f;
    }
    // ----------------------------------------------------
    // SSE Status Channel
    // ----------------------------------------------------

    private void connectStatusChannel() {
        // Certificate-pinned client with no call timeout and, on the derived client, no read
        // timeout, because the event stream stays open for the length of the call.
        PinnedTrustManager trustManager = new PinnedTrustManager();

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(ApiClient.socketFactory(trustManager), trustManager)
                .callTimeout(0, TimeUnit.SECONDS)
                .build();

        EventSource.Factory factory = EventSources.createFactory(httpClient.newBuilder().readTimeout(0, TimeUnit.SECONDS).build());

        // The form carries the shared default API parameters plus the last reported screenshot id
        // and the call id.
        Map<String, Object> params = ApiClient.getDefaultParams(null);

        MultipartBody.Builder fb = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("lastScreenShotId", lastScreenshotId + "")
                .addFormDataPart("callId", callId + "");

        for (String key : params.keySet()) fb.addFormDataPart(key, params.get(key).toString());
        MultipartBody form = fb.build();

        Request request = new Request.Builder()
                .url(ApiClient.resolveUrl("https://voip.example/call/status")).post(form).build();

        // The listener only records state: 1 on open, -1 on failure or close; reconnecting is left
        // to onResumeActivity.
        statusChannel = factory.newEventSource(request, new EventSourceListener() {
            @Override
            public void onOpen(EventSource eventSource, Response response) {
                statusChannelState = 1;
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                statusChannelState = -1;
            }

            @Override
            public void onEvent(EventSource eventSource, String s, String s1, String data) {
                // Only events whose type is "message" are parsed; a payload whose "result" is
                // false is ignored, and parse errors are swallowed.
                if (s1.equalsIgnoreCase("message")) {
                    try {
                        JSONObject json = new JSONObject(data);

                        if (json.has("result") && !ApiClient.toBoolean(json.get("result"))) return;

                        String command = "";
                        if (json.has("command")) command = json.getString("command");

                        switch (command) {
                            // A remote screenshot shows the indicator and advances
                            // lastScreenshotId, so a reconnected stream starts after that
                            // screenshot.
                            case "screenshot":
                                showScreenshotIndicator();
                                // update last-id if provided
                                if (json.has("last-id")) lastScreenshotId = json.getInt("last-id");
                                break;
                            // The remote side has left, so the call is ended locally through the
                            // same path as the end button.
                            case "user-disconnected":
                                onCallEnded();
                                break;
                        }

                    } catch (Exception ignore) {

                    }
                }
            }

            @Override
            public void onClosed(EventSource eventSource) {
                statusChannelState = -1;
            }
        });
    }

    /**
     * Looks up the codec name in preferences; "VP8" also reads the vp8_simulcast flag, and any
     * unknown name falls back to VP8 built with its no-argument constructor.
     */
    private VideoCodec createVideoCodec(String pref, String defaultVideoCodecName) {
        String videoCodecName = preferences.getString(pref, defaultVideoCodecName);

        switch (videoCodecName) {
            case "VP8":
                boolean vp8ScreencastSimulcast = preferences.getBoolean("vp8_simulcast", false);
                return new Vp8Codec(vp8ScreencastSimulcast);
            case "VP9":
                return new Vp9Codec();
            case "H264":
                return new H264Codec();
            default:
                return new Vp8Codec();
        }
    }

    /**
     * Both video views start in ASPECT_FIT, and the seek bar has max 0 until resetZoom sets the
     * real range from the camera.
     */
    private void bindViews() {
        rootView = findViewById(R.id.videoCallRootView);
        outgoingView = findViewById(R.id.videoCallOutgoingView);

        usernameTextView = findViewById(R.id.videoCallUsernameTextView);
        bottomUsernameTextView = findViewById(R.id.videoCallBottomUsernameTextView);
        headerAdditionalView = findViewById(R.id.videoCallHeaderAdditionalView);

        callingTextView = findViewById(R.id.videoCallCallingTextView);
        outgoingCancelButton = findViewById(R.id.videoCallOutgoingCancelButton);

        primaryVideoView = findViewById(R.id.videoCallPrimaryVideoView);
        thumbnailVideoView = findViewById(R.id.videoCallThumbnailVideoView);
        thumbnailVideoView.setVideoScaleType(VideoScaleType.ASPECT_FIT);
        primaryVideoView.setVideoScaleType(VideoScaleType.ASPECT_FIT);

        screenshotTextView = findViewById(R.id.videoCallScreenshotTextView);

        endCallButton = findViewById(R.id.videoCallEndCallButton);
        swapCameraButton = findViewById(R.id.videoCallSwapCameraButton);
        disableMicrophoneButton = findViewById(R.id.videoCallDisableMicrophoneButton);
        disableCameraButton = findViewById(R.id.videoCallDisableCameraButton);
        swapAspectRatioButton = findViewById(R.id.videoCallSwapAspectRatioButton);
        zoomInButton = findViewById(R.id.videoCallZoomInButton);
        zoomOutButton = findViewById(R.id.videoCallZoomOutButton);
        cameraZoomButton = findViewById(R.id.videoCallCameraZoomButton);

        remoteMicrophoneStatusView = findViewById(R.id.videoCallRemoteMicrophoneStatusTextView);
        remoteMicrophoneStatusView.setTypeface(BridaNor.getIconFont());
        timeTextView = findViewById(R.id.videoCallTimeTextView);

        thumbnailHolderView = findViewById(R.id.videoCallThumbnailHolderView);

        primaryView = findViewById(R.id.videoCallPrimaryView);

        primaryNoVideoView = findViewById(R.id.videoCallPrimaryNoVideoView);

        blurredAvatarView = findViewById(R.id.videoCallBlurredAvatar);
        outgoingAvatarBlurView = findViewById(R.id.videoCallOutgoingAvatarFullBlurView);
        outgoingAvatarFullImageView = findViewById(R.id.videoCallOutgoingAvatarFullImageView);
        outgoingAvatarCardView = findViewById(R.id.videoCallOutgoingAvatarCardView);
        outgoingAvatarImageView = findViewById(R.id.videoCallOutgoingAvatarImageView);
        noVideoPrimaryAvatarView = findViewById(R.id.videoCallNoVideoPrimaryAvatarImageView);
        noVideoThumbnailAvatarView = findViewById(R.id.videoCallNoVideoThumbnailAvatarImageView);
        outgoingRippleBackground = findViewById(R.id.videoCallOutgoingRippleBackground);

        speakerPhoneButton = findViewById(R.id.videoCallSpeakerPhoneButton);

        // CAMERA ZOOM CONTROLS
        cameraZoomHolder = findViewById(R.id.videoCallCameraZoomHolder);
        cameraZoomLabel = findViewById(R.id.videoCallCameraZoomLabel);
        cameraZoomSeek = findViewById(R.id.videoCallCameraZoomSeek);
        cameraZoomSeek.setProgress(0);
        cameraZoomSeek.setMax(0);

        updateZoomControls();
    }

    /**
     * Runs on the signalling thread; missing or unreadable fields become empty strings before
     * decryption.
     */
    private void onCallAccepted(JSONObject json) {
        String token = "", room = "";
        if (json.has("token")) try {
            token = json.getString("token");
        } catch (Exception ignore) {
            token = "";
        }
        if (json.has("room")) try {
            room = json.getString("room");
        } catch (Exception ignore) {
        }
        // The room field is RSA-decrypted with the local private key, and that decrypted room
        // string is then used as the key argument when decrypting the token.
        room = CryptoUtils.decryptRsaBase64(room, CryptoUtils.loadPrivateKey(), false);
        String finalToken = CryptoUtils.decryptString(token, room), finalRoom = room;
        JSONObject otherClient = new JSONObject();
        if (json.has("client")) try {
            otherClient = json.getJSONObject("client");
        } catch (Exception ignore) {
        }
        this.accessToken = finalToken;
        this.roomName = finalRoom;

        // View changes must happen on the main thread, so the switch to the in-call view and the
        // room connect are posted there.
        VideoCallActivity.this.runOnUiThread(this::onRemoteAnswered);
    }

    /**
     * Seek progress is zoom in hundredths above 1×: progress 0 is 1.0× and 50 is 1.5×, with the
     * max set by resetZoom to (maxZoom − 1) × 100.
     */
    private void setupZoomSeekBar() {
        cameraZoomSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                cancelHideControls();
                float zoom = (100f + progress) / 100f;
                setZoom(zoom);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                cancelHideControls();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                scheduleHideControls();
            }
        });
    }

    /**
     * A cancel from the server ends the activity through the same cleanup path as a timeout or
     * denial.
     */
    private void onCallCancelled() {
        endActivity();
    }

    // tap listener on cameraZoomButton for press-and-hold to change zoom
    private int dragAccumulator = 0;
    float lastTouchY = 0.0f;

    /**
     * Dragging on the zoom button steps zoom by 0.1 for every 10 px accumulated: up raises it,
     * down lowers it. For example a move from y=200 to y=188 gives delta −12, so the zoom goes
     * from 1.0 to 1.1 and the sum resets. Returning false leaves the click to the button's own
     * listener.
     */
    private void setupZoomTouch() {
        cameraZoomButton.setOnTouchListener((v, event) -> {
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            final float y = event.getY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = y;
                    cancelHideControls();
                    break;

                case MotionEvent.ACTION_MOVE:
                    // find the delta and add it to the drag accumulator
                    int delta = (int) (y - lastTouchY);
                    dragAccumulator += delta;

                    cancelHideControls();
                    // roundZoom keeps float drift from repeated ±0.1 steps, such as 1.0000001,
                    // from allowing a step below 1× or past maxZoom.
                    if (dragAccumulator >= 10 && roundZoom(currentZoom) > 1)//going down
                    {
                        cancelHideControls();
                        currentZoom-=0.1f;
                        setZoom(currentZoom);

                        // reset the accumulator
                        dragAccumulator = 0;
                    }
                    else if (dragAccumulator <= -10 && roundZoom(currentZoom) < maxZoom)//going up
                    {
                        cancelHideControls();
                        currentZoom+=0.1f;
                        setZoom(currentZoom);

                        // reset the accumulator
                        dragAccumulator = 0;
                    }

                    lastTouchY = y;

                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    scheduleHideControls();
                    break;
            }

            return false;
        });
    }

    /**
     * Runs on the signalling thread; only the toast is posted to the main thread before the
     * activity is ended.
     */
    private void onCallDenied(JSONObject json) {
        runOnUiThread(() -> {
            String displayMessage = "Call was rejected.";
            Toast.makeText(getApplicationContext(), displayMessage, Toast.LENGTH_SHORT).show();
        });
        endActivity();
    }

    /**
     * In button mode the label and seek bar are hidden, and a thumbnail tap either shows the zoom
     * holder, when controls are visible, or brings the controls back.
     */
    private void updateZoomControls() {
        if (useZoomButton) {
            cameraZoomLabel.setVisibility(View.GONE);
            cameraZoomSeek.setVisibility(View.GONE);
            cameraZoomButton.setVisibility(View.VISIBLE);

            thumbnailHolderView.setClickable(true);
            thumbnailHolderView.setOnClickListener(v -> {
                if(controlsVisible) {
                    showCameraZoomControls();
                    scheduleHideControls();
                }
                else
                    toggleControls();
            });

        } else {
            cameraZoomLabel.setVisibility(View.VISIBLE);
            cameraZoomSeek.setVisibility(View.VISIBLE);
            cameraZoomButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the server's "call" command during outgoing signalling: it records the server's call
     * id, uuid and ring timeout, restarts the timeout with that value (0 becomes 45 s in
     * scheduleTimeout) and starts the 2 s ping.
     */
    private void onIncomingCall(JSONObject json) {
        startOutgoingCallService();
        int callId = 0, timeoutSeconds = 0;
        String uuid = "";
        if (json.has("callId")) try {
            callId = json.getInt("callId");
        } catch (Exception ignore) {
        }
        if (json.has("timeout")) try {
            timeoutSeconds = json.getInt("timeout");
        } catch (Exception ignore) {
        }
        if (json.has("uuid")) try {
            uuid = json.getString("uuid");
        } catch (Exception ignore) {
        }
        VideoCallActivity.this.callId = callId;
        VideoCallActivity.this.callUuid = uuid;
        VideoCallActivity.this.ringTimeoutSeconds = timeoutSeconds;
        scheduleTimeout(timeoutSeconds);
        startPing();
    }

    /**
     * Shows the avatar placeholder instead of remote video, hides the aspect-ratio button that
     * only applies to video, and hides the overlay's video if an overlay exists.
     */
    private void showNoRemoteVideo() {
        primaryVideoView.setVisibility(View.INVISIBLE);
        primaryNoVideoView.setVisibility(View.VISIBLE);
        swapAspectRatioButton.setVisibility(View.GONE);

        if (BridaNor.overlayView != null) BridaNor.overlayView.setOverlayVisible(false);
    }

    /**
     * Also renders the remote track in the floating overlay's video view when an overlay with that
     * view exists.
     */
    private void attachSinkToOverlay(VideoTrack track) {
        RelativeLayout overlay = BridaNor.overlayView;
        if (overlay != null) {
            VideoView overlayRenderer = overlay.findViewById(R.id.inCallVideoView);
            if (overlayRenderer != null) track.addSink(overlayRenderer);
        }
    }

    /**
     * Outgoing calls start signalling, incoming ones not yet answered join the room directly, and
     * already answered ones only broadcast acceptance.
     */
    private void resumeCallFlow() {
        if (isOutgoing) startOutgoingCall();
        else if (!hasAnswered) connectToRoom();
        else openCallDetails();
    }

    private void showRemoteVideo() {
        primaryVideoView.setVisibility(View.VISIBLE);
        primaryNoVideoView.setVisibility(View.INVISIBLE);
        swapAspectRatioButton.setVisibility(View.VISIBLE);

        if (BridaNor.overlayView != null) BridaNor.overlayView.setOverlayVisible(true);
    }

    /**
     * Makes the overlay transparent rather than removing it; removal happens in onDestroy.
     */
    private void hideOverlay() {
        if (BridaNor.overlayView != null) BridaNor.overlayView.setAlpha(0f);
    }

    /**
     * Republishes a camera track that unpublishCameraTrack released, restores its enabled state
     * and clears the paused flag.
     */
    private void resumeCameraIfNeeded() {
        if (cameraCapturer != null && cameraCapturer.cameraPaused) {
            publishLocalTracks();
            applyVideoEnabled();
            cameraCapturer.cameraPaused = false;
        }
    }

    /**
     * The handler is created lazily on the calling thread's looper; pending hides are cancelled
     * first, so only the latest request fires.
     */
    public void scheduleHideControls() {
        if (hideControlsHandler == null) {
            hideControlsHandler = new Handler();
        }
        cancelHideControls();
        hideControlsHandler.postDelayed(this::hideCameraZoomDelayed, statusPollIntervalMs);
    }

    /**
     * Recomputes the zoom range for the current camera, for example max 4.0 gives a seek max of
     * 300, and resets the seek bar and label to 1.0.
     */
    private void resetZoom() {
        float max = maxZoom = getMaxCameraZoom();
        cameraZoomSeek.setProgress(0);
        cameraZoomSeek.setMax((int) ((max - 1.0f) * 100));
        showZoomLabel(1.0f);
    }

    /**
     * Moves from the ringing view to the in-call view; cleanupCall also closes both streams and
     * stops the outgoing service.
     */
    private void hideOutgoingView() {
        endCallButton.setVisibility(View.VISIBLE);
        // isOutgoing must be cleared before updateCallerInfo, which returns early for outgoing
        // calls.
        isOutgoing = false;
        outgoingCancelButton.setEnabled(false);

        cleanupCall();
        updateCallerInfo();
        callingTextView.setVisibility(View.GONE);
        callingTextView.requestLayout();

        thumbnailHolderView.requestLayout();
        primaryView.setVisibility(View.VISIBLE);

        // The outgoing view fades out and becomes GONE only when the fade ends; a cancelled fade
        // leaves it visible at a partial alpha.
        outgoingView.animate().setDuration(animationDurationMs).alpha(0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                outgoingView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Restarts the ring timeout; 0 seconds means the 45 s default, otherwise the delay is seconds
     * × 1000, so 120 gives 120000 ms. When it fires, the outgoing call is stopped and the activity
     * finished.
     */
    private void scheduleTimeout(int seconds) {
        cancelFinishTimer();
        if (finishHandler == null) finishHandler = new Handler(Looper.getMainLooper());
        if (finishRunnable == null) finishRunnable = () -> {
            stopOutgoingCall();
            finish();
        };
        long delay = seconds == 0 ? 45000L : seconds * 1000;
        finishHandler.postDelayed(finishRunnable, delay);
    }

    /**
     * Fades the header extras with the controls; alpha only, so the view keeps its layout space.
     */
    private void animateHeader(boolean showUp) {
        headerAdditionalView.animate().alpha(showUp ? 1f : 0f).setDuration(animationDurationMs).start();
    }

    /**
     * The ripple is always started; the background is recolored only when tint is set, and a bad
     * color string throws from parseColor for the caller to catch.
     */
    private void tintRipple(boolean tint, String color) {
        if (outgoingRippleBackground != null) {
            outgoingRippleBackground.startRippleAnimation();
            if (tint) outgoingRippleBackground.setBackgroundColor(Color.parseColor(color));
        }
    }

    /**
     * Fades the bottom name in step with the header.
     */
    private void animateBottomName(boolean showUp) {
        bottomUsernameTextView.animate().alpha(showUp ? 1f : 0f).setDuration(animationDurationMs).start();
    }

    /**
     * Fades the indicator out, then sets it INVISIBLE and restores alpha 1;
     * showScreenshotIndicator relies on that INVISIBLE state to know it must fade in from 0.
     */
    private synchronized void hideScreenshotIndicator() {
        cancelScreenshotHide();
        screenshotTextView.clearAnimation();
        screenshotTextView.animate().cancel();
        screenshotTextView.animate()
                .alpha(0f)
                .setDuration(animationDurationMs)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        screenshotTextView.setVisibility(View.INVISIBLE);
                        screenshotTextView.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                })
                .start();
    }

    /**
     * Runs on a Timer thread: the first ping goes out immediately, then one every 2000 ms;
     * sendPing does nothing while callId is still 0.
     */
    private void startPing() {
        stopPing();

        TimerTask pingTask = new TimerTask() {

            @Override
            public void run() {
                sendPing();
            }
        };

        pollTimer = new Timer();
        pollTimer.scheduleAtFixedRate(pingTask, 0, 2000L);
    }

    /**
     * Animates the thumbnail width from its current value to 150 dp when expanding or 100 dp when
     * collapsing, and fades the zoom button in or out with it.
     */
    private void animateThumbnail(boolean expand) {
        thumbnailVideoView.setWillNotDraw(false);

        ValueAnimator xAnimator = ValueAnimator.ofInt(thumbnailVideoView.getWidth(), (int) BridaNor.dpToPx(thumbnailBaseWidth * (expand ? thumbnailScale : 1.0f)));
        xAnimator.setDuration(animationDurationMs);
        xAnimator.setInterpolator(new DecelerateInterpolator());
        xAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int newX = (Integer) animation.getAnimatedValue();
                thumbnailVideoView.getLayoutParams().width = newX;
                thumbnailVideoView.postInvalidate();
                thumbnailVideoView.requestLayout();
            }
        });
        xAnimator.start();
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(cameraZoomButton, View.ALPHA, expand ? 0.0f : 1.0f, expand ? 1.0f : 0.0f);
        objectAnimator.setDuration(animationDurationMs);
        objectAnimator.start();
        // In button mode, showing controls also shows the zoom holder with an auto-hide, while
        // hiding controls removes it at once.
        if (useZoomButton) {
            if(controlsVisible) {
                showCameraZoomControls();
                scheduleHideControls();
            }
            else
                hideCameraZoomHolder(false);
        }
    }

    /**
     * Restarts the 2.5 s countdown; the runnable is created once so cancelScreenshotHide can
     * remove it.
     */
    private synchronized void scheduleScreenshotHide() {
        cancelScreenshotHide();

        if (screenshotHideHandler == null) screenshotHideHandler = new Handler(Looper.getMainLooper());
        if (screenshotHideRunnable == null) screenshotHideRunnable = this::hideScreenshotIndicator;
        screenshotHideHandler.postDelayed(screenshotHideRunnable, 2500);
    }

    /**
     * Registers the end receiver first and arms the 120 s timeout before opening signalling, so an
     * early end broadcast or a silent server still ends the call.
     */
    private void startOutgoingCall() {
        registerOutgoingReceiver();

        scheduleTimeout(defaultRingTimeoutSeconds);

        startCallSignaling();
    }

    /**
     * Fading variant used as the target of scheduleHideControls.
     */
    private void hideCameraZoomDelayed() {
        hideCameraZoomHolder(true);
    }

    /**
     * Does nothing when the camera cannot zoom; fades the holder in over 250 ms only if it is not
     * already visible.
     */
    private void showCameraZoomControls() {
        if (!canZoom()) return;
        cancelHideControls();
        if (cameraZoomHolder.getVisibility() != View.VISIBLE) {
            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(250);
            cameraZoomHolder.clearAnimation();
            cameraZoomHolder.setVisibility(View.VISIBLE);
            cameraZoomHolder.startAnimation(fadeIn);
        }
    }

    /**
     * With delayed false the holder disappears at once; with true it fades for 250 ms and then
     * becomes GONE. Nothing happens if it is not visible.
     */
    private void hideCameraZoomHolder(boolean delayed) {
        if (cameraZoomHolder.getVisibility() == View.VISIBLE) {
            cameraZoomHolder.clearAnimation();
            if (!delayed) {
                cameraZoomHolder.setVisibility(View.GONE);
                return;
            }
            Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(250);
            cameraZoomHolder.startAnimation(fadeOut);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    cameraZoomHolder.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Keeps the track state and the thumbnail visibility in line with videoEnabled.
     */
    private void applyVideoEnabled() {
        if (localVideoTrack != null) localVideoTrack.enable(videoEnabled);
        if (thumbnailVideoView != null) thumbnailVideoView.setVisibility(videoEnabled ? View.VISIBLE : View.INVISIBLE);
    }


    /**
     * In indicator mode a null track means the camera was released, so it is rebuilt through
     * restoreVideo; otherwise the current state is flipped. In both modes the button tint,
     * thumbnail visibility and swap-camera availability follow the new state.
     */
    private void toggleCamera() {
        if (useCameraMicIndicator) {
            if (localVideoTrack != null) {
                boolean newState = !localVideoTrack.isEnabled();
                videoEnabled = newState;
                setCameraEnabled(videoEnabled);
            } else {
                videoEnabled = true;
                restoreVideo();
            }
            int tintColor = videoEnabled ? R.color.call_active_buttons : R.color.call_inactive_buttons;
            ColorStateList colorStateList = ContextCompat.getColorStateList(VideoCallActivity.this, tintColor);
            disableCameraButton.setBackgroundTintList(colorStateList);
            thumbnailVideoView.animate().cancel();
            thumbnailVideoView.setVisibility(videoEnabled ? View.VISIBLE : View.INVISIBLE);
            // Swapping is offered only with more than one camera and video on; this reads
            // cameraCapturer, which is non-null after initLocalMedia.
            swapCameraButton.setEnabled(cameraCapturer.getCameras().size() > 1 && videoEnabled);
            return;
        }

        // Outside indicator mode nothing happens without a track, since there is no track to
        // enable.
        if (localVideoTrack != null) {
            videoEnabled = !localVideoTrack.isEnabled();
            setCameraEnabled(videoEnabled);
            int tintColor = videoEnabled ? R.color.call_active_buttons : R.color.call_inactive_buttons;

            ColorStateList colorStateList = ContextCompat.getColorStateList(VideoCallActivity.this, tintColor);
            disableCameraButton.setBackgroundTintList(colorStateList);
            thumbnailVideoView.animate().cancel();

            thumbnailVideoView.setVisibility(videoEnabled ? View.VISIBLE : View.INVISIBLE);
            swapCameraButton.setEnabled(cameraCapturer.getCameras().size() > 1 && videoEnabled);
        }
    }

    //VIDEO STARTED
    private synchronized void publishLocalTracks() {
        audioCodec = createAudioCodec("audio_codec", "opus");
        videoCodec = createVideoCodec("video_codec", "VP8");
        autoSubscribe = getBooleanPref("enable_automatic_subscription", true);
        EncodingParameters newParams = createEncodingParameters();

        if (localVideoTrack == null && hasCallPermissions()) {
            localVideoTrack = createCameraTrack();
            localVideoTrack.addSink(thumbnailVideoView);

            if (room != null) localParticipant = room.getLocalParticipant();
            if (localParticipant != null) {
                localParticipant.publishTrack(localVideoTrack);
                // Encoding parameters are pushed to the participant only when they differ from the
                // last stored values; the stored value is updated in every case.
                boolean susbcriberUpdated = !newParams.equals(encodingParameters);
                if (susbcriberUpdated) localParticipant.setEncodingParameters(newParams);
            }
        }
        encodingParameters = newParams;
    }

    /**
     * Stops the answering service, drops its receiver and clears the reconnecting flag; it runs
     * from finishCall and again from onDestroy.
     */
    private void releaseAudioRouting() {
        stopService(new Intent(VideoCallActivity.this, AnsweringCallService.class));
        if (answerBroadcastManager != null) answerBroadcastManager.unregisterReceiver(answerReceiver);
        reconnecting = false;
    }

    /**
     * A present but disabled track blocks zoom; otherwise zoom needs a capturer whose max zoom is
     * above 1×.
     */
    private boolean canZoom() {
        if (localVideoTrack != null && !localVideoTrack.isEnabled()) return false;
        return cameraCapturer != null && cameraCapturer.getMaxZoom() > 1.0f;
    }

    /**
     * Wires all buttons and touch handling; onConnectFailure calls it again, which replaces the
     * listeners and recreates the detectors.
     */
    private void setupClickListeners() {
        // The cancel button declines while signalling is open, otherwise it ends the activity.
        Button.OnClickListener callListener = v -> {
            hideOverlay();
            endCallAndFinish();
        };
        outgoingCancelButton.setOnClickListener(callListener);
        swapCameraButton.setOnClickListener(v -> swapCamera());

        disableCameraButton.setOnClickListener(v -> toggleCamera());

        // The end button disconnects and finishes; the server is told in onDestroy via
        // endCallRequest.
        endCallButton.setOnClickListener(v -> {
            hideOverlay();
            onCallEnded();
        });

        disableMicrophoneButton.setOnClickListener(v -> toggleMicrophone());

        // Switches the remote view between ASPECT_FIT and ASPECT_BALANCED and changes the button's
        // icon-font glyph to match.
        swapAspectRatioButton.setOnClickListener(view -> {
            if (primaryVideoView.getVideoScaleType() == VideoScaleType.ASPECT_FIT) {
                primaryVideoView.setVideoScaleType(VideoScaleType.ASPECT_BALANCED);
                swapAspectRatioButton.setText("\uF462");
            } else {
                primaryVideoView.setVideoScaleType(VideoScaleType.ASPECT_FIT);
                swapAspectRatioButton.setText("\uF461");
            }
        });
        zoomOutButton.setOnClickListener(v -> zoomOut());
        zoomInButton.setOnClickListener(v -> zoomIn());

        // Tap toggle: any zoom below 2 goes to 2, exactly 2 goes back to 1, and anything above 2
        // drops to 2; for example 1.3 → 2.0 → 1.0.
        cameraZoomButton.setOnClickListener(v -> {
            if (!canZoom()) return;
            if (currentZoom == 1.0f || currentZoom < 2.0f) {
                currentZoom = 2.0f;
            } else if (currentZoom == 2.0f) {
                currentZoom = 1.0f;
            } else if (currentZoom >= 2.0f) {
                currentZoom = 2.0f;
            } else {
                currentZoom = 1.0f;
            }
            cancelHideControls();
            setZoom(currentZoom);
            scheduleHideControls();
        });

        setupZoomSeekBar();

        // After binding views, create detectors
        scaleDetector = new ScaleGestureDetector(VideoCallActivity.this, new PinchZoomListener());
        gestureDetector = new GestureDetector(VideoCallActivity.this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                toggleControls();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        // Taps on the video toggle the controls, pinches zoom the camera
        primaryView.setOnTouchListener((v, event) -> {
            boolean handled = scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress()) {
                return gestureDetector.onTouchEvent(event);
            }
            return handled;
        });

        rootView.setOnTouchListener((v, event) -> {
            boolean handled = scaleDetector.onTouchEvent(event);
            if (!scaleDetector.isInProgress()) {
                return gestureDetector.onTouchEvent(event);
            }
            return handled;
        });

        speakerPhoneButton.setOnClickListener(v -> toggleSpeaker());
    }

    /**
     * Each unregister has its own try, so a failure with one observer still lets the other be
     * removed.
     */
    private void unregisterMediaObservers() {
        try {
            if (imageObserver != null) getContentResolver().unregisterContentObserver(imageObserver);
        } catch (Exception ignored) {

        }
        try {
            if (internalImageObserver != null) getContentResolver().unregisterContentObserver(internalImageObserver);
        } catch (Exception ignored) {

        }
    }

    /**
     * Removes only the pending hide runnable; the handler is created on first use, so there is
     * nothing to cancel before that.
     */
    private synchronized void cancelScreenshotHide() {
        if (screenshotHideHandler != null) screenshotHideHandler.removeCallbacks(screenshotHideRunnable);
    }

    /**
     * Opens the outgoing signalling stream with a fresh callSecret and the receiver's callUid plus
     * the default API parameters; the client settings match connectStatusChannel.
     */
    private void startCallSignaling() {
        callSecret = CryptoUtils.randomString(32);

        PinnedTrustManager trustManager = new PinnedTrustManager();

        OkHttpClient httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(ApiClient.socketFactory(trustManager), trustManager)
                .callTimeout(0, TimeUnit.SECONDS)
                .build();

        EventSource.Factory factory = EventSources.createFactory(httpClient.newBuilder().readTimeout(0, TimeUnit.SECONDS).build());

        Map<String, Object> params = ApiClient.getDefaultParams(null);
        MultipartBody.Builder fb = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("callSecret", callSecret)
                .addFormDataPart("callUid", callUid);
        for (String key : params.keySet()) fb.addFormDataPart(key, params.get(key).toString());
        MultipartBody form = fb.build();

        Request request = new Request.Builder()
                .url(ApiClient.resolveUrl("https://voip.example/call/call")).post(form).build();

        callChannel = factory.newEventSource(request, new EventSourceListener() {
            @Override
            public void onOpen(EventSource eventSource, Response response) {
                callStatus = 1;
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                // A failure before the stream ever opened ends the activity; after it opened, a
                // failure leaves callStatus unchanged.
                if (callStatus == 0) endActivity();
            }

            @Override
            public void onEvent(EventSource eventSource, String s, String s1, String data) {
                if (s1.equalsIgnoreCase("message")) {
                    try {
                        JSONObject json = new JSONObject(data);
                        // A false "result" from the server ends the call at once.
                        if (json.has("result") && !ApiClient.toBoolean(json.get("result"))) {
                            endActivity();
                            return;
                        }

                        String command = "";

                        if (json.has("command")) command = json.getString("command");
                        switch (command) {
                            // Server-driven "ping" sends one immediately, alongside the timer's
                            // pings.
                            case "ping":
                                sendPing();
                                break;
                            case "call":
                                onIncomingCall(json);
                                break;
                            case "cancel":
                            case "cancelled":
                                onCallCancelled();
                                break;
                            case "accept":
                            case "accepted":
                                onCallAccepted(json);
                                break;
                            case "deny":
                            case "denied":
                                onCallDenied(json);
                                break;
                            // Acceptance on another device and unknown commands are ignored.
                            case "accepted-otherdevice":
                            default:
                                break;
                        }

                    } catch (Exception ignore) {
                    }
                }
            }

            @Override
            public void onClosed(EventSource eventSource) {
                // Marks the stream as closed so later cancels send finish instead of decline, and
                // stops pinging.
                callStatus = -1;
                stopPing();
            }
        });
    }

    /**
     * Stops the outgoing service and its receiver and closes both static streams, including the
     * status stream.
     */
    private void stopOutgoingCall() {
        stopService(new Intent(VideoCallActivity.this, OutgoingCallService.class));
        if (outgoingBroadcastManager != null) outgoingBroadcastManager.unregisterReceiver(outgoingCallReceiver);
        closeCallChannels();
    }

    /**
     * Clears every message on the hide handler, which only ever holds the zoom hide.
     */
    private void cancelHideControls() {
        if (hideControlsHandler != null) {
            hideControlsHandler.removeCallbacksAndMessages(null);
        }
    }

    private void stopPing() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * finishRunnable can still be null here; removeCallbacks then matches nothing.
     */
    private void cancelFinishTimer() {
        if (finishHandler != null) {
            finishHandler.removeCallbacks(finishRunnable);
        }
    }

    /**
     * Posted to the main thread because cleanupCall can be reached from the signalling thread
     * through endActivity.
     */
    private void stopRippleAnimation() {
        if (outgoingRippleBackground != null) {
            VideoCallActivity.this.runOnUiThread(() -> outgoingRippleBackground.stopRippleAnimation());
        }
    }

    /**
     * Kotlin callback for AudioSwitch.start after a permission grant; it must return
     * Unit.INSTANCE.
     */
    private Unit onAudioDeviceSelectedAfterPermission(List<? extends AudioDevice> devices, AudioDevice selected) {
        handleDeviceSelection(selected);
        return Unit.INSTANCE;
    }

    /**
     * Swapping is attempted only with a capturer and more than one camera.
     */
    private void swapCamera() {
        if (cameraCapturer != null && cameraCapturer.getCameras().size() > 1) switchCamera();
    }

    /**
     * zoomHideHandler only carries the deferred zoom apply from setZoom, so this drops a pending
     * camera zoom change.
     */
    private void cancelZoomHide() {
        if (zoomHideHandler != null) {
            zoomHideHandler.removeCallbacksAndMessages(null);
        }
    }

    private Unit onAudioDeviceSelected(List<? extends AudioDevice> devices, AudioDevice selected) {
        handleDeviceSelection(selected);
        return Unit.INSTANCE;
    }

    /**
     * The direction read before switchCamera decides mirroring: mirroring is turned on only when
     * that direction was BACK_CAMERA. The zoom range is then recomputed for the new camera and the
     * holder is hidden.
     */
    private void switchCamera() {
        cancelZoomHide();
        if (cameraCapturer != null) {
            AppCameraCapturer.CameraDirection direction = cameraCapturer.getDirection();
            cameraCapturer.switchCamera();
            thumbnailVideoView.setMirror(direction == AppCameraCapturer.CameraDirection.BACK_CAMERA);
            resetZoom();
            hideCameraZoomHolder(false);
        }
    }

    /**
     * True when the file name or its parent folder starts with "screenshot", ignoring case; for
     * ".../Pictures/Screenshots/img.png" the parent "Screenshots" matches. A null path or one with
     * fewer than two segments gives false.
     */
    private boolean isScreenshotPath(String path) {
        try {
            String[] parts = path.split("/");
            if (parts.length >= 2) {
                String last1 = parts[parts.length - 1];
                if (last1.toLowerCase().startsWith("screenshot")) return true;
                String last2 = parts[parts.length - 2];
                if (last2.toLowerCase().startsWith("screenshot")) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * With a track the state is flipped and tinted; with no track in indicator mode a new enabled
     * track is created and the button shows active. With no track outside indicator mode nothing
     * changes.
     */
    private void toggleMicrophone() {
        int tintColor = R.color.call_active_buttons;
        if (localAudioTrack != null) {
            boolean newState = !localAudioTrack.isEnabled();
            setMicrophoneEnabled(newState);
            tintColor = newState ? R.color.call_active_buttons : R.color.call_inactive_buttons;
            ColorStateList colorStateList = ContextCompat.getColorStateList(VideoCallActivity.this, tintColor);
            disableMicrophoneButton.setBackgroundTintList(colorStateList);

        } else if (useCameraMicIndicator) {
            ColorStateList colorStateList = ContextCompat.getColorStateList(VideoCallActivity.this, tintColor);
            disableMicrophoneButton.setBackgroundTintList(colorStateList);
            disableMicrophoneButton.setEnabled(true);
            enableMicrophone();
        }
    }

    /**
     * Any exception while switching views or connecting is swallowed, which leaves the UI in
     * whatever state it had reached.
     */
    private void onRemoteAnswered() {
        try {
            hideOutgoingView();
            connectToRoom();
        } catch (Exception ignore) {
        }
    }

    // Looks for new images; with isUpdate a new screenshot is reported to the server
    private void queryRecentImages(boolean isUpdate) {
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(VideoCallActivity.this, "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        } else if (ContextCompat.checkSelfPermission(VideoCallActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.ORIENTATION};

            String selection;

            // The selection uses lastImageId, so each query only returns images added since the
            // last one processed.
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " AND " + MediaStore.Files.FileColumns._ID + ">" + lastImageId;

            Cursor cursor;
            // From API 26 the limit and sort are passed as query arguments; older versions append
            // LIMIT to the sort order string.
            if (Build.VERSION.SDK_INT >= 26) {
                Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, isUpdate ? 100 : 1);
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, queryArgs, null);
            } else {
                String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC" + " LIMIT " + (isUpdate ? "100" : "1");
                cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), projection, selection, null, sortOrder);
            }

            if (cursor != null) try {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    @SuppressLint("Range") long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
                    @SuppressLint("Range") String data = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    // lastImageId advances for each row visited; for example with lastImageId 500
                    // and new rows 503 (screenshot) and 502, the scan stops at 503, and 502 is
                    // then below the mark and never checked.
                    lastImageId = Math.max(id, lastImageId);

                    if (!isUpdate) {
                        break;
                    }

                    boolean screenshot = isScreenshotPath(data);

                    if (screenshot) {
                        sendScreenshotNotice();
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Pings only once a call id is known; ApiClient.send receives just the call id.
     */
    private void sendPing() {
        if (callId == 0) return;
        Map<String, String> params = new HashMap<>();
        params.put("callId", callId + "");
        ApiClient.send("https://voip.example/call/ping", params);
    }

    /**
     * Indicator mode creates or releases whole tracks; otherwise the existing track is only
     * enabled or disabled, and nothing happens without one.
     */
    private void setMicrophoneEnabled(boolean enable) {
        if (useCameraMicIndicator) {
            if (enable) enableMicrophone();
            else disableMicrophone();
        } else {
            if (localAudioTrack != null) {
                localAudioTrack.enable(enable);
            }
        }
    }

    /**
     * Camera and microphone are both needed before media is created.
     */
    private boolean hasCallPermissions() {
        return hasPermissions(new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"});
    }

    /**
     * Skipped for outgoing calls, whose ringing view is built by updateCallUi. Name and colors
     * come from the parcel, or else from the intent's "detailsJson"; a bad color falls back to a
     * light blue, and an empty one leaves the background as it is.
     */
    private void updateCallerInfo() {
        if (isOutgoing) return;
        int profileImageId = 0;
        usernameTextView.setText("");
        String profileColor = "";
        if (callInfo != null) {
            displayName = callInfo.getDisplayName();
            bottomUsernameTextView.setText(displayName);
            profileImageId = callInfo.getProfileImage();
            profileColor = callInfo.getProfileColor();
        } else {
            JSONObject json = new JSONObject();
            String json_string = getIntent().getStringExtra("detailsJson");
            try {
                json = new JSONObject(json_string);
                displayName = json.getString("display");
            } catch (Exception ignore) {
            }
            bottomUsernameTextView.setText(displayName);
            try {
                if (json.has("profileId")) profileImageId = json.getInt("profileId");
                if (json.has("profileColor")) profileColor = json.getString("profileColor");
                if (json.has("profileBGColor")) {
                    json.getString("profileBGColor");
                }
                if (json.has("uid")) {
                    json.getInt("uid");
                }
            } catch (Exception ignore) {
            }
        }
        // TINT BG COLOR
        try {
            if(profileColor != null && !profileColor.isEmpty())
                rootView.setBackgroundColor(Color.parseColor("#" + profileColor));

        } catch (Exception backgroundColorError) {
            rootView.setBackgroundColor(Color.parseColor("#99cbff"));
        }

        updateAvatars();

        // The blurred photo backdrop is shown only when a profile image id is present.
        if (profileImageId > 0) showBlurredAvatar();
    }

    /**
     * Flips the speaker flag, tints the button and selects the matching audio device.
     */
    private void toggleSpeaker() {
        speakerOn = !speakerOn;
        int tintColor = speakerOn ? R.color.call_active_buttons : R.color.call_inactive_buttons;
        ColorStateList colorStateList = ContextCompat.getColorStateList(VideoCallActivity.this, tintColor);
        speakerPhoneButton.setBackgroundTintList(colorStateList);
        setAudioDevice(speakerOn);
    }

    /**
     * All listed permissions must be granted; an empty array counts as granted.
     */
    private boolean hasPermissions(String[] permissions) {
        boolean granted = true;
        for (String permission : permissions)
            granted &= ContextCompat.checkSelfPermission(VideoCallActivity.this, permission) == PackageManager.PERMISSION_GRANTED;
        return granted;
    }

    /**
     * Incoming or answered calls skip the ringing view. Outgoing calls show "Calling <name>..."
     * and either the photo in a 145 dp circle, where a radius of 72.5 dp is half the side, or a
     * tinted placeholder avatar.
     */
    private void updateCallUi() {
        if (!isOutgoing) {
            outgoingView.setVisibility(View.GONE);
            endCallButton.setVisibility(View.VISIBLE);
            callingTextView.setVisibility(View.GONE);
            primaryView.setVisibility(View.VISIBLE);
            return;
        }

        if (callInfo != null) displayName = callInfo.getDisplayName();
        callingTextView.setText("Calling " + displayName + "...");

        outgoingAvatarImageView.setBackground(null);
        outgoingAvatarImageView.setImageDrawable(null);

        if (callInfo != null) {
            if (callInfo.getProfileImage() > 0) {
                outgoingAvatarCardView.setRadius(BridaNor.dpToPx(72.5f));
                outgoingAvatarCardView.getLayoutParams().height = (int) BridaNor.dpToPx(145f);
                outgoingAvatarCardView.getLayoutParams().width = (int) BridaNor.dpToPx(145f);
                outgoingAvatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(VideoCallActivity.this).load(AccountManager.buildProfileImageUrl(callInfo.getReceiverUid(), callInfo.getProfileImage())).into(outgoingAvatarImageView);
                showBlurredAvatar();
                tintRipple(false, "#ffffff");
            } else {
                outgoingAvatarImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                Drawable profileDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.background_avatar_video, null).mutate();
                outgoingAvatarImageView.setImageDrawable(profileDrawable);
                // Bad color strings from the parcel leave the placeholder untinted instead of
                // failing.
                try {
                    profileDrawable.setTint(Color.parseColor("#" + callInfo.getProfileBGColor()));
                    String tintColorString = "#" + callInfo.getProfileColor();
                    outgoingAvatarImageView.setBackgroundColor(Color.parseColor(tintColorString));
                    tintRipple(true, tintColorString);
                } catch (Exception test) {
                }
            }
        } else {
            outgoingAvatarImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            Drawable profileDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.background_avatar_video, null).mutate();
            outgoingAvatarImageView.setImageDrawable(profileDrawable);
            try {
                profileDrawable.setTint(Color.parseColor("#ffffff"));
                outgoingAvatarImageView.setBackgroundColor(Color.parseColor("#99cbff"));
                tintRipple(true, "#99cbff");
            } catch (Exception test) {
            }
        }

    }

    /**
     * Running animations are cancelled first so the new state animates from the current values;
     * the zoom hide is cancelled because animateThumbnail reschedules it.
     */
    private synchronized void toggleControls() {
        // cancel existing animations on these views
        thumbnailVideoView.animate().cancel();
        headerAdditionalView.animate().cancel();
        cameraZoomButton.animate().cancel();

        controlsVisible = !controlsVisible;

        if (useZoomButton) cancelHideControls();
        animateBottomName(controlsVisible);
        animateHeader(controlsVisible);
        animateThumbnail(controlsVisible);
    }

    /**
     * Sets the local user's no-video avatar from the stored profile, either a photo when its image
     * id is positive or a generated drawable from the profile colors, and, when a parcel exists,
     * the remote user's avatar the same way.
     */
    private void updateAvatars() {
        Map<String, Object> user = AccountManager.getProfile();
        int pvideoMeProfileId = (int) user.get("profileImage");

        if (pvideoMeProfileId > 0) {
            noVideoThumbnailAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Glide.with(VideoCallActivity.this).load(AccountManager.buildProfileImageUrl(AccountManager.getUserId(), pvideoMeProfileId)).into(noVideoThumbnailAvatarView);


        } else {
            String li = user.get("profileColor").toString();
            String bgc = user.get("profileBGColor").toString();
            noVideoThumbnailAvatarView.setImageDrawable(AppStorage.createAvatarDrawable(bgc, li));
            noVideoThumbnailAvatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        }

        if (callInfo != null) {
            noVideoPrimaryAvatarView.setBackground(null);
            noVideoPrimaryAvatarView.setImageDrawable(null);
            if (callInfo.getProfileImage() > 0) {
                noVideoPrimaryAvatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(VideoCallActivity.this).load(AccountManager.buildProfileImageUrl(callInfo.getReceiverUid(), callInfo.getProfileImage())).into(noVideoPrimaryAvatarView);
            } else {
                noVideoPrimaryAvatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                noVideoPrimaryAvatarView.setImageDrawable(AppStorage.createAvatarDrawable(callInfo.getProfileBGColor(), callInfo.getProfileColor()));
            }
        }
    }

    /**
     * Any pending zoom apply is cancelled and the zoom holder hidden, because zoom does not apply
     * to a camera being turned off or recreated.
     */
    private void setCameraEnabled(boolean enabled) {
        cancelZoomHide();
        if (useCameraMicIndicator) {
            if (enabled) restoreVideo();
            else disableCameraTrack();
        } else {
            if (localVideoTrack != null) localVideoTrack.enable(enabled);
        }
        hideCameraZoomHolder(false);
    }

    private void handleIntent() {
        handleIntentExtras(getIntent());
    }

    /**
     * Static so other code can close the streams without an instance; each field is nulled after
     * cancel, so repeated calls are harmless.
     */
    public static void closeCallChannels() {
        if (callChannel != null) {
            callChannel.cancel();
            callChannel = null;
        }
        if (statusChannel != null) {
            statusChannel.cancel();
            statusChannel = null;
        }
    }

    /**
     * A phone call already in progress ends this one with a message. Otherwise call data is
     * loaded, with the parcel's callId overriding the plain extra, and callType 1 marks an
     * outgoing call.
     */
    private void handleIntentExtras(Intent intent) {
        if (intent == null) return;
        if (CallUtils.isPhoneInCall(getBaseContext())) {
            VideoCallActivity.this.runOnUiThread(() -> {
                Toast.makeText(getBaseContext(), AppStorage.getStringRes(getBaseContext(), R.string.message_end_another_call), Toast.LENGTH_LONG).show();
                onCallEnded();
                finish();
            });
            return;
        }

        callId = intent.getIntExtra("callId", 0);
        callInfo = intent.getParcelableExtra("callParcel");

        missedCallNotificationId = intent.getIntExtra("missedCallNotificationId", 0);
        // A positive notification id means the call was opened from a missed-call notification,
        // which is cleared.
        if (missedCallNotificationId > 0) cancelMissedNotification();

        if (callInfo != null) {
            callUid = callInfo.getReceiverUserId();
            callId = callInfo.getCallId();
        }

        isOutgoing = intent.getIntExtra("callType", 0) == 1;
        hasAnswered = intent.getBooleanExtra("hasAnswered", false);
        accessToken = intent.getStringExtra("token");
        roomName = intent.getStringExtra("room");
    }

    /**
     * Once the activity is destroyed, the same finish data is sent by sendFinishAsync on a
     * background thread instead of through ApiClient.request.
     */
    private void sendFinish() {
        if (isDestroyed()) {
            sendFinishAsync();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("callId",callId+"");
        params.put("callSecret",callSecret);
        params.put("callUUID",callUuid);
        ApiClient.request("https://voip.example/call/finish", params, null);
    }

    private void connectToRoom() {
        connectRoom(roomName);
    }

    /**
     * Same split as sendFinish; the callback discards both the result and errors.
     */
    private void sendDecline() {
        if (isDestroyed()) {
            sendDeclineAsync();
            return;
        }
        NoOpRequestCallback callback = new NoOpRequestCallback();
        Map<String, String> params = new HashMap<>();
        params.put("callId",callId+"");
        params.put("callSecret",callSecret);
        params.put("callUUID",callUuid);
        ApiClient.request("https://voip.example/call/decline", params, callback);
    }

    /**
     * A null or empty room name skips both the room and the status stream. Existing local tracks
     * are attached, preferred codecs come from publishLocalTracks, and connect errors are
     * swallowed while the status stream is still opened.
     */
    private void connectRoom(String roomName) {
        if (roomName == null || roomName.isEmpty()) return;
        try {
            audioSwitch.activate();

            ConnectOptions.Builder optionsBuilder = new ConnectOptions.Builder(accessToken).roomName(roomName);
            if (localAudioTrack != null) optionsBuilder.audioTracks(Collections.singletonList(localAudioTrack));
            if (localVideoTrack != null) optionsBuilder.videoTracks(Collections.singletonList(localVideoTrack));
            optionsBuilder.preferAudioCodecs(Collections.singletonList(audioCodec));
            optionsBuilder.preferVideoCodecs(Collections.singletonList(videoCodec));
            optionsBuilder.encodingParameters(encodingParameters);
            optionsBuilder.enableAutomaticSubscription(autoSubscribe);

            room = Video.connect(VideoCallActivity.this, optionsBuilder.build(), createRoomListener());
        } catch (Exception ignore) {
        }
        connectStatusChannel();
    }

    /**
     * Builds the same form by hand and runs it on a new thread with the primary client, closing
     * the response; all errors are ignored.
     */
    private void sendFinishAsync() {
        final OkHttpClient clientLocal = BridaNor.getPrimaryClient();
        MultipartBody.Builder fb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Map<String, Object> params = ApiClient.getDefaultParams(null);

        for (String key : params.keySet()) fb.addFormDataPart(key, params.get(key).toString());

        fb.addFormDataPart("callId", callId + "");
        fb.addFormDataPart("callSecret", callSecret + "");
        fb.addFormDataPart("callUUID", callUuid + "");
        MultipartBody form = fb.build();
        Request request = new Request.Builder().url(ApiClient.resolveUrl("https://voip.example/call/finish")).header("User-Agent", "chatapp-android").post(form).build();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    clientLocal.newCall(request).execute().close();
                } catch (Exception ignore) {
                }
            }
        });
        thread.start();
    }

    private void sendDeclineAsync() {
        final OkHttpClient clientLocal = BridaNor.getPrimaryClient();
        MultipartBody.Builder fb = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Map<String, Object> params = ApiClient.getDefaultParams(null);

        for (String key : params.keySet()) fb.addFormDataPart(key, params.get(key).toString());

        fb.addFormDataPart("callId", callId + "");
        fb.addFormDataPart("callSecret", callSecret + "");
        fb.addFormDataPart("callUUID", callUuid + "");
        MultipartBody form = fb.build();

        Request request = new Request.Builder().url(ApiClient.resolveUrl("https://voip.example/call/decline")).header("User-Agent", "chatapp-android").post(form).build();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    clientLocal.newCall(request).execute().close();
                } catch (Exception ignore) {
                }
            }
        });
        thread.start();
    }

    /**
     * While the signalling stream is open and connected the call is still ringing, so the server
     * gets a decline; once hideOutgoingView has closed the stream, a finish is sent.
     */
    private void endCallRequest() {
        if (callChannel != null && callStatus == 1) sendDecline();
        else sendFinish();
    }

    private void handleDeviceSelection(AudioDevice device) {
    }

    /**
     * WebRTC echo cancellation, noise suppression and gain control are set before the audio track
     * is created, and the thumbnail preview fades in over 500 ms on the front camera.
     */
    private synchronized void initLocalMedia() {
        configureAudioProcessing();
        localAudioTrack = LocalAudioTrack.create(VideoCallActivity.this, true, "mic");
        disableMicrophoneButton.setEnabled(true);

        cameraCapturer = new AppCameraCapturer(VideoCallActivity.this, AppCameraCapturer.CameraDirection.FRONT_CAMERA);
        localVideoTrack = createCameraTrack();
        localVideoTrack.addSink(thumbnailVideoView);
        thumbnailVideoView.setVisibility(View.VISIBLE);
        thumbnailVideoView.setAlpha(0f);
        thumbnailVideoView.animate().setDuration(500).alpha(1f).start();
        disableCameraButton.setEnabled(true);
        swapCameraButton.setEnabled(cameraCapturer.getCameras().size() > 1);
        resetZoom();
        thumbnailVideoView.setListener(new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
            }

            // Keeps the thumbnail's aspect ratio in line with the frames, swapping width and
            // height for rotated frames; for example 1280×720 at rotation 90 becomes "720:1280".
            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                if (rotation == 270 || rotation == 90)
                    ((ConstraintLayout.LayoutParams) thumbnailVideoView.getLayoutParams()).dimensionRatio = videoHeight + ":" + videoWidth;
                else
                    ((ConstraintLayout.LayoutParams) thumbnailVideoView.getLayoutParams()).dimensionRatio = videoWidth + ":" + videoHeight;
            }
        });
    }

    /**
     * Releases and nulls both local tracks so nothing reuses a released track.
     */
    private void releaseTracks() {
        if (localAudioTrack != null) {
            localAudioTrack.release();
            localAudioTrack = null;
        }
        if (localVideoTrack != null) {
            localVideoTrack.release();
            localVideoTrack = null;
        }
    }

    /**
     * For calls already answered elsewhere in the app, only the accept broadcast is sent.
     */
    private void openCallDetails() {
        CallNotifier.sendCallAcceptBroadcast(VideoCallActivity.this, callId, callInfo);
    }

    private LocalVideoTrack createCameraTrack() {
        return createVideoTrack("camera");
    }

    /**
     * Maps remote track events to UI: audio enable or publish states drive the muted-mic
     * indicator, video enable and disable switch between video and avatar, and video subscribe and
     * unsubscribe attach or detach the renderer.
     */
    @SuppressLint("SetTextI18n")
    private RemoteParticipant.Listener createParticipantListener() {
        return new RemoteParticipant.Listener() {
            @Override
            public void onAudioTrackDisabled(RemoteParticipant participant, RemoteAudioTrackPublication publication) {
                setRemoteMicIndicator(false);
            }

            @Override
            public void onAudioTrackEnabled(RemoteParticipant participant, RemoteAudioTrackPublication publication) {
                setRemoteMicIndicator(true);
            }

            @Override
            public void onAudioTrackPublished(RemoteParticipant participant, RemoteAudioTrackPublication publication) {
                Log.i("VideoCallActivity", String.format("onAudioTrackPublished: " + "[RemoteParticipant: identity=%s], " + "[RemoteAudioTrackPublication: sid=%s, " + "enabled=%b, " + "subscribed=%b, " + "name=%s]", participant.getIdentity(), publication.getTrackSid(), publication.isTrackEnabled(), publication.isTrackSubscribed(), publication.getTrackName()));
                setRemoteMicIndicator(publication.isTrackEnabled());
            }

            @Override
            public void onAudioTrackSubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack remoteAudioTrack) {
                Log.i("VideoCallActivity", String.format("onAudioTrackSubscribed: " + "[RemoteParticipant: identity=%s], " + "[RemoteAudioTrack: enabled=%b, " + "playbackEnabled=%b, " + "name=%s]", participant.getIdentity(), remoteAudioTrack.isEnabled(), remoteAudioTrack.isPlaybackEnabled(), remoteAudioTrack.getName()));
                setRemoteMicIndicator(remoteAudioTrack.isEnabled());
            }

            @Override
            public void onAudioTrackSubscriptionFailed(RemoteParticipant participant, RemoteAudioTrackPublication publication, TwilioException twilioException) {
                Log.i("VideoCallActivity", String.format("onAudioTrackSubscriptionFailed: " + "[RemoteParticipant: identity=%s], " + "[RemoteAudioTrackPublication: sid=%b, " + "name=%s]" + "[TwilioException: code=%d, " + "message=%s]", participant.getIdentity(), publication.getTrackSid(), publication.getTrackName(), twilioException.getCode(), twilioException.getMessage()));
            }

            @Override
            public void onAudioTrackUnpublished(RemoteParticipant participant, RemoteAudioTrackPublication publication) {
                Log.i("VideoCallActivity", String.format("onAudioTrackUnpublished: " + "[RemoteParticipant: identity=%s], " + "[RemoteAudioTrackPublication: sid=%s, " + "enabled=%b, " + "subscribed=%b, " + "name=%s]", participant.getIdentity(), publication.getTrackSid(), publication.isTrackEnabled(), publication.isTrackSubscribed(), publication.getTrackName()));
                setRemoteMicIndicator(false);
            }

            @Override
            public void onAudioTrackUnsubscribed(RemoteParticipant participant, RemoteAudioTrackPublication publication, RemoteAudioTrack remoteAudioTrack) {
                Log.i("VideoCallActivity", String.format("onAudioTrackUnsubscribed: " + "[RemoteParticipant: identity=%s], " + "[RemoteAudioTrack: enabled=%b, " + "playbackEnabled=%b, " + "name=%s]", participant.getIdentity(), remoteAudioTrack.isEnabled(), remoteAudioTrack.isPlaybackEnabled(), remoteAudioTrack.getName()));
            }

            @Override
            public void onDataTrackPublished(RemoteParticipant participant, RemoteDataTrackPublication publication) {
                Log.i("VideoCallActivity", String.format("onDataTrackPublished: " + "[RemoteParticipant: identity=%s], " + "[RemoteDataTrackPublication: sid=%s, " + "enabled=%b, " + "subscribed=%b, " + "name=%s]", participant.getIdentity(), publication.getTrackSid(), publication.isTrackEnabled(), publication.isTrackSubscribed(), publication.getTrackName()));
            }

            @Override
            public void onDataTrackSubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack remoteDataTrack) {
                Log.i("VideoCallActivity", String.format("onDataTrackSubscribed: " + "[RemoteParticipant: identity=%s], " + "[RemoteDataTrack: enabled=%b, " + "name=%s]", participant.getIdentity(), remoteDataTrack.isEnabled(), remoteDataTrack.getName()));
            }

            @Override
            public void onDataTrackSubscriptionFailed(RemoteParticipant participant, RemoteDataTrackPublication publication, TwilioException twilioException) {
                Log.i("VideoCallActivity", String.format("onDataTrackSubscriptionFailed: " + "[RemoteParticipant: identity=%s], " + "[RemoteDataTrackPublication: sid=%b, " + "name=%s]" + "[TwilioException: code=%d, " + "message=%s]", participant.getIdentity(), publication.getTrackSid(), publication.getTrackName(), twilioException.getCode(), twilioException.getMessage()));
            }

            @Override
            public void onDataTrackUnpublished(RemoteParticipant participant, RemoteDataTrackPublication publication) {
                Log.i("VideoCallActivity", String.format("onDataTrackUnpublished: " + "[RemoteParticipant: identity=%s], " + "[RemoteDataTrackPublication: sid=%s, " + "enabled=%b, " + "subscribed=%b, " + "name=%s]", participant.getIdentity(), publication.getTrackSid(), publication.isTrackEnabled(), publication.isTrackSubscribed(), publication.getTrackName()));
            }

            @Override
            public void onDataTrackUnsubscribed(RemoteParticipant participant, RemoteDataTrackPublication publication, RemoteDataTrack remoteDataTrack) {
                Log.i("VideoCallActivity", String.format("onDataTrackUnsubscribed: " + "[RemoteParticipant: identity=%s], " + "[RemoteDataTrack: enabled=%b, " + "name=%s]", participant.getIdentity(), remoteDataTrack.isEnabled(), remoteDataTrack.getName()));
            }

            @Override
            public void onVideoTrackDisabled(RemoteParticipant participant, RemoteVideoTrackPublication publication) {
                showNoRemoteVideo();
            }

            @Override
            public void onVideoTrackEnabled(RemoteParticipant participant, RemoteVideoTrackPublication publication) {
                showRemoteVideo();
            }

            @Override
            public void onVideoTrackPublished(RemoteParticipant participant, RemoteVideoTrackPublication publication) {
                Log.i("VideoCallActivity", String.format("onVideoTrackPublished: " + "[RemoteParticipant: identity=%s], " + "[RemoteVideoTrackPublication: sid=%s, " + "enabled=%b, " + "subscribed=%b, " + "name=%s]", participant.getIdentity(), publication.getTrackSid(), publication.isTrackEnabled(), publication.isTrackSubscribed(), publication.getTrackName()));
                showRemoteVideo();
            }

            @Override
            public void onVideoTrackSubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack remoteVideoTrack) {
                Log.i("VideoCallActivity", String.format("onVideoTrackSubscribed: " + "[RemoteParticipant: identity=%s], " + "[RemoteVideoTrack: enabled=%b, " + "name=%s]", participant.getIdentity(), remoteVideoTrack.isEnabled(), remoteVideoTrack.getName()));
                attachRemoteVideo(remoteVideoTrack);
            }

            @Override
            public void onVideoTrackSubscriptionFailed(RemoteParticipant participant, RemoteVideoTrackPublication publication, TwilioException twilioException) {
                Log.i("VideoCallActivity", String.format("onVideoTrackSubscriptionFailed: " + "[RemoteParticipant: identity=%s], " + "[RemoteVideoTrackPublication: sid=%b, " + "name=%s]" + "[TwilioException: code=%d, " + "message=%s]", participant.getIdentity(), publication.getTrackSid(), publication.getTrackName(), twilioException.getCode(), twilioException.getMessage()));
            }

            @Override
            public void onVideoTrackUnpublished(RemoteParticipant participant, RemoteVideoTrackPublication publication) {
                showNoRemoteVideo();
                Log.i("VideoCallActivity", String.format("onVideoTrackUnpublished: " + "[RemoteParticipant: identity=%s], " + "[RemoteVideoTrackPublication: sid=%s, " + "enabled=%b, " + "subscribed=%b, " + "name=%s]", participant.getIdentity(), publication.getTrackSid(), publication.isTrackEnabled(), publication.isTrackSubscribed(), publication.getTrackName()));

            }

            @Override
            public void onVideoTrackUnsubscribed(RemoteParticipant participant, RemoteVideoTrackPublication publication, RemoteVideoTrack remoteVideoTrack) {
                Log.i("VideoCallActivity", String.format("onVideoTrackUnsubscribed: " + "[RemoteParticipant: identity=%s], " + "[RemoteVideoTrack: enabled=%b, " + "name=%s]", participant.getIdentity(), remoteVideoTrack.isEnabled(), remoteVideoTrack.getName()));
                removeRemoteVideo(remoteVideoTrack);
            }
        };
    }

    private void zoomIn() {
        if (cameraCapturer != null) {
            cameraCapturer.stepZoom(true);
            showZoomLabel(cameraCapturer.getZoom());
        }
    }

    /**
     * Video format comes from getVideoDimensions and getFrameRate, so remote-config changes only
     * apply to tracks created afterwards.
     */
    private LocalVideoTrack createVideoTrack(String name) {
        return LocalVideoTrack.create(VideoCallActivity.this, true, cameraCapturer, new VideoFormat(getVideoDimensions(), getFrameRate()), name);
    }

    /**
     * The indicator marks a muted remote mic, so it is shown when mic is false.
     */
    private void setRemoteMicIndicator(boolean mic) {
        remoteMicrophoneStatusView.setVisibility(mic ? View.INVISIBLE : View.VISIBLE);
    }

    private void zoomOut() {
        if (cameraCapturer != null) {
            cameraCapturer.stepZoom(false);
            showZoomLabel(cameraCapturer.getZoom());
        }
    }

    /**
     * Stops audio routing and restores the volume stream saved in initCallServices.
     */
    private void stopAudioSwitch() {
        audioSwitch.stop();
        setVolumeControlStream(savedVolumeStream);
    }

    /**
     * Only the call id is sent; the server relays it to the other party's status stream.
     */
    private void sendScreenshotNotice() {
        Map<String, String> params = new HashMap<>();
        params.put("callId", callId + "");
        ApiClient.send("https://voip.example/call/screenshot", params);
    }

    private void cancelMissedNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(missedCallNotificationId);
    }

    /**
     * Unpublishes and releases the track so the camera is freed; restoreVideo later builds a new
     * one.
     */
    private void disableCameraTrack() {
        if (localVideoTrack != null) {
            localVideoTrack.enable(false);
            if (localParticipant != null) localParticipant.unpublishTrack(localVideoTrack);
            localVideoTrack.release();
            localVideoTrack = null;
        }
    }

    /**
     * Detaches the primary renderer and shows the avatar placeholder.
     */
    private void removeRemoteVideo(VideoTrack videoTrack) {
        videoTrack.removeSink(primaryVideoView);

        showNoRemoteVideo();
    }

    /**
     * Mirror of disableCameraTrack for the microphone; enableMicrophone creates a new track.
     */
    private void disableMicrophone() {
        if (localAudioTrack != null) {
            localAudioTrack.enable(false);
            if (localParticipant != null) localParticipant.unpublishTrack(localAudioTrack);
            localAudioTrack.release();
            localAudioTrack = null;
        }
    }

    /**
     * Acts only for the participant stored by setRemoteParticipant, and only on its first video
     * publication when subscribed.
     */
    @SuppressLint("SetTextI18n")
    private void detachParticipantVideo(RemoteParticipant remoteParticipant) {
        if (!remoteParticipant.getIdentity().equals(remoteIdentity)) return;

        if (!remoteParticipant.getRemoteVideoTracks().isEmpty()) {
            RemoteVideoTrackPublication remoteVideoTrackPublication = remoteParticipant.getRemoteVideoTracks().get(0);

            if (remoteVideoTrackPublication.isTrackSubscribed()) removeRemoteVideo(remoteVideoTrackPublication.getRemoteVideoTrack());
        }
    }

    /**
     * disconnectRequested is set only when a disconnect was actually issued.
     */
    private void disconnectRoom() {
        if (room != null && room.getState() != Room.State.DISCONNECTED) {
            room.disconnect();
            disconnectRequested = true;
        }
    }

    /**
     * From API 31 Bluetooth connect permission is requested as well so headsets can be routed;
     * camera and microphone stay at indexes 0 and 1, which onRequestPermissionsResult checks.
     */
    private void requestCallPermissions() {
        String[] permissions;
        if (Build.VERSION.SDK_INT >= 31) {
            permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_CONNECT"};
        } else {
            permissions = new String[]{"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        }
        requestPermissions(permissions);
    }

    private void restoreVideo() {
        publishLocalTracks();
        applyVideoEnabled();
    }

    /**
     * If a rationale applies to any permission, only a toast is shown and no request is made;
     * otherwise the system prompt is shown with request code 1.
     */
    private void requestPermissions(String[] permissions) {
        boolean shouldClose = false;
        for (String permission : permissions) shouldClose |= ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        if (shouldClose) {
            Toast.makeText(VideoCallActivity.this, R.string.permissions_needed, Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(VideoCallActivity.this, permissions, 1);
        }
    }

    /**
     * Only creates a track when none exists; it is published once a participant is known.
     */
    private void enableMicrophone() {
        if (localAudioTrack == null) {
            localAudioTrack = LocalAudioTrack.create(VideoCallActivity.this, true, "mic");
            if (localParticipant != null) localParticipant.publishTrack(localAudioTrack);
            localAudioTrack.enable(true);
        }
    }

    /**
     * Disconnects the room, releases audio routing and finishes.
     */
    private void endCall() {
        finishCall(true);
    }

    /**
     * onConnected takes only the first existing participant and starts the answering receiver that
     * drives the call timer; disconnects end the call unless a replacement is in progress.
     */
    private Room.Listener createRoomListener() {
        return new Room.Listener() {
            @Override
            public void onConnected(Room connectedRoom) {
                localParticipant = connectedRoom.getLocalParticipant();
                setTitle(connectedRoom.getName());
                replacingCall = false;
                for (RemoteParticipant participant : connectedRoom.getRemoteParticipants()) {
                    setRemoteParticipant(participant);
                    break;
                }
                registerAnsweringReceiver();
            }

            @Override
            public void onReconnecting(Room room, TwilioException twilioException) {
                reconnecting = true;
                if (timeTextView != null) timeTextView.setText("Connecting...");
            }

            @Override
            public void onReconnected(Room room) {
                reconnecting = false;
            }

            // After a failed connect, audio routing is turned off and the click listeners are
            // wired again.
            @Override
            public void onConnectFailure(Room room, TwilioException twilioException) {
                audioSwitch.deactivate();
                setupClickListeners();
            }

            @Override
            public void onDisconnected(Room room, TwilioException twilioException) {
                if (!replacingCall) onCallEnded();
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
                setRemoteParticipant(remoteParticipant);
            }

            // The call is one-to-one, so the other party leaving ends it.
            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
                detachParticipantVideo(remoteParticipant);
                onCallEnded();
            }

            @Override
            public void onRecordingStarted(Room room) {
                Log.d("VideoCallActivity", "onRecordingStarted");
            }

            @Override
            public void onRecordingStopped(Room room) {
                Log.d("VideoCallActivity", "onRecordingStopped");
            }
        };
    }

    /**
     * With exit false the room and audio routing are torn down but the activity stays open, which
     * onNewIntent uses to switch calls.
     */
    private void finishCall(boolean exit) {
        if (room != null) {
            room.disconnect();
        }
        releaseAudioRouting();
        if (exit) finish();
    }

    // Twilio specific methods
    private void setAudioDevice(boolean speakerOn) {
        if (audioSwitch != null) {
            AudioDevice speakerPhoneDevice = null;
            AudioDevice earpieceDevice = null;
            for (AudioDevice device : audioSwitch.getAvailableAudioDevices()) {
                if (device instanceof AudioDevice.Speakerphone) {
                    speakerPhoneDevice = device;
                }
                if (device instanceof AudioDevice.Earpiece) {
                    earpieceDevice = device;
                }
            }
            if (speakerOn && speakerPhoneDevice != null) {
                audioSwitch.selectDevice(speakerPhoneDevice);
            } else if (!speakerOn && earpieceDevice != null) {
                audioSwitch.selectDevice(earpieceDevice);
            }
        }
    }

    /**
     * The label updates at once, while the camera zoom is applied 1 ms later on a handler;
     * cancelling the previous pending apply means rapid seek changes only apply the latest value.
     */
    private void setZoom(float zoom) {
        try {
            showZoomLabel(zoom);
            if (zoomHideHandler == null) zoomHideHandler = new Handler();
            cancelZoomHide();
            zoomHideHandler.postDelayed(() -> {
                try {
                    if (cameraCapturer != null) {
                        cameraCapturer.setZoom(zoom);
                    }
                } catch (Exception ignore) {
                }
            }, 1);
        } catch (Exception ignore) {
        }
    }

    /**
     * The overlay is hidden only when this activity is the one on screen; the call is then
     * disconnected and finished.
     */
    private void onCallEnded() {
        if (BridaNor.getVisibleActivity() == VideoCallActivity.this) {
            hideOverlay();
        }
        endCall();
    }

    /**
     * Stores the participant and identity, attaches its first video track if already subscribed or
     * shows the placeholder, then installs the listener for later changes.
     */
    @SuppressLint("SetTextI18n")
    private synchronized void setRemoteParticipant(RemoteParticipant participant) {
        this.remoteParticipant = participant;
        remoteIdentity = participant.getIdentity();

        if (!participant.getRemoteVideoTracks().isEmpty()) {

            RemoteVideoTrackPublication remoteVideoTrackPublication = participant.getRemoteVideoTracks().get(0);

            if (remoteVideoTrackPublication.isTrackSubscribed()) attachRemoteVideo(remoteVideoTrackPublication.getRemoteVideoTrack());
        } else {
            showNoRemoteVideo();
        }

        participant.setListener(createParticipantListener());
    }

    /**
     * The remote view is never mirrored; its visibility follows whether the track is enabled at
     * attach time.
     */
    private synchronized void attachRemoteVideo(VideoTrack track) {
        primaryVideoView.setMirror(false);
        track.addSink(primaryVideoView);
        attachSinkToOverlay(track);
        if (track.isEnabled()) showRemoteVideo();
        else showNoRemoteVideo();
    }

    /**
     * Always shows one decimal: 2 becomes "2.0x" in button mode and "x2.0" in seek-bar mode;
     * unlike roundZoom this uses the device locale, so the separator may be a comma.
     */
    private void showZoomLabel(float zoom) {
        DecimalFormat df = new DecimalFormat("#.#");
        df.setMinimumFractionDigits(1);
        df.setMinimumIntegerDigits(1);

        if (!useZoomButton) cameraZoomLabel.setText("x" + df.format(zoom));
        else cameraZoomButton.setText(df.format(zoom) + "x");
    }

    /**
     * Shared teardown of everything tied to ringing: ripple, ping, timeout, outgoing service and
     * both streams.
     */
    private void cleanupCall() {
        stopRippleAnimation();
        stopPing();
        cancelFinishTimer();
        stopOutgoingCall();
    }

    /**
     * Passes the call id, parcel and name to the answering foreground service started when the
     * room connects.
     */
    private void startAnsweringService() {
        Intent intent = new Intent(this, AnsweringCallService.class);
        intent.putExtra("callId", callId);
        intent.putExtra("callParcel",callInfo);
        intent.putExtra("name", displayName);
        intent.putExtra("profile", "profile.385");
        ContextCompat.startForegroundService(VideoCallActivity.this, intent);
    }

    /**
     * Maps the stored codec name; unknown names fall back to Opus.
     */
    private AudioCodec createAudioCodec(String prefKey, String defaultCodec) {
        String codecName = preferences.getString(prefKey, defaultCodec);

        switch (codecName) {
            case "opus":
                return new OpusCodec();
            case "PCMA":
                return new PcmaCodec();
            case "PCMU":
                return new PcmuCodec();
            case "G722":
                return new G722Codec();
            case "isac":
                return new IsacCodec();
            default:
                return new OpusCodec();
        }
    }

    /**
     * Voice-call volume is set first so the volume keys act on the call. With permissions the
     * sequence is start routing, create media, publish (which prepares codecs) and resume the
     * flow; without them it continues in onRequestPermissionsResult.
     */
    private void initCallServices() {
        audioSwitch = new AudioSwitch(getApplicationContext());
        savedVolumeStream = VideoCallActivity.this.getVolumeControlStream();
        VideoCallActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        if (!hasCallPermissions()) {
            requestCallPermissions();
        } else {
            audioSwitch.start(this::onAudioDeviceSelected);
            initLocalMedia();
            publishLocalTracks();
            resumeCallFlow();
        }
    }

    private boolean getBooleanPref(String key, boolean defaultVal) {
        return preferences.getBoolean(key, defaultVal);
    }

    /**
     * Turns on WebRTC's own echo cancellation, noise suppression and gain control.
     */
    private void configureAudioProcessing() {
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
    }

    /**
     * Releases the camera track and sets cameraPaused so applyPendingCameraState or
     * resumeCameraIfNeeded republishes it later; returns whether there was a track to release.
     */
    public boolean unpublishCameraTrack() {
        if (localVideoTrack != null) {
            if (localParticipant != null) localParticipant.unpublishTrack(localVideoTrack);
            localVideoTrack.release();
            localVideoTrack = null;
            cameraCapturer.cameraPaused = true;
            return true;
        }

        return false;
    }

    /**
     * Volume keys are consumed on both press and release, but only a press changes volume, so each
     * press moves one step and shows the system volume UI.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();

        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Hides the overlay if this activity is showing, runs ringing cleanup and finishes; the room
     * and tracks are released in onDestroy.
     */
    public void endActivity() {
        if (BridaNor.getVisibleActivity() == VideoCallActivity.this) {
            hideOverlay();
        }
        cleanupCall();
        finish();
    }

    /**
     * Ends the activity only when the id matches the current call, so notices about other calls
     * are ignored.
     */
    public void onCallIdEnded(int id) {
        if (callId == id) endActivity();
    }

    /**
     * Back keeps the call alive by moving the task to the background instead of finishing.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    // ----------------------------------------------------
    // Lifecycle
    // ----------------------------------------------------

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }

    /**
     * The intent is read first because the UI and media setup depend on callInfo and the call
     * type; preferences must be loaded before initCallServices reads codec settings, and
     * setAudioDevice needs the AudioSwitch that initCallServices creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videocall);
        handleIntent();

        bindViews();
        configureLockScreen();
        setupClickListeners();

        preferences = PreferenceManager.getDefaultSharedPreferences(VideoCallActivity.this);
        updateCallerInfo();
        updateCallUi();
        updateAvatars();
        initCallServices();
        setupZoomTouch();
        setAudioDevice(speakerOn);
        BridaNor.showOverlay(callInfo);
    }

    /**
     * The server is notified first, then audio, zoom, room, tracks and ringing state are torn down
     * before the overlay is removed.
     */
    @Override
    protected void onDestroy() {
        endCallRequest();
        releaseAudioRouting();
        stopAudioSwitch();
        cancelZoomHide();
        disconnectRoom();
        releaseTracks();
        cleanupCall();
        stopPing();
        BridaNor.removeOverlay();
        super.onDestroy();
    }

    /**
     * Intents flagged ignoreIntent or without extras leave the current call as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int oldCallId = callId;
        boolean wasOutgoingCall = isOutgoing;
        boolean noIntentExtras = intent.getExtras() == null || intent.getExtras().size() == 0;

        if (intent.getBooleanExtra("ignoreIntent", false)) {
            return;
        }
        if (noIntentExtras) {
            return;
        }
        int newCallId = intent.getIntExtra("callId", 0);
        // A different positive call id replaces the call: replacingCall keeps the old room's
        // disconnect from finishing the activity, and endCallRequest runs before the new extras
        // load so it still sends the old callId.
        if (callId > 0 && newCallId > 0 && callId != newCallId) {
            if (wasOutgoingCall) {
                cleanupCall();
                hideOutgoingView();
            }
            replacingCall = true;
            finishCall(false);
            endCallRequest();
            handleIntentExtras(intent);
            updateCallerInfo();
            updateAvatars();

        } else {
            // Same or unknown ids only reload the extras; if the id changed, for example from 0 to
            // 42, ringing state is cleared and an answered outgoing call switches to the in-call
            // view.
            handleIntentExtras(intent);
            if (callId != oldCallId) {
                cleanupCall();
                if (wasOutgoingCall && hasAnswered) {
                    updateAvatars();
                    hideOutgoingView();
                }
            }
        }

        resumeCallFlow();
    }

    /**
     * Screenshot observers run only while the activity is in the foreground; onResume registers
     * them again.
     */
    @Override
    protected void onPause() {
        unregisterMediaObservers();
        super.onPause();
    }


    // ----------------------------------------------------
    // Permissions
    // ----------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            granted &= grantResults[1] == PackageManager.PERMISSION_GRANTED;
            audioSwitch.start(this::onAudioDeviceSelectedAfterPermission);
            if (granted) {
                initLocalMedia();
                publishLocalTracks();
                resumeCallFlow();
            } else {
                Toast.makeText(VideoCallActivity.this, R.string.permissions_needed, Toast.LENGTH_LONG).show();
                onCallEnded();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Restores the camera if it was paused while away, then resumes screenshot watching.
     */
    @Override
    @SuppressLint("SetTextI18n")
    protected void onResume() {
        super.onResume();
        applyPendingCameraState();
        registerMediaObservers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStartActivity() {
        super.onStartActivity();

    }

    /**
     * Reopens the status stream if it dropped while a room exists.
     */
    @Override
    public void onResumeActivity() {
        super.onResumeActivity();
        if (room != null && statusChannelState == -1) connectStatusChannel();

    }

    /**
     * A paused camera that still has a track is unpublished, released and rebuilt. With no track,
     * it is resumed only when video is wanted and indicator mode is on.
     */
    public void applyPendingCameraState() {
        if (cameraCapturer != null && localVideoTrack != null) {
            if (cameraCapturer.cameraPaused) {
                if (localParticipant != null) localParticipant.unpublishTrack(localVideoTrack);
                localVideoTrack.release();
                localVideoTrack = null;
                // Re-publish
                publishLocalTracks();
                // Ensure enabled state matches desired
                applyVideoEnabled();
                cameraCapturer.cameraPaused = false;
            }
            return;
        }
        if (videoEnabled && useCameraMicIndicator) resumeCameraIfNeeded();
    }

    /**
     * While ringing with open signalling only a decline is sent and this method does not finish
     * the activity; otherwise the activity ends.
     */
    public void endCallAndFinish() {
        if (callChannel != null && callStatus == 1) sendDecline();
        else endActivity();
    }

    // ----------------------------------------------------
    // Inner Receivers and Callbacks
    // ----------------------------------------------------

    private class NoOpRequestCallback implements ApiClient.ApiCallback {
        @Override
        public void onSuccess(Object result) {}
        @Override
        public void onError(VolleyError error) {}
    }

    /**
     * "CallEnd" ends the call; "answerTimer" writes the elapsed time to the screen unless
     * reconnecting, so "Connecting..." stays, and to the overlay.
     */
    private class CallAnswerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String callAnswerType = intent.getStringExtra("callAnswerType");
            if (callAnswerType != null) {
                if (callAnswerType.equals("CallEnd")) {
                    endCall();
                } else if (callAnswerType.equals("answerTimer")) {
                    long timerCount = intent.getLongExtra("callAnswerTime", 0);
                    if (timeTextView != null && !reconnecting)
                        timeTextView.setText(CallUtils.formatDuration(timerCount));
                    CallOverlayView overlay = BridaNor.overlayView;
                    if (overlay != null) overlay.setCurrentTime(CallUtils.formatDuration(timerCount));
                }
            }
        }
    }

    /**
     * Any broadcast on the outgoing action ends the ringing call: the service stops, the activity
     * finishes and the timeout is cancelled.
     */
    private class CallEndReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            stopOutgoingCall();
            finish();
            cancelFinishTimer();
        }
    }

    /**
     * Converts pinch scale into seek-bar progress, in hundredths above 1×, and is disabled in
     * button mode.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float zoomScale;
        private float zoomStartProgress;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!canZoom() || useZoomButton) return false;
            zoomScale = 1.0f;
            // Start value is the zoom × 100, so progress 50 (1.5×) gives 150.
            zoomStartProgress = cameraZoomSeek.getProgress() + 100;
            showCameraZoomControls();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            cancelHideControls();

            float scaleFactor = detector.getScaleFactor();
            zoomScale *= scaleFactor;
            // For example a start of 150 pinched to scale 2.0 gives 150 × 2 − 100 = 200, or 3.0×;
            // the seek bar clamps the value to its range and its change listener applies the zoom.
            int newProgress = (int) (zoomStartProgress * zoomScale) - 100;
            cameraZoomSeek.setProgress(newProgress);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scheduleHideControls();
        }
    }

    /**
     * Call data from the intent; null when launched without a parcel, and many UI paths fall back
     * to intent JSON or default colors in that case.
     */
    private CallParcel callInfo;
}
