/*
 * Logs any error from the cache-size stream under the "cache" tag at the highest severity.
 */
package com.calvonia.cache.activity

import com.util.log.LogUtil
import io.reactivex.functions.Consumer

object CacheSizeErrorLogger : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        LogUtil.wtf("cache", throwable.message)
    }
}
