/*
 * Lets a caller read the X and Y of a view's last recorded touch.
 */
package com.calvonia.widget.message

interface LongPressPosition {
    fun getLongPressX(): Float
    fun getLongPressY(): Float
}
