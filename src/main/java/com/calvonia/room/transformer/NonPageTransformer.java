/*
 * Sets each page's horizontal scale to 0.999 and nothing else; DEFAULT is one shared instance that
 * BasePageTransformer starts with as its delegate.
 */
package com.calvonia.room.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public class NonPageTransformer implements ViewPager.PageTransformer {

    public static final ViewPager.PageTransformer DEFAULT = new NonPageTransformer();

    @Override
    public void transformPage(View page, float position) {
        page.setScaleX(0.999f);
    }

}
