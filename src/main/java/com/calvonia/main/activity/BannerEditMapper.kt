/*
 * Turns the final cover URL into the banner edit request. It writes the URL into the banner,
 * changing the same object the activity holds, then sends the banner id, cover, target id and
 * type, and the extra to editBanner.
 */
package com.calvonia.main.activity

import com.calvonia.network.ApiService
import com.calvonia.room.model.LiveroomBannerEditModel
import com.calvonia.room.model.LiveroomBannerListModel
import io.reactivex.functions.Function
import io.reactivex.Observable

internal class BannerEditMapper(private val banner: LiveroomBannerListModel.Banner, private val liveroomId: Int, private val objectExtra: String?) : Function<String, Observable<LiveroomBannerEditModel>> {
    override fun apply(coverUrl: String): Observable<LiveroomBannerEditModel> {
        banner.cover_url = coverUrl
        return ApiService.getInstance()
                .editBanner(liveroomId, banner.id, banner.cover_url, banner.object_info?.id, banner.object_info?.type, objectExtra)
    }
}
