package com.calvonia.main.utils

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide

/**
 * Loads a remote image into a view through Glide with the given context, for views (such as the
 * home header's ArcImageView) that only hand over a url.
 */
object ImageLoader {

    @JvmStatic
    fun loadImage(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context)
            .load(url)
            .into(imageView)
    }
}
