/*
 * Carries a note's required text plus optional lecture, message id and message type.
 */
package com.calvonia.classroom.model

import android.support.annotation.Keep

@Keep
data class CreateNoteParameter(
        var lecture_id: Int?,
        var msg_id: Int?,
        var msg_type: String?,
        var note_content: String
)
