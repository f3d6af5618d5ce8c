package com.calvonia.network

import okhttp3.HttpUrl

object HostUrlChecks {
    @JvmStatic
    fun isCustomHost(url: HttpUrl): Boolean {
        return checkCustomHost(url)
    }

    // True when the URL is neither of the two built-in API hosts.
    private fun checkCustomHost(url: HttpUrl): Boolean {
        val urlString = url.toString().removeSuffix("/")
        return urlString != "https://api.coursehub.example" && url.toString().removeSuffix("/") != "http://dbg.api.coursehub.example"
    }
}
