/*
 * Keeps process-wide session data, app settings and server hosts in static fields, each backed by
 * a preference entry so values survive restarts. Getters load lazily: when the field is null, or
 * empty for strings, they read the stored value (parsing JSON for models) and keep it in memory.
 * Setters write the field and the preference together, and the host and port setters ignore empty
 * input. clearAll drops the session and home lists in memory and clears account preferences, the
 * token manager and the disk cache. None of the fields or methods are synchronized.
 */
package com.calvonia;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calvonia.base.model.BaseAccountModel;
import com.calvonia.config.preference.AccountPrefs;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.main.model.AppConfigModel;
import com.calvonia.main.model.AppVersionModel;
import com.calvonia.main.model.CategoryLectureDetail;
import com.calvonia.main.model.CategoryModel;
import com.calvonia.main.model.HomeItemModel;
import com.calvonia.main.model.PlaySelfModel;
import com.calvonia.main.model.UserCenterAPIModel;
import com.calvonia.network.TokenManager;
import com.util.disk.DiskCache;
import com.util.string.StringEncoder;

import java.util.List;

public class AppCache {
    private static String token;
    private static String pushToken;
    private static BaseAccountModel account;
    private static Context appContext;
    private static PlaySelfModel playSelf;
    private static AppConfigModel appConfig;
    private static AppVersionModel appVersion;
    private static String apiHost;
    private static String authHost;
    private static String deviceId;
    private static String pushHost;
    private static String configHost;
    private static String adminHost;
    private static String newApiHost;
    private static String gatewayHost;
    private static String fileDownloadHost;
    private static String fileDownloadPort;
    private static List<CategoryModel> categories;
    private static List<HomeItemModel> homeItems;
    /**
     * -1 is both the starting value and the value clearSession restores. Other values are whatever
     * setTabIndex was given, with no range check.
     */
    private static int tabIndex = -1;
    /**
     * Category details are stored in AccountPrefs under this prefix plus the id, so categoryId 7
     * uses key "home_category_index_7".
     */
    private static String categoryKeyPrefix = "home_category_index_";
    /**
     * User center data is stored in PreferenceHelper, not AccountPrefs, under this prefix plus the
     * user id, so user 15 maps to "user_center_user_id_15".
     */
    private static String userCenterKeyPrefix = "user_center_user_id_";

    /**
     * Goes through getAccount, so the first call may parse the stored account. With no account it
     * returns false for every id.
     */
    public static boolean isCurrentUser(long userId) {
        return getAccount() != null && getAccount().getId() == userId;
    }

    /**
     * In-memory fields are reset first because the lazy getters only read preferences when a field
     * is null or empty. A stale field left in place would keep being returned after its stored
     * copy was cleared. Hosts, app config and app version are not touched here.
     */
    public static void clearAll() {
        clearSession();
        clearHomeCache();
        AccountPrefs.clear();
        TokenManager.getInstance().clearToken();
        DiskCache.trimCache(-1);
    }

    private static void clearSession() {
        account = null;
        token = null;
        pushToken = null;
        tabIndex = -1;
    }

    /**
     * Only the in-memory lists are dropped. The JSON saved under the encoded version and phone key
     * remains, so a later getHomeItems call reads it back.
     */
    private static void clearHomeCache() {
        categories = null;
        homeItems = null;
    }

    public static boolean isReady() {
        return true;
    }

    /**
     * Lenient Gson accepts loosely formatted stored JSON. If the stored text is empty, Gson yields
     * null, the field stays null and the next call parses again. A JsonSyntaxException from
     * malformed text is not caught here and reaches the caller.
     */
    public static BaseAccountModel getAccount() {
        if (account == null) {
            Gson gson = new GsonBuilder().setLenient().create();
            account = gson.fromJson(AccountPrefs.getAccount(), BaseAccountModel.class);
        }
        return account;
    }

