/*
 * Runs audio edit jobs through RxFFmpeg on a single-thread executor, so only one job executes at a
 * time while later ones wait in a shared queue. submit wraps a Job in a MissionTask and keeps its
 * Future keyed by that task, and the task then dispatches on job.tag to splitJob or mergeJob. A
 * split cuts out the part before startTime and the part after endTime into temporary mp3 files
 * beside the output, then joins them with the concat protocol or renames the single piece, so the
 * selected range is removed. Progress runs 0–30 for the left cut, 30–60 for the right cut and
 * 60–90 for the join. cancel either takes a waiting task off the queue or interrupts the running
 * one and stops RxFFmpeg.
 */
package com.calvonia.audioedit

import android.text.TextUtils
import android.util.Log
import io.microshow.rxffmpeg.RxFFmpegInvoke
import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object FFmpegManager {
    private const val TAG = "FFmpegManager"

    /** 任务队列 */
    private val taskQueue = LinkedBlockingQueue<Runnable>()
    private val timeUnit = TimeUnit.SECONDS
    /**
     * Core and maximum size are both 1, so tasks run strictly in submission order; the keep-alive
     * only affects threads above the core size, so the single thread is kept.
     */
    private var executor = ThreadPoolExecutor(1, 1, 10, timeUnit, taskQueue)

    /**
     * Maps each submitted task to the Future from the executor; cancel searches it by task key,
     * and submit prunes it.
     */
    private val futures = hashMapOf<MissionTask, Future<*>>()

    /**
     * Builds a new executor on the same queue once shutdown() has run, so submit and cancel keep
     * working afterwards.
     */
    private val executorFFmpeg: ThreadPoolExecutor
        get() {
            if (executor.isShutdown) {
                Log.d(TAG, "isShutdown: $executor")
                executor = ThreadPoolExecutor(1, 1, 10, timeUnit, taskQueue)
                Log.d(TAG, "reCreate new one: $executor")

            }
            return executor
        }

    fun setDebug(debugEnable: Boolean): FFmpegManager {
        RxFFmpegInvoke.getInstance().setDebug(debugEnable)
        return this
    }

    /**
     * 丢给ffmpeg解析，一次只能处理一个任务
     */
    @Synchronized
    fun submit(item: Job): FFmpegManager {
        Log.i("FFmpegManager::start", "add one $item")
        val task = MissionTask(item)
        // Finished futures can no longer be cancelled, so dropping them keeps the map from growing
        // with every submit.
        futures.entries.removeAll { it.value.isDone }
        // The executor wraps the task in a FutureTask and queues that object, which is why cancel
        // can pass the returned Future back to remove().
        val future = executorFFmpeg.submit(task)
        futures[task] = future
        return this
    }

    private fun mergeJob(job: Job) {
        // Both an output path and at least one input are required; otherwise the job fails with
        // code 1 and nothing runs.
        if (job.output.isNotEmpty() && !job.inputs.isNullOrEmpty()) {
            val inputPaths = job.inputs
            val outputPath = job.output

            // Inputs that do not exist on disk are left out of the concat list by
            // buildConcatCommand.
            val commandlines = buildConcatCommand(outputPath, *inputPaths!!)
            RxFFmpegInvoke.getInstance().exit()
            RxFFmpegInvoke.getInstance().runCommand(commandlines, DirectCommandListener(job))
        } else {
            job.effect?.onError(1, "Input or output is Empty")
        }

    }

    private fun splitJob(job: Job) {
        val input = job.inputs.first()
        // Any nonzero code ends the job before RxFFmpeg is touched; for example startTime 5 and
        // endTime 3 gives -3.
        val checking = checkInput(input, job.startTime, job.endTime, job.output)
        if (checking != 0) {
            reportError(checking, job.effect)
            return
        }
        // The same cancellation check is repeated between stages, so a cancel takes effect at the
        // next stage boundary.
        if (job.isDone) {
            //已经被取消
            job.effect?.onCancelled()
            return
        }
        // Fixed temp names in the output's folder do not collide between jobs because only one job
        // runs at a time.
        val tmpLeftOutput = File(job.output).parentFile.absolutePath + "/leftOutput.mp3"
        val tmpRightOutput = File(job.output).parentFile.absolutePath + "/rightOutput.mp3"

        Log.i(
            TAG,
            "input = $input \n output = ${job.output}\ntmpLeftOutput = $tmpLeftOutput, " + "tmpRightOutput = $tmpRightOutput"
        )
        RxFFmpegInvoke.getInstance().exit()
        job.effect?.onStart()
        // No left piece when startTime is at or below 0; a leftover file from an earlier job is
        // deleted so the existence checks further down do not pick it up.
        val leftCommands = buildLeftCommand(input, job.startTime, tmpLeftOutput)
        if (leftCommands == null) {
            File(tmpLeftOutput).run {
                if (exists()) {
                    delete()
                }
            }
        } else {
            val leftListener = LeftTrimListener(job, tmpLeftOutput)
            RxFFmpegInvoke.getInstance().runCommand(leftCommands, leftListener)
            // The flag is read right after runCommand returns, so the command has already reported
            // by then; onError has already told the callback, so the job just stops.
            if (leftListener.failed) {
                return
            }
        }

        Log.i("FFmpeg", "==============>>>>   左边剪辑完成")

        RxFFmpegInvoke.getInstance().exit()
        if (job.isDone) {
            //被取消了
            job.effect?.onCancelled()
            return
        }
        var mpg = MPG123(input)
        val totalTime = mpg.duration
        mpg.close()

        // The right piece starts at endTime and asks for totalTime seconds, which simply reads to
        // the end of the file.
        val rightCommands = buildRightCommand(input, job.endTime, totalTime, tmpRightOutput)
        // With endTime at or past the duration there is nothing after the cut; for a 180 s file
        // and endTime 180 no right piece is made.
        if (rightCommands == null || job.endTime >= totalTime) {
            File(tmpRightOutput).run {
                if (exists()) {
                    delete()
                }
            }
        } else {
            val rightListener = RightTrimListener(job, tmpRightOutput)
            RxFFmpegInvoke.getInstance()
                .runCommand(rightCommands, rightListener)
            if (rightListener.failed) {
                return
            }
        }

        Log.i("FFmpeg", "==============>>>>  右剪辑完成")

        RxFFmpegInvoke.getInstance().exit()
        if (job.isDone) {
            //被取消了
            job.effect?.onCancelled()
            return
        }

        var concatCommands: Array<String>? = null

        // Both pieces give a concat; one piece is renamed to the output. For example startTime 0
        // and endTime 60 on a 180 s file leaves only the right piece, covering 60–180.
        if (File(tmpLeftOutput).exists() && File(tmpRightOutput).exists()) {
            concatCommands = buildConcatCommand(job.output, tmpLeftOutput, tmpRightOutput)
        } else if (File(tmpLeftOutput).exists()) {
            if (renameFile(tmpLeftOutput, job.output)) {
                job.effect?.onProgress(100f)
                job.effect?.onSuccess(job.output)
            } else {
                reportError(-4, job.effect)
            }
            return
        } else if (File(tmpRightOutput).exists()) {
            if (renameFile(tmpRightOutput, job.output)) {
                job.effect?.onProgress(100f)
                job.effect?.onSuccess(job.output)
            } else {
                reportError(-4, job.effect)
            }
            return
        }

        // Still null only when neither piece exists, such as startTime 0 with endTime at or past
        // the duration, which is reported as -4.
        if (concatCommands == null) {
            reportError(-4, job.effect)
        } else {
            RxFFmpegInvoke.getInstance()
                .runCommand(concatCommands, ConcatListener(job, tmpLeftOutput, tmpRightOutput))
        }
    }

    /**
     * Clears the target first, then returns false if the source is missing.
     */
    private fun renameFile(oldPath: String, newPath: String): Boolean {
        if (File(newPath).exists()) {
            File(newPath).delete()
        }
        val file = File(oldPath)
        if (!file.exists()) {
            return false
        }
        var renamed = false
        try {
            file.renameTo(File(newPath))
            renamed = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return renamed
    }

    /**
     * Copies the stream from 0 for trimFrom seconds without re-encoding, with the Xing header and
     * ID3v2 tag turned off; trimFrom 12.5 gives "-t 12.5".
     */
    private fun buildLeftCommand(inputPath: String, trimFrom: Double, tmpOutputPath: String): Array<String>? {
        return if (trimFrom <= 0) {
            null
        } else ("ffmpeg -y -ss 00:00:00 -i $inputPath -t $trimFrom " + "-write_xing 0 -id3v2_version 0 -c copy -avoid_negative_ts 1 $tmpOutputPath").split(" ")
            .toTypedArray()
    }

    private fun buildRightCommand(inputPath: String, trimFrom: Double, totalTime: Double, tmpOutputPath: String): Array<String>? {
        return ("ffmpeg -y -ss $trimFrom -i $inputPath -t $totalTime " + "-write_xing 0 -id3v2_version 0 -c copy -avoid_negative_ts 1 $tmpOutputPath").split(
            " "
        ).toTypedArray()
    }

    /**
     * 拼接的时候，输入输出的格式必须是相同采样率的同一格式文件，否则拼接有问题
     */
    private fun buildConcatCommand(outputPath: String, vararg inputPaths: String): Array<String> {
        // Joins existing paths with "|" for the concat protocol, giving for example
        // "concat:left.mp3|right.mp3".
        val cmdInputs = StringBuilder()
        for (path in inputPaths) {
            if (File(path).exists()) {
                if (cmdInputs.isEmpty()) {
                    cmdInputs.append(path)
                } else {
                    cmdInputs.append("|$path")
                }
            }

        }
        return "ffmpeg -y -i concat:$cmdInputs -write_xing 0 -id3v2_version 0 -acodec copy $outputPath".split(
            " "
        ).toTypedArray()
    }


    /**
     * 检查源文件和参数是否合法
     *
     * @return 返回 0 表示一切合法
     */
    private fun checkInput(input: String, startTime: Double, endTime: Double, output: String): Int {
        // Codes: -1 empty path, -2 missing, directory or not ending in ".mp3" (case-sensitive), -3
        // bad range, 0 valid.
        if (input.isEmpty() || output.isEmpty()) {
            return -1
        }
        val inputFile = File(input)
        if (!inputFile.exists() || inputFile.isDirectory || !inputFile.name.endsWith(".mp3")) {
            return -2
        }
        // endTime must be above 0 and above startTime; startTime 0 with endTime 0 gives -3.
        return if (startTime >= endTime || endTime <= 0) {
            -3
        } else 0

    }

    /**
     * 删除文件
     */
    private fun clearFiles(vararg files: String) {
        for (path in files) {
            if (!TextUtils.isEmpty(path)) {
                val file = File(path)
                if (file.exists()) {
                    Log.i("FFmpegManager::clear", "删除 ${file.path}")
                    file.delete()
                }
            }
        }
    }

    @Synchronized
    fun cancel(key: String?) {
        // Picks the first unfinished task with this key. remove() succeeds only while the
        // FutureTask is still waiting in the queue; otherwise, if the job is running, its task is
        // cancelled and RxFFmpeg is told to stop.
        futures.keys.firstOrNull { it.key == key && !futures[it]!!.isDone }
            ?.also { if (executorFFmpeg.remove(futures[it] as Runnable)) {
                        // A queued job is taken off the queue and never starts.
                        futures.remove(it)
                    } else if (it.job.state==Job.MissionState.STATE_RUNNING){
                    it.cancel()
                RxFFmpegInvoke.getInstance().onCancel()
                    RxFFmpegInvoke.getInstance().exit()
                    }
            }
    }

    /**
     * shutdownNow interrupts the running task and drains the shared queue; the next submit gets a
     * fresh executor through executorFFmpeg.
     */
    fun shutdown() {
        executorFFmpeg.shutdownNow()
        RxFFmpegInvoke.getInstance().exit()
    }

    private fun reportError(code: Int, callback: JobCallback?) {
        // Codes with no entry below keep the default text.
        var errorText = "未知错误"
        when (code) {
            -1 -> errorText = "输入文件路径为空"
            -2 -> errorText = "输入文件非法"
            -3 -> errorText = "起始时间或结束时间非法"
            -4 -> errorText = "拼接失败：文件不存在"
            -5 -> errorText = "任务取消"
        }
        callback?.onError(code, errorText)
    }

    /**
     *  继续在同一线程中执行的任务
     * 如果有新任务，那么新任务一直会等待当前任务的结束才能开始
     */
    class MissionTask(val job: Job) : Runnable {
        /**
         * Matched against the key passed to cancel.
         */
        val key = job.name
        private var worker: Thread? = null
        override fun run() {
            // Kept so cancel can interrupt this thread later.
            worker = Thread.currentThread()
            worker?.let {
                //线程已经被取消，则不执行
                if (Thread.interrupted()) {
                    return
                }
            }
            // cancel only interrupts a task whose job is in this state.
            job.state = Job.MissionState.STATE_RUNNING
            when (job.tag) {
                Job.MissionType.SPLIT -> splitJob(job)
                Job.MissionType.MERGE ->  mergeJob(job)
                else -> Log.i(TAG,"we don't support this mission type yet.")
            }
            // Set after either branch returns, whether the job succeeded, failed or was cancelled.
            job.state = Job.MissionState.STATE_DONE
        }

        fun cancel() {
            job.state = Job.MissionState.STATE_DONE
            // Deletes any partly written output before interrupting the worker.
            File(job.output).let { if (it.exists()) it.delete() }
            worker?.interrupt()
        }
    }

    /**
     * 音频剪辑的回调
     */
    interface JobCallback {
        fun onStart()

        fun onProgress(progress: Float)

        fun onError(code: Int, msg: String)

        fun onSuccess(output: String)

        fun onLeftFinished()

        fun onRightFinished()

        /**
         * 取消后调用
         */
        fun onCancelled()
    }

    /**
     * Every method is empty, so callers override only the events they need.
     */
    open class JobCallbackAdapter : JobCallback {
        override fun onStart() {
        }

        override fun onProgress(progress: Float) {
        }

        override fun onError(code: Int, msg: String) {
        }

        override fun onSuccess(output: String) {
        }

        override fun onLeftFinished() {
        }

        override fun onRightFinished() {
        }

        override fun onCancelled() {
        }
    }

    class DirectCommandListener(private val job: Job) : RxFFmpegInvoke.IFFmpegListener {

        override fun onFinish() {
            job.effect?.onSuccess(job.output)
        }

        override fun onCancel() {
            job.effect?.onCancelled()
        }

        override fun onProgress(progress: Int, progressTime: Long) {
            job.effect?.onProgress(progress.toFloat())
        }

        override fun onError(message: String?) {
            // A null message produces no callback; other messages are reported with code -999.
            message?.let { job.effect?.onError(-999,it) }
        }
    }

    /** 剪辑监听 */
    class LeftTrimListener(private val job: Job, val path: String) : RxFFmpegInvoke.IFFmpegListener {
        var failed = false

        override fun onFinish() {
            job.effect?.onLeftFinished()
        }

        override fun onCancel() {
            clearFiles(path)
            job.effect?.onCancelled()
        }

        override fun onProgress(progress: Int, progressTime: Long) {
            // Maps 0–100 onto 0–30; 50 becomes 15.
            job.effect?.onProgress(progress * 0.3f)
        }

        override fun onError(message: String?) {
            failed = true
            job.effect?.onError(-4, message.toString())
        }
    }

    class RightTrimListener(private val job: Job, val path: String) : RxFFmpegInvoke.IFFmpegListener {
        var failed = false

        override fun onFinish() {
            job.effect?.onRightFinished()
        }

        override fun onCancel() {
            clearFiles(path)
            job.effect?.onCancelled()
        }

        override fun onProgress(progress: Int, progressTime: Long) {
            // Maps 0–100 onto 30–60; 50 becomes 45.
            job.effect?.onProgress(30 + progress * 0.3f)
        }

        override fun onError(message: String?) {
            failed = true
            job.effect?.onError(-4, message.toString())
        }
    }

    /** 拼接监听 */
    class ConcatListener(private val job: Job, val leftPiece: String, val rightPiece: String) : RxFFmpegInvoke.IFFmpegListener {
        /**
         * The callback gets onSuccess before the temp pieces are deleted and before the final
         * progress of 100.
         */
        override fun onFinish() {
            job.effect?.onSuccess(job.output)
            clearFiles(leftPiece, rightPiece)
            job.effect?.onProgress(100f)
            Log.i("FFmpeg", "==============>>>> 拼接完成")
        }

        override fun onCancel() {
            job.effect?.onCancelled()
        }

        override fun onProgress(progress: Int, progressTime: Long) {
            // Maps 0–100 onto 60–90; 50 becomes 75.
            job.effect?.onProgress(60 + progress * 0.3f)
        }

        override fun onError(message: String?) {
            job.effect?.onError(-4, message.toString())
        }
    }
}
