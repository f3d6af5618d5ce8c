/*
 * Stores account data in the app-private "Calvonia" preferences file by passing isMain true to
 * PreferenceHelper's generic putValue and getValue, and adds named accessors for the account,
 * token and login token. Each put writes synchronously and returns whether the commit succeeded.
 */
package com.calvonia.config.preference;

/**
 * 帐号配置的保存
 */

public class AccountPrefs {

    /**
     * All methods here use the "Calvonia" file (isMain true), kept apart from the file that
     * PreferenceHelper's typed helpers use.
     */
    public static boolean putString(String key, String value) {
        return PreferenceHelper.putValue(key, value, "String", true);
    }

    public static boolean putInt(String key, int value) {
        return PreferenceHelper.putValue(key, value, "int", true);
    }

    public static boolean putBoolean(String key, boolean value) {
        return PreferenceHelper.putValue(key, value, "boolean", true);
    }

    public static String getString(String key, String defaultValue) {
        return (String) PreferenceHelper.getValue(key, defaultValue, "String", true);
    }

    public static int getInt(String key, int defaultValue) {
        // The Object from getValue is unboxed here, so this throws ClassCastException if the key
        // holds a value of another type.
        return (int) PreferenceHelper.getValue(key, defaultValue, "int", true);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return (boolean) PreferenceHelper.getValue(key, defaultValue, "boolean", true);
    }

    /**
     * Wipes the whole "Calvonia" file, including account, token, login_token and anything else
     * written with isMain true.
     */
    public static boolean clear() {
        return PreferenceHelper.clear(true);
    }

    /**
     * The setters drop the commit result, so the caller does not learn of a failed write.
     */
    public static void setAccount(String account) {
        AccountPrefs.putString("account", account);
    }

    /**
     * Returns an empty string when nothing was saved or after clear().
     */
    public static String getAccount() {
        return AccountPrefs.getString("account", "");
    }

    public static void setToken(String token) {
        AccountPrefs.putString("token", token);
    }

    public static String getToken() {
        return AccountPrefs.getString("token", "");
    }

    public static void setLoginToken(String token) {
        AccountPrefs.putString("login_token", token);
    }

    public static String getLoginToken() {
        return AccountPrefs.getString("login_token", "");
    }

}
