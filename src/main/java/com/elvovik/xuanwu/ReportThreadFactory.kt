/*
 * Gives EventExecutor a plain Thread built with only the runnable.
 */
package com.elvovik.xuanwu

import java.util.concurrent.ThreadFactory

object ReportThreadFactory: ThreadFactory {
    override fun newThread(runnable: Runnable): Thread {
        return Thread(runnable)
    }

}
