/*
 * Removes, in place, every channel whose parent_id is positive from a channel-list response, and
 * returns the same response object.
 */
package com.calvonia.record.fragment

import com.calvonia.channel.model.ChannelBasicListModel

import io.reactivex.functions.Function

internal object TopLevelChannelFilter : Function<ChannelBasicListModel, ChannelBasicListModel> {
	override fun apply(response: ChannelBasicListModel): ChannelBasicListModel {
		if (response.channels != null) {
			val iterator = response.channels.iterator()

			// Removing through the iterator avoids the ConcurrentModificationException that
			// removing from the list inside the loop would raise.
			while (iterator.hasNext()) {
				val channelsBean = iterator.next()
				if (channelsBean.parent_id > 0) {
					iterator.remove()
				}
			}
		}

		return response
	}
}
