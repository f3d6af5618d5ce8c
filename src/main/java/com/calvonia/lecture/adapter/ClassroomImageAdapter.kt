package com.calvonia.lecture.adapter

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.a.f
import com.bumptech.glide.request.b.b
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter

class ClassroomImageAdapter(data: List<String>) : WeikeQuickAdapter<String>(R.layout.item_classroom_page_image_view, data) {


    override fun convert(helper: BaseViewHolder?, item: String?) {
        bindImage(helper, item)
    }

    /**
     * A null url or holder returns before any load, so the click on iv_image is not registered for
     * that row either.
     */
    protected fun bindImage(holder: BaseViewHolder?, url: String?) {
        if (url == null || holder == null) {
            return
        }
        val view = holder.getView<ImageView>(R.id.iv_image)
        Glide.b(mContext).f().a(url).a(requestOptions
                .a(R.drawable.placeholder_list_default_cover)
                .b(R.drawable.placeholder_list_default_cover))
                .a(object : f<Bitmap>() {

                    // Besides the superclass handling, these callbacks put the default cover
                    // straight into the view, and the third clears it to null.
                    override fun a(placeholder: Drawable?) {
                        super.a(placeholder)
                        view.setImageDrawable(getDrawableById(R.drawable.placeholder_list_default_cover))
                    }

                    override fun b(errorDrawable: Drawable?) {
                        super.b(errorDrawable)
                        view.setImageDrawable(getDrawableById(R.drawable.placeholder_list_default_cover))
                    }

                    override fun c(placeholder: Drawable?) {
                        super.c(placeholder)
                        view.setImageDrawable(null)
                    }

                    override fun a(resource: Bitmap, glideAnimation: b<in Bitmap>?) {
                        val imgWidth = resource.width
                        val imgHeight = resource.height
                        // 16:9 images fill the view, any other ratio is fitted inside it
                        if (16f / 9 == imgWidth.toFloat() / imgHeight) {
                            view.scaleType = ImageView.ScaleType.CENTER_CROP
                        } else {
                            view.scaleType = ImageView.ScaleType.FIT_CENTER
                        }
                        // The url is loaded a second time straight into the view, after the scale
                        // type has been chosen from the decoded size.
                        Glide.b(mContext)
                                .a(url)
                                .a(requestOptions
                                        .a(R.drawable.placeholder_list_default_cover)
                                        .b(R.drawable.placeholder_list_default_cover))
                                .a(view)
                    }
                })
        // This lets the adapter's child-click listener receive taps on the image.
        holder.addOnClickListener(R.id.iv_image)

    }
}
