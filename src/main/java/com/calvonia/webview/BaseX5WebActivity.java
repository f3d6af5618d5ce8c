/*
 * Shows a web page in an X5 WebView and lets that page drive native UI and services. The url
 * extra, plus an optional map of query parameters, becomes the first address, and id_token and
 * login_token cookies for the auth domain are written before it loads. Page JavaScript reaches the
 * activity through two named interfaces and through the WeikeJSBridgeCallBack methods. Those
 * methods change the toolbar, title bar, pull-to-refresh, right-hand button, windows, sharing and
 * payment, and they answer by evaluating handlers on window.WeikeJSBridge. While a navigation
 * started from the page is loading, bridge requests are queued and replayed at progress 100, after
 * the bar state has been reset to its defaults. EventBus MessageEvents, delivered on the main
 * thread, carry share, result and payment actions.
 */
package com.calvonia.webview;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.calvonia.AppCache;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.network.download.UserAgent;
import com.calvonia.pay.WechatPayManager;
import com.calvonia.pay.model.WechatPayInfo;
import com.calvonia.settings.activity.GeneralUserActivity;
import com.calvonia.share.ShareManager;
import com.calvonia.share.activity.ShareCardActivity;
import com.calvonia.share.model.ShareOptions;
import com.calvonia.utils.TrackerHelper;
import com.calvonia.webview.bridge.JsEventBridge;
import com.calvonia.webview.bridge.UrlRouter;
import com.calvonia.webview.bridge.WeikeJSBridgeCallBack;
import com.calvonia.webview.bridge.WeikeJSBridgeClass;
import com.calvonia.webview.event.MessageEvent;
import com.calvonia.webview.model.OutputModel;
import com.calvonia.webview.model.PayResultModel;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.util.StatusBarUtil;
import com.util.display.ScreenUtil;
import com.util.log.LogUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.PageLayout;
import com.widget.toolbar.ToolbarConfig;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements WeikeJSBridgeCallBack so the bridge object built in initWebView calls straight into
 * this activity. Subclasses can replace the chrome and WebView clients through the two protected
 * setup methods, and can take event types this class does not switch on.
 */
public class BaseX5WebActivity extends BaseActivity implements WeikeJSBridgeCallBack {
    public static final String TAG = BaseX5WebActivity.class.getName();
    /**
     * Intent keys. EXTRA_URL must be present, or the activity finishes at once. EXTRA_MAP, when
     * present, must hold a serializable HashMap<String, Object> whose entries become query
     * parameters.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_MAP = "map";

    /**
     * Set when an update-success event arrives. Whichever back path the user leaves by, it turns
     * into RESULT_OK for the caller.
     */
    private boolean updateSucceeded = false;


    /**
     * The url extra as received, before any map parameters are appended.
     */
    public String mUrl;
    /**
     * Built by buildUrlFromIntent and read by loadInitialUrl. If the url is built again, this
     * builder is cleared and reused rather than reallocated.
     */
    private StringBuilder urlBuilder;


    /**
     * The order matters here. The url is read first so that a missing one can end the screen. The
     * web view and its refresh container exist before the loading layout attaches to that
     * container. The cookies are written before the first load so that the initial request carries
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_x5_web);
        buildUrlFromIntent();
        // Without a url the screen has already been closed; there is no page to set up.
        if (isFinishing()) return;
        initToolbar();
        initStatusBar();
        initMoreButton();
        initWebView();
        initLoadingLayout();
        syncCookies();
        loadInitialUrl();
    }

    /**
     * Tracking source name, derived from the raw url extra through TrackerHelper. When that yields
     * an empty or null name, the superclass's name is used instead.
     */
    @Override
    public String getFromName() {
        String from = TrackerHelper.pageFromUrl(this, getIntent().getStringExtra(EXTRA_URL));
        if (TextUtils.isEmpty(from)) {
            return super.getFromName();
        } else {
            return from;
        }
    }

