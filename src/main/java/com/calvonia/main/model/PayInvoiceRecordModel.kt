/*
 * Holds a page of purchase records with has_more and next_offset, parceled by code that @Parcelize
 * generates.
 */
package com.calvonia.main.model

import android.os.Parcelable
import android.support.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class PayInvoiceRecordModel(
        var buy_record: List<BuyRecord>? = null,
        var has_more: Boolean? = false,
        var next_offset: Int? = 0
) : Parcelable {
    /**
     * No defaults here: every field must be passed, even as null.
     */
    @Keep
    @Parcelize
    data class BuyRecord(
            var avatar: String?,
            var channel_id: Int?,
            var cover_url: String?,
            var granted: Int?,
            var has_format: Boolean?,
            var id: Int?,
            var lecture_mode: String?,
            var lecture_type: String?,
            var liveroom_id: Int?,
            var name: String?,
            var pay_time: Double?,
            var product: String?,
            var start_time: Int?,
            var status: String?,
            var type: String?
    ) : Parcelable
}
