package com.calvonia.lecture.helper

import io.reactivex.c_2
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * A single shared timer. Calling start again cancels the running one.
 */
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
        // stop also clears paused, so every new run starts unpaused.
        stop()
        timerDisposable = c_2.a(
            500,
            500,
            TimeUnit.MILLISECONDS
        ).b(io.reactivex.d.a.b()).a({ onTimerTick(onFinish) }, { })
    }

    private fun onTimerTick(onFinish: () -> Unit) {
        if (paused) {
            return
        }

        // Paused ticks add nothing. onFinish runs after 61 counted ticks, because 61 × 0.5 = 30.5
        // > 30.
        elapsedSeconds += 0.5f

        if (elapsedSeconds > MAX_ELAPSED_SECONDS) {
            stop()

            io.reactivex.android.b.a.a().a {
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
