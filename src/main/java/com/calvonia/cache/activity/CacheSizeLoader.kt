/*
 * Called on an IO thread; it ignores its integer input and returns the download cache statistics
 * map.
 */
package com.calvonia.cache.activity

import com.calvonia.cache.base.DownloadCache
import io.reactivex.functions.Function

object CacheSizeLoader : Function<Int, HashMap<String, Long>> {
    override fun apply(ignored: Int): HashMap<String, Long> {
        return DownloadCache.getCacheStats()
    }
}
