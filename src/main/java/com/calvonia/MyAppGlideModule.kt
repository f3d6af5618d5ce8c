/*
 * Routes every Glide image load that uses a GlideUrl through OkHttp, using the client returned by
 * cc.shinichi.library.a.b.b.a().
 */
package com.calvonia

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule

import java.io.InputStream

/**
 * Lets Glide load [GlideUrl]s through OkHttp.
 */
class MyAppGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        super.registerComponents(context, glide, registry)
        // replace, unlike append, removes Glide's default GlideUrl loaders for InputStream output,
        // so only the OkHttp loader handles these loads.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(cc.shinichi.library.a.b.b.a()))
    }

}
