/*
 * Adjusts a window's system bars: makes the status or navigation bar transparent by laying content
 * out behind it, sets bar colors, and switches status bar icons between dark and light. The
 * Activity overloads check for API 21 and pass the Window to the Window overloads, which do no
 * version check themselves. setLightStatusBar tries the MIUI extra flag, then the Meizu flag
 * field, both through reflection, and every branch also applies the standard light-status-bar flag
 * where API 23 allows.
 */
package app.statusbar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {

    /**
     * 透明NavigationBar，android 5.0以上才能使用
     * @param activity activity
     */
    public static void setNavigationBarTransparent(Activity activity) {
        // Callers of the Window overload must make this check themselves, because
        // setNavigationBarColor needs API 21.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setNavigationBarTransparent(activity.getWindow());
        }
    }

    /**
     * 透明NavigationBar，android 5.0以上才能使用
     * @param window window
     */
    public static void setNavigationBarTransparent(Window window) {
        View decorview = window.getDecorView();
        // Starts from the current flags and ORs in new ones, so flags set elsewhere are kept.
        int option = decorview.getSystemUiVisibility();
        option |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION; // lay out behind the NavigationBar
        option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE; // stable layout
        decorview.setSystemUiVisibility(option);
        // A transparent bar lets the content laid out behind it show through.
        window.setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * 透明StatusBar，android 5.0以上才能使用
     * @param activity activity
     */
    public static void setStatusBarTransparent(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarTransparent(activity.getWindow());
        }
    }

    /**
     * 透明StatusBar，android 5.0以上才能使用
     * @param window window
     */
    public static void setStatusBarTransparent(Window window) {
            View decorview = window.getDecorView();
            // Same approach as the navigation bar: existing flags are kept and only added to.
            int option = decorview.getSystemUiVisibility();
            option |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN; // full screen layout
            option |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE; // stable layout
            decorview.setSystemUiVisibility(option);
            window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * android6.0及以上版本适用
     *
     * @param window window
     * @param dark   status bar icon color
     * @return 不符合版本返回false 否则返回true
     */
    private static boolean setLightStatusBarFlag(Window window, boolean dark) {
        // The light-status-bar flag exists from API 23; below that nothing changes and false is
        // returned. When dark is true the flag is set for dark icons; when false, only that bit is
        // cleared with a mask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            if(dark){
                int ui = decorView.getSystemUiVisibility();
                decorView.setSystemUiVisibility(ui | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }else {
                int ui = decorView.getSystemUiVisibility();
                decorView.setSystemUiVisibility(ui & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
            }
            return true;
        }
        return false;
    }

    /**
     * @param window window
     * @param dark status bar icon color
     * @return success
     */
    private static boolean setMiuiLightStatusBar(Window window, boolean dark) {
        Class<? extends Window> clazz = window.getClass();
        try {
            int darkModeFlag;
            // On devices without this class the lookup throws, and the method returns false.
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the argument to getInt is not used.
            darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            if(dark){
                extraFlagField.invoke(window,darkModeFlag,darkModeFlag);//状态栏黑色字体
            }else{
                // setExtraFlags takes a value and a mask; a value of 0 under the mask clears only
                // the dark-mode bit.
                extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    private static boolean setMeizuLightStatusBar(Window window, boolean dark) {
        boolean result = false;
        try {
            WindowManager.LayoutParams lp = window.getAttributes();
            // Both fields are looked up on the platform LayoutParams class and made accessible; on
            // devices that lack them the lookup throws and false is returned.
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if (dark) {
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp, value);
            // The flags were changed on the attributes object, so it must be set back for the
            // window to apply them.
            window.setAttributes(lp);
            result = true;
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * 设置底部导航栏颜色，android 5.0以上才能使用
     */
    public static void setNavigationBarColor(Activity activity, int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setNavigationBarColor(activity.getWindow(), color);
        }
    }

    /**
     * 设置底部导航栏颜色，android 5.0以上才能使用
     */
    public static void setNavigationBarColor(Window window, int color) {
        // The window must draw the system bar backgrounds for the color set next to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(color);
    }

    /**
     * 设置顶部状态栏颜色，android 5.0以上才能使用
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            setStatusBarColor(activity.getWindow(), color);
        }
    }

    /**
     * 设置顶部状态栏颜色，android 5.0以上才能使用
     */
    public static void setStatusBarColor(Window window, int color) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Set to light status bar
     */
    public static boolean setLightStatusBar(Activity activity, boolean dark) {
        return setLightStatusBar(activity.getWindow(), dark);
    }

    /**
     * Set to Light status bar; tries the MIUI and Meizu flags first.
     */
    public static boolean setLightStatusBar(Window window, boolean dark) {
        // On a MIUI device the first call succeeds, the standard flag is also set, and true is
        // returned even below API 23. On a device with neither vendor hook, the result is
        // setLightStatusBarFlag's alone, which is false below API 23.
        boolean result;
        boolean success = setMiuiLightStatusBar(window,dark);
        if(success){
            setLightStatusBarFlag(window,dark);
            result = true;
        }else {
            success = setMeizuLightStatusBar(window,dark);
            if(success){
                setLightStatusBarFlag(window,dark);
                result = true;
            }else{
                result = setLightStatusBarFlag(window,dark);
            }
        }
        return result;
    }
}