    /**
     * Produces the first address: mUrl followed by the map's entries as key=value pairs. Each
     * value goes through String.valueOf and Uri.encode; keys are appended as given. Example: url
     * "/list?x=1" with map {q: "a b"} gives "/list?x=1&q=a%20b", and without the existing "?" the
     * result would be "/list?q=a%20b". Entry order follows the HashMap's iteration, and a null
     * value becomes the text "null".
     */
    private void buildUrlFromIntent() {
        Intent intent = getIntent();
        if (!intent.hasExtra(EXTRA_URL)) {
            ToastUtil.showWarning(this, getString(R.string.lack_of_url));
            finish();
            return;
        }
        if (urlBuilder == null) {
            urlBuilder = new StringBuilder();
        } else {
            urlBuilder.delete(0, urlBuilder.length());
        }
        mUrl = intent.getStringExtra(EXTRA_URL);
        urlBuilder.append(mUrl);

        if (intent.hasExtra(EXTRA_MAP)) {
            HashMap<String, Object> map = (HashMap<String, Object>) intent.getSerializableExtra(EXTRA_MAP);
            // An empty or null map adds nothing to the url, not even a lone "?".
            if (map != null && map.size() > 0) {
                urlBuilder.append(mUrl.contains("?") ? "&" : "?");
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    Object value = map.get(key);
                    urlBuilder.append(key).append("=").append(Uri.encode(String.valueOf(value))).append("&");
                }
                // Every pair is written with a trailing "&". This strips the last one, so n
                // entries end up with n-1 separators between them.
                urlBuilder.delete(urlBuilder.length() - 1, urlBuilder.length());
            }
        }
    }

    /**
     * Sets a toolbar with a back navigation icon and no divider. applyToolbarStyle later replaces
     * that icon and its listener.
     */
    private void initToolbar() {
        ToolbarConfig configs = new ToolbarConfig();
        configs.needNavigate = true;
        configs.showDivider = false;
        setToolBar(R.id.toolbar, configs);
    }

    /**
     * The menuSearch image doubles as a show-url button. It is visible only while
     * GeneralUserActivity.CAN_SHOW_URL is true.
     */
    private void initMoreButton() {
        ImageView moreView = findViewById(R.id.menuSearch);
        moreView.setVisibility(GeneralUserActivity.CAN_SHOW_URL ? View.VISIBLE : View.GONE);
        moreView.setOnClickListener(v -> showCopyUrlSnackbar());
    }

    /**
     * Shows the page's original url in a snackbar that stays until it is dismissed. The Copy
     * action reads getOriginalUrl again when tapped, so it copies whatever page is loaded at that
     * moment. It does nothing if no clipboard service is returned.
     */
    private void showCopyUrlSnackbar() {
        Snackbar.make(findView(R.id.webContainer),x5web.getOriginalUrl(), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.copy, v -> {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        clipboard.setText(x5web.getOriginalUrl());
                    }
                }).show();
    }

    private void initStatusBar() {
        StatusBarUtil.setStatusBarColorRes(this, R.color.bg_toolbar_compatibility);
    }

    /**
     * Pending file-chooser callback from the page. It is set in onShowFileChooser, then answered
     * and cleared in onActivityResult, so each request gets one reply.
     */
    private ValueCallback<Uri[]> filePathCallback;


    /**
     * Loads the address built from the intent. pageLoading stays false for this first load, so
     * bridge calls made during it run at once instead of being queued.
     */
    private void loadInitialUrl() {
        String url = urlBuilder.toString();
        x5web.loadUrl(url);
        switch (url) {
            case "": {
                break;
            }
        }
    }

    /**
     * Wires the pull-to-refresh container, the JS bridge and the WebView. The bridge's callback is
     * set before createWebView exposes the bridge to pages. The WebView sits inside the refresh
     * layout so the swipe gesture wraps it, and initLoadingLayout later uses that same layout as
     * its host.
     */
    private void initWebView() {
        refreshLayout = findViewById(R.id.webContainer);
        refreshLayout.setColorSchemeResources(R.color.srl_color1, R.color.srl_color2, R.color.srl_color3);
        jsBridge = new WeikeJSBridgeClass(false);
        jsBridge.setWeikeJSBridgeCallBack(this);
        x5web = createWebView();
        refreshLayout.addView(x5web);
    }

    /**
     * Bridge object exposed to pages as WeikeJSBridge. releaseWebView detaches its callback.
     */
    private WeikeJSBridgeClass jsBridge;

    /**
     * Public handle to the page view. releaseWebView sets it to null during onDestroy.
     */
    public WebView x5web;

    @Override
    public View getWillScrollView() {
        return x5web;
    }

    /**
     * Builds the WebView used by this screen. It gets scrollbars drawn over the content, the two
     * JavaScript interfaces, mixed content in compatibility mode on API 21 and above, and remote
     * debugging turned off. Settings, the chrome client and the view client are then applied in
     * that order.
     */
    private WebView createWebView() {
        WebView webView = new WebView(this);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        // Pages see the JsEventBridge as window.WKApp and the bridge object as
        // window.WeikeJSBridge.
        webView.addJavascriptInterface(new JsEventBridge(this), "WKApp");
        webView.addJavascriptInterface(jsBridge, "WeikeJSBridge");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The X5 settings take the platform WebSettings constant here. Compatibility mode lets
            // an https page load some http subresources.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        WebView.setWebContentsDebuggingEnabled(false);
        WebSettings webSettings = webView.getSettings();
        configureWebSettings(webSettings);
        setupChromeClient(webView);
        setupWebViewClient(webView);
        return webView;
    }

    /**
     * Chrome client that sends file inputs to the media pickers, mirrors the page title into the
     * activity, and injects tokens into localStorage on auth-host pages. At full progress it also
     * resets the bars and flushes the queued bridge tasks.
     */
    protected void setupChromeClient(WebView webView) {
        webView.setWebChromeClient(new AlertWebChromeClient(this) {


            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                LogUtil.debug(TAG, "onShowFileChooser");
                // The request is taken only when canDownload() returns true. Returning false
                // declines it.
                if (canDownload()) {
                    BaseX5WebActivity.this.filePathCallback = filePathCallback;
                    String accept = fileChooserParams.getAcceptTypes()[0];
                    if (accept.equals("video/*")) {
                        openVideoPicker();
                    } else {
                        openImagePicker();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                LogUtil.debug(TAG, "onReceivedTitle = " + title);
                BaseX5WebActivity.this.setTitle(title);
                // Runs once per page load, because onPageLoadComplete clears tokenInjected. Only
                // pages whose host is the auth domain or one of its subdomains get the two tokens,
                // stored in localStorage under _token and login_token.
                if (!tokenInjected && isAuthHostUrl(view.getUrl())) {
                    view.evaluateJavascript("localStorage.setItem('_token', '" + AppCache.getToken() + "');" +
                            "localStorage.setItem('login_token', '" + AppCache.getPushToken() + "')", null);
                    tokenInjected = true;
                }
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                LogUtil.debug(TAG, "onProgressChanged：progress = " + progress);
                // Progress 100 is treated as the end of the load; onPageFinished only hides the
                // banner. The defaults are reset first. Then the tasks queued during loading run
                // through runOnUiThread, so their bar changes land on top of those defaults.
                // Finally the queue empties, the loading flag drops and the loading cover gives
                // way to content.
                if (progress == 100) {
                    onPageLoadComplete();
                    for (Runnable runnable : pendingUiTasks) {
                        runOnUiThread(runnable);
                    }
                    pendingUiTasks.clear();
                    pageLoading = false;
                    if (loadingPageLayout != null) {
                        loadingPageLayout.showContent();
                    }
                }
            }
        });
    }

    /**
     * Link clicks go to UrlRouter first. When the router takes the url, the WebView does not
     * navigate. Otherwise pageLoading is raised, so bridge calls made during the new load are
     * queued until progress reaches 100.
     */
    protected void setupWebViewClient(WebView webView) {
        webView.setWebViewClient(new BaseWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.debug(TAG, "shouldOverrideUrlLoading：url = " + url);
                if (UrlRouter.INSTANCE.openUrl(BaseX5WebActivity.this, url)) {
                    return true;
                }
                pageLoading = true;
                view.loadUrl(url);
                return false;
            }

            // Injects the banner-hiding script on each finished page, then hands on to
            // BaseWebViewClient.
            @Override
            public void onPageFinished(WebView view, String url) {
                hideDownloadBanner();
                super.onPageFinished(view, url);
            }
        });
    }

    /**
     * Defines a page function that hides and removes elements of class tvp_app_download_onpause,
     * then calls it with a second load. Exceptions thrown by loadUrl are printed and not rethrown.
     */
    private void hideDownloadBanner() {
        try {
            x5web.loadUrl("javascript:function hideBottom() { document.getElementsByClassName('tvp_app_download_onpause')[0].style.display='none',document.getElementsByClassName('tvp_app_download_onpause').parentNode.removeChild(document.getElementsByClassName('tvp_app_download_onpause'))}");
            x5web.loadUrl("javascript:hideBottom();");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the screen to its default state before a new page's queued bridge requests apply.
     * Tokens may be injected again, and the title bar shows. The loading cover is anchored below
     * the title bar. Pull-to-refresh is turned off and loses its listener. The right-hand button
     * views are hidden and unbound.
     */
    private void onPageLoadComplete() {
        tokenInjected = false;
        toggleTitleBar(true, false);
        setLoadingBelowTitleBar(false);
        refreshLayout.setEnabled(false);
        refreshLayout.setRefreshing(false);
        refreshLayout.setOnRefreshListener(null);
        if (rightIconView != null) {
            rightIconView.setVisibility(View.GONE);
            rightIconView.setOnClickListener(null);
        }
        if (rightTextView != null) {
            rightTextView.setVisibility(View.GONE);
            rightTextView.setOnClickListener(null);
        }
        // Default toolbar: a "#ffffff" background with tag "#000000". parseColorMode maps that tag
        // to mode 2, so the menu items take the weike_text_main color.
        applyNavigationStyle("#000000", "#ffffff", false);
    }

    /**
     * JavaScript and DOM storage are needed by the bridge and by the localStorage token injection.
     * The app cache is capped at 8 MiB (8 * 1024 * 1024 bytes) and stored in the app's cache
     * directory. Wide viewport plus overview mode fit the page to the screen width. Pinch zoom
     * stays on, with the on-screen zoom buttons hidden.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebSettings(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        overwriteUserAgent(webSettings);
    }


    /**
     * Builds the launch intent without starting it. The two-argument form passes a null map, so no
     * EXTRA_MAP is added.
     */
    public static Intent newIntent(Context context, String url) {
        return newIntent(context, url, null);
    }

    public static Intent newIntent(Context context, String url, HashMap<String, Object> map) {
        Intent intent = new Intent(context, BaseX5WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Records where the user came from under the tracker key. That is the caller's tracking
        // name when it is a BaseActivity, otherwise its simple class name.
        if (context instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) context).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        }
        if (map != null) {
            intent.putExtra(EXTRA_MAP, map);
        }
        return intent;
    }

    /**
     * Puts the same extras as newIntent and starts the activity at once.
     */
    public static void start(Context context, String url) {
        start(context, url, null);
    }


    public static void start(Context context, String url, HashMap<String, Object> map) {
        Intent intent = new Intent(context, BaseX5WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        if (context instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) context).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        }
        if (map != null) {
            intent.putExtra(EXTRA_MAP, map);
        }
        context.startActivity(intent);
    }

    /**
     * Starts the activity for a result the caller receives under requestCode. The result can be
     * is_finish from a delete, an id from an add, or a plain RESULT_OK after an update.
     */
    public static void startForResult(Activity context, String url, int requestCode) {
        startForResult(context, url, requestCode, null);
    }


    public static void startForResult(Activity context, String url, int requestCode, HashMap<String, Object> map) {
        Intent intent = new Intent(context, BaseX5WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        if (context instanceof BaseActivity) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseActivity) context).getFromName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        }
        if (map != null) {
            intent.putExtra(EXTRA_MAP, map);
        }
        context.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Fragment context, String url, int requestCode) {
        startForResult(context, url, requestCode, null);
    }

    /**
     * Fragment form. The intent is built on the host activity, and the tracker name comes from
     * getFragmentName when the fragment is a BaseFragment. The result is delivered to the
     * fragment's onActivityResult.
     */
    public static void startForResult(Fragment context, String url, int requestCode, HashMap<String, Object> map) {
        Intent intent = new Intent(context.getActivity(), BaseX5WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        if (context instanceof BaseFragment) {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", ((BaseFragment) context).getFragmentName());
        } else {
            intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getClass().getSimpleName());
        }
        if (map != null) {
            intent.putExtra(EXTRA_MAP, map);
        }
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * 是否自动注入登录token
     */
    private boolean tokenInjected = false;


    /**
     * Written in the view client callback and at full progress, and read by the bridge methods to
     * decide whether to queue. It is true only between a navigation the page started and progress
     * 100.
     */
    private volatile boolean pageLoading = false;

    /**
     * 网页加载进度布局
     */
    private PageLayout loadingPageLayout;

    /**
     * The cover is PageLayout's error state holding the loading layout. It starts shown over
     * refreshLayout, and showContent at full progress removes it.
     */
    private void initLoadingLayout() {
        loadingPageLayout = new PageLayout.Builder(this)
                .setHost(refreshLayout)
                .setErrorLayout(R.layout.weike_layout_loading, null)
                .setInitialState(PageLayout.STATE_ERROR)
                .build();
    }

    /**
     * Writes the id_token and login_token cookies for the auth domain. API 21 and later persist
     * them with flush. Older systems use CookieSyncManager, created before CookieManager is used
     * and synced at the end.
     */
    private void syncCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            syncCookiesLollipop();
        } else {
            syncCookiesLegacy();
        }
    }

    private void syncCookiesLollipop() {
        String domain = getCookieDomain();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        LogUtil.debug(TAG, "cookie before, domain = " + domain);
        cookieManager.setCookie(domain, buildIdTokenCookie());
        cookieManager.setCookie(domain, buildLoginTokenCookie());
        LogUtil.debug(TAG, "cookie after, domain = " + domain);
        // flush writes the cookies to persistent storage now instead of at some later point.
        cookieManager.flush();
    }

    private void syncCookiesLegacy() {
        String domain = getCookieDomain();
        // The sync manager has to exist before the getInstance().sync() call at the end of this
        // method.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        LogUtil.debug(TAG, "cookie before, domain = " + domain);
        cookieManager.setCookie(domain, buildIdTokenCookie());
        cookieManager.setCookie(domain, buildLoginTokenCookie());
        LogUtil.debug(TAG, "cookie after, domain = " + domain);
        CookieSyncManager.getInstance().sync();
    }

    private String getCookieDomain() {
        String host = AppCache.getAuthHost();
        if (!TextUtils.isEmpty(host)) {
            if (host.contains("http://")) {
                host = host.replace("http://", "");
            } else if (host.contains("https://")) {
                host = host.replace("https://", "");
            }
            if (host.contains("/")) {
                host = host.substring(0, host.indexOf('/'));
            }
            if (host.indexOf('.') != host.lastIndexOf('.')) {
                host = host.substring(host.indexOf("."));
            }
        }
        LogUtil.debug(TAG, "getCookieDomain = " + host);
        return host;
    }

    /**
     * Matches a page url against the cookie domain, with its leading dot removed and case ignored.
     * With domain ".a.b", the hosts "a.b" and "m.a.b" match. "xa.b" does not, because a dot must
     * come before the suffix. A url without a host, or an empty domain, never matches.
     */
    private boolean isAuthHostUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String domain = getCookieDomain();
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(domain)) {
            return false;
        }
        host = host.toLowerCase();
        String bare = (domain.startsWith(".") ? domain.substring(1) : domain).toLowerCase();
        return !bare.isEmpty() && (host.equals(bare) || host.endsWith("." + bare));
    }

    /**
     * Both cookies live for 31536000 seconds (365 days) and cover every path on the domain. Each
     * call reads the domain again, so the cookies follow the current auth host.
     */
    private String buildIdTokenCookie() {
        return "id_token=" + AppCache.getToken() + ";Max-Age=31536000;Domain=" + getCookieDomain() + ";Path=/";
    }

    private String buildLoginTokenCookie() {
        return "login_token=" + AppCache.getPushToken() + ";Max-Age=31536000;Domain=" + getCookieDomain() + ";Path=/";
    }

    /**
     * Keeps the WebView's default user agent and appends UserAgent.USER_AGENT after a space, so
     * servers see the browser string followed by the app's own token.
     */
    public void overwriteUserAgent(WebSettings webSettings) {
        StringBuilder ua = new StringBuilder();
        ua.append(webSettings.getUserAgentString());
        ua.append(" ").append(UserAgent.USER_AGENT);
        webSettings.setUserAgentString(ua.toString());
    }

    /**
     * Both pickers use this code, so onActivityResult cannot tell image results from video
     * results; both feed the same file callback.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1001;

    /**
     * Request code whose OK result reloads the page and passes OK on to this screen's caller.
     */
    private static final int RC_PASSWORD = 2;

    /**
     * Opens the Matisse picker for JPEG, PNG or BMP files under REQUEST_CODE_PICK_IMAGE. The
     * chosen path comes back through onActivityResult and parseMatisseResult.
     */
    private void openImagePicker() {
        Matisse.from(BaseX5WebActivity.this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP), false)
                .a(false)
                .b(1)
                .a(new com.zhihu.matisse.filter.c(50, 50, 8 * 1024 * 1024))
                .a(new com.zhihu.matisse.filter.d(50, 50, 8 * 1024 * 1024))
                .a(new com.zhihu.matisse.filter.a(50, 50, 8 * 1024 * 1024))
                .d(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .c(1)
                .a(R.style.Matisse_CalvoNia)
                .a(0.85f)
                .a(new com.zhihu.matisse.a.a.a())
                .e(REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * Same picker setup as openImagePicker, limited to MP4, MPEG and AVI files, with the same
     * request code.
     */
    private void openVideoPicker() {
        Matisse.from(BaseX5WebActivity.this)
                .choose(MimeType.of(MimeType.MP4, MimeType.MPEG, MimeType.AVI), false)
                .a(false)
                .b(1)
                .a(new com.zhihu.matisse.filter.c(50, 50, 8 * 1024 * 1024))
                .a(new com.zhihu.matisse.filter.d(50, 50, 8 * 1024 * 1024))
                .a(new com.zhihu.matisse.filter.a(50, 50, 8 * 1024 * 1024))
                .d(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .c(1)
                .a(R.style.Matisse_CalvoNia)
                .a(0.85f)
                .a(new com.zhihu.matisse.a.a.a())
                .e(REQUEST_CODE_PICK_IMAGE);
    }

    /**
     * Two separate checks rather than else-if, because picker results and password results each
     * come with their own request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PICK_IMAGE) {
            Uri pickedImagePath = null;
            if (resultCode == Activity.RESULT_OK) {
                pickedImagePath = parseMatisseResult(data);
            }
            if (filePathCallback != null) {
                // Answers the page once: one file uri on success, or null on cancel or any parse
                // failure so the file input is released. The callback is then dropped, so a late
                // duplicate result finds nothing to answer.
                Uri[] filePathCallbacks = (pickedImagePath != null) ? new Uri[]{pickedImagePath} : null;
                filePathCallback.onReceiveValue(filePathCallbacks);
                filePathCallback = null;
            }
        }
        // After a successful password step the page reloads, and this screen reports RESULT_OK to
        // its own caller.
        if (requestCode == RC_PASSWORD && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            x5web.reload();
        }
    }

    private Uri parseMatisseResult(Intent data) {
        if (data != null) {
            List<String> selected = Matisse.obtainPathResult(data);
            if (selected != null && selected.size() > 0) {
                String selectedPath = selected.get(0);
                if (TextUtils.isEmpty(selectedPath)) {
                    ToastUtil.showWarning(this, getString(R.string.compress_image_error_empty_path));
                } else {
                    return Uri.parse("file://" + selectedPath);
                }
            } else {
                ToastUtil.showWarning(this, getString(R.string.image_from_local_is_empty), Toast.LENGTH_LONG);
            }
        } else {
            ToastUtil.showWarning(this, getString(R.string.data_is_empty), Toast.LENGTH_LONG);
        }
        return null;
    }

    /**
     * Leaves the activity whatever the web history holds. The toolbar back icon and page go-back
     * events use this path. RESULT_OK is set first when an update was reported, because the result
     * has to exist before the activity finishes.
     */
    @Override
    protected void navigateBack() {
        hideKeyboard();
        if (updateSucceeded) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }


    /**
     * The back key walks the page history first. The screen closes only when no history is left,
     * passing RESULT_OK on if an update was reported.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard();
        if (x5web != null && x5web.canGoBack()) {
            x5web.goBack();
            // If the page just returned to has a url containing the hard-coded client address, one
            // more step back is taken; when history has run out at that point, the screen closes
            // instead.
            if (x5web.getUrl().contains("https://qiyukf.com/client")) {
                if (x5web != null && x5web.canGoBack()) {
                    x5web.goBack();
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            if (updateSucceeded) {
                setResult(RESULT_OK);
            }
            super.onBackPressed();
        }
    }

    private void onStylePlaceholder(@NonNull String style, @NonNull String color) {
    }


    /**
     * The WebView is torn down before super.onDestroy, while the activity's views still exist.
     */
    @Override
    public void onDestroy() {
        releaseWebView();
        hideKeyboard();
        super.onDestroy();
    }

    /**
     * Detaches the WebView from the refresh layout, stops refreshing and drops queued tasks. It
     * also clears both clients and the bridge callback so no callback reaches a finished activity,
     * blanks and destroys the view, and nulls the field. An AbstractMethodError from any of these
     * calls is printed and swallowed.
     */
    private void releaseWebView() {
        if (x5web != null) {
            try {
                refreshLayout.removeView(x5web);
                refreshLayout.setOnRefreshListener(null);
                refreshLayout.setRefreshing(false);
                pendingUiTasks.clear();
                // From this point pendingUiTasks is null, so nothing may queue into it after
                // destroy.
                pendingUiTasks = null;

                x5web.setWebChromeClient(null);
                x5web.setWebViewClient(null);
                x5web.stopLoading();
                x5web.clearHistory();
                x5web.clearFormData();
                jsBridge.setWeikeJSBridgeCallBack(null);
                x5web.addJavascriptInterface(null, null);
                x5web.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                x5web.freeMemory();
                x5web.destroy();
                x5web = null;
            } catch (AbstractMethodError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives MessageEvents on the main thread. Each known type code maps to one handler, which
     * casts the payload to Bundle, String or PayResultModel; a payload of another type throws
     * ClassCastException. Any other code goes to onUnhandledEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MessageEvent event) {
        switch (event.getType()) {
            case 257:
                handleShareLink((Bundle) event.getPayload());
                break;
            case 258:
                handleShareMusic((Bundle) event.getPayload());
                break;
            case 259:
                shareImage((String) event.getPayload());
                break;
            case 265:
                handleGoBack((String) event.getPayload());
                break;
            case 272:
                handleShareCardPage((Bundle) event.getPayload());
                break;
            case 273:
                handleDeleteSuccess((String) event.getPayload());
                break;
            case 274:
                handleAddSuccess((Bundle) event.getPayload());
                break;
            case 275:
                handleUpdateSuccess((String) event.getPayload());
                break;
            // Clears wechatPaying before starting this payment. Its later result event is then
            // reported through the page's global payResult function instead of a bridge handler.
            case 276:
                wechatPaying = false;
                handlePayByWechat((Bundle) event.getPayload());
                break;
            case 277:
                handlePayResult((PayResultModel) event.getPayload());
                break;
            default:
                onUnhandledEvent(event);
                break;
        }
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    protected void onUnhandledEvent(MessageEvent event) {
    }

    /**
     * Needs a non-null bundle with a non-empty url. title, desc and icon_url default to empty
     * strings.
     */
    private void handleShareLink(Bundle bundle) {
        LogUtil.debug(TAG, "SHARE_URL");
        if (bundle == null) {
            ToastUtil.showWarning(this, getString(R.string.share_error));
            return;
        }
        String url = bundle.getString("url", "");
        if (TextUtils.isEmpty(url)) {
            ToastUtil.showWarning(this, getString(R.string.share_error_url));
            return;
        }
        String title = bundle.getString("title", "");
        String desc = bundle.getString("desc", "");
        String iconUrl = bundle.getString("icon_url", "");
        LogUtil.debug(TAG, "title = " + title + " ,desc = " + desc + " ,url = " + url + " ,iconUrl = " + iconUrl);
        shareLink(title, iconUrl, desc, url);
    }

    /**
     * Shares a web link through ShareManager, with the app name as the site and the silent flag
     * false. The same url fills the title url, the url and the site url.
     */
    private void shareLink(String title, String iconUrl, String desc, String url) {
        ShareManager.getInstance().share(new ShareOptions.ShareBuilder()
                .setTitle(title)
                .setTitleUrl(url)
                .setText(desc)
                .setSilent(false)
                .setSite(getString(R.string.app_name))
                .setImageUrl(iconUrl)
                .setUrl(url)
                .setSiteUrl(url)
                .builder());
    }

    /**
     * Same as a link share plus music_url. Unlike handleShareLink, it does not require a url.
     */
    private void handleShareMusic(Bundle bundle) {
        LogUtil.debug(TAG, "SHARE_MUSIC");
        if (bundle == null) {
            ToastUtil.showWarning(this, getString(R.string.share_error));
            return;
        }
        String url = bundle.getString("url", "");
        String title = bundle.getString("title", "");
        String desc = bundle.getString("desc", "");
        String iconUrl = bundle.getString("icon_url", "");
        String musicUrl = bundle.getString("music_url", "");
        LogUtil.debug(TAG, "title = " + title + " ,desc = " + desc + " ,url = " + url + " ,iconUrl = " + iconUrl
                + " ,muiscUrl = " + musicUrl);
        ShareManager.getInstance().share(new ShareOptions.ShareBuilder()
                .setTitle(title)
                .setTitleUrl(url)
                .setText(desc)
                .setSilent(false)
                .setSite(getString(R.string.app_name))
                .setImageUrl(iconUrl)
                .setUrl(url)
                .setSiteUrl(url)
                .setMusicUrl(musicUrl)
                .builder());
    }

    /**
     * Image-only share with the silent flag set. An empty image url only shows a warning.
     */
    private void shareImage(String imageUrl) {
        LogUtil.debug(TAG, "SHARE_IMAGE: imageUrl = " + imageUrl);
        if (TextUtils.isEmpty(imageUrl)) {
            ToastUtil.showWarning(this, getString(R.string.share_error_url));
            return;
        }
        ShareManager.getInstance().share(new ShareOptions.ShareBuilder()
                .setImageUrl(imageUrl)
                .setSite(getString(R.string.app_name))
                .setSilent(true)
                .builder());
    }

    /**
     * The type payload is only logged. The screen is left through navigateBack whatever the page
     * history holds.
     */
    private void handleGoBack(String type) {
        LogUtil.debug(TAG, "GO_BACK_PRE_PAGE");
        navigateBack();
    }

    /**
     * Opens the share card screen for the given type and id. A missing id reads as -1, so both an
     * empty type and a missing id fail the check.
     */
    private void handleShareCardPage(Bundle bundle) {
        String type = bundle.getString("type", "");
        int id = bundle.getInt("id", -1);
        LogUtil.debug(TAG, "TO_SHARE_CARD_PAGE: type = " + type + " ,id = " + id);
        if (TextUtils.isEmpty(type) || id < 0) {
            ToastUtil.showWarning(this, getString(R.string.load_data_error));
            return;
        }
        startActivity(ShareCardActivity.newIntent(this, type, id));
    }

    /**
     * Reports the deletion to the caller with is_finish set to true and closes at once.
     */
    private void handleDeleteSuccess(String type) {
        LogUtil.debug(TAG, "DELETE_SUCCESS: type = " + type);
        Intent intent = new Intent();
        intent.putExtra("is_finish", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the new item's id to the caller, or -1 when the bundle has none, and closes.
     */
    private void handleAddSuccess(Bundle bundle) {
        String type = bundle.getString("type", "");
        int id = bundle.getInt("id", -1);
        LogUtil.debug(TAG, "ADD_SUCCESS: type = " + type + " ,id = " + id);
        Intent intent = new Intent();
        intent.putExtra("id", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Does not close the screen. The result is delivered only when the user leaves.
     */
    private void handleUpdateSuccess(String type) {
        LogUtil.debug(TAG, "UPDATE_SUCCESS: type = " + type);
        updateSucceeded = true;
    }

    /**
     * True while a payment started through the bridge is outstanding, and it decides how
     * handlePayResult answers the page. requestPaymentByWeChat sets it; the event-driven payment
     * path clears it.
     */
    private boolean wechatPaying = false;

    /**
     * Event-driven payment. The bundle's string fields fill a WechatPayInfo.ParamsBean, with each
     * missing field becoming "", and h5_type is passed to payWebpage as its last argument. A null
     * bundle is ignored.
     */
    private void handlePayByWechat(Bundle bundle) {
        if (bundle == null) return;
        String appid = bundle.getString("appid", "");
        String noncestr = bundle.getString("noncestr", "");
        String aPackage = bundle.getString("package", "");
        String partnerid = bundle.getString("partnerid", "");
        String prepayid = bundle.getString("prepayid", "");
        String sign = bundle.getString("sign", "");
        String timestamp = bundle.getString("timestamp", "");
        String type = bundle.getString("h5_type", "");

        LogUtil.debug(TAG, "PAY_BY_WECHAT : appid = " + appid + " ,noncestr = " + noncestr + " ,package = "
                + aPackage + " ,partnerid = " + partnerid + " ,prepayid = " + prepayid + " ,sign = " + sign
                + " ,timestamp = " + timestamp + " ,type = " + type);
        WechatPayInfo.ParamsBean info = new WechatPayInfo.ParamsBean();
        info.setAppid(appid);
        info.setNoncestr(noncestr);
        info.setPackageX(aPackage);
        info.setPartnerid(partnerid);
        info.setPrepayid(prepayid);
        info.setSign(sign);
        info.setTimestamp(timestamp);
        WechatPayManager.getInstance().payWebpage(info, true, type);
    }

    /**
     * Bridge payments answer the handler named by the result's type, sending the result code, its
     * message and the extras saved when the payment started. Otherwise the whole result goes as
     * JSON to the page's global payResult function, posted through the WebView.
     */
    private void handlePayResult(PayResultModel resultModel) {
        if (wechatPaying) {
            String type = resultModel.getType();
            int status = resultModel.getCode();
            String message = payResultMessage(status);
            callJsHandler(type, "requestPaymentByWeChat", status, message, payExtras);
        } else {
            Gson gson = new Gson();
            String payResultInfo = gson.toJson(resultModel);
            LogUtil.debug(TAG, "PAY_RESULT_BY_WECHAT : json = " + payResultInfo);
            x5web.post(() -> x5web.loadUrl("javascript:payResult(" + payResultInfo + ")"));
        }
    }

    private String payResultMessage(int status) {
        String message = "";
        switch (status) {
            case 0:
                message = "ok";
                break;
            case -1:
                message = "ok";
                break;
            case -2:
                message = "ok";
                break;
        }
        return message;
    }

    /**
     * 页面加载完成后再执行的任务
     */
    private ArrayList<Runnable> pendingUiTasks = new ArrayList<>();



    /**
     * Central switch for bridge work. When pending is true the task waits in the queue until the
     * load completes. Otherwise runOnUiThread takes it, running it at once when already on the UI
     * thread or posting it there from any other thread.
     */
    private void dispatchJsTask(boolean pending, Runnable task) {
        if (pending) {
            pendingUiTasks.add(task);
        } else {
            runOnUiThread(task);
        }
    }

    /**
     * Lets bridge code report a result directly; this path is never queued, even while a page
     * loads. The JSON is built on the calling thread and evaluated on the UI thread.
     */
    @Override
    public void report2Html5(String handlerName, String api, int code, String msg, HashMap<String, Object> data) {
        final String handleName = handlerName;
        final Gson gson = new Gson();
        String input = gson.toJson(buildOutputModel(api, code, msg, data));
        dispatchJsTask(false, new Runnable() {
            @Override
            public void run() {
                x5web.evaluateJavascript("window.WeikeJSBridge.handlers['" + handleName + "']" + "(" + input + ")", null);
            }
        });
    }

    /**
     * Calls window.WeikeJSBridge.handlers[name] with the Gson JSON of an OutputModel. Example:
     * handler "h1", api "showNavigationBar", code 0 evaluates handlers['h1']({...}), where the
     * object carries that api, code and msg plus the data. It touches the WebView directly, so it
     * must run on the UI thread.
     */
    private void callJsHandler(String handlerName, String api, int code, String msg, HashMap<String, Object> data) {
        final Gson gson = new Gson();
        String input = gson.toJson(buildOutputModel(api, code, msg, data));
        x5web.evaluateJavascript("window.WeikeJSBridge.handlers['" + handlerName + "']" + "(" + input + ")", null);
    }

    /**
     * Same as callJsHandler but one level deeper: handlers[name][trigger]. This class uses
     * "callback" for the reply to a request and "trigger" for later user-driven events such as a
     * tap or a pull.
     */
    private void callJsNestedHandler(String handlerName, String trigger, String api, int code, String msg,
                                     HashMap<String, Object> data) {
        final Gson gson = new Gson();
        String input = gson.toJson(buildOutputModel(api, code, msg, data));
        x5web.evaluateJavascript("window.WeikeJSBridge.handlers['" + handlerName + "']" + "['" +
                trigger + "']" + "(" + input + ")", null);
    }

    /**
     * Holds the four reply fields. With Gson's default settings, a null msg or data is left out of
     * the JSON.
     */
    private OutputModel buildOutputModel(String api, int code, String msg, HashMap<String, Object> data) {
        OutputModel out = new OutputModel();
        out.api = api;
        out.code = code;
        out.msg = msg;
        out.data = data;
        return out;
    }

    /**
     * Hides the title bar and replies 0 with "ok", or -1 when no title bar view exists. While a
     * page loads the call is queued, so the reset at full progress does not undo it.
     */
    @Override
    public void hideNavigationBar(final String handlerName, final HashMap<String, Object> data, final boolean animated) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean result = toggleTitleBar(false, animated);
                callJsHandler(handlerName, "hideNavigationBar",
                        result ? 0 : -1, result ? "ok" : "hideNavigationBar failure", data);
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Mirror of hideNavigationBar. Showing a bar that is already shown still reports success.
     */
    @Override
    public void showNavigationBar(final String handlerName, final HashMap<String, Object> data, final boolean animated) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean result = toggleTitleBar(true, animated);
                callJsHandler(handlerName, "showNavigationBar",
                        result ? 0 : -1, result ? "ok" : "showNavigationBar failure", data);
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Applies a toolbar chosen by the page. Style "custom" lets the loading cover reach over the
     * title bar area, tagColor picks the item colors, and color with alpha becomes the toolbar
     * background. It always replies 0 with "ok".
     */
    @Override
    public void setNavigationBar(final String handlerName, final HashMap<String, Object> data, final String style,
                                 final boolean animated, String tagColor, String color, double alpha) {
        // Alpha becomes a hex prefix. 0.5 gives 127, "7f", so "#ffffff" turns into "#7fffffff".
        // 0.05 gives 12, "c", which is padded to "#0c". 1.0 gives "ff".
        int alphaValue = (int) (255 * alpha);
        String hex = Integer.toHexString(alphaValue);
        final String argbColor = color.replace("#", alphaValue < 16 ? "#0" + hex : "#" + hex);

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                // Only "custom" removes the below-title-bar rule. Any other style puts the cover
                // back under the title bar.
                setLoadingBelowTitleBar("custom".equals(style));
                applyNavigationStyle(tagColor, argbColor, animated);
                String msg = "ok";
                callJsHandler(handlerName, "setNavigationBar", 0, msg, data);
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Applies the item colors and background for tagColor and color, then stores tagColor on the
     * toolbar so that right-hand buttons created later pick a matching tint.
     */
    private void applyNavigationStyle(@NonNull String tagColor, @NonNull String color, boolean animated) {
        onStylePlaceholder(tagColor, color);
        applyStyleForColor(tagColor, color, animated);
    }

    /**
     * Case-insensitive. "#FFFFFF" gives 1, which means white items. "#000000" gives 2, which means
     * weike_text_main items. Anything else gives 3, for which callers keep the current look.
     */
    private int parseColorMode(String tagColor) {
        tagColor = tagColor.toLowerCase();
        switch (tagColor) {
            case "#ffffff":
                return 1;
            case "#000000":
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Mode 3 changes neither the items nor the background, but the tag is still stored.
     */
    private void applyStyleForColor(@NonNull String tagColor, @NonNull String color, boolean animated) {
        switch (parseColorMode(tagColor)) {
            case 2:
                applyToolbarStyle(false, color, animated);
                break;
            case 1:
                applyToolbarStyle(true, color, animated);
                break;
        }
        setToolbarTag(tagColor);
    }

    /**
     * The toolbar's view tag holds the last tagColor so that right-hand buttons added later can
     * match it.
     */
    private void setToolbarTag(String tagColor) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTag(tagColor);
        }
    }

    /**
     * Returns null when no tag has been set, or when the tag is not a String.
     */
    private String getToolbarTag() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Object tagObject = toolbar.getTag();
            if (tagObject instanceof String) {
                return (String) tagObject;
            }
        }
        return null;
    }

    /**
     * useLight selects white items with the _Dark title style and the ic_back_dark and
     * ic_search_dark icons. Otherwise the items take weike_text_main with the _Light variants. The
     * background comes from color through parseColorInt.
     */
    private void applyToolbarStyle(boolean useLight, @NonNull String color, boolean animated) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitleTextAppearance(this, useLight ? R.style.Toolbar_TitleText_Dark : R.style.Toolbar_TitleText_Light);
            // With animated true, the navigation icon and its listener are removed. Otherwise the
            // icon is set, and tapping it calls navigateBack.
            if (animated) {
                toolbar.setNavigationIcon(null);
                toolbar.setNavigationOnClickListener(null);
            } else {
                toolbar.setNavigationIcon(useLight ? R.drawable.ic_back_dark : R.drawable.ic_back_light);
                toolbar.setNavigationOnClickListener(v -> navigateBack());
            }
            toolbar.setBackgroundColor(parseColorInt(color));
        }
        LinearLayout menuLayout = findViewById(R.id.menuLayout);
        // Menu children are restyled by type. The search image swaps its whole drawable, other
        // images are tinted, and text views get the text color; other views are left alone.
        if (menuLayout != null && menuLayout.getChildCount() > 0) {
            for (int index = 0; index < menuLayout.getChildCount(); index++) {
                View child = menuLayout.getChildAt(index);
                if (child instanceof ImageView) {
                    if (child.getId() != R.id.menuSearch) {
                        setImageViewColor((ImageView) child,
                                useLight ? R.color.white : R.color.weike_text_main);
                    } else {
                        ((ImageView) child).setImageResource(
                                useLight ? R.drawable.ic_search_dark : R.drawable.ic_search_light);
                    }
                } else if (child instanceof TextView) {
                    setTextViewColor((TextView) child,
                            useLight ? R.color.white : R.color.weike_text_main);
                }
            }
        }
    }

    /**
     * Returns Color.parseColor's value, or -1 for a bad string. -1 is 0xFFFFFFFF, opaque white, so
     * bad input gives a white background instead of an error.
     */
    @ColorInt
    private int parseColorInt(String color) {
        int result = -1;
        try {
            result = Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * true removes the RelativeLayout BELOW rule so the loading cover reaches the top; false
     * anchors it under webTitleBar. Each branch returns early when the rule is already in the
     * wanted state, which avoids a needless relayout. The cover's layout params must be
     * RelativeLayout params for the cast to succeed.
     */
    private void setLoadingBelowTitleBar(boolean below) {
        if (loadingPageLayout == null) {
            return;
        }
        if (below) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingPageLayout.getLayoutParams();
            int[] rules = layoutParams.getRules();
            // getRules holds one slot per verb. The BELOW slot holds the anchor id, or 0 when the
            // rule is unset.
            if (rules != null && rules.length > RelativeLayout.BELOW) {
                if (rules[RelativeLayout.BELOW] == 0) return;
            }
            layoutParams.removeRule(RelativeLayout.BELOW);
            loadingPageLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingPageLayout.getLayoutParams();
            int[] rules = layoutParams.getRules();
            if (rules != null && rules.length > RelativeLayout.BELOW) {
                if (rules[RelativeLayout.BELOW] == R.id.webTitleBar) return;
            }
            layoutParams.addRule(RelativeLayout.BELOW, R.id.webTitleBar);
            loadingPageLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Title bar height, measured on the first toggle. While it reads 0 because the bar is not laid
     * out yet, it is measured again on the next toggle.
     */
    private int titleBarHeight = 0;

    /**
     * Returns false only when no webTitleBar view exists. Both show and hide animate for 150 ms.
     */
    private boolean toggleTitleBar(boolean show, boolean animated) {
        View titleBar = findViewById(R.id.webTitleBar);
        if (titleBar == null) {
            return false;
        }
        if (titleBarHeight == 0) {
            titleBarHeight = titleBar.getHeight();
        }
        if (show) {
            showTitleBar(titleBar);
        } else {
            hideTitleBar(titleBar);
        }
        return true;
    }

    /**
     * Slides the bar back by animating the top padding from -height to 0 (the values run from
     * height down to 0 and are negated). A bar whose top padding is already 0 is left alone.
     */
    private void showTitleBar(View titleBar) {
        if (titleBar.getPaddingTop() == 0) return;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(titleBarHeight, 0);
        valueAnimator.setDuration(150);
        valueAnimator.setRepeatCount(0);
        valueAnimator.addUpdateListener(animation ->
                titleBar.setPadding(titleBar.getPaddingLeft(),
                        -((Integer)animation.getAnimatedValue()), titleBar.getPaddingRight(),
                        titleBar.getPaddingBottom()));
        valueAnimator.start();
    }

    /**
     * A negative top padding pulls the bar's content up out of sight. Over 150 ms the padding goes
     * from 0 to -height, for example from 0 to -168 for a 168 px bar. The animation is skipped
     * when the padding is already at -height.
     */
    private void hideTitleBar(View titleBar) {
        if (titleBar.getPaddingTop() == -titleBarHeight) return;
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, titleBarHeight);
        valueAnimator.setDuration(150);
        valueAnimator.setRepeatCount(0);
        valueAnimator.addUpdateListener(animation ->
                titleBar.setPadding(titleBar.getPaddingLeft(),
                        -((Integer)animation.getAnimatedValue()), titleBar.getPaddingRight(),
                        titleBar.getPaddingBottom()));
        valueAnimator.start();
    }

    /**
     * mutate gives this view its own drawable state, so the tint does not spread to other users of
     * the same resource drawable. Views without a drawable are skipped.
     */
    public void setImageViewColor(ImageView view, int colorRes) {
        if (view.getDrawable() == null) {
            return;
        }
        Drawable drawable = DrawableCompat.wrap(view.getDrawable().mutate());
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(getResources().getColor(colorRes)));
        view.setImageDrawable(drawable);
    }

    public void setTextViewColor(TextView view, int colorRes) {
        view.setTextColor(getResources().getColor(colorRes));
    }

    /**
     * Right-hand toolbar button views, created on the first request and reused afterwards.
     * onPageLoadComplete hides them and removes their listeners between pages.
     */
    private ImageView rightIconView;

    private TextView rightTextView;
    /**
     * Shows a text button when rightText is non-empty, otherwise an image button loaded from
     * rightImg, otherwise replies -1. A tap on either calls the nested trigger handler, and the
     * setup result goes to the nested callback handler. Each view is built only on first use, so
     * later calls show it again and rebind the tap but keep the first text or image.
     */
    @Override
    public void setNavigationBarRightButton(final String handlerName, final HashMap<String, Object> data,
                                            final String rightText, final String rightImg) {

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callJsNestedHandler(handlerName, "trigger",
                        "setNavigationBarRightButton", 0, "ok", null);
            }
        };
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toolbar toolbar = findView(R.id.toolbar);
                // A missing toolbar gets a -1 reply through the callback. This is the only reply
                // here that passes data back.
                if (toolbar == null) {
                    String msg = "setNavigationBarRightButton toolbar null";
                    callJsNestedHandler(handlerName, "callback",
                            "setNavigationBarRightButton", -1, msg, data);
                    return;
                } else if (!TextUtils.isEmpty(rightText)) {
                    if (rightTextView == null) {
                        LinearLayout menuLayout = findView(R.id.menuLayout);
                        // The button is a 48 dp square with 8 dp padding, converted to device
                        // pixels.
                        int size = ScreenUtil.dp2px(48.0F);
                        int padding = ScreenUtil.dp2px(8.0F);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        rightTextView = new TextView(BaseX5WebActivity.this);
                        rightTextView.setLayoutParams(params);
                        rightTextView.setPadding(padding, padding, padding, padding);
                        rightTextView.setGravity(Gravity.CENTER);
                        rightTextView.setText(rightText);
                        // Tinted to match the stored toolbar tag. With mode 3 or no tag, the
                        // default colors stay.
                        String tag = getToolbarTag();
                        if (!TextUtils.isEmpty(tag)) {
                            switch (parseColorMode(tag)) {
                                case 1:
                                    setTextViewColor(rightTextView, R.color.white);
                                    break;
                                case 2:
                                    setTextViewColor(rightTextView, R.color.weike_text_main);
                                    break;
                            }
                        }
                        menuLayout.addView(rightTextView);
                    }
                    rightTextView.setVisibility(View.VISIBLE);
                    rightTextView.setOnClickListener(listener);
                    callJsNestedHandler(handlerName, "callback",
                            "setNavigationBarRightButton", 0, "ok", null);
                } else if (TextUtils.isEmpty(rightText) && !TextUtils.isEmpty(rightImg)) {
                    if (rightIconView == null) {
                        LinearLayout menuLayout = findView(R.id.menuLayout);
                        int size = ScreenUtil.dp2px(48.0F);
                        int padding = ScreenUtil.dp2px(8.0F);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
                        rightIconView = new ImageView(BaseX5WebActivity.this);
                        rightIconView.setLayoutParams(params);
                        rightIconView.setPadding(padding, padding, padding, padding);
                        rightIconView.setScaleType(ImageView.ScaleType.CENTER);
                        // The image arrives later, so its tint is applied in onResourceReady, once
                        // the drawable exists. The view is added and reported as ok before loading
                        // finishes.
                        Glide.with(BaseX5WebActivity.this)
                                .load(rightImg)
                                .into(new SimpleTarget<Drawable>() {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable drawable,
                                                  @Nullable com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                        rightIconView.setImageDrawable(drawable);
                                        String tag = getToolbarTag();
                                        if (!TextUtils.isEmpty(tag)) {
                                            switch (parseColorMode(tag)) {
                                                case 1:
                                                    setImageViewColor(rightIconView, R.color.white);
                                                    break;
                                                case 2:
                                                    setImageViewColor(rightIconView, R.color.weike_text_main);
                                                    break;
                                            }
                                        }
                                    }
                                });
                        menuLayout.addView(rightIconView);
                    }
                    rightIconView.setVisibility(View.VISIBLE);
                    rightIconView.setOnClickListener(listener);
                    callJsNestedHandler(handlerName, "callback",
                            "setNavigationBarRightButton", 0, "ok", null);
                } else {
                    callJsNestedHandler(handlerName, "callback",
                            "setNavigationBarRightButton",
                            -1, "setNavigationBarRightButton  failure", null);
                }
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Opens the url in a new instance of this activity, without extra parameters, and replies ok
     * at once. The current page stays underneath.
     */
    @Override
    public void openWindow(final String handlerName, final HashMap<String, Object> data, final String url) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                BaseX5WebActivity.start(BaseX5WebActivity.this, url);
                callJsHandler(handlerName, "openWindow", 0, "ok", data);
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Replies before finishing, so the page gets its answer while the WebView still exists.
     */
    @Override
    public void closeWindow(final String handlerName) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callJsHandler(handlerName, "closeWindow",
                        0, "ok", null);
                BaseX5WebActivity.this.finish();
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * 下拉刷新布局
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Turns pull-to-refresh on with a listener that fires the nested trigger handler, or off with
     * no listener. It always replies ok through the nested callback. The setting lasts only until
     * the next page completes, because onPageLoadComplete turns it off.
     */
    @Override
    public void setPullDownRefresh(final String handlerName, final HashMap<String, Object> data, final boolean enabled) {
        final SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                callJsNestedHandler(handlerName, "trigger",
                        "setPullDownRefresh", 0, "ok", null);
            }
        };
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    refreshLayout.setEnabled(true);
                    refreshLayout.setOnRefreshListener(listener);
                } else {
                    refreshLayout.setEnabled(false);
                    refreshLayout.setOnRefreshListener(null);
                }
                callJsNestedHandler(handlerName, "callback",
                        "setPullDownRefresh", 0, "ok", null);
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Starting a refresh from code needs pull-to-refresh to be enabled first. When it is, the
     * spinner shows, the trigger of the handler registered under the fixed name setPullDownRefresh
     * fires as a real pull would, and the reply is ok. Otherwise the reply is -1.
     */
    @Override
    public void startPullDownRefresh(final String handlerName, final HashMap<String, Object> data) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (refreshLayout.isEnabled()) {
                    refreshLayout.setRefreshing(true);
                    callJsNestedHandler("setPullDownRefresh",
                            "trigger",
                            "setPullDownRefresh", 0, "ok", null);
                    callJsHandler(handlerName, "startPullDownRefresh",
                            0, "ok", null);
                } else {
                    callJsHandler(handlerName, "startPullDownRefresh",
                            -1, "setPullDownRefresh first", null);
                }
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Stopping only hides the spinner. Like starting, it replies -1 when refresh has not been
     * enabled.
     */
    @Override
    public void stopPullDownRefresh(final String handlerName, final HashMap<String, Object> data) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (!refreshLayout.isEnabled()) {
                    callJsHandler(handlerName, "stopPullDownRefresh", -1,
                            "setPullDownRefresh first", null);
                } else {
                    refreshLayout.setRefreshing(false);
                    callJsHandler(handlerName, "stopPullDownRefresh", 0,
                            "ok", null);
                }
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Shares the link through shareLink. No reply is sent back to the page.
     */
    @Override
    public void shareWebPage(final String handlerName, final HashMap<String, Object> data,
                             final String title, final String iconUrl, final String description, final String url) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                shareLink(title, iconUrl, description, url);
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Extra data from the latest bridge payment request, echoed to the page together with the
     * result.
     */
    private HashMap<String, Object> payExtras;

    /**
     * Bridge payment. It marks a payment as outstanding and saves the extras before calling
     * requestWechatPay, so handlePayResult answers through a bridge handler.
     */
    @Override
    public void requestPaymentByWeChat(final String handleId, final HashMap<String, Object> data,
                                       final String appid, final String partnerid, final String prepayid,
                                       final String wxPackage, final String noncestr, final String timestamp,
                                       final String sign) {
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                wechatPaying = true;
                BaseX5WebActivity.this.payExtras = data;
                requestWechatPay(handleId, appid, partnerid, prepayid, wxPackage, noncestr, timestamp, sign);
            }
        };
        dispatchJsTask(pageLoading, task);
    }

    /**
     * Fills a WechatPayInfo.ParamsBean from the arguments. handleId is passed to payWebpage in the
     * place where handlePayByWechat passes h5_type.
     */
    private void requestWechatPay(String handleId, String appid, String partnerid, String prepayid,
                                  String wxPackage, String noncestr, String timestamp, String sign) {
        LogUtil.debug(TAG, "requestPaymentByWeChat : handleID = " + handleId + " ,appid = " + appid + " ,noncestr = " +
                noncestr + " ,package = " + wxPackage + " ,partnerid = " + partnerid + " ,prepayid = " + prepayid +
                " ,sign = " + sign + " ,timestamp = " + timestamp);
        WechatPayInfo.ParamsBean info = new WechatPayInfo.ParamsBean();
        info.setAppid(appid);
        info.setNoncestr(noncestr);
        info.setPackageX(wxPackage);
        info.setPartnerid(partnerid);
        info.setPrepayid(prepayid);
        info.setSign(sign);
        info.setTimestamp(timestamp);
        WechatPayManager.getInstance().payWebpage(info, true, handleId);
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

}
