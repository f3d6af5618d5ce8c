package com.calvonia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvonia.cache.activity.ChannelDownloadedActivity;
import com.calvonia.cache.activity.DownloadChannelListActivity;
import com.calvonia.cache.activity.DownloadingActivity;
import com.calvonia.cache.activity.MyDownloadActivity;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.cache.manager.CacheManager;
import com.calvonia.cache.model.DownloadInfo;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.offlineplayer.OfflineVideoPlayerActivity;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Jobs of recording, audio edit, playback and downloads (ids of notes/jobs.md), against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MediaJobsTest {

    @Test
    public void h11_anOwnAudioLectureIsDownloadedOnWifiAndListed() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135001");
        allowStorage(app);
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            lecture(app, 501, "第一课", "{\"is_manager\": true}", cdn.file("/a501.mp3", 40000));
            Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, 501, null));
            app.runUntil(() -> shows(page, "第一课"), 3000);
            shadowOf(page).clickMenuItem(R.id.download);
            assertEquals("添加下载成功！", RunningApp.lastToast());
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "第一课"), 5000);
            assertTrue(RunningApp.screen(mine), shows(mine, "第一课"));
            // The file is kept behind an 11-byte mark, so it is no plain audio file on the card.
            DownloadInfo kept = DownloadManager.getInstance().getFirstInfoOfLecture(501);
            app.runUntil(() -> kept.getFileSavePath().endsWith(".s"), 3000);
            assertEquals(40011, new File(kept.getFileSavePath()).length());
        }
    }

    @Test
    public void h11_aLectureNotBoughtOrOffWifiIsNotFetched() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135011");
        allowStorage(app);
        try (Cdn cdn = Cdn.start()) {
            lecture(app, 502, "付费课", "{}", cdn.file("/a502.mp3", 1000));
            Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, 502, null));
            app.runUntil(() -> shows(page, "付费课"), 3000);
            shadowOf(page).clickMenuItem(R.id.download);
            assertEquals("您没有权限下载该课程，请先购买~", RunningApp.lastToast());

            // Bought, but on mobile data (downloads there not allowed): the task waits, the user is asked.
            app.server.put("/v1/lecture/502/info", lectureJson(502, "付费课", "{}", cdn.url("/a502.mp3"), "\"lecture_access\": {\"granted\": true}"));
            Activity bought = app.start(RecordLectureDetailActivity.newIntent(app.app, 502, null));
            app.runUntil(() -> shows(bought, "付费课"), 3000);
            shadowOf(bought).clickMenuItem(R.id.download);
            app.runUntil(() -> false, 1000);
            assertEquals("下载提示", dialogText(R.id.dialogTitle));
            assertTrue(cdn.hits.isEmpty());
            assertTrue(DownloadManager.getInstance().isLectureCached(502));
        }
    }

    @Test
    public void h12_theDownloadableLecturesOfAChannelAreDownloadedTogether() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135002");
        allowStorage(app);
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            Activity list = openChannelDownloads(app, cdn, 77);
            click(list, "第三节");
            assertEquals("您没有权限下载《第三节》", lastTip(app));
            ((CheckBox) list.findViewById(R.id.checkbox_del_all)).setChecked(true);
            app.runUntil(() -> shows(list, "已选择2条"), 2000);
            list.findViewById(R.id.btn_del).performClick();
            assertEquals("添加下载成功！", RunningApp.lastToast());
            app.runUntil(() -> cdn.hits.containsKey("/b771.mp3") && cdn.hits.containsKey("/b772.mp3"), 5000);
            assertFalse(cdn.hits.containsKey("/b773.mp3"));

            shadowOf(list).clickMenuItem(R.id.menuDownloaded);
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "已下载 2 节"), 5000);
            assertTrue(RunningApp.screen(mine), shows(mine, "声乐课"));
        }
    }

    @Test
    public void h13_myDownloadsOpenFromTheMeTabAndOneLectureIsDeleted() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135003");
        allowStorage(app);
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            Activity list = openChannelDownloads(app, cdn, 78);
            ((CheckBox) list.findViewById(R.id.checkbox_del_all)).setChecked(true);
            app.runUntil(() -> shows(list, "已选择2条"), 2000);
            list.findViewById(R.id.btn_del).performClick();
            app.runUntil(() -> DownloadManager.getInstance().queryInfos("78").size() == 2, 5000);
            list.finish();

            userCenter(app);
            main.findViewById(R.id.tv_bottom_tab_me).performClick();
            app.runUntil(() -> shows(main, "我的下载"), 3000);
            click(main, "我的下载");
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "声乐课"), 3000);
            click(mine, "声乐课");
            Activity channel = app.runUntil(() -> app.current() instanceof ChannelDownloadedActivity && shows(app.current(), "第二节"), 3000);
            assertTrue(RunningApp.screen(channel), shows(channel, "第一节"));
            DownloadInfo first = DownloadManager.getInstance().getFirstInfoOfLecture(781);
            app.runUntil(() -> first.getFileSavePath().endsWith(".s"), 3000);
            String firstFile = first.getFileSavePath();

            longClick(channel, "第一节");
            channel.findViewById(R.id.btn_del).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
            app.runUntil(() -> !shows(channel, "第一节"), 2000);
            assertTrue(shows(channel, "第二节"));
            assertFalse(DownloadManager.getInstance().isLectureCached(781));
            assertFalse(new File(firstFile).exists());
            channel.finish();
            assertTrue(RunningApp.screen(mine), app.runUntil(() -> shows(mine, "已下载 1 节"), 2000) == mine);
        }
    }

    @Test
    public void h14_downloadsWaitingForWifiAreWatchedAndStartedFromTheDownloadingList() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135004");
        allowStorage(app);
        try (Cdn cdn = Cdn.start()) {
            Activity list = openChannelDownloads(app, cdn, 79);
            ((CheckBox) list.findViewById(R.id.checkbox_del_all)).setChecked(true);
            app.runUntil(() -> shows(list, "已选择2条"), 2000);
            list.findViewById(R.id.btn_del).performClick();
            assertEquals("下载提示", dialogText(R.id.dialogTitle));
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(list).clickMenuItem(R.id.menuDownloaded);
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "共2节课"), 3000);
            click(mine, "共2节课");
            Activity downloading = app.runUntil(() -> app.current() instanceof DownloadingActivity, 3000);
            assertTrue(RunningApp.screen(downloading), shows(downloading, "共2条") && shows(downloading, "第一节") && shows(downloading, "第二节"));
            click(downloading, "全部开始");
            assertEquals("下载提示", dialogText(R.id.dialogTitle));
            assertTrue(cdn.hits.isEmpty());
            ShadowDialog.getLatestDialog().dismiss();

            onWifi(app);
            click(downloading, "全部开始");
            assertTrue(shows(downloading, "全部暂停"));
            app.runUntil(() -> !shows(downloading, "第二节") && !shows(downloading, "第一节"), 5000);
            assertEquals(2, DownloadManager.getInstance().queryInfos("79").size());
            assertFalse(shows(downloading, "共2条"));
        }
    }

    @Test
    public void h15_aDownloadedLecturePlaysOfflineAfterItsAccessIsCheckedOnline() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135005");
        allowStorage(app);
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            Activity list = openChannelDownloads(app, cdn, 80);
            ((CheckBox) list.findViewById(R.id.checkbox_del_all)).setChecked(true);
            app.runUntil(() -> shows(list, "已选择2条"), 2000);
            list.findViewById(R.id.btn_del).performClick();
            app.runUntil(() -> DownloadManager.getInstance().queryInfos("80").size() == 2, 5000);
            app.server.put("/v1/lecture/801/info", lectureJson(801, "第一节", "{}", "", "\"lecture_access\": {\"granted\": true}"));
            app.server.put("/v1/lecture/802/info", lectureJson(802, "第二节", "{}", "", null));
            shadowOf(list).clickMenuItem(R.id.menuDownloaded);
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "声乐课"), 3000);
            click(mine, "声乐课");
            Activity channel = app.runUntil(() -> app.current() instanceof ChannelDownloadedActivity && shows(app.current(), "第二节"), 3000);
            click(channel, "第一节");
            Activity player = app.runUntil(() -> app.current() instanceof OfflineVideoPlayerActivity, 3000);
            GSYVideoView video = player.findViewById(R.id.vp_offline_player);
            app.runUntil(() -> video.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING, 3000);
            assertTrue(shows(player, "第一节"));
            assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/lecture/801/info")));
            // The player reads the kept file through the local cache server, which hands out the lecture's own bytes.
            String kept = DownloadManager.getInstance().getFirstInfoOfLecture(801).getFileSavePath();
            assertTrue(kept.endsWith(".s"));
            assertArrayEquals(cdn.bytes("/b801.mp3"), read(CacheManager.SCHEME_FILE_HEADER + kept));

            // The next lecture is no longer the user's: it is not played, and its download goes.
            player.findViewById(R.id.iv_next_offline_player).performClick();
            app.runUntil(() -> dialogText(R.id.dialogContent) != null, 3000);
            assertEquals("您已经没有该课程权限！", dialogText(R.id.dialogContent));
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
            app.runUntil(() -> !DownloadManager.getInstance().isLectureCached(802), 3000);
            assertTrue(player.isFinishing());
            assertTrue(DownloadManager.getInstance().isLectureCached(801));
        }
    }

    private static Activity openChannelDownloads(RunningApp app, Cdn cdn, int channel) {
        app.server.put("/api/liverooms/9/channels/" + channel + "/download_lectures", "{\"title\": \"声乐课\", \"total\": 3, \"num_pages\": 1,"
                + " \"lectures\": [" + offline(channel * 10 + 1, "第一节", cdn.file("/b" + (channel * 10 + 1) + ".mp3", 3000), true) + ", "
                + offline(channel * 10 + 2, "第二节", cdn.file("/b" + (channel * 10 + 2) + ".mp3", 5000), true) + ", "
                + offline(channel * 10 + 3, "第三节", cdn.file("/b" + (channel * 10 + 3) + ".mp3", 5000), false) + "]}");
        Activity list = app.start(new Intent(app.app, DownloadChannelListActivity.class)
                .putExtra("channelId", String.valueOf(channel)).putExtra("liveRoomId", "9"));
        app.runUntil(() -> shows(list, "第三节"), 3000);
        return list;
    }

    private static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String offline(int id, String title, String url, boolean granted) {
        return "{\"id\": " + id + ", \"title\": \"" + title + "\", \"lla_url\": \"" + url + "\", \"lla_type\": \"audio\","
                + " \"cover_url\": \"https://img.example/c" + id + ".png\", \"advance_length\": 90, \"advance_status\": \"normal\", \"grant\": " + granted + "}";
    }

    /** A recorded audio lecture of live room 9, as /v1/lecture/{id}/info answers it, with the user's role in it. */
    private static void lecture(RunningApp app, int id, String name, String role, String audioUrl) {
        app.server.put("/v1/lecture/" + id + "/info", lectureJson(id, name, role, audioUrl, null));
    }

    private static String lectureJson(int id, String name, String role, String audioUrl, String more) {
        return "{\"lecture\": {\"id\": " + id + ", \"name\": \"" + name + "\", \"lecture_mode\": \"audio\", \"lecture_type\": \"pay_lecture\"},"
                + " \"role\": " + role + ", \"audio_info\": {\"audio_url\": \"" + audioUrl + "\", \"audio_length\": 60},"
                + " \"liveroom\": {\"id\": 9, \"name\": \"直播间\"}" + (more == null ? "" : ", " + more) + "}";
    }

    /** The Me tab's data: the account and a help button (the services row shows with any button). */
    private static void userCenter(RunningApp app) {
        app.server.put("/v1/account/center", "{\"account\": {\"id\": " + AppCache.getAccount().id + ", \"nickname\": \"我\", \"avatar_url\": \"\", \"introduction\": \"\"},"
                + " \"stats\": {}, \"btns\": [[{\"name\": \"帮助\", \"page\": \"help\", \"url\": \"https://help.example\"}]]}");
    }

    /** The user has allowed the app its storage (and the microphone), as the permission dialog asks. */
    private static void allowStorage(RunningApp app) {
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** The device is on Wi-Fi, where downloads start at once. */
    private static void onWifi(RunningApp app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The text of the last tip shown under the toolbar. */
    private static String lastTip(RunningApp app) {
        PopupWindow tip = shadowOf(app.app).getLatestPopupWindow();
        return tip == null ? null : ((TextView) tip.getContentView()).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        return activity != null && find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the clickable view that holds the text, as a finger on that text would. */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void longClick(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
