/*
 * Rejects an upload whose size, read through the content resolver, is unknown or above the
 * megabyte limit given at construction.
 */
package com.calvonia.utils.upload

import android.content.Context
import com.calvonia.utils.FileHelper

class FileSizeInterceptor(private val context: Context, private val fileSizeLimitedInMB: Long) : UploadInterceptor {
    override fun intercept(fromData: UploadStreamData): UploadStreamData {
        fun checkValid(): UploadStreamData {
            return try {
                val contentResolver = context.contentResolver
                val fileSize = FileHelper.getFileSize(contentResolver, fromData.toUri())
                when {
                    // A size of -1 is taken to mean the file could not be read.
                    fileSize == -1L -> fromData.reject("无权访问该文件，请选择其他文件")
                    // The limit is converted to bytes: 10 MB allows up to 10485760 bytes, and a
                    // file of exactly that size still passes.
                    fileSize > fileSizeLimitedInMB * 1024 * 1024 -> fromData.reject("最大只能上传 ${fileSizeLimitedInMB}MB 的音频哦")
                }
                fromData
            } catch (e: SecurityException) {
                e.printStackTrace()
                fromData.reject("无权访问该文件，请选择其他文件")
                fromData
            }
        }
        // Other failures return fromData without a rejection.
        return try {
            checkValid()
        } catch (e: Throwable) {
            fromData
        }
    }
}
