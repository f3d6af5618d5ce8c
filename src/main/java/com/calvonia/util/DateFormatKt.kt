/*
 * Formats a timestamp given in seconds, keeping fractions as milliseconds, in the device's default
 * zone; null means the epoch.
 */
package com.calvonia.util

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
fun formatTimestamp(timestamp: Double?, format: String = "yyyy-MM-dd HH:mm"): String {
    return SimpleDateFormat(format).format(Date(((timestamp ?: 0.0) * 1000L).toLong()))
}
