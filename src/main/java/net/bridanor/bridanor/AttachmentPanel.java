package net.bridanor.bridanor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Panel of attachment choices under the compose bar of a conversation.
 */
public class AttachmentPanel extends RelativeLayout {
    public AttachmentPanel(Context context) {
        super(context);
    }

    public AttachmentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
