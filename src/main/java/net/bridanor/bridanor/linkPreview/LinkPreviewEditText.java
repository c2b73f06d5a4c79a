/*
 * EditText that forwards each selection change to one optional listener before the superclass
 * handles it.
 */
package net.bridanor.bridanor.linkPreview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class LinkPreviewEditText extends AppCompatEditText {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int selStart, int selEnd);
    }

    private LinkPreviewEditText.OnSelectionChangedListener selectionListener;

    public LinkPreviewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The listener is null until setOnSelectionChangedListener is called, so earlier changes
        // only reach the superclass.
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(selStart, selEnd);
        }

        super.onSelectionChanged(selStart, selEnd);

    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setOnSelectionChangedListener(LinkPreviewEditText.OnSelectionChangedListener listener) {
        selectionListener = listener;
    }
}
