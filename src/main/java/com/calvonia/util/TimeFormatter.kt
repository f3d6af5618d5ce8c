/*
 * Formats millisecond durations as minutes and seconds, and timestamps with a caller's pattern.
 * Null gives "00:00" or an empty string.
 */
package com.calvonia.util

import java.text.SimpleDateFormat
import java.util.Date

object TimeFormatter {

    @JvmStatic
    fun formatDuration(duration: Long?) =
            if (duration == null) {
                "00:00"
            } else {
                // Minutes are not rolled into hours, so 3725000 ms gives "62:05".
                String.format("%02d:%02d", duration / 1000 / 60, duration / 1000 % 60)
            }

    @JvmStatic
    fun formatDate(timestamp: Long?, formatPattern: String): String {
        if (timestamp == null) {
            return ""
        }
        val date = Date(timestamp)
        // A bad pattern makes SimpleDateFormat throw. The exception is caught and an empty string
        // is returned.
        return try {
            val format = SimpleDateFormat(formatPattern)
            format.format(date)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

    }
}
