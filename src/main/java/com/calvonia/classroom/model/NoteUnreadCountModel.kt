package com.calvonia.classroom.model

import android.support.annotation.Keep

/**
 * How many notes the lecturer has not read yet; null when the server leaves it out.
 */
@Keep
data class NoteUnreadCountModel(
        var lecturer_unread_note_count: Int?)
