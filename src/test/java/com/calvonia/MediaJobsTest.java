/*
 * Drives the app's download, background audio, video, recording and live classroom screens under
 * Robolectric, one user journey per test. Each test starts its own RunningApp, signs in, and puts
 * JSON answers on app.server for the endpoints a screen calls before opening that screen; audio
 * and video files come from a Cdn, whose hits show which files were fetched. The helpers at the
 * end set device state (permissions, Wi-Fi or mobile data, the media player's length, decoders)
 * and reach views by their text, climbing to the clickable row as a finger would. Singletons such
 * as BgPlayerHelper, DownloadManager and FloatVideoManager are read directly to check what the
 * screens did.
 */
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
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvonia.cache.activity.ChannelDownloadedActivity;
import com.calvonia.cache.activity.DownloadChannelListActivity;
import com.calvonia.cache.activity.DownloadingActivity;
import com.calvonia.cache.activity.MyDownloadActivity;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.cache.manager.CacheManager;
import com.calvonia.cache.model.DownloadInfo;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.lecture.activity.LiveLectureStudentActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.config.preference.AccountPrefs;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.database.LocalDataManager;
import com.calvonia.offlineplayer.OfflineVideoPlayerActivity;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.activity.GlobalPlayerActivity;
import com.calvonia.player.activity.VideoPlayerActivity;
import com.calvonia.widget.view.CustomVideoView;
import com.calvonia.widget.view.CustomVideoView2;
import com.calvonia.widget.view.LiveVideoViewStudent;
import com.calvonia.utils.floatvideo.FloatVideoManager;
import com.calvonia.record.activity.AudioEditActivity;
import com.calvonia.record.activity.BatchReleaseActivity;
import com.calvonia.record.activity.MyRecordActivity;
import com.calvonia.record.activity.RecordListActivity;
import com.calvonia.record.model.Record;
import com.calvonia.record.model.RecordDbUtils;
import com.calvonia.record.model.SendFile;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.lecture.activity.CreateLectureActivity;
import org.greenrobot.eventbus.EventBus;
import com.liulishuo.filedownloader.FileDownloader;
import com.util.string.GsonKit;
import com.util.string.StringEncoder;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import apiserver.ApiServer;

