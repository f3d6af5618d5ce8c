/*
 * Serves as a flatMap step: once the channel list arrives, that value is dropped, and the
 * lecture-list request for the same liveroom takes its place in the stream.
 */
package com.calvonia.main.activity

import com.calvonia.network.ApiService
import com.calvonia.room.model.LiveroomConfigChannelListModel
import com.calvonia.room.model.LiveroomConfigLectureListModel
import io.reactivex.functions.Function
import io.reactivex.Observable

internal class LectureFetcher(private val liveroomId: Int) : Function<LiveroomConfigChannelListModel, Observable<LiveroomConfigLectureListModel>> {
    override fun apply(channelList: LiveroomConfigChannelListModel): Observable<LiveroomConfigLectureListModel> {
        // 频道列表取到后再请求课程列表
        return ApiService.getInstance().getConfigLectureList(liveroomId)
    }

}
