/*
 * Holds a channel id, lecture id and liveroom id as one immutable value.
 */
package com.calvonia.lecture.model

data class FirstCreateLectureModel(val channel_id: Int,
        val lecture_id: Int,
        val liveroom_id: Int
)
