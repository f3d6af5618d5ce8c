/*
 * A page transformer that shrinks pages as they move away from the centre, scales them about their
 * middle and shifts them sideways by a share of their width.
 */
package com.calvonia.widget.utils

import android.view.View
import com.youth.banner.transformer.ABaseTransformer
import kotlin.math.abs

/***
 *  * ViewPager 缩放效果
 *  @param viewScale 缩放大小 0-1 1则不缩放
 *  @param marginScale 左右切换缩放比例大小
 */
class ScaleInOutTransformer(private val viewScale: Float = 0.8f, private val marginScale: Float = 0.1f) : ABaseTransformer() {

    override fun onTransform(page: View, position: Float) {
        val scale = computeScale(position)
        page.scaleX = scale
        page.scaleY = scale
        page.pivotY = page.height / 2.0f
        page.pivotX = page.width / 2.0f
        // For example, 0.1 × 800px × position 1 shifts the page 80px.
        page.translationX = marginScale * page.width * position
    }

    private fun computeScale(position: Float): Float {
        // The scale falls linearly: with viewScale 0.8, position 0 gives 1, ±1 gives 0.8 and ±2
        // gives 0.6.
        return 1 - abs(position) * (1 - viewScale)
    }
}
