/*
 * Uploads a batch of selected recordings and reports back to the view once every one of them has a
 * result. The flow is: startBatchUpload, then beginUpload, then one uploadPairAt per entry, then
 * collectUploaded. collectUploaded counts results per batch and finishes the batch on the main
 * thread. The uploadedRecords cache outlives a batch, so a retried batch reuses files that already
 * succeeded. When the activity reports "helper is NULL", the presenter uploads the file itself: it
 * fetches a sign, pushes the file through UpLoader and tracks the subscription in a
 * CompositeDisposable. cancelUpload stops UpLoader and drops those subscriptions.
 */
package com.calvonia.record.presenter

import com.calvonia.AppCache
import com.calvonia.base.IView
import com.calvonia.base.util.EnvironmentUtil
import com.calvonia.network.ApiService
import com.calvonia.record.activity.BatchReleaseActivity
import com.calvonia.record.model.Record
import com.calvonia.record.model.UploadRecord
import com.calvonia.record.model.UploadSign
import com.calvonia.record.utils.ResultCallback
import com.calvonia.util.toMessage
import com.util.file.FileUtil
import com.widget.dialog.CustomDialog
import com.widget.dialog.LoadingDialog
import com.widget.popupwindow.TipPopupWindow
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import me.shetj.upload.UpLoader
import me.shetj.upload.UploadCallback
import java.util.ArrayList
import java.util.HashMap

class BatchUploadPresenter(val view: IView) {

    /**
     * 上传进行的标识
     */
    private var uploading: Boolean = false
    /**
     * 已经上传的结果集
     */
    private val uploadedRecords = ArrayList<UploadRecord>()
    /**
     * 上传任务的订阅管理
     */
    private var compositeDisposable: CompositeDisposable? = null

    //批量上传选中的录音
    fun startBatchUpload(uploadRecord: Map<Int, Record>) {
        // An empty selection only shows a warning, so the loading dialog, the flag and the view
        // state stay untouched.
        if (uploadRecord.isEmpty()) {
            view.mContext.showTipMessage(TipPopupWindow.Tip.WARNING, "请先选择录音")
            return
        }
        beginUpload(uploadRecord)
    }

    private fun beginUpload(records: Map<Int, Record>) {
        // The flag is set again on every batch. It lets only the first failure of a batch open the
        // retry dialog.
        uploading = true
        // Turning the map into a list fixes an order, so an index and the total count refer to the
        // same entries throughout the batch.
        val entries = records.toList()
        // This list is new for each batch. The count in collectUploaded uses it, while
        // uploadedRecords keeps results across batches.
        val uploadRecords = ArrayList<UploadRecord>()
        LoadingDialog.showLoading(view.mContext, true, "正在上传...")
        view.updateView(true.toMessage(4))
        // All uploads start at once without waiting for each other; completion is detected only by
        // counting in collectUploaded.
        for (index in entries.indices) {
            uploadPairAt(entries, index, uploadRecords)
        }
    }

    /**
     * 上传第 index 条录音，已上传过的录音直接复用上传结果
     */
    private fun uploadPairAt(
            entries: List<Pair<Int, Record>>,
            index: Int,
            uploadRecords: ArrayList<UploadRecord>) {
        val pair = entries[index]
        // A recording whose audio_url matches an earlier success is passed to the activity as that
        // UploadRecord instead of the raw Record.
        val uploadedRecord = findUploadedRecord(pair)
        if (uploadedRecord != null) {
            (view.mContext as BatchReleaseActivity).upload(uploadedRecord, pair.first, object : ResultCallback<UploadRecord> {
                override fun onSuccess(info: UploadRecord) {
                    // The cached record, not info, is collected, so the batch result holds the
                    // earlier upload URL.
                    collectUploaded(uploadedRecord, uploadRecords, entries)
                }

                override fun onFailure(msg: String) {
                }
            })
        } else {
            (view.mContext as BatchReleaseActivity).upload(pair.second, pair.first, object : ResultCallback<UploadRecord> {
                override fun onSuccess(info: UploadRecord) {
                    // The cache is shared across batches, so a later retry of this file takes the
                    // reuse branch above.
                    synchronized(uploadedRecords) {
                        uploadedRecords.add(info)
                    }
                    collectUploaded(info, uploadRecords, entries)
                }

                override fun onFailure(msg: String) {
                    // Only this exact message switches to uploadSingle, which receives this same
                    // callback. A fallback success therefore lands in onSuccess above and is
                    // cached. A fallback failure arrives here with the record's audio_url as the
                    // message.
                    if (msg == "helper is NULL") {
                        uploadSingle(pair.second, this)
                    } else {
                        // Checking and clearing the flag together means several failures in one
                        // batch open one dialog.
                        if (uploading) {
                            uploading = false
                            showRetryDialog()
                        }
                    }
                }
            })
        }
    }

