/*
 * Binds live channel cards with a title, a cover and a price label. The label is the limited-time
 * price, the regular price, or a free label, and a limit badge appears when the limited price
 * applies.
 */
package com.calvonia.classroom.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.classroom.model.Channel
import com.calvonia.util.loadCover
import com.util.display.DateUtil
import com.util.string.PriceFormatter

class LiveChannelCardAdapter(data: List<Channel>) : WeikeQuickAdapter<Channel, BaseViewHolder>(R.layout.item_card_info_live, data) {

    override fun convert(helper: BaseViewHolder?, item: Channel?) {
        bindChannel(helper,item)
    }

    protected fun bindChannel(holder: BaseViewHolder?, channel: Channel?) {
        if (holder == null || channel == null) {
            return
        }

        val limitMoney = channel.limit_money
        val enableLimit = limitMoney?.isEnabled ?: false
        val deadLineEnable = limitMoney?.isDeadline_enabled ?: false
        val deadLineTime = limitMoney?.getDeadline_timestamp() ?: 0L
        val isOutOfLimit = deadLineTime < DateUtil.nowSeconds()
        // For example, with the limit enabled, a deadline enabled and a deadline still ahead, the
        // limit is shown. Once that deadline passes, the price falls back to getMoney. With
        // deadlines disabled, the limit shows whenever it is enabled. A missing limit_money yields
        // false.
        val showLimit = enableLimit && (!deadLineEnable || deadLineEnable && !isOutOfLimit)
        val mPrice: CharSequence
        if (showLimit) {
            mPrice = PriceFormatter.formatPrice(true, channel.limit_money.price, 0.85f, 0.85f)
        } else if (channel.getMoney() > 0) {
            mPrice = PriceFormatter.formatPrice(true, channel.getMoney(), 0.85f, 0.85f)
        } else {
            mPrice = "免费"
        }
        holder.setText(com.shifang.edu.R.id.tv_title, channel.name)
                .setText(R.id.tv_price, mPrice)
                .let { it.getView<ImageView>(R.id.iv_cover).loadCover(channel.getCover_url()) }

        // The limit badge is visible exactly when the limited price is displayed. Taps on the
        // action view are delivered through the adapter's child-click listener.
        holder.setGone(R.id.tv_limit, showLimit)
                .addOnClickListener(R.id.action)
    }
}
