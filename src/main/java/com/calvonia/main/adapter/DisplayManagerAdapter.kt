/*
 * Binds teacher-centre button entries into list rows. convert casts each untyped item and passes
 * it to bindDisplayItem, which fills the title, extra and red-dot texts, shows the latter two only
 * when they are non-empty, and attaches a touch scale effect to the row root.
 */
package com.calvonia.main.adapter

import android.support.annotation.LayoutRes
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.widget.touch.TouchAnimator

class DisplayManagerAdapter(data: ArrayList<TeacherCenterBean.BtnsDataModel?>, @LayoutRes layoutId: Int) : BaseQuickAdapter<Any?, BaseViewHolder?>(layoutId, data) {
    override fun convert(holder: BaseViewHolder?, item: Any?) {
        bindDisplayItem(holder, item as TeacherCenterBean.BtnsDataModel?)
    }

    protected fun bindDisplayItem(holder: BaseViewHolder?, item: TeacherCenterBean.BtnsDataModel?) {
        if (holder == null || item == null) return
        val root = holder.setText(R.id.tv_title, item.title)
                .setText(R.id.tv_extra, item.extra)
                .setText(R.id.tv_red_dot, item.redDot)
                .setVisible(R.id.tv_extra, item.extra.isNotEmpty())
                .setVisible(R.id.tv_red_dot, item.redDot.isNotEmpty())
                .getView<View>(R.id.cl_root)
        TouchAnimator.attachScaleListener(root)
        // Both branches write the icon view, so a recycled row always loses the previous item's
        // icon; hasExtra() decides between clearing it and using iconRes.
        if (item.hasExtra()) {
            holder.setImageDrawable(R.id.iv_icon, null)
        } else {
            holder.setImageResource(R.id.iv_icon, item.iconRes)
        }
    }
}
