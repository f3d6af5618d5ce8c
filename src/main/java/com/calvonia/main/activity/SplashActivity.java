/*
 * Decides where the app goes on launch. onCreate finishes a duplicate launcher start, otherwise it
 * initialises toasts and loads the app config. onStart decides once whether the ad is shown and
 * creates the jump task, and onResume posts that task once. jumpToNext sends a logged-in user to
 * the main page and anyone else to login, and in both cases it passes on whether a VIEW link
 * started the app.
 */
package com.calvonia.main.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.calvonia.R;
import com.calvonia.AppCache;
import com.calvonia.account.activity.PhoneLoginActivity;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.model.BaseAccountModel;
import com.calvonia.base.util.ActivityStackHelper;
import com.calvonia.base.util.DeepLinkUtils;
import com.calvonia.base.util.EventTracker;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.network.AppConfigLoader;
import com.util.image.BitmapLoader;
import com.util.log.LogUtil;
import com.util.toast.ToastUtil;

import java.io.File;
import java.util.HashMap;

/**
 * Launch screen: waits one second (or shows the stored splash ad for its seconds), then opens the
 * main page or the login page.
 */
public class SplashActivity extends BaseActivity {

    /**
     * onStart and onResume run again whenever the screen returns to the front, so these flags
     * limit their work to the first call of each.
     */
    private boolean started = false;
    private boolean resumed = false;
    private ImageView splashImage;
    private boolean adsShown;
    private Runnable delayedJumpTask;
    private Runnable timeoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_Splash_NoBG);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.splash_edu);
        }
        if (handleLauncherIntent()) {
            return;
        }
        ToastUtil.init();
        AppConfigLoader.load(this);
    }

    private boolean handleLauncherIntent() {
        // A launcher MAIN intent on an activity that is not the task root means other activities
        // already sit below it. Finishing here returns the user to them, and the rest of onCreate
        // is skipped.
        if (!isTaskRoot() && getIntent() != null) {
            final Intent intent = getIntent();
            final String action = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN)) {
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started) {
            return;
        }
        started = true;
        // Ads are considered only for a logged-in user who did not arrive through a VIEW link.
        if (isLoggedIn() && !isViewIntent()) {
            final long currentTime = System.currentTimeMillis();
            String localPath = PreferenceHelper.getString("adsImgLocalPath", "");
            // Every check must pass. If no expiry time is stored, the default of 0 makes the last
            // check fail, so no ad is shown.
            if (PreferenceHelper.getBoolean("haveAds", false)
                    && PreferenceHelper.getBoolean("hasDownloaded", false)
                    && !TextUtils.isEmpty(localPath)
                    && new File(localPath).exists()
                    && currentTime >= PreferenceHelper.getLong("adsStartTime", 0L)
                    && currentTime <= PreferenceHelper.getLong("adsExpireTime", 0L)) {
                // The ad path leaves through the same delayed jump as the others.
                adsShown = true;
                showAds(localPath);
                createJumpTask();
            } else {
                adsShown = false;
                createJumpTask();
            }
        } else {
            adsShown = false;
            createJumpTask();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumed) {
            return;
        }
        resumed = true;
        // Posted once only; the jump comes 1000 ms after the first resume, or the ad's seconds.
        getHandler().postDelayed(delayedJumpTask, adsShown ? PreferenceHelper.getInt("adsSeconds", 0) * 1000L : 1000);
    }

    /**
     * The ad fills the screen; a tap leaves for the main page at once and then hands it the ad's
     * target, which it opens as it opens a browser link.
     */
    private void showAds(String localPath) {
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setImageBitmap(BitmapLoader.loadBitmap(localPath));
        splashImage.setOnClickListener(v -> {
            cancelJumpTasks();
            navigateToMain(false);
            final HashMap<String, String> extraInfo = new HashMap<>();
            extraInfo.put("url", PreferenceHelper.getString("adsTarget", ""));
            EventTracker.postAction("anchor_key_mainActivity", "browser", extraInfo);
        });
        setContentView(splashImage);
    }

    private void createJumpTask() {
        delayedJumpTask = new Runnable() {
            @Override
            public void run() {
                jumpToNext();
            }
        };
    }

    private void jumpToNext() {
        if (isLoggedIn()) {
            navigateToMain(handleBrowserIntent());
        } else {
            navigateToLogin(handleBrowserIntent());
        }
    }

    /**
     * Returns true only for a VIEW intent that carries data. It then posts the link's URL and page
     * type as a browser event for the main page.
     */
    private boolean handleBrowserIntent() {
        if (!isViewIntent()) {
            return false;
        }
        Uri uri = getIntent().getData();
        if (uri == null) {
            return false;
        }
        final HashMap<String, String> extraInfo = new HashMap<>();
        extraInfo.put("url", uri.toString());
        extraInfo.put("eventType", DeepLinkUtils.getPageType(uri));
        EventTracker.postAction("anchor_key_mainActivity", "browser", extraInfo);
        return true;
    }

    private boolean isViewIntent() {
        return getIntent() != null && Intent.ACTION_VIEW.equals(getIntent().getAction());
    }

    private void navigateToMain(boolean fromBrowser) {
        if (fromBrowser) {
            MainActivity.startNewTask(this);
        } else {
            MainActivity.start(this);
        }
        finish();
    }

    /**
     * Clears cached data and resets downloads where allowed, and only logs if the reset throws.
     * The activity stack is cleared before login is started with request code 256.
     */
    private void navigateToLogin(boolean fromBrowser) {
        AppCache.clearAll();
        if (canDownload()) {
            try {
                DownloadManager.getInstance().reset();
            } catch (Exception e) {
                LogUtil.info("重置", "没有权限");
            }
        }
        ActivityStackHelper.clearStack(this);
        if (fromBrowser) {
            PhoneLoginActivity.startForResult(this, 256);
        } else {
            PhoneLoginActivity.startForResult(this, 256);
        }
        finish();
    }

    /**
     * A missing token or a null account sends the user to login.
     */
    private boolean isLoggedIn() {
        String token = AppCache.getToken();
        BaseAccountModel account = AppCache.getAccount();
        return !TextUtils.isEmpty(token) && account != null;
    }

    /**
     * Removes each pending runnable and nulls it, so a second call does nothing.
     */
    private void cancelJumpTasks() {
        if (timeoutTask != null) {
            getHandler().removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (delayedJumpTask != null) {
            getHandler().removeCallbacks(delayedJumpTask);
            delayedJumpTask = null;
        }
    }

    @Override
    protected void onDestroy() {
        cancelJumpTasks();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(null);
        }
        if (adsShown && splashImage != null) {
            splashImage.setImageDrawable(null);
        }
        super.onDestroy();
    }

    /**
     * Passing 0, 0 turns off the exit animation on every finish of this screen.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

}
