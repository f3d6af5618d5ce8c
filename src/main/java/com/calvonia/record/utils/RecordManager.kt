/*
 * Wraps a recorder behind start, pause, stop and volume calls, and turns its listener callbacks
 * into RecordCallback events with milliseconds converted to whole seconds. The recorder is built
 * at construction and rebuilt in start if it is null. start acts as a toggle: it begins from
 * stopped, calls f from paused and pauses while recording. Elapsed time from updateElapsed is
 * added to each volume report and feeds an EventBus warning near the length threshold.
 */
package com.calvonia.record.utils

import android.text.TextUtils
import com.RecordFileNames
import com.calvonia.MTA
import com.calvonia.base.event.TaggedValueSlot
import com.util.log.LogUtil
import me.shetj.recorder.RecordState
import org.greenrobot.eventbus.EventBus

/**
 * 录音管理器
 *
 * 封装底层录音相关调用，提供基础的录音控制接口，并向调用方回调录音各阶段的状态
 *
 * @param callback 录音状态回调
 */
class RecordManager(private val callback: RecordCallback?) : me.shetj.b.a, me.shetj.b.c {


    var filePath: String = ""
        private set
    /**
     * Warning threshold in milliseconds; 3,480,000 ms is 58 minutes.
     */
    private val maxDuration = 3480_000
    private var recorder: me.shetj.a.c? = null
    /**
     * Set only by updateElapsed, so reported time continues from an earlier segment instead of
     * starting at zero.
     */
    private var elapsedMillis: Long = 0
    /**
     * 是否已被取消录音
     */
    var cancelled: Boolean = false

    init {
        initRecorder()
    }

    /**
     * 当前是否处于暂停状态（可恢复录音）
     */
    val isPaused: Boolean
        get() = recorder?.v() == RecordState.PAUSED

    /**
     * 是否可以暂停
     */
    fun canPause(): Boolean {
        recorder?.let {
            return it.u() && !it.a()
        }
        return false
    }

    /**
     * 是否存在可恢复的录音进度。
     *
     * 当前录音是否已录制过一段时间，且没有完全停止。
     */
    fun hasElapsedTime(): Boolean {
        recorder?.let {
            return it.w() > 0L && it.v() != RecordState.STOPPED
        }
        return false
    }

    /**
     * 开始录音
     *
     * @param filePath 录音保存路径，为空时自动生成
     */
    @JvmOverloads
    fun start(filePath: String = "") {
        if (recorder == null) {
            initRecorder()
        }
        when (recorder?.v()) {
            RecordState.STOPPED -> {
                // An empty argument falls back to a generated AAC name. The second argument of b
                // records whether the caller supplied the path.
                this.filePath = if (TextUtils.isEmpty(filePath)) {
                    RecordFileNames.getAACName()
                } else {
                    filePath
                }
                recorder?.h()

                recorder?.b(this.filePath, !TextUtils.isEmpty(filePath))
                recorder?.d()

                MTA.trackEvent("record_start")
            }
            RecordState.PAUSED -> recorder?.f()
            // Calling start while recording pauses, the same way pauseRecording does.
            RecordState.RECORDING -> recorder?.g()
            else -> {
                // do nothing
            }
        }
    }

    /**
     * 为录音器关联的 [me.shetj.a.d] 添加监听
     */
    fun addListener(listener: me.shetj.b.b) {
        recorder?.b()?.a(listener)
    }

    fun getRecorderSession(): me.shetj.a.d {
        // Throws NullPointerException if recorder is null.
        return recorder!!.b()
    }

    /**
     * 停止录音
     */
    fun stopRecording() {
        // Exceptions from i are caught and dropped, so this method returns normally either way.
        try {
            recorder?.i()
        } catch (ignored: Exception) {
        }
    }

    fun reset() {
        recorder?.h()
    }

    fun finishRecording() {
        recorder?.e()
    }

    /**
     * 暂停录音
     */
    fun pauseRecording() {
        recorder?.g()
    }

    /**
     * 初始化录音器
     */
    private fun initRecorder() {
        recorder = me.shetj.a.c(1,1)
            .b(3600000)
            .a(1)
            .a(this as me.shetj.b.a)
            .a(this as me.shetj.b.c)
            .a(1.0F)

    }

    /**
     * Called before onError is forwarded. It passes filePath to the utility and calls e only when
     * u is true.
     */
    private fun cleanupAfterError() {
        me.shetj.recorder.util.b.a.a(filePath)
        recorder?.let { recorder ->
            if (recorder.u()) {
                recorder.e()
            }
        }
    }

    /**
     * 设置缓存路径
     */
    fun setCachePath(cacheUrl: String) {
        recorder?.a(cacheUrl)
    }

    override fun c() {
        callback?.onFinish()
    }

    override fun d() {
        callback?.onStart()
    }

    /**
     * Both d and e map to onStart, so callers cannot tell them apart.
     */
    override fun e() {
        callback?.onStart()
    }

    override fun f() {

    }

    override fun g() {
        callback?.onCancel()
    }

    override fun a(filePath: String, durationInMs: Long) {
        callback?.onSuccess(filePath, (durationInMs / 1000).toInt())
    }

    override fun a(e: Exception) {
        cleanupAfterError()
        callback?.onError(e)
    }

    // 音量回调，录制时长接近上限时发出提醒
    override fun a(durationInMs: Long, volume: Int) {
        LogUtil.debug("RecordUtils", "volume = $volume")
        callback?.onProgressUpdate(((elapsedMillis + durationInMs) / 1000).toInt(), volume)
        val totalMs = elapsedMillis + durationInMs
        // The 500 ms window limits the warning to reports just past the threshold. For example,
        // 3,000,000 plus 480,200 gives 3,480,200 and posts a message reading 58 minutes, while
        // 3,480,600 posts nothing.
        if (totalMs >= maxDuration && totalMs - maxDuration < 500) {
            EventBus.getDefault().post(TaggedValueSlot(1538, "已录制" + totalMs / 60000 + "分钟，本条录音还可以继续录制2分钟"))
        }
    }

    override fun b(durationInMs: Long) {
        callback?.onProgress((durationInMs / 1000).toInt())
    }

    override fun b(filePath: String, durationInMs: Long) {
        callback?.onComplete(filePath, (durationInMs / 1000).toInt())
    }

    override fun a(l: Long) {

    }

    fun setRemainingTime(ms: Int) {
        recorder?.b(ms)
    }

    fun updateElapsed(elapsed: Long){
        elapsedMillis = elapsed
        // Counts down from 3,600,000 ms: an elapsed time of 600,000 leaves 3,000,000, and the
        // callback gets 600 seconds with volume 0.
        setRemainingTime((3600000 - elapsedMillis).toInt())

        callback?.onProgressUpdate(((elapsedMillis) / 1000).toInt(),0)

    }

    /**
     * 改变音量大小
     */
    fun setVolumeScale(value:Float) {
        recorder?.b(value)
    }

}
