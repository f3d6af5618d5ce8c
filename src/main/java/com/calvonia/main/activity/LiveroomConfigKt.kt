/*
 * Post-processes channel and lecture list responses by folding the resell list into the full list.
 * Also checks that a banner has the fields needed to show it.
 */
package com.calvonia.main.activity

import com.calvonia.room.model.LiveroomBannerListModel
import com.calvonia.room.model.LiveroomConfigChannelListModel
import com.calvonia.room.model.LiveroomConfigLectureListModel

/**
 * 对接口返回的【频道】列表的数据进行处理
 */
fun LiveroomConfigChannelListModel.normalize(): LiveroomConfigChannelListModel {
    return this.mergeResellObjects()
}

/**
 * 对接口返回的【试听课】列表的数据进行处理
 */
fun LiveroomConfigLectureListModel.normalize(): LiveroomConfigLectureListModel {
    return this.mergeResellObjects()
}

/**
 * banner信息是否正确
 */
fun LiveroomBannerListModel.Banner?.isValid(): Boolean {
    return checkBannerValid()
}

/**
 * banner信息是否正确
 */
fun LiveroomBannerListModel.Banner?.checkBannerValid(): Boolean {
    // False for a null banner, an empty cover_url, id -1, or an object_info lacking id, title or
    // type.
    return this != null && !this.cover_url.isNullOrEmpty() && id != -1 && this.object_info != null
            && object_info?.id != null && object_info?.title != null && object_info?.type != null
}

/**
 * 合并resell_objects_list和all_objects_list，并排序
 */
private fun LiveroomConfigChannelListModel.mergeResellObjects(): LiveroomConfigChannelListModel {
    // Mutates the model in place and returns the same instance. With either list null nothing is
    // merged, and with resell_objects_list null no sort runs either.
    resell_objects_list?.let {
        //合并数据
        all_objects_list?.addAll(it)
        all_objects_list?.sort()
    }
    return this
}

/**
 * 合并resell_objects_list和all_objects_list，并排序
 */
private fun LiveroomConfigLectureListModel.mergeResellObjects(): LiveroomConfigLectureListModel {
    resell_objects_list?.let {
        //合并数据
        all_objects_list?.addAll(it)
        all_objects_list?.sort()
    }
    return this
}
