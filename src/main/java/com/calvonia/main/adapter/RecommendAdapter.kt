/*
 * Binds recommended courses into cards showing cover, name, lecture count, popularity and a price
 * chosen by resolvePrice. convert forwards to bindItem, which skips the row when the holder or the
 * item is null.
 */
package com.calvonia.main.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.order.model.RecommendModel
import com.calvonia.util.formatPopularText
import com.calvonia.util.orZero
import com.util.string.PriceFormatter

class RecommendAdapter(dataList: ArrayList<RecommendModel>) : WeikeQuickAdapter<RecommendModel, BaseViewHolder>(R.layout.item_recommend_start_learning, dataList) {

    override fun convert(helper: BaseViewHolder?, item: RecommendModel?) {
        bindItem(helper, item)
    }

    protected fun bindItem(holder: BaseViewHolder?, item: RecommendModel?) {
        holder ?: return
        item ?: return
        val cover = holder.getView<ImageView>(R.id.cover)
        // The default card cover is shown while the image loads and again if the load fails.
        Glide.with(mContext).load(item.cover_url).apply(requestOptions.placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover)).into(cover)
        holder.setText(R.id.name, item.name)
        holder.setText(R.id.tag, buildUpdateCountText(item.lecture_count, R.color.white))
        holder.setText(R.id.popular, item.popular.formatPopularText(mContext, 6))
        holder.setText(R.id.money, PriceFormatter.formatPrice(true, resolvePrice(item)))
    }

    /**
     * Items where isNeed_money is false give 0. For fixed-cost items a positive nominal_money is
     * used and a negative one falls back to money, so nominal -1 with money 990 gives 990. For
     * other paid items the result is nominal_money with orZero applied.
     */
    private fun resolvePrice(item: RecommendModel): Int {
        return if (item.isNeed_money) {
            if (item.isIs_cost_fix) {
                if (item.nominal_money == 0) {
                    0
                } else {
                    if (item.nominal_money > 0) item.nominal_money else item.money
                }
            } else {
                if (item.nominal_money.orZero() == 0) {
                    0
                } else {
                    if (item.nominal_money.orZero() > 0) item.nominal_money.orZero() else item.nominal_money.orZero()
                }
            }
        } else 0
    }
}
