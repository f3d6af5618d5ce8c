/*
 * Reads and writes typed values in app-private SharedPreferences files, and keeps the server host
 * addresses and a device id. The typed helpers all go through putValue and getValue with a type
 * tag and isMain false, and AccountPrefs uses the same pair with isMain true. A type tag selects
 * the matching SharedPreferences call, and each write is committed synchronously. Host values live
 * in a separate file chosen by debug mode, where getHost falls back to built-in defaults for each
 * known key and getOrCreateDeviceId keeps a random id.
 */
package com.calvonia.config.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvonia.AppCache;
import com.calvonia.base.util.EnvironmentUtil;
import com.calvonia.network.audio.ApiConfig;

import java.util.Set;
import java.util.UUID;

/**
 * 通用的配置保存
 */

public class PreferenceHelper {

    /**
     * isMain true selects the "Calvonia" file that AccountPrefs uses. False selects
     * "Calvonia_App", which every typed helper in this class uses. Both files are private to the
     * app.
     */
    private static SharedPreferences getPrefs(boolean isMain) {

        return AppCache.getAppContext().getSharedPreferences(isMain ? "Calvonia" : "Calvonia_App", Context.MODE_PRIVATE);
    }

    public static boolean putString(String key, String value) {
        return putValue(key, value, "String", false);
    }

    public static boolean putInt(String key, int value) {
        return putValue(key, value, "int", false);
    }

    public static boolean putBoolean(String key, boolean value) {
        return putValue(key, value, "boolean", false);
    }

    public static boolean putFloat(String key, float value) {
        return putValue(key, value, "float", false);
    }

    public static boolean putLong(String key, long value) {
        return putValue(key, value, "long", false);
    }

    public static boolean putStringSet(String key, Set<String> value) {
        return putValue(key, value, "Set", false);
    }

    public static String getString(String key, String defaultValue) {
        return (String) getValue(key, defaultValue, "String", false);
    }

