package net.bridanor.bridanor;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Every instance uses the typeface from BridaNor.getIconFont() as soon as it is inflated.
 */
public class DatFontTextView extends AppCompatTextView {

    public DatFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    private void applyFont() {
        Typeface typeface = BridaNor.getIconFont();
        setTypeface(typeface);
    }
}
