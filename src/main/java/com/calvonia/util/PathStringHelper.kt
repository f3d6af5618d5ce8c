/*
 * Gives null-tolerant checks on path strings and turns a path into a file Uri. A null or blank
 * path becomes an empty parsed Uri instead.
 */
package com.calvonia.util

import android.net.Uri
import java.io.File

object PathStringHelper {
    @JvmStatic
    fun isNotEmpty(path: String?) =
            when (path) {
                // isNotEmpty counts whitespace-only text as present, while isNotBlank does not.
                null,
                ""-> false
                else -> true
            }

    @JvmStatic
    fun isNotBlank(path: String?) =
            when (path) {
                null -> false
                else -> path.isNotBlank()
            }

    @JvmStatic
    fun pathToUri(path: String?): Uri =
            if (path == null || path.isBlank()) {
                Uri.parse("")
            } else {
                Uri.fromFile(File(path))
            }
}

/** As PathStringHelper.isNotBlank, on a nullable text: false for null. */
fun String?.isNotBlank(): Boolean = !isNullOrBlank()

/**
 * Gives the same result as String?.isNotBlank above.
 */
fun String?.isNotNullOrBlank(): Boolean = !this.isNullOrBlank()
