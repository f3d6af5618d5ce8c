/*
 * Runs the app's startup as the delegate that WeikeApplication names. onBaseContextAttached
 * installs MultiDex and the patch listener. onCreate then stores the application context and, in
 * the main process only, sets up error handling, SDKs, the database, downloads, the disk cache and
 * activity callbacks. Other code reads the context through the static getContext and through
 * AppCache, both set at the start of onCreate. The memory callbacks trim or clear Glide's
 * in-memory cache.
 */
package com.calvonia;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.StringRes;
import android.support.multidex.MultiDex;

import com.AppContextHolder;
import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.connection.FileDownloadUrlConnection;
import com.liulishuo.filedownloader.FileDownloader;
import com.calvonia.base.exception.FixFailedException;
import com.calvonia.base.util.ActivityStackHelper;
import com.calvonia.base.util.EnvironmentUtil;
import com.calvonia.base.util.LogSwitchUtil;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.database.WeikeDatabaseHelper;
import com.calvonia.network.ApiHostSetup;
import com.calvonia.utils.ActivityBackgroundWatcher;
import com.calvonia.utils.ActivityTracker;
import com.calvonia.utils.app.state.AppState;
import com.calvonia.utils.DeviceModelChecker;
import com.mob.MobSDK;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.interfaces.BetaPatchListener;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.util.disk.DiskCache;
import com.util.display.SystemUtil;
import com.util.log.LogUtil;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Proxy;

@Keep
public class WeikeApplicationLike extends DefaultApplicationLike {

    private static String DEFAULT_PROCESS_NAME = "com.calvonia";
    private static final int DISK_CACHE_VERSION = 1;
    /**
     * Set once in onCreate and read by getContext; code that runs earlier gets null.
     */
    private static Context mContext;

