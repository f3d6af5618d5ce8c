/*
 * Fills each banner page's image view with the image of a BannerModel through Glide, using the
 * home banner placeholder while loading and on error.
 */
package com.calvonia.main.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.calvonia.R;
import com.calvonia.main.model.BannerModel;
import com.youth.banner.loader.ImageLoader;

public class WeikeHomeBannerLoader extends ImageLoader {

    RequestOptions requestOptions = new RequestOptions();

    @Override
    public void displayImage(Context context, Object path, View imageView) {
        // The path must be a BannerModel and the view an ImageView, or the casts throw. Unlike the
        // find-page loader, this one requests no center crop.
        loadBannerImage(context, path, (ImageView) imageView);
    }

    public void loadBannerImage(Context context, Object path, ImageView imageView) {
        BannerModel banner = (BannerModel) path;
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(banner.getImage())
                .apply(requestOptions.placeholder(R.drawable.placeholder_home_banner)
                        .error(R.drawable.placeholder_home_banner))
                .into(imageView);
    }
}
