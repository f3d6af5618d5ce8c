/*
 * Runs the login screen. Each third-party button clears any stored authorization and asks the
 * ShareSDK platform for the user. The platform listener packs the token and device id into a
 * Message, and handleMessage maps its code to a login type. That map is posted as JSON, and on
 * success the login is saved and MainActivity opens. Phone login goes through PhoneLoginActivity
 * and returns via onActivityResult. When canDownload allows, creation also requests app config; an
 * event with index 324 then reads the cached version data and may offer an upgrade, either reusing
 * a downloaded APK whose MD5 matches or downloading one behind a progress dialog and installing it
 * after the MD5 is verified.
 */
package com.calvonia.account.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.account.model.LoginModel;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.model.AppVersionModel;
import com.calvonia.network.ApiExceptionMapper;
import com.calvonia.network.ApiService;
import com.calvonia.network.AppConfigLoader;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.settings.activity.GeneralSettingWebActivity;
import com.calvonia.settings.activity.GeneralUserActivity;
import com.calvonia.upgrade.fragment.UpgradeChooseFragment;
import com.calvonia.upgrade.fragment.UpgradeInstallFragment;
import com.calvonia.upgrade.fragment.UpgradeProgressFragment;
import com.calvonia.upgrade.model.VersionModel;
import com.calvonia.utils.DeviceModelChecker;
import com.calvonia.webview.BaseX5WebActivity;
import com.calvonia.widget.dialog.LoadingDialog;
import com.util.StatusBarUtil;
import com.util.display.NetworkUtil;
import com.util.log.LogUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.StringEncoder;
import com.util.toast.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * handleUpgradeStatus sets upgradeVersion, isGrayTest and forceUpgrade before either upgrade
 * dialog is built. startDownload sets upgradeMd5 before the download's completion check reads it.
 */
public class UserLoginActivity extends BaseActivity {

    private static final String TAG = UserLoginActivity.class.getName();

