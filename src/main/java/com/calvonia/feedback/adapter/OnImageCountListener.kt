/*
 * Callback that receives the adapter's current count of non-empty images.
 */
package com.calvonia.feedback.adapter

interface OnImageCountListener {
    fun onImageCountChanged(count: Int)
}
