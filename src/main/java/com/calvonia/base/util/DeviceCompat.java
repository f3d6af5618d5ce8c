/*
 * Returns false only for a Meizu device, matched case-insensitively on the sanitized manufacturer
 * name, running Android 8 (Oreo) or later; an empty manufacturer name gives true.
 */
package com.calvonia.base.util;

import android.os.Build;
import android.text.TextUtils;

import com.calvonia.network.download.UserAgent;

/**
 * 设备兼容类
 */
public class DeviceCompat {

    /**
     * 魅族设备且系统版本 >= Android 8 时返回false，其余情况返回true
     *
     * @return false：Android 8及以上的魅族，true：其他
     */
    public static boolean isNotMeizuOnOreoOrLater() {
        String manufacturer = UserAgent.sanitize(Build.MANUFACTURER);
        if (TextUtils.isEmpty(manufacturer)) {
            return true;
        }
        return !"meizu".equals(manufacturer.toLowerCase()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }
}
