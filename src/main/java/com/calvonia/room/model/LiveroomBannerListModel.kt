/*
 * Holds a nullable, mutable list of live-room banners, each carrying link, priority, status and an
 * optional nested object description, with @Keep on all three classes so that code shrinking keeps
 * them unchanged.
 */
package com.calvonia.room.model

import android.support.annotation.Keep
import java.io.Serializable

@Keep
data class LiveroomBannerListModel(
        var banners: MutableList<Banner>?
) {
        /**
         * Banner and its ObjectInfo implement Serializable but the outer model does not; id
         * defaults to 0 while every other field defaults to null.
         */
        @Keep
        data class Banner(
                var cover_url: String? = null,
                var create_time: String? = null,
                var id: Int = 0,
                var link: String? = null,
                var link_type: String? = null,
                var liveroom_id: Int? = null,
                var object_info: ObjectInfo? = null,
                var _priority: Int? = null,
                var priority: Int? = null,
                var status: String? = null
        ) : Serializable {
                @Keep
                data class ObjectInfo(
                        var id: String? = null,
                        var title: String? = null,
                        var type: String? = null
                ):Serializable
        }
}
