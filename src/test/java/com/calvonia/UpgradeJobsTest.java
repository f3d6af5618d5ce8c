/*
 * Runs the in-app upgrade end to end under Robolectric. Each test starts a RunningApp and puts a
 * version answer on its server that names a later build. That build is served from a loopback HTTP
 * server on a free port. The test then signs in and waits for each upgrade dialog by its fragment
 * tag, which is the fragment's simple class name. It taps through the dialogs and checks what the
 * app leaves behind: the installer intent it starts for a result, the file in the download
 * directory, or the error on the progress dialog.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.calvonia.main.activity.MainActivity;
import com.calvonia.upgrade.fragment.UpgradeChooseFragment;
import com.calvonia.upgrade.fragment.UpgradeInstallFragment;
import com.calvonia.upgrade.fragment.UpgradeProgressFragment;
import com.sun.net.httpserver.HttpServer;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

/** The in-app upgrade: version check at start, download, MD5 check, install. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpgradeJobsTest {

    /**
     * The good build's bytes: 24 bytes, whose MD5 the version answer advertises in every test
     * here, even where the host serves other bytes.
     */
    private static final byte[] APK = "a new version of the app".getBytes();

    /** A download host that serves the APK's bytes (or answers 404 when {@code bytes} is null). */
    private static String apkHost(byte[] bytes) throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default, so
        // tests can run side by side without clashing.
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            // A null body answers 404 with length -1, which sends no body at all; otherwise 200
            // with the exact length, e.g. 24 for APK.
            exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            // Closing the body stream ends the exchange, and is needed even on the 404 path, where
            // nothing is written.
            try (OutputStream out = exchange.getResponseBody()) {
                if (bytes != null) {
                    out.write(bytes);
                }
            }
        });
        host.start();
        // The context "/" matches any path, so the file name in the URL only has to match what the
        // app expects; the port is read back after start.
        return "http://127.0.0.1:" + host.getAddress().getPort() + "/calvonia.apk";
    }

    private static String md5(byte[] bytes) throws Exception {
        // Sign 1 keeps the digest a positive number; %032x restores the leading zeros BigInteger
        // drops, so a digest starting with byte 0x00 still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    /** The version answer: the running build (status tips or upgrade) and a later one at {@code url}. */
    private static RunningApp appWithNewVersion(String status, String url, String md5) throws Exception {
        RunningApp app = RunningApp.start();
        // Storage and phone-state permissions are granted up front, so the app finds them held
        // when it checks.
        shadowOf(app.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // The current ver_num 10000000 is below the latest 10200000, so a newer build is on offer;
        // status is spliced into current_ver, and url and md5 into latest_ver.
        app.server.put("/v1/app/version", "{\"current_ver\": {\"version\": \"1.0.0.0\", \"ver_num\": 10000000,"
                + " \"os_type\": \"android\", \"status\": \"" + status + "\"}, \"latest_ver\": {\"version\": \"1.2.0\","
                + " \"ver_num\": 10200000, \"os_type\": \"android\", \"description\": \"更快更稳\", \"app_url\": \"" + url
                + "\", \"md5\": \"" + md5 + "\"}}");
        // An APK left from an earlier test would make the next start offer an install at once, as
        // the second test shows, so it is removed first.
        new File(StorageUtil.getDirPath(DirTypes.DOWNLOAD), "calvonia.apk").delete();
        return app;
    }

    private static <T extends DialogFragment> T dialog(RunningApp app, FragmentActivity activity, Class<T> type) {
        // Waits up to 5 s for the tag; if the dialog never comes, the cast returns null and the
        // caller fails on it.
        app.runUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()) != null, 5000);
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The installer intent the screen starts for its result (1638), waiting for the download first. */
    private static Intent installIntent(RunningApp app, FragmentActivity activity, long millis) {
        // A one-element array lets the lambda hand its find back out.
        Intent[] found = new Intent[1];
        app.runUntil(() -> {
            ShadowActivity.IntentForResult next;
            // Drains every activity started for a result, dropping the others, and stops at the
            // first installer one; each call of runUntil drains what started since the last.
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (Intent.ACTION_INSTALL_PACKAGE.equals(next.intent.getAction()) && next.requestCode == 1638) {
                    found[0] = next.intent;
                }
            }
            return found[0] != null;
        }, millis);
        // Null when no installer intent came within millis.
        return found[0];
    }

    @Test
    public void aForcedUpgradeDownloadsTheNewVersionAndHandsItToTheInstaller() throws Exception {
        RunningApp app = appWithNewVersion("upgrade", apkHost(APK), md5(APK));
        MainActivity main = (MainActivity) app.signIn("13400134000");
        View choose = dialog(app, main, UpgradeChooseFragment.class).getView();
        assertTrue(((TextView) choose.findViewById(R.id.upgrade_title)).getText().toString().contains("1.2.0"));
        // A forced ("upgrade") version hides the cancel button.
        assertEquals(View.GONE, choose.findViewById(R.id.upgrade_cancel).getVisibility());

        choose.findViewById(R.id.upgrade_confirm).performClick();
        Intent install = installIntent(app, main, 10000);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is handed to the installer as a content URI from the app's file provider.
        assertEquals("com.calvonia.fileprovider", install.getData().getAuthority());
        assertEquals(new String(APK), new String(java.nio.file.Files.readAllBytes(
                new File(StorageUtil.getDirPath(DirTypes.DOWNLOAD), "calvonia.apk").toPath())));
    }

    @Test
    public void onlyAnApkWhoseMd5MatchesIsInstalledAndOneAlreadyDownloadedGoesStraightToInstall() throws Exception {
        // The served bytes differ from those the advertised MD5 was taken of, so the download
        // completes but fails the check.
        RunningApp app = appWithNewVersion("upgrade", apkHost("a damaged download".getBytes()), md5(APK));
        MainActivity main = (MainActivity) app.signIn("13400134001");
        dialog(app, main, UpgradeChooseFragment.class).getView().findViewById(R.id.upgrade_confirm).performClick();
        File apk = new File(StorageUtil.getDirPath(DirTypes.DOWNLOAD), "calvonia.apk");
        // Waits for the download to land and its progress dialog to close before looking for an
        // installer intent.
        app.runUntil(() -> apk.exists() && main.getSupportFragmentManager().findFragmentByTag("UpgradeProgressFragment") == null, 10000);
        assertTrue(apk.exists());
        // A short 500 ms wait is enough to show no installer was started.
        assertNull(installIntent(app, main, 500));

        // The right APK on disk: the next start offers to install it at once.
        java.nio.file.Files.write(apk.toPath(), APK);
        main.finish();
        app.launch();
        // The earlier MainActivity is finishing, so only a new instance passes.
        MainActivity again = (MainActivity) app.runUntil(() -> app.current() instanceof MainActivity && app.current() != main, 5000);
        dialog(app, again, UpgradeInstallFragment.class).getView().findViewById(R.id.upgrade_confirm).performClick();
        assertNotNull(installIntent(app, again, 5000));
    }

    @Test
    public void aFailedDownloadShowsItsErrorAndOffersARetry() throws Exception {
        // The host answers 404, so the download fails.
        RunningApp app = appWithNewVersion("upgrade", apkHost(null), md5(APK));
        MainActivity main = (MainActivity) app.signIn("13400134002");
        dialog(app, main, UpgradeChooseFragment.class).getView().findViewById(R.id.upgrade_confirm).performClick();
        View progress = dialog(app, main, UpgradeProgressFragment.class).getView();
        TextView error = progress.findViewById(R.id.progress_error);
        app.runUntil(() -> error.getText().length() > 0, 10000);
        // The error text starts with the app's error-code prefix.
        assertTrue(error.getText().toString().startsWith("错误代码："));
        assertEquals(main.getString(R.string.progress_retry_btn), ((TextView) progress.findViewById(R.id.progress_right)).getText().toString());
    }

    @Test
    public void aGrayTestBuildIsNotOfferedOutsideTheGrayGroup() throws Exception {
        RunningApp app = appWithNewVersion("upgrade", apkHost(APK), md5(APK));
        // Replaces the version answer: the latest build is a gray test and is_app_gray is false.
        app.server.put("/v1/app/version", "{\"current_ver\": {\"ver_num\": 10000000, \"os_type\": \"android\", \"status\": \"upgrade\"},"
                + " \"latest_ver\": {\"version\": \"1.3.0\", \"ver_num\": 10300000, \"os_type\": \"android\", \"is_gray_test\": true},"
                + " \"is_app_gray\": false}");
        MainActivity main = (MainActivity) app.signIn("13400134003");
        // A condition that is never true just lets the looper run for 1.5 s, giving the check time
        // to answer.
        app.runUntil(() -> false, 1500);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("UpgradeChooseFragment"));
    }
}
