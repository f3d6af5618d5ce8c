/*
 * Shows each media URL as a centre-cropped cell that uses one placeholder for both loading and
 * error, and makes the image a child-click target so the owner's listener gets taps.
 */
package com.calvonia.channel.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter

class StudyNoteImageAdapter(data: List<String>)
    : WeikeQuickAdapter<String, BaseViewHolder>(R.layout.item_study_note_image_view, data) {

    override fun convert(helper: BaseViewHolder?, item: String?) {
        bindImage(helper, item)
    }

    protected fun bindImage(holder: BaseViewHolder?, media: String?) {
        // A null holder or URL leaves the cell unbound.
        if (media == null || holder == null) return
        Glide.with(mContext).load(media)
                .apply(requestOptions.centerCrop().placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into(holder.getView<ImageView>(R.id.iv_image))
        holder.addOnClickListener(R.id.iv_image)
    }
}
