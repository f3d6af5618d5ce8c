/*
 * Base activity that subclasses extend to share lifecycle logging, event-bus handling, Rx
 * subscription cleanup, toolbar and tip-popup setup, a floating media control, runtime permission
 * prompts and screenshot detection. onCreate registers with EventBus and onDestroy undoes it,
 * clearing disposables, pending handler messages and the media control. Each onResume registers
 * content observers on the internal and external image tables, and onPause removes them. A change
 * there reads the newest image and, if it is recent and its path looks like a screenshot, opens
 * the share screen 800 ms later. The media control is attached on first window focus and is shown
 * or hidden from the background player's lecture list and from scroll events of the view a
 * subclass supplies.
 */
package com.calvonia.base.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AndroidRuntimeException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bumptech.glide.request.RequestOptions;
import com.calvonia.R;
import com.calvonia.AppCache;
import com.calvonia.account.model.LoginModel;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.base.model.BaseAccountModel;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.classroom.model.IMMessage;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.permission.PermissionDialogFragment;
import com.calvonia.player.BgPlayerHelper;
import com.calvonia.player.model.BgPlayerAudio;
import com.calvonia.player.model.BgPlayerModel;
import com.calvonia.share.activity.ShareCapturePicActivity;
import com.calvonia.widget.view.GlobalMediaControlView;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.stat.StatAccount;
import com.tencent.stat.StatService;
import com.util.StatusBarUtil;
import com.util.display.ReflectUtil;
import com.util.display.ScreenUtil;
import com.util.log.LogUtil;
import com.util.toast.ToastUtil;
import com.widget.popupwindow.TipPopupWindow;
import com.widget.toolbar.ToolbarConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {

    /**
     * Holds subscriptions that subclasses add; clearRequest and onDestroy call clear(), which
     * disposes the contents but leaves the container able to accept new subscriptions.
     */
    protected CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * True only between onResume and onPause; the tip-popup methods check it so a popup is never
     * attached while the activity is not in front.
     */
    public boolean isResume;
    /**
     * Created on first use by getRequestOptions and then reused for the life of the activity.
     */
    private RequestOptions requestOptions;

    private InputMethodManager inputMethodManager;
    /**
     * Set lazily by getAudioTag to this activity's toString() value and fixed after the first
     * read.
     */
    private String audioTag;
    /**
     * Null until the first call to addMediaControl; every show, hide and refresh path null-checks
     * it, so calls made before window focus are no-ops.
     */
    private GlobalMediaControlView mediaControl;

    /**
     * One observer per image table, created on the first onResume and reused across later resume
     * and pause cycles.
     */
    private ScreenshotObserver internalObserver;
    private ScreenshotObserver externalObserver;

    /**
     * Columns read by checkLatestScreenshot: the file path and the time the image was taken.
     */
    private static final String[] mediaProjection = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_TAKEN
    };

    /**
     * Substrings that isScreenshotPath looks for in the lower-cased file path; one match anywhere
     * in the path is enough.
     */
    private static final String[] screenshotKeywords = {
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "截屏",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap"
    };

    /**
     * Path of the newest recent image found by checkLatestScreenshot; the AndroidRuntimeException
     * fallback launches the share screen with this value.
     */
    private String lastScreenshotPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.uiLog("activity: " + this.getClass().getSimpleName() + " onCreate()");
        // Registration needs at least one @Subscribe method, which onEvent supplies; it is paired
        // with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    public CompositeDisposable getCompositeSubscription() {
        return compositeDisposable;
    }

    /**
     * Drops pending requests without finishing the activity; any exception thrown during disposal
     * is printed and not passed on.
     */
    public void clearRequest() {
        if (compositeDisposable != null) {
            try {
                compositeDisposable.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.uiLog("activity: " + this.getClass().getSimpleName() + " onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set after super.onResume so tip popups become allowed only once the activity is in
        // front.
        isResume = true;
        LogUtil.uiLog("activity: " + this.getClass().getSimpleName() + " onResume()");

        StatService.onResume(this);
        // Screenshot observers are live only while resumed, so images saved while another screen
        // is in front do not open the share page from this activity.
        registerScreenshotObserver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
        // Closes any open tip popup, because showTipMessage will not show a new one until the next
        // onResume.
        TipPopupWindow.dismissCurrent();
        LogUtil.uiLog("activity: " + this.getClass().getSimpleName() + " onPause()");
        StatService.onPause(this);
        // Paired with registerScreenshotObserver in onResume.
        unregisterScreenshotObserver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.uiLog("activity: " + this.getClass().getSimpleName() + " onStop()");

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.uiLog("activity: " + this.getClass().getSimpleName() + " onDestroy()");
        try {
            // Disposes remaining subscriptions so their callbacks cannot reach the destroyed
            // activity; failures are printed only.
            compositeDisposable.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            // Passing null removes every pending message and runnable, including the delayed
            // share-screen launches, before the field is cleared; getHandler creates a new handler
            // if one is asked for later.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Given the application context so any reference swapped in by fixHuaweiLeak outlives this
        // activity.
        fixHuaweiLeak(getApplicationContext());
        TipPopupWindow.dismissCurrent();
        if (mediaControl != null) {
            // Lets the media control release its own listeners and resources.
            mediaControl.onDetach();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TaggedValueSlot event) {
        // Dispatches on the event index. 309 re-evaluates visibility and then refreshes the
        // control and resets its progress. 1537, 1538 and 1539 show an INFO, WARNING or ERROR tip
        // with the value's text. 312 starts playback and requires the value to be an Integer. Any
        // other index is ignored.
        switch (event.getIndex()) {
            case 309:
                isShowMedia();
                if (mediaControl != null && needShowMediaControl()) {
                    mediaControl.refreshView();
                    mediaControl.resetProgress();
                }
                break;
            case 1537:
                showTipMessage(TipPopupWindow.Tip.INFO, event.getValue().toString());
                break;
            case 1538:
                showTipMessage(TipPopupWindow.Tip.WARNING, event.getValue().toString());
                break;
            case 1539:
                showTipMessage(TipPopupWindow.Tip.ERROR, event.getValue().toString());
                break;
            case 312:
                if (mediaControl != null && needShowMediaControl()) {
                    mediaControl.startPlayback((Integer) event.getValue());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Calls noteStateNotSaved on the support fragment manager through ReflectUtil before
            // the back press is handled; any exception is only logged, so back handling still goes
            // ahead.
            invokeNoteStateNotSaved();
        } catch (Exception e) {
            LogUtil.wtf("onBackPressed", "invokeFragmentManagerNoteStateNotSaved has error");
        }
        // 隐藏软键盘
        hideKeyboard();
        // 判断当前 activity 是否为 MainActivity 是的话，不销毁
        if (this instanceof MainActivity) {
            // 启动到后台
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                // NEW_TASK is needed because the home screen belongs to another task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } catch (Exception e) {
                // If the home intent cannot be started, the activity falls back to normal back
                // handling.
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Set by setToolBar and null until then; setTitle and the first two showTipMessage overloads
     * depend on it.
     */
    private Toolbar toolbar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // android.R.id.home is the toolbar's up button once it is the support action bar; it
            // is routed through navigateBack so subclasses can override both entry points at once.
            case android.R.id.home: // 返回事件
                navigateBack();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns silently if the id is not in the layout. Otherwise config.resolve() runs before any
     * config field is read, and the title is chosen in this order: resource id, then non-empty
     * text, then an empty string. For example, titleResId 0 with titleText "Help" shows "Help".
     */
    public void setToolBar(int toolBarId, ToolbarConfig config) {
        toolbar = findViewById(toolBarId);
        if (toolbar == null) {
            return;
        }
        config.resolve();
        if (config.titleResId != 0) {
            toolbar.setTitle(config.titleResId);
        } else if(!TextUtils.isEmpty(config.titleText)) {
            toolbar.setTitle(config.titleText);
        } else {
            toolbar.setTitle("");
        }

        // Makes this toolbar the support action bar, so menu and home clicks reach
        // onOptionsItemSelected.
        setSupportActionBar(toolbar);

        if (config.hasNavigation) {
            toolbar.setNavigationIcon(config.navigationIconRes);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateBack();
                }
            });
        }

        // 顶部空间（仅适用 4.4 以上版本是适用沉浸式状态栏）
        if (config.fitStatusBar && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            if (layoutParams != null) {
                int statusbarHeight = ScreenUtil.getStatusBarHeight();
                layoutParams.height += statusbarHeight;
                toolbar.setPadding(0, statusbarHeight, 0, 0);
                toolbar.setLayoutParams(layoutParams);
            }
        }

        // On API 21 and above, a non-zero result from setStatusBarLightMode selects the light
        // toolbar colour and zero selects the compatibility colour.
        if (config.translucent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (StatusBarUtil.setStatusBarLightMode(this) != 0) {
                StatusBarUtil.setStatusBarColorRes(this, R.color.bg_toolbar_light);
            } else {
                StatusBarUtil.setStatusBarColorRes(this, R.color.bg_toolbar_compatibility);
            }
        }
    }

    /**
     * 返回上一页，默认是调用 back 键，子类可重载修改。
     */
    protected void navigateBack() {
        onBackPressed();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    /**
     * Anchored to the toolbar, so it does nothing if setToolBar never found one or the activity is
     * not resumed.
     */
    public void showTipMessage(TipPopupWindow.Tip tipStatus, String tip) {
        if (toolbar != null && isResume) {
            TipPopupWindow.show(this, tipStatus, toolbar, tip);
        }
    }

    public void showTipMessage(TipPopupWindow.Tip tipStatus, String tip, int duration) {
        if (toolbar != null && isResume) {
            TipPopupWindow.showWithDuration(this, tipStatus, toolbar, tip, duration);
        }
    }

    /**
     * Anchors the popup to the given view instead of the toolbar, so it works on screens with no
     * toolbar; the view must be non-null and the activity resumed.
     */
    public void showTipMessage(TipPopupWindow.Tip tipStatus, String tip, View dismissView) {
        if (dismissView != null && isResume) {
            TipPopupWindow.show(this, tipStatus, dismissView, tip);
        }
    }

    /**
     * Hook that subclasses override to return false to keep the floating media control off; it is
     * checked before the control is created, shown, refreshed or started.
     */
    public boolean needShowMediaControl() {
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every focus gain, but addMediaControl returns early once the control exists,
            // so at most one control is added per activity.
            addMediaControl(getBgWeightBottom());
        }
    }

    public GlobalMediaControlView getGlobalMediaControl() {
        return mediaControl;
    }

    /**
     * Bottom margin is the given offset plus 5 dp. With a density of 3, dp5 is 15 px, so bottom
     * 150 gives a 165 px margin. The cast relies on the FrameLayout params set in addMediaControl.
     */
    public void updateControlPosition(int bottom) {
        if (mediaControl != null && !isDestroyed()) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mediaControl.getLayoutParams();
            int dp5 = ScreenUtil.dp2px(5.0F);
            layoutParams.setMargins(dp5, dp5, dp5, bottom + dp5);
            mediaControl.setLayoutParams(layoutParams);
        }
    }

    /**
     * Adds the control once to the window's content frame, pinned to the bottom with 5 dp margins
     * plus the subclass offset. It then hooks scrolling and decides visibility 400 ms later,
     * because isShowMedia runs only after that delay.
     */
    public void addMediaControl(int bottom) {
        if (mediaControl != null || !needShowMediaControl()) {
            return;
        }
        mediaControl = new GlobalMediaControlView(this);
        FrameLayout root = getWindow().getDecorView().getRootView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mediaControl.setLayoutParams(layoutParams);
        int dp5 = ScreenUtil.dp2px(5.0F);
        // Gravity is set after setLayoutParams, but it is the same params object, so the change
        // still reaches addView.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.setMargins(dp5, dp5, dp5, bottom + dp5);
        root.addView(mediaControl);
        mediaControl.refresh();
        setScrollControl();
        mediaControl.postDelayed(this::isShowMedia, getMediaControlDelay());
    }

    /*
     * View 的滚动距离大于 20 px 时隐藏，反向滚动超过 20 px 时再判断是否显示
     */
    public void setScrollControl() {
        // With no scroll view from the subclass, the control's visibility changes only through
        // events and the delayed check.
        final View scrollView = getWillScrollView();
        if (scrollView == null) {
            return;
        }
        if (scrollView instanceof RecyclerView) {
            ((RecyclerView) scrollView).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // dy is the distance scrolled in this callback, so a single slow scroll of 20
                    // px or less per frame neither hides nor shows the control.
                    if (dy > 20) {
                        hideMediaControl();
                    } else if (dy < -20) {
                        isShowMedia();
                    }
                }
            });
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // setOnScrollChangeListener holds only one listener, so this replaces any listener
                // the subclass set on the same view.
                scrollView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                    int diff = scrollY - oldScrollY;
                    if (diff > 20) {
                        hideMediaControl();
                    } else if (diff < -20) {
                        isShowMedia();
                    }
                });
            } else {
                scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                    // Starts at -1, so the first callback compares against -1. A first scrollY of
                    // 30 gives diff 31 and hides the control.
                    int lastScrollY = -1;

                    @Override
                    public void onScrollChanged() {
                        // The tree observer fires for scrolls anywhere in the window, so the diff
                        // is taken from this view's own position each time.
                        int scrollY = scrollView.getScrollY();
                        int diff = scrollY - lastScrollY;
                        if (diff > 20) {
                            hideMediaControl();
                        } else if (diff < -20) {
                            isShowMedia();
                        }
                        lastScrollY = scrollView.getScrollY();
                    }
                });
            }
        }
    }

    /**
     * Acts rather than answers: it shows the control when hasPlayingAudio is true and hides it
     * otherwise, and does nothing once destroyed or when the subclass opts out.
     */
    public void isShowMedia() {
        if (isDestroyed() || !needShowMediaControl()) {
            return;
        }
        if (hasPlayingAudio()) {
            showMediaControl();
        } else {
            hideMediaControl();
        }
    }

    public void showMediaControl() {
        if (mediaControl != null && needShowMediaControl()) {
            mediaControl.onPlayerVisible();
        }
    }

    public void hideMediaControl() {
        if (mediaControl != null) {
            mediaControl.hideView();
        }
    }

    /**
     * Counts as playing whenever the player helper's lecture list is non-null and non-empty,
     * whatever the actual playback state.
     */
    protected boolean hasPlayingAudio() {
        List<BgPlayerModel> lectureList = BgPlayerHelper.getInstance().getLectureList();
        return lectureList != null && lectureList.size() > 0;
    }

    public boolean isDestroyedCompatible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return isDestroyedInternal();
        } else {
            return isDestroyed() || super.isFinishing();
        }
    }

    /**
     * Kept separate and annotated for API 17, where Activity.isDestroyed first exists.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isDestroyedInternal() {
        return super.isDestroyed();
    }

    public BaseFragment switchContent(BaseFragment fragment) {
        return switchFragment(fragment, false);
    }

    /**
     * Replaces whatever is in the fragment's own container id. A failed commit, such as one made
     * after state is saved, is swallowed, and the fragment is returned whether or not the commit
     * happened.
     */
    protected BaseFragment switchFragment(BaseFragment fragment, boolean addBackStack) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // The fragment's getContainerId() value is used as the container view id.
        trans.replace(fragment.getContainerId(), fragment);
        if (addBackStack) {
            trans.addToBackStack(null);
        }
        try {
            trans.commit();
        } catch (Exception e) {
        }
        return fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key never reaches super.onKeyDown; whether it is consumed depends only on
            // onMenuKeyPressed, which returns false by default.
            return onMenuKeyPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    protected boolean onMenuKeyPressed() {
        return false;
    }

    private void invokeNoteStateNotSaved() {
        // A reflection call by method name; callers wrap it because it can throw if the method is
        // absent.
        ReflectUtil.invokeMethod(getSupportFragmentManager(), "noteStateNotSaved", null);
    }

    /**
     * 判断当前的sdk是否大于等于指定的版本号
     *
     * @param versionCode 要比较的版本 VERSION_CODES 中指定的版本级别
     * @return true 当前版本 >= 指定版本，false 当前版本 < 指定版本
     */
    protected boolean isSdkAtLeast(int versionCode) {
        return Build.VERSION.SDK_INT >= versionCode;
    }

    protected <T extends View> T findView(int viewId) {
        return findViewById(viewId);
    }

    /**
     * 用户动态申请权限
     *
     * @param requestCode 请求码
     * @param permissions 需要申请的权限列表 Manifest.permission中指定权限名
     * @return true为或已有权限或小于API23的版本（但小于API23版本的记得在AndroidManifest.xml注册权限）, false为其他情况，如需要申请权限
     */
    public boolean userRequestPermissions(int requestCode, String[] permissions) {
        return userRequestPermissions(requestCode, permissions, true);
    }

    /**
     * Returns true below API 23 or when every permission is granted. If none was reported denied,
     * the storage write probe may still add storage permissions. With needDialog false it returns
     * false without prompting. Otherwise it shows a dialog and returns false right away; the
     * outcome arrives later through onRequestPermissionsResult or the settings screen. For
     * example, WRITE granted and READ denied asks for READ only.
     */
    public boolean userRequestPermissions(int requestCode, String[] permissions, boolean needDialog) {
        //先判断系统版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        ArrayList<String> needPermissions = new ArrayList<>();
        for (int i = 0, len = permissions.length; i < len; i++) {
            if (checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_DENIED) {
                needPermissions.add(permissions[i]);
            }
        }
        if (needPermissions.isEmpty()) {
            // The probe runs only when nothing was reported denied, so it cannot add a permission
            // that is already in the list.
            checkSpecialPermissions(permissions, needPermissions);
        }
        if (needPermissions.isEmpty()) {
            return true;
        }
        if (!needDialog) {
            return false;
        }
        String[] permissionStrings = new String[needPermissions.size()];
        for (int i = 0, size = needPermissions.size(); i < size; i++) {
            permissionStrings[i] = needPermissions.get(i);
        }
        PermissionDialogFragment permissionDialog = PermissionDialogFragment.newInstance(permissionStrings);
        // Confirming opens this app's settings page, while declining falls back to the system
        // request dialog with the same permissions and request code.
        permissionDialog.setListener(confirmed -> {
            if (confirmed) {
                //跳转到设置页面,由用户自己选择操作
                openAppSettings();
            } else {
                requestPermissions(permissionStrings, requestCode);
            }
            permissionDialog.invokeListener();
        });
        permissionDialog.showDialog(getSupportFragmentManager());
        return false;
    }

    /**
     * 针对特定的权限做进一步校验
     */
    private void checkSpecialPermissions(String[] permissions, ArrayList<String> needPermissions) {
        // For each storage permission in the request, writes one byte to a temporary file at the
        // root of external storage and deletes it. Any exception adds that permission to the list,
        // so a request with both storage permissions may add both. If storage is not mounted,
        // nothing is probed or added.
        for (String permission : permissions) {
            // 检测手机存储权限是否真的被拒绝
            switch (permission) {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    // 尝试写入临时文件，写入失败则视为未获得存储权限
                    try {
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "calvonia.tmp");
                            // Mode "rwd" writes file content through to storage synchronously, so
                            // a write refusal surfaces here and not later.
                            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rwd");
                            try {
                                randomAccessFile.write("1".getBytes());
                            } finally {
                                // Closes the file and deletes it in finally, so the probe file is
                                // removed even when the write fails.
                                randomAccessFile.close();
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                    } catch (Exception e) {
                        needPermissions.add(permission);
                        LogUtil.wtf("checkSpecialPermissions", e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 用户动态申请权限
     *
     * @param requestCode 请求码
     * @param permissions 需要申请的权限列表 Manifest.permission中指定权限名
     * @return true为或已有权限或小于API23的版本（但小于API23版本的记得在AndroidManifest.xml注册权限）, false为其他情况，如需要申请权限
     */
    public boolean userRequestPermissions(int requestCode, String[] permissions, boolean needDialog,
            String desc) {
        //先判断系统版本
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        ArrayList<String> needPermissions = new ArrayList<>();
        for (int i = 0, len = permissions.length; i < len; i++) {
            if (checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_DENIED) {
                needPermissions.add(permissions[i]);
            }
        }
        if (needPermissions.isEmpty()) {
            return true;
        }
        if (!needDialog) {
            return false;
        }
        String[] permissionStrings = new String[needPermissions.size()];
        for (int i = 0, size = needPermissions.size(); i < size; i++) {
            permissionStrings[i] = needPermissions.get(i);
        }
        PermissionDialogFragment permissionDialog = PermissionDialogFragment
                .newInstanceWithTip(permissionStrings, desc);
        permissionDialog.setListener(confirmed -> {
            if (confirmed) {
                //跳转到设置页面,由用户自己选择操作
                openAppSettings();
            } else {
                requestPermissions(permissionStrings, requestCode);
            }
            permissionDialog.invokeListener();
        });
        permissionDialog.showDialog(getSupportFragmentManager());
        return false;
    }

    //用户授权
    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        //除去被授权的权限
        ArrayList<String> deniedPermissions = new ArrayList<>();
        boolean needJumpSetting = false;
        for (int i = 0, len = grantResults.length; i < len; i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    grantResults[i] == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permissions[i]);
                // After a denial, a false rationale result means the system will not show its own
                // prompt again, so only the settings screen can grant the permission.
                if (!shouldShowRequestPermissionRationale(permissions[i])) {
                    needJumpSetting = true;
                }
            }
        }
        if (deniedPermissions.isEmpty()) {
            return;
        }
        // If any denied permission can no longer be requested, a dialog pointing to settings is
        // shown; otherwise a failure toast is shown.
        if (needJumpSetting) {
            String[] permissionStrings = new String[deniedPermissions.size()];
            deniedPermissions.toArray(permissionStrings);

            Bundle bundle = new Bundle();
            // Arguments tell the dialog it is in settings-redirect mode and which permissions the
            // user must grant there.
            bundle.putBoolean("jump2setting", true);
            bundle.putStringArray("giveAuthorizationBySelf", permissionStrings);
            PermissionDialogFragment permissionDialog = PermissionDialogFragment
                    .newInstance(permissionStrings);
            permissionDialog.setArguments(bundle);
            permissionDialog.setListener(length -> {
                if (length) {
                    //跳转到设置页面,由用户自己选择操作
                    openAppSettings();
                }
                permissionDialog.invokeListener();
            });
            permissionDialog.showDialog(getSupportFragmentManager());
        } else {
            ToastUtil.showError(this, "授权失败");
        }
    }

    private void openAppSettings() {
        // The package: URI selects this app's details page in system settings.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        startActivity(intent);
    }

    public boolean canDownload() {
        return canDownload(true);
    }

    public boolean canDownload(boolean isShowDialog) {
        // Shares request code 257 with canRecord; onRequestPermissionsResult does not tell the two
        // apart.
        return userRequestPermissions(257,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE},
                isShowDialog);
    }

    /**
     * Adds RECORD_AUDIO to the storage pair and uses the description overload, so no storage write
     * probe runs here.
     */
    public boolean canRecord(boolean isShowDialog) {
        return userRequestPermissions(257,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO},
                isShowDialog, "需要先开启录音相关的权限才能使用录音功能");
    }

    /**
     * Posts to the main looper whatever thread creates it, and holds the activity only weakly.
     */
    private static class ActivityHandler extends Handler {

        private final WeakReference<Activity> activityRef;

        public WeakReference<Activity> getActivityRef() {
            return activityRef;
        }

        public ActivityHandler(Activity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }
    }

    /**
     * Hook for subclasses; messages sent through the handler field arrive here on the main thread.
     * The default does nothing.
     */
    protected void handleMessage(Message msg) {

    }

    /**
     * Forwards a message only while the weak reference still holds the activity.
     */
    private BaseActivity.ActivityHandler handler = new BaseActivity.ActivityHandler(this) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivityRef() == null || getActivityRef().get() == null) {
                return;
            }
            BaseActivity.this.handleMessage(msg);
        }

    };

    public final Handler getHandler() {
        // Recreates the handler after onDestroy has cleared it. The new instance is a plain
        // ActivityHandler, which does not pass messages on to handleMessage(Message).
        if (handler == null) {
            handler = new BaseActivity.ActivityHandler(this);
        }
        return handler;
    }

    /**
     * 修复华为 GestureBoostManager 持有 Context 导致的 LeakCanary 报错
     *
     * @param targetContext the original context to be replaced.
     */
    private void fixHuaweiLeak(Context targetContext) {
        // Runs only when Build.MANUFACTURER equals the checked string. It uses reflection to point
        // the static GestureBoostManager instance's mContext at the context passed in, so the
        // manager stops referring to this activity. Any reflection failure, such as the class
        // being absent, is logged at info level.
        if (!"HUAWEI".equals(Build.MANUFACTURER)) {
            return;
        }
        try {
            Class<?> gestureBoostManager = Class.forName("android.gestureboost.GestureBoostManager");
            Field sGestureBoostManager = gestureBoostManager.getDeclaredField("sGestureBoostManager");
            sGestureBoostManager.setAccessible(true);
            Field mContext = gestureBoostManager.getDeclaredField("mContext");
            mContext.setAccessible(true);
            // get(null) reads the static instance; if it was never created there is nothing to
            // swap.
            Object manager = sGestureBoostManager.get(null);
            if (manager != null) {
                mContext.set(manager, targetContext);
            }
        } catch (Exception e) {
            LogUtil.info("fixLeakCanary696", e.getMessage());
        }
    }

    protected RequestOptions getRequestOptions() {
        if (requestOptions == null) {
            requestOptions = new RequestOptions();
        }
        return requestOptions;
    }

    /**
     * Caches the input method manager on first use. It acts only when the given EditText is the
     * current input target: it hides the keyboard, clears focus and moves focus to the parent so
     * the field does not take it straight back. The parent is assumed to be a View.
     */
    protected void hideSoftInput(EditText editText) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
        }
        if (inputMethodManager == null || editText == null) {
            return;
        }
        if (inputMethodManager.isActive() && inputMethodManager.isActive(editText)) {
            inputMethodManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
            editText.clearFocus();
            requestFocusCompat((View) editText.getParent());
        }
    }

    /**
     * 隐藏软键盘
     */
    protected void hideKeyboard() {
        // Uses whatever view has focus; if nothing is focused, the keyboard is left alone.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            view.clearFocus();
        }
    }

    private void requestFocusCompat(View editText) {
        // The parent must be focusable in touch mode as well, or requestFocus fails on a touch
        // screen and focus could return to the EditText.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public String getAudioTag() {
        if (TextUtils.isEmpty(audioTag)) {
            audioTag = toString();
        }
        return audioTag;
    }

    /**
     * Hook giving the pixel offset above the bottom edge for the media control, added to the 5 dp
     * margin; the default 0 sits it 5 dp from the bottom.
     */
    public int getBgWeightBottom() {
        return 0;
    }

    /**
     * Hook returning the view whose scrolling hides and shows the media control; null disables
     * that.
     */
    public View getWillScrollView() {
        return null;
    }

    private long getMediaControlDelay() {
        // Delay in milliseconds before the first visibility check after the control is added.
        return 400;
    }

    /**
     * Paired with allowScreenOff; the window flag stays set until cleared or the window goes away.
     */
    protected void keepScreenOn() {
        if (getWindow() == null) {
            return;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void allowScreenOff() {
        if (getWindow() == null) {
            return;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Counts of 10000 and above pass popular / 10000f to the vague format, so 12345 passes 1.2345;
     * smaller counts pass the exact int. When the text contains 人, the part before its first
     * occurrence gets the second text colour and the rest, from it onward, the third. Without that
     * character the text is left uncoloured.
     */
    protected Spannable buildPopularSpannable(int popular) {
        String popularStr;
        if (popular >= 10000) {
            popularStr = getString(R.string.weike_detail_vague_popular, popular / 10000f);
        } else {
            popularStr = getString(R.string.weike_detail_definite_popular, popular);
        }
        Spannable spannable = new SpannableStringBuilder(popularStr);
        if (popularStr.contains("人")) {
            int index = popularStr.indexOf("人");
            spannable.setSpan(new ForegroundColorSpan(
                            getResources().getColor(R.color.weike_text_second)),
                    0, index,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(
                            getResources().getColor(R.color.weike_text_third)),
                    index, popularStr.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    /**
     * Same text choice as buildPopularSpannable, but the whole string gets the third text colour.
     */
    protected Spannable buildPopularText(int popular) {
        String popularStr;
        if (popular >= 10000) {
            popularStr = getString(R.string.weike_detail_vague_popular, popular / 10000f);
        } else {
            popularStr = getString(R.string.weike_detail_definite_popular, popular);
        }
        Spannable spannable = new SpannableStringBuilder(popularStr);
        spannable.setSpan(new ForegroundColorSpan(
                        getResources().getColor(R.color.weike_text_third)),
                0, popularStr.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }

    /**
     * Never returns null: null or empty input gives an empty list. Only non-null messages of type
     * "voice" are kept, each mapped to id, content text and meta length cast to int, or 0 when
     * there is no meta.
     */
    protected List<BgPlayerAudio> toBgPlayerAudios(ArrayList<IMMessage> imMessages) {
        List<BgPlayerAudio> audios = new ArrayList<>();
        if (imMessages == null || imMessages.size() == 0) {
            return audios;
        }
        for (int i = 0; i < imMessages.size(); i++) {
            IMMessage mImMessage = imMessages.get(i);
            if (mImMessage == null || !"voice".equals(mImMessage.getType())){
                continue;
            }
            audios.add(
                    new BgPlayerAudio(
                            mImMessage.getId(),
                            mImMessage.getContent().toString(),
                            mImMessage.getMeta() == null ? 0 : (int) mImMessage.getMeta().getLength()
                    ));
        }
        return audios;
    }

    protected BgPlayerModel getBgPlayerModel() {
        return BgPlayerHelper.getInstance().getCurrentModel();
    }

    /**
     * Returns true when an audio item is current, or when the model has a non-empty image mode.
     * Otherwise, with a live audio, it returns true only for messageId -1000. With neither, it
     * returns true unless the helper reports a video lecture.
     */
    protected boolean checkBgPlayerState(int messageId) {
        BgPlayerAudio audio = BgPlayerHelper.getInstance().getCurrentAudio();
        if (audio == null) {
            if (getBgPlayerModel() == null
                    || TextUtils.isEmpty(getBgPlayerModel().getImageMode())) {
                if (BgPlayerHelper.getInstance().getLiveAudio() != null) {
                    return messageId == -1000;
                } else {
                    return !BgPlayerHelper.getInstance().isVideoLecture();
                }
            } else {
                return true;
            }
        }
        return true;
    }

    protected boolean canShowBgPlayer() {
        // Feeds the player's current message id into checkBgPlayerState.
        return checkBgPlayerState(BgPlayerHelper.getInstance().getCurrentMessageId());
    }

    protected String getAboutOfficialText() {
        return getString(R.string.about_official);
    }

    protected void saveLoginInfo(LoginModel loginModel) {
        // Nothing is stored unless the account is present and both tokens are non-empty; otherwise
        // an error toast is shown and the method returns.
        BaseAccountModel account = loginModel.account;
        String idToken = loginModel.id_token;
        String loginToken = loginModel.login_token;
        if (account == null || TextUtils.isEmpty(idToken) || TextUtils.isEmpty(loginToken)) {
            ToastUtil.showError(this, getString(R.string.login_data_is_empty));
            return;
        }
        AppCache.setAccount(account);
        AppCache.setToken(idToken);
        AppCache.setPushToken(loginToken);
        //区分用户登录数据
        CrashReport.setUserId(this, String.valueOf(account.getId()));
        StatAccount stAccount = new StatAccount(String.valueOf(account.getId()), 7);
        StatService.reportAccount(this, stAccount);
        // canDownload() may show the permission dialog; the download database is initialised only
        // when storage access is already granted.
        if (canDownload()) {
            DownloadManager.getInstance().initDatabase(false);
        }
    }


    private void registerScreenshotObserver() {
        if (internalObserver == null) {
            // Observers are built with the handler field so onChange runs on the main looper.
            internalObserver = new ScreenshotObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        }
        if (externalObserver == null) {
            externalObserver = new ScreenshotObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        }
        // Registration is repeated on every onResume and undone in onPause; false means changes to
        // child URIs of each table are not reported.
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                false,
                internalObserver
        );
        getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                false,
                externalObserver
        );
    }

    private void unregisterScreenshotObserver() {
        if (internalObserver != null) {
            getContentResolver().unregisterContentObserver(internalObserver);
        }
        if (externalObserver != null) {
            getContentResolver().unregisterContentObserver(externalObserver);
        }
    }

    /**
     * Each observer remembers which image table it watches, so the query in checkLatestScreenshot
     * reads the table that changed.
     */
    private class ScreenshotObserver extends ContentObserver {
        private Uri uri;

        public ScreenshotObserver(Uri uri, Handler handler) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // canDownload(false) never shows a dialog, but it still runs the storage write probe;
            // without storage access no query is made.
            if (canDownload(false)) {
                checkLatestScreenshot(uri);
            }
        }
    }

    private void checkLatestScreenshot(Uri uri) {
        Cursor cursor = null;
        try {
            // Appending "limit 1" to the sort order asks for only the newest row by date added.
            cursor = getContentResolver().query(
                    uri,
                    mediaProjection,
                    null,
                    null,
                    MediaStore.Images.ImageColumns.DATE_ADDED + " desc limit 1"
            );
            if (cursor == null) {
                return;
            }
            if (!cursor.moveToFirst()) {
                return;
            }
            // DATE_TAKEN is in milliseconds since the epoch, matching System.currentTimeMillis.
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));

            // Only images taken within the last 8 seconds count. An image taken 5000 ms ago goes
            // on, while one taken 9000 ms ago is ignored.
            if (System.currentTimeMillis() - dateAdded > 8000) {
                return;
            }

            lastScreenshotPath = cursor.getString(
                    cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            sharePendingScreenshot(lastScreenshotPath);
        } catch (AndroidRuntimeException e) {
            // On an AndroidRuntimeException, the share screen is still launched 800 ms later with
            // the last stored path, without the keyword check.
            handler.postDelayed(() -> {
                startActivity(
                        ShareCapturePicActivity.newIntent(
                                this,
                                lastScreenshotPath,
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        )
                );
            }, 800);
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void sharePendingScreenshot(String screenshotPath) {
        // Non-screenshot images, such as camera photos, stop here.
        if (!isScreenshotPath(screenshotPath)) {
            return;
        }
        // Launches the share screen 800 ms later through the handler; onDestroy cancels a launch
        // that has not run yet. NEW_TASK and SINGLE_TOP keep repeated changes from stacking
        // several share screens.
        handler.postDelayed(() -> {
            startActivity(
                    ShareCapturePicActivity.newIntent(
                            this,
                            screenshotPath,
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
            );
        }, 800);
    }

    private boolean isScreenshotPath(String screenshotPath) {
        // Lower-cases with the default locale and matches plain substrings. For example,
        // ".../Pictures/Screenshots/Screenshot_1.png" contains "screenshot" and matches.
        String lowerPath = screenshotPath.toLowerCase();
        for (String keyword : screenshotKeywords) {
            if (lowerPath.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public String getFromName() {
        // Runtime simple class name of the concrete subclass, as also used in the lifecycle log
        // lines.
        return this.getClass().getSimpleName();
    }

}