    private fun collectUploaded(info: UploadRecord, uploadRecords: ArrayList<UploadRecord>,
                                entries: List<Pair<Int, Record>>) {
        // The add and the size check share one lock, so exactly one caller sees the final size.
        // For example, with 3 entries only the third add gets 3 == 3.
        val complete = synchronized(uploadRecords) {
            uploadRecords.add(info)
            uploadRecords.size == entries.size
        }
        if (complete) {
            // Callbacks can arrive on an io thread (see requestUploadSign), so UI work is posted
            // to the main thread. The list passed to the view is in completion order, not
            // selection order.
            AndroidSchedulers.mainThread().scheduleDirect(Runnable {
                LoadingDialog.dismissLoading()
                view.mContext.showTipMessage(TipPopupWindow.Tip.INFO, "上传完成!")
                view.updateView(uploadRecords.toMessage(3))
                view.updateView(false.toMessage(4))
            })
        }
    }


    private fun findUploadedRecord(pair: Pair<Int, Record>): UploadRecord? {
        for (uploadedRecord in uploadedRecords) {
            if (pair.second.audio_url == uploadedRecord.audioUrl) {
                return uploadedRecord
            }
        }
        return null
    }

    private fun showRetryDialog() {
        // Uploads still running are cancelled before the user chooses. "重新上传" only sends
        // 1.toMessage(5) to the view, and the negative button just closes the dialog.
        UpLoader.getUploadInstance(view.mContext).cancel()
        val builder = CustomDialog.Builder(view.mContext)
                .setTitle("课件上传失败")
                .setNegativeText("取消")
                .setNegativeListener { dialog, which -> }
                .setPositiveText("重新上传")
                .setPositiveListener { dialog, which ->
                    view.updateView(1.toMessage(5))
                }
        // The dialog and view updates must run on the main thread, because failures may be
        // reported from a background thread.
        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
            view.updateView(false.toMessage(4))
            LoadingDialog.dismissLoading()
            builder
                    .show()
        })
    }

    /**
     * 单个上传
     */
    private fun uploadSingle(record: Record, callback: ResultCallback<UploadRecord>) {
        val audio_url = record.audio_url
        // The sign is fetched first, and flatMap then starts the file upload with it. Either
        // failing goes to the error consumer.
        val disposable = requestUploadSign(audio_url)
                .flatMap { sign -> this.createUploadObservable(sign, audio_url) }
                .subscribe(Consumer<String> { url ->
                    callback.onSuccess(UploadRecord(
                            record.audio_url, url, record.audioName, record.audioLength))
                }, Consumer<Throwable> { throwable -> callback.onFailure(record.audio_url) })

        addDisposable(disposable)
    }

    /**
     * 获取上传的签名
     *
     * @param audioUrl 上传的文件url
     * @return 签名
     */
    fun requestUploadSign(audioUrl: String): Observable<UploadSign> {
        // The filename is the account id, an underscore and the file name from the path. For
        // example, id 42 and a path ending in a.mp3 give "42_a.mp3"; the id is also the namespace.
        val id = AppCache.getAccount().id.toString()
        val map = HashMap<String, Any>()
        val sb = StringBuilder()
        sb.append(id)
        sb.append("_")
        sb.append(FileUtil.getFileName((audioUrl)))
        map.put("class", "lecture")
        map.put("filename", sb.toString())
        map.put("namespace", id)
        map.put("state", "{ \"fr\":\"record_audio\"}")
        val uploadObservable = ApiService.getInstance().getUploadSign(map)
                .observeOn(Schedulers.io())
        return uploadObservable
    }


    private fun createUploadObservable(sign: UploadSign, path: String): ObservableSource<String> {
        return object : ObservableSource<String> {

            /**
             * Every subscription starts a new UpLoader upload. On success it emits the sign's url
             * and ignores resultKey. It never calls onComplete, and progress is discarded.
             */
            override fun subscribe(observer: Observer<in String>) {
                val isDebug = EnvironmentUtil.isDebugEnvironment()
                UpLoader.getUploadInstance(view.mContext)
                        .setDebug(isDebug)
                        .upload(sign.key, path, sign.signature, object : UploadCallback<String> {
                            override fun onSuccess(resultKey: String) {
                                observer!!.onNext(sign.url)
                            }

                            override fun onFail(error: String) {
                                observer!!.onError(Throwable(error))
                            }

                            override fun onProgress(bytesWritten: Long, totalSize: Long) {

                            }
                        })
            }
        }
    }

    private fun addDisposable(disposable: Disposable) {
        // The container is created lazily. After cancelUpload sets it to null, the next
        // uploadSingle creates a new one.
        if (compositeDisposable == null) {
            compositeDisposable = CompositeDisposable()
        }
        compositeDisposable!!.add(disposable)
    }

    fun disposeUploads() {
        if (compositeDisposable != null) {
            // clear disposes the current subscriptions but leaves the container usable for later
            // additions.
            compositeDisposable!!.clear()
        }
    }

    fun cancelUpload() {
        UpLoader.getUploadInstance(view.mContext).cancel()
        disposeUploads()
        // Setting it to null ensures a later upload starts with a fresh container.
        compositeDisposable = null

    }
}
