/*
 * Binds square topics into cards with a title, a rounded cover and popularity text, and attaches a
 * touch scale effect to the card each time it is bound. A null item still binds, giving a null
 * title, a null image URL and a popularity of 0.
 */
package com.calvonia.main.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.main.model.FindSubjectModel
import com.calvonia.widget.touch.TouchAnimator
import com.util.display.ScreenUtil

class SquareAdapter(
        squareList: ArrayList<FindSubjectModel>) : WeikeQuickAdapter<FindSubjectModel, BaseViewHolder>(R.layout.item_find_square, squareList) {
    override fun convert(helper: BaseViewHolder?, item: FindSubjectModel?) {
        bindItem(helper, item)
    }

    protected fun bindItem(holder: BaseViewHolder?, item: FindSubjectModel?) {
        holder?.apply {
            TouchAnimator.attachScaleListener(itemView)
            setText(com.shifang.edu.R.id.tv_title, item?.title)
            // CenterCrop runs before RoundedCorners, so the 8 dp corners are cut from the already
            // cropped image; the default cover is shown while loading and on error.
            Glide.with(mContext).load(item?.cover_url).apply(RequestOptions().placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover).transforms(CenterCrop(), RoundedCorners(ScreenUtil.dp2px(8f)))).into(getView<ImageView>(R.id.iv_square_cover))
            setText(R.id.tv_popular, buildPopularText(item?.popular ?: 0))
        }
    }
}
