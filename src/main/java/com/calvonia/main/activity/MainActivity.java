/*
 * Runs the app's main screen: three bottom-tab fragments (SuperHomeFragment,
 * BaseStartLearningFragment, UserCenterFragment) switched by hiding and showing, plus a create
 * button that opens a one-tap live-lecture dialog. onCreate reads the requested tab from the
 * intent and restores the background player's playlist. It also binds the FileDownloader service
 * and subscribes to player and download callbacks. It then waits until both the app config and the
 * version info are settled, from cache or from events 322–325 in onEvent, before handling the
 * splash ad, an upgrade prompt and the agreement dialog. An upgrade can download the APK to one
 * fixed path, check its MD5 and hand it to the system installer. Links dispatched through
 * AnchorHandler under one key are routed to tabs or the record screen until onDestroy releases the
 * downloader, player, receiver, notifications and handler.
 */
package com.calvonia.main.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.WeikeApplicationLike;
import com.calvonia.WeikeIntentService;
import com.calvonia.XuanwuTracker;
import com.calvonia.account.activity.UserLoginActivity;
import com.calvonia.account.agreement.AgreementManager;
import com.calvonia.account.agreement.SessionCleaner;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseDialogFragment.DialogListener;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.base.util.ActivityStackHelper;
import com.calvonia.base.util.AnchorHandler;
import com.calvonia.base.util.AudioUtil;
import com.calvonia.config.preference.AccountPrefs;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.lecture.model.LectureAudioModel;
import com.calvonia.main.fragment.OneKeyCreateLectureDialogFragment;
import com.calvonia.main.fragment.SuperHomeFragment;
import com.calvonia.main.fragment.UserCenterFragment;
import com.calvonia.main.fragment.startlearning.BaseStartLearningFragment;
import com.calvonia.main.model.AppConfigModel;
import com.calvonia.main.model.AppOperationModel;
import com.calvonia.main.model.AppVersionModel;
import com.calvonia.main.model.PlaySelfModel;
import com.calvonia.main.model.SplashModel;
import com.calvonia.main.model.UserCenterAPIModel;
import com.calvonia.main.receiver.NetworkChangeBroadcastReceiver;
import com.calvonia.main.utils.LectureOpener;
import com.calvonia.network.ApiExceptionMapper;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.BgPlayerHelper.OnDownloadListener;
import com.calvonia.player.BgPlayerHelper.OnLectureSwitchListener;
import com.calvonia.player.BgPlayerHelper.OnPlayerStateListener;
import com.calvonia.player.model.BgPlayerModel;
import com.calvonia.player.notification.MediaNotificationHelper;
import com.calvonia.record.activity.MyRecordActivity;
import com.calvonia.upgrade.fragment.UpgradeChooseFragment;
import com.calvonia.upgrade.fragment.UpgradeInstallFragment;
import com.calvonia.upgrade.fragment.UpgradeProgressFragment;
import com.calvonia.upgrade.fragment.UpgradeProgressFragment.ProgressActionListener;
import com.calvonia.upgrade.model.VersionModel;
import com.calvonia.utils.DeviceModelChecker;
import com.calvonia.widget.view.GlobalMediaControlView;
import com.util.StatusBarUtil;
import com.util.disk.DiskCache;
import com.util.display.DateUtil;
import com.util.display.NetworkUtil;
import com.util.display.ScreenUtil;
import com.util.log.LogUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;
import com.util.string.PriceFormatter;
import com.util.string.StringEncoder;
import com.util.toast.ToastUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function2;

public class MainActivity extends BaseActivity implements View.OnClickListener, OnDownloadListener, OnLectureSwitchListener, OnPlayerStateListener {
    /**
     * Set true in onResume and false in onPause; being public and static, it is shared by every
     * instance and readable from any code.
     */
    public static boolean isForeground;
    private static final String TAG = "MainActivity";
    private ImageView createTabView;
    private ImageView homeTabView;
    private ImageView recommendTabView;
    private ImageView meTabView;
    /**
     * Tab key read by showSelectedTab; readIntentTab overwrites it from the CHOOSE_TAB extra, and
     * the onResume anchor handler sets it to "tab_usercenter".
     */
    private String currentTab = "tab_home";
    /**
     * The fragment now shown; each show*Tab method hides it before showing another and compares
     * against it to skip re-showing the same tab. It stays null until the first tab is shown,
     * which showSelectedTab treats as a fresh or restored start.
     */
    public BaseFragment currentFragment;
    /**
     * These three are created lazily or recovered from the fragment manager by tag
     * ("tag_first_button", "tag_third_button", "tag_fourth_button"), so after recreation the
     * restored instance is reused instead of adding a second copy.
     */
    private BaseFragment homeFragment;
    private BaseFragment userCenterFragment;
    private BaseFragment learningFragment;
    /**
     * Non-null only while the progress dialog is in use; onHide and onCancel set it back to null,
     * after which download callbacks skip their UI updates while the download itself goes on.
     */
    private UpgradeProgressFragment upgradeProgressFragment;
    /**
     * These four are filled by handleVersionStatus from the target version and read later by
     * showInstallDialog, showUpgradeProgress and installApk, so they must be set before any of
     * those run.
     */
    private String upgradeVersion;
    private boolean isForceUpgrade;
    private boolean isGrayUpgrade;
    private String upgradeMd5;
    /**
     * Time of the previous back press in milliseconds; it starts at 0, so the first press only
     * shows the toast.
     */
    private long lastBackPressTime;
    /**
     * The "browser" handler registered last, dropped in onDestroy so a closed main page takes no link.
     */
    private Function2<String, Map<String, String>, Boolean> anchorHandler;
    /**
     * Looked up lazily by setUpRecordRedDot, which may run before or after bindTabViews.
     */
    private View redDotView;

    /**
     * Startup gates: each turns true once its data is known, either from cache in
     * checkStartupConfig or from a success or failure event in onEvent; handleStartupData runs
     * only when both are true.
     */
    private boolean appConfigLoaded;
    private boolean appVersionLoaded;

