package com.calvonia.base.util;

import android.app.ActivityManager;
import android.content.Context;

import com.calvonia.AppCache;

/**
 * Device capability checks for features that cost memory or CPU, such as the live push
 * resolution.
 */
public class DeviceUtil {

    /**
     * True when the system marks the device as low on RAM.
     */
    public static boolean isLowEndDevice() {
        ActivityManager am = (ActivityManager) AppCache.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }
}
