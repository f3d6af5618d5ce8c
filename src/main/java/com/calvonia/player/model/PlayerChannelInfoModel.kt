/*
 * Holds a player channel's information as a tree of nested data classes that have no behaviour of
 * their own. The outer class refers to one instance of each nested type and to a list of lectures.
 * Every property is a nullable var, so any level may be absent or replaced after construction, and
 * readers must null-check each level. The generated copy is shallow, so a copy shares its nested
 * objects and lists with the original.
 */
package com.calvonia.player.model

/**
 * Properties typed Any? carry no declared structure, so readers must cast them before use.
 * lectures may be null or empty, and it may hold null entries.
 */
data class PlayerChannelInfoModel(
		var channel: Channel?,
		var channel_access: ChannelAccess?,
		var groupactivity_access: Any?,
		var groupbuy_info: Any?,
		var lectures: List<Lecture?>?,
		var liveroom: Liveroom?,
		var meta: Meta?,
		var resell: Any?,
		var role: Role?,
		var share_info: ShareInfo?,
		var stats_info: StatsInfo?
) {
	/**
	 * lecture_access holds flags for this one lecture, kept apart from the channel-wide
	 * channel_access.
	 */
	data class Lecture(
			var audio_length: Int?,
			var cover_url: String?,
			var has_uploaded_content: Boolean?,
			var id: Int?,
			var image_mode: String?,
			var is_preffered: Boolean?,
			var is_relay: Boolean?,
			var lecture_access: LectureAccess?,
			var lecture_mode: String?,
			var lecture_type: String?,
			var name: String?,
			var popular: Int?,
			var preffered_reason: String?,
			var start_timestamp: Int?,
			var status: String?,
			var subtitle: String?
	) {
		data class LectureAccess(
				var granted: Boolean?,
				var subscribed: Boolean?
		)
	}

	/**
	 * The compiler checks neither the element shape of price_list nor the type of promoprice.
	 */
	data class Channel(
			var all_lecture_money: Int?,
			var can_public_relay: Boolean?,
			var channel_type: String?,
			var cover: String?,
			var cover_url: String?,
			var description: String?,
			var has_discount: Boolean?,
			var id: Int?,
			var is_cost_fix: Boolean?,
			var is_preffered: Boolean?,
			var is_relay: Boolean?,
			var is_resell_center: Boolean?,
			var listen: String?,
			var liveroom_id: Int?,
			var money: Int?,
			var name: String?,
			var need_money: Boolean?,
			var preffered_reason: String?,
			var price_list: List<Any?>?,
			var promoprice: Any?,
			var subtitle: String?
	)

	data class Liveroom(
			var account_id: Int?,
			var avatar_url: String?,
			var badges: List<Any?>?,
			var cover_url: String?,
			var description: String?,
			var follower_count: Int?,
			var id: Int?,
			var is_pass: Boolean?,
			var lecture_count: Int?,
			var name: String?,
			var small_avatar_url: String?,
			var verify_type: Int?
	)

	data class Role(
			var account_id: Int?,
			var is_fans: Boolean?,
			var is_favorited: Boolean?,
			var is_liveroom_vip: Boolean?,
			var is_manager: Boolean?,
			var is_relayer: Boolean?
	)

	data class Meta(
			var platform: String?,
			var user_sign: String?
	)

	data class ShareInfo(
			var share_data_url: String?,
			var share_description: String?,
			var share_icon: String?,
			var share_title: String?,
			var share_type: String?,
			var share_url: String?
	)

	data class StatsInfo(
			var lecture_count: Int?,
			var popular: Int?
	)

	/**
	 * Each flag is a nullable Boolean, so a test such as granted == true treats null as false.
	 */
	data class ChannelAccess(
			var grant_type: String?,
			var granted: Boolean?,
			var permanent: Boolean?,
			var source_type: String?,
			var subscribed: Boolean?
	)
}
