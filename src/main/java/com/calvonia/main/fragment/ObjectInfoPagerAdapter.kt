/*
 * Serves a fixed array of prebuilt views to a ViewPager, one page per element, adding each view
 * when its page is needed and removing it when the page is dropped.
 */
package com.calvonia.main.fragment

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

class ObjectInfoPagerAdapter : PagerAdapter {

    private val views: Array<View>

    constructor(viewArray: Array<View>) : super() {
        this.views = viewArray
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(views[position])
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(views[position])
        return views[position]
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the view itself as the page key, so a key matches only its own
        // view.
        return view == `object`
    }

    override fun getCount(): Int {
        return views.size
    }
}
