/*
 * Pins the price rules: yuan-to-fen truncates and yields 0 on unusable input, and two-decimal
 * formatting rounds.
 */
package com.util;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** The price rules the order and payment screens rest on. */
public class MoneyUtilTest {

    @Test
    public void yuanToFenTruncatesPastTheSecondDecimalAndYieldsZeroOnBadInput() {
        // 12.345 yuan is 1234.5 fen; the half fen is dropped, not rounded.
        assertEquals(1234, MoneyUtil.yuanToFen("12.345"));
        assertEquals(-123, MoneyUtil.yuanToFen("-1.239"));
        assertEquals(0, MoneyUtil.yuanToFen(null));
        assertEquals(0, MoneyUtil.yuanToFen("abc"));
        assertEquals(0, MoneyUtil.yuanToFen("99999999999"));
    }

    @Test
    public void formatTwoDecimalsRoundsToTwoPlaces() {
        Locale saved = Locale.getDefault();
        // The US locale fixes the decimal point; the finally block restores the default for other
        // tests.
        Locale.setDefault(Locale.US);
        try {
            assertEquals("3.46", MoneyUtil.formatTwoDecimals(3.456));
            assertEquals("0.10", MoneyUtil.formatTwoDecimals(0.1));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
