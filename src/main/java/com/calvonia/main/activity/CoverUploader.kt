/*
 * Adapts a callback-based Uploader call into an RxJava ObservableSource. Each subscribe starts one
 * upload of filePath using the sign's key and signature, emits sign.url on success, and passes the
 * failure message on as an error. Progress reports are ignored.
 */
package com.calvonia.main.activity

import android.content.Context
import com.calvonia.base.util.EnvironmentUtil
import com.calvonia.record.model.UploadSign
import io.reactivex.ObservableSource
import io.reactivex.Observer
import me.shetj.upload.UploadCallback
import me.shetj.upload.Uploader

internal class CoverUploader(private val context: Context, private val sign: UploadSign, private val filePath: String) : ObservableSource<String> {

    override fun subscribe(subscriber: Observer<in String>) {
        Uploader.with(context)
                .setDebug(EnvironmentUtil.isDebugEnvironment())
                .upload(sign.key, filePath, sign.signature, object : UploadCallback<String> {

                    override fun onSuccess(file: String) {
                        // The emitted URL comes from the sign, not from the file value passed to
                        // the callback.
                        subscriber.onNext(sign.url)
                    }

                    override fun onFail(msg: String) {
                        subscriber.onError(Throwable(msg))
                    }

                    override fun onProgress(current: Long, total: Long) {
                    }
                })
    }
}
