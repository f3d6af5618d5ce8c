/*
 * Drives the real app under Robolectric through a RunningApp harness that owns a stub server,
 * covering settings, about, the network test, the developer panel, legal pages, feedback,
 * permissions and the classroom complaint entry. Every test starts its own app, stubs server
 * answers with put or refuse, then signs in or starts a screen and clicks views as a user would.
 * Waits go through runUntil polling a condition up to a limit, because screens, requests and file
 * work finish asynchronously. Assertions then read views, toasts, dialogs, recorded started
 * intents, preferences or files on disk. openSettings is the shared path from sign-in to the
 * settings screen.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvonia.channel.activity.ComplainWebActivity;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.feedback.activity.FeedBackActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.fragment.UserCenterFragment;
import com.calvonia.network.audio.ApiConfig;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Settings, about, diagnosis, developer panel, legal pages, feedback and permissions. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsJobsTest {

    /** Signs in and opens the settings from the "me" tab, as a user does. */
    private static GeneralSettingActivity openSettings(RunningApp app, String phone) {
        // Signs in with the given phone number first, because the me tab and its settings entry
        // are reached from the main screen that sign-in returns.
        MainActivity main = (MainActivity) app.signIn(phone);
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        // The fragment's view is read only after this wait sees it non-null; clicking before the
        // fragment is attached and inflated would hit a null view.
        app.runUntil(() -> main.currentFragment instanceof UserCenterFragment && main.currentFragment.getView() != null, 3000);
        main.currentFragment.getView().findViewById(R.id.setting).performClick();
        // Returns once the settings screen is the current one, so callers can look up its views
        // directly.
        return (GeneralSettingActivity) app.runUntil(() -> app.current() instanceof GeneralSettingActivity, 3000);
    }

    private static File write(File dir, String name) throws Exception {
        // Creates the missing directory chain, then writes a short fixed text so the file exists
        // with content; an existing file of the same name is overwritten.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), "cached".getBytes());
        return file;
    }

    @Test
    public void settingsShowTheBoundPhoneClearTheCacheButDownloadsAndKeepTheMobileDataChoice() throws Exception {
        RunningApp app = RunningApp.start();
        // Stubs the profile answer the settings screen asks for; the wait below watches the label
        // until it shows exactly this masked number.
        app.server.put("/v1/account/personal", "{\"account\": {\"telephone\": \"132****2000\"}}");
        GeneralSettingActivity settings = openSettings(app, "13200132000");
        TextView phone = settings.findViewById(R.id.binding_phone_number);
        app.runUntil(() -> phone.getText().toString().equals("132****2000"), 3000);
        assertEquals("132****2000", phone.getText().toString());

        // Three files go under the app storage root: the image and temp folders are expected to be
        // emptied by the cache clearing, while the download folder must survive it.
        File root = new File(StorageUtil.getRootDir());
        File image = write(new File(root, "image"), "a.jpg");
        File temp = write(new File(root, "temp"), "b.txt");
        File download = write(new File(root, "download"), "c.mp3");
        settings.findViewById(R.id.clear_cache_layout).performClick();
        // The first click only opens a confirmation dialog; the deletion starts from its positive
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        // Deletion finishes asynchronously, so the file checks wait for the toast that reports
        // what was cleared.
        app.runUntil(() -> RunningApp.lastToast() != null && RunningApp.lastToast().startsWith("已清除"), 5000);
        assertFalse(image.exists());
        assertFalse(temp.exists());
        assertTrue(download.exists());

        settings.findViewById(R.id.call_me_layout).performClick();
        // The call row starts a dial intent, so the recorded next started activity is checked for
        // its tel: data instead of any dialer screen.
        assertEquals("tel:400-0000-000", shadowOf(app.app).getNextStartedActivity().getDataString());

        settings.findViewById(R.id.offline_download_layout).performClick();
        Activity offline = app.runUntil(() -> app.current() instanceof OfflineDownloadSettingActivity, 3000);
        SwitchCompat mobileData = offline.findViewById(R.id.sc_allow_mobile_data);
        // The mobile-data switch starts unchecked in a fresh app, so one click turns it on.
        assertFalse(mobileData.isChecked());
        mobileData.performClick();
        // The choice is stored when the screen stops, as when the user goes back.
        new Instrumentation().callActivityOnStop(offline);
        // Reading with a default of false means this passes only if true was actually written.
        assertTrue(PreferenceHelper.getBoolean("key_allow_mobile_data_download", false));
    }

    @Test
    public void settingsOpenedSignedOutShowNoPhoneWhenTheProfileCannotBeLoaded() throws Exception {
        RunningApp app = RunningApp.start();
        // Every profile request gets a server error, so the phone label can only show the text the
        // screen uses when no number is known.
        app.server.refuse("/v1/account/personal", 500, "服务器繁忙");
        // Started directly by intent without signing in, skipping the main screen.
        Activity settings = app.start(new Intent(app.app, GeneralSettingActivity.class));
        // Waits until the profile request has reached the stub server, showing the error path was
        // really taken.
        app.runUntil(() -> !app.sent("/v1/account/personal").isEmpty(), 3000);
        // The condition never holds, so this wait runs its full limit, giving the error answer
        // time to be handled before the label is read.
        app.runUntil(() -> false, 300);
        assertEquals("未绑定", ((TextView) settings.findViewById(R.id.binding_phone_number)).getText().toString());
    }

    @Test
    public void cancellingTheCacheClearingStopsTheDeletion() throws Exception {
        RunningApp app = RunningApp.start();
        GeneralSettingActivity settings = openSettings(app, "13200132009");
        File temp = new File(StorageUtil.getRootDir(), "temp");
        // Three thousand files make the deletion long enough to be interrupted part way.
        for (int i = 0; i < 3000; i++) {
            write(temp, i + ".txt");
        }
        settings.findViewById(R.id.clear_cache_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        // After confirming, the latest dialog is the progress dialog whose negative button cancels
        // the deletion.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Cancel as soon as the deletion has begun.
        long end = System.currentTimeMillis() + 5000;
        // Busy-waits until at least one file is gone, meaning deletion has begun, or until five
        // seconds of wall time pass; the yield lets the deleting thread run.
        while (temp.list().length == 3000 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Gives the cancelled deletion time to stop; had it ignored the cancel, the folder would
        // empty during this wait and the next assertion would not hold.
        app.runUntil(() -> false, 2000);
        assertTrue(temp.list().length > 0);
    }

    @Test
    public void aboutChecksTheVersionAndOffersTheNewerOne() throws Exception {
        RunningApp app = RunningApp.start();
        GeneralSettingActivity settings = openSettings(app, "13200132001");
        settings.findViewById(R.id.about_me_layout).performClick();
        GeneralAboutActivity about = (GeneralAboutActivity) app.runUntil(() -> app.current() instanceof GeneralAboutActivity, 3000);
        // Before any check, the version line shows the same text that the first check below
        // toasts.
        assertEquals(about.getString(R.string.about_check_message),
                ((TextView) about.findViewById(R.id.check_version_message)).getText().toString());
        about.findViewById(R.id.check_version_layout).performClick();
        // Before a newer version is stubbed, the check only toasts that message.
        app.runUntil(() -> about.getString(R.string.about_check_message).equals(RunningApp.lastToast()), 3000);
        assertEquals(about.getString(R.string.about_check_message), RunningApp.lastToast());

        // The latest ver_num 10400000 is above the current 10000000 with status tips, and the test
        // expects a chooser titled with the new version name and a visible cancel button.
        app.server.put("/v1/app/version", "{\"current_ver\": {\"ver_num\": 10000000, \"os_type\": \"android\", \"status\": \"tips\"},"
                + " \"latest_ver\": {\"version\": \"1.4.0\", \"ver_num\": 10400000, \"os_type\": \"android\", \"app_url\": \"x\"}}");
        about.findViewById(R.id.check_version_layout).performClick();
        app.runUntil(() -> about.getSupportFragmentManager().findFragmentByTag("UpgradeChooseFragment") != null, 3000);
        View choose = ((UpgradeChooseFragment) about.getSupportFragmentManager().findFragmentByTag("UpgradeChooseFragment")).getView();
        assertTrue(((TextView) choose.findViewById(R.id.upgrade_title)).getText().toString().contains("1.4.0"));
        assertEquals(View.VISIBLE, choose.findViewById(R.id.upgrade_cancel).getVisibility());
        // Declining keeps its time apart from the background timeout, which stays five minutes.
        choose.findViewById(R.id.upgrade_cancel).performClick();
        app.runUntil(() -> false, 300);
        // The default passed equals the expected value, so this holds both when the key was never
        // written and when it holds five minutes; only another written value breaks it.
        assertEquals(5 * 60 * 1000L, PreferenceHelper.getLong("key_background_time_out", 5 * 60 * 1000L));
    }

    @Test
    public void theNetworkTestRunsTheMainRequestsAndChecksALectureLink() throws Exception {
        RunningApp app = RunningApp.start();
        // The stubbed lecture names channel 5; the later check for a lecture-list request on that
        // channel shows the test screen takes the channel id from this answer.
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
        // The three labels fill from separate requests in any order, so one wait covers all of
        // them before the asserts.
        app.runUntil(() -> user.getText().toString().contains("个人中心请求成功") && conf.getText().toString().contains("conf 获取成功")
                && api.getText().toString().contains("首页获取成功"), 5000);
        // The user label begins with the signed-in account's id as held in AppCache.
        assertTrue(user.getText().toString().startsWith(String.valueOf(AppCache.getAccount().id)));
        assertTrue(conf.getText().toString().contains("conf 获取成功"));
        assertTrue(api.getText().toString().contains("首页获取成功"));

        EditText link = test.findViewById(R.id.et_lecture);
        // A link whose path is not a lecture path is rejected at once with a toast, so no wait is
        // needed before the check.
        link.setText("https://m.app.example/topic/abc");
        test.findViewById(R.id.btn_quest_lecture).performClick();
        assertEquals("输入的链接不合法", RunningApp.lastToast());
        // A lecture link with id 12 matches the stub above, so the lecture info and then its
        // channel's lecture list are fetched.
        link.setText("https://m.app.example/lecture/12");
        test.findViewById(R.id.btn_quest_lecture).performClick();
        TextView lecture = test.findViewById(R.id.tv_lecture_content);
        // Waits for both later section headings to appear before checking that info and list
        // report success.
        app.runUntil(() -> lecture.getText().toString().contains("课程列表") && lecture.getText().toString().contains("音频信息"), 5000);
        assertTrue(lecture.getText().toString().contains("课程信息 获取成功"));
        assertTrue(lecture.getText().toString().contains("课程列表 获取成功"));
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/channel/5/lecture_list")));
    }

    @Test
    public void fiveQuickTapsOpenTheDeveloperPanelWhichSwitchesTheEnvironment() throws Exception {
        RunningApp app = RunningApp.start();
        GeneralSettingActivity settings = openSettings(app, "13200132003");
        settings.findViewById(R.id.about_me_layout).performClick();
        Activity about = app.runUntil(() -> app.current() instanceof GeneralAboutActivity, 3000);
        // Four taps leave the developer entry gone; the fifth tap makes it visible.
        for (int i = 0; i < 4; i++) {
            about.findViewById(R.id.can_show_switch).performClick();
        }
        assertEquals(View.GONE, about.findViewById(R.id.switch_show).getVisibility());
        about.findViewById(R.id.can_show_switch).performClick();
        assertEquals(View.VISIBLE, about.findViewById(R.id.switch_show).getVisibility());
        about.findViewById(R.id.switch_show).performClick();
        FragmentActivity panel = (FragmentActivity) app.runUntil(() -> app.current() instanceof GeneralUserActivity, 3000);
        // The panel shows the signed-in account's id and the token held in AppCache.
        assertEquals("132003", ((TextView) panel.findViewById(R.id.id)).getText().toString());
        assertEquals(AppCache.getToken(), ((TextView) panel.findViewById(R.id.idToken)).getText().toString());

        panel.findViewById(R.id.environmentLayout).performClick();
        // The environment chooser is a dialog fragment found by its tag once it is attached.
        app.runUntil(() -> panel.getSupportFragmentManager().findFragmentByTag("SwitchEnvironmentFragment") != null, 3000);
        View dialog = ((android.support.v4.app.DialogFragment) panel.getSupportFragmentManager()
                .findFragmentByTag("SwitchEnvironmentFragment")).getView();
        dialog.findViewById(R.id.rb_environment_release).performClick();
        dialog.findViewById(R.id.tv_environment_confirm).performClick();
        // A default of 2 is passed, so reading 1 shows the release choice was written; the toast
        // must be the environment_switch_restart text.
        assertEquals(1, PreferenceHelper.getInt("key_environment_type", 2));
        assertEquals(panel.getString(R.string.environment_switch_restart), RunningApp.lastToast());
    }

    @Test
    public void theLegalPagesOpenTheirOwnAddresses() throws Exception {
        RunningApp app = RunningApp.start();
        GeneralSettingActivity settings = openSettings(app, "13200132004");
        settings.findViewById(R.id.about_me_layout).performClick();
        Activity about = app.runUntil(() -> app.current() instanceof GeneralAboutActivity, 3000);
        about.findViewById(R.id.about_protocol).performClick();
        Activity protocol = app.runUntil(() -> app.current() instanceof GeneralSettingWebActivity, 3000);
        // Each legal page is the same web activity, told apart only by the url extra it receives.
        assertEquals("https://www.app.example/secondary/protocol.html", protocol.getIntent().getStringExtra("url"));
        // Finishing the first page helps the next wait, which also requires a current screen other
        // than the protocol one, to pick out the privacy page.
        protocol.finish();
        about.findViewById(R.id.about_privacy).performClick();
        Activity privacy = app.runUntil(() -> app.current() instanceof GeneralSettingWebActivity && app.current() != protocol, 3000);
        assertEquals("https://www.app.example/secondary/privacy.html", privacy.getIntent().getStringExtra("url"));
        // A page type with no address of its own keeps the one it is given.
        GeneralSettingWebActivity.goWhichSetting(about, GeneralSettingWebActivity.TYPE_HELP_NOTES, "https://m.app.example/help");
        Intent help = shadowOf(app.app).getNextStartedActivity();
        assertEquals("https://m.app.example/help", help.getStringExtra("url"));
        // Shows the intent names an explicit target component, not only extras.
        assertNotNull(help.getComponent());
    }

    @Test
    public void feedbackNeedsAValidPhoneAndItsUploadFailureKeepsTheForm() throws Exception {
        RunningApp app = RunningApp.start();
        MainActivity main = (MainActivity) app.signIn("13200132005");
        // Nothing in the program opens the feedback screen: open it with its own start method.
        FeedBackActivity.Companion.start(main, "https://m.app.example/lecture/12");
        FeedBackActivity feedback = (FeedBackActivity) app.runUntil(() -> app.current() instanceof FeedBackActivity, 3000);
        ((EditText) feedback.findViewById(R.id.et_feed_back)).setText("播放到一半没有声音");
        // The image grid fills after layout, so its first cell is clicked only once a child
        // exists; that cell opens a picker for result with request code 17.
        RecyclerView images = feedback.findViewById(R.id.recyclerview);
        app.runUntil(() -> images.getChildCount() > 0, 2000);
        images.getChildAt(0).findViewById(R.id.iv_image).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(17, pick.requestCode);
        // A real 40 by 40 PNG goes into the cache folder so the screen receives a decodable image
        // file as the picker's result.
        File shot = new File(feedback.getCacheDir(), "shot.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(shot)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the file's URI as a successful result for the recorded request, as if the user
        // had picked it.
        shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        TextView count = feedback.findViewById(R.id.tv_upload_counts);
        // The counter moving to a text starting with 1/ shows one image was accepted.
        app.runUntil(() -> count.getText().toString().startsWith("1/"), 2000);
        assertTrue(count.getText().toString().startsWith("1/"));

        ((EditText) feedback.findViewById(R.id.et_phone)).setText("1320013200");
        feedback.findViewById(R.id.btn_post).performClick();
        assertEquals("请输入合法的手机号", tipText(app));
        ((EditText) feedback.findViewById(R.id.et_phone)).setText("13200132005");
        feedback.findViewById(R.id.btn_post).performClick();
        // The complaint address is a fixed outside host that nothing answers here: the upload fails and the form stays.
        app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.upload_ppt_tip) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.upload_ppt_tip)).getText().toString().startsWith("提交失败"), 15000);
        // After the failure the dialog offers a retry, the post button is enabled again and the
        // screen stays open, keeping the text and image.
        Dialog uploading = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) uploading.findViewById(R.id.upload_ppt_tip)).getText().toString().startsWith("提交失败"));
        assertEquals("请重试", ((TextView) uploading.findViewById(R.id.dialogPositive)).getText().toString());
        assertTrue(feedback.findViewById(R.id.btn_post).isEnabled());
        assertFalse(feedback.isFinishing());
    }

    /** The text of the tip shown last under the toolbar. */
    private static String tipText(RunningApp app) {
        // Reads the latest popup recorded for the app and expects its content view to be a
        // TextView; returns null when no popup was shown.
        PopupWindow tip = shadowOf(app.app).getLatestPopupWindow();
        return tip == null ? null : ((TextView) tip.getContentView()).getText().toString();
    }

    @Test
    public void deniedPermissionsAreExplainedAndLeadToTheAppSettings() throws Exception {
        RunningApp app = RunningApp.start();
        MainActivity main = (MainActivity) app.signIn("13200132006");
        // Signing in brings up the permission dialog with no user action.
        app.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment") != null, 3000);
        View ask = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment")).getView();
        assertEquals(main.getString(R.string.request_permissions_tips), ((TextView) ask.findViewById(R.id.permission_tips)).getText().toString());
        // The authorization button issues the system request, recorded here with request code 272
        // and phone state among the permissions.
        ask.findViewById(R.id.permission_authorization).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(272, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));

        // A denial the system will not ask again for leads to the settings, naming what is missing.
        int[] denied = new int[request.requestedPermissions.length];
        // One denial per requested permission, so the result array matches the request's length.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // The result goes straight to the activity's callback with the same code, as the system
        // would deliver it.
        main.onRequestPermissionsResult(272, request.requestedPermissions, denied);
        // Waits for a dialog with the same tag but a different view, so the second dialog is not
        // mistaken for the first.
        app.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment").getView() != ask, 3000);
        View settings = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment")).getView();
        String tips = ((TextView) settings.findViewById(R.id.permission_tips)).getText().toString();
        // Both missing groups must be named; the tips text is passed as the message so a failure
        // shows it.
        assertTrue(tips, tips.contains("读写存储") && tips.contains("电话状态"));
        settings.findViewById(R.id.permission_authorization).performClick();
        Intent open = shadowOf(app.app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        // The app details intent targets this package through a package: URI.
        assertEquals("package:com.calvonia", open.getDataString());

        // A denial that may still be asked again only says so.
        shadowOf(app.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // With a rationale allowed for the single denied permission, the callback ends in the
        // failure toast checked below.
        main.onRequestPermissionsResult(272, new String[] {Manifest.permission.READ_PHONE_STATE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("授权失败", RunningApp.lastToast());
    }

    @Test
    public void aPermissionDialogBroughtBackByARotationStillClosesOnItsButton() throws Exception {
        RunningApp app = RunningApp.start();
        MainActivity main = (MainActivity) app.signIn("13200132008");
        app.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment") != null, 3000);
        // recreate replaces the activity instance as a rotation does, and the dialog fragment is
        // restored into the new instance.
        main.recreate();
        // The wait looks for any current activity other than the old instance.
        FragmentActivity rotated = (FragmentActivity) app.runUntil(() -> app.current() != main, 3000);
        app.runUntil(() -> rotated.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getView() != null), 3000);
        // Clicks the button on each fragment carrying the dialog's tag, found by scanning the
        // fragment list rather than a single tag lookup.
        rotated.getSupportFragmentManager().getFragments().stream().filter(f -> "PermissionDialogFragment".equals(f.getTag()))
                .forEach(f -> f.getView().findViewById(R.id.permission_authorization).performClick());
        // The dialog counts as closed only when no fragment with its tag remains in the new
        // activity's manager.
        app.runUntil(() -> rotated.getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment") == null, 3000);
        assertEquals(null, rotated.getSupportFragmentManager().findFragmentByTag("PermissionDialogFragment"));
    }

    @Test
    public void aListenerComplainsAboutALectureFromItsClassroom() throws Exception {
        RunningApp app = RunningApp.start();
        // Stubs classroom 14 as an approved lecture with discussion allowed and ts at the current
        // time in seconds; the wait below requires the complaint button to exist.
        app.server.put("/v1/classroom/14/info", "{\"lecture\": {\"id\": 14, \"name\": \"直播课\", \"status\": \"approved\", \"start_timestamp\": 1},"
                + " \"liveroom\": {\"id\": 3}, \"role\": {}, \"options\": {\"can_discuss\": true}, \"ts\": " + System.currentTimeMillis() / 1000 + "}");
        MainActivity main = (MainActivity) app.signIn("13200132007");
        ClassroomActivity.start(main, 14, null);
        // Waits for both the classroom being current and its complaint view being inflated.
        Activity room = app.runUntil(() -> app.current() instanceof ClassroomActivity
                && app.current().findViewById(R.id.studentComplain) != null, 5000);
        room.findViewById(R.id.studentComplain).performClick();
        Activity complain = app.runUntil(() -> app.current() instanceof ComplainWebActivity, 3000);
        // The complaint page's url is the API base followed by the lecture complaint path with id
        // 14.
        assertEquals(ApiConfig.baseUrl + "/complain/lecture/14", complain.getIntent().getStringExtra("url"));
    }

    @Test
    public void aMiniProgramTypeThatIsNoNumberLeavesTheDeveloperPanelOpen() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13200132008");
        Activity panel = app.start(new Intent(app.app, GeneralUserActivity.class));
        ((EditText) panel.findViewById(R.id.wxType)).setText("二");
        panel.findViewById(R.id.wxminiProgramJump).performClick();
        assertFalse(panel.isFinishing());
        assertTrue(app.current() == panel);
    }
}
