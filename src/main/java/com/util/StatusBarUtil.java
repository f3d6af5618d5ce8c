/*
 * Changes an activity window's status bar: its background color, whether its icons are drawn dark
 * for a light background, and whether content draws behind it. Dark-icon requests try two vendor
 * hooks reached by reflection before falling back to the standard API 23 flag, and they report
 * which path succeeded as an int. Each reflective hook catches every exception, logs it and
 * returns false, so a device without that hook falls through to the next choice. Translucency goes
 * through applyTranslucent, which picks window flags by API level.
 */
package com.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.util.log.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 设置状态栏模式 
 * 
 */
public class StatusBarUtil {

    /**
     * 将该Activity状态栏设置颜色
     *
     * @param activity
     * @param colorId
     */
    @SuppressWarnings("WeakerAccess")
    public static void setStatusBarColorRes(Activity activity, int colorId) {
        // colorId is a resource id, resolved here to an ARGB value before it is applied.
        int color = ContextCompat.getColor(activity, colorId);
        applyStatusBarColor(activity, color);
    }

    private static void applyStatusBarColor(Activity activity, @ColorInt int color) {
        // The window color setter exists from API 21, so on older versions the color is not
        // applied at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // KITKAT 上不做处理
        }
    }

    /**
     * 设置状态栏深色浅色切换
     */
    public static int setStatusBarLightMode(Activity activity) {
        // Result codes: 0 means nothing was applied (below API 19, or neither hook worked and the
        // level is below API 23), 1 the first reflective hook, 2 the second reflective hook, 3 the
        // standard light-status-bar flag.
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiLightMode(activity, true)) {
                result = 1;
            } else if (setFlymeLightMode(activity.getWindow(), true)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = activity.getWindow().getDecorView();
                // setSystemUiVisibility replaces the whole flag set, so this call keeps
                // layout-fullscreen for drawing under the bar and clears any other flag set
                // earlier on the decor view.
                int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                decorView.setSystemUiVisibility(flags);
                result = 3;
            }
        }
        return result;
    }


    public static int clearStatusBarLightMode(Activity activity) {
        int result = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiLightMode(activity, false)) {
                result = 1;
            } else if (setFlymeLightMode(activity.getWindow(), false)) {
                result = 2;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = activity.getWindow().getDecorView();
                // Zero clears every system UI flag, including the layout-fullscreen flag that the
                // light-mode call sets.
                int flags = 0;
                decorView.setSystemUiVisibility(flags);
                result = 3;
            }
        }
        return result;
    }

    /**
     * dark true sets the hidden flag bit in the window's LayoutParams and false clears it. The bit
     * is read from a private static field and the flags from a private instance field, so
     * setAccessible is needed, and a missing field throws an exception that is caught below.
     */
    public static boolean setFlymeLightMode(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // getInt(null) reads a static field, so no instance is passed.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // The edited LayoutParams only take effect once they are handed back through
                // setAttributes.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {
                LogUtil.info("FlymeSetStatusBarLightMode", e.getMessage());
            }
        }
        return result;
    }


    /**
     * Calls a setExtraFlags(value, mask) method found by reflection on the window's runtime class.
     * Passing the flag as both value and mask turns it on, and passing 0 with the mask turns it
     * off. On API 23 and above the standard light-status-bar flags are also set or cleared.
     */
    public static boolean setMiuiLightMode(Activity activity, boolean dark) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {
            Class clazz = window.getClass();
            try {
                @SuppressLint("PrivateApi")
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so getInt ignores its object argument.
                int darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                result = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (dark) {
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    } else {
                        activity.getWindow().getDecorView().setSystemUiVisibility(0);
                    }
                }
                return true;
            } catch (Exception e) {
                // Any failure, such as the class not existing on this device, leaves result false
                // so callers try the next path.
                LogUtil.wtf("StatusBar", e.getMessage());

            }
        }
        return result;
    }

    /**
     * 使状态栏透明
     *
     * @param activity 需要设置的activity
     */
    public static void setTranslucentStatus(Activity activity) {
        setTranslucentStatus(activity.getWindow());
    }

    public static void setTranslucentStatus(Window window) {
        // The fixed color argument is only used on API 21 and 22; on API 23 and above
        // applyTranslucent sets a fully transparent bar.
        applyTranslucent(window, 0x40000000);
    }

    private static boolean supportsTranslucent() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void applyTranslucent(Window w, @ColorInt int color) {
        // Below API 19 nothing changes.
        if (!supportsTranslucent()) {
            return;
        }
        // API 19 and 20 only offer the translucent-status window flag, which makes the bar
        // translucent and lets content draw under it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                View decorView = w.getDecorView();
                // Layout-fullscreen together with layout-stable lets content extend behind the
                // status bar while the insets reported to the layout stay constant.
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The translucent flag must be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
                    // added, otherwise setStatusBarColor has no effect.
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    w.setStatusBarColor(Color.TRANSPARENT);
                } else {
                    w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    // API 21 and 22 take the caller's color instead of transparent.
                    w.setStatusBarColor(color);
                }
            }
        }
    }
}
