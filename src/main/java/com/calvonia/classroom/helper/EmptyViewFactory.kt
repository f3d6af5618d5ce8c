/*
 * Inflates two placeholder layouts on demand: an empty-state view filled with the caller's message
 * and image, optionally with an image click action, and a plain loading view, each returned new
 * and detached.
 */
package com.calvonia.classroom.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.support.annotation.DrawableRes
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calvonia.R

object EmptyViewFactory {

    @JvmStatic
    @SuppressLint("InflateParams")
    @JvmOverloads
    fun createEmptyView(context: Activity, msg: String, @DrawableRes imageRes: Int, onImageClick: (() -> Unit)? = null): View {
        // A null parent means the view is not attached and the root's XML layout params are not
        // applied; the InflateParams lint warning for this is suppressed above.
        val emptyView = LayoutInflater.from(context).inflate(R.layout.empty_classroom_discuss_view, null)
        val emptyTextView: TextView = emptyView.findViewById(R.id.message)
        emptyTextView.text = msg
        val imageView = emptyView.findViewById<ImageView>(R.id.image)
        imageView.setImageResource(imageRes)
        // With no callback the image gets no click listener.
        if (onImageClick != null) {
            imageView.setOnClickListener { onImageClick() }
        }
        return emptyView
    }

    fun createLoadingView(context: Context): View? {
        return LayoutInflater.from(context).inflate(R.layout.empty_loading_view, null)
    }
}
