/* Stand-in for the Twilio Video SDK (see Video): a view a video track renders to; with no media engine it shows its background. */
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import tvi.webrtc.RendererCommon;
import tvi.webrtc.VideoSink;

public class VideoTextureView extends View implements VideoSink {
    private VideoScaleType videoScaleType = VideoScaleType.ASPECT_FIT;
    private boolean mirror;
    private RendererCommon.RendererEvents listener;

    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }

    public VideoScaleType getVideoScaleType() {
        return videoScaleType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setListener(RendererCommon.RendererEvents listener) {
        this.listener = listener;
    }
}
