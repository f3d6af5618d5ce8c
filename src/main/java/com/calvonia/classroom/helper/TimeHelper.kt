/*
 * Keeps one process-wide helper that, once a positive lecture id is set, sends a GET beacon every
 * 60 seconds while that lecture is flagged as playing. The beacon carries the action, server time,
 * lecture id and account id. Setting a new id restarts the interval, so the first beacon comes a
 * full minute later. setPlaying affects only the current id, and onLectureDestroyed or reset set
 * the id to zero and dispose the timer. Ticks run on the RxJava io scheduler; each request goes
 * out on a newly created OkHttp client, and its response is closed.
 */
package com.calvonia.classroom.helper

import com.calvonia.AppCache
import com.calvonia.classroom.session.ServerTime
import com.calvonia.network.download.OkHttpClients
import com.util.log.LogUtil
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import io.reactivex.schedulers.Schedulers

class TimeHelper private constructor() {

    private var curLectureId = 0
    private var timer: Disposable? = null
    /**
     * Starts true and is not reset when the lecture changes, so a new lecture reports without any
     * setPlaying call.
     */
    private val isPlaying = AtomicBoolean(true)

    companion object {

        private var instance: TimeHelper? = null

        @JvmStatic
        fun getInstance(): TimeHelper {
            if (instance == null) {
                synchronized(TimeHelper::class.java) {
                    if (instance == null) {
                        instance = TimeHelper()
                    }
                }
            }
            return instance!!
        }
    }


    fun setCurLectureId(lectureId: Int) {
        // Repeating the same id does nothing, so repeated calls do not push the next beacon back.
        if (lectureId != curLectureId) {
            LogUtil.info("TimeHelper", "setCurLectureId = $lectureId")
            curLectureId = lectureId
            restartTimer()
        }
    }

    fun setPlaying(id: Int, isPlay: Boolean) {
        // A call for another lecture is ignored: setPlaying(7, false) while the current id is 5
        // leaves the flag as it was.
        if (id == curLectureId) {
            isPlaying.set(isPlay)
            LogUtil.info("TimeHelper", "setPlaying : curLectureId= $id isPlay = $isPlay")
        }
    }

    // Sends the online-time beacon for the current lecture while it is playing
    private fun reportOnline() {
        // Both conditions are read on every tick, so pausing or clearing the id between ticks
        // skips the beacon without stopping the timer.
        if (curLectureId > 0 && isPlaying.get()) {
            LogUtil.info(
                "TimeHelper",
                "startOnline : curLectureId= $curLectureId isPlay = ${isPlaying.get()}"
            )
            val request = HttpUrl.parse("https://stats.classroom.example/__t.gif")!!.newBuilder().apply {
                addQueryParameter("action", "classroom_stat_online")
                addQueryParameter("ts", ServerTime.formatServerTime())
                addQueryParameter("lecture_id", curLectureId.toString())
                addQueryParameter("account_id", AppCache.getAccount().id.toString())
            }.let {
                Request.Builder().get().url(it.build()).build()
            }
            OkHttpClients.createNewClient().newCall(request)
                .enqueue(StatCallback())
        }
    }

    fun onLectureDestroyed(id: Int) {
        // An id of 0 never matches, so destroying an unset lecture leaves everything as it is.
        if ((curLectureId != 0) && (id == curLectureId)) {
            LogUtil.info("TimeHelper", "onDestroy :CurLectureId = $id")
            curLectureId = 0
            stopTimer()
        }
    }

    fun reset() {
        curLectureId = 0
        stopTimer()
    }

    private fun restartTimer() {
        stopTimer()
        // stopTimer always clears the field, so the null check passes; a zero or negative id
        // leaves no timer running.
        if (timer == null && curLectureId > 0) {
            timer = Flowable.interval(60 * 1000L, 60 * 1000L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer<Long> { reportOnline() }, Consumer<Throwable> { })
        }
    }

    private fun stopTimer() {
        timer?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
            timer = null
        }
    }

    private class StatCallback : Callback {
        override fun onFailure(call: Call, e: IOException) {

        }

        override fun onResponse(call: Call, response: Response) {
            // The body is never read; closing the response gives back its connection.
            response.close()
        }
    }
}
