/*
 * Lazily created process-wide single-thread executor, so report tasks run one at a time in
 * submission order on a thread from ReportThreadFactory.
 */
package com.elvovik.xuanwu

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class EventExecutor private constructor() {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor(ReportThreadFactory)

    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }


    companion object InstanceHolder {
        @Volatile
        private var instance: EventExecutor? = null

        /**
         * Double-checked locking: the volatile read lets later callers skip the lock, and the
         * second null check inside it stops two racing first callers from each building an
         * executor.
         */
        fun getInstance(): EventExecutor {
            if (instance != null) {
                return instance as EventExecutor
            }
            return synchronized(EventExecutor::class.java) {
                if (instance == null) {
                    instance = EventExecutor()
                }
                instance as EventExecutor
            }
        }
    }


}
