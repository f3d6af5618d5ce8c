package com.calvonia.floatview;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether the app may draw floating windows: from Android 6 the user grants the overlay
 * permission; before that it always may.
 */
public class PermissionUtil {

    private PermissionUtil() {
    }

    public static boolean hasPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
