/*
 * Binds each share item to its cell: the title text, the icon drawable loaded from iconRes using
 * the adapter's context, and a badge view. BaseQuickAdapter calls convert for every bound
 * position, which hands off to convertItem.
 */
package com.calvonia.share.adapter

import android.support.v4.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.share.model.BaseShareItemModel

class SharePanelAdapter(shareItemDataList: List<BaseShareItemModel>) : BaseQuickAdapter<BaseShareItemModel, BaseViewHolder>(R.layout.item_share_share_panel, shareItemDataList) {
    override fun convert(helper: BaseViewHolder, item: BaseShareItemModel) {
        convertItem(helper, item)
    }

    protected fun convertItem(helper: BaseViewHolder, shareItem: BaseShareItemModel) {
        // BaseViewHolder.setGone makes tv_high_profit visible when hasExtra is true and GONE when
        // it is false.
        helper.setText(R.id.tv_item, shareItem.itemTitle)
                .setImageDrawable(R.id.iv_icon, ContextCompat.getDrawable(mContext, shareItem.iconRes))
                .setGone(R.id.tv_high_profit, shareItem.hasExtra)
    }
}
