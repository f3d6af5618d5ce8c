/*
 * Checkout screen where the user pays for one of three goods: a liveroom VIP membership, a single
 * lecture or a fixed-cost channel, picked by the panel constant held in from. Static builders put
 * ids, order type and a discount map into an Intent. onCreate parses that Intent and starts the
 * info requests, and each result fills its panel and may preselect it. A fixed-cost channel or a
 * lecture then reports its price through onInfoRequestSuccess, which sets the coupon limit and
 * loads coupons for the current panel; the first coupon left after filtering and sorting is
 * applied automatically. refreshFinalPrice shows the selected panel's price minus couponPrice,
 * go2pay passes payAmount and the coupon to createOrder, and payment outcomes come back as
 * TaggedValueSlot events in onEvent.
 */
package com.calvonia.order.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.AnalyticsTracker;
import com.calvonia.AppCache;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.model.BaseDiscountModel;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.model.AppAcceptCouponModel;
import com.calvonia.channel.model.ChannelInfoModel;
import com.calvonia.channel.model.ChannelLectureModel;
import com.calvonia.classroom.session.ServerTime;
import com.calvonia.lecture.adapter.BuyFixedPayChannelInLectureAdapter;
import com.calvonia.lecture.model.LectureInfoModel;
import com.calvonia.lecture.model.LimitMoneyModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.LoadingObserver;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.OrderPriceHelper;
import com.calvonia.order.callback.PriceInfoCallback;
import com.calvonia.order.fragment.CouponDialog;
import com.calvonia.order.model.Coupon;
import com.calvonia.order.model.CouponsModel;
import com.calvonia.pay.WechatPayManager;
import com.calvonia.pay.model.WechatPayInfo;
import com.calvonia.room.model.LiveroomInfoModel;
import com.calvonia.wxapi.WXPayEntryActivity;
import com.util.toast.ToastUtil;
import com.widget.dialog.WeikeDialog;
import com.widget.toolbar.ToolbarConfig;

import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Implements its own PriceInfoCallback and CouponDialog listener, so price results from the
 * loaders and coupon picks from the dialog both land in this same instance.
 */
public class CashierActivity extends BaseActivity implements View.OnClickListener, PriceInfoCallback, CouponDialog.CouponListener {
    /**
     * These panel values are also the values of from.
     */
    public static final int CHOOSE_CHANNEL = 102;
    public static final int CHOOSE_LECTURE = 103;
    public static final int CHOOSE_LIVEROOM = 101;
    /**
     * Default for every int extra read in parseIntent and the channel id BuyFromLecture stores
     * when there is no channel; from and orderType also start at it.
     */
    public static final int ERROR_CODE = -1024;
    /**
     * Order types decide which info requests onCreate makes and which warning shows, and they are
     * passed along to tracking; they are never used as prices.
     */
    public static final int TYPE_CHANNEL_LECTURE = 2;
    public static final int TYPE_FIX_PAY_CHANNEL = 3;
    public static final int TYPE_LIVEROOM_VIP = 5;
    public static final int TYPE_SINGLE_LECTURE = 1;
    public static final int TYPE_TIME_PAY_CHANNEL = 4;
    private BuyFixedPayChannelInLectureAdapter adapter;
    /**
     * Price reported by onInfoRequestSuccess, in the same hundredths as the other prices;
     * loadCoupons drops coupons whose threshold is above it.
     */
    private int balance;
    private LinearLayout buyLecturePanel;
    private TextView channelName;
    private TextView channelNormalMoney;
    private TextView channelOriginPrice;
    private LinearLayout channelPanel;
    /**
     * Promo price when an enabled promo exists, otherwise the channel money; set by showChannel
     * and read by refreshFinalPrice.
     */
    private int channelPrice;
    private CouponDialog couponPanel;
    private String discountCode;
    private TextView discountText;
    private TextView finalPrice;
    private RelativeLayout finalOrderPanel;
    private TextView go2pay;
    private TextView goodsFans;
    private ImageView goodsAvatar;
    private TextView goodsName;
    private TextView goodsPopular;
    private boolean isNewResell;
    private boolean isRelay;
    private LinearLayout liveroomVipPanel;
    private TextView lectureName;
    private TextView lectureOriginalPrice;
    /**
     * Limit price while it is valid, otherwise the lecture money; stays 0 until showLecture runs.
     */
    private int lecturePrice;
    private LinearLayout llChannelPanel;
    private LinearLayout discountPanel;
    private TextView warningText;
    private TextView vipPrice;
    private RecyclerView recyclerView;
    /**
     * Set only when the VIP panel is shown, so it stays 0 for relay goods and for viewers who are
     * already VIP.
     */
    private int vipFee;
    private int channelId;
    /**
     * Starts as the Intent value and is changed by selectPanel, so it also picks the coupon scope
     * in autoAcceptCoupon and the product in createOrder.
     */
    private int from = ERROR_CODE;
    private int liveroomId;
    private int lectureId;
    /**
     * Pre-coupon price of the selected panel, written only by refreshFinalPrice and sent as fee
     * when ordering or retrying.
     */
    private int payAmount;
    private int orderType = ERROR_CODE;
    private int couponPrice;
    /**
     * 0 means no coupon: createOrder then sends no discount_id, and go2pay blocks only a negative
     * id.
     */
    private int couponId;
    /**
     * Panel for which the coupon dialog was last opened; -1 until the first open, so the first tap
     * always takes the switching branch in onClick.
     */
    private int lastDiscountFrom = -1;
    private String couponCode;
    private ArrayList<ChannelLectureModel> channelLectures = new ArrayList<>();
    private boolean fromChannelLecture = false;
    /**
     * Read when the coupon response is filtered, not when loadCoupons is called; while it is still
     * empty, lecture-scope loads keep liveroom coupons.
     */
    private String lectureMode = "";
    private boolean selectChannel = false;

