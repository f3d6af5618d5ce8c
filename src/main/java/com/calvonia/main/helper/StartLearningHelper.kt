/*
 * Runs the start-learning API requests for the current account and reports each outcome to the
 * IView as a Message. Its what code names the list and whether this is a first or further page: 1
 * is stats, 2/3 are recommendations, 32/33 history, 48/49 own lectures (followed by 64), 80/81
 * purchase records, and 113 is a delete. On failure the paged loaders send 96 for a first page or
 * 97 for a further one, with arg1 set to the success code of the load that failed. The three paged
 * loaders skip empty pages: while a page is empty but has_more is true, they re-request from
 * next_offset up to three times before reporting.
 */
package com.calvonia.main.helper

import android.os.Message
import android.support.annotation.Keep
import com.calvonia.AppCache
import com.calvonia.base.IView
import com.calvonia.main.model.DeleteLectureModel
import com.calvonia.main.model.HistoryLecturesModel
import com.calvonia.main.model.LearnStatModel
import com.calvonia.main.model.MyLecturesModel
import com.calvonia.main.model.PayInvoiceRecordModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.order.model.Recommends

class StartLearningHelper(private val view: IView) {
    private val activity = view.getMContext()
    /**
     * The id is read once, when the helper is built. Without an account, every request is sent
     * with -1.
     */
    private val userId = AppCache.getAccount()?.id ?: -1

    /**
     * Starts four independent requests, and each one reports through its own message codes. The
     * three paged lists ask for only 3 items here.
     */
    fun loadStartLearning() {
        loadHistory(0, 3)
        loadMyLectures(0, 3)
        loadPayInvoices(0, 3)
        loadRecommends(0)
    }

    fun loadLearnStat() {
        ApiService.getInstance().getLearnStat(userId)
                .subscribe(object : ToastDialogObserver<LearnStatModel>(activity) {
                    override fun onResult(model: LearnStatModel) {
                        view.updateView(Message().apply {
                            what = 1
                            obj = model
                        })
                    }

                    override fun onFailure(exception: ApiException?) {
                        exception?.printStackTrace()
                        // 96: loading failed, arg1 tells which load
                        view.updateView(Message().apply {
                            // arg1 = 1 ties this failure to the stats load, whose success code is
                            // 1.
                            what = 96
                            arg1 = 1
                            this.obj = obj
                        })
                    }
                })
    }

    /**
     * An offset of 0 means a first page and larger offsets mean further pages. repeatTimes counts
     * the empty-page retries made so far.
     */
    fun loadHistory(offset: Int, pageSize: Int = 10, repeatTimes: Int = 0) {
        ApiService.getInstance().getHistoryLectures(userId, offset, pageSize)
                .subscribe(object : ToastDialogObserver<HistoryLecturesModel>(activity) {
                    override fun onResult(model: HistoryLecturesModel) {
                        // Because of repeatTimes < 3, at most four requests go out per call. After
                        // that an empty page is reported as is.
                        if (model.lectures.isNullOrEmpty() && model.has_more == true && repeatTimes < 3) {
                            // next_offset falls back to 3 when it is null. The page size stays 3
                            // only if the empty page came from offset 0. Example: offset 0 returns
                            // empty with has_more true and next_offset 5, which leads to
                            // loadHistory(5, 3, 1). If that page is reported, it goes out as 33,
                            // because the offset is now 5.
                            loadHistory(model.next_offset ?: 3
                                    , if (offset == 0) 3 else 10, repeatTimes + 1)
                        } else {
                            view.updateView(Message().apply {
                                obj = model
                                what = if (offset == 0) 32
                                else 33
                            })
                        }
                    }

                    override fun onFailure(exception: ApiException?) {
                        exception?.printStackTrace()
                        // 97: loading more failed, 96: first load failed
                        val code = if (offset > 0) 97 else 96
                        view.updateView(Message().apply {
                            this.obj = obj
                            what = code
                            // arg1 reuses the success code so the view knows which list failed,
                            // here 32 or 33 for history.
                            arg1 = if (offset == 0) 32
                            else 33
                        })
                    }

                })
    }

    /**
     * Holds the three paged models in one object. Each one stays null until assigned.
     */
    @Keep
    data class StartLearningData(
            var history: HistoryLecturesModel? = null,
            var myLectures: MyLecturesModel? = null,
            var payInvoices: PayInvoiceRecordModel? = null
    )

