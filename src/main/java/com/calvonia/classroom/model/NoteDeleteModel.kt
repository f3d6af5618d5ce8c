/*
 * A data class holding one note's record, with every field nullable; @Keep stops code shrinking
 * from removing or renaming it.
 */
package com.calvonia.classroom.model

import android.support.annotation.Keep

@Keep
data class NoteDeleteModel(
        var account_id: Int?,
        var create_time: Int?,
        var deleted: Int?,
        var excerpt_count: Int?,
        var lecture_id: Int?,
        var msg_id: Int?,
        var msg_type: String?,
        var note_content: String?,
        var note_id: Int?,
        var source_note_id: Int?)
