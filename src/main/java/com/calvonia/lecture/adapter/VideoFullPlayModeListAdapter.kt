/*
 * Lists play modes for the full-screen player, drawing the entry equal to the current mode in
 * orange bold and the rest in white at normal weight.
 */
package com.calvonia.lecture.adapter

import android.graphics.Typeface
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter

/**
 * 全屏播放界面播放模式列表适配器
 */
class VideoFullPlayModeListAdapter(data: MutableList<String>?) : WeikeQuickAdapter<String, BaseViewHolder>(R.layout.item_video_full_speed_list, data) {

    /**
     * This is the initial mode, so an item equal to this string starts out highlighted.
     */
    private var currentPlayMode: String = "单课播放"

    override fun convert(holder: BaseViewHolder?, item: String?) = renderItem(holder, item)

    /**
     * Repaints every row so the old and new highlights both update.
     */
    fun setCurrentPlayMode(playMode: String) {
        this.currentPlayMode = playMode
        notifyDataSetChanged()
    }

    override fun renderItem(holder: BaseViewHolder?, item: String?) {
        item?.let {
            holder?.setText(R.id.content, item)
            // Items are matched to the current mode by string equality.
            holder?.setTextColor(R.id.content, getColorById(if (currentPlayMode == item) R.color.orange else R.color.white))
            holder?.getView<TextView>(R.id.content)?.let {
                it.typeface = if (currentPlayMode == item) Typeface.defaultFromStyle(Typeface.BOLD) else Typeface.defaultFromStyle(Typeface.NORMAL)
            }
        }
    }
}
