package com.calvonia.lecture.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter

class DiscussImageAdapter(data: List<String>) : WeikeQuickAdapter<String>(R.layout.item_study_note_image_view, data) {

    override fun convert(helper: BaseViewHolder?, item: String?) {
        bindImage(helper, item)
    }

    /**
     * A null url or holder skips both the image load and the click registration.
     */
    protected fun bindImage(holder: BaseViewHolder?, url: String?) {
        if (url == null || holder == null) {
            return
        }
        Glide.b(mContext)
                .a(url)
                .a(requestOptions.e()
                        .a(R.drawable.placeholder_list_default_cover)
                        .b(R.drawable.placeholder_list_default_cover))
                .a(holder.getView<ImageView>(R.id.iv_image))
        // The click is registered so that setupMedia's child-click listener can open the preview
        // at this position.
        holder.addOnClickListener(R.id.iv_image)

    }
}
