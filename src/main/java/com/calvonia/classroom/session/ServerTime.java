/*
 * Produces the current time as server-adjusted epoch seconds, formatted with six decimal places.
 */
package com.calvonia.classroom.session;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ServerTime {

    /**
     * Seconds added to the local clock; it is read on every call, so an update affects the next
     * formatted time.
     */
    public static double serverTimeOffset = 0.0;
    /**
     * Locale.CHINA symbols fix the decimal separator as '.' whatever the device locale; for
     * example, 1234567.8912 seconds formats as "1234567.891200".
     */
    private static final DecimalFormat formatter = new DecimalFormat("#.000000",
            DecimalFormatSymbols.getInstance(Locale.CHINA));

    public static String formatServerTime() {
        return String.valueOf(formatter.format(System.currentTimeMillis() / 1000.0 + serverTimeOffset));
    }
}
