/*
 * Grid adapter for user-centre buttons. Each cell shows a name, an optional extra message, an
 * optional red dot and an icon loaded with Glide.
 */
package com.calvonia.main.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.main.model.UserCenterModel

class BaseBtnAdapter(data: MutableList<UserCenterModel.BaseBtnModel>): BaseQuickAdapter<UserCenterModel.BaseBtnModel, BaseViewHolder>(R.layout.item_user_center_simple_grid, data) {
    override fun convert(helper: BaseViewHolder, item: UserCenterModel.BaseBtnModel?) {
        helper.bindButton(item)
    }

    protected fun BaseViewHolder?.bindButton(itemData: UserCenterModel.BaseBtnModel?) {
        this?.let {
            it.getView<TextView>(R.id.tv_item)?.let {
                it.text = itemData?.name
            }
            it.setText(R.id.tv_extra, itemData?.extraMsg)
            // setVisible hides the extra text without freeing its space, showing it only for a
            // non-empty extraMsg. The red dot uses setGone, so it is removed when showRedDot is
            // false or the item is null.
            it.setVisible(R.id.tv_extra, itemData?.let { !it.extraMsg.isNullOrEmpty() } ?: false)
            it.setGone(R.id.iv_red_dot, itemData?.showRedDot ?: false)
            // Clicks on the cell root go to the adapter's item-child click listener.
            it.addOnClickListener(R.id.rl_item_root)
        }
        //加载布局的图标
        Glide.with(this!!.itemView.context)
                .load(itemData?.iconRes)
                .apply(
                        RequestOptions().placeholder(R.drawable.ic_user_center_pink_bg)
                )
                .into(this.getView<ImageView>(R.id.iv_item))
    }
}
