/*
 * Removes, in place, every channel whose parent_id is above zero, so only top-level channels
 * remain, and returns the same model; a null channel list passes through unchanged.
 */
package com.calvonia.lecture.fragment

import com.calvonia.channel.model.ChannelBasicListModel
import io.reactivex.functions.Function

object RootChannelFilter : Function<ChannelBasicListModel, ChannelBasicListModel> {
    override fun apply(channelBasicListModel: ChannelBasicListModel): ChannelBasicListModel {
        if (channelBasicListModel.channels != null) {
            val iterator = channelBasicListModel.channels.iterator()
            while (iterator.hasNext()) {
                val bean = iterator.next()
                if (bean.parent_id > 0) {
                    iterator.remove()
                }
            }
        }
        return channelBasicListModel
    }
}