    /**
     * Opens PhoneLoginActivity with SINGLE_TOP and CLEAR_TOP, so an existing instance in the task
     * is brought forward and the activities above it are finished, rather than a new copy being
     * stacked.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, PhoneLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a Context that is not
     * an activity.
     */
    public static void startNewTask(Context context) {
        Intent intent = new Intent(context, PhoneLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The FLAG values are handler what-codes for a successful authorization, and FLAG_PHONE_LOGIN
     * is also the request code for PhoneLoginActivity. They must stay distinct from each other and
     * from LOGIN_FAILED and LOGIN_CANCEL, because handleMessage switches on all of them.
     */
    public static final int FLAG_PHONE_LOGIN = 256;
    public static final int FLAG_WEIBO_LOGIN = 257;
    public static final int FLAG_WECHAT_LOGIN = 258;
    public static final int FLAG_QQ_LOGIN = 260;

    public static final int LOGIN_FAILED = 1028;
    public static final int LOGIN_CANCEL = 2184;

    private ImageView logoImage;
    private TextView wechatLoginView;
    private ImageView weiboLoginView;
    private ImageView phoneLoginView;
    private ImageView qqLoginView;
    private View loginSwitchTrigger, loginSwitchPanel;
    private LoadingDialog loadingDialog;

    /**
     * handleUpgradeStatus captures these upgrade details, and showInstallDialog passes them to
     * UpgradeInstallFragment.
     */
    private String upgradeVersion;
    private boolean isGrayTest;
    /**
     * Kept across showProgressDialog calls so that a retry reuses the same dialog. It is set to
     * null when the user hides or cancels the dialog, after which download callbacks stop updating
     * any UI.
     */
    private UpgradeProgressFragment progressFragment;

    private boolean forceUpgrade;

    /**
     * Expected MD5 of the APK being downloaded; the completion callback compares the finished file
     * against it.
     */
    private String upgradeMd5;

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    /**
     * Sliding window of the last five tap times on loginSwitchTrigger, oldest first. It starts as
     * zeros, so fewer than five taps can never pass the two-second check.
     */
    private long[] clickTimestamps = new long[5];
    /**
     * Read once in loadLogoAndCheckUpgrade and added to every third-party login body as device_id.
     */
    private String deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        StatusBarUtil.setTranslucentStatus(this);

        // Views must be bound before loadLogoAndCheckUpgrade loads the logo into logoImage.
        initViews();
        loadLogoAndCheckUpgrade();
    }

    /**
     * Binds the views and wires each click to its login or navigation path. loginSwitchPanel
     * becomes visible only after the rapid-tap gesture on loginSwitchTrigger.
     */
    private void initViews() {
        logoImage = findView(R.id.loginLogo);
        wechatLoginView = findViewById(R.id.loginByWechat);
        weiboLoginView = findViewById(R.id.loginByWeibo);
        phoneLoginView = findViewById(R.id.loginByPhone);
        qqLoginView = findViewById(R.id.loginByQQ);
        wechatLoginView.setOnClickListener(view -> loginWithWechat());

        weiboLoginView.setOnClickListener(view -> loginWithWeibo());

        phoneLoginView.setOnClickListener(view -> startPhoneLogin());

        qqLoginView.setOnClickListener(view -> loginWithQQ());

        findView(R.id.loginProtocol).setOnClickListener(view -> openLoginProtocol());

        loginSwitchTrigger = findViewById(R.id.loginIsSwitch);
        loginSwitchPanel = findViewById(R.id.loginSwitch);

        loginSwitchTrigger.setOnClickListener(view -> recordSwitchTriggerTap());
        loginSwitchPanel.setOnClickListener(view -> openGeneralUserActivity());

        findView(R.id.loginPolicy).setOnClickListener(view -> {
            startActivity(BaseX5WebActivity.newIntent(this, getString(R.string.login_privacy)));
        });
    }

    private void loadLogoAndCheckUpgrade() {
        Glide.with(this)
                .load(R.drawable.logo_login)
                .into(logoImage);
        // Stored in a field so the platform callbacks can read it when they build the request map.
        deviceId = PreferenceHelper.getHost("key_device_id");
        // Upgrade checking starts only when canDownload allows. Its result does not come back here
        // but through onEvent.
        if (canDownload()) {
            checkUpgrade();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 2秒内连续点击5次显示切换入口
     */
    private void recordSwitchTriggerTap() {
        // Shifts the window left by one to drop the oldest time, then writes now into the last
        // slot. Example: taps at 0, 400, 800, 1200 and 1700 ms give 1700 − 0 = 1700, which is
        // under 2000, so the panel shows. A sixth tap at 2500 is compared with 400 and gives 2100,
        // so it does not.
        System.arraycopy(clickTimestamps, 1, clickTimestamps, 0, clickTimestamps.length - 1);
        clickTimestamps[clickTimestamps.length - 1] = System.currentTimeMillis();
        if (clickTimestamps[clickTimestamps.length - 1] - clickTimestamps[0] < 2000) {
            loginSwitchPanel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the panel again after opening GeneralUserActivity, so the five-tap gesture is needed
     * to reach it next time.
     */
    private void openGeneralUserActivity() {
        startActivity(new Intent(this, GeneralUserActivity.class));
        loginSwitchPanel.setVisibility(View.GONE);
    }

    /**
     * Creates the dialog lazily once and reuses it, so show and dismiss always act on the same
     * instance.
     */
    private LoadingDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        return loadingDialog;
    }

    private void showLoadingDialog() {
        LogUtil.debug(TAG, "showLoadingDialog");
        getLoadingDialog().showSafely();
    }

    private void dismissLoadingDialog() {
        LogUtil.debug(TAG, "dismissLoadingDialog");
        getLoadingDialog().dismissSafely();
    }

    // 微信 微博 短信等登录

    private void startPhoneLogin() {
        // The result comes back to onActivityResult under request code FLAG_PHONE_LOGIN.
        PhoneLoginActivity.startForResult(this, FLAG_PHONE_LOGIN);
    }

    private void openLoginProtocol() {
        GeneralSettingWebActivity.goWhichSetting(this, GeneralSettingWebActivity.TYPE_SERVICE_AGREEMENT);
    }

    //微信登录
    private void loginWithWechat() {
        // loginWithWeibo and loginWithQQ follow the same steps. The stored authorization is
        // dropped so the user authorizes again, then the listener is registered, showUser starts,
        // and the loading dialog stays up while waiting.
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        wechat.removeAccount(true);
        wechat.setPlatformActionListener(new PlatformActionListener() {
            // Reuses the platform's user map as the request body. It keeps only openid (an empty
            // string when absent), device_id, and access_token when the platform has a database
            // entry. The loading dialog stays up here; loginWithThirdParty dismisses it once the
            // server answers.
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                LogUtil.debug(TAG, "wechat onComplete");
                Message msg = Message.obtain();
                msg.what = FLAG_WECHAT_LOGIN;
                String uid = (String) hashMap.get("openid");
                hashMap.clear();
                hashMap.put("openid", uid == null ? "" : uid);
                hashMap.put("device_id", deviceId);
                if (platform.getDb() != null) {
                    hashMap.put("access_token", platform.getDb().getToken());
                }
                msg.obj = hashMap;
                getHandler().sendMessage(msg);
            }

            // Passes the Throwable through the message so handleMessage can show its text. The
            // dismissal is then posted to the same handler, queued after that message.
            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                LogUtil.debug(TAG, "wechat onError");
                Message msg = Message.obtain();
                msg.what = LOGIN_FAILED;
                msg.obj = throwable;
                getHandler().sendMessage(msg);
                getHandler().post(() -> dismissLoadingDialog());
            }

            // Cancel sends a code that handleMessage ignores, so closing the loading dialog is the
            // only visible effect.
            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.debug(TAG, "wechat onCancel");
                Message msg = Message.obtain();
                msg.what = LOGIN_CANCEL;
                getHandler().sendMessage(msg);
                getHandler().post(() -> dismissLoadingDialog());
            }
        });
        wechat.SSOSetting(false);
        // Starts authorization; the outcome arrives only through the listener set above.
        wechat.showUser(null);
        showLoadingDialog();
    }

    //微博登录
    private void loginWithWeibo() {
        // Without the client package installed, a toast is shown and no authorization starts.
        if (!isAppInstalled("com.sina.weibo")) {
            ToastUtil.showNormal(this, "请安装微博客户端");
            return;
        }
        Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
        weibo.removeAccount(true);
        weibo.setPlatformActionListener(new PlatformActionListener() {
            // Unlike the first platform's handler, this body carries no openid. It holds only
            // device_id, plus access_token when the platform has a database entry.
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                LogUtil.debug(TAG, "weibo onComplete");
                Message msg = Message.obtain();
                msg.what = FLAG_WEIBO_LOGIN;
                hashMap.clear();
                hashMap.put("device_id", deviceId);
                if (platform.getDb() != null) {
                    hashMap.put("access_token", platform.getDb().getToken());
                }
                msg.obj = hashMap;
                getHandler().sendMessage(msg);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                LogUtil.debug(TAG, "weibo onError");
                Message msg = Message.obtain();
                msg.what = LOGIN_FAILED;
                msg.obj = throwable;
                getHandler().sendMessage(msg);
                getHandler().post(() -> dismissLoadingDialog());
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.debug(TAG, "weibo onCancel");
                Message msg = Message.obtain();
                msg.what = LOGIN_CANCEL;
                getHandler().sendMessage(msg);
                getHandler().post(() -> dismissLoadingDialog());
            }
        });
        weibo.SSOSetting(false);
        weibo.showUser(null);
        showLoadingDialog();
    }

