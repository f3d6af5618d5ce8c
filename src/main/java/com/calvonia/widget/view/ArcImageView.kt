/*
 * An AppCompatImageView whose setImage hands a URL to ImageLoader.loadImage with this view's
 * context and itself as the target; the constructors pass straight through.
 */
package com.calvonia.widget.view

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import com.calvonia.main.utils.ImageLoader

class ArcImageView : AppCompatImageView {

    constructor(context: Context): super(context)

    constructor(context: Context, attrs: AttributeSet): super(context,attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int): super(context,attrs,defStyle)

    fun setImage(url: String){
        ImageLoader.loadImage(context,url,this)
    }

}
