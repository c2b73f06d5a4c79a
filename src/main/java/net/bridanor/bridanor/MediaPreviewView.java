package net.bridanor.bridanor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Preview of the media attached to a message that is being composed.
 */
public class MediaPreviewView extends RelativeLayout {
    public MediaPreviewView(Context context) {
        super(context);
    }

    public MediaPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
