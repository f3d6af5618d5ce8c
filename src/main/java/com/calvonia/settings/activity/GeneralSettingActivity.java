/*
 * Builds the general settings screen: onCreate sets up the toolbar, binds each row to its action,
 * then loads the push-notification state, version text, bound phone and cache size. The phone row
 * first shows a value from the cached account. The getPersonal response overwrites it, or on
 * failure the cached account is read again. Clearing cache runs in the inner ClearCacheTask, whose
 * single instance is held in clearCacheTask so a second request is refused while one exists; the
 * task clears that field when it finishes or is cancelled, and onDestroy cancels it if still
 * running. Returns from the web pages opened with request codes 1 and 2 set needsRefresh, which
 * onBackPressed turns into RESULT_OK for the caller.
 */
package com.calvonia.settings.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.account.model.PersonalModel;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.database.LocalDataManager;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.webview.BaseX5WebActivity;
import com.tencent.bugly.crashreport.CrashReport;
import com.util.file.FileUtil;
import com.util.storage.StorageUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.WeikeDialog;
import com.widget.toolbar.ToolbarConfig;

import java.io.File;

public class GeneralSettingActivity extends BaseActivity {
    private View editPersonLayout;
    private View bindingPhoneLayout;
    private TextView bindingPhoneNumber;
    private View pushSettingLayout;
    private TextView pushSettingHint;
    private View pushSettingDivider;
    private View clearCacheLayout;
    private TextView clearCacheSize;
    private View aboutMeLayout;
    private TextView aboutMeVersion;
    private View callMeLayout;
    private TextView callMeMessage;
    private TextView logoutLayout;
    private View offlineDownloadLayout;

    /**
     * Set by onActivityResult when either web edit page returns, whatever its result code; read
     * only in onBackPressed.
     */
    private boolean needsRefresh = false;

