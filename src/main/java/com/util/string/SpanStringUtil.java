package com.util.string;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import com.calvonia.uikit.R;

/**
 * Colours one part of a text, e.g. the count in "200/200" or a button name inside a hint. The
 * first occurrence of the key is coloured; a key that is not in the text leaves it plain.
 */
public class SpanStringUtil {

    public static SpannableString highlight(Context context, String text, String key, @ColorRes int color) {
        SpannableString span = new SpannableString(text);
        int start = TextUtils.isEmpty(key) ? -1 : text.indexOf(key);
        if (start >= 0) {
            span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), start,
                    start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * In the app's main orange.
     */
    public static SpannableString highlight(Context context, String text, String key) {
        return highlight(context, text, key, R.color.weike_main_color_orange);
    }

    /**
     * Makes the url inside the text a coloured link to that url; when the text does not hold the
     * url, the whole text becomes the link.
     */
    public static SpannableString createLinkSpan(Context context, String text, String url, @ColorRes int color) {
        SpannableString span = new SpannableString(text);
        int start = text.indexOf(url);
        int end = start >= 0 ? start + url.length() : text.length();
        start = Math.max(start, 0);
        span.setSpan(new URLSpan(url), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, color)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
