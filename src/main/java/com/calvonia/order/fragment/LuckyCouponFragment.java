/*
 * Shows a lucky coupon dialog for one invoice and lets the user share it. The invoice id travels
 * in the fragment arguments from newInstance to onCreate. The share button asks the API to
 * generate the coupon for that id. On a result, the fragment builds share options from the
 * returned model and hands them to the share manager. The cancel button and any result, with or
 * without share data, end in invokeListener, while a failure only shows an error toast.
 */
package com.calvonia.order.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.calvonia.base.model.BaseShareInfoModel;
import com.calvonia.network.ApiService;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.observer.ToastDialogObserver;
import com.calvonia.share.ShareManager;
import com.calvonia.share.model.ShareOptions;
import com.util.toast.ToastUtil;

import java.util.HashMap;

public class LuckyCouponFragment extends BaseDialogFragment {
    private long invoiceId;

    /**
     * Storing the id in the arguments bundle keeps it when the system recreates the fragment,
     * since arguments are restored with it.
     */
    public static LuckyCouponFragment newInstance(long invoiceId) {
        Bundle args = new Bundle();
        LuckyCouponFragment fragment = new LuckyCouponFragment();
        args.putLong("invoiceId", invoiceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // style 1: no title
        setStyle(
                1,
                R.style.transparent_dialog_fragment_style
        );
        // Dereferences the arguments without a check, so instances must come from newInstance.
        invoiceId = getArguments().getLong("invoiceId");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lucky_coupon, container, false);

        ImageView couponImage = rootView.findViewById(R.id.couponImage);
        // The drawable id is boxed so that Glide loads it as a resource and decodes it into a
        // bitmap.
        Glide.with(this)
                .asBitmap()
                .load(Integer.valueOf(R.drawable.ic_lucky_coupon))
                .into(couponImage);

        TextView cancel = rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(v -> invokeListener());

        TextView share = rootView.findViewById(R.id.share);
        share.setOnClickListener(v -> loadShareInfo());

        return rootView;
    }

    private void loadShareInfo() {
        HashMap<String, Object> params = new HashMap<>();
        // The request carries an empty parameter map; only the invoice id identifies the coupon.
        ApiService.getInstance().generateLuckCoupon(params, invoiceId)
                .subscribe(new ToastDialogObserver<BaseShareInfoModel>(getContext()) {
                    @Override
                    protected void onResult(BaseShareInfoModel model) {
                        // The dialog may have been closed before the answer came.
                        if (!LuckyCouponFragment.this.isAdded()) {
                            return;
                        }
                        LuckyCouponFragment.this.shareCoupon(model);
                    }

                    @Override
                    protected void onFailure(ApiException e) {
                        ToastUtil.showError(LuckyCouponFragment.this.getContext(), e.getMessage());
                    }
                });
    }

    private void shareCoupon(BaseShareInfoModel shareInfoModel) {
        // A missing share model skips sharing but still runs invokeListener, like the path after a
        // share.
        if (shareInfoModel == null) {
            invokeListener();
            return;
        }
        // The share URL fills the title URL, the content URL and the site URL alike. The target is
        // fixed to the Wechat platform, and sharing is not silent.
        ShareOptions shareOptions = new ShareOptions.ShareBuilder()
                .setSite(getString(R.string.app_name))
                .setTitle(shareInfoModel.getShare_title())
                .setTitleUrl(shareInfoModel.getShare_url())
                .setText(shareInfoModel.getShare_description())
                .setImageUrl(shareInfoModel.getShare_icon())
                .setUrl(shareInfoModel.getShare_url())
                .setSiteUrl(shareInfoModel.getShare_url())
                .setSilent(false)
                .setPlatform("Wechat")
                .builder();
        ShareManager.getInstance().share(shareOptions);
        invokeListener();
    }
}