    /**
     * Starting from a fragment lets that fragment's onActivityResult receive RESULT_OK when
     * needsRefresh was set before the back press.
     */
    public static void startForResult(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), GeneralSettingActivity.class), requestCode);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, GeneralSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_setting);
        initToolbar();
        initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) makes the background deletion stop at its next isCancelled check, so it
        // does not keep walking storage after the screen is gone.
        if (clearCacheTask != null && clearCacheTask.isRunning) {
            clearCacheTask.cancel(true);
        }

        if (clearCacheTask != null) {
            clearCacheTask = null;
        }
    }

    private void initToolbar() {
        ToolbarConfig config = new ToolbarConfig();
        config.titleRes = R.string.general_setting;
        setToolBar(R.id.toolbar, config);
    }

    private void initViews() {
        editPersonLayout = findViewById(R.id.edit_person_layout);
        bindingPhoneLayout = findViewById(R.id.binding_phone_layout);
        bindingPhoneNumber = findViewById(R.id.binding_phone_number);
        pushSettingLayout = findViewById(R.id.push_setting_layout);
        pushSettingHint = findViewById(R.id.push_setting_hint);
        pushSettingDivider = findViewById(R.id.push_setting_divider);
        clearCacheLayout = findViewById(R.id.clear_cache_layout);
        clearCacheSize = findViewById(R.id.clear_cache_size);

        offlineDownloadLayout = findView(R.id.offline_download_layout);

        aboutMeLayout = findViewById(R.id.about_me_layout);
        aboutMeVersion = findViewById(R.id.about_me_version);
        callMeLayout = findViewById(R.id.call_me_layout);
        callMeMessage = findViewById(R.id.call_me_message);
        logoutLayout = findViewById(R.id.logout_layout);

        editPersonLayout.setOnClickListener(view -> openEditUserInfo());
        bindingPhoneLayout.setOnClickListener(view -> openBindPhone());
        pushSettingLayout.setOnClickListener(view -> openAppDetailsSettings());

        // The clear-cache row is hidden below API 23, though its click listener is still attached
        // below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            clearCacheLayout.setVisibility(View.GONE);
        }
        clearCacheLayout.setOnClickListener(view -> showClearCacheDialog());
        aboutMeLayout.setOnClickListener(view -> openAbout());
        callMeLayout.setOnClickListener(view -> callService());
        logoutLayout.setOnClickListener(view -> showLogoutDialog());
        // Initial phone-row text from the cached account; loadPersonalInfo replaces it once its
        // request completes.
        if (AppCache.getAccount() != null && AppCache.getAccount().telephone_validate) {
            bindingPhoneNumber.setText("已绑定");
        } else {
            bindingPhoneNumber.setText("去绑定");
        }
        offlineDownloadLayout.setOnClickListener(view -> openOfflineDownload());
    }

    private void openOfflineDownload() {
        startActivity(new Intent(this, OfflineDownloadSettingActivity.class));
    }

    private void loadData() {
        // The push-setting row appears only while notifications are disabled for the app, as a
        // shortcut to the system page; with them enabled the row, its divider and hint are hidden.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            pushSettingLayout.setVisibility(View.VISIBLE);
            pushSettingDivider.setVisibility(View.VISIBLE);
            pushSettingHint.setText(getString(R.string.push_setting_hint));
        } else {
            pushSettingLayout.setVisibility(View.GONE);
            pushSettingDivider.setVisibility(View.GONE);
            pushSettingHint.setText("");
        }

        aboutMeVersion.setText(getString(R.string.setting_about_version, "1.0.0.0", getAboutOfficialText()));

        loadPersonalInfo();
        // Cache size is computed on the main thread after a 100 ms delay, so the storage walk runs
        // after onCreate has returned rather than inside it.
        getHandler().postDelayed(() -> {
            updateCacheSize();
        }, 100);
    }

    private void loadPersonalInfo() {
        ApiService.getInstance().getPersonal()
                .subscribe(new ToastDialogObserver<PersonalModel>(this, false) {
                    @Override
                    protected void onResult(PersonalModel result) {
                        // hasPhone is true only when the response, its account and a non-empty
                        // telephone are all present, and then the number itself is shown.
                        boolean hasPhone = !(!(result != null && result.getAccount() != null && result.getAccount().getTelephone() != null && !result.getAccount().getTelephone().isEmpty()));

                        if (hasPhone) {
                            bindingPhoneNumber.setText(result.getAccount().getTelephone());
                        } else {
                            bindingPhoneNumber.setText("未绑定");
                        }
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        // On a failed request the row falls back to the cached account's
                        // telephone_validate flag.
                        if (AppCache.getAccount() != null && AppCache.getAccount().telephone_validate) {
                            bindingPhoneNumber.setText("已绑定");
                        } else {
                            bindingPhoneNumber.setText("未绑定");
                        }

                    }
                });
    }

    private void updateCacheSize() {
        if (clearCacheSize == null) {
            return;
        }
        // Walks StorageUtil's root directory, the same one ClearCacheTask deletes from, and
        // formats the byte total for display.
        long cacheSize = calculateCacheSize(new File(StorageUtil.getRootDir()));
        clearCacheSize.setText(FileUtil.formatSize(cacheSize));
    }

    private void openEditUserInfo() {
        // Request codes 1 and 2 are the ones onActivityResult treats as profile or phone changes.
        BaseX5WebActivity.startForResult(this, getString(R.string.url_edit_user_info, ApiConfig.baseUrl), 1);
    }

    private void openBindPhone() {
        BaseX5WebActivity.startForResult(this, getString(R.string.url_edit_phone_web, ApiConfig.baseUrl), 2);
    }

    private void openAppDetailsSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        startActivity(intent);
    }

    private void showClearCacheDialog() {
        new WeikeDialog.Builder(this)
                .setTitle(R.string.clear_cache_title)
                .setContent(R.string.clear_cache_tips)
                .setNegativeText(R.string.clear_cache_cancel)
                .setPositiveText(R.string.clear_cache_ok)
                .setPositiveListener((dialog, witch) -> {
                    // Only one task at a time: clearCacheTask stays non-null from here until the
                    // task finishes or is cancelled.
                    if (clearCacheTask == null) {
                        clearCacheTask = new ClearCacheTask(this);
                        clearCacheTask.execute(new File(StorageUtil.getRootDir()));
                    } else {
                        ToastUtil.showWarning(this, "已有清理任务在运行中，请稍后再试...");
                    }
                })
                .show();
    }

    private void openAbout() {
        GeneralAboutActivity.start(this);

    }

    private void callService() {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:400-0000-000"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The warning text depends on whether a SIM reports READY, separating a failed dialer
            // launch from a device that may lack calling; either way the exception is reported to
            // Bugly.
            ToastUtil.showWarning(this, hasSim() ? "调起拨号页面失败" : "请检查该设备是否有通话功能");
            CrashReport.postCatchedException(e);
        }
    }

    private boolean hasSim() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as no SIM.
        return manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private void showLogoutDialog() {
        // The roles are swapped here: the negative button carries the logout_ok text and its
        // listener logs out, while the positive button carries logout_cancel and has no listener.
        new WeikeDialog.Builder(this)
                .setTitle(R.string.logout_title)
                .setNegativeText(R.string.logout_ok)
                .setPositiveText(R.string.logout_cancel)
                .setNegativeListener((dialog, witch) -> {
                    // Logs out through MainActivity and finishes this screen so it is not left on
                    // the back stack.
                    MainActivity.logout(this, true);
                    finish();
                })
                .show();
    }

    /**
     * Recursively sums file lengths under dir, skipping any directory named download in any letter
     * case. Any exception, such as listFiles returning null for an unreadable directory, ends this
     * level's loop and returns the partial sum. Example: a.txt (10 bytes), sub/b.txt (5) and
     * Download/c.bin (100) give 15.
     */
    private long calculateCacheSize(File dir) {
        long cacheSize = 0;
        try {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Stops early once the activity is destroyed, returning what was summed so far.
                if (isDestroyed()) {
                    return cacheSize;
                }
                File file = files[i];
                if (file.isDirectory()) {
                    if ("download".equalsIgnoreCase(file.getName())) {
                        continue;
                    }
                    cacheSize += calculateCacheSize(file);
                } else {
                    cacheSize += file.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheSize;
    }

    /**
     * Non-null exactly while a clear task exists; set in showClearCacheDialog and cleared in
     * showResult, onCancelled and onDestroy.
     */
    private ClearCacheTask clearCacheTask;

    /**
     * Deletes cached files off the main thread behind a cancellable progress dialog and reports
     * how many files were deleted. A null result means the storage directory was missing; an empty
     * string means the run finished or stopped after cancellation.
     */
    private class ClearCacheTask extends AsyncTask<File, Integer, String> {
        /**
         * Set false only in onCancelled; onDestroy reads it to decide whether to cancel.
         */
        private volatile boolean isRunning = true;

        ProgressDialog progressDialog;
        /**
         * Counts regular files passed to delete, whether or not the delete succeeded; directories
         * are not counted.
         */
        int deletedCount = 0;

        public ClearCacheTask(Context context) {
            progressDialog = new ProgressDialog(context);
            // The cancel button cancels the dialog, which calls the cancel listener below and so
            // stops the task.
            progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE,
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // A real cancel, the cancel button or the back key since outside touches are ignored,
            // stops the task via cancel(true).
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(100);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        @Override
        protected String doInBackground(File... files) {
            // Only the first argument is used; showClearCacheDialog passes exactly one root
            // directory.
            File storageDir = files[0];
            if (storageDir == null || !storageDir.exists()) {
                return null;
            }
            // Recorded messages in the local database are cleared before any file is touched, so a
            // cancel during deletion still leaves them cleared.
            LocalDataManager.getInstance().clearRecordMessages();
            if (isCancelled()) {
                return "";
            }
            deleteRecursively(storageDir);
            return "";
        }

        /**
         * Download directories are skipped entirely, and databases, record and downloadCache are
         * kept without being entered. Other directories are emptied first, then deleted if empty
         * unless their name is in the protected list. Example: root/temp/x.log and root/misc/y.png
         * are both deleted, deletedCount becomes 2, misc is removed and temp stays.
         */
        private void deleteRecursively(File dir) {
            File[] files = dir.listFiles();
            for (File file : files) {
                // Checked per entry so cancel(true) takes effect between files.
                if (isCancelled()) {
                    return;
                }
                if (file.isDirectory()) {
                    if ("download".equalsIgnoreCase(file.getName())) {
                        continue;
                    }
                    if (!file.getName().equals("databases")
                            && !file.getName().equals("record")
                            && !file.getName().equals("downloadCache")) {
                        deleteRecursively(file);
                    }
                    // Runs after the recursive call so a directory emptied by it can be removed in
                    // the same pass.
                    if (file.listFiles().length == 0) {
                        switch (file.getName()) {
                            case "log":
                            case "temp":
                            case "file":
                            case "audio":
                            case "image":
                            case "video":
                            case "thumb":
                            case "music":
                            case "record":
                            case "downloadCache":
                            case "databases":
                                break;
                            default:
                                file.delete();
                        }
                    }
                } else {
                    file.delete();
                    deletedCount++;
                }
            }
        }

        @Override
        protected void onPostExecute(String result) {
            showResult(result);
        }

        /**
         * Also reached for the null result from a missing directory, which shows the failure
         * toast; clearing clearCacheTask allows a new run, and the size label is recomputed from
         * what is left.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null) {
                ToastUtil.showSuccess(GeneralSettingActivity.this, getString(R.string.clear_cache_success, deletedCount));
            } else {
                ToastUtil.showWarning(GeneralSettingActivity.this, getString(R.string.clear_cache_failed));
            }
            clearCacheTask = null;
            updateCacheSize();
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls this instead of onPostExecute after a cancel, so no result toast
            // appears and the size label is not refreshed; clearing the field lets the user start
            // a new run.
            super.onCancelled();
            isRunning = false;
            clearCacheTask = null;
        }
    }

    @Override
    public void onBackPressed() {
        if (needsRefresh) {
            setResult(Activity.RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both web edit pages mark the screen for refresh regardless of resultCode.
        switch (requestCode) {
            case 1:
                needsRefresh = true;
                break;
            case 2:
                needsRefresh = true;
                break;
        }
    }
}
