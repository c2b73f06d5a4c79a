/*
 * Text span that draws with a given Typeface object instead of one looked up by family name. Both
 * the draw and measure passes call applyTypeface, so width and rendering stay the same. When the
 * new typeface lacks bold or italic that the paint's previous typeface had, it fakes them with
 * fake-bold text and a negative skew.
 */
package net.bridanor.bridanor;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface typeface;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        typeface = type;
    }

    private static void applyTypeface(Paint paint, Typeface typeface) {
        int oldStyle;
        Typeface old = paint.getTypeface();
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        if (typeface != null) {
            // The bits left are styles the old typeface had that the new one lacks. An old
            // BOLD_ITALIC (3) replaced by NORMAL (0) gives 3, so both fake bold and skew are
            // applied.
            int fake = oldStyle & ~typeface.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
        }

        // A null typeface is still set on the paint, after the style checks above have been
        // skipped.
        paint.setTypeface(typeface);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }
}
