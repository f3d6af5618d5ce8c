/*
 * Robolectric tests that drive the app's buying, coupon and payment screens against the HTTP
 * server that RunningApp stubs by path. Each test starts a fresh RunningApp, registers JSON
 * replies with server.put, opens an activity, polls with runUntil until the screen shows loaded
 * data, clicks views, and then checks both the displayed text and the requests the app sent, read
 * back with app.sent(path). Prices in the JSON are in cents and shown in yuan, so money 3000
 * displays as ¥30.0. WXPayEntryActivity.getInvoiceId is static state that the payment tests wait
 * on. WeChat's answer reaches that activity only through weChatAnswers.
 */
package com.calvonia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvonia.channel.activity.ChannelDetailActivity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.main.activity.SplashActivity;
import com.calvonia.order.activity.CashierActivity;
import com.calvonia.order.activity.CouponCenterActivity;
import com.calvonia.order.activity.PayOrderSuccessActivity;
import com.calvonia.order.fragment.LuckyCouponFragment;
import com.calvonia.room.activity.LiveroomDetailActivity;
import com.calvonia.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;


import apiserver.ApiServer;

/**
 * Jobs of ordering and paying, against the backend stand-in. No WeChat app is
 * installed, so a payment request gets no answer and every order stays unpaid; where a test needs
 * WeChat's answer, it sends one as WeChat does, and only ever a cancelled or failed one.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OrderJobsTest {

    /**
     * A paid, fixed-price channel 5 in room 9 with two lectures; money 3000 against
     * all_lecture_money 5000 gives the header saving 5000 - 3000 = 2000, shown as 立省20.00元. Tests
     * derive variants with String.replace on the exact text "is_cost_fix": true, so that substring
     * must stay as written.
     */
    private static final String CHANNEL = "{\"channel\": {\"id\": 5, \"name\": \"频道A\", \"is_cost_fix\": true, \"need_money\": true,"
            + " \"money\": 3000, \"all_lecture_money\": 5000}, \"liveroom\": {\"id\": 9, \"follower_count\": 12}, \"role\": {},"
            + " \"stats_info\": {\"lecture_count\": 2, \"popular\": 100}, \"lectures\": [{\"id\": 11, \"name\": \"第一课\"}, {\"id\": 12, \"name\": \"第二课\"}]}";

    /**
     * Builds one entry of a coupons array, always scoped to channel 5. extra is spliced in raw
     * after the title, so it must be empty or begin with a comma. status is passed through as
     * coupon_status; in the coupon centre test "available" shows a claim button and "active" shows
     * as already claimed.
     */
    private static String coupon(int id, String code, int price, String extra, String status) {
        return "{\"coupon\": {\"id\": " + id + ", \"code\": \"" + code + "\", \"price\": " + price + ", \"scope\": \"channel\", \"channel_id\": 5,"
                + " \"title\": \"券" + code + "\"" + extra + "}, \"coupon_status\": \"" + status + "\"}";
    }

    /** The order the stand-in makes for a WeChat payment: invoice {@code invoice} and the signed request. */
    private static void orderIs(RunningApp app, long invoice) {
        // Every later POST to /v1/pay/wxpay gets this same reply, including a retry, so a retried
        // order reports the same invoice. The tests wait for getInvoiceId to equal this number.
        // Each test passes a different invoice (71, 72, 73), so a wait cannot pass on a value left
        // in that static state by another test.
        app.server.put("/v1/pay/wxpay", "{\"invoice_id\": " + invoice + ", \"params\": {\"appid\": \"wx1\", \"partnerid\": \"p\", \"prepayid\": \"pp\","
                + " \"package\": \"Sign=WXPay\", \"noncestr\": \"n\", \"timestamp\": \"1\", \"sign\": \"s\"}}");
    }

    /** Signs in, gives the stand-in a paid channel, and buys it from its page: the cashier it opens. */
    private static CashierActivity openChannelCashier(RunningApp app, String phone, String channel) {
        // The sign-in comes first, so the channel page and cashier are opened as a signed-in
        // account.
        app.signIn(phone);
        // The cashier it returns is not yet loaded; callers still wait on its price or discount
        // text.
        return buyOnChannelPage(app, channel);
    }

    /**
     * Can be called again in the same test. Putting the path again replaces the earlier channel
     * reply, so the second page loads the new JSON.
     */
    private static CashierActivity buyOnChannelPage(RunningApp app, String channel) {
        app.server.put("/v1/channel/5/info", channel);
        Activity detail = app.start(ChannelDetailActivity.newIntent(app.app, 5, null));
        // The name appears only once the channel info has loaded; clicking buy earlier could act
        // on an empty page.
        app.runUntil(() -> text(detail, R.id.tv_channel_name).equals("频道A"), 5000);
        detail.findViewById(R.id.tv_buy).performClick();
        // runUntil returns an activity, which is cast here once the condition holds.
        return (CashierActivity) app.runUntil(() -> app.current() instanceof CashierActivity, 5000);
    }

    /**
     * Throws if the view is missing or is not a TextView; the result is compared as a String, so
     * empty text gives "".
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Sends WeChat's answer to a payment the way WeChat does: an intent to the app's pay entry screen. */
    static void weChatAnswers(RunningApp app, int errCode) {
        // errCode is the only field set; the tests pass ERR_COMM or ERR_USER_CANCEL.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        // The plain intent at the end of the failed-payment test lacks this token entry and
        // changes nothing, whereas answers sent through here do.
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.bundle = bundle;
        // send returns false if the SDK could not deliver the intent, which fails the test here
        // rather than in a later timeout.
        assertTrue(MMessageActV2.send(app.app, args));
    }

    /** Lays out a dialog's list and taps its row. */
    private static void tapRow(Dialog dialog, int position) {
        // The list is measured and laid out by hand first; before layout,
        // findViewHolderForAdapterPosition returns null and the click would throw.
        RecyclerView list = dialog.findViewById(com.shifang.edu.R.id.recycler_view);
        // Full 1080 px width and up to 1920 px of height. A row that falls below that height gets
        // no holder, and the click would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * With money 3000, coupon C's enabled threshold of 10000 is over the price and is dropped. D's
     * threshold of 5000 is not enabled, so D is listed. The largest usable saving is A at 500, so
     * 3000 - 500 = 2500 is shown as ¥25.0 and vip_fee 1990 as ¥19.9.
     */
    @Test
    public void buyAChannelAtTheCashierWithTheBestCouponAndItStaysUnpaid() throws Exception {
        RunningApp app = RunningApp.start();
        app.server.put("/v1/liveroom/9/info", "{\"liveroom\": {\"id\": 9, \"vip_info\": {\"vip_fee\": 1990}}, \"role\": {}}");
        // The coupon over its enabled threshold is dropped; the one whose threshold is not enabled stays but can't be used.
        app.server.put("/v1/coupon/channel/5/active_coupons", "{\"coupons\": [" + coupon(2, "B", 300, "", "active") + ","
                + coupon(1, "A", 500, "", "active") + "," + coupon(3, "C", 900, ", \"threshold_enabled\": true, \"threshold_price\": 10000", "active") + ","
                + coupon(4, "D", 100, ", \"threshold_price\": 5000", "active") + "]}");
        CashierActivity cashier = openChannelCashier(app, "13500135101", CHANNEL);
        // The VIP price comes from the room request and the discount from the coupon request; both
        // are awaited, since either can arrive last.
        app.runUntil(() -> text(cashier, R.id.discount_price).contains("5.00") && !text(cashier, R.id.vip_price).isEmpty(), 5000);
        assertEquals("已优惠¥5.00", text(cashier, R.id.discount_price));
        assertEquals("¥25.0", text(cashier, R.id.final_price));
        assertEquals("¥19.9", text(cashier, R.id.vip_price));
        // The channel's two lectures are listed under the saving on the whole channel.
        BaseQuickAdapter<?, ?> lectures = (BaseQuickAdapter<?, ?>) ((RecyclerView) cashier.findViewById(com.shifang.edu.R.id.recycler_view)).getAdapter();
        assertEquals(2, lectures.getData().size());
        assertEquals("立省20.00元", ((TextView) lectures.getHeaderLayout().findViewById(R.id.save_immediately)).getText().toString());
        // The cashier claims the coupon it picks on its own; the first claim carries code A.
        app.runUntil(() -> !app.sent("/v1/coupon/accept").isEmpty(), 5000);
        assertEquals("A", app.sent("/v1/coupon/accept").get(0).fields.get("code").getAsString());

        // The coupon list offers the three left; the one over its threshold is refused.
        cashier.findViewById(R.id.discount_panel).performClick();
        // The coupon sheet is read as the most recent dialog Robolectric recorded, so nothing else
        // may open a dialog between the click and this line.
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Three rows remain, B, A and D, in the server's order without C, so position 2 is D.
        assertEquals(3, ((RecyclerView) sheet.findViewById(com.shifang.edu.R.id.recycler_view)).getAdapter().getItemCount());
        // D's threshold 5000 is shown as 50.00 and is above the 3000 price, hence the refusal
        // toast.
        tapRow(sheet, 2);
        assertEquals("满50.00元可用", RunningApp.lastToast());

        orderIs(app, 71);
        cashier.findViewById(R.id.go2pay).performClick();
        app.runUntil(() -> WXPayEntryActivity.getInvoiceId() == 71, 5000);
        // query is the form of the request as recorded by the server.
        String order = app.sent("/v1/pay/wxpay").get(0).query;
        // The fee is the full 3000, not 2500; the coupon travels as discount_code and discount_id
        // for the order to apply.
        for (String field : new String[] {"product=pay_channel", "channel_id=5", "fee=3000", "discount_code=A", "discount_id=1", "trade_type=APP"}) {
            assertTrue(order, order.contains(field));
        }
        // WeChat is asked to pay invoice 71; no WeChat app answers, so the order stays unpaid on the cashier.
        assertEquals(71L, WXPayEntryActivity.getInvoiceId());
        // With a condition that never holds, runUntil just runs the app for 1000 ms and returns
        // the current activity; this shows no screen change follows the unanswered request.
        assertTrue(app.runUntil(() -> false, 1000) instanceof CashierActivity);
    }

    /**
     * Neither variant puts coupon or room replies, and the relay case also checks that these
     * requests were never made.
     */
    @Test
    public void relayAndTimePaidChannelsGetNoVipOfferNoCouponsAndNoPrice() throws Exception {
        // A relay channel shows the no-coupon text and the plain ¥30.0, and sends neither the
        // coupon nor the room request.
        RunningApp app = RunningApp.start();
        CashierActivity relay = openChannelCashier(app, "13500135102", CHANNEL.replace("\"is_cost_fix\": true", "\"is_cost_fix\": true, \"is_relay\": true"));
        app.runUntil(() -> text(relay, R.id.discount_price).length() > 0, 5000);
        assertEquals("暂无可用优惠券", text(relay, R.id.discount_price));
        assertEquals("¥30.0", text(relay, R.id.final_price));
        assertTrue(app.sent("/v1/coupon/channel/5/active_coupons").isEmpty());
        assertTrue(app.sent("/v1/liveroom/9/info").isEmpty());

        // Reached with the same signed-in app; only is_cost_fix changes to false.
        Activity timePaid = buyOnChannelPage(app, CHANNEL.replace("\"is_cost_fix\": true", "\"is_cost_fix\": false"));
        app.runUntil(() -> timePaid.findViewById(R.id.warning).getVisibility() == View.VISIBLE, 5000);
        assertEquals("该专栏暂不支持按时间付费", text(timePaid, R.id.warning));
        assertFalse(timePaid.findViewById(R.id.discount_panel).isEnabled());
        // A time-paid channel gets a warning, a disabled coupon panel and a final price of zero.
        assertEquals("¥0.0", text(timePaid, R.id.final_price));
    }

    /**
     * Lecture 31 costs 990 (¥9.9) and belongs to channel 5 at 3000 (¥30.0). The channel info reply
     * is put too, since the cashier loads the whole channel.
     */
    @Test
    public void aLectureInAPaidChannelOffersTheWholeChannelAtTheCashier() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135103");
        app.server.put("/v1/lecture/31/info", "{\"lecture\": {\"id\": 31, \"name\": \"第一课\", \"lecture_type\": \"pay_lecture\", \"money\": 990},"
                + " \"channel\": {\"id\": 5, \"name\": \"频道A\", \"is_cost_fix\": true, \"need_money\": true, \"money\": 3000}, \"liveroom\": {\"id\": 9}, \"role\": {}, \"stats\": {}}");
        app.server.put("/v1/channel/5/info", CHANNEL);
        Activity lecture = app.start(LectureDetailActivity.newIntent(app.app, 31, null));
        app.runUntil(() -> text(lecture, R.id.tv_lecture_price).length() > 0, 5000);
        assertEquals("¥9.9", text(lecture, R.id.tv_lecture_price));
        assertEquals("¥30.0", text(lecture, R.id.tv_channel_price));
        lecture.findViewById(R.id.ll_pay_channel).performClick();
        // The cashier is reached from the lecture page's channel row, not from the channel page.
        CashierActivity cashier = (CashierActivity) app.runUntil(() -> app.current() instanceof CashierActivity, 5000);
        app.runUntil(() -> text(cashier, R.id.final_price).equals("¥30.0"), 5000);
        // The channel is the one chosen, with its lectures listed; the lecture itself is not loaded for sale.
        assertTrue(cashier.findViewById(R.id.buy_channel_panel).isSelected());
        assertFalse(cashier.findViewById(R.id.buy_lecture_panel).isSelected());
        // Exactly one request, the lecture page's own; the cashier did not fetch the lecture
        // again.
        assertTrue(app.sent("/v1/lecture/31/info").size() == 1);
        // Two rows, the two lectures in CHANNEL.
        assertEquals(2, ((BaseQuickAdapter<?, ?>) ((RecyclerView) cashier.findViewById(com.shifang.edu.R.id.recycler_view)).getAdapter()).getData().size());
    }

    /**
     * B (price 300, available) shows ¥3 with a claim button. A (500, active, threshold 1050) shows
     * ¥5, 满10.50可用 and 已领取.
     */
    @Test
    public void claimACouponInTheCouponCentreOrByItsCode() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135104");
        // The room's coupons (of its channel 5); the centre is opened from the room's page, reached by a link.
        app.server.put("/v1/coupon/liveroom/9/active_coupons", "{\"coupons\": [" + coupon(2, "B", 300, "", "available") + ","
                + coupon(1, "A", 500, ", \"threshold_enabled\": true, \"threshold_price\": 1050", "active") + "]}");
        // An empty object is enough for both claims below to count as accepted.
        app.server.put("/v1/coupon/accept", "{}");
        // The room is reached the way a link opens it, through the splash screen, which then
        // routes on liveroom_id=9; the longer 8000 ms wait covers that extra hop.
        app.start(new Intent(Intent.ACTION_VIEW, Uri.parse("calvonia://liveroom?liveroom_id=9")).setClass(app.app, SplashActivity.class));
        Activity room = app.runUntil(() -> app.current() instanceof LiveroomDetailActivity, 8000);
        // The centre's entry is found by its visible label 优惠券 anywhere in the room page's view
        // tree.
        RunningApp.find(room.getWindow().getDecorView(), "优惠券"::equals).performClick();
        Activity centre = app.runUntil(() -> app.current() instanceof CouponCenterActivity, 5000);
        RecyclerView list = centre.findViewById(com.shifang.edu.R.id.recycler_view);
        app.runUntil(() -> list.getAdapter().getItemCount() == 2, 5000);
        assertTrue(RunningApp.screen(centre), RunningApp.screen(centre).contains("[优惠券, 输入优惠码, ¥3, 券B, 长期有效, 立即领取, ¥5, 满10.50可用, 券A, 长期有效, 已领取]"));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        app.runUntil(() -> !app.sent("/v1/coupon/accept").isEmpty(), 5000);
        ApiServer.Recorded claim = app.sent("/v1/coupon/accept").get(0);
        // A listed coupon is claimed for its own scope and object: channel, code B, channel id 5.
        assertEquals("channel B 5", claim.fields.get("scope").getAsString() + " " + claim.fields.get("code").getAsString() + " " + claim.fields.get("object_id").getAsString());
        // Runs the app for 300 ms so the reply is applied to the row before its label is read.
        app.runUntil(() -> false, 300);
        assertEquals("已领取", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.accept)).getText().toString());
        // A claimed coupon is not claimed again.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // A is already claimed, so tapping it only shows a toast; this is checked right after the
        // click, with no further request awaited.
        assertEquals("已经领取了，不要贪心哦", RunningApp.lastToast());

        // A code typed in: an empty one is refused in the dialog, a filled one is claimed for the centre's scope.
        centre.findViewById(R.id.input_coupon_code).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        // Confirming with nothing typed is refused inside the dialog with a warning, and the
        // dialog stays up for the retry below.
        input.findViewById(R.id.dialogPositive).performClick();
        assertEquals("优惠码不能为空", ((TextView) input.findViewById(R.id.dialogWarning)).getText().toString());
        ((EditText) input.findViewById(R.id.dialogInput)).setText("VIP8");
        // A typed code is claimed for the centre's own scope, room 9, not for a coupon's channel.
        input.findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> app.sent("/v1/coupon/accept").size() == 2, 5000);
        ApiServer.Recorded typed = app.sent("/v1/coupon/accept").get(1);
        assertEquals("liveroom VIP8 9", typed.fields.get("scope").getAsString() + " " + typed.fields.get("code").getAsString() + " " + typed.fields.get("object_id").getAsString());
        // The dialog closes only after the claim reply; the toast is checked after that.
        app.runUntil(() -> !input.isShowing(), 5000);
        assertEquals("领取成功，由于领券的人太多，稍后再下发到你手中", RunningApp.lastToast());
    }

    /**
     * Uses the full-price CHANNEL with no coupon reply; the wait on discount text covers the
     * coupon lookup finishing either way.
     */
    @Test
    public void weChatsFailedOrCancelledAnswerKeepsTheOrderUnpaidAndOffersARetry() throws Exception {
        RunningApp app = RunningApp.start();
        CashierActivity cashier = openChannelCashier(app, "13500135105", CHANNEL);
        app.runUntil(() -> text(cashier, R.id.discount_price).length() > 0, 5000);
        orderIs(app, 72);
        cashier.findViewById(R.id.go2pay).performClick();
        app.runUntil(() -> WXPayEntryActivity.getInvoiceId() == 72, 5000);

        // A failed answer gives both a toast and a retry dialog; its positive button sends a
        // second order request.
        weChatAnswers(app, BaseResp.ErrCode.ERR_COMM);
        app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        assertEquals("支付失败", RunningApp.lastToast());
        Dialog retry = ShadowDialog.getLatestDialog();
        assertEquals("支付失败", ((TextView) retry.findViewById(R.id.dialogTitle)).getText().toString());
        retry.findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> app.sent("/v1/pay/wxpay").size() == 2, 5000);

        // A cancel answer only toasts and leaves the cashier in front; runUntil returns the
        // current activity once the toast matches.
        weChatAnswers(app, BaseResp.ErrCode.ERR_USER_CANCEL);
        Activity reached = app.runUntil(() -> "支付已取消".equals(RunningApp.lastToast()), 5000);
        assertEquals("支付已取消", RunningApp.lastToast());
        assertTrue(reached instanceof CashierActivity);
        // An intent that does not come from WeChat is not taken for an answer.
        app.start(new Intent(app.app, WXPayEntryActivity.class));
        assertEquals("支付已取消", RunningApp.lastToast());
        // Only the success page fetches a lucky coupon, so no such request shows that the success
        // page was never opened.
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.contains("luck_coupon")));
    }

    /**
     * Only coupon A is offered, so it is the one the cashier applies, shown as 5.00 off.
     */
    @Test
    public void theRetryAfterAFailedPaymentAsksTheSameFeeWithTheSameCoupon() throws Exception {
        RunningApp app = RunningApp.start();
        app.server.put("/v1/coupon/channel/5/active_coupons", "{\"coupons\": [" + coupon(1, "A", 500, "", "active") + "]}");
        CashierActivity cashier = openChannelCashier(app, "13500135110", CHANNEL);
        app.runUntil(() -> text(cashier, R.id.discount_price).contains("5.00"), 5000);
        orderIs(app, 73);
        cashier.findViewById(R.id.go2pay).performClick();
        app.runUntil(() -> WXPayEntryActivity.getInvoiceId() == 73, 5000);

        weChatAnswers(app, BaseResp.ErrCode.ERR_COMM);
        app.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
        app.runUntil(() -> app.sent("/v1/pay/wxpay").size() == 2, 5000);
        // The coupon is taken off by the order itself, so the retry sends the full fee as the first order did.
        String retry = app.sent("/v1/pay/wxpay").get(1).query;
        // Same full fee and same coupon fields as the first order, not the discounted 2500.
        for (String field : new String[] {"product=pay_channel", "fee=3000", "discount_code=A", "discount_id=1"}) {
            assertTrue(retry, retry.contains(field));
        }
        // After the retry the app still stays on the cashier, because the retried order is not
        // answered.
        assertTrue(app.runUntil(() -> false, 500) instanceof CashierActivity);
    }

    /**
     * Opened directly with product pay_lecture, target 5 and invoice 77. The invoice selects the
     * lucky coupon path /generate/77, and the target gives the 去学习 button.
     */
    @Test
    public void theSuccessPageRecommendsChannelsAndOffersTheLuckyCoupon() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135106");
        app.server.put("/v1/index/recommend", "{\"recommends\": [{\"id\": 5, \"name\": \"频道A\", \"type\": \"channel\"}, {\"id\": 6, \"name\": \"频道B\", \"type\": \"channel\"}]}");
        app.server.put("/v1/coupon/luck_coupon/generate/77", "{\"share_title\": \"幸运券\", \"share_url\": \"http://share/77\"}");
        // The page WeChat's paid answer opens from the cashier; no payment is made here, the page is opened as the cashier opens it.
        FragmentActivity success = (FragmentActivity) app.start(PayOrderSuccessActivity.newIntent(app.app, "pay_lecture", 5, 77));
        assertEquals("支付成功", text(success, R.id.success));
        assertEquals("去学习", text(success, R.id.go_target));
        RecyclerView list = success.findViewById(com.shifang.edu.R.id.recycler_view);
        // Both the two-row recommendation list and the lucky coupon fragment load asynchronously,
        // so both are awaited.
        app.runUntil(() -> list.getAdapter().getItemCount() == 2 && success.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LuckyCouponFragment), 5000);
        assertTrue(RunningApp.screen(success), RunningApp.screen(success).contains("频道A") && RunningApp.screen(success).contains("频道B"));

        LuckyCouponFragment lucky = (LuckyCouponFragment) success.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LuckyCouponFragment).findFirst().get();
        // Sharing requests the share info exactly once and ends in the 分享失败 toast.
        lucky.getView().findViewById(R.id.share).performClick();
        app.runUntil(() -> "分享失败".equals(RunningApp.lastToast()), 5000);
        assertEquals(1, app.sent("/v1/coupon/luck_coupon/generate/77").size());

        // Laid out by hand for the same reason as in tapRow, since this list is in the activity
        // rather than a dialog.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity channel = app.runUntil(() -> app.current() instanceof ChannelDetailActivity, 5000);
        // Row 1 is the second recommendation, so the channel page opens with channel_id 6.
        assertEquals(6, channel.getIntent().getIntExtra("channel_id", 0));
    }

    /**
     * Share is tapped and the fragment is cancelled at once, so the share info reply arrives after
     * the close. Once the request is seen and 500 ms have passed, no failure toast may have
     * appeared.
     */
    @Test
    public void aLuckyCouponClosedBeforeItsShareInfoArrivesShowsNoError() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135108");
        app.server.put("/v1/coupon/luck_coupon/generate/78", "{\"share_title\": \"幸运券\", \"share_url\": \"http://share/78\"}");
        FragmentActivity success = (FragmentActivity) app.start(PayOrderSuccessActivity.newIntent(app.app, "pay_lecture", 5, 78));
        app.runUntil(() -> success.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof LuckyCouponFragment), 5000);
        View lucky = success.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof LuckyCouponFragment).findFirst().get().getView();
        lucky.findViewById(R.id.share).performClick();
        lucky.findViewById(R.id.cancel).performClick();
        app.runUntil(() -> app.sent("/v1/coupon/luck_coupon/generate/78").size() == 1, 5000);
        app.runUntil(() -> false, 500);
        assertFalse("分享失败".equals(RunningApp.lastToast()));
    }

    /**
     * Target -1 and invoice 0: the button reads 返回首页 and leads to MainActivity, and no lucky
     * coupon request is made.
     */
    @Test
    public void withoutATargetTheSuccessPageLeadsHome() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135107");
        Activity success = app.start(PayOrderSuccessActivity.newIntent(app.app, "pay_channel", -1, 0));
        assertEquals("返回首页", text(success, R.id.go_target));
        success.findViewById(R.id.go_target).performClick();
        assertTrue(app.runUntil(() -> app.current() instanceof MainActivity, 5000) instanceof MainActivity);
        // Without an invoice there is no lucky coupon to check.
        assertTrue(app.server.requests().stream().noneMatch(r -> r.path.contains("luck_coupon")));
    }

    /**
     * The lecture JSON is left open so each case can close it, either bare or after a
     * lecture_access entry.
     */
    @Test
    public void aPaidLectureIsBoughtNotEnteredUntilTheAccountHasAccess() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135108");
        String lecture = "{\"lecture\": {\"id\": 32, \"name\": \"付费课\", \"lecture_type\": \"pay_lecture\", \"money\": 990}, \"liveroom\": {\"id\": 9}, \"role\": {}, \"stats\": {}";
        app.server.put("/v1/lecture/32/info", lecture + "}");
        Activity page = app.start(LectureDetailActivity.newIntent(app.app, 32, null));
        // The button text fills only after the lecture info loads.
        app.runUntil(() -> text(page, R.id.tv_top_single_button).length() > 0, 5000);
        // 990 cents is shown as ¥9.9 in the buy label.
        assertEquals("购买课程 ¥9.9", text(page, R.id.tv_top_single_button));
        page.findViewById(R.id.ll_single_button).performClick();
        CashierActivity cashier = (CashierActivity) app.runUntil(() -> app.current() instanceof CashierActivity, 5000);
        app.runUntil(() -> text(cashier, R.id.final_price).equals("¥9.9"), 5000);
        // Entered from a single lecture, the cashier selects the lecture rather than a channel.
        assertTrue(cashier.findViewById(R.id.buy_lecture_panel).isSelected());
        // Without access the classroom is not even asked for.
        assertTrue(app.sent("/v1/classroom/32/info").isEmpty());

        // The same lecture for an account that already has access to it: the classroom is fetched.
        app.server.put("/v1/lecture/32/info", lecture + ", \"lecture_access\": {\"granted\": true}}");
        // Opens a second page for the same lecture after the reply is replaced; only this page
        // gets granted access.
        app.start(LectureDetailActivity.newIntent(app.app, 32, null));
        app.runUntil(() -> !app.sent("/v1/classroom/32/info").isEmpty(), 5000);
        // With access granted the classroom is requested, exactly once.
        assertEquals(1, app.sent("/v1/classroom/32/info").size());
    }

    /**
     * Lecture 33 is a password lecture with no price.
     */
    @Test
    public void aPasswordLectureAsksForItsPasswordAndRefusesAnEmptyOne() throws Exception {
        RunningApp app = RunningApp.start();
        app.signIn("13500135109");
        app.server.put("/v1/lecture/33/info", "{\"lecture\": {\"id\": 33, \"name\": \"密码课\", \"lecture_type\": \"password_lecture\"}, \"liveroom\": {\"id\": 9}, \"role\": {}, \"stats\": {}}");
        Activity page = app.start(LectureDetailActivity.newIntent(app.app, 33, null));
        app.runUntil(() -> text(page, R.id.tv_top_single_button).length() > 0, 5000);
        assertEquals("输入密码", text(page, R.id.tv_top_single_button));
        page.findViewById(R.id.ll_single_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming an empty password shows a warning and sends no check request.
        dialog.findViewById(R.id.dialogPositive).performClick();
        assertEquals("密码不能为空", ((TextView) dialog.findViewById(R.id.dialogWarning)).getText().toString());
        assertTrue(app.sent("/v1/lecture/33/check_password").isEmpty());
        ((EditText) dialog.findViewById(R.id.dialogInput)).setText("1234");
        dialog.findViewById(R.id.dialogPositive).performClick();
        // The check request is awaited through the dialog closing, then its password field is
        // read.
        app.runUntil(() -> !dialog.isShowing(), 5000);
        assertEquals("1234", app.sent("/v1/lecture/33/check_password").get(0).fields.get("password").getAsString());
        // The lecture is loaded again for the access the server now grants; still none here, so still no classroom.
        app.runUntil(() -> app.sent("/v1/lecture/33/info").size() >= 2, 5000);
        assertTrue(app.sent("/v1/lecture/33/info").size() >= 2);
        assertTrue(app.sent("/v1/classroom/33/info").isEmpty());
    }
}
