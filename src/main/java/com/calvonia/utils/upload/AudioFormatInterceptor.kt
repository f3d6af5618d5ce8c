/*
 * Checks through the content resolver that the picked file's MIME type is audio/mpeg or audio/mp4,
 * and marks the data rejected otherwise.
 */
package com.calvonia.utils.upload

import android.content.Context
import com.calvonia.utils.FileHelper

class AudioFormatInterceptor(private val context: Context) : UploadInterceptor {
    /**
     * A rejection is recorded on fromData through reject, and the same object is returned in
     * every case.
     */
    override fun intercept(fromData: UploadStreamData): UploadStreamData {
        fun checkValid(): UploadStreamData {
            return try {
                val contentResolver = context.contentResolver
                // A null MIME type means the URI could not be resolved; the data is rejected as
                // missing and returned early from the block.
                val mimeType = FileHelper.getMimeType(contentResolver, fromData.toUri())
                    ?: return fromData.also { it.reject("文件不存在") }
                when {
                    mimeType.isEmpty() ->
                        fromData.reject("文件不存在")
                    mimeType != "audio/mpeg" && mimeType != "audio/mp4" ->
                        fromData.reject("格式不符，请选择 MP3 或 M4a 格式文件", 0)
                }
                fromData
            } catch (e: SecurityException) {
                e.printStackTrace()
                fromData.reject("无权访问该文件，请选择其他文件哦")
                fromData
            }
        }
        // Any other failure inside checkValid ends here, and fromData is returned without a
        // rejection from this step.
        return try {
            checkValid()
        } catch (e: Throwable) {
            fromData
        }
    }
}