    /**
     * Points at this activity, so the loaders' calls reach onInfoRequestSuccess and
     * onInfoRequestFailed below.
     */
    private PriceInfoCallback callback = this;

    /**
     * Opens on the channel panel; orderType is fixed-pay or time-pay from is_cost_fix, and
     * lectureId is ERROR_CODE because no lecture is involved. The discount map goes in as the
     * "map" extra next to the ids.
     */
    public static Intent BuyFromChannel(Context context, ChannelInfoModel model, HashMap<String, Object> discountMap) {
        Intent intent = new Intent(context, CashierActivity.class);
        intent.putExtra("from", CHOOSE_CHANNEL);
        intent.putExtra("orderType", model.getChannel().isIs_cost_fix() ? TYPE_FIX_PAY_CHANNEL : TYPE_TIME_PAY_CHANNEL);
        intent.putExtra("liveroomId", model.getLiveroom().getId());
        intent.putExtra("channelId", model.getChannel().getId());
        intent.putExtra("lectureId", ERROR_CODE);
        intent.putExtra("isRelay", model.getChannel().isIs_relay());
        intent.putExtra("map", discountMap);
        return intent;
    }

    public static Intent BuyFromLecture(Context context, LectureInfoModel model, HashMap<String, Object> discountMap) {
        return BuyFromLecture(context, model, discountMap, false);
    }

