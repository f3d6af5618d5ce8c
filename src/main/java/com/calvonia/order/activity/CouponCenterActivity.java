/*
 * Lists coupons for one type and typeId, reloads them on pull-to-refresh, and claims them either
 * by tapping a row or by typing a code into a dialog. Both claim paths end in acceptCoupon: a tap
 * passes the row position so that row can be marked "active", and a typed code passes -1 so only a
 * toast is shown. The coupons list is shared by the adapter, loadCoupons and onItemClick, and
 * inputDialog is shared by the dialog code and the acceptCoupon callbacks.
 */
package com.calvonia.order.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.model.BaseDiscountModel;
import com.calvonia.channel.model.AppAcceptCouponModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.order.adapter.CouponAdapter;
import com.calvonia.order.model.Coupon;
import com.calvonia.order.model.CouponsModel;
import com.util.display.ScreenUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.WeikeDialog;
import com.widget.toolbar.ToolbarConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CouponCenterActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {
    /**
     * type and typeId travel as the "type" and "type_id" extras. onCreate reads them back, and
     * they are used both to load the list and as scope and object id for codes typed by hand.
     */
    public static Intent newIntent(Context context, String type, int typeId) {
        Intent intent = new Intent(context, CouponCenterActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("type_id", typeId);
        return intent;
    }

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This single list instance backs the adapter, so it is only changed in place and never
     * reassigned.
     */
    private ArrayList<Coupon> coupons = new ArrayList<>();
    private CouponAdapter couponAdapter;
    private TextView inputCodeView;
    private String type;
    private int typeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_center);

        ToolbarConfig config = new ToolbarConfig();
        config.title = getString(R.string.coupon_center);
        config.showBack = true;
        config.showDivider = true;
        config.backIcon = R.drawable.ic_back_light;
        setToolBar(R.id.toolbar, config);
        this.type = getIntent().getStringExtra("type");
        // A missing "type_id" extra becomes 0, which is still sent to the server as is.
        this.typeId = getIntent().getIntExtra("type_id", 0);
        swipeRefreshLayout = findView(com.shifang.edu.R.id.swipe_refresh_layout);
        // Pull-to-refresh and the first load both go through loadCoupons, which stops the spinner
        // on both success and failure.
        swipeRefreshLayout.setOnRefreshListener(this::loadCoupons);
        swipeRefreshLayout.setColorSchemeResources(R.color.srl_color1, R.color.srl_color2, R.color.srl_color3);
        recyclerView = findView(com.shifang.edu.R.id.recycler_view);
        recyclerView.addItemDecoration(SimpleItemDecoration.create(this, createDecorationStyle()));
        couponAdapter = new CouponAdapter(coupons);
        couponAdapter.setEmptyView(createEmptyView());
        couponAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(couponAdapter);

        inputCodeView = findView(R.id.input_coupon_code);
        inputCodeView.setOnClickListener(view -> showInputCodeDialog());
        loadCoupons();
    }

    /**
     * Rows get an 8dp gap with no start inset, and the transparent divider color means only the
     * gap shows.
     */
    private DecorationStyle createDecorationStyle() {
        DecorationStyle decorationStyle = new DecorationStyle();
        decorationStyle.startInset = 0;
        decorationStyle.space = ScreenUtil.dp2px(8);
        decorationStyle.dividerColor = R.color.transparent;
        return decorationStyle;
    }

    /**
     * The adapter shows this view when the list is empty, pointing the user to the code entry
     * instead.
     */
    private View createEmptyView() {
        View view = getLayoutInflater().inflate(R.layout.empty_data_view, null);
        TextView textView = view.findViewById(R.id.message);
        textView.setText("优惠券已领完，试试输入优惠码");
        return view;
    }

    @Override
    public boolean needShowMediaControl() {
        return false;
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

        BaseDiscountModel couponModel = coupons.get(position).getCoupon();
        // A status of "active" means the coupon is already claimed, so a tap only shows a toast
        // and no request is sent.
        if (coupons.get(position).getCoupon_status().equals("active")) {
            ToastUtil.showNormal(this, "已经领取了，不要贪心哦");
        } else
            switch (couponModel.getScope()) {
                case "lecture":

                    acceptCoupon(couponModel.getScope(), couponModel.getLecture_id(), couponModel.getCode(), position);
                    break;
                case "liveroom":
                    acceptCoupon(couponModel.getScope(), couponModel.getLiveroom_id(), couponModel.getCode(), position);
                    break;
                case "channel":
                    acceptCoupon(couponModel.getScope(), couponModel.getChannel_id(), couponModel.getCode(), position);
                    break;
            }

    }

    /**
     * Created on the first tap of the code entry and then reused; acceptCoupon's callbacks dismiss
     * it on both success and failure.
     */
    private WeikeDialog inputDialog;

    private void showInputCodeDialog() {
        if (inputDialog == null) {
            // Auto-dismiss is off, so an empty input shows a warning and keeps the dialog open.
            // Only digits can be typed.
            inputDialog = new WeikeDialog.Builder(this).setTitle(R.string.input_coupon).setContent(R.string.coupon_tips)
                    .setNegativeText(R.string.cancel).setPositiveText(R.string.ok)
                    .setNegativeListener((dialog, which) -> dialog.dismiss())
                    .setPositiveListener((dialog, which) -> {
                        if (TextUtils.isEmpty(dialog.getInputText())) {
                            dialog.setWarning(getString(R.string.empty_coupon_code));
                            return;
                        }
                        // A typed code is claimed against the page's own type and typeId. Position
                        // -1 tells the success handler there is no row to update.
                        acceptCoupon(CouponCenterActivity.this.type, CouponCenterActivity.this.typeId, dialog.getInputText(), -1);
                    })
                    .setType(1).setInputType(InputType.TYPE_CLASS_NUMBER).setAutoDismiss(false).show();
        } else {
            // Clears a warning left from the previous attempt before the dialog is shown again.
            inputDialog.setWarning(null);
            inputDialog.show();
        }
    }

    private void loadCoupons() {
        HashMap<String, Object> params = new HashMap<>();
        ApiService.getInstance().getCoupons(type, typeId, params).subscribe(new ToastDialogObserver<CouponsModel>(this) {
            @Override
            protected void onResult(CouponsModel couponsModel) {
                swipeRefreshLayout.setRefreshing(false);
                recyclerView.stopScroll();
                if (couponsModel != null) {
                    // The adapter was built on coupons, so clearing and refilling it in place makes a
                    // refresh replace the rows instead of appending. onItemClick relies on this
                    // when it indexes coupons by adapter position.
                    coupons.clear();
                    coupons.addAll(couponsModel.getCoupons());
                    couponAdapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onFailure(ApiException e) {
                // On failure the spinner stops and the rows already shown stay as they were.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Sends scope, code and object_id. A position of 0 or more is the row to mark claimed on
     * success; a negative position marks a typed code.
     */
    private void acceptCoupon(final String scope, int objectId, final String code, int position) {
        Map<String, Object> params = new HashMap<>();
        params.put("scope", scope);
        params.put("code", code);
        params.put("object_id", objectId);
        ApiService.getInstance().getAcceptCoupon(params).subscribe(new ToastDialogObserver<AppAcceptCouponModel>(this, false) {
            @Override
            protected void onResult(AppAcceptCouponModel appAcceptCoupon) {
                if (inputDialog != null)
                    inputDialog.dismiss();
                if (appAcceptCoupon != null) {
                    // For a typed code the list is not reloaded, so a newly claimed coupon only
                    // appears after a refresh.
                    if (position < 0) {
                        ToastUtil.showNormal(CouponCenterActivity.this, "领取成功，由于领券的人太多，稍后再下发到你手中");
                    } else {
                        // Marking the row active in place means a second tap hits the "already
                        // claimed" branch in onItemClick without another request.
                        coupons.get(position).setCoupon_status("active");
                        couponAdapter.notifyItemChanged(position);
                        //可能改变,需要更新UI
                    }
                }
            }

            @Override
            protected void onFailure(ApiException e) {
                // The server's message is shown and the dialog is closed, so the user must reopen
                // it to retry a code.
                ToastUtil.showNormal(CouponCenterActivity.this, e.getMsg());
                if (inputDialog != null)
                    inputDialog.dismiss();
            }
        });
    }
}
