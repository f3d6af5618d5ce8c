// Stand-in for Banner 1.4 (com.youth.banner): loader base with plain image views, written from the app's callers.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

/**
 * A loader whose pages are plain ImageViews filling the page; subclasses only bind the image.
 * Typed on View because the app's subclass overrides displayImage with a View parameter.
 */
public abstract class ImageLoader implements ImageLoaderInterface<View> {
    @Override
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }
}
