package com.calvonia.cache.activity

import com.calvonia.cache.base.DownloadCache
import io.reactivex.a.e

/**
 * Ignores its input; returns cache stats keyed availableExternalSize and totalCacheSize.
 */
object CacheSizeLoader : e<Int, HashMap<String, Long>> {
    override fun a(ignored: Int?): HashMap<String, Long> {
        return DownloadCache.getCacheStats()
    }
}
