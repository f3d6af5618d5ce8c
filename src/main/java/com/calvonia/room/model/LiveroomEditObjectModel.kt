/*
 * Nullable data holder for an update payload carrying banners and an update time as strings.
 */
package com.calvonia.room.model

import android.support.annotation.Keep

@Keep
data class LiveroomEditObjectModel(
        var update_data: UpdateData?) {

    @Keep
    data class UpdateData(
            var banners: String?,
            var update_time: String?)
}
