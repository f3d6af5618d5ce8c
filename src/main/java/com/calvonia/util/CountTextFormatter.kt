/*
 * Turns nullable counts into display values: capped count strings, dp and sp pixel sizes through
 * ScreenUtil, a progress width that grows with the count, and popularity or update labels picked
 * by a type code, some of them colored with spans. A null count becomes zero or the default text.
 * Nothing is stored between calls, so they can be made in any order. The top-level functions at
 * the end pass through to the object so Kotlin callers can use plain or extension forms.
 */
package com.calvonia.util

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import com.calvonia.R
import com.util.display.ScreenUtil

object CountTextFormatter {

    /**
     * Negative counts are printed as they are, because the middle range starts at Int.MIN_VALUE.
     * For example, 99 gives "99", 100 gives "99+" and null gives "0".
     */
    @JvmStatic
    fun formatCount(count: Int?): String =
            when (count) {
                null -> {
                    "0"
                }
                in Int.MIN_VALUE..99 -> {
                    count.toString()
                }
                else -> {
                    "99+"
                }
            }

    /**
     * Works like formatCount with a cap of 999, so 999 gives "999" and 1000 gives "999+".
     */
    @JvmStatic
    fun formatLargeCount(count: Int?): String =
            when (count) {
                null -> {
                    "0"
                }
                in Int.MIN_VALUE..999 -> {
                    count.toString()
                }
                else -> {
                    "999+"
                }
            }

    @JvmStatic
    fun toPixels(value: Int): Int {
        return ScreenUtil.dp2px(value.toFloat())
    }

    @JvmStatic
    fun spToPixels(value: Int): Int {
        return ScreenUtil.sp2px(value.toFloat())
    }

    @JvmStatic
    fun intOrZero(count: Int?) = count ?: 0

    /**
     * The width grows in a straight line from 120dp at count 0 to 240dp at count 60, which is 2dp
     * per unit, so 30 gives dp2px(180f). Null and negative counts get the 120dp floor, and counts
     * above 60 get the 240dp ceiling.
     */
    @JvmStatic
    fun progressWidth(count: Int?): Int {
        return when (count) {
            null, in Int.MIN_VALUE..-1 -> {
                ScreenUtil.dp2px(120f)
            }
            in 0..60 -> {
                // count * 120 is worked out in Int before the division by 60f. Because count is at
                // most 60 here, the product stays small.
                ScreenUtil.dp2px(120 + (count * 120/60f))
            }
            else -> {
                ScreenUtil.dp2px(240f)
            }
        }
    }

    /**
     * Formats a popularity count; [type] selects the text style, [default] is returned
     * for a null or negative count and for unknown types.
     */
    @JvmStatic
    fun formatPopularText(count: Int?, context: Context, type: Int = 0, default: String = "热销中"): CharSequence =
            when (count) {
                // Null and negative counts return the default text before the type is looked at.
                null, in Int.MIN_VALUE..-1 -> default
                else -> {
                    // Types 0, 3, 4 and 6 build plain strings in the same way from different
                    // resources. Types 1 and 2 add color spans, type 5 colors the update count,
                    // and type 7 shows it uncolored.
                    when (type) {
                        0 -> {
                            // Below 10000 the exact count is formatted. From 10000 up, count /
                            // 10000f is passed instead, so 25000 becomes 2.5 for the vague string.
                            if (count < 10000) {
                                context.getString(R.string.weike_list_definite_popular, count)
                            } else {
                                context.getString(R.string.weike_list_vague_popular, count / 10000f)
                            }
                        }
                        1 -> {
                            val origin = if (count < 10000) {
                                context.getString(R.string.weike_list_definite_popular, count)
                            } else {
                                context.getString(R.string.weike_list_vague_popular, count / 10000f)
                            }
                            SpannableStringBuilder(origin).apply {
                                // The text before the first "人" gets the second text color, and
                                // the text from "人" to the end gets the third. If the formatted
                                // text has no "人", the builder has no spans.
                                if (origin.contains("人")) {
                                    val start = origin.indexOf("人")
                                    setSpan(
                                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.weike_text_second)),
                                        0,
                                        start,
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    setSpan(
                                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.weike_text_third)),
                                        start,
                                        origin.length,
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                }
                            }
                        }
                        2 -> {
                            val origin = if (count < 10000) {
                                String.format(context.getString(R.string.liveroom_definite_follows), count)
                            } else {
                                // Here count / 10000 is integer division, so 25000 gives 2, not
                                // 2.5. The text is built with String.format on the resource
                                // string.
                                String.format(context.getString(R.string.liveroom_vague_follows), count / 10000)
                            }
                            SpannableStringBuilder(origin).apply {
                                if (origin.contains("人")) {
                                    val start = origin.indexOf("人")
                                    setSpan(
                                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.weike_text_second)),
                                        0,
                                        start,
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    setSpan(
                                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.weike_text_third)),
                                        start,
                                        origin.length,
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                }
                            }
                        }
                        3 -> {
                            if (count < 10000) {
                                context.getString(R.string.weike_list_definite_popular_learning, count)
                            } else {
                                context.getString(R.string.weike_list_definite_popular_learning_float, count / 10000f)
                            }
                        }
                        4 -> {
                            if (count < 10000) {
                                context.getString(R.string.weike_list_definite_popular_qiang, count)
                            } else {
                                context.getString(R.string.weike_list_definite_popular_qiang_float, count / 10000f)
                            }
                        }
                        5 -> {//共更新x期
                            val origin = context.getString(R.string.have_update_count, count)
                            SpannableStringBuilder(origin).apply {
                                // Only the text from fixed index 3 up to the first "期" is colored,
                                // with the second text color. The rest keeps the default color.
                                val start = origin.indexOf("期")
                                setSpan(
                                        ForegroundColorSpan(ContextCompat.getColor(context, R.color.weike_text_second)),
                                        3,
                                        start,
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        6 -> {
                            if (count < 10000) {
                                context.getString(R.string.record_lecture_audio_page_popular_d, count)
                            } else {
                                context.getString(R.string.record_lecture_audio_page_popular, count / 10000f)
                            }
                        }
                        // Uses the same text as type 5, but without a span.
                        7 -> {//共更新x期
                            context.getString(R.string.have_update_count, count)
                        }
                        else -> default
                    }
                }
            }
}

/** CountTextFormatter's helpers in the forms the callers use: toPixels(12), 12.toPixels(), count.formatPopularText(ctx, type). */
fun toPixels(value: Int): Int = CountTextFormatter.toPixels(value)

/**
 * The top-level toPixels(Int) and the extension Int.toPixels() would both compile to toPixels(int)
 * in this file's JVM class. The different JVM name keeps them apart.
 */
@JvmName("toPixelsCall")
fun Int.toPixels(): Int = CountTextFormatter.toPixels(this)

/**
 * Only the count, context and type are passed on, so the object's own default text is used.
 */
fun Int?.formatPopularText(context: Context, type: Int = 0): CharSequence = CountTextFormatter.formatPopularText(this, context, type)

fun Int?.orZero(): Int = CountTextFormatter.intOrZero(this)
