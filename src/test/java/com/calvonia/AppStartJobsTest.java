/*
 * Robolectric tests of what happens when the program starts: set-up of the application, the splash
 * choosing between login and main, deep links, the splash ad and its time window, falling back to
 * another API host, and the local database and disk cache. Each test starts its own RunningApp.
 * Responses are set on its local server by path, launch opens the splash, and runUntil lets the
 * program run until a condition holds or a time limit in milliseconds passes. Preferences such as
 * haveAds and the host list are set or read straight through PreferenceHelper, so a test can
 * prepare the state that a later launch picks up.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvonia.account.activity.PhoneLoginActivity;
import com.calvonia.base.util.ActivityStackHelper;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.database.LocalDataManager;
import com.calvonia.database.WeikeDatabaseHelper;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.activity.SplashActivity;
import com.calvonia.network.HostUrlChecks;
import com.calvonia.widget.dialog.EasyProgressDialog;
import com.util.disk.DiskCache;

import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.HttpUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Jobs of the program's start, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartJobsTest {

    @Test
    public void theApplicationRunsItsSetUpThroughTinkersDelegate() throws Exception {
        RunningApp app = RunningApp.start();
        // AppCache must hold the very Application instance that was started, not a wrapper or a
        // copy.
        assertSame(app.app, AppCache.getAppContext());
        // A global RxJava error handler must already be set when the application has started.
        assertNotNull(RxJavaPlugins.getErrorHandler());
        // Opening the database creates its file on disk, and the diskCache folder must already
        // exist under the cache directory.
        assertTrue(new File(WeikeDatabaseHelper.getInstance().getReadableDatabase().getPath()).exists());
        assertTrue(new File(app.app.getCacheDir(), "diskCache").isDirectory());
        Activity splash = app.launch();
        // The activity lifecycle callbacks registered at start track the screens.
        assertSame(splash, ActivityStackHelper.getTopActivity());
    }

    @Test
    public void splashSendsALoggedOutUserToLoginAndALoggedInOneToMain() throws Exception {
        RunningApp app = RunningApp.start();
        app.launch();
        // With no stored account the splash sends the user to phone login within 5 s.
        assertTrue(app.runUntil(() -> app.current() instanceof PhoneLoginActivity, 5000) instanceof PhoneLoginActivity);
        app.signIn("13700137000");
        // The next launch finds the stored account and token.
        app.launch();
        // The second launch runs for 2 s and must then show the main page instead of login.
        assertTrue(app.runUntil(() -> false, 2000) instanceof MainActivity);
    }

    @Test
    public void aBrowserLinkOfTheAppsSchemeWithoutAHostStillOpensTheMainPage() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13700137001");
        // "calvonia:home" has no "//", so Uri treats it as opaque and gives it no host. The splash
        // must still open main and finish itself.
        Activity splash = app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("calvonia:home")).setClass(app.app, SplashActivity.class));
        Activity next = app.runUntil(() -> app.current() != splash, 5000);
        assertTrue(next instanceof MainActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void theConfigAndVersionLoadAtStartAndTheSplashAdIsKept() throws Exception {
        RunningApp app = RunningApp.start();
        long now = System.currentTimeMillis();
        try (Cdn cdn = Cdn.start()) {
            // The ad's window runs from a minute ago to an hour ahead, so it is valid now. seconds
            // 3 sets how long it shows, and ads_target links to lecture 7301.
            app.server.put("/app/config.json", "{\"splash\": {\"img_url\": \"" + cdn.file("/ad.png", 64) + "\", \"seconds\": 3,"
                    + " \"ads_target\": \"https://m.app.example/lecture/7301\", \"ads_id\": 7, \"start_time\": " + (now - 60000) + ", \"expire_time\": " + (now + 3600000) + "}}");
            app.server.put("/v1/operating/api/lecture/7301/info", "{\"lecture_info\": {\"id\": 7301, \"lecture_mode\": \"default\"}}");
            app.server.put("/v1/app/version", "{\"latest_ver\": {\"version\": \"1.0.0.0\", \"ver_num\": 1}}");
            app.signIn("13600136000");
            // The test waits for the hasDownloaded preference before the CDN closes, so the image
            // is already stored when the CDN server stops.
            app.runUntil(() -> PreferenceHelper.getBoolean("hasDownloaded", false), 5000);
        }
        assertEquals(7, AppCache.getAppConfig().getSplash().getAds_id());
        assertEquals("1.0.0.0", AppCache.getAppVersion().getLatest_ver().getVersion());
        // haveAds set to true marks a stored ad that the next start will show.
        assertTrue(PreferenceHelper.getBoolean("haveAds", false));
        // The next start shows the stored image for its three seconds (not the plain splash's one),
        // then the main page. Each frame drawn meanwhile moves the clock on by one more frame.
        Activity splash = app.launch();
        // The ad image is the only view the splash puts into its content view.
        ImageView ad = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        // The CDN is already closed here, so a decoded bitmap shows the image came from local
        // storage.
        assertNotNull(((BitmapDrawable) ad.getDrawable()).getBitmap());
        // After 2 of the 3 seconds the splash must still be running; runUntil then allows up to 3
        // s more for the main page to open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(splash.isFinishing());
        assertTrue(app.runUntil(() -> app.current() instanceof MainActivity, 3000) instanceof MainActivity);
        // Closed (as two back presses do up to Android 11), the main page takes no link: a tap on the
        // ad at the next start in this process goes to the main page that opens, which opens the lecture.
        Activity closed = app.current();
        closed.finish();
        // The main page is closed and destroyed, so the tap on the next ad must reach a new main
        // page.
        app.destroy(closed);
        ((ViewGroup) app.launch().findViewById(android.R.id.content)).getChildAt(0).performClick();
        // 7301 comes from the ad's target link and must reach the lecture page as its lecture_id
        // extra.
        assertEquals(7301, app.runUntil(() -> app.current() instanceof LectureDetailActivity, 3000).getIntent().getIntExtra("lecture_id", 0));
        // Opened from the new main page, not the closed one, which shows its loading while the lecture's mode loads.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof EasyProgressDialog
                && ((ContextWrapper) d.getContext()).getBaseContext() instanceof MainActivity && ((ContextWrapper) d.getContext()).getBaseContext() != closed));
    }

    @Test
    public void aSplashAdOutsideItsWindowIsDropped() throws Exception {
        RunningApp app = RunningApp.start();
        long now = System.currentTimeMillis();
        // The window ran from two hours ago to one hour ago, so the ad has expired.
        app.server.put("/app/config.json", "{\"splash\": {\"img_url\": \"x.png\", \"ads_id\": 8,"
                + " \"start_time\": " + (now - 7200000) + ", \"expire_time\": " + (now - 3600000) + "}}");
        // The flag is set beforehand, so the test can see it being turned off.
        PreferenceHelper.putBoolean("haveAds", true);
        app.signIn("13600136001");
        app.runUntil(() -> !PreferenceHelper.getBoolean("haveAds", true), 5000);
        assertFalse(PreferenceHelper.getBoolean("haveAds", true));
        // The next start shows no ad.
        assertEquals(0, ((ViewGroup) app.launch().findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void aDeadApiHostFailsOverToTheNextKnownHost() throws Exception {
        RunningApp app = RunningApp.start();
        String dead;
        // Binding port 0 picks a free port. Closing the socket at once leaves that port with no
        // listener, which gives a host nobody answers on.
        try (ServerSocket closed = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + closed.getLocalPort();
        }
        AppCache.setApiHost(dead);
        // The known-hosts list holds only the test server, so that is the one host the program can
        // switch to.
        PreferenceHelper.putStringSet("ApiHostList_api_host_list", Collections.singleton(app.server.url()));
        app.launch();
        // Up to 8 s are allowed, since the dead host's failure has to come back first.
        app.runUntil(() -> app.server.url().equals(AppCache.getApiHost()), 8000);
        assertEquals(app.server.url(), AppCache.getApiHost());
        // The version request reaching the test server proves requests went on to the new host.
        assertTrue(app.server.requests().stream().anyMatch(r -> r.path.equals("/v1/app/version")));
    }

    @Test
    public void onlyTheTwoBuiltInApiHostsAreNotCustom() {
        // Two built-in hosts are recognised, one over https and one over http; any other host,
        // such as loopback, counts as custom.
        assertFalse(HostUrlChecks.isCustomHost(HttpUrl.parse("https://api.coursehub.example/")));
        assertFalse(HostUrlChecks.isCustomHost(HttpUrl.parse("http://dbg.api.coursehub.example")));
        assertTrue(HostUrlChecks.isCustomHost(HttpUrl.parse("http://127.0.0.1:8080")));
    }

    @Test
    public void messagesAreKeptInTheLocalDatabaseAndTheDiskCacheKeepsText() throws Exception {
        RunningApp app = RunningApp.start();
        // Two messages of lecture 5 are saved one after the other.
        for (int id : new int[] {11, 12}) {
            IMMessage message = new IMMessage();
            message.setId(id);
            message.setLecture_id(5);
            LocalDataManager.getInstance().saveIMMessage(message);
        }
        // Their ids come back in the order they were saved.
        assertEquals(Arrays.asList(11, 12), LocalDataManager.getInstance().getMessageIds(5));
        assertTrue(LocalDataManager.getInstance().containsMessage(12));
        // clearAllTables also removes the messages.
        LocalDataManager.getInstance().clearAllTables();
        assertFalse(LocalDataManager.getInstance().containsMessage(12));

        DiskCache.put("key_search", "直播");
        String[] read = new String[1];
        // getAsync answers through a callback, so the value is written into a one-slot array and
        // waited for.
        DiskCache.getAsync("key_search", value -> read[0] = value);
        app.runUntil(() -> read[0] != null, 3000);
        assertEquals("直播", read[0]);
    }
}
