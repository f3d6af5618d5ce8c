/*
 * Binds the teacher-centre data cells: tip text, value, icon and a press-scale animation on the
 * root. The first cell also gets a right arrow on its tips text when its value is non-empty and
 * not "0".
 */
package com.calvonia.main.adapter

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.util.loadBg
import com.calvonia.widget.touch.TouchAnimator

class DataCenterAdapter(data: ArrayList<TeacherCenterBean.DataCenterItem>) : BaseQuickAdapter<TeacherCenterBean.DataCenterItem, BaseViewHolder>(R.layout.inner_item_data_center_teacher_center, data) {
    override fun convert(helper: BaseViewHolder, item: TeacherCenterBean.DataCenterItem?) {
        helper.bindTeacherItem(item)
    }

    protected fun BaseViewHolder?.bindTeacherItem(dataCenterItem: TeacherCenterBean.DataCenterItem?) {
        if (dataCenterItem != null) {
            this?.let {
                it.setText(com.shifang.edu.R.id.tv_tips, dataCenterItem.tips)
                        ?.setText(R.id.tv_data, dataCenterItem.data)?.apply {
                            TouchAnimator.attachScaleListener(this.getView<View>(R.id.cl_inner_item_root))
                            this.getView<ImageView>(R.id.iv_icon)?.loadBg(null, dataCenterItem.iconRes)
                        }
            }

            //第一项有数据时，添加箭头
            if (data.indexOf(dataCenterItem) == 0 && dataCenterItem.data.isNotEmpty() &&dataCenterItem.data!="0") {
                // indexOf finds the first equal item, so position 0 is judged by equality, not by
                // the holder's position. Example: data "12" at index 0 gets the arrow; "0" or an
                // empty string does not.
                this?.getView<TextView>(com.shifang.edu.R.id.tv_tips)?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat
                        .getDrawable(mContext, R.drawable.ic_go_right_grey_teacher_center), null)
            } else {
                // Clearing the drawables is needed because holders are recycled and may still
                // carry the arrow.
                this?.getView<TextView>(com.shifang.edu.R.id.tv_tips)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        }

    }

}
