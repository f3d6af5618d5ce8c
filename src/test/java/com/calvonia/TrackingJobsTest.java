/*
 * Checks the app's analytics and background watching by running it under Robolectric and recording
 * what leaves it. The sources are the behaviour tracker's parameters caught by
 * recordTrackerReports, events listed by StatService.reportedEvents, requests recorded by
 * app.server (including beacons whose host header names a statistics host), and network events on
 * the default EventBus collected by NetworkEvents. Each test starts the app, triggers one
 * behaviour and waits with runUntil for its trace. Waits with a condition that never holds just
 * let the app run for that long, so late or extra reports can show up before counting.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.classroom.activity.ClassroomActivity;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.fragment.UserCenterFragment;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.utils.lecture.monitor.LecturePlayMonitor;
import com.elvovik.xuanwu.HttpClient;
import com.elvovik.xuanwu.Tracker;
import com.tencent.stat.StatService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import apiserver.ApiServer;

/** Analytics, event reports, learning-time beacons, network and background watching. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TrackingJobsTest {

    /** Keeps what the behaviour tracker hands its HTTP client, then lets the app's own client send it. */
    private static List<Map<String, String>> recordTrackerReports() {
        // Synchronized because the client callback writes to it while the test's polling reads it.
        List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<>());
        HttpClient app = new XuanwuTracker.SpmListener();
        // Replaces the client of the shared Tracker.INSTANCE, so the recording applies to every
        // report until another test sets a new client.
        Tracker.INSTANCE.setHttpClient((url, referer, params) -> {
            // A copy is kept so later changes to the passed map cannot change what the test reads.
            sent.add(new HashMap<>(params));
            // Passes the report on to the app's own client, so it is still sent as usual.
            app.send(url, referer, params);
        });
        return sent;
    }

    @Test
    public void theMainScreenSendsItsHeartbeatWithTheSignedInUser() throws Exception {
        RunningApp app = RunningApp.start();
        List<Map<String, String>> sent = recordTrackerReports();
        app.signIn("13100131000");
        // Beats already on their way belong to screens of earlier tests: keep only those from now on.
        sent.clear();
        app.runUntil(() -> sent.stream().anyMatch(p -> "_beat".equals(p.get("evt"))), 8000);
        Map<String, String> beat = sent.stream().filter(p -> "_beat".equals(p.get("evt"))).findFirst().get();
        assertEquals("wka.ma001a.cd0.l00a", beat.get("spm"));
        // The signed-in account's id goes into uid.
        assertEquals("131000", beat.get("uid"));
        assertEquals("wka", beat.get("ds"));
        // Only the length of tor_id is fixed: nine characters.
        assertEquals(9, beat.get("tor_id").length());
    }

    @Test
    public void lectureEventsCarryTheLectureAndNegativeIdsAreNotSent() throws Exception {
        RunningApp app = RunningApp.start();
        List<Map<String, String>> sent = recordTrackerReports();
        MainActivity main = (MainActivity) app.signIn("13100131001");
        // Id -1 must be dropped and 12 sent.
        XuanwuTracker.trackLectureEvent(main, "le_share_ck", -1);
        XuanwuTracker.trackLectureEvent(main, "le_share_ck", 12);
        app.runUntil(() -> sent.stream().anyMatch(p -> "le_share_ck".equals(p.get("evt"))), 3000);
        // The extra 300 ms gives a late report for -1 time to show up before counting.
        app.runUntil(() -> false, 300);
        assertEquals(1, sent.stream().filter(p -> "le_share_ck".equals(p.get("evt"))).count());
        Map<String, String> event = sent.stream().filter(p -> "le_share_ck".equals(p.get("evt"))).findFirst().get();
        // The event's oid is "lec_" followed by the lecture id.
        assertEquals("lec_12", event.get("oid"));
        assertEquals("wka.ma001a.cd0.l00a", event.get("spm"));
        assertTrue(event.get("evt_params"), event.get("evt_params").contains("\"lec_id\":\"12\""));
    }

    @Test
    public void openedPagesAreReportedByTheirPageNames() throws Exception {
        RunningApp app = RunningApp.start();
        MainActivity main = (MainActivity) app.signIn("13100131002");
        // The index before the tap, so only events caused by this tab switch are checked.
        int before = StatService.reportedEvents().size();
        main.findViewById(R.id.tv_bottom_tab_me).performClick();
        app.runUntil(() -> main.currentFragment instanceof UserCenterFragment, 3000);
        List<String> reported = StatService.reportedEvents().subList(before, StatService.reportedEvents().size());
        assertTrue(reported.toString(), reported.contains("account_center {}"));
        assertTrue(reported.toString(), reported.contains("uc_page_v {}"));
        // A page opened from a named page says where it came from; an unnamed page reports nothing.
        MTA.trackEventFrom("ClassroomActivity", "UserCenterFragment");
        MTA.trackEventFrom("GeneralSettingActivity", "UserCenterFragment");
        List<String> more = StatService.reportedEvents();
        assertEquals("cl_page_v {from=uc_page_v}", more.get(more.size() - 1));
    }

    @Test
    public void aLectureMadeWithTheCreateButtonIsReportedToTheBackend() throws Exception {
        RunningApp app = RunningApp.start();
        // A passed liveroom (72) on the account center is what lets the create tab offer one-key
        // creation; the answer gives the new lecture id 903.
        app.server.put("/v1/account/center", "{\"account\": {\"id\": 131003, \"telephone_validate\": true},"
                + " \"my_liveroom\": {\"id\": 72, \"is_pass\": true}}");
        app.server.put("/api/liverooms/72/lectures/create", "{\"lecture\": {\"id\": 903}}");
        MainActivity main = (MainActivity) app.signIn("13100131003");
        main.findViewById(R.id.tv_bottom_tab_create).performClick();
        app.runUntil(() -> main.getSupportFragmentManager().findFragmentByTag("OneKeyCreateLectureDialogFragment") != null, 3000);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("OneKeyCreateLectureDialogFragment"))
                .getView().findViewById(R.id.dialogPositive).performClick();
        // The report is a separate request to /v1/app_stats, so the test waits for it.
        app.runUntil(() -> app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/app_stats")), 8000);
        ApiServer.Recorded report = app.server.requests().stream().filter(r -> r.path.equals("/v1/app_stats")).findFirst().get();
        assertTrue(report.query, report.query.contains("type=create_lecture"));
        assertTrue(report.query, report.query.contains("lecture_id=903"));
        assertTrue(report.query, report.query.contains("from=one_key"));
    }

    /** The query of each beacon the stand-in got for a statistics host, as they arrived. */
    private static List<Map<String, String>> beacons(RunningApp app, String host) {
        // Keeps beacon requests whose host header names the given host. Each query is split on "&"
        // and each pair on its first "=", and values are URL-decoded as UTF-8. toMap throws if a
        // key repeats, and a pair without "=" throws ArrayIndexOutOfBoundsException.
        return app.server.requests().stream().filter(r -> r.path.equals("/__t.gif") && host.equals(r.headers.get("host")))
                .map(r -> Arrays.stream(r.query.split("&")).map(p -> p.split("=", 2))
                        .collect(Collectors.toMap(p -> p[0], p -> URLDecoder.decode(p[1], StandardCharsets.UTF_8))))
                .collect(Collectors.toList());
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void theBackgroundPlayerReportsHowFarALectureWasHeardEachMinute() throws Exception {
        RunningApp app = RunningApp.start();
        Activity main = app.signIn("13100131006");
        // BgPlayerHelper is a singleton, so playback and items left by earlier tests are cleared
        // first.
        BgPlayerHelper.getInstance().stopPlayback();
        BgPlayerHelper.getInstance().clearAll();
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every media source reports a duration of 300000 ms (300 s) with no preparation delay,
        // matching audio_length 300.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300000, 0));
        // The Cdn is closed when the block ends, even if an assertion fails.
        try (Cdn cdn = Cdn.start()) {
            // The lecture block shared by the info answer and the audio-info answer.
            String lecture = "\"lecture\": {\"id\": 4401, \"name\": \"第四讲\", \"lecture_mode\": \"audio\", \"lecture_type\": \"open_lecture\"},"
                    + " \"role\": {}, \"lecture_access\": {\"granted\": true}";
            app.server.put("/v1/lecture/4401/info", "{" + lecture + ", \"liveroom\": {\"id\": 9}, \"audio_info\": {\"audio_url\": \""
                    + cdn.file("/4401.mp3", 4096) + "\", \"audio_status\": \"normal\", \"audio_length\": 300}}");
            app.server.put("/v1/lecture/4401/audio/info", "{" + lecture + ", \"audios\": [{\"msgId\": 4401, \"url\": \""
                    + cdn.url("/4401.mp3") + "\", \"length\": 300}]}");
            // Heard from the mini player of the main screen, once the lecture's page has handed it over.
            Activity page = app.start(RecordLectureDetailActivity.newIntent(app.app, 4401, null));
            app.runUntil(() -> RunningApp.screen(page).contains("第四讲"), 3000);
            page.finish();
            // Tells the main screen it has its window focus again, after which the test expects
            // the mini player to show the lecture.
            main.onWindowFocusChanged(true);
            app.runUntil(() -> RunningApp.screen(main).contains("第四讲"), 3000);
            main.findViewById(R.id.audioBtnLayout).performClick();
            app.runUntil(() -> BgPlayerHelper.getInstance().isPlaying(), 5000);
            // A minute of the app's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            // The three reports may arrive in any order, so all of them are awaited.
            app.runUntil(() -> beacons(app, "stat.courses.example").size() >= 3, 5000);
            List<Map<String, String>> sent = beacons(app, "stat.courses.example");
            // Seconds heard where it starts (the seek to 0), a second on and a minute on (each on its own connection);
            // the player may count from a moment after the report timer started, so the second report may read 0.
            List<Integer> heard = sent.stream().map(p -> Integer.valueOf(p.get("learn_time"))).sorted().collect(Collectors.toList());
            assertEquals(heard.toString(), 3, heard.size());
            // For example [0, 1, 61] or [0, 0, 60]: the last report is exactly 60 s after the
            // second.
            assertTrue(heard.toString(), heard.get(0) == 0 && heard.get(1) <= 1 && heard.get(2) == heard.get(1) + 60);
            // Finds the one-minute report by its learn_time value.
            Map<String, String> minute = sent.stream().filter(p -> String.valueOf(heard.get(2)).equals(p.get("learn_time"))).findFirst().get();
            assertEquals("longest_learn_time", minute.get("action"));
            assertEquals("4401", minute.get("lecture_id"));
            assertEquals(String.valueOf(AppCache.getAccount().getId()), minute.get("account_id"));
            // Ten digits, a dot and six digits, for example 1234567890.123456.
            assertTrue(minute.get("ts"), minute.get("ts").matches("\\d{10}\\.\\d{6}"));
        }
    }

    /** Keeps the network events (326 connected, 327 disconnected) the app posts. */
    public static class NetworkEvents {
        /**
         * Synchronized because the bus may deliver events on another thread while the test polls.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void onEvent(TaggedValueSlot<?> event) {
            if (event.getIndex() == 326 || event.getIndex() == 327) {
                // Stored as "index:value", for example "327:0".
                seen.add(event.getIndex() + ":" + event.getValue());
            }
        }
    }

    @Test
    public void theMainScreenHearsTheNetworkGoAndComeBack() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13100131004");
        NetworkEvents events = new NetworkEvents();
        EventBus.getDefault().register(events);
        try {
            ConnectivityManager manager = (ConnectivityManager) app.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            LecturePlayMonitor.networkAvailable.get();
            // The first step: Wi-Fi disconnected.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            // The broadcast the app's receiver listens for; the app is expected to post 327.
            app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            app.runUntil(() -> !events.seen.isEmpty(), 2000);
            assertFalse(LecturePlayMonitor.networkAvailable.get());
            // Mobile connected.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
            app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            app.runUntil(() -> events.seen.size() >= 2, 2000);
            // Wi-Fi connected.
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Another broadcast on the same receiver is not about the network and is ignored.
            app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setAction("com.calvonia.other"));
            app.runUntil(() -> events.seen.size() >= 3, 2000);
            // The three real network changes in order; the value tells mobile (0) from Wi-Fi (1).
            assertEquals("[327:0, 326:0, 326:1]", events.seen.toString());
            assertTrue(LecturePlayMonitor.networkAvailable.get());
        } finally {
            // Unregistered in finally, so a failed assertion does not leave the subscriber on the
            // shared default bus for later tests.
            EventBus.getDefault().unregister(events);
        }
    }

    @Test
    public void aClassroomLeftLongerThanItsTimeoutReloadsItsMessagesOnReturn() throws Exception {
        RunningApp app = RunningApp.start();
        // A closed classroom that allows discussion; its message list is loaded through the path
        // counted by messageLoads.
        app.server.put("/v1/classroom/15/info", "{\"lecture\": {\"id\": 15, \"name\": \"直播课\", \"status\": \"closed\"},"
                + " \"liveroom\": {\"id\": 3}, \"role\": {}, \"stats\": {\"popular\": 3}, \"options\": {\"can_discuss\": true}}");
        MainActivity main = (MainActivity) app.signIn("13100131005");
        ClassroomActivity.start(main, 15, null);
        // The first load of the message list marks the classroom as fully open.
        Activity room = app.runUntil(() -> messageLoads(app) == 1, 5000);
        assertTrue(room instanceof ClassroomActivity);

        // A short stay away keeps the list as it is.
        app.leaveFor(room, Duration.ofSeconds(30));
        // Lets a reload, if any, be requested before counting.
        app.runUntil(() -> false, 300);
        assertEquals(1, messageLoads(app));
        // A long one reloads it; as nothing new came, the next wait is a minute longer.
        app.leaveFor(room, Duration.ofMinutes(30));
        app.runUntil(() -> messageLoads(app) == 2, 3000);
        assertEquals(2, messageLoads(app));
        app.runUntil(() -> PreferenceHelper.getLong("key_background_time_out", 0) > 0, 2000);
        // The stored timeout is at least 6 × 60 × 1000 = 360000 ms.
        assertTrue(PreferenceHelper.getLong("key_background_time_out", 0) >= 6 * 60 * 1000);
    }

    private static long messageLoads(RunningApp app) {
        // Counts every request to the message list path that the server has recorded.
        return app.server.requests().stream().filter(r -> r.path.equals("/v1/classroom/15/message/list")).count();
    }
}