    //腾讯QQ登录
    private void loginWithQQ() {
        Platform qq = ShareSDK.getPlatform(QQ.NAME);
        qq.removeAccount(true);
        qq.setPlatformActionListener(new PlatformActionListener() {
            // Builds the same two-key body as the previous platform: device_id and, if present,
            // access_token. handleMessage sends it with login type qq_app.
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                LogUtil.debug(TAG, "QQ onComplete");
                Message msg = Message.obtain();
                msg.what = FLAG_QQ_LOGIN;
                hashMap.clear();
                hashMap.put("device_id", deviceId);
                if (platform.getDb() != null) {
                    hashMap.put("access_token", platform.getDb().getToken());
                }
                msg.obj = hashMap;
                getHandler().sendMessage(msg);
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                LogUtil.debug(TAG, "QQ onError");
                Message msg = Message.obtain();
                msg.what = LOGIN_FAILED;
                msg.obj = throwable;
                getHandler().sendMessage(msg);
                getHandler().post(() -> dismissLoadingDialog());
            }

            @Override
            public void onCancel(Platform platform, int i) {
                LogUtil.debug(TAG, "QQ onCancel");
                Message msg = Message.obtain();
                msg.what = LOGIN_CANCEL;
                getHandler().sendMessage(msg);
                getHandler().post(() -> dismissLoadingDialog());
            }
        });
        qq.SSOSetting(false);
        qq.showUser(null);
        showLoadingDialog();
    }

    /**
     * Only RESULT_OK from the phone login flow leads to MainActivity. Other results and request
     * codes leave this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug(TAG, "resultCode = " + resultCode + " ,requestCode = " + requestCode);
        switch (requestCode) {
            case FLAG_PHONE_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    goToMain();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps each what-code to its login type string: FLAG_QQ_LOGIN to qq_app, FLAG_WEIBO_LOGIN to
     * weibo_app, FLAG_WECHAT_LOGIN to weixin_app. For LOGIN_FAILED, msg.obj must be the Throwable
     * set by onError; if its message is null or empty, a fixed hint is shown instead. LOGIN_CANCEL
     * does nothing because the posted runnable already dismisses the dialog.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case FLAG_QQ_LOGIN:
                loginWithThirdParty("qq_app", (Map) msg.obj);
                break;
            case LOGIN_FAILED:
                String errorMsg = ((Throwable) msg.obj).getMessage();
                ToastUtil.showError(this, TextUtils.isEmpty(errorMsg) ? "您未安装该软件或软件版本太低" : errorMsg);
                break;
            case LOGIN_CANCEL:
                break;
            case FLAG_WEIBO_LOGIN:
                loginWithThirdParty("weibo_app", (Map) msg.obj);
                break;
            case FLAG_WECHAT_LOGIN:
                loginWithThirdParty("weixin_app", (Map) msg.obj);
                break;
        }
    }

    /**
     * Gson turns the map into a JSON body posted for the given login type. On success the dialog
     * closes, the login model is saved and MainActivity replaces this screen; on failure only the
     * dialog closes.
     */
    private void loginWithThirdParty(String loginType, Map<String, Object> map) {
        String bodyParam = new Gson().toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), bodyParam);
        ApiService.getInstance().loginWithBody(loginType, body)
                .subscribe(new ToastDialogObserver<LoginModel>(this) {
                    @Override
                    protected void onResult(LoginModel model) {
                        dismissLoadingDialog();
                        saveLoginInfo(model);
                        goToMain();
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        dismissLoadingDialog();
                    }
                });
    }

    /**
     * finish removes this login screen from the back stack once MainActivity is started.
     */
    private void goToMain() {
        MainActivity.start(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the drawables on the three ImageView buttons. wechatLoginView is a TextView and
        // is left as it is.
        phoneLoginView.setImageDrawable(null);
        weiboLoginView.setImageDrawable(null);
        qqLoginView.setImageDrawable(null);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception becomes false here.
     */
    private boolean isAppInstalled(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Starts the config load; the version data is read later, when onEvent receives slot index
     * 324.
     */
    private void checkUpgrade() {
        AppConfigLoader.INSTANCE.load(this);
    }

    /**
     * Only slot index 324 leads to the version check; other slots are left to super.onEvent.
     */
    @Override
    public void onEvent(TaggedValueSlot slot) {
        super.onEvent(slot);
        if (slot.getIndex() == 324) {
            loadAppVersion();
        }
    }

    private void loadAppVersion() {
        // Reads the version model cached in AppCache, not anything carried by the event.
        AppVersionModel versionModel = AppCache.getAppVersion();
        handleVersionInfo(versionModel);
    }

    /**
     * Returns without offering anything in four cases: no current version, neither a latest nor a
     * gray version, DeviceModelChecker.isOppoModel is true, or the current os_type is not exactly
     * android. Otherwise the gray release is used only when grayVer exists and both gray flags are
     * true; in every other case the latest release is used.
     */
    private void handleVersionInfo(AppVersionModel model) {
        VersionModel currentVer = model.getCurrent_ver();
        VersionModel latestVer = model.getLatest_ver();
        VersionModel grayVer = model.getGray_ver();

        if (currentVer == null || (latestVer == null && grayVer == null)) {
            return;
        }

        if (DeviceModelChecker.isOppoModel()) {
            return;
        }

        // With the constant on the left, a null os_type returns instead of throwing.
        if (!"android".equals(currentVer.getOs_type())) {
            return;
        }

        // 灰度包
        if (grayVer != null && model.isIs_app_gray() && grayVer.isIs_gray_test()) {
            // 当前版本是否需要更新:  需要更新的版本号
            if (10000000 >= grayVer.getVer_num()) {
                return;
            }

            // 升级状态是否有效
            if (TextUtils.isEmpty(currentVer.getStatus())) {
                return;
            }

            // Reached only when the gray ver_num exceeds 10000000, so 10000001 proceeds and
            // 10000000 returns, and the current status is not empty.
            handleUpgradeStatus(currentVer, grayVer);

        } else { // 普通包
            // 当前版本是否需要更新:  需要更新的版本号
            if (latestVer != null) {
                // Same threshold as the gray branch: only a ver_num above 10000000 continues. A
                // null latestVer in this branch means no upgrade is offered.
                if (10000000 >= latestVer.getVer_num()) {
                    return;
                }

                // 灰度新版本 非灰度用户
                if (latestVer.isIs_gray_test() && !model.isIs_app_gray()) {
                    // A release marked for gray testing is withheld from users whose model is not
                    // flagged gray.
                    return;
                }

                // 升级状态是否有效
                if (TextUtils.isEmpty(currentVer.getStatus())) {
                    return;
                }

                handleUpgradeStatus(currentVer, latestVer);
            }
        }
    }

    private void handleUpgradeStatus(VersionModel currentVer, VersionModel latestVer) {
        // The caller checked that status is not empty, so the switch never sees null. Only tips
        // (optional) and upgrade (forced) are acted on; any other status shows nothing. Both cases
        // record the target version and gray flag, then skip the download when an APK with the
        // expected MD5 is already on disk.
        switch (currentVer.getStatus()) {
            // 非强制升级
            case "tips":
                forceUpgrade = false;
                upgradeVersion = latestVer.getVersion();
                isGrayTest = latestVer.isIs_gray_test();
                if (isApkMd5Match(latestVer.getMd5())) {
                    showInstallDialog();
                    return;
                }
                showUpgradeChoose(latestVer);
                break;
            // 强制升级
            case "upgrade":
                forceUpgrade = true;
                upgradeVersion = latestVer.getVersion();
                isGrayTest = latestVer.isIs_gray_test();
                if (isApkMd5Match(latestVer.getMd5())) {
                    showInstallDialog();
                    return;
                }
                showUpgradeChoose(latestVer);
                break;
        }
    }

    /**
     * One fixed file in the download directory serves as the download target, the file checked and
     * the file installed, so each new download overwrites the previous APK.
     */
    private String getApkPath() {
        return StorageUtil.getDirPath(DirTypes.DOWNLOAD) + File.separator + "calvonia.apk";
    }

    /**
     * Returns false when the file is absent, when hashing fails and fileMd5 returns null, or when
     * md5 is null. The comparison ignores case, so an upper-case hex value still matches the
     * lower-case digest.
     */
    private boolean isApkMd5Match(String md5) {
        boolean matches = false;
        String apkPath = getApkPath();
        File file = new File(apkPath);
        if (file.exists()) {
            String fileHash = fileMd5(file);
            if (!TextUtils.isEmpty(fileHash) && fileHash.equalsIgnoreCase(md5)) {
                matches = true;
            }
        }
        return matches;
    }

    /**
     * Streams the file in 8192-byte chunks instead of loading the whole APK at once. The 16-byte
     * digest becomes 32 lower-case hex characters; a byte 0x0a, for example, becomes 0a. Any read
     * error, or a missing MD5 algorithm, yields null instead of throwing.
     */
    private static String fileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Locale.US keeps the hex formatting independent of the device locale.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Offers to install the APK already on disk. The cancel callback, not confirm, calls
     * installApk, after invoking the fragment's listener.
     */
    private void showInstallDialog() {
        UpgradeInstallFragment installFragment = UpgradeInstallFragment.newInstance(upgradeVersion, isGrayTest, forceUpgrade);
        installFragment.setListener(new BaseDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
                if (installFragment != null) installFragment.invokeListener();
            }

            @Override
            public void onCancel() {
                if (installFragment != null) {
                    installFragment.invokeListener();
                }
                installApk();
            }
        });
        installFragment.showDialog(getSupportFragmentManager());
    }

    /**
     * Returns quietly if the APK is gone. From Android N a file Uri exposed to another app is
     * rejected, so a FileProvider content Uri with read permission is used instead. setAction
     * replaces the ACTION_VIEW given to the constructor with the install-package action.
     */
    private void installApk() {
        File file = new File(getApkPath());
        if (!file.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority string must match a FileProvider declared for this app, or
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(AppCache.getAppContext(), "com.calvonia.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        intent.setAction("android.intent.action.INSTALL_PACKAGE");
        startActivity(intent);
    }

    /**
     * Asks whether to download the update. As in showInstallDialog, onCancel is the callback that
     * goes ahead: it rechecks canDownload, closes the chooser, and downloads app_url against the
     * release's MD5.
     */
    private void showUpgradeChoose(final VersionModel latestVer) {
        UpgradeChooseFragment chooseFragment = UpgradeChooseFragment.newInstance(latestVer, forceUpgrade);
        chooseFragment.setListener(new BaseDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
                chooseFragment.invokeListener();
            }

            @Override
            public void onCancel() {
                if (!canDownload()) {
                    return;
                }
                chooseFragment.invokeListener();
                startDownload(latestVer.getApp_url(), latestVer.getMd5());
            }
        });
        chooseFragment.showDialog(getSupportFragmentManager());
    }

    /**
     * The MD5 is stored before starting because the completion callback reads upgradeMd5 instead
     * of receiving it.
     */
    private void startDownload(String url, String md5) {
        upgradeMd5 = md5;
        showProgressDialog(url);
        // 准备下载
        downloadApk(url, true);
    }

    /**
     * Creates the progress dialog once, with a listener bound to the url of that first call, so
     * later retries use that url. If a dialog already exists and is attached, invokeListener is
     * called on it before it is shown again.
     */
    private void showProgressDialog(final String url) {
        if (progressFragment == null) {
            progressFragment = UpgradeProgressFragment.newInstance(false);
            progressFragment.setListener(new UpgradeProgressFragment.ProgressActionListener() {
                @Override
                public void onRetry() {
                    // Without a network, retry only shows a warning and does not restart the
                    // download.
                    if (!NetworkUtil.isNetworkAvailable(UserLoginActivity.this)) {
                        ToastUtil.showWarning(UserLoginActivity.this, getString(R.string.network_is_not_available));
                        return;
                    }
                    if (progressFragment != null) progressFragment.showPreparing();
                    // 重新下载
                    downloadApk(url, true);
                }

                // Hiding drops the reference, so the download continues but progress and error
                // callbacks no longer reach a dialog. Completion still installs, because
                // installAfter does not depend on the dialog.
                @Override
                public void onHide() {
                    if (progressFragment != null) {
                        progressFragment.invokeListener();
                        progressFragment = null;
                    }
                    ToastUtil.showNormal(UserLoginActivity.this, getString(R.string.down_background));
                }

                @Override
                public void onCancel() {
                    if (progressFragment != null) {
                        progressFragment.invokeListener();
                        progressFragment = null;
                    }
                }
            });
        } else {
            if (progressFragment.isAdded()) {
                progressFragment.invokeListener();
            }
        }
        progressFragment.showDialog(getSupportFragmentManager());
    }

    /**
     * Downloads to getApkPath with one automatic retry, and setForceReDownload(true) fetches the
     * file again even if one already exists there. Every UI callback checks progressFragment,
     * which hide or cancel may have cleared.
     */
    private void downloadApk(String url, final boolean installAfter) {
        FileDownloader.getImpl().create(url)
                .setPath(getApkPath())
                .setAutoRetryTimes(1)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        if (progressFragment != null) {
                            ApiException exception = ApiExceptionMapper.toDownloadException(e);
                            // A null result from ApiExceptionMapper leads to the unknown-code
                            // text.
                            progressFragment.showError(exception == null ? "错误代码：未知" : "错误代码：" + exception.getCode());
                        }
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        if (progressFragment != null) {
                            progressFragment.updateProgress(soFarBytes, totalBytes);
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        if (progressFragment != null) {
                            progressFragment.invokeListener();
                        }
                        // Both callers in this class pass true.
                        if (installAfter) {
                            // The finished file is accepted only if its MD5 matches the value
                            // stored by startDownload. On a mismatch it is deleted, so a later
                            // isApkMd5Match check cannot match it and the next download starts
                            // on an empty path.
                            if (isApkMd5Match(upgradeMd5)) {
                                installApk();
                            } else {
                                File apkFile = new File(getApkPath());
                                if (apkFile.exists()) {
                                    apkFile.delete();
                                }
                                ToastUtil.showError(UserLoginActivity.this, "安装包校验失败");
                            }
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        if (progressFragment != null) {
                            progressFragment.showPaused();
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }
}
