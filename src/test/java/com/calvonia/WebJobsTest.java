/*
 * Exercises in-app web pages and what they can reach in the app. Pages are opened in three ways:
 * through deep links routed via SplashActivity, through BaseX5WebActivity intents, or through
 * links tapped inside a page. Each test calls the web view clients and JavaScript interfaces the
 * app registered on the underlying system WebView, reached through engine and shadowEngine. It
 * then checks what comes back: screens started, toasts shown, results set, and the URL loaded or
 * script evaluated into the page. Server answers are put on RunningApp's server before the screen
 * that reads them is opened.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.activity.SplashActivity;
import com.calvonia.main.fragment.UserCenterFragment;
import com.calvonia.network.download.UserAgent;
import com.calvonia.share.activity.ShareCardActivity;
import com.calvonia.webview.BaseX5WebActivity;
import com.calvonia.webview.bridge.JsEventBridge;
import com.calvonia.webview.bridge.WeikeJSBridgeClass;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.youth.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;

/**
 * Jobs of web pages and their bridges, against the backend stand-in. The X5
 * web view comes from the served TBS SDK; with no X5 core on the JVM it runs on the system web view,
 * which Robolectric stands in for without a web engine: a test plays the engine's part (a title
 * arrives, the page finishes, a link is tapped, the page's script calls a bridge) and reads what the
 * app hands the engine back (the URL it loads, the script it runs).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WebJobsTest {

    /** The system web view under the screen's X5 one: where the engine's part is played. */
    private static WebView engine(BaseX5WebActivity page) {
        // The X5 wrapper's own view is the system WebView here; the cast relies on no X5 core
        // being present.
        return (WebView) page.x5web.getView();
    }

    private static ShadowWebView shadowEngine(BaseX5WebActivity page) {
        return shadowOf(engine(page));
    }

    private static Activity open(RunningApp app, String link) {
        // The explicit class sends the ACTION_VIEW link to SplashActivity, as a tapped link would
        // enter the app.
        return app.start(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app.app, SplashActivity.class));
    }

    private static BaseX5WebActivity openPage(RunningApp app, String phone) {
        app.signIn(phone);
        BaseX5WebActivity page = (BaseX5WebActivity) app.start(BaseX5WebActivity.newIntent(app.app, app.server.url() + "/h5/page"));
        // Running 300 ms lets the page finish its start-up before the test touches its web view.
        app.runUntil(() -> false, 300);
        return page;
    }

    @Test
    public void aWebPageOpensWithTheAppsUserAgentAndTakesThePagesTitle() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135301");
        String url = app.server.url() + "/h5/notice?from=app";
        // The page address is encoded into the url parameter, so its own "?from=app" survives the
        // link.
        open(app, "calvonia://webview?url=" + Uri.encode(url));
        BaseX5WebActivity page = (BaseX5WebActivity) app.runUntil(() -> app.current() instanceof BaseX5WebActivity, 5000);
        assertEquals(url, shadowEngine(page).getLastLoadedUrl());
        // The app's agent is added, after a space, to the end of the web view's agent.
        assertTrue(engine(page).getSettings().getUserAgentString().endsWith(" " + UserAgent.USER_AGENT));
        assertTrue(engine(page).getSettings().getJavaScriptEnabled());

        // Plays the engine reporting a title; the screen takes it as its own title.
        shadowEngine(page).getWebChromeClient().onReceivedTitle(engine(page), "开课通知");
        assertEquals("开课通知", page.getTitle().toString());
        // An http link the app has no page for stays in the web view.
        String other = app.server.url() + "/h5/notice/list/2";
        // The client returns false and also loads the link itself, as the last loaded URL shows.
        assertFalse(shadowEngine(page).getWebViewClient().shouldOverrideUrlLoading(engine(page), other));
        assertEquals(other, shadowEngine(page).getLastLoadedUrl());

        // Parameters handed with the page are added to its address.
        HashMap<String, Object> map = new HashMap<>();
        map.put("inviter_id", 7);
        BaseX5WebActivity withMap = (BaseX5WebActivity) app.start(BaseX5WebActivity.newIntent(app.app, url, map));
        // The address already has a query, so the extra parameter joins with "&": "...?from=app"
        // becomes "...?from=app&inviter_id=7".
        assertEquals(url + "&inviter_id=7", shadowEngine(withMap).getLastLoadedUrl());
    }

    @Test
    public void aPageWithoutAnAddressClosesWithAWarning() throws Exception {
        RunningApp app = RunningApp.start();
        // No address extra at all.
        Activity page = app.start(new Intent(app.app, BaseX5WebActivity.class));
        // Looked up among the toasts shown, as a late sign-in error toast may come after it.
        assertTrue(ShadowToast.showedCustomToast("缺少网址", R.id.toast_text));
        assertTrue(page.isFinishing());
    }

    @Test
    public void aRichTextIntroGrowsToTheHeightItsPageReports() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135302");
        // The description is HTML with an image; the escaped quotes survive as plain quotes in the
        // JSON.
        app.server.put("/v1/channel/5/info", "{\"channel\": {\"id\": 5, \"name\": \"频道A\", \"description\": \"<p>第一段</p><img src=\\\"http://img/1.png\\\">\"},"
                + " \"liveroom\": {\"id\": 9}, \"role\": {}}");
        Activity channel = app.start(ChannelDetailActivity.newIntent(app.app, 5, null));
        ViewGroup container = channel.findViewById(R.id.webContainer);
        // The intro web view is added to the container only once the channel answer arrives.
        app.runUntil(() -> container.getChildCount() > 0, 5000);
        com.tencent.smtt.sdk.WebView intro = (com.tencent.smtt.sdk.WebView) container.getChildAt(0);
        ShadowWebView shadow = shadowOf((WebView) intro.getView());
        // The HTML loaded wraps the description and takes its title from the channel name.
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<title>频道A</title>"));
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<p>第一段</p>"));

        // A finished page makes the app inject a script that reports the height back through the
        // wkGetHeightApp interface.
        shadow.getWebViewClient().onPageFinished((WebView) intro.getView(), "about:blank");
        assertTrue(shadow.getLastEvaluatedJavascript().contains("wkGetHeightApp"));
        Object bridge = shadow.getJavascriptInterface("wkGetHeightApp");
        // The interface's type is not named here, so resize is called by reflection with the
        // height the page would report.
        bridge.getClass().getMethod("resize", float.class).invoke(bridge, 300.7f);
        app.runUntil(() -> false, 200);
        // 300.7 becomes a height of 300 converted to pixels, so the fraction is dropped before
        // conversion.
        assertEquals(com.calvonia.util.CountTextFormatter.toPixels(300), intro.getLayoutParams().height);
    }

    @Test
    public void thePageCallsTheAppThroughWeikeJSBridgeAndGetsItsAnswers() throws Exception {
        RunningApp app = RunningApp.start();
        BaseX5WebActivity page = openPage(app, "13500135303");
        WeikeJSBridgeClass bridge = (WeikeJSBridgeClass) shadowEngine(page).getJavascriptInterface("WeikeJSBridge");

        // The list has two APIs the app has and one, fly, it lacks.
        bridge.nativeInvoke("{\"name\": \"checkJsApi\", \"handleID\": \"h1\", \"safeParams\": {\"jsApiList\": [\"openWindow\", \"closeWindow\", \"fly\"]}}");
        app.runUntil(() -> false, 100);
        // Key order in the answer is not fixed, so the true entries are cut out:
        // {"openWindow":true,"closeWindow":true,"fly":false} becomes {,"fly":false} and then
        // {"fly":false}.
        assertEquals("window.WeikeJSBridge.handlers['h1']({\"code\":0,\"msg\":\"ok\",\"api\":\"checkJsApi\",\"data\":{\"fly\":false}})",
                shadowEngine(page).getLastEvaluatedJavascript().replaceAll(",?\"(openWindow|closeWindow)\":true", "").replace("{,", "{"));
        assertTrue(shadowEngine(page).getLastEvaluatedJavascript().contains("\"openWindow\":true"));
        // An API the app does not have is answered with an error.
        bridge.nativeInvoke("{\"name\": \"fly\", \"handleID\": \"h2\", \"safeParams\": {}}");
        app.runUntil(() -> false, 100);
        // An unknown API answers code -1 with the exception's name as msg and empty data.
        assertEquals("window.WeikeJSBridge.handlers['h2']({\"code\":-1,\"msg\":\"nativeInvoke-NoSuchMethodException\",\"api\":\"fly\",\"data\":{}})",
                shadowEngine(page).getLastEvaluatedJavascript());

        bridge.nativeInvoke("{\"name\": \"shareWebPage\", \"handleID\": \"h3\", \"safeParams\": {\"title\": \"活动\", \"desc\": \"好活动\", \"url\": \"http://share/h5\"}}");
        app.runUntil(() -> false, 100);
        // Sharing opens a dialog listing platforms; its first one is tapped.
        ViewGroup platforms = ShadowDialog.getLatestDialog().findViewById(R.id.ll_share_platforms);
        platforms.getChildAt(0).performClick();
        // In this environment the share ends in the failure toast.
        app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 3000);
        assertEquals("分享失败", RunningApp.lastToast());

        // A WeChat payment the page asks for goes to WeChat; its answer (cancelled) goes back to the page.
        bridge.nativeInvoke("{\"name\": \"requestPaymentByWeChat\", \"handleID\": \"p1\", \"safeParams\": {\"appid\": \"wx1\", \"partnerid\": \"p\","
                + " \"prepayid\": \"pp\", \"package\": \"Sign=WXPay\", \"noncestr\": \"n\", \"timestamp\": \"1\", \"sign\": \"s\"}}");
        app.runUntil(() -> false, 100);
        // Plays WeChat's reply to the payment, a user cancel.
        OrderJobsTest.weChatAnswers(app, BaseResp.ErrCode.ERR_USER_CANCEL);
        app.runUntil(() -> shadowEngine(page).getLastEvaluatedJavascript().contains("'p1'"), 5000);
        // The script is given as the message, so a failure shows what the page got.
        assertTrue(shadowEngine(page).getLastEvaluatedJavascript(), shadowEngine(page).getLastEvaluatedJavascript()
                .startsWith("window.WeikeJSBridge.handlers['p1']({\"code\":-2,\"msg\":\"ok\",\"api\":\"requestPaymentByWeChat\""));

        // openWindow starts a second page screen on the given address.
        bridge.nativeInvoke("{\"name\": \"openWindow\", \"handleID\": \"h4\", \"safeParams\": {\"url\": \"" + app.server.url() + "/h5/next\"}}");
        BaseX5WebActivity next = (BaseX5WebActivity) app.runUntil(() -> app.current() != page, 3000);
        assertEquals(app.server.url() + "/h5/next", next.mUrl);
        WeikeJSBridgeClass nextBridge = (WeikeJSBridgeClass) shadowEngine(next).getJavascriptInterface("WeikeJSBridge");
        nextBridge.nativeInvoke("{\"name\": \"closeWindow\", \"handleID\": \"h5\", \"safeParams\": {}}");
        // closeWindow finishes the screen at once, without a looper run.
        assertTrue(next.isFinishing());
    }

    @Test
    public void legacyPageEventsThroughWKApp() throws Exception {
        RunningApp app = RunningApp.start();
        BaseX5WebActivity page = openPage(app, "13500135304");
        JsEventBridge bridge = (JsEventBridge) shadowEngine(page).getJavascriptInterface("WKApp");

        // An empty type only gives a load-failure toast.
        bridge.toShareCardPage("", 41);
        app.runUntil(() -> false, 100);
        assertEquals("数据加载失败", RunningApp.lastToast());
        // An empty link is refused with a toast.
        bridge.shareUrl("活动", "好活动", "", "http://img/1.png");
        app.runUntil(() -> false, 100);
        assertEquals("分享链接为空", RunningApp.lastToast());
        bridge.toShareCardPage("lecture", 41);
        Activity card = app.runUntil(() -> app.current() instanceof ShareCardActivity, 3000);
        // The lecture id reaches the share card screen as its "id" extra.
        assertEquals(41, card.getIntent().getIntExtra("id", 0));
        card.finish();

        bridge.payByWechat("wx1", "n", "Sign=WXPay", "p", "pp", "s", "1", "vip");
        app.runUntil(() -> false, 100);
        OrderJobsTest.weChatAnswers(app, BaseResp.ErrCode.ERR_COMM);
        app.runUntil(() -> String.valueOf(shadowEngine(page).getLastLoadedUrl()).startsWith("javascript:payResult"), 5000);
        // The legacy bridge answers by loading a javascript: URL rather than evaluating a script,
        // here with code -1 and the type passed in.
        assertEquals("javascript:payResult({\"code\":-1,\"type\":\"vip\"})", shadowEngine(page).getLastLoadedUrl());

        // The page's back call comes on the bridge's thread; the web view goes back on the UI thread.
        shadowEngine(page).setCanGoBack(true);
        Thread back = new Thread(bridge::onBack);
        back.start();
        back.join();
        // No goBack has happened while the bridge's thread runs; it comes only when the UI looper
        // runs the posted step.
        assertEquals(0, shadowEngine(page).getGoBackInvocations());
        app.runUntil(() -> shadowEngine(page).getGoBackInvocations() == 1, 3000);
        assertEquals(1, shadowEngine(page).getGoBackInvocations());

        // A page that added something closes with its id for the screen that opened it.
        bridge.addSuccess("lecture", 7);
        app.runUntil(() -> page.isFinishing(), 3000);
        // The screen's result is RESULT_OK with the added item's id.
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(7, shadowOf(page).getResultIntent().getIntExtra("id", 0));
    }

    @Test
    public void aLinkOpenedBeforeSignInOpensItsPageAfterIt() throws Exception {
        RunningApp app = RunningApp.start();
        app.server.put("/v1/channel/5/info", "{\"channel\": {\"id\": 5, \"name\": \"频道A\"}, \"liveroom\": {\"id\": 9}, \"role\": {}}");
        open(app, "calvonia://channel?channel_id=5&inviter_id=3");
        // Not yet signed in, the link first lands on phone sign-in.
        app.runUntil(() -> app.current() instanceof com.calvonia.account.activity.PhoneLoginActivity, 5000);
        app.signIn("13500135305");
        Activity channel = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        assertEquals(5, channel.getIntent().getIntExtra("channel_id", 0));
        // Query values reach the map as strings, so inviter_id is "3", not 3.
        assertEquals("3", ((HashMap<?, ?>) channel.getIntent().getSerializableExtra("map")).get("inviter_id"));
    }

    private static boolean showing(FragmentActivity main, Class<? extends Fragment> type) {
        // Only fragments that are added and visible count.
        return main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> type.isInstance(f) && f.isVisible());
    }

    @Test
    public void linksOpenPagesAndAnUnknownOneFallsBackToTheUserCentre() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135306");
        open(app, "calvonia://lecture?lecture_id=31");
        Activity lecture = app.runUntil(() -> app.current() instanceof LectureDetailActivity, 5000);
        assertEquals(31, lecture.getIntent().getIntExtra("lecture_id", 0));
        lecture.finish();

        // The main screen running when the link arrives shows the user centre instead.
        FragmentActivity main = (FragmentActivity) app.runUntil(() -> app.current() instanceof MainActivity, 3000);
        assertFalse(showing(main, UserCenterFragment.class));
        // A link with no known page makes the running main screen switch to the user centre.
        open(app, "calvonia://nowhere");
        app.runUntil(() -> showing(main, UserCenterFragment.class), 5000);
        assertTrue(showing(main, UserCenterFragment.class));
    }

    @Test
    public void linksInAPageOpenTheirNativePages() throws Exception {
        RunningApp app = RunningApp.start();
        BaseX5WebActivity page = openPage(app, "13500135307");
        String site = "https://m.app.example";
        // The lecture link needs this lecture's info to open its screen.
        app.server.put("/v1/operating/api/lecture/21/info", "{\"lecture_info\": {\"id\": 21, \"lecture_mode\": \"default\"}}");
        assertTrue(shadowEngine(page).getWebViewClient().shouldOverrideUrlLoading(engine(page), site + "/lecture/21?st=h5"));
        Activity lecture = app.runUntil(() -> app.current() instanceof LectureDetailActivity, 5000);
        assertEquals(21, lecture.getIntent().getIntExtra("lecture_id", 0));
        // Query parameters of the in-page link travel on in the "map" extra.
        assertEquals("h5", ((HashMap<?, ?>) lecture.getIntent().getSerializableExtra("map")).get("st"));
        lecture.finish();

        assertTrue(shadowEngine(page).getWebViewClient().shouldOverrideUrlLoading(engine(page), site + "/channel/5"));
        Activity channel = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        assertEquals(5, channel.getIntent().getIntExtra("channel_id", 0));
        channel.finish();

        // A lecture link without a number is taken but opens nothing; the index page closes the page.
        assertTrue(shadowEngine(page).getWebViewClient().shouldOverrideUrlLoading(engine(page), site + "/lecture/abc"));
        // The current screen is still the page after 500 ms: the link was taken but nothing
        // opened.
        assertTrue(app.runUntil(() -> false, 500) == page);
        assertTrue(shadowEngine(page).getWebViewClient().shouldOverrideUrlLoading(engine(page), site + "/indexpage/home"));
        // The index page link finishes the page at once.
        assertTrue(page.isFinishing());
    }

    @Test
    public void homeBannersRouteToAChannelWithItsCouponOrToAWebPageWithoutTheInviter() throws Exception {
        RunningApp app = RunningApp.start();
        // Two banners: a channel link carrying a coupon, and a web link carrying an inviter id and
        // another parameter.
        app.server.put("/v1/index/info", "{\"banner\": [{\"url\": \"https://m.app.example/channel2/5?discount_code=C1\", \"image\": \"http://img/b1.png\"},"
                + " {\"url\": \"https://m.app.example/act/spring?inviter_id=9&from=banner\", \"image\": \"http://img/b2.png\"}], \"modules\": [], \"guess_lectures\": []}");
        app.server.put("/v1/index/get_first_categories", "{\"category\": []}");
        app.server.put("/v1/channel/5/info", "{\"channel\": {\"id\": 5, \"name\": \"频道A\"}, \"liveroom\": {\"id\": 9}, \"role\": {}}");
        Activity main = app.signIn("13500135308");
        app.runUntil(() -> main.findViewById(R.id.banner) != null, 5000);
        Banner banner = main.findViewById(R.id.banner);
        // Waits until the banner's pager has both pictures.
        app.runUntil(() -> ((android.support.v4.view.ViewPager) banner.findViewById(R.id.bannerViewPager)).getAdapter().getCount() == 2, 5000);
        clickBanner(banner, 0);
        Activity channel = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        assertEquals(5, channel.getIntent().getIntExtra("channel_id", 0));
        // The discount code reaches the channel screen in its "map" extra.
        assertEquals("C1", ((HashMap<?, ?>) channel.getIntent().getSerializableExtra("map")).get("discount_code"));
        channel.finish();

        clickBanner(banner, 1);
        BaseX5WebActivity web = (BaseX5WebActivity) app.runUntil(() -> app.current() instanceof BaseX5WebActivity, 5000);
        // The inviter parameter is dropped from the banner's address while from stays.
        assertEquals("https://m.app.example/act/spring?from=banner", web.mUrl);
    }

    /** Taps the banner's picture at {@code position}, as the banner pages it in. */
    private static void clickBanner(Banner banner, int position) {
        // instantiateItem returns the picture view for that position, which the test taps as a
        // user would.
        android.support.v4.view.ViewPager pager = banner.findViewById(R.id.bannerViewPager);
        ((View) pager.getAdapter().instantiateItem(pager, position)).performClick();
    }
}
