/*
 * Binds each list entry to a row showing an icon loaded with Glide and a title. Entries must be
 * DiyInfoModel.NavDataBean objects, even though the adapter's element type is Any.
 */
package com.calvonia.room.adapter

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.room.model.DiyInfoModel

class DiyInfoAdapter(data: List<Any>) : WeikeQuickAdapter<Any, BaseViewHolder>(R.layout.liveroom_item_diy_info, data) {
    override fun convert(helper: BaseViewHolder, item: Any) {
        // This cast throws ClassCastException for any item that is not a NavDataBean.
        bindItem(helper, item as DiyInfoModel.NavDataBean)
    }

    protected fun bindItem(helper: BaseViewHolder, item: DiyInfoModel.NavDataBean) {
        Glide.with(mContext).load(item.icon)
                .apply(requestOptions.placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(helper.getView<View>(R.id.actionImage) as ImageView)
        helper.setText(R.id.actionName, item.title)
    }
}
