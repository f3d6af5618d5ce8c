package com.calvonia.main.activity

import com.calvonia.network.ApiService
import com.calvonia.room.model.LiveroomConfigChannelListModel
import com.calvonia.room.model.LiveroomConfigLectureListModel
import io.reactivex.a.e
import io.reactivex.h

/**
 * The channel list is ignored. This only orders the lecture request after the channel one, for the
 * same room.
 */
internal class LectureFetcher(private val liveroomId: Int) : e<LiveroomConfigChannelListModel, h<LiveroomConfigLectureListModel>> {
    override fun a(channelList: LiveroomConfigChannelListModel): h<LiveroomConfigLectureListModel> {
        // 频道列表取到后再请求课程列表
        return ApiService.getInstance().getConfigLectureList(liveroomId)
    }

}