    /**
     * CLEAR_TOP with SINGLE_TOP makes an existing instance in the task clear the activities above
     * it and receive the intent through onNewIntent instead of a second copy being created.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * 在新任务中启动
     */
    public static void startNewTask(Context context) {
        // Only FLAG_ACTIVITY_NEW_TASK is added, so it can be called from a non-activity context;
        // no extras are set, so readIntentTab falls back to the home tab.
        Intent startNewIntent = new Intent(context, MainActivity.class);
        startNewIntent.setClass(context, MainActivity.class);
        startNewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(startNewIntent);
    }

    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, Intent outerIntent) {
        // Copies only the extras of outerIntent into a fresh intent for this activity; logout and
        // chooseTab use it to pass APP_QUIT and CHOOSE_TAB, which readIntentTab reads in onCreate
        // or onNewIntent.
        Intent startIntent = new Intent(context, MainActivity.class);
        startIntent.setClass(context, MainActivity.class);
        if (outerIntent != null) {
            startIntent.putExtras(outerIntent);
        }
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(startIntent);
    }

    public static void logout(Context context, boolean isAppQuit) {
        // With isAppQuit true, readIntentTab calls exitToLogin on arrival; with false the flag is
        // ignored and the activity comes forward on the home tab.
        Intent intent = new Intent();
        intent.putExtra("APP_QUIT", isAppQuit);
        start(context, intent);
    }
    private void exitToLogin() {
        // The stack and session are cleared before the login screen opens, and finish() then
        // removes this activity so it does not stay under the login screen.
        ActivityStackHelper.clearStack(this);
        SessionCleaner.clear();
        // 跳转到登录页面
        UserLoginActivity.start(this);
        finish();
    }

    public static void chooseTab(Context context, String tabName) {
        // tabName should be "tab_home", "tab_recommend" or "tab_usercenter"; an empty value falls
        // back to home, and any other value matches no case in showSelectedTab, so the shown tab
        // stays as it was.
        Intent intent = new Intent();
        intent.putExtra("CHOOSE_TAB", tabName);
        start(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.clearStatusBarLightMode(this);
        userRequestPermissions(272,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_PHONE_STATE"});

        // readIntentTab must run before showSelectedTab, which switches on currentTab, and
        // bindTabViews must also run first, because each show*Tab ends in updateTabSelection,
        // which calls setSelected on the tab views.
        readIntentTab();
        initDiskCache();
        bindTabViews();
        showSelectedTab();
        checkStartupConfig();

        // Reading the account and uploading the device id are deferred 200 ms on the activity's
        // handler rather than run inside onCreate.
        getHandler().postDelayed(() -> {
            AppCache.getAccount();
            reportDeviceId();
        }, 200);
        // Background playback starts and this activity registers its three listener kinds before
        // the playlist is restored; onDestroy undoes both.
        BgPlayerHelper.getInstance().startBackgroundPlay();
        registerPlayerCallbacks();
        restoreBgPlayer();
        // A failure to bind the FileDownloader service is only printed; onCreate carries on, and
        // later downloadApk calls still go through FileDownloader.getImpl().
        try {
            FileDownloader.getImpl().bindService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadPlaySelf();
        registerNetworkReceiver();
        updateMediaNotification();

        // Registers the first anchor handler; onResume stores a different handler under the same
        // key in the same field.
        registerAnchorHandler();

        if (AppCache.getAccount() != null) {
            XuanwuTracker.instance.setUserId(String.valueOf(AppCache.getAccount().id));
        }
    }

    /**
     * This handler reacts only to "browser", passing its eventType param, when non-empty, to
     * MTA.trackEvent, and returns false for every action; it is kept in anchorHandler so onDestroy
     * unregisters the instance held at that time.
     */
    private void registerAnchorHandler() {
        AnchorHandler.register("anchor_key_mainActivity", anchorHandler = (action, params) -> {
            if ("browser".equals(action)) {
                String key = params.get("eventType");
                if (!TextUtils.isEmpty(key)) {
                    MTA.trackEvent(key);
                }
            }
            return false;
        });
    }

    @Override
    public int getBgWeightBottom() {
        // Returns 48 dp converted to pixels for the current screen density.
        return ScreenUtil.dp2px(48.0F);
    }

    private void initDiskCache() {
        // DiskCache is set up per account: the account id when an account is cached, -1 otherwise.
        DiskCache.init(AppCache.getAccount() == null ? -1 : AppCache.getAccount().getId());
    }

    private void showSelectedTab() {
        // After a rotation or process restore the tab that was showing comes back visible while
        // currentFragment is still null, so the restored tabs are hidden first.
        if (currentFragment == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // These tags must match the ones each show*Tab method passes to findFragmentByTag and
            // add.
            for (String tag : new String[]{"tag_first_button", "tag_third_button", "tag_fourth_button"}) {
                Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
                if (restored != null) {
                    transaction.hide(restored);
                }
            }
            transaction.commit();
        }
        // A currentTab value matching none of these cases leaves the fragments as they are.
        switch (currentTab) {
            case "tab_home":
                showHomeTab();
                break;
            case "tab_recommend":
                showRecommendTab();
                break;
            case "tab_usercenter":
                showUserCenterTab();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending FileDownloader tasks are paused before its service is unbound, then background
        // playback stops, listeners and the receiver are removed, and the media notification and
        // every notification of the application context are cancelled before super.onDestroy.
        AnchorHandler.unregister("anchor_key_mainActivity", anchorHandler);
        FileDownloader.getImpl().pauseAll();
        FileDownloader.getImpl().unBindService();
        BgPlayerHelper.getInstance().stopBackgroundPlay();
        unregisterPlayerCallbacks();
        unregisterNetworkReceiver();
        MediaNotificationHelper.instance.cancelNotification(this);
        NotificationManagerCompat.from(WeikeApplicationLike.getContext()).cancelAll();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Exit needs two presses within 2000 ms: a press at 10000 ms after one at 8500 ms calls
        // super.onBackPressed, while one at 10500 after 8000 only toasts. The time is stored on
        // both paths, so each toast restarts the window.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
        }
        lastBackPressTime = System.currentTimeMillis();
    }

    /**
     * Created once and reused; unregisterNetworkReceiver sets it back to null, so a second
     * unregister call does nothing.
     */
    private NetworkChangeBroadcastReceiver networkReceiver;

    private void registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeBroadcastReceiver();
        }
        IntentFilter filter = new IntentFilter();
        // CONNECTIVITY_ACTION is registered at runtime from onCreate and removed in onDestroy.
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    /**
     * 恢复未播放完的
     */
    private void restoreBgPlayer() {
        restoreBgPlaylist();
    }

    private void restoreBgPlaylist() {
        // Reconciles the saved playlist with preferences: it drops the lecture stored under
        // key_latest_lecture_id and resets that key to -1. It then makes the current lecture id's
        // entry the current model if still present; otherwise it selects the first entry, or null
        // for an empty list, and clears the current lecture.
        List<BgPlayerModel> playlist = BgPlayerHelper.getInstance().getLectureList();
        // 移除课程
        int latestId = AccountPrefs.getInt("key_latest_lecture_id", -1);
        for (BgPlayerModel model : playlist) {
            if (model.getLectureId() == latestId) {
                BgPlayerHelper.getInstance().removeLecture(latestId);
                AccountPrefs.putInt("key_latest_lecture_id", -1);
            }
        }

        // 最后保留的课程
        int lectureId = BgPlayerHelper.getInstance().getCurrentLectureId();
        // -1 from getCurrentLectureId means there is no current lecture; a match returns early and
        // leaves the current lecture untouched.
        if (lectureId != -1) {
            int lastInPlaylistPos = findLectureIndex(playlist, lectureId);
            if (lastInPlaylistPos != -1) {
                BgPlayerHelper.getInstance().setCurrentModel(playlist.get(lastInPlaylistPos));
                return;
            }
        }

        // 播放列表第一个课程
        BgPlayerHelper.getInstance().setCurrentModel(playlist != null && playlist.size() > 0 ? playlist.get(0) : null);
        BgPlayerHelper.getInstance().setCurrentLecture((LectureAudioModel) null);
    }

    /**
     * Scans from the end, so with duplicates the last match wins: for ids [5, 9, 5] and lectureId
     * 5 it returns 2. It returns -1 for a null list or no match.
     */
    private int findLectureIndex(List<BgPlayerModel> list, int lectureId) {
        if (list == null) {
            return -1;
        }

        for (int i = list.size() - 1; i >= 0; i--) {
            if (lectureId == list.get(i).getLectureId()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
        // The handler registered here replaces the onCreate one in the field and stays registered
        // through onPause, since only onDestroy unregisters it. It returns true for every action,
        // including unknown ones and a "browser" call with an empty url.
        AnchorHandler.register("anchor_key_mainActivity", anchorHandler = (action, params) -> {
            switch (action) {
                case "browser":
                    String url = params.get("url");
                    if (TextUtils.isEmpty(url)) {
                        return true;
                    }
                    // When AnchorHandler.open reports failure, the user-center tab is shown
                    // instead.
                    AnchorHandler.open(this, url, (success) -> {
                        if (!success) {
                            currentTab = "tab_usercenter";
                            showSelectedTab();
                        }
                        return null;
                    });
                    break;
                case "recordList": {
                    // Both record actions switch to the user-center tab first, so that tab shows
                    // when the record screen closes, and pass the cached live-room id, which may
                    // be -1.
                    currentTab = "tab_usercenter";
                    showSelectedTab();
                    MyRecordActivity.Companion.start(this, "recordList", getLiveroomIDFromCache());
                    break;
                }
                case "record": {
                    currentTab = "tab_usercenter";
                    showSelectedTab();
                    MyRecordActivity.Companion.start(this, "record", getLiveroomIDFromCache());
                    break;
                }
                default:
                    break;
            }
            return true;
        });
    }

    public int getLiveroomIDFromCache() {
        // Returns -1 when there is no account, the account id is 0, no user-center data is cached
        // for that id, or it has no live room; otherwise the live room's id.
        int uid = AppCache.getAccount() == null ? 0 : AppCache.getAccount().getId();
        if (uid == 0) {
            return -1;
        }
        UserCenterAPIModel data = AppCache.getUserCenter(uid);
        return data == null || data.getMy_liveroom() == null ? -1 : data.getMy_liveroom().getId();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent");
        setIntent(intent);
        // An intent without CHOOSE_TAB, such as one from start(context), sends the user back to
        // the home tab even if another tab was showing.
        readIntentTab();
        // 必须重新设置一下，否则得到的intent永远是第一次启动的activity的intent
        // 系统不会重新设置一下，除退出重启
        showSelectedTab();
    }
    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    private void bindTabViews() {
        // Looks up the four bottom tab views and routes their clicks to onClick; the create tab
        // view also holds, as a tag, the last open time used by openOneKeyCreateDialog.
        homeTabView = findView(R.id.tv_bottom_tab_home);
        recommendTabView = findView(R.id.tv_bottom_tab_recommend);
        meTabView = findView(R.id.tv_bottom_tab_me);
        createTabView = findView(R.id.tv_bottom_tab_create);

        setUpRecordRedDot();

        homeTabView.setOnClickListener(this);
        recommendTabView.setOnClickListener(this);
        meTabView.setOnClickListener(this);
        createTabView.setOnClickListener(this);
    }

    /**
     * 设置开课按钮的小红点
     */
    public void setUpRecordRedDot() {
        if (redDotView == null) {
            redDotView = findView(R.id.view_red_dot);
        }

        // The dot shows while key_red_dot_mainactivity is true or unset; onClick calls this method
        // again on the "me" tab so a changed preference is reflected.
        boolean visible = PreferenceHelper.getBoolean("key_red_dot_mainactivity", true);
        redDotView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * 读取intent中的界面类型，如果未设置则默认为主页面
     */
    private void readIntentTab() {
        Intent intent = getIntent();
        // APP_QUIT false falls through to tab selection. After exitToLogin, currentTab keeps its
        // previous value and the caller still runs showSelectedTab.
        if (intent.hasExtra("APP_QUIT")) {
            if (intent.getBooleanExtra("APP_QUIT", false)) {
                // 退出登录（退出程序）
                exitToLogin();
                return;
            }
        }
        if (intent.hasExtra("CHOOSE_TAB") &&
                !TextUtils.isEmpty(intent.getStringExtra("CHOOSE_TAB"))) {
            currentTab = intent.getStringExtra("CHOOSE_TAB");
        } else {
            currentTab = "tab_home";
        }
    }

    private void registerPlayerCallbacks() {
        // Registers this activity on the shared BgPlayerHelper for all three callback kinds;
        // unregisterPlayerCallbacks removes the same three.
        BgPlayerHelper.getInstance().addPlayerStateListener((OnPlayerStateListener)this);
        BgPlayerHelper.getInstance().addDownloadListener((OnDownloadListener) this);
        BgPlayerHelper.getInstance().addLectureSwitchListener((OnLectureSwitchListener) this);
    }

    private void unregisterPlayerCallbacks() {
        BgPlayerHelper.getInstance().removePlayerStateListener((OnPlayerStateListener)this);
        BgPlayerHelper.getInstance().removeDownloadListener((OnDownloadListener) this);
        BgPlayerHelper.getInstance().removeLectureSwitchListener((OnLectureSwitchListener) this);
    }

    /**
     * 加载主界面
     */
    private void showHomeTab() {
        // Returns early only when the home fragment is both known and current. Otherwise it hides
        // the current fragment, reuses a fragment found under "tag_first_button" or adds a new
        // SuperHomeFragment into its own container id, commits, and marks tab 1 selected.
        if (currentFragment == homeFragment && currentFragment != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (homeFragment == null) {
            // Looking up the tag first reuses a fragment the system restored after recreation
            // instead of adding a second instance to the same container.
            homeFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("tag_first_button");
        }
        if (homeFragment == null) {
            homeFragment = new SuperHomeFragment();
            transaction.add(homeFragment.getContainerId(), homeFragment, "tag_first_button");
        } else {
            transaction.show(homeFragment);
        }
        transaction.commit();
        currentFragment = homeFragment;
        updateTabSelection(1);
    }

    private void showRecommendTab() {
        // Same steps as showHomeTab for the learning fragment under "tag_third_button", marking
        // tab 2; a BaseStartLearningFragment is created only when none is found.
        if (currentFragment == learningFragment && currentFragment != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (learningFragment == null) {
            learningFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("tag_third_button");
        }
        if (learningFragment == null) {
            learningFragment = new BaseStartLearningFragment();
            transaction.add(learningFragment.getContainerId(), learningFragment, "tag_third_button");
        } else {
            transaction.show(learningFragment);
        }
        transaction.commit();
        currentFragment = learningFragment;
        updateTabSelection(2);
    }

    private void showUserCenterTab() {
        // The event is tracked before the early return, so a click on the "me" tab while it is
        // already shown still records it.
        MTA.trackEvent("account_center");
        // Same steps as showHomeTab for the user-center fragment under "tag_fourth_button",
        // marking tab 3.
        if (currentFragment == userCenterFragment && currentFragment != null) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        if (userCenterFragment == null) {
            userCenterFragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag("tag_fourth_button");
        }
        if (userCenterFragment == null) {
            userCenterFragment = new UserCenterFragment();
            transaction.add(userCenterFragment.getContainerId(), userCenterFragment, "tag_fourth_button");
        } else {
            transaction.show(userCenterFragment);
        }
        transaction.commit();
        currentFragment = userCenterFragment;
        updateTabSelection(3);
    }

    private void updateTabSelection(int currentTab) {
        // The parameter shadows the currentTab field and is numeric: 1 home, 2 recommend, 3 user
        // center. The create tab is never selected, and any other value leaves the selection
        // unchanged.
        switch (currentTab) {
            case 1:
                homeTabView.setSelected(true);
                recommendTabView.setSelected(false);
                meTabView.setSelected(false);
                break;
            case 2:
                homeTabView.setSelected(false);
                recommendTabView.setSelected(true);
                meTabView.setSelected(false);
                break;
            case 3:
                homeTabView.setSelected(false);
                recommendTabView.setSelected(false);
                meTabView.setSelected(true);
                break;
            default:break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_bottom_tab_home:
                showHomeTab();
                break;
            case R.id.tv_bottom_tab_recommend:
                showRecommendTab();
                break;
            case R.id.tv_bottom_tab_me:
                showUserCenterTab();
                setUpRecordRedDot();
                break;
            // The create tab opens a dialog and changes neither currentFragment nor the selected
            // tab.
            case R.id.tv_bottom_tab_create:
                openOneKeyCreateDialog();
                break;
            default:break;
        }
    }

    /**
     * 准备开课
     */
    private void openOneKeyCreateDialog() {
        MTA.trackEvent("one_key_live");
        // Debounce kept as a tag on the create tab view: clicks at 10000, 11000 and 11600 ms open
        // the dialog at 10000, ignore 11000 (1000 ≤ 1500), and open it again at 11600, since an
        // ignored click does not update the tag.
        Object timeTag = createTabView.getTag(R.id.time_tag);
        long lastTime = timeTag != null ? ((Long)timeTag).longValue() : 0;
        long currTime = System.currentTimeMillis();
        if (currTime - lastTime > 1500) {
            createTabView.setTag(R.id.time_tag, currTime);
            final OneKeyCreateLectureDialogFragment fragment = OneKeyCreateLectureDialogFragment.newInstance();
            // Without a cached account the dialog gets no default title.
            if (AppCache.getAccount() != null) {
                fragment.setTitle(AppCache.getAccount().nickname + " 在 " + DateUtil.formatNow("M月d日 HH:mm:ss") + " 的直播课程");
            }
            // When the user confirms a title, a live lecture is created for it, the start is
            // tracked and the dialog is dismissed.
            fragment.setListener(title -> {
                LectureOpener.createLiveForUser(this, title);
                MTA.trackEvent("one_key_live_start");
                fragment.dismiss();
            });
            getSupportFragmentManager().beginTransaction().add(fragment, "OneKeyCreateLectureDialogFragment").commit();
        }
    }

    /**
     * 获取播放自留地配置信息
     */
    private void loadPlaySelf() {
        // Sends an empty parameter map; a result replaces the cached play-self config, and a
        // failure sets it to null so no earlier config is kept.
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance().getPlaySelfConfig(params).subscribe(new ToastDialogObserver<PlaySelfModel>(this, false) {

            @Override
            protected void onFailure(ApiException e) {
                AppCache.setPlaySelf(null);
            }

            @Override
            protected void onResult(PlaySelfModel result) {
                AppCache.setPlaySelf(result);
            }
        });
    }

    /**
     * 获取启动页运营位信息
     */
    private void requestStartOperation() {
        HashMap<String, Object> params = new HashMap<>();
        // Called either straight from handleStartupData or after the agreement dialog is accepted,
        // asking for the "start" position.
        params.put("position", "start");
        ApiService.getInstance().getAppOperation(params).subscribe(new ToastDialogObserver<AppOperationModel>(this, false) {

            @Override
            protected void onFailure(ApiException e) {
            }

            @Override
            protected void onResult(AppOperationModel result) {
            }
        });
    }

    /**
     * 校验是否要请求启动页运营位信息
     */
    private void checkStartupConfig() {
        // 尝试获取缓存的app配置
        checkAppConfig();

        // 尝试获取缓存的版本信息
        checkAppVersion();
    }

    private void checkAppConfig() {
        // A cached config opens its gate at once; otherwise the gate stays closed until onEvent
        // receives 322 or 323.
        AppConfigModel appConfig = AppCache.getAppConfig();
        if (appConfig == null) {
            appConfigLoaded = false;
        } else {
            appConfigLoaded = true;
            tryProceedStartup();
        }
    }

    private void checkAppVersion() {
        // A cached version opens its gate at once; otherwise the gate stays closed until onEvent
        // receives 324 or 325.
        AppVersionModel appVersion = AppCache.getAppVersion();
        if (appVersion == null) {
            appVersionLoaded = false;
        } else {
            appVersionLoaded = true;
            tryProceedStartup();
        }
    }

    private void tryProceedStartup() {
        // Re-reads both values from AppCache instead of taking them from the events, so after a
        // failed request a value may be null, which handleStartupData skips.
        AppConfigModel appConfig = AppCache.getAppConfig();
        AppVersionModel appVersion = AppCache.getAppVersion();
        if (appConfigLoaded && appVersionLoaded) {
            handleStartupData(appConfig, appVersion);
        }
    }

    /**
     * Runs once per activity instance, when the second gate opens, because each gate goes from
     * false to true only once. Splash and version handling each need their model, but the
     * agreement or start-operation step runs even when both are null.
     */
    private void handleStartupData(AppConfigModel appConfig, AppVersionModel appVersion) {
        // 处理广告图
        if (appConfig != null) {
            handleSplash(appConfig.getSplash());
        }

        // 处理版本升级
        if (appVersion != null) {
            handleVersionUpdate(appVersion);
        }

        // When the agreement still has to be shown, the flow goes through checkLoginState.
        // Otherwise the start operation is requested directly.
        if (AgreementManager.shouldShowAgreement()) {
            checkLoginState();
        } else {
            requestStartOperation();
        }
    }

    private void handleSplash(SplashModel splash) {
        long currTime = System.currentTimeMillis();
        // The ad counts only when it has an image url and the current time lies within
        // [start_time, expire_time]; otherwise haveAds is cleared and nothing is downloaded.
        if (splash == null || TextUtils.isEmpty(splash.getImg_url())
                || currTime < splash.getStart_time()
                || currTime > splash.getExpire_time()) {
            PreferenceHelper.putBoolean("haveAds", false);
            return;
        }

        PreferenceHelper.putBoolean("haveAds", true);

        String adsId = String.valueOf(splash.getAds_id());
        String id = PreferenceHelper.getString("adsId", "");
        boolean hasDownload = PreferenceHelper.getBoolean("hasDownloaded", false);//启动页图片下载完成
        // Same ad id: nothing happens while a downloaded image file still exists. If it was marked
        // downloaded but the file is gone, the flag is reset, and an id that was never fully
        // downloaded is fetched again too.
        if (id.equals(adsId)) {
            //本地判断广告id相同，图片已经下载完成，并且图片文件还存在
            if (hasDownload) {
                String adsImgLocalPath = PreferenceHelper.getString("adsImgLocalPath", "");
                if (!TextUtils.isEmpty(adsImgLocalPath) && new File(adsImgLocalPath).exists()) {
                    return;
                }
                //本地图片已不存在
                PreferenceHelper.putBoolean("hasDownloaded", false);
            }
        } else {
            //新的广告图片,更新广告时间
            PreferenceHelper.putBoolean("hasDownloaded", false);
            // A new ad id stores its id, display seconds, target and time range before the
            // download starts.
            PreferenceHelper.putString("adsId", adsId);
            PreferenceHelper.putInt("adsSeconds", splash.getSeconds());
            PreferenceHelper.putString("adsTarget", splash.getAds_target());
            PreferenceHelper.putLong("adsExpireTime", splash.getExpire_time());
            PreferenceHelper.putLong("adsStartTime", splash.getStart_time());
        }
        downloadSplashImage(adsId, splash.getImg_url());
    }

    /**
     * 显示协议弹窗，点击退出则跳转到登录页，否则调用运营位接口
     */
    private void checkLoginState() {
        getHandler().postDelayed(() -> AgreementManager.showAgreementDialog(this, () -> {
            // 点击退出
            exitToLogin();
            return null;
        }, () -> {
            // 没有退出
            requestStartOperation();
            return null;
        }), 100);
    }

    private void handleVersionUpdate(AppVersionModel versionInfo) {
        // Skips when the current version is missing, when there is neither a latest nor a gray
        // version, when the device-model check returns true, or when the current os_type is not
        // "android".
        VersionModel currentVersion = versionInfo.getCurrent_ver();
        VersionModel latestVersion = versionInfo.getLatest_ver();
        VersionModel grayVersion = versionInfo.getGray_ver();
        if (currentVersion == null || (latestVersion == null && grayVersion == null) || DeviceModelChecker.isVivoModel()) {
            return;
        }
        String os_type = currentVersion.getOs_type();
        if (!"android".equals(os_type)) {
            return;
        }
        // The gray version is taken only when the app and that version are both flagged for gray
        // testing; otherwise the latest version is used. Either target needs ver_num above
        // 10000000 and a non-empty current status: ver_num 10000000 stops here, 10000001 goes on.
        if (grayVersion != null && versionInfo.isIs_app_gray() && grayVersion.isIs_gray_test()) {
            if (10000000 >= grayVersion.getVer_num()) {
                return;
            }
            String status = currentVersion.getStatus();
            if (TextUtils.isEmpty(status)) {
                return;
            }
            handleVersionStatus(currentVersion, grayVersion);
        } else if (latestVersion != null) {
            if (10000000 >= latestVersion.getVer_num()) {
                return;
            }
            // A latest version flagged for gray testing is refused when the app itself is not
            // flagged.
            if (latestVersion.isIs_gray_test() && !versionInfo.isIs_app_gray()) {
                // 非gray用户不允许升级灰度包
                return;
            }
            String status = currentVersion.getStatus();
            if (TextUtils.isEmpty(status)) {
                return;
            }
            handleVersionStatus(currentVersion, latestVersion);
        }
    }

    private void handleVersionStatus(VersionModel currentVersion, VersionModel targetVersion) {
        // "tips" is an optional prompt and "upgrade" a forced one; any other status does nothing.
        // Both record the target's version, gray flag and MD5, then show the install dialog if a
        // downloaded APK already matches that MD5, or the download choice otherwise.
        String status = currentVersion.getStatus();
        switch (status) {
            case "tips":
                isForceUpgrade = false;
                upgradeVersion = targetVersion.getVersion();
                isGrayUpgrade = targetVersion.isIs_gray_test();
                upgradeMd5 = targetVersion.getMd5();
                // The optional prompt is throttled from the time stored under
                // key_upgrade_cancel_time: 129600000 ms (36 h) for gray builds, 43200000 ms (12 h)
                // otherwise, plus 1000 ms. If it was cancelled at T, a non-gray prompt returns
                // once now exceeds T + 43201000; with the key unset (0) it shows at once.
                long updatePeriod;
                if (isGrayUpgrade) {
                    updatePeriod = 129600000L;
                } else {
                    updatePeriod = 43200000L;
                }
                if (PreferenceHelper.getLong("key_upgrade_cancel_time", 0L) + 1000 + updatePeriod < System.currentTimeMillis()) {
                    if (isApkValid(targetVersion.getMd5())) {
                        showInstallDialog();
                    } else {
                        showUpdateChoice(targetVersion);
                    }
                }
                break;
            case "upgrade":
                isForceUpgrade = true;
                upgradeVersion = targetVersion.getVersion();
                isGrayUpgrade = targetVersion.isIs_gray_test();
                upgradeMd5 = targetVersion.getMd5();
                if (isApkValid(targetVersion.getMd5())) {
                    showInstallDialog();
                } else {
                    showUpdateChoice(targetVersion);
                }
                break;
        }
    }

    private void downloadSplashImage(String adsId, String adImgUrl) {//下载启动页图片
        // The image goes to the IMAGE directory as "<adsId>.jpg" and is fetched by
        // WeikeIntentService under the given action string; the hasDownloaded and adsImgLocalPath
        // preferences that handleSplash checks are not written here.
        String adImgLocalPath = StorageUtil.getDirPath(DirTypes.IMAGE) + File.separator
                + adsId + ".jpg";
        WeikeIntentService.startImageDownload(this, adImgLocalPath, adImgUrl,
                "com.calvonia.download.ads.image");
    }

    private void reportDeviceId() {
        HashMap<String, Object> params = new HashMap<>();
        // The MAC address, passed through PriceFormatter.trimToEmpty, is sent as device_id; both
        // result callbacks take no action.
        String macAddress = NetworkUtil.getMacAddress(this);
        macAddress = PriceFormatter.trimToEmpty(macAddress);
        params.put("device_id", macAddress);
        ApiService.getInstance().uploadDeviceInfo(params).subscribe(new ToastDialogObserver<Object>(this, false) {
            @Override
            protected void onFailure(ApiException e) {}

            @Override
            protected void onResult(Object result) {}
        });
    }

    private boolean isFileMd5Match(String targetMd5, String filePath) {
        // False when the file is missing, its MD5 is empty, or targetMd5 is null; otherwise the
        // compare ignores case, so an upper-case and a lower-case hex digest of the same file
        // match.
        File file = new File(filePath);
        if (file.exists()) {
            String apkMd5 = StringEncoder.fileMd5(filePath);
            return !TextUtils.isEmpty(apkMd5) && apkMd5.equalsIgnoreCase(targetMd5);
        }
        return false;
    }

    private boolean isApkValid(String targetMd5) {
        return isFileMd5Match(targetMd5, getApkPath());
    }

    private void showInstallDialog() {
        // The confirm button only calls invokeListener; the cancel button calls it and then
        // installApk, which re-checks the file against upgradeMd5.
        UpgradeInstallFragment installFragment = UpgradeInstallFragment.newInstance(upgradeVersion, isGrayUpgrade, isForceUpgrade);
        installFragment.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                if (installFragment != null) {
                    installFragment.invokeListener();
                }
            }

            @Override
            public void onCancel() {
                if (installFragment != null) {
                    installFragment.invokeListener();
                }
                installApk();
            }
        });
        installFragment.showDialog(getSupportFragmentManager());
    }

    private void showUpdateChoice(VersionModel targetVersion) {
        // Confirm checks canDownload(false) and, only on Wi-Fi, downloads with no progress dialog
        // and no auto-install. Cancel checks canDownload() before invokeListener, so a refused
        // check leaves the dialog up, then shows progress and downloads with auto-install.
        UpgradeChooseFragment chooseFragment = UpgradeChooseFragment.newInstance(targetVersion, isForceUpgrade);
        chooseFragment.setListener(new DialogListener() {
            @Override
            public void onConfirm() {
                chooseFragment.invokeListener();
                if (!canDownload(false)) {
                    return;
                }
                if (NetworkUtil.isWifi(MainActivity.this)) {
                    downloadApk(targetVersion.getApp_url(), false);
                }
            }

            @Override
            public void onCancel() {
                if (!canDownload()) {
                    return;
                }
                chooseFragment.invokeListener();
                startUpdateDownload(targetVersion.getApp_url(), targetVersion.getMd5());
            }
        });
        chooseFragment.showDialog(getSupportFragmentManager());
    }

    private void startUpdateDownload(String url, String md5) {
        // The progress dialog is set up before the download starts, so the first progress callback
        // already finds upgradeProgressFragment.
        showUpgradeProgress(url);
        downloadApk(url, true);
    }

    private void downloadApk(String apkUrl, boolean autoInstall) {
        // Writes to getApkPath, forces a fresh download even if the file exists and retries once.
        // Progress, pause and error go to the progress dialog when one is set; completion calls
        // invokeListener on it and, with autoInstall, installApk.
        FileDownloader.getImpl().create(apkUrl)
                .setPath(getApkPath())
                .setAutoRetryTimes(1)
                .setForceReDownload(true)
                .setListener(new FileDownloadListener() {
                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        if (upgradeProgressFragment != null) {
                            upgradeProgressFragment.updateProgress(soFarBytes, totalBytes);
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        if (upgradeProgressFragment != null) {
                            upgradeProgressFragment.invokeListener();
                        }
                        if (autoInstall) {
                            installApk();
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        if (upgradeProgressFragment != null) {
                            upgradeProgressFragment.showPaused();
                        }
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        if (upgradeProgressFragment != null) {
                            // A Throwable that maps to no ApiException shows an unknown error
                            // code.
                            ApiException exception = ApiExceptionMapper.toDownloadException(e);
                            upgradeProgressFragment.showError(exception == null ? "错误代码：未知" : "错误代码：" + exception.getCode());
                        }
                    }

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

                    @Override
                    protected void warn(BaseDownloadTask task) {}
                }).start();
    }

    private String getApkPath() {
        // One fixed path, so each download overwrites the last APK, and isApkValid and installApk
        // read the same file.
        return StorageUtil.getDirPath(DirTypes.DOWNLOAD) + File.separator + "calvonia.apk";
    }

    private void showUpgradeProgress(String apkUrl) {
        // One dialog is kept and reused: it is built only when the field is null, and an existing
        // one that is already added gets invokeListener before being shown again. Retry checks the
        // network and restarts with auto-install; hide and cancel drop the field, so the next call
        // builds a new dialog.
        if (upgradeProgressFragment == null) {
            upgradeProgressFragment = UpgradeProgressFragment.newInstance(isForceUpgrade);
            upgradeProgressFragment.setListener(new ProgressActionListener() {
                @Override
                public void onRetry() {
                    if (!NetworkUtil.isNetworkAvailable(MainActivity.this)) {
                        ToastUtil.showWarning(MainActivity.this, getString(R.string.network_is_not_available));
                        return;
                    }
                    if (upgradeProgressFragment != null) {
                        upgradeProgressFragment.showPreparing();
                    }
                    downloadApk(apkUrl, true);
                }

                @Override
                public void onHide() {
                    if (upgradeProgressFragment != null) {
                        upgradeProgressFragment.invokeListener();
                        upgradeProgressFragment = null;
                    }
                    ToastUtil.showNormal(MainActivity.this, getString(R.string.down_background));
                }

                @Override
                public void onCancel() {
                    if (upgradeProgressFragment != null) {
                        upgradeProgressFragment.invokeListener();
                        upgradeProgressFragment = null;
                    }
                }
            });
        } else if (upgradeProgressFragment.isAdded()) {
            upgradeProgressFragment.invokeListener();
        }
        upgradeProgressFragment.showDialog(getSupportFragmentManager());
    }

    private void installApk() {
        // Does nothing unless the APK exists and its MD5 matches upgradeMd5.
        final File file = new File(getApkPath());
        if (!file.exists() || !isApkValid(upgradeMd5)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(AppCache.getAppContext(), "com.calvonia.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
        // A forced upgrade waits for a result under request code 1638, so onActivityResult shows
        // the install dialog again whenever the installer returns.
        if (isForceUpgrade) {
            startActivityForResult(intent, 1638);
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1638) {
            showInstallDialog();
        }
    }

    @Override
    public void onEvent(TaggedValueSlot event) {
        super.onEvent(event);
        // 309 refreshes the notification and the global media control; 2305 forwards a key code;
        // 322–325 are the config and version request outcomes named in the logs, each opening its
        // gate once and ignoring repeats.
        switch (event.getIndex()) {
            case 309:
                updateMediaNotification();
                GlobalMediaControlView view = getGlobalMediaControl();
                if (view != null) {
                    view.refreshView();
                }
                break;
            case 2305:
                GlobalMediaControlView control = getGlobalMediaControl();
                if (control != null) {
                    // The event value must be an Integer, since it is unboxed; key code 1 means a
                    // root click and any other value a play click.
                    int keyCode = (Integer) event.getValue();
                    if (keyCode == 1) {
                        control.onRootClick();
                    } else {
                        control.onPlayClick();
                    }
                }
                break;
            case 323:
                LogUtil.debug("alex", "REQUEST_APP_CONFIG_FAILED");
                if (appConfigLoaded) {
                    return;
                }
                appConfigLoaded = true;
                tryProceedStartup();
                break;
            case 322:
                LogUtil.debug("alex", "REQUEST_APP_CONFIG_SUCCESS");
                if (appConfigLoaded) {
                    return;
                }
                appConfigLoaded = true;
                tryProceedStartup();
                break;
            case 325:
                LogUtil.debug("alex", "REQUEST_APP_VERSION_FAILED");
                if (appVersionLoaded) {
                    return;
                }
                appVersionLoaded = true;
                tryProceedStartup();
                break;
            case 324:
                LogUtil.debug("alex", "REQUEST_APP_VERSION_SUCCESS");
                if (appVersionLoaded) {
                    return;
                }
                appVersionLoaded = true;
                tryProceedStartup();
                break;
        }
    }

    /**
     * 更新通知栏
     */
    private void updateMediaNotification() {
        // Shows the media notification while hasPlayingAudio() is true and cancels it otherwise;
        // called from onCreate and on event 309.
        if (hasPlayingAudio()) {
            MediaNotificationHelper.instance.showMediaNotification(getApplicationContext());
        } else {
            MediaNotificationHelper.instance.cancelNotification(getApplicationContext());
        }
    }

    @Override
    public void onPrepare(boolean isLast) {
        // Every player-state callback here except onWaiting returns early when canShowBgPlayer()
        // is false; onStart saves the duration, onPause and onStop the offset, and onCompletion a
        // -1 progress.
        if (!canShowBgPlayer()) {
            return;
        }
    }

    @Override
    public void onStart(boolean isLast, long maxDuration) {
        if (!canShowBgPlayer()) {
            return;
        }
        AudioUtil.saveDuration(maxDuration);
    }

    @Override
    public void onPause(boolean isLast, long playOffset) {
        if (!canShowBgPlayer()) {
            return;
        }
        AudioUtil.saveLastTime(playOffset);
    }

    @Override
    public void onStop(boolean isLast, long playOffset) {
        if (!canShowBgPlayer()) {
            return;
        }
        AudioUtil.saveLastTime(playOffset);
    }

    @Override
    public void onCompletion(boolean isLast) {
        if (!canShowBgPlayer()) {
            return;
        }
        AudioUtil.saveProgressFromPlayer(-1L, true);
    }

    @Override
    public void onProgress(boolean isLast, long playOffset, long maxDuration) {
        if (!canShowBgPlayer()) {
            return;
        }
    }

    @Override
    public void onError(boolean isLast, ApiException exception) {
        if (!canShowBgPlayer()) {
            return;
        }
        // Code -38 gets no toast; code 1015 also resets the saved progress to -1.
        if (exception.getCode() != -38) {
            ToastUtil.showError(this, exception.getMsg());
        }
        if (1015 == exception.getCode()) {
            AudioUtil.saveProgressFromPlayer(-1L, true);
        }
    }

    @Override
    public void onContinue(boolean isLast, BgPlayerModel model, int messageId) {
        // Only when this is the most recently added listener is the model played here, with
        // auto-play turned off first.
        if (isLast) {
            BgPlayerHelper.getInstance().setAutoNextLecture(false);
            BgPlayerHelper.getInstance().playModel(model, messageId);
        }
    }

    @Override
    public void onWaiting(boolean isLast, BgPlayerModel model, int messageId) {
        // Unlike the other state callbacks, this clears the saved last time to -1 without checking
        // canShowBgPlayer.
        AudioUtil.saveLastTime(-1L);
    }

    /**
     * These callbacks belong to the listener interfaces and take no action here.
     */
    @Override
    public void onFuckChangeSpeedUpdateUI(boolean isLast, float speed, int messageId) {
    }

    @Override
    public void onNextAudio(boolean isLast, BgPlayerModel model, int messageId, int audioIndex) {
    }

    @Override
    public void onNextLecture(boolean isLast, BgPlayerModel model, int lectureIndex) {
    }

    @Override
    public void onPlayAssignLecture(boolean isLast, BgPlayerModel model, int playerMode) {
    }

    @Override
    public void onMsgCompletion(boolean isLast, int messageId) {
    }

    @Override
    public void pending(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes) {
        BgPlayerHelper.getInstance().getCurrentMessageId();
        // task.getTag() must hold an Integer, since it is cast to int; a null tag fails on
        // unboxing.
        int targetId = (int) task.getTag();
        if (!checkBgPlayerState(targetId)) {
            return;
        }
    }

    @Override
    public void paused(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes) {
        BgPlayerHelper.getInstance().getCurrentMessageId();
        int targetId = (int) task.getTag();
        if (!checkBgPlayerState(targetId)) {
            return;
        }
    }

    @Override
    public void progress(boolean isLast, BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    public void error(boolean isLast, BaseDownloadTask task, Throwable e) {
        int errId = BgPlayerHelper.getInstance().getCurrentMessageId();
        int targetId = (int) task.getTag();
        if (!checkBgPlayerState(targetId)) {
            return;
        }
        // A download error is toasted only when the value from task.getTag() equals the media currently
        // playing, and only if the error maps to an exception.
        if (errId == targetId) {
            ApiException exception = ApiExceptionMapper.toDownloadException(e);
            if (exception != null) {
                ToastUtil.showError(this, exception.getMsg());
            }
        }
    }

    @Override
    public void warn(boolean isLast, BaseDownloadTask task) {
    }

    @Override
    public void completed(boolean isLast, BaseDownloadTask task) {
    }

    @Override
    public void fakePause(boolean isLast, int messageId) {
        // Only the checkBgPlayerState check runs for a fake pause.
        if (!checkBgPlayerState(messageId)) {
            return;
        }
    }

    @Override
    public String getFromName() {
        // Reports the shown fragment's name, falling back to BaseActivity's value before any tab
        // is shown.
        if (currentFragment != null) {
            return  currentFragment.getFragmentName();
        }
        return super.getFromName();
    }
}
