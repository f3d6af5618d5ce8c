/*
 * Adapter for the lecture list shown beside a recorded video. It highlights the selected lecture
 * and shows a free tag on open lectures until the course is purchased. Rows are styled in bind
 * from selectedPosition and purchased. setSelectedPosition redraws only the old and new rows,
 * while setPurchased rebinds the whole list.
 */
package com.calvonia.lecture.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.base.model.BaseLectureModel

class LectureListByVideoAdapter(data: List<BaseLectureModel>?) : WeikeQuickAdapter<BaseLectureModel, BaseViewHolder>(R.layout.item_record_lecture_list_by_video, data) {

    /**
     * Index of the highlighted row; -1 means nothing is selected.
     */
    private var selectedPosition = -1
    /**
     * Last highlighted row, kept so it can be refreshed when the selection moves away from it.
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
                    getColorById(R.color.classroom_high_light_text_color))
        helper.getView<View>(R.id.ll_content).apply {
            // The selected state is set on both the row container and the name view, so any
            // selected-state styling in the layout follows the choice.
            isSelected = selectedPosition == helper.adapterPosition
        }
        helper.getView<TextView>(R.id.name).apply {
            isSelected = selectedPosition == helper.adapterPosition
        }
        // The free tag shows only for open_lecture items while the course is unpurchased.
        helper.setGone(R.id.tv_free, model.lecture_type == "open_lecture" && !purchased)
    }
    fun getSelectedPosition(): Int {
        return selectedPosition
    }

    fun selectById(id: Int) {
        // When no lecture has a matching id, the call does nothing.
        val index = data.find { it.id == id }?.let { data.indexOf(it) }
        if (index != null && index != -1) {
            setSelectedPosition(index)
        }
    }

    fun setSelectedPosition(position: Int) {
        if (selectedPosition != position) {
            selectedPosition = position
            if (previousPosition != -1) {
                // Redrawing the previous row clears its highlight; moving from 1 to 4 refreshes
                // rows 1 and 4.
                notifyItemChanged(previousPosition)
            }
            previousPosition = selectedPosition
            notifyItemChanged(selectedPosition)
        }
    }

    fun setPurchased(purchased: Boolean) {
        if (this.purchased != purchased) {
            this.purchased = purchased
            // All rows depend on purchased, so all are rebound, and only when the flag changes.
            notifyDataSetChanged()
        }
    }
}
