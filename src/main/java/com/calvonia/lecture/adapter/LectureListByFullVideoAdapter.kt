/*
 * Adapter for the full-video lecture list that highlights the one selected lecture and shows a
 * free tag on open lectures until the course is purchased. Each row's look is worked out in bind
 * from two pieces of adapter state: selectedPosition and purchased. The setters change that state
 * and then refresh only the rows that need redrawing. selectById turns a lecture id into a list
 * index and then goes through setSelectedPosition.
 */
package com.calvonia.lecture.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.model.BaseLectureModel

class LectureListByFullVideoAdapter(data: List<BaseLectureModel>?) : WeikeQuickAdapter<BaseLectureModel, BaseViewHolder>(R.layout.item_full_video_lecture_list, data) {

    /**
     * Index of the highlighted row; -1 means no row is selected yet.
     */
    private var selectedPosition = -1
    /**
     * Row that was last highlighted, kept so its highlight can be cleared when the selection
     * moves.
     */
    private var previousPosition = -1
    private var purchased = false

    override fun convert(helper: BaseViewHolder, item: BaseLectureModel?) {
        bind(helper, item)
    }
    private fun bind(helper: BaseViewHolder, model: BaseLectureModel?) {
        if (model == null) return
        val text = model.name

        helper.setText(R.id.name, text)
        helper.setTextColor(R.id.name,
                if (selectedPosition == helper.adapterPosition) getColorById(R.color.weike_main_color_orange) else
                    getColorById(R.color.white))
        // setGone shows this marker view only on the selected row and collapses it everywhere
        // else.
        helper.setGone(R.id.view, selectedPosition == helper.adapterPosition )
        // The free tag appears only for open_lecture items while the course is not purchased.
        helper.setGone(R.id.tv_free, model.lecture_type == "open_lecture" && !purchased)
        helper.getView<ImageView>(R.id.live_anim).apply {
            setAnimationVisible(this, selectedPosition == helper.adapterPosition)
        }
    }
    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun selectById(id: Int) {
        // The list is scanned by id; when no lecture has that id, the selection stays as it is.
        val index = data.find { it.id == id }?.let { data.indexOf(it) }
        if (index != null && index != -1) {
            setSelectedPosition(index)
        }
    }
    fun isLastSelected(): Boolean {
        return selectedPosition == itemCount - 1
    }

    fun setSelectedPosition(position: Int) {
        if (selectedPosition != position) {
            selectedPosition = position
            if (previousPosition != -1) {
                // The old row is redrawn so its orange text and marker go away; for example,
                // moving from 2 to 5 refreshes rows 2 and 5.
                notifyItemChanged(previousPosition)
            }
            previousPosition = selectedPosition
            notifyItemChanged(selectedPosition)
        }
    }

    fun setPurchased(purchased: Boolean) {
        if (this.purchased != purchased) {
            this.purchased = purchased
            // Every row's free tag depends on this flag, so the whole list is rebound, but only
            // when the value actually changes.
            notifyDataSetChanged()
        }
    }
}
