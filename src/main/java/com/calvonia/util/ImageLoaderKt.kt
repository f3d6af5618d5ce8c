/*
 * Glide-based loaders for ImageView. Each loads a URL, or a drawable resource when the URL is
 * null, and shows a fixed placeholder while loading or on failure. loadVerifyIcon maps a type code
 * to a badge and hides the view for unknown codes. startAnimation starts a frame animation that is
 * already set as the view's drawable.
 */
package com.calvonia.util

import android.support.annotation.DrawableRes
import android.view.View
import android.graphics.drawable.AnimationDrawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.calvonia.R

fun ImageView.loadVerifyIcon(type: Int) {
    val vRes =
            when (type) {
                1 -> R.drawable.ic_vip_person
                2 -> R.drawable.ic_vip_organization
                else -> -1
            }
    // -1 marks an unknown type; 1 and 2 are the only codes that have a badge.
    if (vRes == -1) {
        visibility = View.GONE
    } else {
        visibility = View.VISIBLE
        Glide.with(context)
                .load(vRes)
                .apply(RequestOptions().centerCrop().placeholder(R.drawable.placeholder_default_avatar).error(R.drawable.placeholder_default_avatar))
                .into(this)
    }
}

fun ImageView.loadAvatar(url: String?, @DrawableRes placeholder: Int = R.drawable.ic_avatar_default_live_class) {
    // asBitmap decodes to a still bitmap, so an animated avatar shows only its first frame.
    Glide.with(this)
            .asBitmap()
            .load(url ?: placeholder)
            .apply(RequestOptions().centerCrop().placeholder(R.drawable.placeholder_default_avatar).error(R.drawable.placeholder_default_avatar))
            .into(this)
}

fun ImageView.loadBg(url: String? = null, @DrawableRes placeholder: Int = R.drawable.placeholder_card_default_cover) {
    Glide.with(this)
            .load(url ?: placeholder)
            .apply(RequestOptions().centerCrop().placeholder(R.drawable.placeholder_card_default_cover).error(R.drawable.placeholder_card_default_cover))
            .into(this)
}

fun ImageView.loadCover(url: String? = null, @DrawableRes placeholder: Int = R.drawable.placeholder_detail_default_cover) {
    // Unlike loadBg, no centerCrop is applied here, so the image keeps the view's own scale type.
    Glide.with(this)
            .load(url ?: placeholder)
            .apply(RequestOptions().placeholder(R.drawable.placeholder_list_default_cover).error(R.drawable.placeholder_list_default_cover))
            .into(this)
}

fun ImageView.loadSimpleImage(url: String? = null, @DrawableRes placeholder: Int = R.drawable.placeholder_list_default_cover) {
    Glide.with(this)
            .load(url ?: placeholder)
            .into(this)
}

fun ImageView?.startAnimation() {
    // A null view, or a drawable that is not an AnimationDrawable, is left as it is.
    if (this != null && drawable is AnimationDrawable) {
        (drawable as? AnimationDrawable)?.start()
    }
}

/** loadCover in the plain-call form loadCover(imageView, url). */
@JvmName("loadCoverInto")
fun loadCover(imageView: ImageView, url: String?) = imageView.loadCover(url)
