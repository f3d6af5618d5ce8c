/*
 * Fills each interactive-action row with the image and the name string resource held by its
 * ActionModel.
 */
package com.calvonia.lecture.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.classroom.model.ActionModel

class LiveActionAdapter(data: List<ActionModel>?): WeikeQuickAdapter<ActionModel, BaseViewHolder>(R.layout.live_lecture_item_interact_action, data) {
    override fun convert(helper: BaseViewHolder?, item: ActionModel?) {
        bind(helper, item)
    }
    private fun bind(holder: BaseViewHolder?, model: ActionModel?) {
        // Nothing is bound when the holder or the model is null.
        if (holder != null && model != null) {
            holder.setImageDrawable(R.id.actionImage, getDrawableById(model.drawableId))
                    .setText(R.id.actionName, model.actionNameId)
        }
    }
}