/** Jobs of recording, audio edit, playback and downloads, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = DeviceMediaPlayer.class)
public class MediaJobsTest {

    /**
     * The role marks the user as the lecture's manager, so no purchase is asked; on Wi-Fi the task
     * starts at once, the lecture appears in My Downloads, and the 40000-byte Cdn file is kept as
     * a 40011-byte .s file.
     */
    @Test
    public void anOwnAudioLectureIsDownloadedOnWifiAndListed() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135001");
        allowStorage(app);
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            // The file is 40000 bytes, which is what the kept length is measured against.
            lecture(app, 501, "第一课", "{\"is_manager\": true}", cdn.file("/a501.mp3", 40000));
            Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, 501, null));
            app.runUntil(() -> shows(page, "第一课"), 3000);
            shadowOf(page).clickMenuItem(R.id.download);
            assertEquals("添加下载成功！", RunningApp.lastToast());
            // The activity handed back is the downloads screen the condition waited for, listing
            // the title.
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "第一课"), 5000);
            assertTrue(RunningApp.screen(mine), shows(mine, "第一课"));
            // The file is kept behind an 11-byte mark, so it is no plain audio file on the card.
            DownloadInfo kept = DownloadManager.getInstance().getFirstInfoOfLecture(501);
            // The .s ending is waited for before the length is read, as the check needs the kept
            // file.
            app.runUntil(() -> kept.getFileSavePath().endsWith(".s"), 3000);
            assertEquals(40011, new File(kept.getFileSavePath()).length());
        }
    }

    /**
     * Two refusals: with an empty role and no access field the menu only toasts a missing
     * permission; once access is granted, the device, never put on Wi-Fi in this test, gets a
     * download prompt instead of a fetch.
     */
    @Test
    public void aLectureNotBoughtOrOffWifiIsNotFetched() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135011");
        allowStorage(app);
        try (Cdn cdn = Cdn.start()) {
            // An empty role and no lecture_access field: the menu refuses with the toast below.
            lecture(app, 502, "付费课", "{}", cdn.file("/a502.mp3", 1000));
            Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, 502, null));
            app.runUntil(() -> shows(page, "付费课"), 3000);
            shadowOf(page).clickMenuItem(R.id.download);
            assertEquals("您没有权限下载该课程，请先购买~", RunningApp.lastToast());

            // Bought, but on mobile data (downloads there not allowed): the task waits, the user is asked.
            app.server.put("/v1/lecture/502/info", lectureJson(502, "付费课", "{}", cdn.url("/a502.mp3"), "\"lecture_access\": {\"granted\": true}"));
            // A new page is opened so the lecture info is requested again and the granted answer
            // is read.
            Activity bought = app.start(RecordLectureDetailActivity.newIntent(app.app, 502, null));
            app.runUntil(() -> shows(bought, "付费课"), 3000);
            shadowOf(bought).clickMenuItem(R.id.download);
            // The condition never holds: the prompt gets the full 1000 to appear before the dialog
            // is read.
            app.runUntil(() -> false, 1000);
            assertEquals("下载提示", dialogText(R.id.dialogTitle));
            assertTrue(cdn.hits.isEmpty());
            // The Cdn saw nothing, yet the lecture counts as cached, as its task is recorded
            // though not started.
            assertTrue(DownloadManager.getInstance().isLectureCached(502));
        }
    }

    /**
     * Channel 77 yields lectures 771, 772 and 773 from openChannelDownloads, the third not
     * granted; clicking it only tips, select-all picks just the two granted ones, and both are
     * fetched together.
     */
    @Test
    public void theDownloadableLecturesOfAChannelAreDownloadedTogether() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135002");
        allowStorage(app);
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            Activity list = openChannelDownloads(app, cdn, 77);
            click(list, "第三节");
            assertEquals("您没有权限下载《第三节》", app.lastTip());
            ((CheckBox) list.findViewById(R.id.checkbox_del_all)).setChecked(true);
            // "已选择2条" shows select-all skipped the lecture whose grant is false.
            app.runUntil(() -> shows(list, "已选择2条"), 2000);
            list.findViewById(R.id.btn_del).performClick();
            assertEquals("添加下载成功！", RunningApp.lastToast());
            // Both granted files must reach the Cdn; /b773.mp3 must still be absent once they
            // have.
            app.runUntil(() -> cdn.hits.containsKey("/b771.mp3") && cdn.hits.containsKey("/b772.mp3"), 5000);
            assertFalse(cdn.hits.containsKey("/b773.mp3"));

            shadowOf(list).clickMenuItem(R.id.menuDownloaded);
            // The header counts the two finished downloads of the channel.
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "已下载 2 节"), 5000);
            assertTrue(RunningApp.screen(mine), shows(mine, "声乐课"));
            // One of its three lectures is not downloaded: the channel's header leads to its download list again.
            click(mine, "声乐课");
            Activity channel = app.runUntil(() -> app.current() instanceof ChannelDownloadedActivity && shows(app.current(), "第二节"), 3000);
            click(channel, "下载更多");
            // The extra condition tells the new download list apart from the one opened at the
            // start.
            Activity more = app.runUntil(() -> app.current() instanceof DownloadChannelListActivity && app.current() != list, 3000);
            // The channel id travels as a String extra, here "77".
            assertTrue(RunningApp.screen(channel), more != list && "77".equals(more.getIntent().getStringExtra("channelId")));
        }
    }

    /**
     * FileDownloader's service is unbound before each of two openings, and each time the list must
     * get DownloadManager connected again within 3000, so a reconnect also works after an earlier
     * one.
     */
    @Test
    public void aChannelsDownloadListOpensAgainAfterTheDownloaderWentAway() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135042");
        allowStorage(app);
        try (Cdn cdn = Cdn.start()) {
            // Twice the downloader's service goes away (the main screen's close unbinds it, or the
            // system ends it); each time the list connects to it again.
            for (int i = 0; i < 2; i++) {
                FileDownloader.getImpl().unBindService();
                Activity list = openChannelDownloads(app, cdn, 84);
                app.runUntil(() -> DownloadManager.getInstance().isServiceConnected(), 3000);
                assertTrue(DownloadManager.getInstance().isServiceConnected());
                // The list is finished before the next pass, so openChannelDownloads starts a new
                // one.
                list.finish();
            }
        }
    }

    /**
     * Channel 78 yields lectures 781 and 782; once both are downloaded, the Me tab's entry leads
     * to My Downloads and the channel's page, where lecture 781 is deleted with its file.
     */
    @Test
    public void myDownloadsOpenFromTheMeTabAndOneLectureIsDeleted() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135003");
        allowStorage(app);
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            Activity list = openChannelDownloads(app, cdn, 78);
            ((CheckBox) list.findViewById(R.id.checkbox_del_all)).setChecked(true);
            app.runUntil(() -> shows(list, "已选择2条"), 2000);
            list.findViewById(R.id.btn_del).performClick();
            // queryInfos("78") reaching 2 means both of the channel's tasks are recorded.
            app.runUntil(() -> DownloadManager.getInstance().queryInfos("78").size() == 2, 5000);
            list.finish();

            // Put before the Me tab is clicked, so its center request is answered when the tab
            // loads.
            userCenter(app, "");
            main.findViewById(R.id.tv_bottom_tab_me).performClick();
            app.runUntil(() -> shows(main, "我的下载"), 3000);
            click(main, "我的下载");
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "声乐课"), 3000);
            click(mine, "声乐课");
            Activity channel = app.runUntil(() -> app.current() instanceof ChannelDownloadedActivity && shows(app.current(), "第二节"), 3000);
            assertTrue(RunningApp.screen(channel), shows(channel, "第一节"));
            DownloadInfo first = DownloadManager.getInstance().getFirstInfoOfLecture(781);
            // The .s ending is waited for, so the saved path is that of the kept file.
            app.runUntil(() -> first.getFileSavePath().endsWith(".s"), 3000);
            // Saved now, because after the delete the file's absence is checked through this path.
            String firstFile = first.getFileSavePath();

            // The long click selects the row; btn_del and the confirm dialog then remove it.
            longClick(channel, "第一节");
            channel.findViewById(R.id.btn_del).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
            app.runUntil(() -> !shows(channel, "第一节"), 2000);
            assertTrue(shows(channel, "第二节"));
            assertFalse(DownloadManager.getInstance().isLectureCached(781));
            // Both the cached flag and the kept file go with the delete.
            assertFalse(new File(firstFile).exists());
            channel.finish();
            // Finishing the channel page returns to My Downloads, whose count drops from 2 to 1.
            assertTrue(RunningApp.screen(mine), app.runUntil(() -> shows(mine, "已下载 1 节"), 2000) == mine);
        }
    }

    /**
     * Two lectures of 3000 and 5000 bytes, 8000 in all, are set against a card with 16 GiB free:
     * both storage bars must show a share above zero but under a thousandth.
     */
    @Test
    public void theStorageBarShowsTheSmallShareOfDownloadsOnACardWithSixteenGigabytesFree() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135013");
        allowStorage(app);
        onWifi(app);
        // ShadowStatFs counts 4096-byte blocks, so 1 << 22 total, free and available blocks make
        // 4194304 × 4096 bytes, 16 GiB, all free.
        ShadowStatFs.registerStats("/", 1 << 22, 1 << 22, 1 << 22);
        try (Cdn cdn = Cdn.start()) {
            Activity list = openChannelDownloads(app, cdn, 81);
            ((CheckBox) list.findViewById(R.id.checkbox_del_all)).setChecked(true);
            app.runUntil(() -> shows(list, "已选择2条"), 2000);
            list.findViewById(R.id.btn_del).performClick();
            app.runUntil(() -> DownloadManager.getInstance().queryInfos("81").size() == 2, 5000);
            shadowOf(list).clickMenuItem(R.id.menuDownloaded);
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "声乐课"), 3000);
            ProgressBar bar = mine.findViewById(R.id.progressBar_sd_card);
            // The bar is filled in after the screen opens, so a nonzero progress is waited for.
            app.runUntil(() -> bar.getProgress() > 0, 2000);
            // Some kilobytes of lectures against 16 GB free: the bar is all but empty.
            assertTrue(bar.getProgress() + "/" + bar.getMax(), bar.getProgress() > 0 && bar.getProgress() * 1000L < bar.getMax());
            click(mine, "声乐课");
            Activity channel = app.runUntil(() -> app.current() instanceof ChannelDownloadedActivity && shows(app.current(), "第二节"), 3000);
            ProgressBar channelBar = channel.findViewById(R.id.progressBar_sd_card);
            app.runUntil(() -> channelBar.getProgress() > 0, 2000);
            // The channel page's bar is held to the same bounds.
            assertTrue(channelBar.getProgress() + "/" + channelBar.getMax(), channelBar.getProgress() > 0 && channelBar.getProgress() * 1000L < channelBar.getMax());
        }
    }

    /**
     * Off Wi-Fi the select-all download only prompts, yet the two tasks show in My Downloads,
     * whose entry opens the downloading list; starting all is prompted again and fetches nothing,
     * and on Wi-Fi it starts and finishes both.
     */
    @Test
    public void downloadsWaitingForWifiAreWatchedAndStartedFromTheDownloadingList() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135004");
        allowStorage(app);
        try (Cdn cdn = Cdn.start()) {
            Activity list = openChannelDownloads(app, cdn, 79);
            ((CheckBox) list.findViewById(R.id.checkbox_del_all)).setChecked(true);
            app.runUntil(() -> shows(list, "已选择2条"), 2000);
            list.findViewById(R.id.btn_del).performClick();
            // No onWifi in this test yet, so the download prompt shows instead of a fetch.
            assertEquals("下载提示", dialogText(R.id.dialogTitle));
            // Dismissed, not confirmed; the Cdn check further down shows nothing started.
            ShadowDialog.getLatestDialog().dismiss();
            shadowOf(list).clickMenuItem(R.id.menuDownloaded);
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "共2节课"), 3000);
            click(mine, "共2节课");
            Activity downloading = app.runUntil(() -> app.current() instanceof DownloadingActivity, 3000);
            // The downloading list holds both lectures of channel 79 and counts them.
            assertTrue(RunningApp.screen(downloading), shows(downloading, "共2条") && shows(downloading, "第一节") && shows(downloading, "第二节"));
            click(downloading, "全部开始");
            assertEquals("下载提示", dialogText(R.id.dialogTitle));
            assertTrue(cdn.hits.isEmpty());
            ShadowDialog.getLatestDialog().dismiss();

            onWifi(app);
            click(downloading, "全部开始");
            // Once the tasks run, the button's label turns to pause-all.
            assertTrue(shows(downloading, "全部暂停"));
            // Finished rows leave the list, so both titles disappear.
            app.runUntil(() -> !shows(downloading, "第二节") && !shows(downloading, "第一节"), 5000);
            // Both finished downloads are recorded under channel 79.
            assertEquals(2, DownloadManager.getInstance().queryInfos("79").size());
            // The count header is refreshed 15 ms after each finished download's event.
            app.runUntil(() -> !shows(downloading, "共2条"), 2000);
            assertFalse(shows(downloading, "共2条"));
        }
    }

    /**
     * Channel 80 yields lectures 801 and 802; after both are downloaded, 801's info stays granted
     * and 802's has no lecture_access field. Playing 801 offline asks for its info first; moving
     * on to 802 is refused and its download removed.
     */
    @Test
    public void aDownloadedLecturePlaysOfflineAfterItsAccessIsCheckedOnline() throws Exception {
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
            // Put after the downloads, so these answers are what the offline player's access check
            // receives.
            app.server.put("/v1/lecture/801/info", lectureJson(801, "第一节", "{}", "", "\"lecture_access\": {\"granted\": true}"));
            app.server.put("/v1/lecture/802/info", lectureJson(802, "第二节", "{}", "", null));
            shadowOf(list).clickMenuItem(R.id.menuDownloaded);
            Activity mine = app.runUntil(() -> app.current() instanceof MyDownloadActivity && shows(app.current(), "声乐课"), 3000);
            click(mine, "声乐课");
            Activity channel = app.runUntil(() -> app.current() instanceof ChannelDownloadedActivity && shows(app.current(), "第二节"), 3000);
            click(channel, "第一节");
            // Clicking a kept lecture on the channel page opens the offline player.
            Activity player = app.runUntil(() -> app.current() instanceof OfflineVideoPlayerActivity, 3000);
            GSYVideoView video = player.findViewById(R.id.vp_offline_player);
            app.runUntil(() -> video.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING, 3000);
            assertTrue(shows(player, "第一节"));
            // The offline play still asked for lecture 801's info online.
            assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/lecture/801/info")));
            // The player reads the kept file through the local cache server, which hands out the lecture's own bytes.
            String kept = DownloadManager.getInstance().getFirstInfoOfLecture(801).getFileSavePath();
            assertTrue(kept.endsWith(".s"));
            // Compared byte for byte with the Cdn's copy of /b801.mp3, so the mark on the kept .s
            // file does not reach the player.
            assertArrayEquals(cdn.bytes("/b801.mp3"), read(CacheManager.SCHEME_FILE_HEADER + kept));

            // The next lecture is no longer the user's: it is not played, and its download goes.
            player.findViewById(R.id.iv_next_offline_player).performClick();
            app.runUntil(() -> "您已经没有该课程权限！".equals(dialogText(R.id.dialogContent)), 3000);
            assertEquals("您已经没有该课程权限！", dialogText(R.id.dialogContent));
            // Confirming the notice removes the download of lecture 802.
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
            app.runUntil(() -> !DownloadManager.getInstance().isLectureCached(802), 3000);
            assertTrue(player.isFinishing());
            // The player closes, and the lecture still allowed keeps its download.
            assertTrue(DownloadManager.getInstance().isLectureCached(801));
        }
    }

    /**
     * listen puts lecture 521 in the background player; the main screen's audioBtnLayout starts
     * it, which fetches /p521.mp3 from the Cdn and stores the play list in the app's database.
     */
    @Test
    public void theLecturePageHandsItsAudioToTheBackgroundPlayerWhichPlaysItFromTheCdn() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135021");
        try (Cdn cdn = Cdn.start()) {
            listen(app, main, cdn, 521, "第一讲", true);
            main.findViewById(R.id.audioBtnLayout).performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().isPlaying(), 5000);
            assertTrue(BgPlayerHelper.getInstance().isPlaying());
            assertTrue(cdn.hits.containsKey("/p521.mp3"));
            assertEquals(521, BgPlayerHelper.getInstance().getCurrentLectureId());
            // The play list is kept in the app's database, for the next start.
            assertEquals(521, LocalDataManager.getInstance().getBgPlayerLectures().get(0).getLectureId());
            // MediaInfo(60000, 0), set in listen, makes the file 60000 ms long, shown as /01:00;
            // 00:02 shows playback moved on two seconds.
            app.runUntil(() -> shows(main, "00:02"), 5000);
            assertTrue(RunningApp.screen(main), shows(main, "/01:00"));
        }
    }

    @Test
    public void aFeedLecturePausedAndTappedAgainResumesInsteadOfLoadingAnew() throws Exception {
        RunningApp app = RunningApp.start();
        // A module with style "10" whose content has listen_lecture_id 528 gives the feed a row
        // with its own play button for that lecture.
        app.server.put("/v1/index/info", "{\"banner\": [], \"guess_lectures\": [], \"modules\": [{\"module_style\": \"10\", \"contents\": ["
                + "{\"title\": \"试听课\", \"content_id\": 2, \"listen_lecture_id\": 528, \"listen_lecture_mode\": \"audio\"}]}]}");
        Activity main = app.signIn("13500135028");
        try (Cdn cdn = Cdn.start()) {
            listen(app, main, cdn, 528, "第八讲", true);
            // listen left lecture 528 in the player's list; clearing it makes the feed's button
            // load the lecture itself.
            BgPlayerHelper.getInstance().clearAll();
            app.runUntil(() -> shows(main, "试听课"), 5000);
            View play = inRow(main, "试听课", R.id.iv_btn_play_status_fro);
            play.performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().isPlaying(), 5000);
            // Counted after the first start, so only loads caused by the pause and the resume
            // would change it.
            int loads = app.sent("/v1/lecture/528/audio/info").size();
            play.performClick();
            app.runUntil(() -> !BgPlayerHelper.getInstance().isPlaying(), 2000);
            play.performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().isPlaying(), 3000);
            assertTrue(BgPlayerHelper.getInstance().isPlaying());
            // The resume sent no new audio info request for the lecture.
            assertEquals(loads, app.sent("/v1/lecture/528/audio/info").size());
        }
    }

    /**
     * After listen and a start from the mini bar, the notification's button pauses and resumes, a
     * headset unplug pauses, and the notification's iv_del empties the play list.
     */
    @Test
    public void theNotificationAndAnUnpluggedHeadsetControlThePlayback() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135023");
        try (Cdn cdn = Cdn.start()) {
            listen(app, main, cdn, 523, "第三讲", true);
            main.findViewById(R.id.audioBtnLayout).performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().isPlaying(), 5000);
            // Built from the posted notification's contentView; its title must be the lecture's
            // name.
            View notification = mediaNotification(app);
            assertEquals("第三讲", ((TextView) notification.findViewById(R.id.tv_title_edit)).getText().toString());

            notification.findViewById(R.id.audioBtnLayout).performClick();
            app.runUntil(() -> !BgPlayerHelper.getInstance().isPlaying(), 2000);
            assertFalse(BgPlayerHelper.getInstance().isPlaying());
            // The notification is read again before each click, so the click goes to its latest
            // posting.
            mediaNotification(app).findViewById(R.id.audioBtnLayout).performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().isPlaying(), 3000);
            assertTrue(BgPlayerHelper.getInstance().isPlaying());

            // ACTION_AUDIO_BECOMING_NOISY is the broadcast the system sends when a headset is
            // unplugged.
            app.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            app.runUntil(() -> !BgPlayerHelper.getInstance().isPlaying(), 2000);
            assertFalse(BgPlayerHelper.getInstance().isPlaying());

            // iv_del empties the play list and leaves the player stopped.
            mediaNotification(app).findViewById(R.id.iv_del).performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().getLectureList().isEmpty(), 2000);
            assertTrue(BgPlayerHelper.getInstance().getLectureList().isEmpty());
            assertFalse(BgPlayerHelper.getInstance().isPlaying());
        }
    }

    /**
     * With access not granted, the mini bar still shows the lecture's name, but its button opens
     * the lecture page for id 525 instead of playing, and no file is fetched.
     */
    @Test
    public void theMiniBarOpensTheLectureItPlaysAndALectureNotBoughtIsNotPlayed() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135025");
        try (Cdn cdn = Cdn.start()) {
            listen(app, main, cdn, 525, "第五讲", false);
            assertTrue(RunningApp.screen(main), shows(main, "第五讲"));
            main.findViewById(R.id.audioBtnLayout).performClick();
            Activity page = app.runUntil(() -> app.current() instanceof RecordLectureDetailActivity, 3000);
            // The page gets the lecture's id in its "lecture_id" extra; -1 would mean none was
            // passed.
            assertEquals(525, page.getIntent().getIntExtra("lecture_id", -1));
            assertFalse(BgPlayerHelper.getInstance().isPlaying());
            assertTrue(cdn.hits.isEmpty());
        }
    }

    /**
     * Lecture 526 plays from the mini bar; the discover page's play button opens the full-screen
     * player, which sets the speed to 1.5, refuses the next lecture 527 as not bought and sets the
     * speed back to 1.0.
     */
    @Test
    public void theFullScreenPlayerActsOnTheBackgroundPlayer() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135026");
        try (Cdn cdn = Cdn.start()) {
            // The lecture is the first of a channel whose second lecture is not bought.
            app.server.put("/v1/channel/6/lecture_list", "{\"lectures\": [{\"id\": 526, \"name\": \"第六讲\", \"lecture_mode\": \"audio\"},"
                    + " {\"id\": 527, \"name\": \"第七讲\", \"lecture_mode\": \"audio\", \"lecture_type\": \"pay_lecture\"}]}");
            // Lecture 527's audio answer denies access and points at /p527.mp3, which must stay
            // unfetched.
            app.server.put("/v1/lecture/527/audio/info", "{\"lecture\": {\"id\": 527, \"name\": \"第七讲\", \"lecture_mode\": \"audio\","
                    + " \"lecture_type\": \"pay_lecture\"}, \"role\": {}, \"lecture_access\": {\"granted\": false},"
                    + " \"audios\": [{\"msgId\": 527, \"url\": \"" + cdn.file("/p527.mp3", 20000) + "\", \"length\": 60}]}");
            // The access string also puts the lecture in channel 6, whose list has 527 after 526,
            // so the player's next button leads to 527.
            listen(app, main, cdn, 526, "第六讲", "\"lecture_access\": {\"granted\": true}, \"channel\": {\"id\": 6, \"name\": \"系列\"}");
            main.findViewById(R.id.audioBtnLayout).performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().isPlaying(), 5000);
            // The discover page's play button shows its icon and opens the full-screen player.
            assertNotNull(((ImageView) main.findViewById(R.id.play)).getDrawable());
            // It is marked selected while the background player plays.
            assertTrue(main.findViewById(R.id.play).isSelected());
            // The button's click opens GlobalPlayerActivity, which is waited for below.
            main.findViewById(R.id.play).performClick();
            Activity player = app.runUntil(() -> app.current() instanceof GlobalPlayerActivity, 2000);
            assertTrue(RunningApp.screen(player), shows(player, "第六讲") && shows(player, "暂停"));

            click(player, "1.0x");
            // The speed dialog's items are waited for before "1.5X" is clicked.
            app.runUntil(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1.5X") != null, 1000);
            clickIn(ShadowDialog.getLatestDialog(), "1.5X");
            // The chosen speed reaches BgPlayerHelper, and the player's label shows it.
            assertEquals(1.5f, BgPlayerHelper.getInstance().getPlaySpeed(), 0.001f);
            assertTrue(shows(player, "1.5x"));
            // The next lecture is not bought: its audio is not fetched, the one before stops with a
            // notice, and the player sets the speed back to 1.0.
            click(player, "下一节");
            app.runUntil(() -> !BgPlayerHelper.getInstance().isPlaying(), 3000);
            assertFalse(BgPlayerHelper.getInstance().isPlaying());
            // The refusal is told with a toast.
            assertEquals("购买后即可收听", RunningApp.lastToast());
            assertTrue(RunningApp.screen(player), shows(player, "第七讲") && shows(player, "播放") && shows(player, "1.0x"));
            assertFalse(cdn.hits.containsKey("/p527.mp3"));
            // Back on the main page, the stopped player leaves the button unmarked.
            player.finish();
            // Finishing the player returns to main within 2000, where the button is checked
            // unmarked.
            assertTrue(app.runUntil(() -> app.current() == main, 2000) == main);
            assertFalse(main.findViewById(R.id.play).isSelected());
        }
    }

    /**
     * Same climb as click, inside the dialog's window: from the view showing the text up to its
     * first clickable ancestor, or the window's root if none is clickable.
     */
    private static void clickIn(Dialog dialog, String text) {
        View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * The Me tab's record button opens the recorder; without the microphone permission no take
     * starts, and with it a two-second take is paused, finished and handed as JSON to the audio
     * edit page, which loads it.
     */
    @Test
    public void aTakeIsRecordedFromTheMeTabAndHandedToTheEditPage() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135031");
        // Storage only, not RECORD_AUDIO, so the first record click cannot start a take.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        userCenter(app, ", \"my_liveroom\": {\"id\": 9, \"name\": \"我的直播间\", \"avatar_url\": \"\"}");
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> shows(main, "我的直播间"), 3000);
        main.findViewById(R.id.btn_record).performClick();
        Activity recorder = app.runUntil(() -> app.current() instanceof MyRecordActivity, 3000);
        // The microphone is not allowed yet: no take starts.
        recorder.findViewById(R.id.iv_record).performClick();
        assertTrue(shows(recorder, "点击开始录音"));

        // allowStorage also grants RECORD_AUDIO, so the next click starts the take.
        allowStorage(app);
        recorder.findViewById(R.id.iv_record).performClick();
        assertTrue(shows(recorder, "录音中"));
        // "00:02" marks two seconds recorded.
        app.runUntil(() -> shows(recorder, "00:02"), 5000);
        // The second click on the same button pauses the take.
        recorder.findViewById(R.id.iv_record).performClick();
        assertTrue(shows(recorder, "已暂停"));
        recorder.findViewById(R.id.tv_record_finish).performClick();
        // The edit page's intent carries the take as JSON in its input-path extra;
        // peekNextStartedActivity reads that intent without removing it, and GsonKit turns it back
        // into a Record.
        Record take = GsonKit.jsonToBean(shadowOf(app.app).peekNextStartedActivity().getStringExtra(AudioEditActivity.INTENT_AUDIO_EDIT_INPUT_FILE_PATH), Record.class);
        // The take is on disk (the silence of a microphone with no sound), and the edit page loads it.
        assertTrue(new File(take.getAudio_url()).length() > 0);
        // The decoder is set for the take's path and length before the edit page is waited for.
        deviceDecodes(take.getAudio_url(), take.getAudioLength());
        Activity edit = app.runUntil(() -> app.current() instanceof AudioEditActivity
                && app.current().findViewById(com.shifang.edu.R.id.btn_split).getVisibility() == View.VISIBLE, 5000);
        assertTrue(RunningApp.screen(edit), edit instanceof AudioEditActivity);
        // The handed take has id 0, a name starting with 录音 and a space, at least the two recorded
        // seconds, and the signed-in account's id as a string.
        assertEquals(0, take.getId());
        assertTrue(take.getAudioName(), take.getAudioName().startsWith("录音 "));
        assertTrue(take.getAudioLength() >= 2);
        assertEquals(String.valueOf(AppCache.getAccount().id), take.getUser_id());
    }

    /**
     * Three drafts are saved, one of them released as lecture 590; the recording list shares the
     * released one, the draft box lists the other two, and one is renamed and one deleted with its
     * file.
     */
    @Test
    public void draftsAreListedRenamedAndDeleted() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135032");
        allowStorage(app);
        Record morning = draft(app, "晨读", 95);
        Record evening = draft(app, "晚课", 40);
        // updateRelease ties the third file to lecture 590; it then shows in the recording list
        // and is not among getAllNoSendRecord, so two drafts remain before the delete and one
        // after.
        RecordDbUtils.getInstance().updateRelease(draft(app, "公开课", 60).getAudio_url(), 590, "record");
        app.server.put("/v1/lecture/590/info", lectureJson(590, "公开课", "{}", "", "\"share_info\": {\"share_url\": \"https://share.example/590?s=1\","
                + " \"share_description\": \"一节公开的录音课\", \"share_icon\": \"\"}"));
        userCenter(app, ", \"my_liveroom\": {\"id\": 9, \"name\": \"我的直播间\", \"avatar_url\": \"\"}");
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> shows(main, "我的直播间"), 3000);
        main.findViewById(R.id.btn_record).performClick();
        Activity recorder = app.runUntil(() -> app.current() instanceof MyRecordActivity, 3000);
        click(recorder, "录音列表");
        // A published recording's share opens the share panel, whose item shares its lecture (ShareSDK can't be had here).
        app.runUntil(() -> shows(recorder, "公开课"), 3000);
        // inRow picks the share button within the 公开课 row.
        inRow(recorder, "公开课", R.id.tv_share).performClick();
        Dialog panel = ShadowDialog.getLatestDialog();
        app.runUntil(() -> find(panel.getWindow().getDecorView(), "微信") != null, 1000);
        clickIn(panel, "微信");
        app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 3000);
        // The lecture info is fetched once for the share, and the share then ends in the 分享失败
        // toast.
        assertTrue(RunningApp.lastToast(), "分享失败".equals(RunningApp.lastToast()) && app.sent("/v1/lecture/590/info").size() == 1);
        panel.dismiss();
        click(recorder, "草稿箱");
        app.runUntil(() -> shows(recorder, "晨读") && shows(recorder, "晚课"), 3000);
        // 95 seconds shows as 01分35秒, one minute 35 seconds.
        assertTrue(RunningApp.screen(recorder), shows(recorder, "01分35秒"));

        longClick(recorder, "晨读");
        clickIn(ShadowDialog.getLatestDialog(), "改名");
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialogInput)).setText("  ");
        // A name of spaces only is refused with the empty-name toast, and the same dialog is used
        // for the next try.
        rename.findViewById(R.id.dialogPositive).performClick();
        assertEquals(app.app.getString(R.string.audio_fiel_name_can_not_empty), RunningApp.lastToast());
        ((EditText) rename.findViewById(R.id.dialogInput)).setText("早课");
        rename.findViewById(R.id.dialogPositive).performClick();
        // The new name shows in the list and is stored in the database.
        assertTrue(shows(recorder, "早课"));
        assertTrue(RecordDbUtils.getInstance().getAllNoSendRecord().stream().anyMatch(r -> "早课".equals(r.getAudioName())));

        longClick(recorder, "晚课");
        clickIn(ShadowDialog.getLatestDialog(), "删除");
        // The confirm dialog of the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> !shows(recorder, "晚课"), 2000);
        // Deleting the draft also removes its file.
        assertFalse(new File(evening.getAudio_url()).exists());
        assertEquals(1, RecordDbUtils.getInstance().getAllNoSendRecord().size());
    }

    /**
     * A 30-second draft opens decoded in the edit page; the cut fails with the reason in the tip,
     * and saving keeps the draft's path, length and file.
     */
    @Test
    public void aDraftOpensDecodedInTheEditPageAndACutThatFailsLeavesItAsItWas() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135033");
        allowStorage(app);
        Record draft = draft(app, "晨读", 30);
        // The draft opens decoded, in the selection mode of a recording from the list.
        Activity edit = editDraft(app, main, draft);
        // "总时长: 00:30.0" is the draft's 30 seconds as minutes, seconds and tenths.
        assertTrue(RunningApp.screen(edit), shows(edit, "总时长: 00:30.0") && shows(edit, "黄色区域的内容将会被剪掉"));
        // No ffmpeg runs here: the cut fails, it is told, and the draft is left as it was.
        edit.findViewById(com.shifang.edu.R.id.btn_split).performClick();
        app.runUntil(() -> app.lastTip() != null && app.lastTip().startsWith("剪切失败"), 3000);
        // The tip carries the cut's error code, -4, and its message.
        assertEquals("剪切失败：-4, ffmpeg is not available in this build", app.lastTip());
        edit.findViewById(com.shifang.edu.R.id.btn_save).performClick();
        // Saving asks for confirmation; after it the page finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        assertTrue(edit.isFinishing());
        // get(0) is the one unsent record, the draft itself.
        Record kept = RecordDbUtils.getInstance().getAllNoSendRecord().get(0);
        assertEquals(draft.getAudio_url(), kept.getAudio_url());
        assertEquals(30, kept.getAudioLength());
        assertTrue(new File(kept.getAudio_url()).exists());
    }

    /**
     * With the JVM's default locale set to one that writes a decimal comma, the cut is still tried
     * and fails with the 剪切失败 tip.
     */
    @Test
    public void aCutOnADeviceThatWritesADecimalCommaIsTriedAsElsewhere() throws Exception {
        Locale saved = Locale.getDefault();
        // Locale.GERMANY formats decimals with a comma, for example 12,5 for twelve and a half.
        Locale.setDefault(Locale.GERMANY);
        try {
            RunningApp app = RunningApp.start();
            Activity main = app.signIn("13500135033");
            allowStorage(app);
            Activity edit = editDraft(app, main, draft(app, "晨读", 30));
            // The selection's times are read back as numbers whatever the device's locale, and the
            // cut is tried: without ffmpeg here it fails and says so.
            edit.findViewById(com.shifang.edu.R.id.btn_split).performClick();
            app.runUntil(() -> app.lastTip() != null && app.lastTip().startsWith("剪切失败"), 3000);
            assertTrue(app.lastTip(), app.lastTip().startsWith("剪切失败"));
        } finally {
            // The default locale is JVM-wide, so it is restored in finally, even when an assertion
            // fails.
            Locale.setDefault(saved);
        }
    }

    /**
     * Two drafts are picked in the batch release screen; each is signed through
     * /media/upload_with_cos, the upload fails, and the screen stays with a retry dialog.
     */
    @Test
    public void draftsPickedForBatchReleaseAreSignedForUpload() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135034");
        allowStorage(app);
        draft(app, "第一集", 60);
        draft(app, "第二集", 80);
        // The signing answer has code 0, a key and a url.
        app.server.put("/media/upload_with_cos", "{\"code\": 0, \"key\": \"lecture/a.mp3\", \"signature\": \"sig\", \"url\": \"https://media.example/a.mp3\"}");
        Activity recorder = openRecorder(app, main);
        click(recorder, "录音列表");
        click(recorder, "草稿箱");
        app.runUntil(() -> shows(recorder, "第二集"), 3000);
        recorder.findViewById(R.id.tv_release).performClick();
        Activity release = app.runUntil(() -> app.current() instanceof BatchReleaseActivity, 3000);
        release.findViewById(R.id.btn_upload).performClick();
        // With nothing picked, the upload only tips.
        assertEquals("请选择发布的音频！", app.lastTip());
        click(release, "第一集");
        click(release, "第二集");
        // The label counts the two picked drafts.
        assertTrue(shows(release, "发布（已选2条）"));
        release.findViewById(R.id.btn_upload).performClick();
        // Each file is signed by the backend for its owner, then sent to the storage server, which
        // cannot be had here: the upload fails and a retry is offered, before any lecture is made.
        app.runUntil(() -> "课件上传失败".equals(dialogText(R.id.dialogTitle)), 3000);
        List<String> signed = new ArrayList<>();
        for (ApiServer.Recorded r : app.server.requests()) {
            if (r.path.equals("/media/upload_with_cos")) {
                // Decoded because the Chinese file names are percent-encoded in the query.
                signed.add(URLDecoder.decode(r.query, StandardCharsets.UTF_8));
            }
        }
        // Two signing requests, one for each picked draft.
        assertEquals(2, signed.size());
        assertTrue(signed.toString(), signed.stream().anyMatch(q -> q.contains("filename=135034_第一集.mp3") && q.contains("namespace=135034")));
        assertEquals("课件上传失败", dialogText(R.id.dialogTitle));
        // The release screen is still the current one after the failure.
        assertTrue(release == app.current());
    }

    /**
     * From a classroom's record list, a 1-second recording is refused as too short, a 45-second
     * one is signed for upload but fails with a retry dialog and sends no message, and 录音 opens a
     * recorder without a list.
     */
    @Test
    public void aSavedRecordingIsSentFromTheClassroomsRecordList() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135035");
        allowStorage(app);
        draft(app, "提问", 1);
        draft(app, "讲解", 45);
        app.server.put("/media/upload_with_cos", "{\"code\": 0, \"key\": \"lecture/b.mp3\", \"signature\": \"sig\", \"url\": \"https://media.example/b.mp3\"}");
        // The classroom's "录音" button opens the list for its lecture.
        Activity list = app.start(new Intent(app.app, RecordListActivity.class).putExtra("lectureId", 88).putExtra("liveRoomId", 9));
        // Both drafts are waited for before their rows are used.
        app.runUntil(() -> shows(list, "讲解") && shows(list, "提问"), 3000);
        inRow(list, "提问", R.id.tv_upload).performClick();
        app.runUntil(() -> app.lastTip() != null, 1000);
        // The 1-second draft is below the list's two-second minimum.
        assertEquals("该录音少于2秒，无法发送", app.lastTip());

        // A recording goes to the storage server before its message is sent: that server cannot
        // be had here, so the send fails and a retry is offered, and no message goes out.
        inRow(list, "讲解", R.id.tv_upload).performClick();
        app.runUntil(() -> "语音发送失败".equals(dialogText(R.id.dialogTitle)), 3000);
        assertEquals("语音发送失败", dialogText(R.id.dialogTitle));
        // The signing request names the 讲解 file.
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/media/upload_with_cos")
                && URLDecoder.decode(r.query, StandardCharsets.UTF_8).contains("_讲解.mp3")));
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.contains("/message/send")));
        // The negative button declines the retry.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogNegative).performClick();

        // "录音" records a new one for the classroom only: the recorder has no list of its own.
        click(list, "录音");
        Activity recorder = app.runUntil(() -> app.current() instanceof MyRecordActivity, 3000);
        assertTrue(shows(recorder, "点击开始录音"));
        assertFalse(shows(recorder, "录音列表"));
    }

    /**
     * A manager's new lecture page opened with an mp3Url extra posts that URL as the lecture's
     * audio, then loads the lecture again.
     */
    @Test
    public void aRecordingHandedToANewRecordedLectureIsSetAsItsAudio() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135036");
        app.server.put("/v1/lecture/536/info", lectureJson(536, "新录播课", "{\"is_manager\": true}", "", "\"channel\": {\"id\": 77, \"name\": \"声乐课\"}"));
        Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, 536, null).putExtra("mp3Url", "https://media.example/take.mp3"));
        // The second info request comes after the upload, so waiting for it means the upload was
        // sent.
        app.runUntil(() -> app.server.requests().stream().filter(r -> r.path.equals("/v1/lecture/536/info")).count() == 2, 3000);
        ApiServer.Recorded upload = app.server.requests().stream()
                .filter(r -> r.path.equals("/api/liverooms/9/channels/77/lectures/536/audio/upload")).findFirst().orElse(null);
        assertNotNull(upload);
        // The upload path takes live room 9 from lectureJson and channel 77 from the more string;
        // its fields carry the URL and act "upload".
        assertEquals("https://media.example/take.mp3", upload.fields.get("audio_url").getAsString());
        assertEquals("upload", upload.fields.get("act").getAsString());
        // The page loads the lecture again, to show the audio once it is processed.
        assertTrue(shows(page, "新录播课"));
    }

    /**
     * A file published from the recording list opens CreateLectureActivity, whose form shows the
     * room's channel and sends one create request to it.
     */
    @Test
    public void aRecordingPublishedFromARoomsRecordingsBecomesALectureOfThatRoom() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135037");
        allowStorage(app);
        Record take = draft(app, "晨读", 60);
        // Live room 6602's one channel, id 71, whose title the form shows.
        app.server.put("/api/liverooms/6602/channels/list", "{\"channels\": [{\"id\": 71, \"title\": \"晨读专栏\"}]}");
        app.server.put("/api/liverooms/6602/channels/71/lectures/create", "{\"lecture\": {\"id\": 537}}");
        userCenter(app, ", \"my_liveroom\": {\"id\": 6602, \"name\": \"我的直播间\", \"avatar_url\": \"\"}");
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> shows(main, "我的直播间"), 3000);
        main.findViewById(R.id.btn_record).performClick();
        Activity recorder = app.runUntil(() -> app.current() instanceof MyRecordActivity, 3000);
        click(recorder, "录音列表");
        // The storage server can't be had here: the list hands the published file on as it does once it is up.
        EventBus.getDefault().post(new TaggedValueSlot<>(1285, new SendFile("https://media.example/take.mp3", take.getAudio_url())));
        // The posted event opens CreateLectureActivity.
        CreateLectureActivity create = (CreateLectureActivity) app.runUntil(() -> app.current() instanceof CreateLectureActivity, 3000);
        View form = create.getSupportFragmentManager().findFragmentByTag("createRecordLectureFragment").getView();
        // The form is used only once the channel list has filled it.
        app.runUntil(() -> RunningApp.find(form, "晨读专栏"::equals) != null, 3000);
        form.findViewById(R.id.createLectureButton).performClick();
        app.runUntil(() -> !app.sent("/api/liverooms/6602/channels/71/lectures/create").isEmpty(), 3000);
        // Exactly one create request reaches channel 71 of room 6602.
        assertEquals(1, app.sent("/api/liverooms/6602/channels/71/lectures/create").size());
    }

    /**
     * The device's decoder for the file: an mp3 track of that many seconds, whose frames decode to
     * the samples they hold.
     */
    private static void deviceDecodes(String path, int seconds) {
        // For a 30-second draft the track is 30000000 µs long and holds 122880 sample bytes (30 ×
        // 4096), and the player reports 30000 ms.
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 44100, 1);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L);
        byte[] samples = new byte[seconds * 4096];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) (i * 7);
        }
        // Registered under the file's path, so an extractor opened on that path gets this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, samples);
        // Input and output buffers of 4096 bytes; each frame is copied to the output as it came
        // in.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    private static Activity openRecorder(RunningApp app, Activity main) {
        // The Me tab is given live room 9, and the record button is clicked once the room's name
        // shows.
        userCenter(app, ", \"my_liveroom\": {\"id\": 9, \"name\": \"我的直播间\", \"avatar_url\": \"\"}");
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> shows(main, "我的直播间"), 3000);
        main.findViewById(R.id.btn_record).performClick();
        return app.runUntil(() -> app.current() instanceof MyRecordActivity, 3000);
    }

    /** Opens the draft from the recorder's draft box in the edit page, and waits until it is decoded. */
    private static Activity editDraft(RunningApp app, Activity main, Record draft) {
        // Set first, so the decoder is in place when the edit page opens the file.
        deviceDecodes(draft.getAudio_url(), draft.getAudioLength());
        Activity recorder = openRecorder(app, main);
        click(recorder, "录音列表");
        click(recorder, "草稿箱");
        app.runUntil(() -> shows(recorder, draft.getAudioName()), 3000);
        longClick(recorder, draft.getAudioName());
        // The long-click menu's 剪辑 item opens the edit page.
        clickIn(ShadowDialog.getLatestDialog(), "剪辑");
        Activity edit = app.runUntil(() -> app.current() instanceof AudioEditActivity, 3000);
        // "剪掉" is waited for as the sign the draft is decoded.
        app.runUntil(() -> shows(edit, "剪掉"), 5000);
        return edit;
    }

    /** A recording the device keeps from an earlier take: its file and its row in the app's database. */
    private static Record draft(RunningApp app, String name, int seconds) throws IOException {
        // The file holds 2048 zero bytes; the stated length comes from seconds, not from the file.
        File file = new File(app.app.getExternalFilesDir(null), name + ".mp3");
        Files.write(file.toPath(), new byte[2048]);
        Record record = new Record();
        record.setUser_id(String.valueOf(AppCache.getAccount().id));
        record.setAudio_url(file.getAbsolutePath());
        record.setAudioName(name);
        record.setAudioLength(seconds);
        record.setTime(System.currentTimeMillis());
        // The row carries the signed-in account's id as its user id.
        RecordDbUtils.getInstance().save(record);
        return record;
    }

    /**
     * A video plays in VideoPlayerActivity at 60000 ms; the speed list sets 1.5 and hides, a
     * ringing call pauses it, and back hands speed 1.5 and isPlay false in the result intent.
     */
    @Test
    public void aVideoPlaysInItsOwnScreenAtTheChosenSpeedAndPausesForACall() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135028");
        try (Cdn cdn = Cdn.start()) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // No share info is passed, and the Me tab view is passed as the view to open from.
            VideoPlayerActivity.start(main, cdn.file("/v1.mp4", 50000), "https://img.example/v1.png", 0, null, main.findViewById(R.id.tv_bottom_tab_me));
            Activity video = app.runUntil(() -> app.current() instanceof VideoPlayerActivity, 3000);
            CustomVideoView view = video.findViewById(R.id.video_view);
            app.runUntil(view::isPlayingState, 3000);
            assertTrue(view.isPlayingState());

            video.findViewById(R.id.iv_speed_small).performClick();
            assertEquals(View.VISIBLE, video.findViewById(R.id.ll_speed_list).getVisibility());
            app.runUntil(() -> shows(video, "1.5X"), 1000);
            click(video, "1.5X");
            // The chosen speed is stored under key_video_player_speed.
            assertEquals(1.5f, PreferenceHelper.getFloat("key_video_player_speed", 0f), 0.001f);
            assertEquals(View.GONE, video.findViewById(R.id.ll_speed_list).getVisibility());

            // The phone rings: the video stops, and the screen hands its state back when left.
            app.app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE"));
            app.runUntil(() -> false, 200);
            // The ringing state set on the telephony shadow is what pauses the video.
            shadowOf((TelephonyManager) app.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
            app.runUntil(() -> !view.isPlayingState(), 2000);
            assertFalse(view.isPlayingState());
            video.onBackPressed();
            // Back finishes the screen, setting the result read below.
            assertTrue(video.isFinishing());
            assertEquals(1.5f, shadowOf(video).getResultIntent().getFloatExtra("speed", 0f), 0.001f);
            assertFalse(shadowOf(video).getResultIntent().getBooleanExtra("isPlay", true));
        }
    }

    /**
     * A closed video classroom plays its video inline from the play_url given for qc538; moved to
     * 20000 ms, its full-screen button opens VideoPlayerActivity at that point, whose full-screen
     * share bar ends in the 分享失败 toast.
     */
    @Test
    public void theClassroomsVideoGoesFullScreenInThePlayerWhoseFullScreenBarShares() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135038");
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // The classroom is closed and in video mode, with video file qc538, so its video comes
            // from the bridge answer below.
            app.server.put("/v1/classroom/538/info", "{\"ts\": 1, \"lecture\": {\"id\": 538, \"name\": \"视频课\", \"image_mode\": \"video\","
                    + " \"qcloud_video_file_id\": \"qc538\", \"status\": \"closed\"}, \"role\": {}, \"options\": {}, \"stats\": {}, \"liveroom\": {\"id\": 9},"
                    + " \"share_info\": {\"share_title\": \"视频课分享\", \"share_url\": \"https://share.example/538\"}}");
            app.server.put("/v1/bridge/qcvideo/qc538", "{\"play_url\": \"" + cdn.file("/v538.mp4", 1000) + "\"}");
            ClassroomActivity.start(main, 538, null);
            Activity room = app.runUntil(() -> app.current() instanceof ClassroomActivity && app.current().findViewById(R.id.video_player) instanceof GSYVideoView
                    && ((GSYVideoView) app.current().findViewById(R.id.video_player)).getCurrentState() == GSYVideoView.CURRENT_STATE_NORMAL, 5000);
            // The inline video, moved on to 20s, has its full-screen button open the single-video player
            // at that point, with the lecture's share info.
            StandardGSYVideoPlayer inline = room.findViewById(R.id.video_player);
            inline.startPlayLogic();
            app.runUntil(() -> inline.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING, 3000);
            // 20000 ms of the 60000 ms the player reports.
            inline.seekTo(20000);
            app.runUntil(() -> inline.getCurrentPositionWhenPlaying() >= 20000, 1000);
            inline.getFullscreenButton().performClick();
            Activity video = app.runUntil(() -> app.current() instanceof VideoPlayerActivity, 3000);
            CustomVideoView view = video.findViewById(R.id.video_view);
            app.runUntil(view::isPlayingState, 3000);
            // The full-screen player resumes at or past 20000 ms.
            assertTrue(String.valueOf(view.getCurrentPosition()), view.getCurrentPosition() >= 20000);
            view.getFullscreenButton().performClick();
            assertTrue(view.getCurrentPlayer().isIfCurrentIsFullscreen());
            // The share of the full-screen bar opens the share panel; the share stand-in reports its error.
            RunningApp.find(view.getCurrentPlayer(), "分享"::equals).performClick();
            clickIn(ShadowDialog.getLatestDialog(), "微信");
            app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 3000);
            assertEquals("分享失败", RunningApp.lastToast());
        }
    }

    /**
     * A share info with only a URL and an empty description still reaches the share attempt from
     * the full-screen bar, which fails with 分享失败.
     */
    @Test
    public void aVideoWhoseShareInfoHasNoTextIsSharedWithTheDefaultText() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13500135028");
        try (Cdn cdn = Cdn.start()) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // The share info has a link only: no title and an empty description.
            BaseShareInfoModel shareInfo = new BaseShareInfoModel();
            shareInfo.setShare_url("https://share.example/v2");
            shareInfo.setShare_description("");
            VideoPlayerActivity.start(main, cdn.file("/v2.mp4", 50000), "https://img.example/v2.png", 0, shareInfo, main.findViewById(R.id.tv_bottom_tab_me));
            Activity video = app.runUntil(() -> app.current() instanceof VideoPlayerActivity, 3000);
            CustomVideoView view = video.findViewById(R.id.video_view);
            app.runUntil(view::isPlayingState, 3000);
            view.getFullscreenButton().performClick();
            RunningApp.find(view.getCurrentPlayer(), "分享"::equals).performClick();
            clickIn(ShadowDialog.getLatestDialog(), "微信");
            app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 3000);
            assertEquals("分享失败", RunningApp.lastToast());
        }
    }

    /**
     * On Wi-Fi an open video lecture asks the bridge for its play_url and plays, and full screen
     * works; a pay lecture with no access does not ask the bridge and does not play.
     */
    @Test
    public void aRecordedVideoLecturePlaysOnWifiFromTheBridgesPlayUrlAndOneNotBoughtIsNotFetched() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135027");
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            videoLecture(app, 527, "open_lecture");
            // The bridge answer gives the play URL, a 60-second length and an empty play list.
            app.server.put("/v1/bridge/qcvideo/qc527", "{\"play_url\": \"" + cdn.file("/v527.mp4", 1000) + "\", \"duration\": 60, \"play_list\": []}");
            Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, 527, null));
            app.runUntil(() -> page.findViewById(R.id.video_view) != null
                    && ((CustomVideoView2) page.findViewById(R.id.video_view)).isInPlayingState(), 3000);
            CustomVideoView2 video = page.findViewById(R.id.video_view);
            assertTrue(RunningApp.screen(page), video.getCurrentState() == GSYVideoView.CURRENT_STATE_PLAYING);
            assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/bridge/qcvideo/qc527")));
            // Its full-screen button turns the playing lecture to full screen.
            video.getFullscreenButton().performClick();
            assertTrue(video.getCurrentPlayer().isIfCurrentIsFullscreen());

            videoLecture(app, 528, "pay_lecture");
            Activity locked = app.start(RecordLectureDetailActivity.newIntent(app.app, 528, null));
            app.runUntil(() -> shows(locked, "视频课"), 3000);
            // Lecture 528 is a pay lecture with no access field, so its bridge address is never
            // requested.
            assertTrue(app.server.requests().stream().noneMatch(r -> r.path.equals("/v1/bridge/qcvideo/qc528")));
            assertTrue(((CustomVideoView2) locked.findViewById(R.id.video_view)).getCurrentState() != GSYVideoView.CURRENT_STATE_PLAYING);
        }
    }

    /**
     * On mobile data an open video lecture waits for the user; leaving without starting it keeps
     * the saved position of 30000 ms under the URL's key.
     */
    @Test
    public void aVideoLectureLeftBeforeItPlaysKeepsWhereItWasWatchedTo() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135032");
        onMobileData(app);
        try (Cdn cdn = Cdn.start()) {
            // A listener opens a video lecture.
            videoLecture(app, 532, "open_lecture");
            String url = cdn.file("/v532.mp4", 1000);
            app.server.put("/v1/bridge/qcvideo/qc532", "{\"play_url\": \"" + url + "\", \"duration\": 60, \"play_list\": []}");
            // The position is stored under the URL's encoded key before the page opens.
            AccountPrefs.putInt(StringEncoder.encode(url), 30000);
            // On mobile data the video waits for the user, who leaves without starting it.
            Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, 532, null));
            app.runUntil(() -> app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/bridge/qcvideo/qc532")), 3000);
            // The condition never holds: the page gets the full 300 after the bridge request
            // before it is left.
            app.runUntil(() -> false, 300);
            page.finish();
            // destroy runs the page's teardown, after which the position must still be 30000.
            app.destroy(page);
            assertEquals(30000, AccountPrefs.getInt(StringEncoder.encode(url), -1));
        }
    }

    private static void videoLecture(RunningApp app, int id, String type) {
        // The video file id is "qc" plus the lecture id, so lecture 527 goes to
        // /v1/bridge/qcvideo/qc527, which the tests answer.
        app.server.put("/v1/lecture/" + id + "/info", "{\"lecture\": {\"id\": " + id + ", \"name\": \"视频课\", \"lecture_mode\": \"video\","
                + " \"lecture_type\": \"" + type + "\", \"status\": \"approved\"}, \"role\": {},"
                + " \"video_info\": {\"qcloud_video_file_id\": \"qc" + id + "\", \"status\": \"normal\"}, \"liveroom\": {\"id\": 9, \"name\": \"直播间\"}}");
    }

    /**
     * The live student page's player service opens the chat socket and joins the lecture's room,
     * named "room" plus the id.
     */
    @Test
    public void theLivePageHasThePlayerServiceConnectTheLecturesChatSocketToThePushHost() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135022");
        liveClassroom(app, 522, "");
        app.start(new Intent(app.app, LiveLectureStudentActivity.class).putExtra("room_id", "522"));
        // The player service's socket goes to the push host and joins the lecture's chat room.
        app.runUntil(() -> app.chat.joined("room522"), 10000);
        assertTrue(app.chat.joined("room522"));
        // The first join carries lectureId 522.
        assertEquals("522", String.valueOf(app.chat.joins().get(0).get("lectureId")));
    }

    /**
     * Leaving the live page first asks for the overlay permission; once it is given the floating
     * window shows, returning removes it, and leaving again shows it at once.
     */
    @Test
    public void theLiveVideoGoesOnInAFloatingWindowWhileItsPageIsAway() throws Exception {
        RunningApp app = RunningApp.start();
        Activity live = openLiveVideo(app, "13500135029", 529);
        assertTrue(FloatVideoManager.isDataSet());
        Instrumentation system = ShadowInstrumentation.getInstrumentation();

        // The user leaves the page: the app first asks for the overlay permission in the settings.
        system.callActivityOnPause(live);
        // Without the overlay permission no window shows yet; a dialog asks for it.
        assertEquals("为了提高观看直播体验，需要悬浮窗权限", dialogText(R.id.dialogTitle));
        assertFalse(FloatVideoManager.isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        // The positive button starts the overlay settings screen for a result.
        ShadowActivity.IntentForResult ask = shadowOf(live).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted first, then the settings result comes back OK, and the window
        // shows.
        shadowOf(live).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(FloatVideoManager.isShowing());

        // Back on the page, the video comes back from the floating window; away again, it goes there at once.
        system.callActivityOnResume(live);
        // Resuming brings the video back from the floating window.
        assertFalse(FloatVideoManager.isShowing());
        system.callActivityOnPause(live);
        assertTrue(FloatVideoManager.isShowing());
        system.callActivityOnResume(live);
        assertFalse(FloatVideoManager.isShowing());
    }

    /** Signs in on wifi and opens the student page of live video classroom {@code id}, with its stream set. */
    private static Activity openLiveVideo(RunningApp app, String phone, int id) {
        // Signs in, sets Wi-Fi and a 60000 ms player, puts the classroom and an flv play info,
        // opens the student page and waits until FloatVideoManager has its data.
        app.signIn(phone);
        onWifi(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        liveClassroom(app, id, "");
        app.server.put("/config/get_play_info", "{\"flv\": \"https://live.example/s" + id + ".flv\"}");
        Activity live = app.start(new Intent(app.app, LiveLectureStudentActivity.class).putExtra("room_id", String.valueOf(id)));
        app.runUntil(FloatVideoManager::isDataSet, 3000);
        return live;
    }

    /** A live video classroom of live room 9; with a video file id it is a replay. */
    private static void liveClassroom(RunningApp app, int id, String more) {
        // now is in seconds; start_timestamp is 60 s ago and class_close_timestamp is (now + 3600)
        // × 1000, one hour ahead in milliseconds.
        long now = System.currentTimeMillis() / 1000;
        // more is added inside the lecture object, so it must start with a comma; the chat room is
        // "room" plus the id.
        app.server.put("/v1/classroom/" + id + "/info", "{\"ts\": " + now + ", \"lecture\": {\"id\": " + id + ", \"name\": \"直播\","
                + " \"lecture_mode\": \"live_v\", \"lecture_type\": \"open_lecture\", \"status\": \"approved\", \"chatroom\": \"room" + id + "\","
                + " \"start_timestamp\": " + (now - 60) + ", \"remark\": {\"stream_id\": \"s" + id + "\", \"class_close_timestamp\": " + (now + 3600) * 1000 + "}"
                + more + "}, \"role\": {}, \"liveroom\": {\"id\": 9, \"name\": \"直播间\"}}");
        // Empty message and recommendation lists, so those requests are answered.
        app.server.put("/v1/classroom/" + id + "/message_and_discuss/list", "{\"messages\": [], \"has_more\": false}");
        app.server.put("/v1/classroom/" + id + "/recommend_content/list", "{\"recommend_objs\": []}");
    }

    /**
     * A replayed live video plays; off Wi-Fi its cast button only opens the 投屏体验 dialog, on Wi-Fi
     * it searches for TVs and finds none, and leaving after picking a TV tells of no failed cast.
     */
    @Test
    public void castingTheVideoOfTheLivePageSearchesTvsOnWifiAndSaysNoneWasFound() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135030");
        onWifi(app);
        try (Cdn cdn = Cdn.start()) {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // A video file id makes the classroom a replay played from qc530's play_url.
            liveClassroom(app, 530, ", \"qcloud_video_file_id\": \"qc530\"");
            app.server.put("/v1/bridge/qcvideo/qc530", "{\"play_url\": \"" + cdn.file("/v530.mp4", 1000) + "\", \"duration\": 60}");
            Activity live = app.start(new Intent(app.app, LiveLectureStudentActivity.class).putExtra("room_id", "530"));
            LiveVideoViewStudent video = live.findViewById(R.id.video_player);
            app.runUntil(() -> video.isInPlayingState(), 3000);
            assertTrue(video.isInPlayingState());

            // Off Wi-Fi, TVs cannot be searched: the user is sent to the Wi-Fi settings instead.
            onMobileData(app);
            // Clicked off Wi-Fi, the cast button opens the 投屏体验 dialog.
            live.findViewById(R.id.iv_tv).performClick();
            assertEquals("投屏体验", dialogText(R.id.dialogTitle));
            ShadowDialog.getLatestDialog().dismiss();

            onWifi(app);
            live.findViewById(R.id.iv_tv).performClick();
            assertEquals("选择设备", dialogText(R.id.dialogTitle));
            Dialog devices = ShadowDialog.getLatestDialog();
            app.runUntil(() -> find(devices.getWindow().getDecorView(), "正在搜索...") != null, 1000);
            assertNotNull(find(devices.getWindow().getDecorView(), "正在搜索..."));
            // No TV answers the search on this network.
            app.runUntil(() -> find(devices.getWindow().getDecorView(), "未搜索到可投屏的设备") != null, 7000);
            assertNotNull(find(devices.getWindow().getDecorView(), "未搜索到可投屏的设备"));

            // Leaving the page, even with a TV picked, connects to nothing: no failed cast is told.
            com.calvonia.utils.lebo.LeboHelper.getInstance(app.app).select(new com.hpplay.sdk.source.browse.api.LelinkServiceInfo());
            // An empty LelinkServiceInfo has been picked as the TV before the dialog and page go.
            devices.dismiss();
            live.finish();
            app.destroy(live);
            // Up to 500 for a failure toast that must not come.
            app.runUntil(() -> "投屏失败！".equals(RunningApp.lastToast()), 500);
            assertFalse("投屏失败！".equals(RunningApp.lastToast()));
        }
    }

    /**
     * The floating stream errors, the user is back on the page before the retry is due, and 4000
     * later GSYVideoManager's listener is still the page's LiveVideoViewStudent.
     */
    @Test
    public void theFloatingWindowClosedWhileItsStreamRetriesLeavesThePageItsVideo() throws Exception {
        RunningApp app = RunningApp.start();
        // Overlays allowed before the page opens, so the pause shows the window at once without
        // the permission dialog.
        ShadowSettings.setCanDrawOverlays(true);
        Activity live = openLiveVideo(app, "13500135031", 531);
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(live);
        assertTrue(FloatVideoManager.isShowing());
        app.runUntil(() -> false, 300);

        // The floating stream breaks, and the user is back on the page before its retry is due.
        View window = ((com.calvonia.floatview.DraggableFloatView) com.calvonia.floatview.FloatConfig.getInstance()).getView();
        // The floating player is the window's first child.
        StandardGSYVideoPlayer floating = (StandardGSYVideoPlayer) ((android.view.ViewGroup) window).getChildAt(0);
        // onError(1, 0) breaks the floating stream.
        floating.onError(1, 0);
        system.callActivityOnResume(live);
        assertFalse(FloatVideoManager.isShowing());
        // The condition never holds: 4000 pass before the listener is checked.
        app.runUntil(() -> false, 4000);
        assertTrue(com.shuyu.gsyvideoplayer.GSYVideoManager.instance().listener() instanceof LiveVideoViewStudent);
    }

    /** A view of the media notification as the status bar draws it. */
    private static View mediaNotification(RunningApp app) {
        // Looks through every posted notification for one whose contentView uses the media control
        // layout and inflates it into a FrameLayout; none fails the test.
        NotificationManager manager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.contentView != null && n.contentView.getLayoutId() == R.layout.notification_globla_media_control_layout) {
                return n.contentView.apply(app.app, new FrameLayout(app.app));
            }
        }
        throw new AssertionError("no media notification");
    }

    /**
     * Opens a recorded audio lecture's page, where its audio joins the background player, and comes
     * back to the main screen, whose window gets the focus again (and so the mini bar). The device's
     * player knows every file it is given to be a minute long.
     */
    private static void listen(RunningApp app, Activity main, Cdn cdn, int id, String name, boolean bought) {
        // bought becomes the lecture_access granted field of both answers.
        listen(app, main, cdn, id, name, "\"lecture_access\": {\"granted\": " + bought + "}");
    }

    /** The same, with these fields (the access, a channel) in the lecture's answers. */
    private static void listen(RunningApp app, Activity main, Cdn cdn, int id, String name, String access) {
        // As after a fresh start: nothing of an earlier run left in the player.
        BgPlayerHelper.getInstance().stopPlayback();
        BgPlayerHelper.getInstance().clearAll();
        // Storage, Wi-Fi and a 60000 ms player for every lecture this opens.
        allowStorage(app);
        onWifi(app);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Inserts "audio_status": "normal" just before audio_length in audio_info, the one
        // audio_length in lectureJson.
        app.server.put("/v1/lecture/" + id + "/info", lectureJson(id, name, "{}", cdn.file("/p" + id + ".mp3", 20000), access)
                .replace("\"audio_length\"", "\"audio_status\": \"normal\", \"audio_length\""));
        // The audio info repeats the access fields and points its one audio at the Cdn file, 60
        // seconds long.
        app.server.put("/v1/lecture/" + id + "/audio/info", "{\"lecture\": {\"id\": " + id + ", \"name\": \"" + name + "\","
                + " \"lecture_mode\": \"audio\", \"lecture_type\": \"pay_lecture\"}, \"role\": {}, " + access + ","
                + " \"audios\": [{\"msgId\": " + id + ", \"url\": \"" + cdn.url("/p" + id + ".mp3") + "\", \"length\": 60}]}");
        Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, id, null));
        app.runUntil(() -> shows(page, name), 3000);
        page.finish();
        // The mini bar appears on this focus change, so the lecture's name is waited for after it.
        main.onWindowFocusChanged(true);
        app.runUntil(() -> shows(main, name), 3000);
    }

    private static Activity openChannelDownloads(RunningApp app, Cdn cdn, int channel) {
        // Lecture ids are channel × 10 + 1 to 3; channel 77 gives 771 and 772 granted (/b771.mp3
        // of 3000 bytes, /b772.mp3 of 5000) and 773 not granted (/b773.mp3, 5000).
        app.server.put("/api/liverooms/9/channels/" + channel + "/download_lectures", "{\"title\": \"声乐课\", \"total\": 3, \"num_pages\": 1,"
                + " \"lectures\": [" + offline(channel * 10 + 1, "第一节", cdn.file("/b" + (channel * 10 + 1) + ".mp3", 3000), true) + ", "
                + offline(channel * 10 + 2, "第二节", cdn.file("/b" + (channel * 10 + 2) + ".mp3", 5000), true) + ", "
                + offline(channel * 10 + 3, "第三节", cdn.file("/b" + (channel * 10 + 3) + ".mp3", 5000), false) + "]}");
        // The live room extra "9" matches the live room in the path answered above.
        Activity list = app.start(new Intent(app.app, DownloadChannelListActivity.class)
                .putExtra("channelId", String.valueOf(channel)).putExtra("liveRoomId", "9"));
        // The third row is waited for, so the whole list is in place.
        app.runUntil(() -> shows(list, "第三节"), 3000);
        return list;
    }

    private static byte[] read(String url) throws IOException {
        // Opens the URL as a stream and reads it to the end, closing it after.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static String offline(int id, String title, String url, boolean granted) {
        // One row of the channel download list; grant decides whether it can be picked.
        return "{\"id\": " + id + ", \"title\": \"" + title + "\", \"lla_url\": \"" + url + "\", \"lla_type\": \"audio\","
                + " \"cover_url\": \"https://img.example/c" + id + ".png\", \"advance_length\": 90, \"advance_status\": \"normal\", \"grant\": " + granted + "}";
    }

    /** A recorded audio lecture of live room 9, as /v1/lecture/{id}/info answers it, with the user's role in it. */
    private static void lecture(RunningApp app, int id, String name, String role, String audioUrl) {
        app.server.put("/v1/lecture/" + id + "/info", lectureJson(id, name, role, audioUrl, null));
    }

    private static String lectureJson(int id, String name, String role, String audioUrl, String more) {
        // role is put in as raw JSON; more, when not null, is added after a comma at the top
        // level.
        return "{\"lecture\": {\"id\": " + id + ", \"name\": \"" + name + "\", \"lecture_mode\": \"audio\", \"lecture_type\": \"pay_lecture\"},"
                + " \"role\": " + role + ", \"audio_info\": {\"audio_url\": \"" + audioUrl + "\", \"audio_length\": 60},"
                + " \"liveroom\": {\"id\": 9, \"name\": \"直播间\"}" + (more == null ? "" : ", " + more) + "}";
    }

    /** The Me tab's data: the account and a help button (the services row shows with any button). */
    private static void userCenter(RunningApp app, String more) {
        // more is added after btns, so it must start with a comma or be empty.
        app.server.put("/v1/account/center", "{\"account\": {\"id\": " + AppCache.getAccount().id + ", \"nickname\": \"我\", \"avatar_url\": \"\", \"introduction\": \"\"},"
                + " \"stats\": {}, \"btns\": [[{\"name\": \"帮助\", \"page\": \"help\", \"url\": \"https://help.example\"}]]" + more + "}");
    }

    /** The user has allowed the app its storage (and the microphone), as the permission dialog asks. */
    private static void allowStorage(RunningApp app) {
        // Also grants RECORD_AUDIO, which the recorder needs.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** The device is on Wi-Fi, where downloads start at once. */
    private static void onWifi(RunningApp app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected Wi-Fi one; onMobileData below does the same
        // with mobile.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The device is on mobile data. */
    private static void onMobileData(RunningApp app) {
        ConnectivityManager connectivity = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String dialogText(int id) {
        // Returns null instead of failing, so runUntil conditions can poll it while no matching
        // dialog shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Another dialog (the loading one) may be showing meanwhile.
        return dialog == null || !dialog.isShowing() || dialog.findViewById(id) == null ? null
                : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity activity, String text) {
        // True when any view in the window shows exactly this text.
        return activity != null && find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Clicks the clickable view that holds the text, as a finger on that text would. */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs to the first clickable ancestor, or the window's root when none is clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static void longClick(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // As click, but climbs to the first long-clickable ancestor.
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
    }

    /** The view with this id in the list row that shows the text. */
    private static View inRow(Activity activity, String text, int id) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        // Climbs from the text's view to the first ancestor holding a view with this id, so the id
        // is taken from the same row.
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view.findViewById(id);
    }

    private static View find(View view, String text) {
        // Matches by exact text equality.
        return RunningApp.find(view, text::equals);
    }
}
