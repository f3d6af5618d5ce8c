/*
 * Binds live lecture cards with a title, a cover and a price label. Password lectures are labelled
 * as encrypted; otherwise the label is a limited-time price, the regular money, or a free label.
 */
package com.calvonia.classroom.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.classroom.model.Lecture
import com.calvonia.util.loadCover
import com.util.display.DateUtil
import com.util.string.PriceFormatter

class LiveLectureCardAdapter(data: List<Lecture>) : WeikeQuickAdapter<Lecture, BaseViewHolder>(R.layout.item_card_info_live, data) {


    override fun convert(helper: BaseViewHolder?, item: Lecture?) {
        bindLecture(helper,item)
    }

    protected fun bindLecture(holder: BaseViewHolder?, lecture: Lecture?) {

        if (holder == null || lecture == null) {
            return
        }
        val limitMoney = lecture.limit_money

        val enableLimit = limitMoney?.enabled?:false
        val isOutOfLimit = (limitMoney?.expire_timestamp?:0L) < DateUtil.nowSeconds()
        // There is no separate deadline switch here: the limit shows only when enabled and
        // expire_timestamp is later than now. A missing limit_money gives 0, which is always in
        // the past.
        val showLimit = enableLimit && !isOutOfLimit

        val mPrice: CharSequence

        // The password label wins over any price, but the limit badge below still follows
        // showLimit.
        if("password_lecture"==lecture.lecture_type){
            mPrice = "加密课"
        }else if (showLimit) {
            mPrice = PriceFormatter.formatPrice(true, lecture.limit_money.money, 0.85f, 0.85f)
        } else if (lecture.money > 0) {
            mPrice = PriceFormatter.formatPrice(true, lecture.money, 0.85f, 0.85f)
        } else {
            mPrice = "免费"
        }

        holder.setText(com.shifang.edu.R.id.tv_title, lecture.name)
                .setText(R.id.tv_price, mPrice)
                .let { it.getView<ImageView>(R.id.iv_cover).loadCover(lecture.cover_url) }

        holder.setGone(R.id.tv_limit, showLimit)
                .addOnClickListener(R.id.action)
    }
}
