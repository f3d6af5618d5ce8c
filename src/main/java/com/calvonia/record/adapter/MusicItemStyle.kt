/*
 * Switches a music row's layout between two states: highlighted, with an orange 1.5 dp border and
 * 12 dp corners, and plain, with a transparent zero-width border.
 */
package com.calvonia.record.adapter

import android.support.v4.content.ContextCompat
import com.calvonia.R
import com.util.display.ScreenUtil
import me.shetj.qmui.layout.QMUIRelativeLayout

/**
 * 背景音乐条目样式
 */
object MusicItemStyle {
    fun applySelected(layout: QMUIRelativeLayout, selected: Boolean) {
        applySelectedStyle(layout, selected)
    }

    private fun applySelectedStyle(layout: QMUIRelativeLayout, selected: Boolean) {
        if (selected) {
            layout.setBorderColor(ContextCompat.getColor(layout.context, R.color.weike_main_color_orange))
            layout.setBorderWidth(ScreenUtil.dp2px(1.5f))
            // Both branches set the same shadow values, so only the border, plus the radius when
            // selected, differs between states.
            layout.shadowAlpha = 1f
            layout.setShadowElevation(0)
            layout.radius = ScreenUtil.dp2px(12f)
        } else {
            layout.setBorderColor(ContextCompat.getColor(layout.context, R.color.transparent))
            layout.setBorderWidth(0)
            layout.shadowAlpha = 1f
            layout.setShadowElevation(0)
        }
    }
}
