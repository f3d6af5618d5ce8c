/*
 * Shown after a payment. It reads the pay type, target id and invoice id from the intent and fills
 * a two-column grid of recommendations. It asks the server whether this invoice may get a lucky
 * coupon dialog, then sets what the "go to target" button does. For paid lectures, channels and
 * liveroom_vip the button posts a TaggedValueSlot event and closes the screen; otherwise, or when
 * the target id is missing, it opens the main screen.
 */
package com.calvonia.order.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.decoration.GridSpacingItemDecoration;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.base.util.InviteParamsUtil;
import com.calvonia.channel.activity.ChannelDetailActivity;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.network.ApiService;
import com.calvonia.network.HttpResult;
import com.calvonia.network.MultipleItem;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.adapter.PayOrderRecommendAdapter;
import com.calvonia.order.fragment.LuckyCouponFragment;
import com.calvonia.order.model.RecommendModel;
import com.calvonia.order.model.Recommends;
import com.calvonia.room.model.LiveroomLectureModel;
import com.calvonia.webview.BaseX5WebActivity;
import com.util.display.ScreenUtil;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class PayOrderSuccessActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    private ArrayList<MultipleItem> recommends = new ArrayList<>();
    private PayOrderRecommendAdapter recommendAdapter;
    private RecyclerView recyclerView;
    private TextView goTargetView;
    private TextView successView;
    private int targetId;
    private String payType;

    public static Intent newIntent(Context context, String payType, int targetId, long invoiceId) {
        Intent intent = new Intent(context, PayOrderSuccessActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an instance already in the task has the activities above
        // it cleared and is reused, instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("payType", payType);
        intent.putExtra("targetId", targetId);
        intent.putExtra("invoiceId", invoiceId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_order_success);

        payType = getIntent().getStringExtra("payType");
        // A missing targetId becomes -1 and a missing invoiceId becomes 0; the checks below treat
        // both as absent.
        targetId = getIntent().getIntExtra("targetId", -1);
        long invoiceId = getIntent().getLongExtra("invoiceId", 0);

        // initViews must run first, because everything after it uses goTargetView, successView or
        // recommendAdapter.
        initViews();
        loadRecommends();

        // The coupon check runs before the early return below, so it still happens when the target
        // id is missing.
        showLuckyCouponIfValid(invoiceId);

        // An empty pay type only changes the success text; the rest of the setup still runs.
        if (TextUtils.isEmpty(payType)) {
            successView.setText(getString(R.string.go2error));
        }

        // A negative target id sends the button to the main screen and returns early, which skips
        // tracking and the pay-type switch.
        if (targetId < 0) {
            goTargetView.setText(getString(R.string.go2lost));
            goTargetView.setOnClickListener(view -> {
                MainActivity.start(this);
                finish();
            });
            return;
        }
        trackPageView();

        // A switch on a null String throws NullPointerException, so null is mapped to "" and lands
        // in default.
        switch (payType == null ? "" : payType) {

            case "pay_lecture":
            case "pay_channel":
            case "liveroom_vip":
                // These three pay types keep the button's layout text. A tap posts the event with
                // an empty Bundle on the default EventBus, then closes this screen.
                goTargetView.setOnClickListener(view -> {
                    EventBus.getDefault().post(new TaggedValueSlot(3585, new Bundle()));
                    finish();
                });

                break;
            default:
                goTargetView.setText(getString(R.string.go2lost));
                goTargetView.setOnClickListener(view -> {
                    MainActivity.start(this);
                    finish();
                });
                break;
        }

    }

    private void trackPageView() {
        HashMap<String, String> params = new HashMap<>();
        // The "ps_page_v" event carries payType. It is only tracked when the target id is not
        // negative.
        params.put("payType", payType);
        MTA.trackEventWithParams("ps_page_v", params);
    }

    private void showLuckyCouponIfValid(long invoiceId) {
        // An invoice id of 0, which is the default for a missing extra, or any negative id skips
        // the server check.
        if (invoiceId <= 0) {
            return;
        }
        fetchLuckyCoupon(invoiceId);
    }

    private void initViews() {
        ToolbarConfig config = new ToolbarConfig();
        config.title = getString(R.string.pay_success);
        config.showBack = true;
        config.showDivider = true;
        config.backIcon = R.drawable.ic_back_light;
        setToolBar(R.id.toolbar, config);

        goTargetView = findViewById(R.id.go_target);
        // The screen finishes even when openOrdersPage returns without opening anything because no
        // URL is stored.
        findViewById(R.id.tv_orders_tips).setOnClickListener(view -> {
            openOrdersPage();
            finish();
        });
        successView = findViewById(R.id.success);
        recyclerView = findViewById(com.shifang.edu.R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        // The span count of 2 here must match the 2 given to the spacing decoration below, or the
        // 8dp gaps are computed for the wrong column count.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recommendAdapter = new PayOrderRecommendAdapter(recommends);
        recommendAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(recommendAdapter);
        int dp8 = ScreenUtil.dp2px(8);
        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithEdgesIgnoringFlag(2, dp8, false, false, false));
    }

    private void loadRecommends() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "quality_zone");
        ApiService.getInstance().getRecommends(params).subscribe(new ToastDialogObserver<Recommends>(this) {
            @Override
            protected void onResult(Recommends response) {
                // addData appends to the list, and loadRecommends is only called once, from
                // onCreate.
                recommendAdapter.addData(response.getRecommends());
            }

            @Override
            protected void onFailure(ApiException e) {

            }
        });
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        // Positions with no RecommendModel are ignored. Otherwise the channel detail opens by id
        // with the recommend invite params, and this screen closes.
        RecommendModel lectureModel = (RecommendModel) recommendAdapter.getItem(position);
        if (lectureModel == null) return;
        ChannelDetailActivity.start(this, lectureModel.getId(), InviteParamsUtil.recommendInviteParams());
        finish();
    }

    private void fetchLuckyCoupon(long invoiceId) {
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance().checkCanLuckCoupon(params, invoiceId).subscribe(new ToastDialogObserver<HttpResult<Object>>(this) {
            @Override protected void onResult(HttpResult<Object> result) {
                // Only result code 0 shows the coupon dialog; any other code and any failure show
                // nothing.
                if (result.getCode() == 0) {
                    LuckyCouponFragment.newInstance(invoiceId).showDialog(getSupportFragmentManager());
                }
            }

            @Override protected void onFailure(ApiException e) {

            }
        });
    }

    private void openOrdersPage() {
        // The orders page URL comes from preferences; when the "key_order_pages_url" key is empty
        // or missing, nothing opens.
        String url = PreferenceHelper.getString("key_order_pages_url", "");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        BaseX5WebActivity.start(this, url);
    }

}
