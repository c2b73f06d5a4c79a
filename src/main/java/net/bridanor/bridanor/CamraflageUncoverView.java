/*
 * A two-state toggle: a tap anywhere on the layout flips mode between 0 and 1, redraws the two
 * dots and the label, then reports the new mode to the ModeListener. setDefaultMode sets the mode
 * from code and redraws without calling the listener.
 */
package net.bridanor.bridanor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class CamraflageUncoverView extends RelativeLayout {
    Context context;
    LayoutInflater inflater;
    private View dot1;
    private View dot2;
    private TextView modeText;
    /**
     * Taps only ever produce 0 or 1. Any other value passed to setDefaultMode leaves both dots
     * inactive and the label unchanged in updateView.
     */
    private int mode = 0;
    private ModeListener modeListener = null;
    private int defaultMode = 0;

    public interface ModeListener {
        void onModeChanged(int mode);
    }

    public CamraflageUncoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        this.context = context;
        initView();
    }

    public void initView() {
        // The layout is attached to this view here, so the findViewById calls below only work
        // after this line.
        inflater.inflate(R.layout.camraflage_uncover_view, this, true);
        this.dot1 = findViewById(R.id.camraflageUncoverViewDot1);
        this.dot2 = findViewById(R.id.camraflageUncoverViewDot2);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any mode other than 0, including an odd value from setDefaultMode, becomes 0 on
                // the next tap.
                if (mode == 0) {
                    mode = 1;
                } else {
                    mode = 0;
                }
                updateView();
                // The listener fires after the redraw, and only for taps.
                if (modeListener != null) {
                    modeListener.onModeChanged(mode);
                }
            }
        });
        this.modeText = findViewById(R.id.camraflageUncoverViewText);
        this.modeText.setTypeface(BridaNor.getGlyphFont());
        this.updateView();
    }

    public void updateView() {
        // Both dots are reset first, so that for modes 0 and 1 exactly one dot ends up active.
        this.dot1.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_fourfinger_inactive));
        this.dot2.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_fourfinger_inactive));
        if (mode == 0) {
            this.dot1.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_fourfinger_active));
            this.modeText.setText(AppStorage.getStringRes(this.context, R.string.text_hold_open));
        } else if (mode == 1) {
            this.dot2.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_fourfinger_active));
            this.modeText.setText(AppStorage.getStringRes(this.context, R.string.text_anti_screenshot));
        }
    }

    public int getMode() {
        return mode;
    }

    public void setDefaultMode(int mode) {
        defaultMode = mode;
        this.mode = mode;
        updateView();
    }

    public void setModeListener(ModeListener listener) {
        modeListener = listener;
    }

}
