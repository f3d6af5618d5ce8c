/*
 * Caches the system display metrics in static fields, which initMetrics fills when the class
 * loads, and converts dp and sp to pixels with the cached densities. Status and navigation bar
 * heights come from system dimension resources, with fallbacks for the status bar. The fields are
 * a snapshot from load time and change only if initMetrics runs again.
 */
package com.util.display;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.util.log.LogUtil;

import java.lang.reflect.Field;

public class ScreenUtil {

	public static int screenWidth;
	public static int screenHeight;
	public static int screenShortSide;
	public static int screenLongSide;
	public static float density;
	public static float scaledDensity;
	public static float xdpi;
	public static float ydpi;
	public static int densityDpi;


	public static int statusBarHeight;
    public static int navigationBarHeight;
    private static double defaultRatio = 0.85;
	static {
		initMetrics();
	}
	
	public static int dp2px(float dp) {
		// Adds 0.5 before truncating to round to the nearest pixel: 10 dp at density 2.75 gives
		// 27.5 + 0.5 = 28.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * The current screen width in pixels, read from the context's display metrics, so it follows
	 * rotation unlike the screenWidth field.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int sp2px(float sp) {
		return (int) (sp * scaledDensity + 0.5f);
	}


	public static void initMetrics() {
		final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
        screenShortSide = screenWidth > screenHeight ? screenHeight : screenWidth;
        screenLongSide = screenWidth < screenHeight ? screenHeight : screenWidth;
		// density must be set before getStatusBarHeight runs below, because that method's last
		// fallback converts 25 dp with it.
		density = displayMetrics.density;
		scaledDensity = displayMetrics.scaledDensity;
		xdpi = displayMetrics.xdpi;
		ydpi = displayMetrics.ydpi;
		densityDpi = displayMetrics.densityDpi;

		statusBarHeight = getStatusBarHeight();
        navigationBarHeight = getNavigationBarHeight();
		LogUtil.debug("ScreenUtil", "screenWidth=" + screenWidth + " screenHeight=" + screenHeight
				+ " density=" + density);
	}
	
	public static int getStatusBarHeight() {
        // A positive cached value is returned without a lookup. Each fallback runs only while the
        // height is still zero or less, and the last one uses 25 dp.
        if(statusBarHeight <= 0){
            int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = Resources.getSystem().getDimensionPixelSize(resourceId);
            }
        }
        if (statusBarHeight <= 0) {
            // 通过反射读取系统内部资源作为后备
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object dimenInstance = c.newInstance();
                Field field = c.getField("status_bar_height");
                int dimenId = (Integer) field.get(dimenInstance);
                statusBarHeight = Resources.getSystem().getDimensionPixelSize(dimenId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(statusBarHeight <= 0)
            statusBarHeight = dp2px(25);
		return statusBarHeight;
	}

    public static int getNavigationBarHeight() {
        int result = 0;
		Resources resources = Resources.getSystem();
		// Returns 0 when the platform defines no such dimension.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
		}
		return result;
    }

    public static int getVisibleHeight(Context context){
        if(context == null){
            return screenHeight;
        }
        Rect r = new Rect();
        // A context that is not an Activity fails the cast and falls back to the cached full
        // screen height, as a null context does above.
        try {
            ((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        } catch (ClassCastException ex) {
            ex.printStackTrace();
            return screenHeight;
        }
        // Height of the window's visible display frame, which shrinks when system windows cover
        // part of the window.
        return r.height();
    }
	
}
