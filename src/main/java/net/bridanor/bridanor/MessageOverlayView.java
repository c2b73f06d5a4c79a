package net.bridanor.bridanor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Overlay that shows an opened text message above the conversation.
 */
public class MessageOverlayView extends RelativeLayout {
    public MessageOverlayView(Context context) {
        super(context);
    }

    public MessageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
