/*
 * Describes a list of notes with has_more, next_offset and a nested LectureInfo; total defaults to
 * 0, while every other field may be null.
 */
package com.calvonia.classroom.model

import android.support.annotation.Keep

@Keep
data class NoteListModel(
        var has_more: Int?,
        var next_offset: Int?,
        var note_list: List<NoteModel>?,
        var total: Int = 0,
        var lecture_info: LectureInfo?) {

    @Keep
    data class LectureInfo(
            var lecture_id: Int?,
            var lecture_name: String?,
            var lecture_cover: String?)

}
