/*
 * Binds BtnsDataModel buttons into rows of a layout supplied by the caller. It sets the title,
 * subtitle, icon and background, and attaches a touch scale animation to each row's root.
 */
package com.calvonia.main.adapter

import android.support.annotation.LayoutRes
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.util.loadBg
import com.calvonia.widget.touch.TouchAnimator
import com.shifang.edu.R

class WeikeServiceAdapter(data: ArrayList<TeacherCenterBean.BtnsDataModel>, @LayoutRes layoutId: Int) : BaseQuickAdapter<TeacherCenterBean.BtnsDataModel,
        BaseViewHolder>(layoutId, data) {
    override fun convert(holder: BaseViewHolder?, item: TeacherCenterBean.BtnsDataModel?) {
        bindItem(holder, item)
    }

    protected fun bindItem(holder: BaseViewHolder?, item: TeacherCenterBean.BtnsDataModel?) {
        if (item == null || holder == null) return
        // The setText calls return the holder, so let receives it and binds the remaining views
        // only when that chain is non-null. The icon is loaded only if the row has an iv_icon
        // view.
        holder.setText(R.id.tv_title, item.title)
            ?.setText(R.id.tv_go, item.desc)
            ?.let {
                TouchAnimator.helper.attachScaleListener(it.getView(com.calvonia.R.id.cl_inner_item_root))
                val iv: ImageView? = it.getView(com.calvonia.R.id.iv_icon)
                if (iv != null) {
                    iv.loadBg(placeholder = item.iconRes)
                }
                it.setImageResource(com.calvonia.R.id.iv_bg, item.bgRes)
            }
    }


}
