/*
 * Holds a live room's lecture lists in four nullable lists: all, configured, hidden and resold
 * objects. The all and resold lists share the sortable AllObjects record. Configured entries add a
 * priority, and hidden entries lack the product type, rid and source id.
 */
package com.calvonia.room.model

import android.support.annotation.Keep

import java.util.ArrayList

/**
 * Keep stops shrinking tools from renaming these classes and fields, so their snake_case names
 * stay as written.
 */
@Keep
data class LiveroomConfigLectureListModel(
        var all_objects_list: ArrayList<AllObjects>?,
        var config_objects_list: ArrayList<ConfigObjects>?,
        var hide_objects_list: ArrayList<HideObjects>?,
        var resell_objects_list: ArrayList<AllObjects>?
) {
    /**
     * A null id compares as 0, so sorting objects with ids 9, null and 5 yields 9, 5, null.
     */
    @Keep
    data class AllObjects(
            var cover_url: String?,
            var id: Int?,
            var parent_lecture_id: Any?,
            var popular: Int?,
            var price: Int?,
            var start_time: String?,
            var title: String?,
            var product_type: Int?,
            var rid: Int?,
            var source_id: String?
    ) : Comparable<AllObjects> {
        /**
         * Natural order of the merged own and resold objects: the newest (highest id) first.
         */
        override fun compareTo(other: AllObjects): Int = (other.id ?: 0).compareTo(id ?: 0)
    }
    @Keep
    data class ConfigObjects(
            var _priority: Int?,
            var cover_url: String?,
            var id: Int?,
            var parent_lecture_id: Any?,
            var popular: Int?,
            var price: Int?,
            var start_time: String?,
            var title: String?
    )
    @Keep
    data class HideObjects(
            var cover_url: String?,
            var id: Int?,
            var parent_lecture_id: Any?,
            var popular: Int?,
            var price: Int?,
            var start_time: String?,
            var title: String?
    )
}
