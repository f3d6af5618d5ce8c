package com.calvonia.base.util;

import android.text.TextUtils;

import com.calvonia.config.preference.PreferenceHelper;

/**
 * The type Environment util.
 */
public class EnvironmentUtil {

    /**
     * Is debug environment boolean.
     *
     * @return the boolean
     */
    //是否为调试环境
    public static boolean isDebugEnvironment() {
        // Only a stored type of 2 means debug. A stored 3, the default 1 and any other value all
        // mean not debug.
        switch (PreferenceHelper.getInt("key_environment_type", 1)) {
            case 2:
                return true;
            case 3:
                return false;
            default:
                return false;
        }
    }

    /**
     * Gets network port.
     *
     * @return the network port
     */
    public static String getNetworkPort() {
        return PreferenceHelper.getString("key_environment_network_port", "");
    }

    /**
     * Gets url port.
     *
     * @return the url port
     */
    public static String getUrlPort() {
        return PreferenceHelper.getString("key_environment_url_port", "");
    }

    /**
     * Gets debug base url.
     *
     * @return the debug base url
     */
    public static String getDebugBaseUrl() {
        // A stored URL port replaces the whole debug base URL, not just the port. When it is
        // empty, the built-in host is used.
        String urlPort = getUrlPort();
        if (TextUtils.isEmpty(urlPort)) {
            return "http://dbg.host.example";
        }
        return urlPort;
    }
}
