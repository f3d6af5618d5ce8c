/*
 * Data class with a nullable complain value and qrcode string.
 */
package com.calvonia.feedback.model

import android.support.annotation.Keep

@Keep
data class FeedBackModel(
     var complain: Int?,
     var qrcode: String?
)
