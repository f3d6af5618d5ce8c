/*
 * Converts dp to whole pixels by delegating to ScreenUtil.dp2px.
 */
package com.calvonia.util

import com.util.display.ScreenUtil

fun dpToPx(dp: Float): Int = ScreenUtil.dp2px(dp)
