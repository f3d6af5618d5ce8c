/*
 * Presents a bottom sheet listing coupons and reports the user's choice to a CouponListener. The
 * constructor builds the sheet once and wires the no-use button, the no-use text, the cancel text
 * and the list's item clicks back to this object. An item click either requests a claim for an
 * unclaimed coupon, rejects one whose threshold exceeds the amount limit, or selects a claimed
 * one. The buttons report no-use or cancel through negative ids. The coupons list is handed to the
 * adapter at construction and is read by position in the click handler.
 */
package com.calvonia.order.fragment;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.model.BaseDiscountModel;
import com.calvonia.order.adapter.CouponAdapter;
import com.calvonia.order.model.Coupon;
import com.util.display.ScreenUtil;

import java.util.ArrayList;

public class CouponDialog implements
        View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener {

    public interface CouponListener {

        /**
         * 领取优惠券
         */
        void acceptCoupon(String scope, int object_id, String
                code, int position);

        void onCouponClick(String code, int coupon_id, int price, String title);

        void onClickIllegalCoupon(Coupon coupon);
    }

    private ArrayList<Coupon> coupons = new ArrayList<>();
    private CouponAdapter adapter = new CouponAdapter(coupons);
    private ArrayList<Coupon> defaultCoupons = new ArrayList<>();
    private TextView noUseText;
    private TextView cancelText;
    private Button noUseButton;
    private BottomSheetDialog dialog;
    private CouponListener listener;
    /**
     * Stays 0 until setAmountLimit is called; it is compared against a coupon's threshold price on
     * click.
     */
    private int amountLimit;

    /**
     * Field initializers run before this body, so the adapter already exists when createDialog
     * attaches the click listener and the empty view. Every view field used later is assigned
     * inside createDialog.
     */
    public CouponDialog(Context context) {
        dialog = createDialog(context);
    }

    private BottomSheetDialog createDialog(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style
                .transparent_bottom_dialog_fragment_style);

        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.fragment_coupon_list, null);
        View emptyView = inflater.inflate(R.layout
                .weike_cashier_coupon_list_fragment_empty_data_view, null);
        //不使用优惠券
        noUseButton = root.findViewById(R.id.no_use_btn);
        noUseButton.setOnClickListener(this);

        //不使用优惠券
        noUseText = root.findViewById(R.id.no_use_text);
        noUseText.setOnClickListener(this);

        cancelText = root.findViewById(R.id.cancel);
        cancelText.setOnClickListener(this);

        //coupon list.
        RecyclerView recyclerView = root.findViewById(com.shifang.edu.R.id
                .recycler_view);
        DecorationStyle decorationStyle = createDecoration();

        recyclerView.addItemDecoration(SimpleItemDecoration.create(context, decorationStyle));
        adapter.setOnItemClickListener(this);
        adapter.setEmptyView(emptyView);
        recyclerView.setAdapter(adapter);
        dialog.setContentView(root);
        return dialog;
    }

    /**
     * 设置分隔线
     */
    private DecorationStyle createDecoration() {
        //设置分割线;
        DecorationStyle decorationStyle = new DecorationStyle();
        decorationStyle.startInset = 0;
        // Rows are separated by 3 dp, converted to pixels for the decoration, with no start inset.
        decorationStyle.space = ScreenUtil.dp2px(3f);
        decorationStyle.dividerColor = R.color.white;
        return decorationStyle;
    }

    public void setCoupons(ArrayList<Coupon> coupons) {
        this.coupons.clear();
        noUseButton.setSelected(false);
        this.adapter.addData(coupons);
    }


    public ArrayList<Coupon> getCoupons() {
        return this.coupons;
    }

    /**
     * 恢复默认优惠券
     */
    public void restoreCoupons() {
        this.coupons.clear();
        noUseButton.setSelected(false);
        this.adapter.replaceData(this.defaultCoupons);

    }

    /**
     * Sets the row's status to active, so its next bind shows the claimed state and a later click
     * takes the selection branch. The position must be a valid index into coupons, such as the one
     * passed to acceptCoupon.
     */
    public void markCouponActive(int position) {
        coupons.get(position).setCoupon_status("active");
        adapter.notifyItemChanged(position);
    }

    /**
     * 展示领取优惠券
     *
     * @param isNoUseSelected 不使用是否需要选中状态.
     */
    public void showDialog(boolean isNoUseSelected) {
        noUseButton.setSelected(isNoUseSelected);
        dialog.show();
    }

    // 关闭对话框
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        noUseButton.setSelected(false);
        BaseDiscountModel mCoupon = coupons.get(position).getCoupon();

        // Only the status "available" leads to a claim request. Scopes other than the four cases
        // send nothing, yet the dialog still closes.
        if (coupons.get(position).getCoupon_status().equals("available")) {
            switch (mCoupon.getScope()) {
                case "lecture":
                    listener.acceptCoupon(mCoupon.getScope(),
                            mCoupon.getLecture_id(), mCoupon.getCode(), position);
                    break;
                case "liveroom":
                    listener.acceptCoupon(mCoupon.getScope(), mCoupon.getLiveroom_id(),
                            mCoupon.getCode(), position);
                    break;
                case "channel":
                    listener.acceptCoupon(mCoupon.getScope(), mCoupon.getChannel_id(),
                            mCoupon.getCode(), position);
                    break;
                case "luck_coupon":
                    listener.acceptCoupon(mCoupon.getScope(),1024,mCoupon.getCode(),position);
                    break;
            }
            dismissDialog();
        } else {
            // Any other status first checks the threshold: with amountLimit 3000, a coupon
            // requiring 5000 goes to onClickIllegalCoupon, while one requiring 3000 passes on.
            // Only an active coupon is then reported as chosen; other statuses do nothing and
            // leave the dialog open.
            if (coupons.get(position).getCoupon().getThreshold_price() > amountLimit) {
                listener.onClickIllegalCoupon(coupons.get(position));
                dismissDialog();
            } else {
                if (coupons.get(position).getCoupon_status().equals("active")) {
                    listener.onCouponClick(mCoupon.getCode(), mCoupon.getId(), mCoupon.getPrice(),
                            mCoupon.getTitle());
                    dismissDialog();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both no-use views mark the button selected and report coupon id -1 with an empty code
        // and zero price. Cancel reports -2, so the listener can tell the two apart.
        switch (view.getId()) {
            //不使用优惠券
            case R.id.no_use_btn:
            case R.id.no_use_text:
                noUseButton.setSelected(true);
                listener.onCouponClick("", -1, 0, "");
                dismissDialog();
                break;
            case R.id.cancel:
                listener.onCouponClick("", -2, 0, "");
                dismissDialog();
                break;
        }
    }

    /**
     * Must be called before the user can click in the dialog, because the click handlers call the
     * listener without a null check.
     */
    public void setListener(CouponListener listener) {
        this.listener = listener;
    }

    public void setAmountLimit(int amountLimit) {
        this.amountLimit = amountLimit;
    }
}
