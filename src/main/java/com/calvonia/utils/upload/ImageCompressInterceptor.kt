/*
 * Compresses the image at localPath with Luban and points the upload at the first output file.
 */
package com.calvonia.utils.upload

import android.content.Context
import top.zibin.luban.Luban
import java.io.FileNotFoundException
import java.io.IOException

class ImageCompressInterceptor(private val context: Context) : UploadInterceptor {
    @Throws(IOException::class)
    override fun intercept(fromData: UploadStreamData): UploadStreamData {
        // Only FileNotFoundException is caught; other IOExceptions reach the caller, as the Throws
        // clause declares.
        return try {
            val files = Luban.with(context).load(fromData.localPath).get()
            // An empty result leaves localPath unchanged.
            val result = files.takeIf { it.size > 0 }?.let {
                it.map { it.absolutePath }
            }
            if (result != null) fromData.updateLocalPath(result[0])
            fromData
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            fromData.reject("文件不存在")
            fromData
        }
    }
}