    /**
     * With selectChannel the screen opens on the channel panel instead of the lecture panel. Any
     * lecture type other than pay_lecture or pay_channel becomes a channel-lecture order when the
     * model has a channel, and a single-lecture order otherwise.
     */
    public static Intent BuyFromLecture(Context context, LectureInfoModel model, HashMap<String, Object> discountMap, boolean selectChannel) {
        Intent intent = new Intent(context, CashierActivity.class);
        if (selectChannel) {
            intent.putExtra("from", CHOOSE_CHANNEL);
        } else {
            intent.putExtra("from", CHOOSE_LECTURE);
        }
        switch (model.getLecture().getLecture_type()) {
            case "pay_lecture":
                intent.putExtra("orderType", TYPE_SINGLE_LECTURE);
                break;
            case "pay_channel":
                intent.putExtra("orderType", TYPE_CHANNEL_LECTURE);
                break;
            default:
                if (model.getChannel() != null) {
                    intent.putExtra("orderType", TYPE_CHANNEL_LECTURE);
                    break;
                } else {
                    intent.putExtra("orderType", TYPE_SINGLE_LECTURE);
                    break;
                }
        }
        intent.putExtra("liveroomId", model.getLiveroom().getId());
        // Without a channel the id is ERROR_CODE, which fails the channelId > 0 test in onCreate,
        // so no channel info is requested.
        intent.putExtra("channelId", model.getChannel() == null ? ERROR_CODE : model.getChannel().getId());
        intent.putExtra("lectureId", model.getLecture().getId());
        intent.putExtra("isRelay", model.getLecture().isIs_relay());
        intent.putExtra("map", discountMap);
        intent.putExtra("selectChannel", selectChannel);
        return intent;
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashier);
        ToolbarConfig config = new ToolbarConfig();
        config.title = getString(R.string.my_orders);
        config.showNavigationIcon = true;
        config.showTitle = true;
        config.navigationIconRes = R.drawable.ic_back_light;
        setToolBar(R.id.toolbar, config);
        // Must run before initViews and the loaders, since both read from, orderType, isRelay and
        // the ids it sets.
        parseIntent(getIntent());
        initViews();
        // Relay goods skip the liveroom request, so the VIP panel can never appear for them.
        if (!this.isRelay) {
            loadLiveroomInfo();
        }
        // A channel purchase, including a lecture opened with selectChannel, loads channel info;
        // its success path is what triggers the coupon load.
        if (this.from == CHOOSE_CHANNEL) {
            loadChannelInfo();
        }
        if (this.from == CHOOSE_LECTURE) {
            // A lecture with a positive channel id also loads the channel and sets
            // fromChannelLecture for order tracking; only a single-lecture order loads the lecture
            // itself, so a channel-lecture order shows channel data alone.
            if (this.channelId > 0) {
                this.fromChannelLecture = true;
                loadChannelInfo();
            }
            if (this.orderType == TYPE_SINGLE_LECTURE) {
                loadLectureInfo();
            }
        }
        MTA.trackEvent("ca_page_v");
    }

    private void parseIntent(Intent intent) {
        // A null Intent finishes the screen and leaves every field at its default.
        if (intent == null) {
            finish();
            return;
        }
        this.from = intent.getIntExtra("from", ERROR_CODE);
        this.orderType = intent.getIntExtra("orderType", ERROR_CODE);
        this.liveroomId = intent.getIntExtra("liveroomId", ERROR_CODE);
        this.channelId = intent.getIntExtra("channelId", ERROR_CODE);
        this.lectureId = intent.getIntExtra("lectureId", ERROR_CODE);
        this.isRelay = intent.getBooleanExtra("isRelay", false);
        this.selectChannel = intent.getBooleanExtra("selectChannel", false);
        // is_new_resell later turns off coupon loading, and discount_code moves the coupon with
        // that code to the front in loadCoupons.
        Map<String, Object> map = InviteParamsUtil.getMapExtra(getIntent());
        if (map.containsKey("is_new_resell")) {
            this.isNewResell = (Boolean) map.get("is_new_resell");
        }
        if (map.containsKey("discount_code")) {
            this.discountCode = (String) map.get("discount_code");
        }
    }

    private void initViews() {
        this.goodsAvatar = findView(R.id.goods_avatar);
        this.goodsName = findView(R.id.goods_name);
        this.goodsFans = findView(R.id.goods_fans);
        this.goodsPopular = findView(R.id.goods_popular);
        this.discountPanel = findView(R.id.discount_panel);
        // Stays disabled until onInfoRequestSuccess, so the coupon dialog cannot be opened before
        // a price has been reported.
        this.discountPanel.setEnabled(false);
        this.discountPanel.setOnClickListener(this);
        this.discountText = findView(R.id.discount_price);
        this.liveroomVipPanel = findView(R.id.liveroom_vip_panel);
        this.liveroomVipPanel.setOnClickListener(this);
        this.vipPrice = findView(R.id.vip_price);
        this.warningText = findView(R.id.warning);
        this.buyLecturePanel = findView(R.id.buy_lecture_panel);
        this.buyLecturePanel.setOnClickListener(this);
        this.lectureName = findView(R.id.lecture_name);
        this.lectureOriginalPrice = findView(R.id.lecture_original_price);
        this.channelPanel = findView(R.id.buy_channel_panel);
        this.llChannelPanel = findView(R.id.ll_buy_channel_panel);
        this.llChannelPanel.setOnClickListener(this);
        this.channelPanel.setOnClickListener(this);
        this.channelName = findView(R.id.channel_name);
        this.channelOriginPrice = findView(R.id.channel_origin_price);
        this.channelNormalMoney = findView(R.id.tv_normal_money_channel);
        this.recyclerView = findView(com.shifang.edu.R.id.recycler_view);
        this.adapter = new BuyFixedPayChannelInLectureAdapter(this.channelLectures);
        this.recyclerView.addItemDecoration(SimpleItemDecoration.create(this, createDividerStyle()));
        this.recyclerView.setAdapter(this.adapter);
        // In lecture mode the channel's lecture list starts dimmed; onClick restores full alpha
        // only when the channel panel is chosen.
        if (this.from == CHOOSE_LECTURE) {
            this.recyclerView.setAlpha(0.5f);
        }
        this.finalPrice = findView(R.id.final_price);
        // Shows zero until a panel is selected and priced by refreshFinalPrice.
        this.finalPrice.setText(getString(R.string.rmb_short, Double.valueOf(0.0)));
        this.go2pay = findView(R.id.go2pay);
        this.go2pay.setOnClickListener(this);
        this.finalOrderPanel = findView(R.id.final_order_panel);
    }

    private void enableDiscountPanel() {
        this.discountPanel.setEnabled(true);
    }

    private DecorationStyle createDividerStyle() {
        DecorationStyle style = new DecorationStyle();
        style.startInset = 0;
        style.dividerColor = R.color.transparent;
        return style;
    }

    /**
     * Created lazily from onClick, loadCoupons and onInfoRequestSuccess; each checks for null
     * first, so one dialog is kept for the screen's lifetime.
     */
    private void createCouponDialog() {
        this.couponPanel = new CouponDialog(this);
        this.couponPanel.setListener(this);
    }

    /**
     * Marks exactly one of the three panels as selected; refreshFinalPrice reads these selected
     * flags, not from, so both must be kept in step through this method.
     */
    private void selectPanel(int panel) {
        this.from = panel;
        this.liveroomVipPanel.setSelected(this.from == CHOOSE_LIVEROOM);
        this.buyLecturePanel.setSelected(this.from == CHOOSE_LECTURE);
        this.channelPanel.setSelected(this.from == CHOOSE_CHANNEL);
    }

    /**
     * Called by both showChannel and showLecture, so when both run the header keeps the data from
     * whichever call came last.
     */
    private void showGoodsInfo(String coverUrl, String name, int followerCount, int popNumber) {
        Glide.with(this).load(coverUrl).into(this.goodsAvatar);
        this.goodsName.setText(name);
        this.goodsFans.setText(getString(R.string.fans, Integer.valueOf(followerCount)));
        this.goodsPopular.setText(buildPopularText(popNumber));
    }

    /**
     * Shows the VIP panel only for non-relay goods whose liveroom has VIP info with a nonzero fee
     * and whose viewer is not already VIP; each failed check returns before the panel becomes
     * visible or vipFee is set.
     */
    private void showLiveroomVip(LiveroomInfoModel liveroomInfo) {
        if (this.isRelay) {
            return;
        }
        if (liveroomInfo.getLiveroom().getVip_info() == null) {
            return;
        }
        if (liveroomInfo.getRole().isIs_liveroom_vip()) {
            return;
        }
        if (liveroomInfo.getLiveroom().getVip_info().getVip_fee() == 0) {
            return;
        }
        this.liveroomVipPanel.setVisibility(View.VISIBLE);
        this.vipFee = liveroomInfo.getLiveroom().getVip_info().getVip_fee();
        // Prices are integers in hundredths shown divided by 100; a vipFee of 1990 is passed to
        // rmb_short as 19.9, and its first character is shrunk.
        this.vipPrice.setText(shrinkCurrencySymbol(getString(R.string.rmb_short, Double.valueOf(this.vipFee / 100.0d))));
        if (this.from == CHOOSE_LIVEROOM) {
            selectPanel(CHOOSE_LIVEROOM);
            this.finalPrice.setText(getString(R.string.rmb_short, Double.valueOf(this.vipFee / 100.0d)));
        }
    }

    private void showChannel(ChannelInfoModel model) {
        // A free channel hides its panel and returns, leaving channelPrice at 0 and the lecture
        // list empty.
        if (!model.getChannel().isNeed_money()) {
            this.channelPanel.setVisibility(View.GONE);
            return;
        }
        this.channelPanel.setVisibility(View.VISIBLE);
        this.channelName.setText(model.getChannel().getName());
        this.channelName.setText(getString(R.string.buy_channel_with_lecture_num, Integer.valueOf(model.getStats_info().getLecture_count())));
        // The struck-through normal price is the regular money when a promo is active, otherwise
        // the lecture total when it exceeds the channel money; for example, allCost 5000 with
        // money 3000 shows 50.0 struck through.
        boolean hasPromo = model.getChannel().getPromoprice() != null && model.getChannel().getPromoprice().isEnabled();
        int allCost = model.getChannel().getAll_lecture_money();
        if (hasPromo) {
            showChannelNormalMoney(model.getChannel().getMoney());
        } else if (allCost > 0 && allCost - model.getChannel().getMoney() > 0) {
            showChannelNormalMoney(allCost);
        }
        // The save header shows the lecture total minus the calculated price and is added only
        // when the total is higher; for example, 5000 - 3000 = 2000 is passed as 20.0.
        int channelPrice = OrderPriceHelper.calculator.channelPrice(model.getChannel());
        if (model.getChannel().getAll_lecture_money() > channelPrice) {
            this.adapter.setHeaderView(createSaveHeader(allCost - channelPrice));
        }
        // Repeats the promo test above to choose the price that payAmount takes while the channel
        // panel is selected.
        if (model.getChannel().getPromoprice() != null && model.getChannel().getPromoprice().isEnabled()) {
            this.channelPrice = model.getChannel().getPromoprice().getPrice();
        } else {
            this.channelPrice = model.getChannel().getMoney();
        }
        this.channelOriginPrice.setText(shrinkCurrencySymbol(getString(R.string.rmb_short, Double.valueOf(this.channelPrice / 100.0d))));
        this.adapter.addData(model.getLectures());
        // A direct channel purchase, or a lecture whose order type is channel-lecture, selects the
        // channel panel, refreshes the total and shows the channel in the header; the
        // channel-lecture case also shows warning 2.
        if (this.from == CHOOSE_CHANNEL) {
            selectPanel(CHOOSE_CHANNEL);
            refreshFinalPrice();
            showGoodsInfo(model.getChannel().getCover_url(), model.getChannel().getName(), model.getLiveroom().getFollower_count(), model.getStats_info().getPopular());
        } else if (this.from == CHOOSE_LECTURE && this.orderType == TYPE_CHANNEL_LECTURE) {
            selectPanel(CHOOSE_CHANNEL);
            refreshFinalPrice();
            showWarning(2);
            showGoodsInfo(model.getChannel().getCover_url(), model.getChannel().getName(), model.getLiveroom().getFollower_count(), model.getStats_info().getPopular());
        }
        // selectChannel forces the channel panel even for a lecture flow that would otherwise pick
        // the lecture.
        if (this.selectChannel) {
            selectPanel(CHOOSE_CHANNEL);
            refreshFinalPrice();
        }
    }

    private void showChannelNormalMoney(int money) {
        this.channelNormalMoney.setText(getString(R.string.rmb_short, Double.valueOf(money / 100.0d)));
        this.channelNormalMoney.setVisibility(View.VISIBLE);
        // strike-through for the original price
        this.channelNormalMoney.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        // setFlags replaces every paint flag, including anti-aliasing, so anti-aliasing has to be
        // turned back on after the strike-through is set.
        this.channelNormalMoney.getPaint().setAntiAlias(true);
    }

    private View createSaveHeader(int money) {
        // Inflated with no parent because the adapter attaches it as its header.
        View view = LayoutInflater.from(this).inflate(R.layout.order_channel_header, null);
        TextView save = view.findViewById(R.id.save_immediately);
        save.setVisibility(View.VISIBLE);
        save.setText(getString(R.string.save_immediately_int, Double.valueOf(money / 100.0d)));
        return view;
    }

    private void showWarning(int type) {
        // The view is made visible before a text is chosen, so any type other than 1 or 2 shows
        // the view with whatever text it already had.
        this.warningText.setVisibility(View.VISIBLE);
        switch (type) {
            case 1:
                this.warningText.setText(R.string.warning_no_support_time_pay_channel);
                return;
            case 2:
                this.warningText.setText(R.string.warning_only_support_channel_lecture_pay);
                return;
            default:
                return;
        }
    }

    private void showLecture(LectureInfoModel model) {
        this.lectureName.setText(model.getLecture().getName());
        LimitMoneyModel limitMoneyModel = model.getLecture().getLimit_money();
        // The limit price applies only when it is present, not negative and not expired;
        // expire_timestamp is in seconds, hence the * 1000 before comparing it with
        // currentTimeMillis. For example, a limit of 990 that has not expired gives lecturePrice
        // 990.
        if (limitMoneyModel == null || limitMoneyModel.getMoney() < 0 || limitMoneyModel.getExpire_timestamp() * 1000L <= System.currentTimeMillis()) {
            this.lecturePrice = model.getLecture().getMoney();
        } else {
            this.lecturePrice = limitMoneyModel.getMoney();
        }
        this.lectureOriginalPrice.setText(shrinkCurrencySymbol(getString(R.string.rmb_short, Double.valueOf(this.lecturePrice / 100.0d))));
        // A free lecture hides its panel and is never selected, while a paid one is selected
        // unless selectChannel asked for the channel; the header is filled in either case.
        if (this.lecturePrice > 0) {
            this.buyLecturePanel.setVisibility(View.VISIBLE);
            if (!this.selectChannel) {
                selectPanel(CHOOSE_LECTURE);
            }
            refreshFinalPrice();
        } else {
            this.buyLecturePanel.setVisibility(View.GONE);
        }
        showGoodsInfo(model.getLecture().getCover_url(), model.getLecture().getName(), model.getLiveroom().getFollower_count(), model.getStats().getPopular());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.liveroom_vip_panel:
                // A tap on a panel that is already chosen does nothing. Otherwise the tap selects
                // the panel, reloads coupons for its scope (which clears the applied coupon first)
                // and recomputes the total, and the channel list is dimmed for every panel except
                // the channel.
                if (this.from != CHOOSE_LIVEROOM) {
                    selectPanel(CHOOSE_LIVEROOM);
                    loadCoupons(CHOOSE_LIVEROOM);
                    refreshFinalPrice();
                    this.recyclerView.setAlpha(0.5f);
                    return;
                }
                return;
            case R.id.buy_lecture_panel:
                if (this.from != CHOOSE_LECTURE) {
                    selectPanel(CHOOSE_LECTURE);
                    loadCoupons(CHOOSE_LECTURE);
                    refreshFinalPrice();
                    this.recyclerView.setAlpha(0.5f);
                    return;
                }
                return;
            case R.id.ll_buy_channel_panel:
            case R.id.buy_channel_panel:
                if (this.from != CHOOSE_CHANNEL) {
                    selectPanel(CHOOSE_CHANNEL);
                    loadCoupons(CHOOSE_CHANNEL);
                    refreshFinalPrice();
                    this.recyclerView.setAlpha(1.0f);
                    return;
                }
                return;
            case R.id.discount_panel:
                // Reopening for the same panel tells the dialog whether "no coupon" is currently
                // shown. Opening for a different panel first records it and passes false, and only
                // this path records the coupon click.
                if (this.from == this.lastDiscountFrom) {
                    if (this.couponPanel == null) {
                        createCouponDialog();
                    }
                    this.couponPanel.showDialog(this.discountText.getText().equals(getString(R.string.no_use_coupon)));
                    return;
                }
                this.lastDiscountFrom = this.from;
                this.couponPanel.showDialog(false);
                MTA.trackCouponClick(this);
                return;
            case R.id.go2pay:
                // Only a negative id blocks the order; otherwise the pre-coupon payAmount is sent
                // together with the coupon code and id.
                if (this.couponId < 0) {
                    ToastUtil.showWarning(this, getString(R.string.coupon_error, Integer.valueOf(this.couponId)));
                    return;
                } else {
                    createOrder(this.payAmount, this.couponCode, this.couponId);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Takes the selected panel's price, checking VIP, then channel, then lecture, so a later flag
     * would override an earlier one; with nothing selected, payAmount keeps its last value.
     */
    private void refreshFinalPrice() {
        if (this.liveroomVipPanel.isSelected()) {
            this.payAmount = this.vipFee;
        }
        if (this.channelPanel.isSelected()) {
            this.payAmount = this.channelPrice;
        }
        if (this.buyLecturePanel.isSelected()) {
            this.payAmount = this.lecturePrice;
        }
        // The coupon is subtracted, and any result that is not above zero shows 0; for example,
        // 3000 - 500 shows 25.0 while 300 - 500 shows 0.0.
        double to_pay_price = this.payAmount - this.couponPrice;
        if (this.payAmount - this.couponPrice > 0) {
            to_pay_price /= 100.0d;
        } else {
            to_pay_price = 0.0d;
        }
        this.finalPrice.setText(getString(R.string.rmb_short, Double.valueOf(to_pay_price)));
    }

    @Override
    public void onCouponClick(String couponCode, int couponId, int pricesRemoved, String prices) {
        // Id -2 with no amount is ignored, and id -1 with no amount resets the coupon to id 0,
        // price 0 and an empty code. Any other call applies the given code, id and amount, and
        // both applying branches refresh the total.
        if (couponId == -2 && pricesRemoved == 0) {
            return;
        }
        if (couponId == -1 && pricesRemoved == 0) {
            this.discountText.setText(getString(R.string.no_use_coupon));
            this.couponId = 0;
            this.couponPrice = 0;
            this.couponCode = "";
        } else {
            this.discountText.setText(getString(R.string.use_coupon, Double.valueOf(pricesRemoved / 100.0d)));
            this.couponCode = couponCode;
            this.couponId = couponId;
            this.couponPrice = pricesRemoved;
        }
        refreshFinalPrice();
    }

    @Override
    public void acceptCoupon(String scope, int objectId, String code, int position) {
        // Sends the dialog's claim request to the server; position lets the dialog mark that row
        // once the claim succeeds.
        requestAcceptCoupon(scope, objectId, code, position);
    }

    @Override
    public void onClickIllegalCoupon(Coupon coupon) {
        // The coupon's threshold is in hundredths, so it is divided by 100 before going into the
        // tips text.
        ToastUtil.showError(this, getResources().getString(R.string.threshold_money_tips, Double.valueOf(coupon.getCoupon().getThreshold_price() / 100.0d)));
    }

    private void showCouponState(boolean hasCoupon) {
        // Sets the label and colour. When the dialog holds coupons, the first one is applied as if
        // tapped, so the total already includes the top-sorted coupon.
        this.discountText.setText(getString(hasCoupon ? R.string.has_coupons : R.string.has_no_coupons));
        this.discountText.setTextColor(hasCoupon ? getResources().getColor(R.color.weike_main_warning) : getResources().getColor(R.color.weike_text_third));
        if (hasCoupon && this.couponPanel.getCoupons() != null && !this.couponPanel.getCoupons().isEmpty()) {
            BaseDiscountModel discount = pickFirstCoupon(this.couponPanel.getCoupons());
            if (discount != null) {
                onCouponClick(discount.getCode(), discount.getId(), discount.getPrice(), discount.getTitle());
            }
        }
    }

    /**
     * Returns the first coupon's discount; its only caller has already checked that the list is
     * not empty.
     */
    private BaseDiscountModel pickFirstCoupon(ArrayList<Coupon> coupons) {
        if (coupons == null) {
            return null;
        }
        return coupons.get(0).getCoupon();
    }

    private void loadCoupons(final int type) {
        // The applied coupon is cleared before anything else, so switching panels never carries
        // the previous panel's discount.
        this.couponCode = "";
        this.couponId = 0;
        this.couponPrice = 0;
        String scope = "";
        int target = 0;
        if (this.couponPanel == null) {
            createCouponDialog();
        }
        if (this.couponPanel != null) {
            this.couponPanel.restoreCoupons();
        }
        // Scope and target follow type; any other type leaves an empty scope and target 0.
        switch (type) {
            case CHOOSE_LIVEROOM:
                scope = "liveroom";
                target = this.liveroomId;
                break;
            case CHOOSE_CHANNEL:
                scope = "channel";
                target = this.channelId;
                break;
            case CHOOSE_LECTURE:
                scope = "lecture";
                target = this.lectureId;
                break;
        }
        // Relay and new-resell goods make no coupon request and go straight to the no-coupon
        // state.
        if (this.isRelay || this.isNewResell) {
            showCouponState(false);
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        // The map step filters and orders the list before the observer receives it, so both
        // autoAcceptCoupon and the dialog see the sorted list.
        ApiService.getInstance().getCoupons(scope, target, params).map(new Function<CouponsModel, CouponsModel>() {
            @Override
            public CouponsModel apply(CouponsModel execute) throws Exception {
                if (execute.getCoupons() != null && !execute.getCoupons().isEmpty()) {
                    // drop coupons above the price threshold, and liveroom coupons for video/audio lectures
                    Iterator<Coupon> iterator = execute.getCoupons().iterator();
                    while (iterator.hasNext()) {
                        Coupon coupon = iterator.next();
                        // Thresholds are compared with balance, the price reported by
                        // onInfoRequestSuccess; a balance of 3000 drops a coupon with threshold
                        // 5000 but keeps one at exactly 3000.
                        boolean overStep = (coupon.getCoupon() != null && coupon.getCoupon().isThreshold_enabled()) && coupon.getCoupon().getThreshold_price() > CashierActivity.this.balance;
                        boolean videoAudioDenied = "liveroom".equals(coupon.getCoupon().getScope()) && CHOOSE_LECTURE == type && ("video".equals(CashierActivity.this.lectureMode) || "audio".equals(CashierActivity.this.lectureMode));
                        if (overStep || videoAudioDenied) {
                            iterator.remove();
                        }
                    }
                    // the coupon from the link first, then platform coupons, then by price descending
                    Collections.sort(execute.getCoupons(), new Comparator<Coupon>() {
                        @Override
                        public int compare(Coupon coupon1, Coupon coupon2) {
                            // The checks run in order and return as soon as one matches, so the
                            // link's code wins over scope and scope wins over price. The remaining
                            // coupons sort by price with the highest first: compare(800, 500)
                            // returns 500 - 800 = -300, which puts the 800 coupon ahead.
                            if (CashierActivity.this.discountCode != null && CashierActivity.this.discountCode.equals(coupon1.getCoupon().getCode())) {
                                return -1;
                            }
                            if (CashierActivity.this.discountCode != null && CashierActivity.this.discountCode.equals(coupon2.getCoupon().getCode())) {
                                return 1;
                            }
                            if ("weike".equals(coupon1.getCoupon().getScope())) {
                                return -1;
                            }
                            if ("weike".equals(coupon2.getCoupon().getScope())) {
                                return 1;
                            }
                            return coupon2.getCoupon().getPrice() - coupon1.getCoupon().getPrice();
                        }
                    });
                }
                return execute;
            }
        }).subscribe(new ToastDialogObserver<CouponsModel>(this) {
            @Override
            protected void onFailure(ApiException e) {
                // On failure the dialog gets an empty list instead of keeping coupons from an
                // earlier panel.
                CashierActivity.this.couponPanel.setCoupons(new ArrayList<>());
                CashierActivity.this.showCouponState(false);
            }

            @Override
            protected void onResult(CouponsModel couponsModel) {
                if (couponsModel.getCoupons() != null && !couponsModel.getCoupons().isEmpty()) {
                    // The top coupon is claimed on the server here and applied locally in
                    // showCouponState.
                    CashierActivity.this.autoAcceptCoupon(couponsModel.getCoupons().get(0));
                }
                CashierActivity.this.couponPanel.setCoupons(couponsModel.getCoupons());
                CashierActivity.this.showCouponState(couponsModel.getCoupons() != null && !couponsModel.getCoupons().isEmpty());
            }
        });
    }

    /**
     * Scope and object id follow the current panel and default to the channel. Failures are
     * ignored, and success only sets the Coupon object's status to available.
     */
    private void autoAcceptCoupon(final Coupon coupon) {
        if (coupon == null) {
            return;
        }
        String scope = "channel";
        int objectId = this.channelId;
        if (this.from == CHOOSE_LIVEROOM) {
            scope = "liveroom";
            objectId = this.liveroomId;
        } else if (this.from == CHOOSE_LECTURE) {
            scope = "lecture";
            objectId = this.lectureId;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("scope", scope);
        map.put("code", coupon.getCoupon().getCode());
        map.put("object_id", Integer.valueOf(objectId));
        ApiService.getInstance().getAcceptCoupon(map).subscribe(new ToastDialogObserver<AppAcceptCouponModel>(this, false) {
            @Override
            protected void onFailure(ApiException e) {
            }

            @Override
            protected void onResult(AppAcceptCouponModel acceptedCoupon) {
                if (acceptedCoupon != null) {
                    coupon.getCoupon().setStatus("available");
                }
            }
        });
    }

    /**
     * scope and code are sent under their own names and objectId as object_id. position is handed
     * back to markCouponActive on success.
     */
    private void requestAcceptCoupon(String scope, int objectId, String code, final int position) {
        Map<String, Object> map = new HashMap<>();
        map.put("scope", scope);
        map.put("code", code);
        map.put("object_id", Integer.valueOf(objectId));
        ApiService.getInstance().getAcceptCoupon(map).subscribe(new ToastDialogObserver<AppAcceptCouponModel>(this, false) {
            @Override
            protected void onResult(AppAcceptCouponModel acceptedCoupon) {
                if (acceptedCoupon != null) {
                    CashierActivity.this.couponPanel.markCouponActive(position);
                }
            }

            @Override
            protected void onFailure(ApiException e) {
                ToastUtil.showNormal(CashierActivity.this, e.getMsg());
            }
        });
    }

    /**
     * On failure the VIP panel stays hidden, since onInfoRequestFailed does nothing.
     */
    private void loadLiveroomInfo() {
        HashMap<String, Object> params = InviteParamsUtil.getMapExtra(getIntent());
        ApiService.getInstance().getLiveroomInfo(this.liveroomId, params).subscribe(new ToastDialogObserver<LiveroomInfoModel>(this, false) {
            @Override
            protected void onResult(LiveroomInfoModel liveroomInfo) {
                CashierActivity.this.showLiveroomVip(liveroomInfo);
            }

            @Override
            protected void onFailure(ApiException e) {
                CashierActivity.this.callback.onInfoRequestFailed();
            }
        });
    }

    /**
     * A time-pay order type, or a channel that is not fixed cost, only shows warning 1 and reports
     * no price, so coupons are never loaded and the discount panel stays disabled. Fixed-cost
     * channels report their calculated price before showChannel fills the panel.
     */
    private void loadChannelInfo() {
        HashMap<String, Object> params = InviteParamsUtil.getMapExtra(getIntent());
        ApiService.getInstance().getChannelInfo(this.channelId, params).subscribe(new ToastDialogObserver<ChannelInfoModel>(this) {
            @Override
            protected void onFailure(ApiException e) {
                CashierActivity.this.callback.onInfoRequestFailed();
            }

            @Override
            protected void onResult(ChannelInfoModel channelInfo) {
                if (CashierActivity.this.orderType == TYPE_TIME_PAY_CHANNEL) {
                    CashierActivity.this.showWarning(1);
                } else if (channelInfo.getChannel().isIs_cost_fix()) {
                    CashierActivity.this.callback.onInfoRequestSuccess(OrderPriceHelper.calculator.channelPrice(channelInfo.getChannel()));
                    CashierActivity.this.showChannel(channelInfo);
                } else {
                    CashierActivity.this.showWarning(1);
                }
            }
        });
    }

    /**
     * Reports the price first, which starts the coupon load, then fills the panel; lectureMode is
     * set last.
     */
    private void loadLectureInfo() {
        HashMap<String, Object> params = InviteParamsUtil.getMapExtra(getIntent());
        ApiService.getInstance().getLectureInfo(this.lectureId, params).subscribe(new ToastDialogObserver<LectureInfoModel>(this) {
            @Override
            protected void onResult(LectureInfoModel lectureInfo) {
                CashierActivity.this.callback.onInfoRequestSuccess(OrderPriceHelper.calculator.lecturePrice(lectureInfo.getLecture()));
                CashierActivity.this.showLecture(lectureInfo);
                CashierActivity.this.lectureMode = lectureInfo.getLecture().getLecture_mode();
            }

            @Override
            protected void onFailure(ApiException e) {
                CashierActivity.this.callback.onInfoRequestFailed();
            }
        });
    }

    /**
     * The fee is the pre-coupon price, and the discount is sent separately as a code and an id
     * when present. from decides the product and the id key, and any other value sends no product
     * with target 0.
     */
    private void createOrder(int fee, String discountCode, int discountId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("target", Integer.valueOf(AppCache.getAccount().getId()));
        params.put("count", "");
        params.put("description", "");
        params.put("ts", ServerTime.formatServerTime());
        params.put("fee", Integer.valueOf(fee));
        String product = "";
        int target;
        switch (this.from) {
            case CHOOSE_LIVEROOM:
                params.put("liveroom_id", Integer.valueOf(this.liveroomId));
                params.put("product", "liveroom_vip");
                product = "liveroom_vip";
                target = this.liveroomId;
                break;
            case CHOOSE_CHANNEL:
                params.put("channel_id", Integer.valueOf(this.channelId));
                params.put("product", "pay_channel");
                product = "pay_channel";
                target = this.channelId;
                if (this.fromChannelLecture) {
                    AnalyticsTracker.trackEventWithParam("android_create_order", "test_type", AppCache.isReady() ? "ac" : "bc");
                }
                break;
            case CHOOSE_LECTURE:
                params.put("lecture_id", Integer.valueOf(this.lectureId));
                params.put("product", "pay_lecture");
                product = "pay_lecture";
                target = this.lectureId;
                break;
            default:
                target = 0;
                break;
        }
        final String finalProduct = product;
        final int finalTarget = target;
        if (!TextUtils.isEmpty(discountCode)) {
            params.put("discount_code", discountCode);
        }
        if (discountId > 0) {
            params.put("discount_id", Integer.valueOf(discountId));
        }
        params.put("trade_type", "APP");
        // The intent's discount map is merged last, so its keys override any earlier key with the
        // same name.
        params.putAll(InviteParamsUtil.getMapExtra(getIntent()));
        ApiService.getInstance().createOrder(params).subscribe(new LoadingObserver<WechatPayInfo>(this, false, false) {
            @Override
            protected void onResult(WechatPayInfo item) {
                // A created order hands the server's pay params and invoice id to the pay manager;
                // the outcome arrives later through onEvent.
                WechatPayManager.getInstance().payWithInvoice(item.getParams(), finalProduct, finalTarget, item.getInvoice_id());
                MTA.trackMyOrderClick(CashierActivity.this, finalProduct, CashierActivity.this.orderType, finalTarget);
            }

            @Override
            protected void onFailure(ApiException e) {
                super.onFailure(e);
                // An error code of -1 is handled as a completed order: it shows the success toast,
                // posts the event index for the product and opens the success screen with invoice
                // 0. Every other error only shows its message.
                if (e.getCode() == -1) {
                    ToastUtil.showSuccess(CashierActivity.this, CashierActivity.this.getString(R.string.pay_success));
                    AnalyticsTracker.setTrackingDisabled(true);
                    MTA.trackMyOrderResult(CashierActivity.this, true, 4132, CashierActivity.this.orderType, finalTarget);
                    if ("pay_channel".equals(finalProduct)) {
                        EventBus.getDefault().post(new TaggedValueSlot(279, Integer.valueOf(finalTarget)));
                    } else if ("pay_lecture".equals(finalProduct)) {
                        EventBus.getDefault().post(new TaggedValueSlot(280, Integer.valueOf(finalTarget)));
                    } else if ("liveroom_vip".equals(finalProduct)) {
                        EventBus.getDefault().post(new TaggedValueSlot(281, Integer.valueOf(finalTarget)));
                    }
                    CashierActivity.this.startActivity(PayOrderSuccessActivity.newIntent(CashierActivity.this, finalProduct, finalTarget, 0L));
                    CashierActivity.this.finish();
                    return;
                }
                ToastUtil.showError(CashierActivity.this, e.getMsg());
            }
        });
    }

    @Override
    public void onEvent(TaggedValueSlot slot) {
        // Indexes 272 to 274 open the success screen for a lecture, a channel and a VIP, using the
        // invoice id held by WXPayEntryActivity, then reset that id to 0 and finish. Indexes 276
        // to 278 are the matching failures and offer a retry. For channels, a channel-lecture
        // order is tracked by its lecture id.
        switch (slot.getIndex()) {
            case 272:
                AnalyticsTracker.setTrackingDisabled(true);
                MTA.trackMyOrderResult(this, true, 272, this.orderType, this.lectureId);
                startActivity(PayOrderSuccessActivity.newIntent(this, "pay_lecture", this.lectureId, WXPayEntryActivity.getInvoiceId()));
                WXPayEntryActivity.setInvoiceId(0L);
                finish();
                return;
            case 273:
                AnalyticsTracker.setTrackingDisabled(true);
                if (this.orderType == TYPE_CHANNEL_LECTURE) {
                    MTA.trackMyOrderResult(this, true, 273, this.orderType, this.lectureId);
                } else {
                    MTA.trackMyOrderResult(this, true, 273, this.orderType, this.channelId);
                }
                startActivity(PayOrderSuccessActivity.newIntent(this, "pay_channel", this.channelId, WXPayEntryActivity.getInvoiceId()));
                WXPayEntryActivity.setInvoiceId(0L);
                finish();
                return;
            case 274:
                AnalyticsTracker.setTrackingDisabled(true);
                MTA.trackMyOrderResult(this, true, 274, this.orderType, this.liveroomId);
                startActivity(PayOrderSuccessActivity.newIntent(this, "liveroom_vip", this.liveroomId, WXPayEntryActivity.getInvoiceId()));
                WXPayEntryActivity.setInvoiceId(0L);
                finish();
                return;
            case 276:
                AnalyticsTracker.setTrackingDisabled(false);
                MTA.trackMyOrderResult(this, false, 276, this.orderType, this.lectureId);
                showPayFailedDialog();
                return;
            case 277:
                AnalyticsTracker.setTrackingDisabled(false);
                if (this.orderType == TYPE_CHANNEL_LECTURE) {
                    MTA.trackMyOrderResult(this, false, 277, this.orderType, this.lectureId);
                } else {
                    MTA.trackMyOrderResult(this, false, 277, this.orderType, this.channelId);
                }
                showPayFailedDialog();
                return;
            case 278:
                AnalyticsTracker.setTrackingDisabled(false);
                MTA.trackMyOrderResult(this, false, 278, this.orderType, this.liveroomId);
                showPayFailedDialog();
                return;
            default:
                return;
        }
    }

    private void showPayFailedDialog() {
        // The retry reuses the current payAmount and coupon, so the order is recreated without
        // choosing again.
        new WeikeDialog.Builder(this).setTitle(R.string.pay_failed_title).setNegativeText(R.string.pay_failed_cannel).setPositiveText(R.string.pay_failed_buy).setPositiveListener((dialog, action) -> createOrder(this.payAmount, this.couponCode, this.couponId)).show();
    }

    // shrinks the leading currency symbol
    private SpannableStringBuilder shrinkCurrencySymbol(String content) {
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        // Only the first character is shrunk.
        builder.setSpan(new RelativeSizeSpan(0.58f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    @Override
    public void onInfoRequestSuccess(int price) {
        this.balance = price;
        if (this.couponPanel == null) {
            createCouponDialog();
        }
        this.couponPanel.setAmountLimit(price);
        loadCoupons(this.from);
        enableDiscountPanel();
    }

    @Override
    public void onInfoRequestFailed() {
    }
}
