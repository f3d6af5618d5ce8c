// Stand-in for Banner 1.4 (com.youth.banner): the banner's pager, written from the app's callers.
package com.youth.banner.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager inside a Banner; the app finds it by id and uses only the ViewPager API on it.
 */
public class BannerViewPager extends ViewPager {
    public BannerViewPager(Context context) {
        super(context);
    }

    public BannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
