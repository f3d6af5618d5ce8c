package com.calvonia.classroom.model

import android.support.annotation.Keep

/**
 * The notes the lecturer has not read yet and their count.
 */
@Keep
data class NoteUnreadListModel(
        var lecturer_unread_note_count: Int = 0,
        var lecturer_unread_note_list: List<NoteModel>?)
