/*
 * Describes one file to upload, given either as a filesystem path or as a content Uri, and carries
 * its upload state. Instances are built only through the Factory, which fills in the extension, a
 * generated file name and the bucket; remoteUrl, progress, the range values and the other fields
 * are left for callers to set. localPath can later be swapped for a local copy or cleared by
 * reject, and toUri turns it back into a Uri according to fromUri.
 */
package com.calvonia.utils.upload

import android.content.Context
import android.net.Uri
import com.calvonia.AppCache
import com.calvonia.util.PathStringHelper
import com.calvonia.utils.FileHelper
import com.util.log.LogUtil
import java.io.File

class UploadStreamData private constructor(var localPath: String?, val fromUri: Boolean) {

    /**
     * bucket, ext and fileName are lateinit and set only by the Factory methods, so reading them
     * on an instance that skipped the Factory throws UninitializedPropertyAccessException.
     */
    lateinit var bucket: String
    var remoteUrl: String? = null
    lateinit var ext: String
    lateinit var fileName: String
    var coverPath: String? = null
    var mimeType: String? = null
    var fileSize: Int = 0
    var progress: Float = 0f
    var rejectReason: String? = null
        private set
    private var partIndex: Int = 0
    var rangeStart = -1
    var rangeEnd = -1
    var rangeLength = -1

    /**
     * Setting a reject reason drops localPath, so hasLocalPath() is false from then on. partIndex is -1
     * unless a part index is given.
     */
    fun reject(rejectReason: String?, partIndex: Int = -1) {
        this.localPath = null
        this.rejectReason = rejectReason
        this.partIndex = partIndex
    }

    /**
     * A local copy (a cached copy of a Uri, a compressed image) replaces the file to upload.
     */
    fun updateLocalPath(localPath: String) {
        this.localPath = localPath
    }

    fun hasLocalPath(): Boolean {
        return localPath != null
    }

    fun toUri(): Uri {
        return if (fromUri) {
            return Uri.parse(localPath)
        } else {
            PathStringHelper.pathToUri(localPath)
        }
    }

    companion object Factory {
        /**
         * 通过本机路径创建
         *
         * @param context 上下文
         * @param localPath 本机路径
         */
        fun createFromPath(context: Context, localPath: String, cosBucket: String): UploadStreamData {
            val data = UploadStreamData(localPath, false)
            val resolver = context.contentResolver
            // The path is wrapped as a file Uri so that both factories can use the same
            // FileHelper.getFileExtension lookup.
            val path = Uri.fromFile(File(data.localPath))
            data.ext = FileHelper.getFileExtension(resolver, path) ?: ""
            data.fileName = buildFileName(data.ext)
            data.bucket = cosBucket
            LogUtil.info("StreamData::create", "localPath = $localPath, ext = ${data.ext}, fileName = ${data.fileName}")
            return data
        }

        /**
         * 通过 Uri 创建
         *
         * @param context 上下文
         * @param localUri 如 content://
         */
        fun createFromUri(context: Context, localUri: Uri, cosBucket: String): UploadStreamData {
            val data = UploadStreamData(localUri.toString(), true)
            val resolver = context.contentResolver
            data.ext = FileHelper.getFileExtension(resolver, localUri) ?: ""
            data.fileName = buildFileName(data.ext)
            data.bucket = cosBucket
            LogUtil.info("StreamData::create", "localPath = ${data.localPath}, ext = ${data.ext}, fileName = ${data.fileName}")
            return data
        }

        private fun buildFileName(ext: String): String {
            // The name is the account id, the current millis and the extension. For example, id 42
            // at 1000 ms with ext "jpg" gives "42_1000.jpg", and an empty ext leaves a trailing
            // dot, "42_1000.".
            return "${AppCache.getAccount().id}_${System.currentTimeMillis()}" + "." + ext
        }
    }
}
