/*
 * Makes sure the upload carries a local file path, resolving the URI through FileHelper when the
 * stored path is not absolute. When that fails, it rejects the data with a message chosen by the
 * kind of failure.
 */
package com.calvonia.utils.upload

import android.content.Context
import com.calvonia.utils.FileHelper
import java.io.FileNotFoundException

class FilePathInterceptor(private val context: Context) : UploadInterceptor {
    override fun intercept(fromData: UploadStreamData): UploadStreamData {
        val localPath = fromData.localPath
        // A non-empty path starting with "/" is taken as a usable file path. Otherwise the URI is
        // copied to the cache and the copy's path is stored.
        if (!localPath.isNullOrEmpty() && localPath.startsWith("/")) return fromData
        return try {
            with(FileHelper.getRealFilePath(context, fromData.toUri())) {
                when {
                    // A null or empty result is treated as no access, not as a missing file.
                    isNullOrEmpty() ->
                        fromData.reject("无权访问该文件，请选择其他文件管理器选择文件")
                    else ->
                        fromData.updateLocalPath(this)
                }
            }
            fromData
        } catch (e: FileNotFoundException) {
            e.printStackTrace();fromData.reject("文件不存在");fromData
        } catch (e: NullPointerException) {
            e.printStackTrace();fromData.reject("文件不存在");fromData
        } catch (e: SecurityException) {
            e.printStackTrace();fromData.reject("无权访问该文件，请选择其他文件");fromData
        } catch (e: Exception) {
            e.printStackTrace();fromData.reject("访问出错，请截图给客服:)\n${e.message}");fromData
        } catch (e: Throwable) {
            fromData
        }
    }
}
