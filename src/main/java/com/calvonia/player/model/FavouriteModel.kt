/*
 * Holds one favourited item under a nullable wrapper, and every property of the item is nullable
 * with no default.
 */
package com.calvonia.player.model

data class FavouriteModel(
    var favourite: Favourite?
) {
    data class Favourite(
        var cover: String? ,
        var create_timestamp: Double? ,
        var id: Int? ,
        var lecture_mode: String? ,
        var name: String? ,
        var object_id: Int? ,
        var object_type: String?  ,
        var popular: Int?
    )
}
