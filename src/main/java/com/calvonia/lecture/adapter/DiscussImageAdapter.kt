/*
 * Binds each image URL to a center-cropped ImageView, using a default cover as both the
 * placeholder and the error image. The image is registered as a child click, so the owning adapter
 * can react to taps by index.
 */
package com.calvonia.lecture.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter

class DiscussImageAdapter(data: List<String>) : WeikeQuickAdapter<String, BaseViewHolder>(R.layout.item_study_note_image_view, data) {

    override fun convert(helper: BaseViewHolder?, item: String?) {
        bindImage(helper, item)
    }

    protected fun bindImage(holder: BaseViewHolder?, url: String?) {
        if (url == null || holder == null) {
            return
        }
        Glide.with(mContext)
                .load(url)
                .apply(requestOptions.centerCrop()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(holder.getView<ImageView>(R.id.iv_image))
        holder.addOnClickListener(R.id.iv_image)

    }
}
