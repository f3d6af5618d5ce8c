/*
 * Renders lecture entries as radio-button rows and checks the one whose id equals selectedId. The
 * adapter base calls convert for each row, which passes the work to bindItem; setSelectedId only
 * stores the id, so visible rows update only when they are rebound.
 */
package com.calvonia.main.fragment

import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.widget.RadioButton
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.room.model.LiveroomConfigLectureListModel
import java.util.ArrayList

class LectureListAdapter @JvmOverloads constructor(data: ArrayList<LiveroomConfigLectureListModel.AllObjects>? = null) : BaseQuickAdapter<LiveroomConfigLectureListModel.AllObjects, BaseViewHolder>(R.layout.item_object_normal, data) {

    /**
     * The initial -1 leaves every row unchecked until setSelectedId is called, unless some item's
     * id is -1.
     */
    private var selectedId = -1

    override fun convert(holder: BaseViewHolder?, `object`: LiveroomConfigLectureListModel.AllObjects?) {
        bindItem(holder, `object`)
    }

    fun setSelectedId(selectedId: Int) {
        this.selectedId = selectedId
    }

    protected fun bindItem(holder: BaseViewHolder?, objects: LiveroomConfigLectureListModel.AllObjects?) {
        if (holder != null) {
            val radioButton = holder.getView<RadioButton>(R.id.rb_item)
            // The title alone is shown when source_id is null or empty; otherwise a bracketed
            // prefix comes first.
            radioButton.text = if (objects?.source_id.isNullOrEmpty()) objects?.title else "【分销】${objects?.title}"
            if (objects?.id == selectedId) {
                radioButton.setTextColor(ContextCompat.getColor(mContext, R.color.weike_text_main))
                radioButton.setTypeface(radioButton.typeface, Typeface.BOLD)
                radioButton.isChecked = true
            } else {
                // Both branches reset colour, typeface and check state, since a recycled row would
                // otherwise carry over the previous item's look.
                radioButton.setTypeface(null, Typeface.NORMAL)
                radioButton.setTextColor(ContextCompat.getColor(mContext, R.color.weike_text_third))
                radioButton.isChecked = false
            }
        }
    }
}