    public WeikeApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                                long applicationStartElapsedTime, long applicationStartMillisTime, Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime, applicationStartMillisTime, tinkerResultIntent);
    }


    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // MultiDex.install runs first so classes in secondary dex files can be loaded by
        // everything after it, including initTinker.
        MultiDex.install(base);
        initTinker();
    }

    private void initTinker() {
        Beta.betaPatchListener = new BetaPatchListener() {
            @Override
            public void onPatchReceived(String s) {
                LogUtil.debug("Tinker", "收到更新补丁 ====>>> " + s);
            }

            @Override
            public void onDownloadReceived(long savedLength, long totalLength) {
                // The percentage uses integer division after multiplying by 100; for example, 512
                // of 2048 bytes logs 25, and a zero total logs 0 instead of dividing by zero.
                LogUtil.debug("Tinker", "补丁下载中 ====>>> " + ((int) (totalLength != 0 ? savedLength * 100 / totalLength : 0)));
            }

            @Override
            public void onDownloadSuccess(String s) {
                LogUtil.debug("Tinker", "补丁下载成功 ====>>> " + s);

            }

            @Override
            public void onDownloadFailure(String s) {
                LogUtil.debug("Tinker", "补丁下载失败 ====>>> " + s);
            }

            @Override
            public void onApplySuccess(String s) {
                LogUtil.debug("Tinker", "补丁应用成功 ====>>> " + s);
            }

            @Override
            public void onApplyFailure(String s) {
                LogUtil.debug("Tinker", "补丁应用失败 ====>>> " + s);
                // On a failed apply the failure is reported, the patch is removed, and both
                // auto-patch and auto-download are switched off, so the library fetches and
                // applies no further patch by itself while these static flags stay false.
                CrashReport.postCatchedException(new Throwable("补丁应用失败 ====>>> " + s, new RuntimeException()));
                Beta.cleanTinkerPatch(true);
                Beta.canAutoPatch = false;
                Beta.canAutoDownloadPatch = false;
            }

            @Override
            public void onPatchRollback() {
                LogUtil.debug("Tinker", "补丁回滚");
            }
        };
        Beta.installTinker(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both context holders are filled before anything else, because MTA's helpers read
        // AppCache's context and reportException reads getContext.
        AppCache.setAppContext(getApplication());
        mContext = getApplication();
        // Processes other than the main one skip this block; only the leak-watcher and
        // debug-logging steps below run in every process.
        if (inMainProcess()) {
            // The RxJava error handler is installed first, so errors raised by the later init
            // steps reach it.
            setRxJavaErrorHandler();
            initX5();
            initBugly();
            initGIO();
            // Host checking runs on the RxJava io scheduler, off the main thread, so startup does
            // not wait for it.
            Schedulers.io().scheduleDirect(ApiHostSetup::checkHosts);
            WeikeDatabaseHelper.getInstance().getReadableDatabase();
            MobSDK.init(getApplication(), "YOUR_MOB_APP_KEY", "YOUR_MOB_APP_SECRET");

            me.shetj.simxutils.b.a(getApplication());
            initUIKit();
            initFileDownloader();
            initDiskCache();
            fixTimeoutException();
            registerCallBack();
        }
        // Outside the leak analyzer process, refWatcher is set to RefWatcher.DISABLED, so
        // getRefWatcher returns a watcher that does nothing; in the analyzer process the field
        // stays null.
        if (!com.squareup.leakcanary.LeakCanary.isInAnalyzerProcess(getApplication()) && (getApplication() instanceof WeikeApplication)) {
            ((WeikeApplication) getApplication()).refWatcher = com.squareup.leakcanary.RefWatcher.DISABLED;

        }
        if (EnvironmentUtil.isDebugEnvironment()) {
            Debuger.enable();
        }
    }

    /**
     * Callbacks are registered in order and are called in that order for each activity event;
     * XuanwuTracker is set up after all of them.
     */
    private void registerCallBack() {

        //滑动退出
        registerActivityLifecycleCallbacks(com.github.anzewei.parallaxbacklayout.b.a());
        //跟踪当前Activity
        registerActivityLifecycleCallbacks(ActivityTracker.INSTANCE);
        registerActivityLifecycleCallbacks(ActivityBackgroundWatcher.INSTANCE);
        // Keeps the open screens, so a screen can close the others (ActivityStackHelper.clearStack).
        registerActivityLifecycleCallbacks(ActivityStackHelper.INSTANCE);
        // Foreground state and the screen in front (AppState).
        registerActivityLifecycleCallbacks(AppState.INSTANCE);
        XuanwuTracker.instance.init(getApplication());
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callBack) {
        getApplication().registerActivityLifecycleCallbacks(callBack);
    }



    private void initGIO() {

    }

    private void initX5() {
        QbSdk.initX5Environment(getApplication(), null);
    }

    private void initBugly() {

        // Returns before any Bugly or CrashReport setup when the develop-device preference is
        // true, so the isDebugByDevelopMode() arguments below run only after it read false.
        if (isDebugByDevelopMode()) return;
        Bugly.init(getApplication(), "YOUR_BUGLY_APP_ID", isDebugByDevelopMode());
        Bugly.setIsDevelopmentDevice(getApplication(), EnvironmentUtil.isDebugEnvironment());
        // The channel comes from the manifest meta-data entry InstallChannel; an empty user id is
        // used below when no account is cached.
        Bugly.setAppChannel(getApplication(), getApplicationMetaValue("InstallChannel"));

        CrashReport.initCrashReport(getApplication(), "YOUR_BUGLY_APP_ID", isDebugByDevelopMode());
        CrashReport.setAppVersion(getApplication(), "1.0.0.0");
        CrashReport.setAppChannel(getApplication(), getApplicationMetaValue("InstallChannel"));
        CrashReport.setUserId(getApplication(), AppCache.getAccount() == null ? "" : String.valueOf(AppCache.getAccount().getId()));
    }

    public static boolean isDebugByDevelopMode() {
        return PreferenceHelper.getBoolean("key_is_develop_device", false);
    }


    private void setRxJavaErrorHandler() {
        // Null throwables are ignored. Any other error is printed between two marker log lines,
        // reported through MTA.reportRxJava under the rx_java key and posted to the crash
        // reporter, and the handler returns without rethrowing.
        RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (throwable == null) {
                    return;
                }
                LogUtil.wtf("setRxJavaErrorHandler begin", "=================================");
                throwable.printStackTrace();
                LogUtil.wtf("setRxJavaErrorHandler end", "=================================");
                MTA.reportRxJava(this, "setRxJavaErrorHandler", throwable.toString());
                CrashReport.postCatchedException(throwable);
            }
        });
    }

    private void initDiskCache() {
        String cacheDir = getApplication().getCacheDir().getAbsolutePath() + File.separator + "diskCache";
        // 100 × 1024 × 1024 = 104,857,600 bytes (100 MiB); the L suffixes keep the product in long
        // arithmetic.
        long maxCacheSize = 100L * 1024L * 1024L;
        DiskCache.init(cacheDir, DISK_CACHE_VERSION, maxCacheSize);
    }

    private boolean inMainProcess() {
        // The main process is the one whose name equals the package name; processes with any other
        // name return false.
        final String processName = SystemUtil.getProcessName(getApplication());
        return getApplication().getPackageName().equals(processName);
    }


    private void initUIKit() {
        AppContextHolder.init(getApplication(), LogSwitchUtil.isLogUtilEnabled());
    }

    private void initFileDownloader() {
        com.liulishuo.filedownloader.util.FileDownloadLog.NEED_LOG = LogSwitchUtil.isFileDownloaderLogEnabled();
        try {
            // Connect and read each time out after 15000 ms (15 s), and NO_PROXY bypasses any
            // system proxy. A setup exception is only logged, so startup continues.
            FileDownloader.setupOnApplicationOnCreate(getApplication())
                    .connectionCreator(new FileDownloadUrlConnection.Creator(new FileDownloadUrlConnection.Configuration()
                            .connectTimeout(15000)
                            .readTimeout(15000)
                            .proxy(Proxy.NO_PROXY)))
                    .commit();
        } catch (Exception e) {
            LogUtil.wtf("FileDownloader", e.getMessage());
        }
    }

    private void fixTimeoutException() {
        // Applies only on API levels 21 through 23 (LOLLIPOP to M inclusive), and only on device
        // models matched by DeviceModelChecker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            return;
        }
        if (DeviceModelChecker.isOppoModel() || DeviceModelChecker.isHuaweiModel() || DeviceModelChecker.isHuaweiBrand()
                || DeviceModelChecker.isYuFlyModel()) {
            actualFixTimeoutException();
        }
    }

    /**
     * Stops the runtime's FinalizerWatchdogDaemon, the daemon that ends the process with a
     * TimeoutException when a finalize() call runs too long. It reads the static INSTANCE by
     * reflection and sets its superclass's thread field to null; if that fails, it calls the
     * superclass's stop() instead. Every failure is caught and logged, so startup continues when
     * these hidden members are missing.
     */
    private void actualFixTimeoutException() {
        try {
            String className = "java.lang.Daemons$FinalizerWatchdogDaemon";
            Class watchdogClass = Class.forName(className);
            Field instanceField = watchdogClass.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object watchdog = instanceField.get(null);
            try {
                Field threadField = watchdogClass.getSuperclass().getDeclaredField("thread");
                threadField.setAccessible(true);
                threadField.set(watchdog, null);
            } catch (Throwable throwable) {
                LogUtil.wtf("Application", "stopWatchDog, set null occur error:" + throwable);
                throwable.printStackTrace();
                // 置空线程失败时改为调用父类的 stop()
                try {
                    Method method = watchdogClass.getSuperclass().getDeclaredMethod("stop");
                    method.setAccessible(true);
                    method.invoke(watchdog);
                } catch (Throwable e) {
                    LogUtil.wtf("Application", "stopWatchDog, stop occur error:" + e);
                    e.printStackTrace();
                }
            }
        } catch (Throwable throwable) {
            LogUtil.wtf("Application", "stopWatchDog, get object occur error:" + throwable);
            throwable.printStackTrace();
        }
    }

    private void buglyPostException(@StringRes int resId, String additionalInfo) {
        CrashReport.postCatchedException(new FixFailedException(getApplication().getString(resId, additionalInfo != null ? additionalInfo : "null")));
    }

    private String getApplicationMetaValue(String key) {
        // Returns "" when the package lookup fails; otherwise it returns Bundle.getString's
        // result, which is null when the key is missing.
        String channel = "";
        try {
            PackageManager packageManager = getApplication().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            channel = bundle.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            super.onTrimMemory(level);
            Context context = getApplication();
            // When the UI is hidden, the whole Glide memory cache is cleared, and every level is
            // then also passed to trimMemory. Exceptions are printed and swallowed, so a trim
            // never crashes the app.
            if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                Glide.get(getApplication()).clearMemory();
            }
            Glide.get(getApplication()).trimMemory(level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();


        // On low memory, Glide's in-memory cache is dropped entirely.
        Glide.get(getApplication()).clearMemory();

    }

}
