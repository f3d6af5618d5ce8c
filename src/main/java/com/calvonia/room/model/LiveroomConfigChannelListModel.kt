/*
 * Models a live room's channel configuration as five nullable lists, one per kind of object. The
 * all and resell lists share one element type whose natural order puts the highest id first. The
 * other lists use their own element types or Any.
 */
package com.calvonia.room.model

import android.support.annotation.Keep

import java.util.ArrayList

/**
 * Each list may be null as well as empty, so callers must check both before iterating or sorting.
 */
@Keep
data class LiveroomConfigChannelListModel(
    var all_objects_list: ArrayList<AllObjects>?,
    var config_objects_list: ArrayList<ConfigObjects>?,
    var hide_objects_list: ArrayList<HideObjects>?,
    var pgy_objects_list: ArrayList<Any>?,
    var resell_objects_list: ArrayList<AllObjects>?
) {
    /**
     * The compareTo swaps its operands to sort descending and counts a null id as 0. For example,
     * ids 5, null and 9 sort as 9, 5, null.
     */
    @Keep
    data class AllObjects(
            var cover_url: String?,
            var id: Int?,
            var parent_channel_id: Any?,
            var price: Int?,
            var product_type: Int?,
            var rid: Int?,
            var source_id: String?,
            var title: String?
    ) : Comparable<AllObjects> {
        /**
         * Natural order of the merged own and resold objects: the newest (highest id) first.
         */
        override fun compareTo(other: AllObjects): Int = (other.id ?: 0).compareTo(id ?: 0)
    }

    /**
     * This type has no natural order, so sorting by _priority is left to callers.
     */
    @Keep
    data class ConfigObjects(
            var _priority: Int?,
            var cover_url: String?,
            var id: Int?,
            var parent_channel_id: Any?,
            var price: Int?,
            var title: String?
    )

    /**
     * Unlike AllObjects, this type has no price or parent_channel_id.
     */
    @Keep
    data class HideObjects(
            var cover_url: String?,
            var id: Int?,
            var product_type: Int?,
            var rid: Int?,
            var source_id: String?,
            var title: String?
    )
}
