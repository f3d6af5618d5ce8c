// Stand-in for Banner 1.4 (com.youth.banner): the page view factory and image binder, written from the app's callers.
package com.youth.banner.loader;

import android.content.Context;
import android.view.View;

/**
 * Makes the view of one banner page and shows one item of the banner's list in it. The banner
 * calls createImageView once per item, then displayImage with that item.
 */
public interface ImageLoaderInterface<T extends View> {
    T createImageView(Context context);

    void displayImage(Context context, Object path, T imageView);
}
