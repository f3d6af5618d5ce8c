/*
 * Holds one page of recommended channels in nullable, mutable properties: the channel list, the
 * paging fields has_more and next_offset, and a model_version string.
 */
package com.calvonia.main.model

import android.support.annotation.Keep

@Keep
data class RecommendChannelModel(
        var channels: List<Channel>?,
        var has_more: Boolean?,
        var model_version: String?,
        var next_offset: Int?
) {
    @Keep
    data class Channel(
            var channel_type: String?,
            var cover: String?,
            var cover_url: String?,
            var description: String?,
            var id: Int?,
            var is_cost_fix: Boolean?,
            var is_preffered: Boolean?,
            var is_relay: Boolean?,
            var is_resell_center: Boolean?,
            var lecture_count: Int?,
            var liveroom_id: Int?,
            var money: Int?,
            var name: String?,
            var need_money: Boolean?,
            var nominal_money: Int?,
            var popular: Int?,
            var preffered_reason: String?,
            var subtitle: String?
    )
}
