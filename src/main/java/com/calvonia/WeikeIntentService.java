/*
 * Runs background work as a foreground IntentService, handling one intent at a time on its worker
 * thread. Image download intents fetch a file through Glide, copy it to the requested path and
 * report the outcome through EventBus codes or preferences. The setting-init intent registers the
 * config domain and refreshes the app config and version. The host intent downloads candidate host
 * lists from a config server, falling back once to a second server. It then probes every push, API
 * and auth candidate in parallel, and per-kind flags guarded by the service lock save only the
 * first passing probe of each kind.
 */
package com.calvonia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.google.gson.Gson;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.main.model.AppConfigModel;
import com.calvonia.main.model.AppVersionModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.download.OkHttpClients;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.model.BaseUrlModel;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.notification.MediaNotificationHelper;
import com.calvonia.player.state.PlayerStateHelper;
import com.util.file.FileUtil;
import com.util.log.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import me.jessyan.retrofiturlmanager.RetrofitUrlManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class WeikeIntentService extends IntentService {
    /**
     * One flag per host kind, set under the service lock by the first probe that passes. Nothing
     * resets them, so later winners in the same service instance are ignored.
     */
    private volatile boolean apiHostSet;
    private volatile boolean authHostSet;
    private volatile boolean pushHostSet;

    public WeikeIntentService() {
        super("WeikeIntentService");
    }

    public WeikeIntentService(String name) {
        super(name);
    }

    /**
     * The action string selects gallery or ads handling in onHandleIntent. On Android O and later,
     * when the player is not playing, the service is started as a foreground service, which
     * requires startForeground to be called soon after. onStartCommand does that on every start.
     */
    public static void startImageDownload(Context context, String filePath, String imgUrl, String action) {
        Intent it = new Intent(context, WeikeIntentService.class);
        it.setAction(action);
        it.putExtra("filePath", filePath);
        it.putExtra("imgUrl", imgUrl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !PlayerStateHelper.isPlaying()) {
            context.startForegroundService(it);
        } else {
            context.startService(it);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start promotes the service with the default media notification before super queues
        // the intent for onHandleIntent. The id is the hashCode of a constant string, so every
        // start reuses the same notification slot.
        Notification notification = MediaNotificationHelper.instance.createDefaultNotification(this);
        startForeground("\u540e\u53f0\u64ad\u653e\u5668".hashCode(), notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Removes the notification along with the foreground state when the service is destroyed.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        RetrofitUrlManager urlManager = RetrofitUrlManager.getInstance();
        // A switch on a null String throws NullPointerException, so callers must set an action.
        // Unknown actions match no case and are ignored.
        switch (action) {
            case "com.calvonia.download.image":
                handleImageDownload(false, intent.getStringExtra("imgUrl"), intent.getStringExtra("filePath"));
                break;
            case "com.calvonia.download.ads.image":
                handleImageDownload(true, intent.getStringExtra("imgUrl"), intent.getStringExtra("filePath"));
                break;
            case "com.calvonia.app.setting.init":
                // The cached version is cleared first, so getAppVersion returns null until
                // fetchAppVersion answers. The config domain is registered before the requests, so
                // Retrofit calls tagged lycheer_config resolve to the current config host.
                AppCache.setAppVersion(null);
                urlManager.putDomain("lycheer_config", AppCache.getConfigHost());
                fetchAppConfig();
                fetchAppVersion();
                break;
            case "com.calvonia.app.setting.host":
                // Debug builds fetch no remote host list and use the stored hosts as they are.
                // fetchBaseUrls only enqueues requests, so the domains registered below use hosts
                // stored before this run's probes finish.
                if (!ApiConfig.debug) {
                    fetchBaseUrls("https://conf.primary.example");
                }
                urlManager.putDomain("lycheer_auth", AppCache.getAuthHost());
                urlManager.putDomain("lycheer_admin", AppCache.getAdminHost());
                urlManager.putDomain("lycheer_new_api", AppCache.getNewApiHost());
                urlManager.putDomain("lycheer_gateway", AppCache.getGatewayHost());
                break;
        }
    }

    /**
     * Runs on the worker thread and blocks on target.get() until Glide has the file. On success,
     * ads save the path and set hasDownloaded true, while other images trigger a media scan and
     * post code 291 with the path. On any failure, a false copy or an exception, ads set
     * hasDownloaded false and others post 292. An empty URL posts 292 even when isAds is true.
     */
    private void handleImageDownload(boolean isAds, String imgUrl, String filePath) {
        if (TextUtils.isEmpty(imgUrl)) {
            EventBus.getDefault().post(new TaggedValueSlot(292, filePath));
            return;
        }
        RequestBuilder<File> requestBuilder = Glide.with(getApplicationContext())
                .downloadOnly()
                .load(imgUrl);
        FutureTarget<File> target = requestBuilder.submit();
        try {
            File targetFile = target.get();
            if (FileUtil.copyFile(targetFile, new File(filePath))) {
                if (isAds) {
                    PreferenceHelper.putString("adsImgLocalPath", filePath);
                    PreferenceHelper.putBoolean("hasDownloaded", true);
                } else {
                    Uri uri = Uri.parse("file://" + filePath);
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    EventBus.getDefault().post(new TaggedValueSlot(291, filePath));
                }
            } else {
                if (isAds) {
                    PreferenceHelper.putBoolean("hasDownloaded", false);
                } else {
                    EventBus.getDefault().post(new TaggedValueSlot(292, filePath));
                }
            }
        } catch (Exception exception) {
            if (isAds) {
                PreferenceHelper.putBoolean("hasDownloaded", false);
            } else {
                EventBus.getDefault().post(new TaggedValueSlot(292, filePath));
            }
        } finally {
            // Runs on every path so Glide releases the request whether the download succeeded,
            // failed or threw.
            Glide.with(getApplicationContext()).clear(target);
        }
    }

    /**
     * On success the config is cached and code 322 is posted. Failures are ignored, so any
     * previously stored config stays in AppCache.
     */
    private void fetchAppConfig() {
        ApiService.getInstance().getAppConfig(new HashMap<>()).subscribe(new ToastDialogObserver<AppConfigModel>(this, false) {

            @Override
            protected void onResult(AppConfigModel response) {
                AppCache.setAppConfig(response);
                EventBus.getDefault().post(new TaggedValueSlot(322, ""));
                LogUtil.debug("dev", "getAppConfig, success");
            }

            @Override
            protected void onFailure(ApiException exception) {

            }
        });
    }

    /**
     * Success caches the version and posts 324. Failure clears it and posts 325, so listeners get
     * one of the two codes for each call that completes.
     */
    private void fetchAppVersion() {
        ApiService.getInstance().getAppVersion(new HashMap<>()).subscribe(new ToastDialogObserver<AppVersionModel>(this, false) {
            @Override
            protected void onResult(AppVersionModel response) {
                AppCache.setAppVersion(response);
                EventBus.getDefault().post(new TaggedValueSlot(324, ""));
                LogUtil.debug("dev", "getAppVersion, success");
            }

            @Override
            protected void onFailure(ApiException exception) {
                AppCache.setAppVersion(null);
                EventBus.getDefault().post(new TaggedValueSlot(325, ""));
                LogUtil.debug("dev", "getAppVersion, failed");
            }
        });
    }

    // Loads the candidate host lists and probes each; the first host that answers wins.
    private void fetchBaseUrls(String baseConfig) {
        // Requests the list at baseConfig plus the fixed path /app/base_urls.json, using the
        // client from createShortTimeoutClient.
        HttpUrl.Builder httpurl = HttpUrl.parse(baseConfig + "/app/base_urls.json").newBuilder();
        Request request = new Request.Builder().get().url(httpurl.build()).build();
        OkHttpClients.createShortTimeoutClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException exception) {
                useFallbackConfigHost();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A missing body counts as a failure and moves on to the fallback config host.
                if (response == null || response.body() == null) {
                    useFallbackConfigHost();
                    return;
                }
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // The reply is accepted only with a code field equal to 0 and a data object.
                    // Anything else also goes to the fallback.
                    if (!json.has("code") || json.optInt("code") != 0 || !json.has("data"))
                    {
                        useFallbackConfigHost();
                        return;
                    }
                    // The config host is stored only after its reply is accepted, so whichever
                    // server answered, primary or fallback, becomes the saved config host.
                    AppCache.setConfigHost(baseConfig);
                    String baseUrlText = json.getJSONObject("data").toString();
                    BaseUrlModel baseUrlModel = new Gson().fromJson(baseUrlText, BaseUrlModel.class);
                    if (baseUrlModel.push == null) {
                        baseUrlModel.push = new ArrayList<>();
                    }
                    // The stored push host is appended so it competes with the new candidates. For
                    // example, candidates [a, b] become [a, b, stored], and three probes start.
                    baseUrlModel.push.add(AppCache.getPushHost());
                    int urlCount = baseUrlModel.push.size();
                    // The loop only enqueues probes and returns at once, so the winner is decided
                    // by response order, not list order.
                    for (int index = 0; index < urlCount; index++) {
                        probePushHost(baseUrlModel.push.get(index));
                    }
                    if (baseUrlModel.api == null) {
                        baseUrlModel.api = new ArrayList<>();
                    }
                    baseUrlModel.api.add(AppCache.getApiHost());
                    urlCount = baseUrlModel.api.size();
                    for (int index = 0; index < urlCount; index++) {
                        probeApiHost(baseUrlModel.api.get(index));
                    }
                    if (baseUrlModel.auth == null) {
                        baseUrlModel.auth = new ArrayList<>();
                    }
                    baseUrlModel.auth.add(AppCache.getAuthHost());
                    urlCount = baseUrlModel.auth.size();
                    for (int index = 0; index < urlCount; index++) {
                        probeAuthHost(baseUrlModel.auth.get(index));
                    }
                } catch (JSONException exception) {
                    useFallbackConfigHost();
                }
            }
        });
    }

    /**
     * Limits each service instance to one attempt at the fallback config host.
     */
    private volatile boolean fallbackUsed;

    // Retries once against the backup config host.
    private void useFallbackConfigHost() {
        // Debug builds never contact the fallback host.
        if (ApiConfig.debug) {
            return;
        }
        if (!fallbackUsed) {
            fetchBaseUrls("https://conf.fallback.example");
            fallbackUsed = true;
        }
    }

    private void probePushHost(final String host) {
        // Any 2xx answer from the host root counts as alive. The body is unused, so the response
        // is closed at once; the status code is still readable afterward.
        HttpUrl.Builder httpurl = HttpUrl.parse(host).newBuilder();
        Request request = new Request.Builder().get().url(httpurl.build()).build();
        OkHttpClients.createDefaultClient().newCall(request).enqueue(new Callback() {


            // A failed probe is dropped. If every candidate fails, the previously stored host
            // stays.
            @Override
            public void onFailure(Call call, IOException exception) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                if (!response.isSuccessful()) {
                    return;
                }
                // Checking and setting the flag inside the lock keeps two concurrent successes
                // from both passing. The AppCache write happens outside the lock, once this probe
                // has won.
                synchronized (WeikeIntentService.this) {
                    if (pushHostSet) {
                        return;
                    }
                    pushHostSet = true;
                }
                AppCache.setPushHost(host);
            }
        });
    }

    private void probeApiHost(String host) {
        // The API probe is stricter than the push and auth probes. It calls host plus
        // /v1/app/version and wins only when the JSON reply has code 0.
        HttpUrl.Builder httpurl = HttpUrl.parse(host + "/v1/app/version").newBuilder();
        Request request = new Request.Builder().get().url(httpurl.build()).build();
        OkHttpClients.createDefaultClient().newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException exception) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || response.body() == null) {
                    return;
                }
                try {
                    // string() reads the whole body and closes it, so this path needs no explicit
                    // close.
                    JSONObject json = new JSONObject(response.body().string());
                    if (!json.has("code")) {
                        return;
                    }
                    int code = json.optInt("code");
                    if (code != 0) {
                        return;
                    }
                    synchronized (WeikeIntentService.this) {
                        if (apiHostSet) {
                            return;
                        }
                        apiHostSet = true;
                    }
                    AppCache.setApiHost(host);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void probeAuthHost(final String host) {
        // Same rule as probePushHost: the first candidate to give a 2xx response becomes the auth
        // host.
        HttpUrl.Builder httpurl = HttpUrl.parse(host).newBuilder();
        Request request = new Request.Builder().get().url(httpurl.build()).build();
        OkHttpClients.createDefaultClient().newCall(request).enqueue(new Callback() {


            @Override
            public void onFailure(Call call, IOException exception) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
                if (!response.isSuccessful()) {
                    return;
                }
                synchronized (WeikeIntentService.this) {
                    if (authHostSet) {
                        return;
                    }
                    authHostSet = true;
                }
                AppCache.setAuthHost(host);
            }
        });
    }
}
