/*
 * Holds one page of live recommendations as nested Parcelable data classes: the outer model
 * carries paging fields and a list of RecommendObj, each of which may hold a Meta, which may hold
 * a LimitMoney. @Parcelize generates the parceling code, so the whole tree can travel in a Bundle
 * or Intent.
 */
package com.calvonia.lecture.model

import android.os.Parcelable
import android.support.annotation.Keep

import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class LiveRecommendModel(
    var has_more: Boolean,
    var recommend_objs: List<RecommendObj>,
    var total: Int,
    var next_offset: Int
) : Parcelable {
    /**
     * One recommended item; meta is nullable, so readers must handle its absence.
     */
    @Keep
    @Parcelize
    data class RecommendObj(
        var account: Int,
        var msg_type: String,
        var type: String,
        var content: String,
        var meta: Meta?,
        var timestamp: Double,
        var lecture_id: Int,
        var id: Int
    ) : Parcelable {
        /**
         * Meta is Parcelable too, so the generated code can write it inside RecommendObj.
         */
        @Keep
        @Parcelize
        data class Meta(
            var channel_id: Int?,
            var lecture_mode: String,
            var name: String,
            var lecture_type: String,
            var money: Int,
            var limit_money: LimitMoney?,
            var id: Int,
            var cover_url: String,
            var need_money: Boolean,
            var cover: String,
            var camp_type: String
        ) : Parcelable {
            /**
             * Only deadline is nullable here.
             */
            @Keep
            @Parcelize
            data class LimitMoney(
                var expire_timestamp: Int,
                var money: Int,
                var start_timestamp: Int,
                var expire_renew: Int,
                var enabled: Boolean,
                var liveroom_id: Int,
                var deadline_timestamp: Int,
                var price: Int,
                var deadline_enabled: Boolean,
                var channel_id: Int,
                var deadline: String?,
                var deadline_renew: Int,
                var scope: String,
                var lecture_id: Int
            ) : Parcelable
        }
    }
}
