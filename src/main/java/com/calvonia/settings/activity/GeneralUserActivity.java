/*
 * Shows a diagnostic screen for the signed-in session: account id and nickname, user agent, IPv4
 * and MAC address, tokens, install channel and current backend environment. Two switches change
 * state at once, one a static in-memory flag and one a persisted preference. Buttons open the log
 * screen, the environment switch dialog, an arbitrary url in the web activity and a WeChat mini
 * program share built from the typed path and type.
 */
package com.calvonia.settings.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.util.EnvironmentUtil;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.network.audio.ApiConfig;
import com.calvonia.network.download.UserAgent;
import com.calvonia.settings.fragment.SwitchEnvironmentFragment;
import com.calvonia.share.ShareManager;
import com.calvonia.share.model.ShareOptions;
import com.calvonia.webview.BaseX5WebActivity;
import com.util.StatusBarUtil;
import com.util.display.NetworkUtil;
import com.util.toast.ToastUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class GeneralUserActivity extends BaseActivity {
    /**
     * Public static and not persisted, so it resets to false when the process restarts; the switch
     * below writes it directly.
     */
    public static boolean CAN_SHOW_URL = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_user);
        setStatusBarColor();
        Switch showSwitch = findView(R.id.switch_show);
        showSwitch.setChecked(CAN_SHOW_URL);
        showSwitch.setOnCheckedChangeListener((view, isSelected) -> CAN_SHOW_URL = isSelected);

        Switch debugSwitch = findView(R.id.switch_debug);
        // Persisted under key_is_develop_device, so unlike CAN_SHOW_URL it survives restarts.
        debugSwitch.setChecked(PreferenceHelper.getBoolean("key_is_develop_device", false));
        debugSwitch.setOnCheckedChangeListener((view, isSelected) -> PreferenceHelper.putBoolean("key_is_develop_device", isSelected));

        findViewById(R.id.logLayout).setOnClickListener(v -> GeneralLogActivity.start(GeneralUserActivity.this));

        // 环境切换
        View environmentLayout = findView(R.id.environmentLayout);
        environmentDesc = findView(R.id.environmentDesc);
        // Set once in onCreate; nothing in this class updates it later.
        environmentDesc.setText(getEnvironmentText());
        environmentLayout.setOnClickListener(v -> openEnvironmentSwitch());

        TextView id = findView(R.id.id);
        // A missing account shows an empty id and nickname rather than failing.
        id.setText(AppCache.getAccount() == null ? "" : String.valueOf(AppCache.getAccount().getId()));
        TextView nickName = findView(R.id.nick_name);
        nickName.setText(AppCache.getAccount() == null ? "" : AppCache.getAccount().getNickname());

        TextView userAgent = findView(R.id.user_agent);
        userAgent.setText(UserAgent.userAgentString);

        TextView ip = findView(R.id.ip);
        ip.setText(getIpAddressString());
        TextView mac = findView(R.id.mac);
        mac.setText(NetworkUtil.getMacAddress(this));

        EditText idToken = findView(R.id.idToken);
        // Null tokens are shown as empty strings; the fields are editable, but nothing here reads
        // them back.
        idToken.setText(AppCache.getToken() == null ? "" : AppCache.getToken());
        EditText loginToken = findView(R.id.loginToken);
        loginToken.setText(AppCache.getPushToken() == null ? "" : AppCache.getPushToken());

        urlEditText = findView(R.id.url);
        Button urlOperate = findView(R.id.btn_url);
        // Request code 1 makes onActivityResult show a toast when the page returns RESULT_OK.
        urlOperate.setOnClickListener(v -> BaseX5WebActivity.startForResult(this, urlEditText.getText().toString().trim(),1));

        TextView channel = findViewById(R.id.channel);
        // InstallChannel is read from the application's manifest meta-data.
        channel.setText(readMetaData("InstallChannel"));

        findView(R.id.wxminiProgramJump).setOnClickListener(view -> openWxMiniProgram());
    }

    private void setStatusBarColor() {
        StatusBarUtil.setStatusBarColorRes(this,R.color.bg_toolbar_compatibility);
    }

    /**
     * 读取渠道信息
     */
    private String readMetaData(String key) {
        // Returns an empty string when the package lookup fails; a missing key gives the null that
        // Bundle.getString returns.
        String result = "";
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            result = info.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    private TextView environmentDesc;

    private EditText urlEditText;

    private void openEnvironmentSwitch() {
        SwitchEnvironmentFragment fragment = SwitchEnvironmentFragment.newInstance();
        fragment.show(getSupportFragmentManager());
    }

    private String getEnvironmentText() {
        // Release builds show the release label; debug builds append EnvironmentUtil's network
        // port to the debug label.
        return getString(R.string.backdoor_environment_desc, ApiConfig.debug ? getDebugText() : getString(R.string.backdoor_environment_release));
    }

    private String getDebugText() {
        String debugText = EnvironmentUtil.getNetworkPort();
        return getString(R.string.backdoor_environment_debug) + (debugText);
    }

    private void openWxMiniProgram() {
        EditText wxpath = findView(R.id.wxpath);
        // Empty fields fall back to the debug page path and mini program type 2. Non-numeric type
        // text cancels the jump.
        String path = TextUtils.isEmpty(wxpath.getText().toString()) ? "pages/app-debug/app-debug" : wxpath.getText().toString();
        EditText wxType = findView(R.id.wxType);
        int type;
        try {
            type = TextUtils.isEmpty(wxType.getText().toString()) ? 2 : Integer.valueOf(wxType.getText().toString());
        } catch (NumberFormatException e) {
            return;
        }
        // Shares through the csb platform with fixed title, image and page values; only the mini
        // program path and type come from the input fields.
        ShareManager.getInstance().share(new ShareOptions.ShareBuilder()
                .setDiyShareTitle("")
                .setTitle("1")
                .setTitleUrl("2")
                .setSilent(false)
                .setSite(getString(R.string.app_name))
                .setImageUrl("http://download.sdk.mob.com/web/images/2018/02/23/14/1519367559849/640_640_17.83.jpg")
                .setUrl("https://m.app.example")
                .setWXMiniPath(path)
                .setWXMiniType(type)
                .setPlatform("csb")
                .builder());
    }

    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces and their addresses
     * are enumerated, or an empty string when none exists or the interfaces cannot be read; IPv6
     * addresses are skipped.
     */
    public static String getIpAddressString() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress address = enumIpAddr.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return "";
    }

    @Override
    public boolean needShowMediaControl() {
        // Opts this screen out of the base activity's media control.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed web results are ignored.
        if (resultCode != RESULT_OK) return;

        switch (requestCode) {
            case 1:
                ToastUtil.showSuccess(this, "H5通知刷新UI");
                break;
        }
    }
}
