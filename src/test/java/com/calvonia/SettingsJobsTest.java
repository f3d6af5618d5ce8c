package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.fragment.UserCenterFragment;
import com.calvonia.settings.activity.GeneralAboutActivity;
import com.calvonia.settings.activity.GeneralSettingActivity;
import com.calvonia.settings.activity.GeneralSettingWebActivity;
import com.calvonia.settings.activity.GeneralUserActivity;
import com.calvonia.settings.activity.NetworkTestActivity;
import com.calvonia.settings.activity.OfflineDownloadSettingActivity;
import com.calvonia.upgrade.fragment.UpgradeChooseFragment;
import com.util.storage.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Settings, about, diagnosis, developer panel and legal pages (K1-K5 of notes/jobs.md). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsJobsTest {

    /** Signs in and opens the settings from the "me" tab, as a user does. */
    private static GeneralSettingActivity openSettings(RunningApp app, String phone) {
        MainActivity main = (MainActivity) app.signIn(phone);
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> main.currentFragment instanceof UserCenterFragment && main.currentFragment.getView() != null, 3000);
        main.currentFragment.getView().findViewById(R.id.setting).performClick();
        return (GeneralSettingActivity) app.runUntil(() -> app.current() instanceof GeneralSettingActivity, 3000);
    }

    private static File write(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), "cached".getBytes());
        return file;
    }

    @Test
    public void k1_settingsShowTheBoundPhoneClearTheCacheButDownloadsAndKeepTheMobileDataChoice() throws Exception {
        RunningApp app = RunningApp.start();
        app.server.put("/v1/account/personal", "{\"account\": {\"telephone\": \"132****2000\"}}");
        GeneralSettingActivity settings = openSettings(app, "13200132000");
        TextView phone = settings.findViewById(R.id.binding_phone_number);
        app.runUntil(() -> phone.getText().toString().equals("132****2000"), 3000);
        assertEquals("132****2000", phone.getText().toString());

        File root = new File(StorageUtil.getRootDir());
        File image = write(new File(root, "image"), "a.jpg");
        File temp = write(new File(root, "temp"), "b.txt");
        File download = write(new File(root, "download"), "c.mp3");
        settings.findViewById(R.id.clear_cache_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> RunningApp.lastToast() != null && RunningApp.lastToast().startsWith("已清除"), 5000);
        assertFalse(image.exists());
        assertFalse(temp.exists());
        assertTrue(download.exists());

        settings.findViewById(R.id.call_me_layout).performClick();
        assertEquals("tel:400-0000-000", shadowOf(app.app).getNextStartedActivity().getDataString());

        settings.findViewById(R.id.offline_download_layout).performClick();
        Activity offline = app.runUntil(() -> app.current() instanceof OfflineDownloadSettingActivity, 3000);
        SwitchCompat mobileData = offline.findViewById(R.id.sc_allow_mobile_data);
        assertFalse(mobileData.isChecked());
        mobileData.performClick();
        // The choice is stored when the screen stops, as when the user goes back.
        new Instrumentation().callActivityOnStop(offline);
        assertTrue(PreferenceHelper.getBoolean("key_allow_mobile_data_download", false));
    }

    @Test
    public void k2_aboutChecksTheVersionAndOffersTheNewerOne() throws Exception {
        RunningApp app = RunningApp.start();
        GeneralSettingActivity settings = openSettings(app, "13200132001");
        settings.findViewById(R.id.about_me_layout).performClick();
        GeneralAboutActivity about = (GeneralAboutActivity) app.runUntil(() -> app.current() instanceof GeneralAboutActivity, 3000);
        assertEquals(about.getString(R.string.about_check_message),
                ((TextView) about.findViewById(R.id.check_version_message)).getText().toString());
        about.findViewById(R.id.check_version_layout).performClick();
        app.runUntil(() -> about.getString(R.string.about_check_message).equals(RunningApp.lastToast()), 3000);
        assertEquals(about.getString(R.string.about_check_message), RunningApp.lastToast());

        app.server.put("/v1/app/version", "{\"current_ver\": {\"ver_num\": 10000000, \"os_type\": \"android\", \"status\": \"tips\"},"
                + " \"latest_ver\": {\"version\": \"1.4.0\", \"ver_num\": 10400000, \"os_type\": \"android\", \"app_url\": \"x\"}}");
        about.findViewById(R.id.check_version_layout).performClick();
        app.runUntil(() -> about.getSupportFragmentManager().findFragmentByTag("UpgradeChooseFragment") != null, 3000);
        View choose = ((UpgradeChooseFragment) about.getSupportFragmentManager().findFragmentByTag("UpgradeChooseFragment")).getView();
        assertTrue(((TextView) choose.findViewById(R.id.upgrade_title)).getText().toString().contains("1.4.0"));
        assertEquals(View.VISIBLE, choose.findViewById(R.id.upgrade_cancel).getVisibility());
    }

    @Test
    public void k3_theNetworkTestRunsTheMainRequestsAndChecksALectureLink() throws Exception {
        RunningApp app = RunningApp.start();
        app.server.put("/v1/lecture/12/info", "{\"id\": 12, \"channel\": {\"id\": 5}}");
        GeneralSettingActivity settings = openSettings(app, "13200132002");
        settings.findViewById(R.id.about_me_layout).performClick();
        Activity about = app.runUntil(() -> app.current() instanceof GeneralAboutActivity, 3000);
        // A second tap on the version opens the hidden network test.
        about.findViewById(R.id.about_version).performClick();
        about.findViewById(R.id.about_version).performClick();
        Activity test = app.runUntil(() -> app.current() instanceof NetworkTestActivity, 3000);
        TextView user = test.findViewById(R.id.tv_user_content);
        TextView conf = test.findViewById(R.id.tv_conf_content);
        TextView api = test.findViewById(R.id.tv_api_content);
        app.runUntil(() -> user.getText().toString().contains("个人中心请求成功") && conf.getText().toString().contains("conf 获取成功")
                && api.getText().toString().contains("首页获取成功"), 5000);
        assertTrue(user.getText().toString().startsWith(String.valueOf(AppCache.getAccount().id)));
        assertTrue(conf.getText().toString().contains("conf 获取成功"));
        assertTrue(api.getText().toString().contains("首页获取成功"));

        EditText link = test.findViewById(R.id.et_lecture);
        link.setText("https://m.app.example/topic/abc");
        test.findViewById(R.id.btn_quest_lecture).performClick();
        assertEquals("输入的链接不合法", RunningApp.lastToast());
        link.setText("https://m.app.example/lecture/12");
        test.findViewById(R.id.btn_quest_lecture).performClick();
        TextView lecture = test.findViewById(R.id.tv_lecture_content);
        app.runUntil(() -> lecture.getText().toString().contains("课程列表") && lecture.getText().toString().contains("音频信息"), 5000);
        assertTrue(lecture.getText().toString().contains("课程信息 获取成功"));
        assertTrue(lecture.getText().toString().contains("课程列表 获取成功"));
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/channel/5/lecture_list")));
    }

    @Test
    public void k4_fiveQuickTapsOpenTheDeveloperPanelWhichSwitchesTheEnvironment() throws Exception {
        RunningApp app = RunningApp.start();
        GeneralSettingActivity settings = openSettings(app, "13200132003");
        settings.findViewById(R.id.about_me_layout).performClick();
        Activity about = app.runUntil(() -> app.current() instanceof GeneralAboutActivity, 3000);
        for (int i = 0; i < 4; i++) {
            about.findViewById(R.id.can_show_switch).performClick();
        }
        assertEquals(View.GONE, about.findViewById(R.id.switch_show).getVisibility());
        about.findViewById(R.id.can_show_switch).performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.switch_show).getVisibility());
        about.findViewById(R.id.switch_show).performClick();
        FragmentActivity panel = (FragmentActivity) app.runUntil(() -> app.current() instanceof GeneralUserActivity, 3000);
        assertEquals("132003", ((TextView) panel.findViewById(R.id.id)).getText().toString());
        assertEquals(AppCache.getToken(), ((TextView) panel.findViewById(R.id.idToken)).getText().toString());

        panel.findViewById(R.id.environmentLayout).performClick();
        app.runUntil(() -> panel.getSupportFragmentManager().findFragmentByTag("SwitchEnvironmentFragment") != null, 3000);
        View dialog = ((android.support.v4.app.DialogFragment) panel.getSupportFragmentManager()
                .findFragmentByTag("SwitchEnvironmentFragment")).getView();
        dialog.findViewById(R.id.rb_environment_release).performClick();
        dialog.findViewById(R.id.tv_environment_confirm).performClick();
        assertEquals(1, PreferenceHelper.getInt("key_environment_type", 2));
        assertEquals(panel.getString(R.string.environment_switch_restart), RunningApp.lastToast());
    }

    @Test
    public void k5_theLegalPagesOpenTheirOwnAddresses() throws Exception {
        RunningApp app = RunningApp.start();
        GeneralSettingActivity settings = openSettings(app, "13200132004");
        settings.findViewById(R.id.about_me_layout).performClick();
        Activity about = app.runUntil(() -> app.current() instanceof GeneralAboutActivity, 3000);
        about.findViewById(R.id.about_protocol).performClick();
        Activity protocol = app.runUntil(() -> app.current() instanceof GeneralSettingWebActivity, 3000);
        assertEquals("https://www.app.example/secondary/protocol.html", protocol.getIntent().getStringExtra("url"));
        protocol.finish();
        about.findViewById(R.id.about_privacy).performClick();
        Activity privacy = app.runUntil(() -> app.current() instanceof GeneralSettingWebActivity && app.current() != protocol, 3000);
        assertEquals("https://www.app.example/secondary/privacy.html", privacy.getIntent().getStringExtra("url"));
        // A page type with no address of its own keeps the one it is given.
        GeneralSettingWebActivity.goWhichSetting(about, GeneralSettingWebActivity.TYPE_HELP_NOTES, "https://m.app.example/help");
        Intent help = shadowOf(app.app).getNextStartedActivity();
        assertEquals("https://m.app.example/help", help.getStringExtra("url"));
        assertNotNull(help.getComponent());
    }
}
