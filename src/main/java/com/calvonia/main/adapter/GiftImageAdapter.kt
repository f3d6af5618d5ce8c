/*
 * Shows a list of image URLs, loading each into the row's image view with Glide using fit-center
 * scaling and the same default cover as placeholder and error image, then registers that image as
 * a child click target.
 */
package com.calvonia.main.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter

class GiftImageAdapter(data: MutableList<String>) : WeikeQuickAdapter<String, BaseViewHolder>(R.layout.item_gif_image_view, data) {

    override fun convert(holder: BaseViewHolder?, item: String?) {
        loadImage(holder, item)
    }

    protected fun loadImage(holder: BaseViewHolder?, item: String?) {
        if (item == null || holder == null) return
        val ivImage = holder.getView<ImageView>(R.id.iv_image)
        Glide.with(mContext)
                .load(item)
                .apply(requestOptions.placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover)
                        .fitCenter())
                .into(ivImage)
        // Taps on the image go to the adapter's item-child click listener, not its item click
        // listener.
        holder.addOnClickListener(R.id.iv_image)
    }
}
