package com.calvonia.cache.activity

import com.util.log.LogUtil
import io.reactivex.a.d

/**
 * Logs load failures under the "cache" tag.
 */
object LoadErrorLogger : d<Throwable> {
    override fun a(throwable: Throwable) {
        LogUtil.e("cache", throwable.message)
    }
}
