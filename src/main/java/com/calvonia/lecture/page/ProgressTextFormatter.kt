package com.calvonia.lecture.page

import com.calvonia.util.TimeFormatter
import com.calvonia.widget.view.SpeedSeekBar

/**
 * Formats the page progress bar label as `current/total` using the
 * shared [TimeFormatter]. The `TimeFormatter` used inside this class is the
 * util class, not the [SpeedSeekBar.TimeFormatter] interface that it
 * implements.
 */
class ProgressTextFormatter : SpeedSeekBar.TimeFormatter {

    override fun formatTime(current: Int, total: Int): String {
        // Both Int values are widened to Long and formatted the same way, then joined with "/" and
        // no spaces.
        return TimeFormatter.formatDuration(current.toLong()) + "/" +
                TimeFormatter.formatDuration(total.toLong())
    }
}
