package com.calvonia.main.model

import android.support.annotation.Keep

/** 课程删除状态模型 */
@Keep
data class DeleteLectureModel(
    var result: Boolean?
)
