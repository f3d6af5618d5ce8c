package com.calvonia.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calvonia.AppCache
import com.calvonia.base.util.EnvironmentUtil
import com.calvonia.network.ApiService
import com.calvonia.utils.upload.DocFileTypeInterceptor
import com.calvonia.utils.upload.UploadInterceptor
import com.calvonia.utils.upload.UploadStreamData
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.shetj.upload.UploadCallback
import me.shetj.upload.Uploader

/**
 * Uploads the files a user picked (document materials, note images). Each file becomes an
 * UploadStreamData, passes the interceptors in order (type and size checks, a local copy,
 * compression; an interceptor that rejects a file sets its rejectReason to the reason), and then the
 * uploader sends it. upload() emits all the streams, each with its remoteUrl, once every file is
 * sent; a rejected or failed file ends it with an error carrying the reason.
 */
class UploadKit private constructor(private val builder: Builder) {

    fun upload(context: Context): Observable<List<UploadStreamData>> {
        val streams = builder.uris.map { UploadStreamData.createFromUri(context, it, builder.bucket) } +
                builder.paths.map { UploadStreamData.createFromPath(context, it, builder.bucket) }
        return Observable.fromIterable(streams)
            .concatMap { stream -> prepare(context, stream).flatMap { builder.uploader.upload(context, it, builder) } }
            .toList()
            .toObservable()
            .doOnSubscribe { disposable -> builder.onStart?.invoke(disposable) }
    }

    /** Runs the interceptors off the main thread; a stream without a local path left is rejected. */
    private fun prepare(context: Context, stream: UploadStreamData): Observable<UploadStreamData> =
        Observable.fromCallable {
            var data = stream
            if (builder.type == Builder.TYPE_DOC) data.mimeType = FileHelper.getMimeType(context.contentResolver, data.toUri())
            builder.interceptors.forEach { data = it.intercept(data) }
            if (!data.hasLocalPath()) throw IllegalStateException(data.rejectReason ?: "文件不存在")
            data
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { builder.onStreamReady?.invoke(it) }

    /**
     * Sends one prepared stream and emits it with its remoteUrl set.
     */
    interface FileUploader {
        fun upload(context: Context, data: UploadStreamData, builder: Builder): Observable<UploadStreamData>
    }

    /**
     * The app's uploader: asks the backend for an upload sign (class = the bucket, a file name,
     * the lecture or account as namespace), then sends the file with it; the remote url is the
     * sign's url.
     */
    private class SignedUploader : FileUploader {
        override fun upload(context: Context, data: UploadStreamData, builder: Builder): Observable<UploadStreamData> {
            val params = HashMap<String, Any>()
            params["class"] = builder.bucket
            params["filename"] = data.fileName
            params["namespace"] = if (builder.lectureId > 0) builder.lectureId.toString() else AppCache.getAccount().id.toString()
            return ApiService.getInstance().getUploadSign(params).flatMap { sign ->
                Observable.create<UploadStreamData> { emitter ->
                    Uploader.with(context).setDebug(EnvironmentUtil.isDebugEnvironment())
                        .upload(sign.key, data.localPath, sign.signature, object : UploadCallback<String> {
                            override fun onSuccess(result: String) {
                                data.remoteUrl = sign.url
                                emitter.onNext(data)
                                emitter.onComplete()
                            }

                            override fun onProgress(current: Long, total: Long) {
                                if (total > 0) data.progress = current.toFloat() / total
                                builder.onProgress?.invoke(data)
                            }

                            override fun onFail(msg: String) {
                                emitter.tryOnError(Throwable(msg))
                            }
                        })
                }
            }
        }
    }

    /**
     * bucket names the kind of upload ("static" for materials, "media" for images).
     */
    class Builder(private val context: Context, internal val bucket: String) {
        internal val uris = ArrayList<Uri>()
        internal val paths = ArrayList<String>()
        internal val interceptors = ArrayList<UploadInterceptor>()
        internal var lectureId = 0
        internal var type = 0
        internal var uploader: FileUploader = defaultUploader()
        internal var onStart: ((Disposable) -> Unit)? = null
        internal var onStreamReady: ((UploadStreamData) -> Unit)? = null
        internal var onProgress: ((UploadStreamData) -> Unit)? = null

        /** Picked files of a lecture's materials. */
        fun setFiles(files: List<Uri>, lectureId: Int) = apply { uris.addAll(files); this.lectureId = lectureId }

        /** Local files by path. */
        fun addFiles(files: List<String>) = apply { paths.addAll(files) }

        fun setType(type: Int) = apply { this.type = type }

        fun addInterceptor(interceptor: UploadInterceptor) = apply { interceptors.add(interceptor) }

        fun uploader(uploader: FileUploader) = apply { this.uploader = uploader }

        /** Called with the upload's disposable when it starts. */
        fun onStart(callback: (Disposable) -> Unit) = apply { onStart = callback }

        /** Called on the main thread for each file that passed the interceptors, before it is sent. */
        fun onStreamReady(callback: (UploadStreamData) -> Unit) = apply { onStreamReady = callback }

        /** Called as a file's bytes go out; its progress is a fraction from 0 to 1. */
        fun onProgress(callback: (UploadStreamData) -> Unit) = apply { onProgress = callback }

        fun build() = UploadKit(this)

        companion object {
            /** Documents (doc, xls, ppt, pdf, txt): the stream carries the file's MIME type. */
            const val TYPE_DOC = 1

            @JvmStatic
            fun defaultUploader(): FileUploader = SignedUploader()
        }
    }

    companion object {
        /**
         * Opens the system file picker; "doc" offers the document types the material upload takes.
         * The chosen file comes back to the activity's onActivityResult under requestCode.
         */
        @JvmStatic
        fun pickFile(activity: Activity, type: String, requestCode: Int) {
            val intent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            if (type == "doc") intent.putExtra(Intent.EXTRA_MIME_TYPES, DocFileTypeInterceptor.getMimeMap().keys.toTypedArray())
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
