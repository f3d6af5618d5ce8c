/*
 * Wraps one optional signature string, which defaults to null when omitted.
 */
package com.calvonia.classroom.model

import android.support.annotation.Keep

@Keep
data class MaterialSign(
        val signature: String? = null
)
