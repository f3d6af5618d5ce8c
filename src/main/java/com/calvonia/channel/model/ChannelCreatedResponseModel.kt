/*
 * Describes, as immutable nested data classes, the result of creating a lecture: the lecture
 * itself, a bundle of objects related to it, and its resale settings. The outer class only groups
 * these three parts. The related bundle holds access, lecturer, lecturer message and modification
 * records, and each record points back to the lecture through lecture_id. Every property is
 * non-nullable and has no default, so each value must be supplied when an instance is built.
 */
package com.calvonia.channel.model

/**
 * Generated equals and hashCode compare all three parts in depth, because every nested type is
 * also a data class.
 */
data class ChannelCreatedResponseModel(
    val lecture: Lecture,
    val related_objs: RelatedObjs,
    val reseller_config: ResellerConfig
) {
    /**
     * Money, percentages and durations are plain Ints, and times are kept as Strings, so no unit
     * or date parsing happens in this model.
     */
    data class Lecture(
        val account_id: Int,
        val can_discuss: Boolean,
        val can_public_relay: Boolean,
        val can_speak: Boolean,
        val channel_id: String,
        val cover_url: String,
        val create_time: String,
        val description: String,
        val duration: Int,
        val id: Int,
        val image_mode: String,
        val is_invite_custom_active: Boolean,
        val is_show_qrcode: Boolean,
        val lecture_mode: String,
        val lecture_type: String,
        val liveroom_id: String,
        val liveroom_priority: Int,
        val n_status: String,
        val need_money: Boolean,
        val need_password: Boolean,
        val need_pay_channel: Boolean,
        val need_signup: Boolean,
        val password: String,
        val popular: Int,
        val price: Int,
        val priority: Int,
        val push_count: Int,
        val reward_config: String,
        val reward_percent: Int,
        val show_in_liveroom_list: Boolean,
        val show_reward_message: Boolean,
        val signup_condition: String,
        val start_time: String,
        val status: String,
        val subtitle: String,
        val title: String,
        val update_time: String
    )

    data class RelatedObjs(
        val access: Access,
        val lecturer: Lecturer,
        val lecturer_message: LecturerMessage,
        val modify_info: ModifyInfo
    ) {
        /**
         * client_time is a Double, unlike the String timestamps used by the other records.
         */
        data class LecturerMessage(
            val client_time: Double,
            val content: String,
            val id: Int,
            val lecture_id: Int,
            val meta: Meta,
            val msg_type: String,
            val sender_id: Int
        ) {
            data class Meta(
                val length: Int
            )
        }

        data class Lecturer(
            val account_id: Int,
            val create_time: String,
            val id: Int,
            val introduction: String,
            val lecture_id: Int,
            val percent: Int,
            val title: String
        )

        data class Access(
            val account_id: Int,
            val create_time: String,
            val grant_type: String,
            val granted: Boolean,
            val id: Int,
            val lecture_id: Int,
            val source_id: Int,
            val source_type: String,
            val subscribed: Boolean,
            val update_time: String
        )

        data class ModifyInfo(
            val create_time: String,
            val id: Int,
            val lecture_id: Int,
            val modify_count: Int,
            val notify_count: Int
        )
    }

    /**
     * Nested classes here are not inner, so each can be built without an outer instance.
     */
    data class ResellerConfig(
        val enabled: Boolean,
        val id: Int,
        val lecture_id: Int,
        val resell_percent: Int
    )
}
