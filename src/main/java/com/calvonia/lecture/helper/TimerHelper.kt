/*
 * Runs one shared timer that calls a callback on the main thread after about 30 seconds of
 * unpaused time. start resets the count, cancels any running timer, and ticks every 500 ms on an
 * io thread. Ticks that arrive while paused add nothing, and stop clears the pause flag as well as
 * cancelling.
 */
package com.calvonia.lecture.helper

import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object TimerHelper {

    private const val MAX_ELAPSED_SECONDS = 30

    private var timerDisposable: Disposable? = null
    private var paused: Boolean = false
    private var elapsedSeconds = 0f

    fun setPaused(paused: Boolean) {
        this.paused = paused
    }

    fun start(onFinish: () -> Unit) {
        this.elapsedSeconds = 0f
        stop()
        timerDisposable = Flowable.interval(
            500,
            500,
            TimeUnit.MILLISECONDS
        ).subscribeOn(Schedulers.io()).subscribe({ onTimerTick(onFinish) }, { })
    }

    private fun onTimerTick(onFinish: () -> Unit) {
        if (paused) {
            return
        }

        // After 61 unpaused ticks the total is 30.5, which exceeds 30, so the callback fires at
        // about 30.5 s.
        elapsedSeconds += 0.5f

        if (elapsedSeconds > MAX_ELAPSED_SECONDS) {
            stop()

            AndroidSchedulers.mainThread().scheduleDirect {
                onFinish()
            }
        }
    }

    fun stop() {
        paused = false

        timerDisposable?.let {
            if (it.isDisposed) return@let
            it.dispose()
            timerDisposable = null
        }
    }

}
