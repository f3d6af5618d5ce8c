/*
 * Renders channel entries as radio-button rows and checks the one whose id equals selectedId. The
 * adapter base calls convert for each row, which hands off to bindItem; setSelectedId only stores
 * the id, so rows already on screen change only when they are bound again.
 */
package com.calvonia.main.fragment

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.widget.RadioButton
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.room.model.LiveroomConfigChannelListModel
import java.util.ArrayList

class ChannelListAdapter @JvmOverloads constructor(data: ArrayList<LiveroomConfigChannelListModel.AllObjects>? = null) : BaseQuickAdapter<LiveroomConfigChannelListModel.AllObjects, BaseViewHolder>(R.layout.item_object_normal, data) {

    /**
     * Starts at -1, so no row is checked until setSelectedId runs, unless an item's id is itself
     * -1.
     */
    private var selectedId = -1

    override fun convert(holder: BaseViewHolder?, `object`: LiveroomConfigChannelListModel.AllObjects?) {
        bindItem(holder, `object`)
    }

    fun setSelectedId(selectedId: Int) {
        this.selectedId = selectedId
    }

    protected fun bindItem(holder: BaseViewHolder?, objects: LiveroomConfigChannelListModel.AllObjects?) {
        if (holder != null) {
            val radioButton = holder.getView<RadioButton>(R.id.rb_item)
            // A null or empty source_id shows the bare title; any other value adds a bracketed
            // prefix in front of it.
            radioButton.text = if (objects?.source_id.isNullOrEmpty()) objects?.title else "【分销】${objects?.title}"
            if (objects?.id == selectedId) {
                radioButton.setTextColor(ContextCompat.getColor(mContext, R.color.weike_text_main))
                radioButton.setTypeface(radioButton.typeface, Typeface.BOLD)
                radioButton.isChecked = true
            } else {
                // Each branch sets colour, typeface and check state, because recycled rows would
                // otherwise keep an earlier item's styling.
                radioButton.setTypeface(null, Typeface.NORMAL)
                radioButton.setTextColor(ContextCompat.getColor(mContext, R.color.weike_text_third))
                radioButton.isChecked = false
            }
        }
    }
}
