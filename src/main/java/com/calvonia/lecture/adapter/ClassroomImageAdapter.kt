/*
 * Binds each image URL in the list into a row's ImageView and picks the view's scale type from the
 * loaded bitmap's aspect ratio. Each bind first cancels the earlier bitmap request kept in the
 * view's tag, and any request Glide holds on the view itself. It then starts a bitmap-only load
 * into a custom target. That target shows the placeholder while loading or on failure, and on
 * success sets the scale type and loads the same URL again straight into the view. The new target
 * goes back into the tag, so the next bind of this recycled row can cancel it.
 */
package com.calvonia.lecture.adapter

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter

class ClassroomImageAdapter(data: List<String>) : WeikeQuickAdapter<String, BaseViewHolder>(R.layout.item_classroom_page_image_view, data) {


    override fun convert(helper: BaseViewHolder?, item: String?) {
        bindImage(helper, item)
    }

    protected fun bindImage(holder: BaseViewHolder?, url: String?) {
        if (url == null || holder == null) {
            return
        }
        // The next two steps clear the old tagged target and the view's own Glide request, so a
        // late result for an earlier URL cannot land in this recycled row.
        val view = holder.getView<ImageView>(R.id.iv_image)
        (view.getTag(R.id.iv_image) as? SimpleTarget<*>)?.let { Glide.with(mContext).clear(it) }
        Glide.with(mContext).clear(view)
        val target = Glide.with(mContext).asBitmap().load(url).apply(requestOptions
                .placeholder(R.drawable.placeholder_list_default_cover)
                .error(R.drawable.placeholder_list_default_cover))
                .into(object : SimpleTarget<Bitmap>() {

                    override fun onLoadStarted(placeholder: Drawable?) {
                        super.onLoadStarted(placeholder)
                        view.setImageDrawable(getDrawableById(R.drawable.placeholder_list_default_cover))
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        view.setImageDrawable(getDrawableById(R.drawable.placeholder_list_default_cover))
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        super.onLoadCleared(placeholder)
                        // Runs when Glide clears this target, as the next bind does, and empties
                        // the view so no stale bitmap stays visible.
                        view.setImageDrawable(null)
                    }

                    override fun onResourceReady(resource: Bitmap, glideAnimation: Transition<in Bitmap>?) {
                        // Worked example: 1920x1080 divides to exactly the float 16f/9, so the
                        // image is cropped to fill; 1000x563 gives about 1.776, which is not
                        // equal, so it is fitted.
                        val imgWidth = resource.width
                        val imgHeight = resource.height
                        // 16:9 images fill the view, any other ratio is fitted inside it
                        if (16f / 9 == imgWidth.toFloat() / imgHeight) {
                            view.scaleType = ImageView.ScaleType.CENTER_CROP
                        } else {
                            view.scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                        // The bitmap is only used to measure the ratio. The image is then loaded
                        // again by URL into the view itself, which makes it the view's own Glide
                        // request that a later bind clears.
                        Glide.with(mContext)
                                .load(url)
                                .apply(requestOptions
                                        .placeholder(R.drawable.placeholder_list_default_cover)
                                        .error(R.drawable.placeholder_list_default_cover))
                                .into(view)
                    }
                })
        view.setTag(R.id.iv_image, target)
        // Taps on the image arrive as item-child clicks for whatever listener the owner sets.
        holder.addOnClickListener(R.id.iv_image)

    }
}
