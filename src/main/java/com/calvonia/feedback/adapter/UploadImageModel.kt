/*
 * Holds one picture's URI; a null or empty URI marks the add-image slot.
 */
package com.calvonia.feedback.adapter

import android.support.annotation.Keep

@Keep
data class UploadImageModel(var imageUri: String? = null) {
    val isEmpty
        get() = imageUri.isNullOrEmpty()
}
