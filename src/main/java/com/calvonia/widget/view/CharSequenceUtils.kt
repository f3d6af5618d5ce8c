/*
 * Compares text content, with null on either side treated as empty text.
 */
package com.calvonia.widget.view

fun CharSequence?.equalsText(another: CharSequence?): Boolean {
    val a = this?.toString() ?: ""
    val b = another?.toString() ?: ""
    return a == b
}
