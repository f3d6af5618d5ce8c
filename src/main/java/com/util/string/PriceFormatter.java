package com.util.string;

import android.support.annotation.ColorInt;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Text helpers for prices and typed numbers. Prices come in fen (1/100 yuan) and show in yuan
 * with needless trailing zeros dropped: 1990 shows as 19.9, 2000 as 20.
 */
public class PriceFormatter {

    public static CharSequence formatPrice(boolean withSymbol, int fen) {
        return formatPrice(withSymbol, fen, 1f, 1f);
    }

    /**
     * "¥19.9" with the symbol at symbolScale and the part from the dot on at decimalScale of the
     * text size.
     */
    public static CharSequence formatPrice(boolean withSymbol, int fen, float symbolScale, float decimalScale) {
        String symbol = withSymbol ? "¥" : "";
        String yuan = BigDecimal.valueOf(fen).movePointLeft(2).stripTrailingZeros().toPlainString();
        SpannableString span = new SpannableString(symbol + yuan);
        if (withSymbol) {
            span.setSpan(new RelativeSizeSpan(symbolScale), 0, symbol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int dot = span.toString().indexOf('.');
        if (dot >= 0) {
            span.setSpan(new RelativeSizeSpan(decimalScale), dot, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * The price, then the origin price struck through: after a space when lines is 1, else on the
     * next line.
     */
    public static CharSequence format(String price, String originPrice, int lines) {
        SpannableStringBuilder builder = new SpannableStringBuilder(price);
        builder.append(lines == 1 ? " " : "\n");
        int start = builder.length();
        builder.append(originPrice);
        builder.setSpan(new StrikethroughSpan(), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * As format(price, originPrice, lines), with the origin price in originColor.
     */
    public static CharSequence format(String price, String originPrice, int lines, @ColorInt int originColor) {
        SpannableStringBuilder builder = (SpannableStringBuilder) format(price, originPrice, lines);
        builder.setSpan(new ForegroundColorSpan(originColor), builder.length() - originPrice.length(),
                builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * A value followed by its unit, each at its own text size in pixels, e.g. "25" large and "分钟"
     * small.
     */
    public static CharSequence formatWithUnit(String value, String unit, float valueSizePx, float unitSizePx) {
        SpannableString span = new SpannableString(value + unit);
        span.setSpan(new AbsoluteSizeSpan(Math.round(valueSizePx)), 0, value.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new AbsoluteSizeSpan(Math.round(unitSizePx)), value.length(), span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    /**
     * Typed whole numbers such as a percentage; empty or non-numeric text gives 0.
     */
    public static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean isPhoneNumber(String text) {
        return !TextUtils.isEmpty(text) && text.matches("1\\d{10}");
    }

    /**
     * Null gives "", anything else is trimmed.
     */
    public static String trimToEmpty(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * 32 hex characters, unique per call, for temporary file names.
     */
    public static String uniqueString() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
