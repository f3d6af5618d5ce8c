/*
 * Accepts an upload when either its resolved MIME type is a known office, PDF or text type, or its
 * ext value is one of the listed suffixes. It marks the data rejected when both checks fail, or
 * when the file is missing or cannot be read.
 */
package com.calvonia.utils.upload

import android.content.Context
import com.calvonia.utils.FileHelper
import com.util.log.LogUtil

class DocFileTypeInterceptor(private val context: Context) : UploadInterceptor {
    companion object {
        /**
         * Keyed by MIME type with a suffix as value; this class checks only the keys, so the
         * values matter only to callers of getMimeMap.
         */
        private val SUFFIX_MIME_MAP = hashMapOf<String, String>()

        init {
            SUFFIX_MIME_MAP["application/doc"] = "doc"
            SUFFIX_MIME_MAP["application/ms-doc"] = "doc"
            SUFFIX_MIME_MAP["application/msword"] = "doc"
            SUFFIX_MIME_MAP["application/vnd.openxmlformats-officedocument.wordprocessingml.document"] = "docx"
            SUFFIX_MIME_MAP["application/vnd.openxmlformats-officedocument.wordprocessingml.template"] = "docx"
            SUFFIX_MIME_MAP["application/vnd.ms-excel"] = "xls"
            SUFFIX_MIME_MAP["application/excel"] = "xls"
            SUFFIX_MIME_MAP["application/vnd.ms-excel"] = "xls"
            SUFFIX_MIME_MAP["application/x-excel"] = "xlsx"
            SUFFIX_MIME_MAP["application/x-msexcel"] = "xlsx"
            SUFFIX_MIME_MAP["application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"] = "xlsx"
            SUFFIX_MIME_MAP["application/mspowerpoint"] = "ppt"
            SUFFIX_MIME_MAP["application/powerpoint"] = "ppt"
            SUFFIX_MIME_MAP["application/vnd.ms-powerpoint"] = "ppt"
            SUFFIX_MIME_MAP["application/x-mspowerpoint"] = "pptx"
            SUFFIX_MIME_MAP["application/vnd.openxmlformats-officedocument.presentationml.presentation"] = "pptx"
            SUFFIX_MIME_MAP["application/pdf"] = "pdf"
            SUFFIX_MIME_MAP["text/plain"] = "txt"

        }

        /**
         * Returns the map itself rather than a copy, so a caller's changes affect later checks
         * here.
         */
        fun getMimeMap() = SUFFIX_MIME_MAP
    }

    /**
     * 获取支持上传的文件后的后缀
     */
    private val suffixes by lazy {
        arrayListOf(
            "ppt", "pptx", "doc", "docx", "xls", "xlsx", "pdf", "txt"
        )
    }

    /**
     * Marks fromData via reject when the file is missing, unreadable or of an unsupported
     * type. fromData is always returned.
     */
    override fun intercept(fromData: UploadStreamData): UploadStreamData {
        fun checkValid(): UploadStreamData {
            return try {
                val contentResolver = context.contentResolver
                val mimeType = FileHelper.getMimeType(contentResolver, fromData.toUri())
                    ?: return fromData.also { it.reject("文件不存在") }
                when {
                    mimeType.isEmpty() ->
                        fromData.reject("文件不存在")
                    // Rejects only when both tests fail. For example, MIME application/zip with
                    // ext pdf passes, while application/zip with ext zip is rejected and logged.
                    !SUFFIX_MIME_MAP.containsKey(mimeType) && !suffixes.contains(fromData.ext) -> {
                        fromData.reject("格式不符，请选择正确格式的文件")
                        LogUtil.info("DocFileTypeInterceptor::intercept", "当前格式为: $mimeType")
                    }
                }
                fromData
            } catch (e: SecurityException) {
                e.printStackTrace()
                fromData.reject("无权访问该文件，请选择其他文件哦")
                fromData
            }
        }

        // Other throwables are swallowed, and fromData passes on without a rejection from this
        // step.
        return try {
            checkValid()
        } catch (e: Throwable) {
            fromData
        }
    }
}
