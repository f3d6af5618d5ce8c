/*
 * Shows a cancelable dialog with one advertisement image. The image URL comes from the "img_url"
 * argument, and the image is sized from the screen width. A close control records a "click_close"
 * event and then dismisses the dialog.
 */
package com.calvonia.main.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvonia.MTA;
import com.calvonia.R;
import com.calvonia.base.fragment.BaseDialogFragment;
import com.util.display.ScreenUtil;

/**
 * 广告弹窗
 */
public class AdsBoxFragment extends BaseDialogFragment {
    private String imageUrl;
    private View.OnClickListener clickListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(1, R.style.transparent_dialog_fragment_style);
        // A missing "img_url" key gives an empty string, so the load code below always has a
        // non-null URL to test.
        imageUrl = getArguments().getString("img_url", "");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ads_box, container, false);
        ImageView imageView = view.findViewById(R.id.box_img);
        // Leaves 20 dp on each side. The height is the width divided by 0.6666667, about 1.5
        // times, so a 960 px wide image is about 1440 px tall.
        int width = ScreenUtil.screenWidth - 2 * ScreenUtil.dp2px(20.0F);
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = (int) (width / 0.6666667F);
        // Only a URL ending in ".gif" is loaded as an animated GIF. Any other URL, including the
        // empty default, goes through the plain load.
        if (imageUrl.endsWith(".gif")) {
            Glide.with(this).asGif().load(imageUrl).into(imageView);
        } else {
            Glide.with(this).load(imageUrl).into(imageView);
        }
        // A tap is forwarded to clickListener only when one is set. Otherwise the image ignores
        // taps.
        imageView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        });
        view.findViewById(R.id.close).setOnClickListener(v -> {
            MTA.trackEvent("click_close");
            dismiss();
        });
        return view;
    }
}
