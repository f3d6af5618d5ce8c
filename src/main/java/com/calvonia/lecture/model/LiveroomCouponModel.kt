/*
 * Bundles a list of Coupon records with a has_more flag and a next_offset number, and both classes
 * are mutable data classes marked @Keep.
 */
package com.calvonia.lecture.model

import android.support.annotation.Keep

@Keep
data class LiveroomCouponModel (var has_more: Boolean,
        var next_offset: Int,
        var coupons: List<Coupon>
) {

    /**
     * Only deadline, bag_id, channel_id and lecture_id are nullable, so every other property needs
     * a non-null value when a Coupon is built.
     */
    @Keep
    data class Coupon(
            var code: String,
            var liveroom_id: Int,
            var number: Int,
            var deadline_enabled: Boolean,
            var create_time: String,
            var deadline: String?,
            var id: Int,
            var coupon_name: String,
            var coupon_type: String,
            var title: String,
            var current: Int,
            var object_name: String,
            var bag_id: Int?,
            var status: String,
            var account_id: Int,
            var threshold_enabled: Boolean,
            var show_enabled: Boolean,
            var price: Int,
            var scope_name: String,
            var scope: String,
            var channel_id: Int?,
            var number_enabled: Boolean,
            var threshold_price: Int,
            var lecture_id: Int?
    )
}
