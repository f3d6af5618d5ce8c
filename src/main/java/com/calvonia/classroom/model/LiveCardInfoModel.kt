/*
 * Nested data classes describe card info: the outer model wraps one nullable Data, whose maps hold
 * channels, lectures, liverooms and coupons.
 */
package com.calvonia.classroom.model

import android.support.annotation.Keep
import java.util.HashMap

@Keep
data class LiveCardInfoModel(
        var data: Data?
) {
    /**
     * Every map may be null; the first three use Any keys and values, so readers must check and
     * cast entries.
     */
    @Keep
    data class Data(
            var channels: HashMap<Any, Any>?,
            var lectures: HashMap<Any, Any>?,
            var liverooms: HashMap<Any, Any>?,
            var coupons: HashMap<Int, MsgCoupon>?
    )

    /**
     * Coupon flags such as threshold_enabled and is_finish are nullable Ints rather than Booleans,
     * with no range enforced here.
     */
    @Keep
    data class MsgCoupon(
            var id: Int?,
            var scope: String?,
            var status: String?,
            var price: Int?,
            var code: String?,
            var lecture_id: Int?,
            var channel_id: Int?,
            var liveroom_id: Int?,
            var threshold_enabled: Int?,
            var threshold_price: Int?,
            var is_finish: Int?,
            var number_enabled: Int?,
            var number: Int?,
            var title: String?,
            var deadline_enabled: Int?,
            var deadline: String?,
            var object_name: String?
    )
}
