/*
 * About screen that shows the logo and a fixed version text, routes taps to web pages, a hidden
 * user switch and a network test page, and checks for an app upgrade. On open it judges the cached
 * AppVersionModel and only updates the check-version label. A tap on the check row fetches the
 * version again; when an upgrade applies, it shows an install dialog if a matching APK is already
 * on disk, or an upgrade dialog otherwise. The download path writes to one fixed file with
 * FileDownloader, reports progress to an UpgradeProgressFragment, verifies the file's MD5 and
 * launches the system installer.
 */
package com.calvonia.settings.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.main.model.AppVersionModel;
import com.calvonia.network.ApiExceptionMapper;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.upgrade.fragment.UpgradeChooseFragment;
import com.calvonia.upgrade.fragment.UpgradeInstallFragment;
import com.calvonia.upgrade.fragment.UpgradeProgressFragment;
import com.calvonia.upgrade.model.VersionModel;
import com.util.display.NetworkUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.StringEncoder;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

import java.io.File;
import java.util.HashMap;

public class GeneralAboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView logoView;
    private TextView versionView;
    private TextView checkVersionMessage;
    private TextView switchShowView;
    private TextView canShowSwitchView;
    private View checkVersionLayout;
    private View protocolView;
    private View privacyView;
    /**
     * Times of the last five taps on the hidden-switch row, oldest first; slots stay zero until
     * that many taps have been made.
     */
    private long[] mCountTime = new long[5];
    /**
     * The live progress dialog, or null. Download callbacks check it before each use, and hiding
     * or cancelling the dialog clears it.
     */
    private UpgradeProgressFragment progressFragment;
    /**
     * Expected MD5 of the download. Only startDownload sets it, and completed checks it only when
     * install is true.
     */
    private String apkMd5;

    public static void start(Activity from) {
        Intent intent = new Intent(from, GeneralAboutActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_about);

        setupToolbar();
        bindViews();
        initContent();
    }

    private void setupToolbar() {
        ToolbarConfig config = new ToolbarConfig();
        config.titleRes = R.string.general_about;
        setToolBar(R.id.toolbar, config);
    }

    private void bindViews() {
        canShowSwitchView = findViewById(R.id.can_show_switch);
        switchShowView = findViewById(R.id.switch_show);
        canShowSwitchView.setOnClickListener(this);
        switchShowView.setOnClickListener(this);
        logoView = findViewById(R.id.about_logo);
        versionView = findViewById(R.id.about_version);
        checkVersionLayout = findViewById(R.id.check_version_layout);
        checkVersionMessage = findViewById(R.id.check_version_message);
        protocolView = findViewById(R.id.about_protocol);
        privacyView = findViewById(R.id.about_privacy);
        logoView.setOnClickListener(this);
        checkVersionLayout.setOnClickListener(this);
        protocolView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
    }

    private void initContent() {
        Glide.with(this).load(R.mipmap.edu_logo_r).into(logoView);
        // The version text uses the same constant 10000000 that isUpgradable compares against
        // target version numbers.
        versionView.setText(getString(R.string.about_version, "1.0.0.0", getAboutOfficialText(), 10000000));

        // a second tap on the version opens the network test page
        versionView.setOnClickListener(new View.OnClickListener() {
            // Toggled on each tap, so taps 2, 4, 6 and so on open the page; the state lives only
            // in this listener.
            private boolean click = false;

            @Override
            public void onClick(View v) {
                if (click) {
                    startActivity(new Intent(GeneralAboutActivity.this, NetworkTestActivity.class));
                    click = false;
                } else {
                    click = true;
                }
            }
        });

        AppVersionModel appVersion = AppCache.getAppVersion();
        // true: cached data only sets the label text and never opens a dialog or toast.
        handleVersionInfo(appVersion, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.can_show_switch: {
                // five taps within two seconds reveal the hidden switch
                System.arraycopy(mCountTime, 1, mCountTime, 0, mCountTime.length - 1);
                // Worked case: taps at 0, 400, 800, 1200 and 1600 ms leave the first and last
                // slots 1600 ms apart, under 2000, so the switch shows. Before the fifth tap the
                // oldest slot is still zero, so the gap equals the whole clock value and the check
                // fails.
                mCountTime[mCountTime.length - 1] = System.currentTimeMillis();
                if (mCountTime[mCountTime.length - 1] - mCountTime[0] < 2000) {
                    switchShowView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case R.id.switch_show: {
                Intent intent = new Intent(this, GeneralUserActivity.class);
                startActivity(intent);
                // The switch is hidden again after use, so reaching it another time needs five
                // more quick taps.
                switchShowView.setVisibility(View.GONE);
                break;
            }
            case R.id.check_version_layout:
                checkVersion();
                break;

            case R.id.about_logo:
                GeneralSettingWebActivity.goWhichSetting(this, GeneralSettingWebActivity.TYPE_COLLECT_DEBUG);
                break;

            case R.id.about_protocol:
                GeneralSettingWebActivity.goWhichSetting(this, GeneralSettingWebActivity.TYPE_SERVICE_AGREEMENT);
                break;

            case R.id.about_privacy:
                GeneralSettingWebActivity.goWhichSetting(this, GeneralSettingWebActivity.TYPE_PRIVACY_AGREEMENT);
                break;
        }
    }

    private void checkVersion() {
        HashMap<String, Object> map = new HashMap<>();
        ApiService.getInstance().getAppVersion(map).subscribe(new ToastDialogObserver<AppVersionModel>(this) {
            // Left empty, so the base onFailure is not run and a failed manual check shows nothing
            // from this method.
            @Override
            protected void onFailure(ApiException ex) {
            }

            @Override
            protected void onResult(AppVersionModel data) {
                // false: a manual check may open a dialog or show a toast instead of only updating
                // the label.
                handleVersionInfo(data, false);
            }
        });
    }

    private void handleVersionInfo(AppVersionModel versionInfo, boolean onlyDisplay) {
        if (versionInfo == null) {
            return;
        }
        // The gray version wins when its number is above the latest one's, or above zero when
        // there is no latest. Example: latest 10000100 and gray 10000200 picks gray, while equal
        // numbers pick latest.
        VersionModel latestVer = versionInfo.getLatest_ver();
        VersionModel currentVer = versionInfo.getCurrent_ver();
        VersionModel grayVer = versionInfo.getGray_ver();
        int latestNum = 0;
        if (latestVer != null) {
            latestNum = latestVer.getVer_num();
        }
        if (grayVer != null && grayVer.getVer_num() > latestNum) {
            showVersion(onlyDisplay, grayVer, currentVer);
        } else {
            showVersion(onlyDisplay, latestVer, currentVer);
        }
    }

    private void showVersion(boolean onlyDisplay, VersionModel targetVersion, VersionModel currentVer) {
        // Four outcomes: when upgradable, the label text or an install/upgrade dialog; when not,
        // the label text or a toast with the up-to-date message.
        if (isUpgradable(currentVer, targetVersion)) {
            if (onlyDisplay) {
                checkVersionMessage.setText(targetVersion.getVersion());
            } else if (isApkDownloaded(targetVersion.getMd5())) {
                showInstallDialog(targetVersion);
            } else {
                showUpgradeDialog(targetVersion);
            }
        } else {
            if (onlyDisplay) {
                checkVersionMessage.setText(getString(R.string.about_check_message));
            } else {
                ToastUtil.showNormal(this, getString(R.string.about_check_message));
            }
        }
    }


    private boolean isUpgradable(VersionModel currentVersion, VersionModel targetVersion) {

        // Returns true only when both versions exist, the target is for android, its number is
        // above 10000000, and the current version's status is tips or upgrade. An empty status or
        // any other value means no upgrade.
        if (currentVersion == null || targetVersion == null) {
            return false;
        }
        String osType = targetVersion.getOs_type();

        if (!"android".equals(osType)) {
            return false;
        }
        if (10000000 >= targetVersion.getVer_num()) {
            return false;
        }

        if (TextUtils.isEmpty(currentVersion.getStatus())) {
            return false;
        }

        String status = currentVersion.getStatus();
        switch (status) {
            case "tips":
            case "upgrade":
                return true;
            default:
                return false;
        }
    }

    private String getApkPath() {
        // One fixed file name in the download directory, so each download overwrites the previous
        // APK, and the install and MD5 checks all read this same file.
        return StorageUtil.getDirPath(DirTypes.DOWNLOAD) + File.separator + "calvonia.apk";
    }

    private boolean isApkDownloaded(String targetMd5) {
        String path = getApkPath();
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        String md5 = StringEncoder.fileMd5(path);
        // An empty hash counts as not downloaded, and the comparison ignores letter case.
        return (!TextUtils.isEmpty(md5) && md5.equalsIgnoreCase(targetMd5));
    }

    private void showInstallDialog(VersionModel targetVersion) {
        // In this dialog it is onCancel, not onConfirm, that runs installApk; onConfirm only calls
        // invokeListener.
        UpgradeInstallFragment installFragment = UpgradeInstallFragment.newInstance(targetVersion.getVersion(), targetVersion.isIs_gray_test(), false);
        installFragment.setListener(new BaseDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
                if (installFragment != null) {
                    installFragment.invokeListener();
                }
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

    private void installApk() {
        File apk = new File(getApkPath());
        if (!apk.exists()) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //provider authorities
            apkUri = FileProvider.getUriForFile(AppCache.getAppContext(), "com.calvonia.fileprovider", apk);
            //Granting Temporary Permissions to a URI
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            apkUri = Uri.fromFile(apk);
        }
        // The ACTION_VIEW set in the constructor is replaced by INSTALL_PACKAGE below, so the
        // intent goes out with the install action; NEW_TASK is added as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(apkUri);
        intent.setAction("android.intent.action.INSTALL_PACKAGE");
        startActivity(intent);
    }

    private void showUpgradeDialog(VersionModel targetVersion) {
        UpgradeChooseFragment chooseFragment = UpgradeChooseFragment.newInstance(targetVersion, false);
        chooseFragment.setListener(new BaseDialogFragment.DialogListener() {
            @Override
            public void onConfirm() {
                // onConfirm downloads only over Wi-Fi and with install false, so no progress
                // dialog, MD5 check or install follows; off Wi-Fi nothing is downloaded.
                chooseFragment.invokeListener();
                if (!canDownload()) {
                    return;
                }

                if (NetworkUtil.isWifi(GeneralAboutActivity.this)) {
                    downloadApk(targetVersion.getApp_url(), false);
                }
            }

            @Override
            public void onCancel() {
                // onCancel is the path with a progress dialog, MD5 check and install; when
                // canDownload returns false, invokeListener is not called either.
                if (!canDownload()) {
                    return;
                }
                chooseFragment.invokeListener();
                startDownload(targetVersion.getApp_url(), targetVersion.getMd5());
            }
        });
        chooseFragment.showDialog(getSupportFragmentManager());
    }

    private void startDownload(String url, String md5) {
        // Must be stored before downloadApk runs so that completed can compare the file against
        // it.
        apkMd5 = md5;
        showProgressDialog(url);
        downloadApk(url, true);
    }

    private void showProgressDialog(String url) {
        // The listener, and the url its retry uses, are fixed when the dialog is first created; a
        // later call with another url reuses them.
        if (progressFragment == null) {
            progressFragment = UpgradeProgressFragment.newInstance(false);
            progressFragment.setListener(new UpgradeProgressFragment.ProgressActionListener() {
                @Override
                public void onRetry() {
                    if (!NetworkUtil.isNetworkAvailable(GeneralAboutActivity.this)) {
                        ToastUtil.showWarning(GeneralAboutActivity.this, getString(R.string.network_is_not_available));
                        return;
                    }
                    if (progressFragment != null) {
                        progressFragment.showPreparing();
                    }
                    // Retry restarts the same url with install true, relying on the apkMd5 stored
                    // by the earlier startDownload.
                    downloadApk(url, true);
                }

                @Override
                public void onHide() {
                    if (progressFragment != null) {
                        progressFragment.invokeListener();
                        // Clearing the field stops further progress and error updates, but the
                        // download keeps running and, with install true, still installs after a
                        // passing MD5 check.
                        progressFragment = null;
                    }
                    ToastUtil.showNormal(GeneralAboutActivity.this, getString(R.string.down_background));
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
            // A reused dialog that is still attached gets invokeListener before showDialog is
            // called again.
            if (progressFragment.isAdded()) {
                progressFragment.invokeListener();
            }
        }
        progressFragment.showDialog(getSupportFragmentManager());
    }

    private void downloadApk(String url, boolean install) {
        // Force re-download ignores any existing file at the path, and the downloader retries once
        // by itself before error is called.
        FileDownloader.getImpl().create(url).setPath(getApkPath()).setAutoRetryTimes(1).setForceReDownload(true).setListener(new FileDownloadListener() {

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (progressFragment != null) {
                    // Shows the mapped error code, or an unknown-code label when the mapper
                    // returns null.
                    ApiException ex = ApiExceptionMapper.toDownloadException(e);
                    String hintMsg = ex == null ? "错误代码：未知" : "错误代码：" + ex.getCode();
                    progressFragment.showError(hintMsg);
                }
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (progressFragment != null) {
                    progressFragment.updateProgress(soFarBytes, totalBytes);
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (progressFragment != null) {
                    progressFragment.showPaused();
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                // With install true, the finished file must match apkMd5. A mismatch deletes the
                // file so it cannot be offered for install later, and reports a check failure.
                // Downloads with install false skip this check.
                if (install && !isApkDownloaded(apkMd5)) {
                    File apk = new File(getApkPath());
                    if (apk.exists()) {
                        apk.delete();
                    }
                    if (progressFragment != null) {
                        progressFragment.showError("安装包校验失败");
                    }
                    return;
                }
                if (progressFragment != null) {
                    progressFragment.invokeListener();
                }
                if (install) {
                    installApk();
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {

            }
        }).start();
    }

}
