package com.calvonia.classroom.model

import android.support.annotation.Keep

/**
 * Note record, all fields nullable: note, message and lecture ids, creation time, message type,
 * content and an existence flag.
 */
@Keep
data class CreateNote(
        var create_time: Int?,
        var lecture_id: Int?,
        var msg_exists: Int?,
        var msg_id: Int?,
        var msg_type: String?,
        var note_content: String?,
        var note_id: Int?
)
