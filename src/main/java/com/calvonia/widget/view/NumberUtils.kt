/*
 * Small helpers for rounding up, capping and clamping numbers, dropping a list's first element and
 * checking a lower bound.
 */
package com.calvonia.widget.view

fun Float.ceilToInt(): Int = Math.ceil(this.toDouble()).toFloat().toInt()

/**
 * Caps only from above: 300 gives 255, while negatives pass through.
 */
fun Int.clampToByte(): Int = if (this > 255) 255 else this

fun <E> ArrayList<E>.removeFirstElement() {
    this.removeAt(0)
}

// 列表为空，或所有元素都是不小于 value 的 Float 时返回 true
fun <E> ArrayList<E>.allAtLeast(value: Float) : Boolean {
    this.forEach {
        if (!(it is Float && it >= value)) {
            return false
        }
    }
    return true
}

/**
 * Max comes before min: 5f.clampFloat(3f, 1f) gives 3f.
 */
fun Float.clampFloat(max: Float, min: Float): Float {
    var result = this
    if (this > max) {
        result = max
    } else if (this < min) {
        result = min
    }
    return result
}
