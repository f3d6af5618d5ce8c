/*
 * Holds a learner's statistics as a plain data class, with an optional nested medal record that
 * can travel through a Parcel.
 */
package com.calvonia.main.model

import android.os.Parcelable
import android.support.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
data class LearnStatModel(
        var calendar_red_point: Boolean?,
        var card_pop_window: Boolean?,
        var card_surface_bubble: Boolean?,
        var consecutive_days: Int = 0,
        var level: Int = 0,
        var level_prompt: Int = 0,
        var medal_info: MedalInfo?,
        var score: Int = 0,
        var today_learn_time: Int = 0,
        var total_learn_days: Double = 0.0,
        var total_learn_hours: Double = 0.0,
        var week_rank: Int = 0) {

    @Keep
    @Parcelize
    data class MedalInfo(
            var medal_id: Int = 0,
            var name: String?,
            var small_default_url: String?,
            var default_url: String?,
            var activate_url: String?,
            var rule_description: String?,
            var small_activate_url: String?,
            var status: Int = 0,
            var tip: String?) : Parcelable
}
