/*
 * Supplies the banner widget with rounded-corner image views and fills each with the image of a
 * BannerModel. Images are cropped to fill and loaded through Glide with the home banner
 * placeholder.
 */
package com.calvonia.main.adapter;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calvonia.R;
import com.calvonia.main.model.BannerModel;
import com.makeramen.roundedimageview.RoundedImageView;
import com.util.display.ScreenUtil;
import com.youth.banner.loader.ImageLoaderInterface;

public class WeikeFindBannerLoader implements ImageLoaderInterface {
    private RequestOptions requestOptions = new RequestOptions();
    /**
     * Six dp are converted to pixels once, when the loader is created, and reused for every view
     * it makes.
     */
    private int cornerRadius = ScreenUtil.dp2px(6f);

    @Override
    public View createImageView(Context context) {
        return createRoundedImageView(context);
    }

    @Override
    public void displayImage(Context context, Object path, View imageView) {
        // The casts assume the view came from createImageView and the path object is a
        // BannerModel; anything else throws ClassCastException.
        loadBannerImage(context, path, (RoundedImageView) imageView);
    }

    public RoundedImageView createRoundedImageView(Context context) {
        RoundedImageView roundedImageView = new RoundedImageView(context);
        roundedImageView.setCornerRadius(cornerRadius);
        return roundedImageView;
    }

    public void loadBannerImage(Context context, Object path, RoundedImageView imageView) {
        BannerModel banner = (BannerModel) path;
        // Loading with the application context ties the request to the application rather than to
        // the screen hosting the banner.
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(banner.getImage())
                .apply(requestOptions.centerCrop().placeholder(R.drawable.placeholder_home_banner)
                        .error(R.drawable.placeholder_home_banner))
                .into(imageView);
    }
}
