/*
 * Input helpers: a null-safe check that an edit text holds non-whitespace text, and a blank-string
 * filter for lists.
 */
package com.calvonia.classroom.fragment

import android.support.v7.widget.AppCompatEditText

fun AppCompatEditText?.hasText(): Boolean {
    if (this == null || this.text == null || this.text.toString().isBlank()) {
        return false
    }
    return true
}


/**
 * Removes blank entries from the receiver itself before copying what remains into an array.
 */
fun MutableList<String>.filterNonBlank(): Array<String> {
    val iterator = this.iterator()
    while (iterator.hasNext()) {
        if (iterator.next().isBlank()) {
            iterator.remove()
        }
    }
    return this.toTypedArray()
}
