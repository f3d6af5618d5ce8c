/*
 * Deletes a file only when it exists, and copies a stream while closing the input but not the
 * output.
 */
package com.calvonia.util

import java.io.File
import java.io.InputStream
import java.io.OutputStream

fun File.deleteIfExist() {
    if (this.exists()) {
        this.delete()
    }
}

inline fun InputStream.safeCopyTo(outputStream: OutputStream) {
    use { input ->
        input.copyTo(outputStream)
    }
}
