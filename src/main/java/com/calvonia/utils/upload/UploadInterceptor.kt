/*
 * A single upload step: it receives UploadStreamData and returns the data to continue with.
 */
package com.calvonia.utils.upload

import java.io.IOException

interface UploadInterceptor {
    @Throws(IOException::class)
    fun intercept(fromData: UploadStreamData): UploadStreamData
}