    /**
     * A null account is persisted as an empty string, which getAccount later parses back to null.
     */
    public static void setAccount(BaseAccountModel newAccount) {
        account = newAccount;
        AccountPrefs.setAccount(newAccount != null ? new Gson().toJson(newAccount) : "");
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Only the application context is kept, so the cached reference does not hold an activity.
     * Passing null throws NullPointerException.
     */
    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * While the cached token is empty, every call reads preferences again, until a non-empty value
     * is found. setToken writes both copies so they agree.
     */
    public static String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = AccountPrefs.getToken();
        }
        return token;
    }

    public static void setToken(String newToken) {
        token = newToken;
        AccountPrefs.setToken(newToken);
    }

    /**
     * The push token shares AccountPrefs' login-token entry, so setPushToken and getPushToken read
     * and write the same stored value.
     */
    public static String getPushToken() {
        if (TextUtils.isEmpty(pushToken)) {
            pushToken = AccountPrefs.getLoginToken();
        }
        return pushToken;
    }

    public static void setPushToken(String newPushToken) {
        pushToken = newPushToken;
        AccountPrefs.setLoginToken(newPushToken);
    }

    /**
     * A null model is saved as an empty string, the same marker the other JSON-backed entries use
     * for an absent value.
     */
    public static void setPlaySelf(PlaySelfModel model) {
        playSelf = model;
        if (model == null) {
            PreferenceHelper.putString("key_json_play_self", "");
        } else {
            PreferenceHelper.putString("key_json_play_self", new Gson().toJson(model));
        }
    }

    /**
     * Returns null when nothing is stored, and parse errors from corrupt JSON are not caught. Once
     * loaded, the instance is reused until setAppConfig replaces it.
     */
    public static AppConfigModel getAppConfig() {
        if (appConfig == null) {
            String jsonText = PreferenceHelper.getString("key_json_app_config", "");
            if (!TextUtils.isEmpty(jsonText)) {
                appConfig = new Gson().fromJson(jsonText, AppConfigModel.class);
            }
        }
        return appConfig;
    }

    /**
     * Passing null clears both the memory copy and the stored JSON, so the next getAppConfig
     * returns null.
     */
    public static void setAppConfig(AppConfigModel model) {
        appConfig = model;
        if (model == null) {
            PreferenceHelper.putString("key_json_app_config", "");
        } else {
            PreferenceHelper.putString("key_json_app_config", new Gson().toJson(model));
        }
    }

    /**
     * Follows the same lazy pattern as getAppConfig. It returns null when nothing is stored and
     * keeps the model after the first successful parse.
     */
    public static AppVersionModel getAppVersion() {
        if (appVersion == null) {
            String jsonText = PreferenceHelper.getString("key_json_app_version", "");
            if (!TextUtils.isEmpty(jsonText)) {
                appVersion = new Gson().fromJson(jsonText, AppVersionModel.class);
            }
        }
        return appVersion;
    }

    /**
     * Null clears the stored version, so getAppVersion returns null until a new model is set.
     */
    public static void setAppVersion(AppVersionModel model) {
        appVersion = model;
        if (model == null) {
            PreferenceHelper.putString("key_json_app_version", "");
        } else {
            PreferenceHelper.putString("key_json_app_version", new Gson().toJson(model));
        }
    }

    public static int getTabIndex() {
        return tabIndex;
    }

    public static void setTabIndex(int index) {
        tabIndex = index;
    }

    /**
     * A null detail, or a JsonIOException during serialization, leaves jsonText empty, and that
     * empty string is still written. The entry is then effectively erased, and getCategoryDetail
     * returns null for that id.
     */
    public static void setCategoryDetail(int categoryId, CategoryLectureDetail categoryDetail) {
        String jsonText = "";
        try {
            if (categoryDetail != null) {
                jsonText = new Gson().toJson(categoryDetail);
            }
        } catch (JsonIOException exception) {
            exception.printStackTrace();
        }
        AccountPrefs.putString(categoryKeyPrefix + categoryId, jsonText);
    }

    /**
     * Nothing is cached in memory, so every call reads and parses the preference. Corrupt JSON is
     * logged and treated like a missing entry.
     */
    public static CategoryLectureDetail getCategoryDetail(int categoryId) {
        String jsonText = AccountPrefs.getString(categoryKeyPrefix + categoryId, "");
        if (!TextUtils.isEmpty(jsonText)) {
            try {
                return new Gson().fromJson(jsonText, CategoryLectureDetail.class);
            } catch (JsonSyntaxException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Mirrors setCategoryDetail, including writing an empty string for null, but stores in
     * PreferenceHelper under the user-center prefix.
     */
    public static void setUserCenter(int userId, UserCenterAPIModel userCenter) {
        String jsonText = "";
        try {
            if (userCenter != null) {
                jsonText = new Gson().toJson(userCenter);
            }
        } catch (JsonIOException exception) {
            exception.printStackTrace();
        }
        PreferenceHelper.putString(userCenterKeyPrefix + userId, jsonText);
    }

    /**
     * Parses on every call, and an empty or corrupt entry yields null.
     */
    public static UserCenterAPIModel getUserCenter(int userId) {
        String jsonText = PreferenceHelper.getString(userCenterKeyPrefix + userId, "");
        if (!TextUtils.isEmpty(jsonText)) {
            try {
                return new Gson().fromJson(jsonText, UserCenterAPIModel.class);
            } catch (JsonSyntaxException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Reads the stored host only while the field is empty. After one non-empty read, the value
     * stays fixed in memory until setApiHost changes it.
     */
    public static String getApiHost() {
        if (TextUtils.isEmpty(apiHost)) {
            apiHost = PreferenceHelper.getHost("key_host_api");
        }
        return apiHost;
    }

    /**
     * Empty or null urls are ignored, so this setter can replace the API host but never erase it.
     */
    public static void setApiHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        apiHost = url;
        PreferenceHelper.setHost("key_host_api", url);
    }

    public static String getAuthHost() {
        if (TextUtils.isEmpty(authHost)) {
            authHost = PreferenceHelper.getHost("key_host_auth");
        }
        return authHost;
    }

    public static void setAuthHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        authHost = url;
        PreferenceHelper.setHost("key_host_auth", url);
    }

    /**
     * The device id is kept through PreferenceHelper's host helpers under key_device_id.
     */
    public static String getDeviceId() {
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = PreferenceHelper.getHost("key_device_id");
        }
        return deviceId;
    }

    /**
     * Unlike the host setters, there is no empty check. An empty or null id is written through,
     * and the next getDeviceId reads the store again.
     */
    public static void setDeviceId(String id) {
        deviceId = id;
        PreferenceHelper.setHost("key_device_id", id);
    }

    public static String getPushHost() {
        if (TextUtils.isEmpty(pushHost)) {
            pushHost = PreferenceHelper.getHost("key_host_push");
        }
        return pushHost;
    }

    public static void setPushHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        pushHost = url;
        PreferenceHelper.setHost("key_host_push", url);
    }

    public static String getConfigHost() {
        if (TextUtils.isEmpty(configHost)) {
            configHost = PreferenceHelper.getHost("key_host_config");
        }
        return configHost;
    }

    public static void setConfigHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        configHost = url;
        PreferenceHelper.setHost("key_host_config", url);
    }

    public static String getAdminHost() {
        if (TextUtils.isEmpty(adminHost)) {
            adminHost = PreferenceHelper.getHost("key_host_admin");
        }
        return adminHost;
    }

    public static void setAdminHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        adminHost = url;
        PreferenceHelper.setHost("key_host_admin", url);
    }

    public static String getNewApiHost() {
        if (TextUtils.isEmpty(newApiHost)) {
            newApiHost = PreferenceHelper.getHost("key_host_new_api");
        }
        return newApiHost;
    }

    public static void setNewApiHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        newApiHost = url;
        PreferenceHelper.setHost("key_host_new_api", url);
    }

    /**
     * The in-memory list is replaced before any check, so it changes even when nothing is
     * persisted. The preference key is StringEncoder.encode(versionCode + "_" + phone), so
     * versionCode 42 and phone "p" encode "42_p". An empty encoded key skips the write, and null
     * items store an empty string.
     */
    public static void saveCategories(String phone, int versionCode, List<CategoryModel> items) {
        categories = items;
        String jsonText = "";
        try {
            if (items != null) {
                jsonText = new Gson().toJson(items);
            }
        } catch (JsonIOException exception) {
            exception.printStackTrace();
        }
        String cacheKey = StringEncoder.encode(versionCode + "_" + phone);
        if (TextUtils.isEmpty(cacheKey)) {
            return;
        }
        PreferenceHelper.putString(cacheKey, jsonText);
    }

    /**
     * Derives its key the same way as saveCategories and getHomeItems. A list saved for one phone
     * and version code is found only with that exact pair.
     */
    public static void saveHomeItems(String phone, int versionCode, List<HomeItemModel> items) {
        homeItems = items;
        String jsonText = "";
        try {
            if (items != null) {
                jsonText = new Gson().toJson(items);
            }
        } catch (JsonIOException exception) {
            exception.printStackTrace();
        }
        String cacheKey = StringEncoder.encode(versionCode + "_" + phone);
        if (TextUtils.isEmpty(cacheKey)) {
            return;
        }
        PreferenceHelper.putString(cacheKey, jsonText);
    }

    /**
     * Once homeItems is set in memory, it is returned for any phone and version code; the
     * arguments matter only for the first load. The TypeToken subclass carries the generic
     * List<HomeItemModel> type that erasure would otherwise lose, so Gson builds HomeItemModel
     * elements. Corrupt JSON is logged and null is returned.
     */
    public static List<HomeItemModel> getHomeItems(String phone, int versionCode) {
        if (homeItems == null) {
            String cacheKey = StringEncoder.encode(versionCode + "_" + phone);
            if (TextUtils.isEmpty(cacheKey)) {
                return null;
            }
            String jsonText = PreferenceHelper.getString(cacheKey, "");
            if (!TextUtils.isEmpty(jsonText)) {
                try {
                    Gson gson = new Gson();
                    homeItems = gson.fromJson(jsonText, new TypeToken<List<HomeItemModel>>() {
                    }.getType());
                } catch (JsonSyntaxException exception) {
                    exception.printStackTrace();
                }
            }
        }
        return homeItems;
    }

    public static String getFileDownloadHost() {
        if (TextUtils.isEmpty(fileDownloadHost)) {
            fileDownloadHost = PreferenceHelper.getHost("key_host_file_download");
        }
        return fileDownloadHost;
    }

    public static void setFileDownloadHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        fileDownloadHost = host;
        PreferenceHelper.setHost("key_host_file_download", host);
    }

    /**
     * The port is kept as a string through the host helpers and is never parsed as a number here.
     */
    public static String getFileDownloadPort() {
        if (TextUtils.isEmpty(fileDownloadPort)) {
            fileDownloadPort = PreferenceHelper.getHost("key_host_file_download_port");
        }
        return fileDownloadPort;
    }

    /**
     * Empty ports are ignored like empty hosts, so a stored port can be replaced but not erased.
     */
    public static void setFileDownloadPort(String port) {
        if (TextUtils.isEmpty(port)) {
            return;
        }
        fileDownloadPort = port;
        PreferenceHelper.setHost("key_host_file_download_port", port);
    }

    /**
     * Loaded lazily from key_host_gateway like the other hosts; AppCache has no setter that writes
     * this key.
     */
    public static String getGatewayHost() {
        if (TextUtils.isEmpty(gatewayHost)) {
            gatewayHost = PreferenceHelper.getHost("key_host_gateway");
        }
        return gatewayHost;
    }
}
