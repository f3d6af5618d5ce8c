/*
 * A static encode entry point, with the logo optional via JvmOverloads, that hands its arguments
 * to a library routine and returns the result.
 */
package com.calvonia.utils.lebo

import android.graphics.Bitmap
import com.google.zxing.WriterException

class QrCodeUtils {
    companion object {
        @JvmStatic
        @JvmOverloads
        @Throws(WriterException::class)
        fun encode(content: String?, size: Int, logo: Bitmap? = null): Bitmap?
                = com.king.zxing.a.a.a(content, size, logo)
    }
}
