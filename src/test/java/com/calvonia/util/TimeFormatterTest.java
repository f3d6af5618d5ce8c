/*
 * Pins TimeFormatter's output: durations as minutes:seconds without rolling into hours, and dates
 * empty when there is no timestamp or the pattern fails.
 */
package com.calvonia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Durations and dates as the player and lecture lists show them. */
public class TimeFormatterTest {

    @Test
    public void durationIsMinutesAndSecondsWithoutWrappingIntoHours() {
        // 3725000 ms is 3725 s, or 62 minutes 5 seconds, so the minutes go past 59.
        assertEquals("62:05", TimeFormatter.formatDuration(3725000L));
        assertEquals("00:00", TimeFormatter.formatDuration(null));
    }

    @Test
    public void dateIsEmptyForNoTimestampOrABadPattern() {
        assertEquals("", TimeFormatter.formatDate(null, "yyyy"));
        assertEquals("", TimeFormatter.formatDate(0L, "not a pattern q"));
        assertEquals("1970", TimeFormatter.formatDate(43200000L, "yyyy"));
    }
}
