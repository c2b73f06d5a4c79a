package net.bridanor.bridanor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Overlay that shows an opened media message above the conversation.
 */
public class MediaOverlayView extends RelativeLayout {
    public MediaOverlayView(Context context) {
        super(context);
    }

    public MediaOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
