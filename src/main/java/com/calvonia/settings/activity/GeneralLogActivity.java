/*
 * Settings page with three switches, for network, FileDownloader and LogUtil logging. Each switch
 * starts from LogSwitchUtil's current state and writes changes back through it. The result comes
 * back in a callback: success shows a toast with its message, while failure sets the switch back
 * to whatever state LogSwitchUtil then reports and shows a warning.
 */
package com.calvonia.settings.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.util.LogSwitchUtil;
import com.util.toast.ToastUtil;
import com.widget.toolbar.ToolbarConfig;

public class GeneralLogActivity extends BaseActivity {

    private Switch networkSwitch;
    private Switch fileDownloaderSwitch;
    private Switch logUtilSwitch;

    public static void start(Activity from) {
        Intent intent = new Intent(from, GeneralLogActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_log);

        setupToolbar();
        bindViews();
    }

    private void setupToolbar() {
        ToolbarConfig config = new ToolbarConfig();
        config.title = "日志开关";
        setToolBar(R.id.toolbar, config);
    }

    private void bindViews() {

        networkSwitch = findViewById(R.id.logNetwork);
        // Read before the listener is attached, so setting the starting state does not trigger a
        // write.
        networkSwitch.setChecked(LogSwitchUtil.isNetworkLogEnabled());
        networkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> LogSwitchUtil.setNetworkLogEnabled(isChecked, (success, message) -> {
            if (success) {
                ToastUtil.showSuccess(this, message);
            } else {
                // Re-reading the state instead of negating isChecked keeps the switch matching
                // whatever LogSwitchUtil reports after the failed change.
                networkSwitch.setChecked(LogSwitchUtil.isNetworkLogEnabled());
                ToastUtil.showWarning(this, message);
            }
        }));

        // Same pattern as the network switch, through the FileDownloader getter and setter.
        fileDownloaderSwitch = findViewById(R.id.logFileDownloader);
        fileDownloaderSwitch.setChecked(LogSwitchUtil.isFileDownloaderLogEnabled());
        fileDownloaderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> LogSwitchUtil.setFileDownloaderLogEnabled(isChecked, (success, message) -> {
            if (success) {
                ToastUtil.showSuccess(this, message);
            } else {
                fileDownloaderSwitch.setChecked(LogSwitchUtil.isFileDownloaderLogEnabled());
                ToastUtil.showWarning(this, message);
            }
        }));

        // Same pattern again, through the LogUtil getter and setter.
        logUtilSwitch = findViewById(R.id.logLogUtil);
        logUtilSwitch.setChecked(LogSwitchUtil.isLogUtilEnabled());
        logUtilSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> LogSwitchUtil.setLogUtilEnabled(isChecked, (success, message) -> {
            if (success) {
                ToastUtil.showSuccess(this, message);
            } else {
                logUtilSwitch.setChecked(LogSwitchUtil.isLogUtilEnabled());
                ToastUtil.showWarning(this, message);
            }
        }));

    }
}
