/*
 * Lists playback speeds for the full-screen player, showing each Float as text and marking the one
 * equal to the current speed in orange bold.
 */
package com.calvonia.lecture.adapter

import android.graphics.Typeface
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter

/**
 * 全屏播放界面倍速列表适配器
 */
class VideoFullSpeedListAdapter(data: MutableList<Float>?) : WeikeQuickAdapter<Float, BaseViewHolder>(R.layout.item_video_full_speed_list, data) {

    /**
     * 0.0f highlights nothing unless the list contains 0.0.
     */
    private var currentSpeed: Float = 0.0f

    override fun convert(holder: BaseViewHolder?, item: Float?) = renderItem(holder, item)

    /**
     * Does not notify, so rows change only when rebound.
     */
    fun setCurrentSpeed(speed: Float) {
        this.currentSpeed = speed
    }

    override fun renderItem(holder: BaseViewHolder?, item: Float?) {
        item?.let {
            // toString shows 1f as 1.0 and 1.5f as 1.5.
            holder?.setText(R.id.content, item.toString())
            holder?.setTextColor(R.id.content, getColorById(if (currentSpeed == item) R.color.orange else R.color.white))
            holder?.getView<TextView>(R.id.content)?.let {
                it.typeface = if (currentSpeed == item) Typeface.defaultFromStyle(Typeface.BOLD) else Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }
    }
}
