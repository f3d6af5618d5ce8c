/*
 * Builds the User-Agent string that UserAgentInterceptor puts on requests, from fixed labels and
 * device facts (OS release, model, manufacturer, SDK level, network type, locale); it is formatted
 * once when the class loads, so a later network or locale change does not show in it.
 */
package com.calvonia.network.download;

import android.os.Build;

import com.calvonia.WeikeApplicationLike;
import com.util.display.NetworkUtil;

import java.util.Locale;

public class UserAgent {


    private static final String FLAVOR = "";

    /**
     * user agent
     */
    public static final String USER_AGENT = String.format(" Lectern/%s SystemName/%s SystemVersion/%s Device/%s NetType/%s Language/%s DeviceName/%s SdkVersion/%d Flavor/%s LecternVersion/%d",
            "1.0.0.0", "Android", Build.VERSION.RELEASE, sanitize(Build.MODEL),
            NetworkUtil.getNetworkTypeName(WeikeApplicationLike.getContext()),
            Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry(),
            sanitize(Build.MANUFACTURER), Build.VERSION.SDK_INT, FLAVOR, 10000000);

    /**
     * The same value, under the names the settings and network-test screens show it by.
     */
    public static final String userAgent = USER_AGENT;

    public static final String userAgentString = USER_AGENT;

    /**
     * 处理异常字符
     */
    public static String sanitize(String string) {
        if (string == null) {
            return "unknown";
        }
        int length = string.length();
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);
            // Any control character or any char from DEL upward, and so every non-ASCII letter,
            // turns the whole value into "unknown" instead of being dropped; for example "AB-12"
            // passes unchanged, while a name containing "é" becomes "unknown".
            if (c <= '\u001f' || c >= '\u007f') {
                return "unknown";
            }
        }
        return string;
    }
}
