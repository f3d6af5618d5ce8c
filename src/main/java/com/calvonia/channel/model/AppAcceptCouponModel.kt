/*
 * Holds a coupon record as nested data classes, pairing a receiver entry and its account with a
 * BaseDiscountModel; every property is mutable and nullable, so readers must handle null on any
 * field.
 */
package com.calvonia.channel.model

import com.calvonia.base.model.BaseDiscountModel

data class AppAcceptCouponModel(
        var receiver: Receiver?,
        var coupon: BaseDiscountModel?
) {
    /**
     * The object_id, object_type and use_time properties are typed Any?, so they have no
     * compile-time type and must be cast before use.
     */
    data class Receiver(
            var account: Account?,
            var account_id: Int?,
            var coupon_id: Int?,
            var create_time: String?,
            var id: Int?,
            var object_id: Any?,
            var object_type: Any?,
            var status: String?,
            var use_time: Any?
    ) {
        data class Account(
                var avatar_url: String?,
                var id: Int?,
                var nickname: String?,
                var sex: Int?,
                var small_avatar_url: String?,
                var telephone_validate: Boolean?
        )
    }
}
