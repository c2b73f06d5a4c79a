package overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.call.CallParcel;
import net.bridanor.bridanor.BridaNor;
import net.bridanor.bridanor.R;
import net.bridanor.bridanor.call.VideoCallActivity;

/**
 * Small floating window of a running call, shown over the app's screens while the call screen is
 * away: the other side's video (or nothing when their camera is off) and the call time. Tapping it
 * brings the call screen back.
 */
public class CallOverlayView extends RelativeLayout {
    public CallParcel callParcel;

    private final View videoView;
    private final TextView timeText;

    public CallOverlayView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_call_overlay, this, true);
        videoView = findViewById(R.id.inCallVideoView);
        timeText = findViewById(R.id.inCallTimeText);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), VideoCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(intent);
            }
        });
    }

    /** Attaches the overlay to the screen in front (never the call screen) and makes it visible. */
    public void show() {
        Activity activity = BridaNor.getVisibleActivity();
        ViewGroup content = activity != null ? (ViewGroup) activity.findViewById(android.R.id.content) : null;
        if (content != null && getParent() != content) {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
            int width = (int) BridaNor.dpToPx(110), height = (int) BridaNor.dpToPx(150);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.END);
            params.topMargin = params.rightMargin = (int) BridaNor.dpToPx(16);
            content.addView(this, params);
        }
        setAlpha(1f);
        setVisibility(VISIBLE);
    }

    public void setOverlayVisible(boolean visible) {
        videoView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setCurrentTime(String time) {
        timeText.setText(time);
    }

    public void destroy() {
        setOnClickListener(null);
        callParcel = null;
    }
}
