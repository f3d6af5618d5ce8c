/*
 * Mutable data for one share panel entry; hasExtra starts false.
 */
package com.calvonia.share.model

class BaseShareItemModel(var platform: String?, var iconRes: Int, var itemTitle: String, var iconUrl: String? = "") {
    var hasExtra: Boolean = false

    /**
     * Runs the primary constructor first, then overwrites hasExtra.
     */
    constructor(platform: String?, iconRes: Int, itemTitle: String, iconUrl: String? = "",
                hasExtra: Boolean = false) : this(platform, iconRes, itemTitle, iconUrl) {
        this.hasExtra = hasExtra
    }
}
