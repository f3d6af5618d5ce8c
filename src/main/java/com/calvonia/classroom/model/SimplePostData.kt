package com.calvonia.classroom.model

import android.support.annotation.Keep

/**
 * 课堂页面发送问题和选项的数据格式
 */
@Keep
data class SimplePostData(
        var question: String,
        var options: Array<String>
)
