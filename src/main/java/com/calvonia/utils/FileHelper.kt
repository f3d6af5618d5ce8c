/*
 * Reads a Uri's size, display name, MIME type and extension through a ContentResolver, and copies
 * its bytes into the app's temp directory. File Uris are read straight from disk. Content Uris are
 * queried for OpenableColumns, and when that query throws, the Uri's path is tried as a local file
 * instead. getFileExtension chains getMimeType, the platform MIME map, the DocFileTypeInterceptor
 * map and finally the name from getFileName. getRealFilePath uses getFileName and getFileSize to
 * name the copy and to check free space before writing.
 */
package com.calvonia.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.StatFs
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.calvonia.util.deleteIfExist
import com.calvonia.util.safeCopyTo
import com.calvonia.util.isNotNullOrBlank
import com.calvonia.utils.upload.DocFileTypeInterceptor
import com.util.file.FileUtil
import com.util.log.LogUtil
import com.util.storage.DirTypes
import com.util.storage.StorageUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.reflect.InvocationTargetException

class FileHelper {
    companion object {
        @JvmStatic
        @Throws(SecurityException::class)
        fun getFileSize(resolver: ContentResolver, uri: Uri?): Long {
            // -1 is the single unknown result: a null Uri, a missing file, another scheme, or a
            // content Uri whose size cannot be read.
            if (uri == null) return -1
            when (uri.scheme) {
                ContentResolver.SCHEME_FILE -> {
                    val displayFile = File(uri.path)
                    if (displayFile.exists()) return displayFile.length()
                }
                ContentResolver.SCHEME_CONTENT -> {
                    try {
                        // A null cursor skips the block and ends at -1; use closes the cursor on
                        // every return or throw.
                        resolver.query(uri, null, null, null, null)?.use { cursor ->
                            cursor.moveToFirst()
                            // Only the first row is read; an empty cursor makes getLong throw,
                            // which the catch below handles like any other failure.
                            val sizeIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
                            return if (sizeIndex != -1) {
                                cursor.getLong(sizeIndex)
                            } else {
                                // Throwing rather than returning -1 sends a missing SIZE column
                                // into the same path-based fallback as a failed query.
                                throw IllegalStateException("Resolver 获取失败，尝试绝对路径获取")
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        val displayFile = File(uri.path)
                        // Unlike the file branch, a length of 0 here counts as unknown and yields
                        // -1.
                        if (displayFile.exists() && displayFile.length() > 0) {
                            return displayFile.length()
                        }
                        LogUtil.info("FileHelper::getFileSizeFromUri", "尝试绝对路径获取大小失败")
                    }
                }
            }
            return -1
        }

        @JvmStatic
        @Throws(SecurityException::class)
        fun getFileName(resolver: ContentResolver, uri: Uri?): String? {
            if (uri == null) return null
            when {
                uri.scheme.equals(ContentResolver.SCHEME_FILE) -> {
                    val displayFile = File(uri.path)
                    if (displayFile.exists()) return displayFile.name
                }
                uri.scheme.equals(ContentResolver.SCHEME_CONTENT) -> {
                    try {
                        // Names are tried in order: DISPLAY_NAME, then the name from DATA, then
                        // TITLE; the first non-blank one wins.
                        resolver.query(uri, null, null, null, null)?.use {
                            it.moveToFirst()
                            val colIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                            // A provider without a DISPLAY_NAME column returns null at once, so
                            // DATA and TITLE are only consulted when that column exists but is
                            // blank.
                            if (colIndex == -1) return null
                            val displayName = it.getString(colIndex)
                            if (displayName.isNotNullOrBlank()) return displayName

                            val colIndexWithData = it.getColumnIndex(MediaStore.MediaColumns.DATA)
                            // DATA is read only if the column is present; a blank result from it
                            // moves on to TITLE.
                            if (colIndexWithData != -1) {
                                val displayNameWithData =
                                        FileUtil.getFileName(it.getString(colIndexWithData))
                                if (displayNameWithData.isNotNullOrBlank()) return displayNameWithData
                            }
                            //兼容其他app返回uri
                            val colIndexWithTitle =
                                    it.getColumnIndex(MediaStore.MediaColumns.TITLE)
                            if (colIndexWithTitle == -1) return null
                            val displayNameWithTitle = it.getString(colIndexWithTitle)
                            if (displayNameWithTitle.isNotNullOrBlank()) return displayNameWithTitle
                        }
                    } catch (e: Exception) {
                        // If the query throws, the Uri path is tried as a local file, and any
                        // existing file's name is accepted.
                        val displayFile = File(uri.path)
                        if (displayFile.exists()) return displayFile.name
                        LogUtil.info("FileHelper::getFileSizeFromUri", "尝试绝对路径获取文件名失败")
                    }
                }
                else -> {
                    // Any other scheme, including none, hands the whole Uri string to
                    // FileUtil.getFileName.
                    return FileUtil.getFileName(uri.toString())
                }
            }
            return null
        }

        @JvmStatic
        @Throws(SecurityException::class)
        fun getMimeType(resolver: ContentResolver, uri: Uri?): String? {
            if (uri == null) return null
            return if (uri.scheme == ContentResolver.SCHEME_CONTENT && resolver.getType(uri) != null) {
                resolver.getType(uri)
            } else {
                val extension: String? = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            }
        }

        @JvmStatic
        @Throws(SecurityException::class)
        fun getFileExtension(resolver: ContentResolver, uri: Uri?): String? {
            if (uri == null) return null
            val mimeType = getMimeType(resolver, uri)
            // The platform map returns the extension without a dot, e.g. image/png gives png;
            // blank results fall through to the next source.
            var extensionResult =
                    MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            if (extensionResult.isNullOrBlank()) {
                extensionResult = getExtensionByMime(mimeType)
            }
            return if (extensionResult.isNullOrBlank()) {
                FileUtil.getFileExtension(getFileName(resolver, uri))
            } else {
                extensionResult
            }
        }

        private fun getExtensionByMime(mime: String?): String? {
            // An unmapped MIME type gives null, which lets getFileExtension fall back to the file
            // name.
            return DocFileTypeInterceptor.getMimeMap()[mime]
        }

        /**
         * 将文件复制到 tmp 目录，再返回其路径
         */
        @JvmStatic
        @JvmOverloads
        @Throws(FileNotFoundException::class, IllegalStateException::class, IOException::class,
                IllegalAccessException::class, InvocationTargetException::class)
        fun getRealFilePath(context: Context, uri: Uri?, getExtension: () -> String = { "" }): String? {
            // timer is both the start time for the log and the file name used when no display name
            // is found.
            val timer = System.currentTimeMillis()
            if (uri == null) return null
            val contentResolver = context.contentResolver ?: return null

            // 只保留最后一段，避免文件名中的路径跳出临时目录
            var displayName = getFileName(contentResolver, uri)?.substringAfterLast('/') ?: timer.toString()
            // getExtension is appended as-is only when no extension is found in the name, so it
            // must carry its own dot, e.g. scan plus .jpg gives scan.jpg; the default adds
            // nothing.
            if (MimeTypeMap.getFileExtensionFromUrl(displayName).isNullOrEmpty()) {
                displayName = displayName + getExtension()
            }
            // An unknown size of -1 passes the free-space check below, since available bytes are
            // never negative.
            val fileSize = getFileSize(contentResolver, uri)
            // AutoCloseInputStream closes the read-only descriptor together with the stream when
            // use ends.
            val inputStream = ParcelFileDescriptor.AutoCloseInputStream(contentResolver
                    .openFileDescriptor(uri, "r")!!)

            val path = StorageUtil.getDirPath(DirTypes.TEMP)
            val tmpDir = File(path)
            if (tmpDir.exists().not()) FileUtil.createParentDirs(path)

            val realFilePath = "$path/$displayName"
            val file = File(realFilePath)
            // Any earlier copy with the same name is removed first, so a source sharing a display
            // name replaces it.
            file.deleteIfExist()
            inputStream.use {
                // Free space is measured on the temp directory's filesystem; with no more bytes
                // free than the source size, IllegalStateException reaches the caller and no file
                // is written.
                with(StatFs(path)) {
                    if (availableBytes > fileSize) {
                        inputStream.safeCopyTo(file.outputStream())
                    } else {
                        throw IllegalStateException("存储空间不足，请清空存储空间后再试试吧")
                    }
                }
            }
            LogUtil.info("FileHelper::getRealFilePath", "源文件名称 $displayName, 目标文件路径 $realFilePath, 耗时 ${System.currentTimeMillis() - timer}")
            return realFilePath
        }
    }
}
