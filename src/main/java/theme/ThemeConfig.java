package theme;

import android.content.res.ColorStateList;

/**
 * Colours of the picker: the tint of its check boxes and radio buttons, and the navigation bar.
 */
public class ThemeConfig {
    private final ColorStateList tintList;
    private final int navigationBarColor;

    public ThemeConfig(ColorStateList tintList, int navigationBarColor) {
        this.tintList = tintList;
        this.navigationBarColor = navigationBarColor;
    }

    public ColorStateList getTintList() {
        return tintList;
    }

    public int getNavigationBarColor() {
        return navigationBarColor;
    }
}
