/*
 * Shrinks a Banner's inner pager to a fraction of its width and centres it, then overlaps
 * neighbouring pages with a negative margin so ScaleInOutTransformer shows them smaller at both
 * sides. Touches anywhere on the banner are passed to the pager, so swiping still works outside
 * its narrower area.
 */
package com.calvonia.widget.utils

import android.annotation.SuppressLint
import android.widget.RelativeLayout
import com.calvonia.R
import com.youth.banner.Banner
import com.youth.banner.view.BannerViewPager
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * 缩放变换 左右切换实现
 */
class BannerScaleHelper {

    companion object {
        @SuppressLint("ClickableViewAccessibility")
        @JvmStatic
        @JvmOverloads
        fun applyScaleInOut(banner: Banner, proportionOfWidth: Float, viewScale: Float = 0.8f, marginScale: Float = 0.1f) {
            val viewPage = banner.findViewById<BannerViewPager>(R.id.bannerViewPager)
            viewPage.setPageTransformer(false, ScaleInOutTransformer(viewScale, marginScale))
            banner.setOffscreenPageLimit(3)
            val params = viewPage.layoutParams
            // A width of 0 or below (match_parent is -1, wrap_content is -2) falls back to the
            // screen width, e.g. 0.8 on a 1080px screen gives 864px.
            if (params.width <= 0) {
                params.width = (proportionOfWidth * banner.context.resources.displayMetrics.widthPixels).toInt()
            } else {
                params.width = (proportionOfWidth * params.width).toInt()
            }
            (params as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT)
            // A negative margin pulls side pages inward: marginScale 0.1 with width 864 gives -86.
            viewPage.pageMargin = (-marginScale * params.width).toInt()
            banner.setOnTouchListener { _, event -> viewPage.dispatchTouchEvent(event) }
        }
    }
}
