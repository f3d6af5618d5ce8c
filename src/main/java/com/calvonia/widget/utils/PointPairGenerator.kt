/*
 * Picks two random points within the vertical span between a start point and an end point, for
 * example as curve controls, and returns them in random order. The first x lies from minX up to
 * fromPoint.x, capped at maxX - 1. The second x lies from the first x up to maxX.
 */
package com.calvonia.widget.utils

import android.graphics.PointF
import java.util.ArrayList
import java.util.Collections

/**
@param fromPoint 起点
@param toPointF 结束点
*/
class PointPairGenerator {
    companion object {
        fun generatePoints(fromPoint: PointF, toPointF: PointF, minX: Double, maxX: Double): ArrayList<PointF> {
            // nextDouble needs its lower bound below its upper bound, so goUp puts the two y
            // values in that order.
            val goUp = fromPoint.y > toPointF.y
            val listPointF = ArrayList<PointF>(2)
            // The cap keeps the second range firstX..maxX non-empty: with minX 0, fromPoint.x 500
            // and maxX 300, firstX is at most 299.
            val firstX = (kotlin.random.Random.nextDouble(minX, fromPoint.x.toDouble()).coerceAtMost(maxX - 1)).toFloat()
            val firstY = if (goUp) {
                kotlin.random.Random.nextDouble(toPointF.y.toDouble(), fromPoint.y.toDouble())
            } else {
                kotlin.random.Random.nextDouble(fromPoint.y.toDouble(), toPointF.y.toDouble())
            }
            val first = PointF(firstX, firstY.toFloat())
            listPointF.add(first)
            val secondX = kotlin.random.Random.nextDouble(firstX.toDouble(), maxX).toFloat()
            val secondY = if (goUp) {
                kotlin.random.Random.nextDouble(toPointF.y.toDouble(), fromPoint.y.toDouble())
            } else {
                kotlin.random.Random.nextDouble(fromPoint.y.toDouble(), toPointF.y.toDouble())
            }
            val second = PointF(secondX, secondY.toFloat())
            listPointF.add(second)
            // The shuffle lets either point come first.
            Collections.shuffle(listPointF)
            return listPointF
        }


    }
}
