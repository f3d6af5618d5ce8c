/*
 * Holds a live room banner record in which every field is nullable. @Keep stops code shrinking
 * from removing or renaming these classes and their fields.
 */
package com.calvonia.room.model

import android.support.annotation.Keep

@Keep
data class LiveroomBannerEditModel(
        var banner: Banner?
) {
    @Keep
    data class Banner(
            var cover_url: String?,
            var create_time: String?,
            var id: Int?,
            var link: String?,
            var link_type: String?,
            var liveroom_id: String?,
            var priority: Int?,
            var status: String?
    )
}
