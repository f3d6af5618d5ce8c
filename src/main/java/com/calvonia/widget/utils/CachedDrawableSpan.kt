/*
 * An ImageSpan that keeps its drawable behind a weak reference, so getSize and draw reuse one
 * instance until it is collected. It draws the image centred vertically against the paint's font
 * metrics.
 */
package com.calvonia.widget.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import java.lang.ref.WeakReference

class CachedDrawableSpan(context: Context?, resourceId: Int) : ImageSpan(context, resourceId) {

    /**
     * The reference is weak, so the drawable can be reclaimed; getCachedDrawable reloads it
     * through getDrawable once the reference is cleared.
     */
    private var drawableRef: WeakReference<Drawable?>? = null

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        getCachedDrawable()!!.let {
            val bounds = it.bounds
            val fontMetricsInt = paint.fontMetricsInt
            // Copying the paint's own metrics keeps the line height set by the text rather than by
            // the image.
            fm?.let { f ->
                f.ascent = fontMetricsInt.ascent
                f.descent = fontMetricsInt.descent
                f.top = fontMetricsInt.top
                f.bottom = fontMetricsInt.bottom
            }
            // The width comes from bounds.right, which takes the bounds to start at x 0.
            return bounds.right
        }
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val drawable = getCachedDrawable()
        canvas.save()
        drawable!!.let {
            // Example: bottom 100, bounds.bottom 40, intrinsicHeight 40, ascent -30 and descent 8
            // give (40 - 8 - 30) / 2 = 1, so transY = 100 - 40 + 1 = 61.
            val transY = (bottom - it.bounds.bottom + (it.intrinsicHeight - paint.fontMetricsInt.descent + paint.fontMetricsInt.ascent) / 2)
            canvas.translate(x, transY.toFloat())
            it.draw(canvas)
            canvas.restore()
        }
    }

    private fun getCachedDrawable(): Drawable? {
        var dr: Drawable? = null
        drawableRef?.let {
            dr = it.get()
        }
        dr?.let {
            return it
        }
        run {
            getDrawable().also {
                dr = it
                drawableRef = WeakReference(it)
            }
        }
        return dr
    }

}
