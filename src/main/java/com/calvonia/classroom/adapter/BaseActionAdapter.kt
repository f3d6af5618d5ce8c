/*
 * Renders each ActionModel as an icon, a name taken from a string resource, and a red-dot count
 * badge.
 */
package com.calvonia.classroom.adapter

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.classroom.model.ActionModel
import com.calvonia.util.CountTextFormatter

class BaseActionAdapter(data: List<ActionModel>?) : WeikeQuickAdapter<ActionModel, BaseViewHolder>(R.layout.classroom_item_base_action, data) {

    override fun convert(holder: BaseViewHolder?, item: ActionModel?) {
        bindAction(holder,item)
    }

    protected fun bindAction(holder: BaseViewHolder?, model: ActionModel?){
        if(holder==null||model==null) return
        // The badge is visible only when redDot is positive, and its text comes from
        // CountTextFormatter. A null holder or model skips binding entirely.
        holder.setImageDrawable(R.id.actionImage,getDrawableById(model.drawableId))
                .setText(R.id.actionName,model.actionNameId)
                .setGone(R.id.tv_red_dot,model.redDot>0)
                .setText(R.id.tv_red_dot, CountTextFormatter.formatCount(model.redDot))
    }
}
