package com.calvonia.audioedit

import android.util.Log

/**
 * 用来提交给ffmpeg libraries单元因素
 */

class Job private constructor(private val builder: Builder,
                             val name: String,
                             val tag: String,
                             private val duration: Long,
                             val inputs: Array<String> = arrayOf(""),
                             val output: String = "",
                             val startTime: Double = 0.0,
                             val endTime: Double = 0.0,
                             val effect: FFmpegManager.JobCallback? = null,
                             @Volatile
                             @JobState
                             var state: Int = JOB_START
                             ) {
    companion object {
        /*job state*/
        const val JOB_START = 0x32//准备开始处理job时的状态
        const val JOB_SUCCESS = 0x34//处理job成功的状态
        /**
         * Source retention only: the annotations are gone at run time, so nothing checks the
         * values assigned.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class JobState

    }

    /**
     * The job kinds FFmpegManager runs, matched against the name given to Builder.setName (it ends
     * up in tag, since build passes the builder's tag and name the other way round).
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class MissionType {
        companion object {
            const val SPLIT = "mission_type_split"
            const val MERGE = "mission_type_merge"
        }
    }

    /**
     * The states a MissionTask writes into state: RUNNING while it works, DONE when it ends or is
     * cancelled. DONE is JOB_SUCCESS, so isDone turns true and splitJob stops at its next check.
     */
    object MissionState {
        const val STATE_RUNNING = JOB_START
        const val STATE_DONE = JOB_SUCCESS
    }

    /**
     * Only JOB_SUCCESS counts as done; JOB_START or any other state value returns false.
     */
    val isDone: Boolean get() = state == JOB_SUCCESS


    class Builder(tag: String = "") {
        private var name = ""
        private var duration: Long = 0
        /**
         * Until setInputs is called, inputs holds one empty path, not an empty array.
         */
        private var inputs = arrayOf("")
        private var output = ""
        private var startTime = 0.0
        private var endTime = 0.0
        private var effect: FFmpegManager.JobCallback? = null
        private var tag = tag

        /**
         * A null or blank name throws IllegalStateException rather than keeping the previous
         * value.
         */
        fun setName(name: String?): Builder {
            this.name = if (name != null && name.isNotBlank()) {
                name
            } else {
                throw IllegalStateException("tag is null or empty")
            }
            return this
        }

        /**
         * An empty argument list throws; otherwise the paths are copied into a new array, so later
         * changes to a caller's array do not reach the builder.
         */
        fun setInputs(vararg pathList: String): Builder {
            this.inputs =
                    if (pathList.isNotEmpty()) pathList.toList().toTypedArray() else throw IllegalStateException(
                            "inputs is null or empty")
            return this
        }


        /**
         * A blank output is logged and still stored; a null output throws NullPointerException at
         * the !! call.
         */
        fun setOutput(output: String?): Builder {
            this.output = if (output != null && output.isNotBlank()) output else {
                Log.i("Builder::output", "output is null or empty"); output!!
            }
            return this
        }

        fun setStartTime(startTime: Double): Builder {
            this.startTime = startTime
            return this
        }

        fun setEndTime(endTime: Double): Builder {
            this.endTime = endTime
            return this
        }

        fun setEffect(effect: FFmpegManager.JobCallback?): Builder {
            this.effect = effect
            return this
        }

        fun build(): Job {
            return Job(this, tag, name, duration, inputs, output, startTime, endTime, effect)
        }

    }
}