    /**
     * Each getter casts the Object from getValue back to its type, unboxing primitives; getInt on
     * a key stored as a String throws ClassCastException.
     */
    public static int getInt(String key, int defaultValue) {
        return (int) getValue(key, defaultValue, "int", false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return (boolean) getValue(key, defaultValue, "boolean", false);
    }

    public static float getFloat(String key, float defaultValue) {
        return (float) getValue(key, defaultValue, "float", false);
    }

    public static long getLong(String key, long defaultValue) {
        return (long) getValue(key, defaultValue, "long", false);
    }

    public static Set<String> getStringSet(String key, Set<String> defaultValue) {
        return (Set<String>) getValue(key, defaultValue, "Set", false);
    }

    /**
     * 保存对象
     */
    public static boolean putValue(String key, Object value, String type, boolean isMain) {

        SharedPreferences.Editor editor = getPrefs(isMain).edit();
        // The type tag must be one of the exact strings below; any other tag, including "Set",
        // falls to the default and stores the value as a string set, so a wrong tag with a non-set
        // value throws ClassCastException.
        switch (type) {
            case "String":
                editor.putString(key, (String) value);
                break;
            case "int":
                // Casting the Object to int unboxes an Integer; passing another boxed type such as
                // Long throws ClassCastException.
                editor.putInt(key, (int) value);
                break;
            case "boolean":
                editor.putBoolean(key, (boolean) value);
                break;
            case "float":
                editor.putFloat(key, (float) value);
                break;
            case "long":
                editor.putLong(key, (long) value);
                break;
            default:
                editor.putStringSet(key, (Set<String>) value);
                break;
        }

        // commit writes to disk before returning and reports success as true or false.
        return editor.commit();
    }

    /**
     * 取得保存的对象
     */
    public static Object getValue(String key, Object defaultValue, String type, boolean isMain) {
        SharedPreferences preferences = getPrefs(isMain);
        // Tags match putValue's, so a value must be read back with the tag it was written with;
        // the default value's cast must also fit the tag, and a missing key returns that default.
        switch (type) {
            case "String":
                return preferences.getString(key, (String) defaultValue);
            case "int":
                return preferences.getInt(key, (int) defaultValue);
            case "boolean":
                return preferences.getBoolean(key, (boolean) defaultValue);
            case "float":
                return preferences.getFloat(key, (float) defaultValue);
            case "long":
                return preferences.getLong(key, (long) defaultValue);
            default:
                return preferences.getStringSet(key, (Set<String>) defaultValue);
        }
    }

    /**
     * 清空
     */
    public static boolean clear(boolean isMain) {
        // Removes every key in the chosen file in one synchronous commit; with true this also
        // drops the account values that AccountPrefs stores.
        return getPrefs(isMain).edit().clear().commit();
    }

    public static boolean remove(String key, boolean isMain) {
        // Only the chosen file is touched; the same key in the other file stays.
        return getPrefs(isMain).edit().remove(key).commit();
    }

    /**
     * Without isMain the key is removed from the "Calvonia_App" file, matching the typed helpers
     * above.
     */
    public static boolean remove(String key){
        return remove(key,false);
    }

    /**
     * Writes an override for a host key. The file is chosen by
     * EnvironmentUtil.isDebugEnvironment(), while getHost chooses by ApiConfig.debug, so a saved
     * value is read back only when both agree on debug mode.
     */
    public static boolean setHost(String key, String value) {

        if (EnvironmentUtil.isDebugEnvironment()) {

            SharedPreferences.Editor editor = AppCache.getAppContext().getSharedPreferences("debug_Calvonia_Host", Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            return editor.commit();
        } else {
            SharedPreferences.Editor editor = AppCache.getAppContext().getSharedPreferences("Calvonia_Host", Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            return editor.commit();
        }

    }

    /**
     * Returns the saved value for a known host key, or the built-in default for the current mode
     * when none is saved. A key not listed in the switch returns an empty string and reads
     * nothing.
     */
    public static String getHost(String key) {
        SharedPreferences sharedPreferences;

        // Debug mode selects both the file and the defaults, so debug and release overrides never
        // mix.
        if (ApiConfig.debug) {
            sharedPreferences = AppCache.getAppContext().getSharedPreferences("debug_Calvonia_Host", Context.MODE_PRIVATE);
        } else {
            sharedPreferences = AppCache.getAppContext().getSharedPreferences("Calvonia_Host", Context.MODE_PRIVATE);
        }
        String result = "";

        // Both branches list the same keys. The file download address and port defaults are
        // identical in both.
        if (ApiConfig.debug) {
            switch (key) {
                case "key_host_gateway":
                    result = sharedPreferences.getString("key_host_gateway", "https://gateway.test.gatewayapp.example");
                    break;
                case "key_host_api":
                    result = sharedPreferences.getString("key_host_api", "http://dbg.api.mediaapp.example");
                    break;
                case "key_host_new_api":
                    result = sharedPreferences.getString("key_host_new_api", "http://dev.media.courseapp.example");
                    break;
                case "key_host_admin":
                    result = sharedPreferences.getString("key_host_admin", "http://dev.admin.courseapp.example");
                    break;
                case "key_host_auth":
                    result = sharedPreferences.getString("key_host_auth", "http://dev.open.courseapp.example");
                    break;
                case "key_host_config":
                    result = sharedPreferences.getString("key_host_config", "http://conf.mediaapp.example");
                    break;
                case "key_host_push":
                    result = sharedPreferences.getString("key_host_push", "http://dev.push.pushapp.example/");
                    break;
                case "key_host_file_download":
                    result = sharedPreferences.getString("key_host_file_download", "127.0.0.1");
                    break;
                case "key_host_file_download_port":
                    result = sharedPreferences.getString("key_host_file_download_port", "1080");
                    break;
                case "key_device_id":
                    // The default argument is evaluated before getString runs, so
                    // getOrCreateDeviceId has already stored an id when none existed and both
                    // calls yield the same id; this also updates AppCache on every lookup.
                    result = sharedPreferences.getString("key_device_id", getOrCreateDeviceId());
                    break;
                default:
                    break;
            }
        }else {
            switch (key) {
                case "key_host_gateway":
                    result = sharedPreferences.getString("key_host_gateway", "https://gateway.courseapp.example");
                    break;
                case "key_host_api":
                    result = sharedPreferences.getString("key_host_api", "https://api.mediaapp.example");
                    break;
                case "key_host_new_api":
                    result = sharedPreferences.getString("key_host_new_api", "https://api.courseapp.example");
                    break;
                case "key_host_admin":
                    result = sharedPreferences.getString("key_host_admin", "https://admin.courseapp.example");
                    break;
                case "key_host_auth":
                    result = sharedPreferences.getString("key_host_auth", "https://open.courseapp.example");
                    break;
                case "key_host_config":
                    result = sharedPreferences.getString("key_host_config", "https://conf.mediaapp.example");
                    break;
                case "key_host_push":
                    result = sharedPreferences.getString("key_host_push", "https://push.courseapp.example/");
                    break;
                case "key_host_file_download":
                    result = sharedPreferences.getString("key_host_file_download", "127.0.0.1");
                    break;
                case "key_host_file_download_port":
                    result = sharedPreferences.getString("key_host_file_download_port", "1080");
                    break;
                case "key_device_id":
                    result = sharedPreferences.getString("key_device_id", getOrCreateDeviceId());
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Reads the id stored under "key_device_id" in the host file that getHost uses. When none is
     * stored, it makes a new random UUID and saves it. The id is passed to AppCache.
     */
    public static String getOrCreateDeviceId(){
        // Same file choice as getHost, so the id read here and the one under the key_device_id
        // host key are one value.
        SharedPreferences prefs = AppCache.getAppContext().getSharedPreferences(ApiConfig.debug ? "debug_Calvonia_Host" : "Calvonia_Host", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("key_device_id", null);
        // null marks a missing key, since getString returns the default only then; a stored empty
        // string is kept as the id.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // commit rather than apply, so the id is on disk before it is returned and a second
            // call reads it back instead of making another.
            prefs.edit().putString("key_device_id", deviceId).commit();
        }
        // Runs on both paths, so AppCache gets the id even when it was already stored.
        AppCache.setDeviceId(deviceId);
        return deviceId;
    }
}