    fun loadMyLectures(offset: Int, pageSize: Int = 10, repeatTimes: Int = 0) {
        ApiService.getInstance().getMyLectures(userId, offset, pageSize)
                .subscribe(object : ToastDialogObserver<MyLecturesModel>(activity) {
                    override fun onResult(model: MyLecturesModel) {
                        // Same empty-page retry rule as loadHistory, but applied to the lectures
                        // list.
                        if (model.lectures.isNullOrEmpty() && model.has_more == true && repeatTimes < 3) {
                            loadMyLectures(model.next_offset ?: 3, if (offset == 0) 3 else 10
                                    , repeatTimes + 1)
                        } else {
                            view.updateView(Message().apply {
                                obj = model
                                what = if (offset == 0) 48
                                else 49
                            })
                            // A second message carries the same model under code 64, right after
                            // the 48/49 message.
                            view.updateView(Message().apply {
                                what = 64
                                obj = model
                            })
                        }
                    }

                    override fun onFailure(exception: ApiException?) {
                        exception?.printStackTrace()
                        val code = if (offset > 0) 97 else 96
                        view.updateView(Message().apply {
                            this.obj = obj
                            what = code
                            // Here arg1 is 48 or 49, marking a failure of the own-lectures list.
                            arg1 = if (offset == 0) 48
                            else 49
                        })
                    }
                })
    }

    fun loadPayInvoices(offset: Int, pageSize: Int = 10, repeatTimes: Int = 0) {
        ApiService.getInstance().getPayInvoiceRecords(userId, offset, pageSize)
                .subscribe(object : ToastDialogObserver<PayInvoiceRecordModel>(activity) {
                    override fun onResult(model: PayInvoiceRecordModel) {
                        // Emptiness is judged on buy_record, the list that the purchase-record
                        // screen shows.
                        if (model.buy_record.isNullOrEmpty() && model.has_more == true && repeatTimes < 3) {
                            loadPayInvoices(model.next_offset ?: 3, if (offset == 0) 3 else 10
                                    , repeatTimes + 1)
                        } else {
                            view.updateView(Message().apply {
                                obj = model
                                what = if (offset == 0) 80
                                else 81
                            })
                        }
                    }

                    override fun onFailure(exception: ApiException?) {
                        exception?.printStackTrace()
                        val code = if (offset > 0) 97 else 96
                        view.updateView(Message().apply {
                            this.obj = obj
                            what = code
                            // Here arg1 is 80 or 81, which matches the codes PayInvoicesFragment
                            // handles for this list.
                            arg1 = if (offset == 0) 80
                            else 81
                        })
                    }

                })
    }

    fun deleteLecture(lectureId: Int, type: String) {
        // Code 113 is sent before the request starts, so the view updates without waiting for the
        // server. Neither callback sends anything afterwards, so a failed delete is only printed.
        view.updateView(Message().apply {
            obj = type
            what = 113
        })

        ApiService.getInstance().deleteLectureRecord(userId, lectureId, type)
                .subscribe(object : ToastDialogObserver<DeleteLectureModel>(activity) {
                    override fun onResult(t: DeleteLectureModel) {

                    }
                    override fun onFailure(e: ApiException?) {
                        e?.printStackTrace()
                    }
                })
    }

    /**
     * 加载推荐课程
     *
     * @param offset offset为0时 是加载新数据，否则 加载更多
     */
    fun loadRecommends(offset: Int) {
        // The request parameters are the offset and a fixed scene value, "start_learning".
        val map = HashMap<String, Any>()
        map["offset"] = offset
        map["scene"] = "start_learning"
        ApiService.getInstance().getRecommendsV2(map)
                .subscribe(object : ToastDialogObserver<Recommends>(activity, false) {
                    override fun onResult(model: Recommends) {
                        view.updateView(Message().apply {
                            // 2 means fresh recommendations at offset 0, and 3 means more of them.
                            what = if (offset == 0) 2 else
                                3
                            obj = model
                        })
                    }

                    override fun onFailure(ex: ApiException) {
                        ex.printStackTrace()
                        val code = when (offset > 0) {
                            true -> 97
                            else -> 96
                        }
                        view.updateView(Message().apply {
                            // Unlike the paged loaders, this failure message carries the exception
                            // in obj.
                            obj = ex
                            what = code
                            arg1 = if (offset == 0) 2 else 3
                        })
                    }
                })
    }

    companion object

}
