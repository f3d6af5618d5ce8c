package com.calvonia.classroom.model

import android.support.annotation.Keep
import com.calvonia.base.model.BaseAccountModel

/**
 * A study note taken in a classroom. When the note excerpts a message or a PPT page, msg_type and
 * msg_id name it and msg_info holds what it showed; a note on nothing has an empty msg_type and a
 * msg_id of 0. source_note_id is set when the note was excerpted from another note.
 */
@Keep
data class NoteModel(
        var note_id: Int?,
        var note_content: String?,
        var account_id: Int?,
        var account: BaseAccountModel?,
        var excerpt_count: Int?,
        var source_note_id: Int?,
        var msg_id: Int?,
        var msg_type: String?,
        var msg_info: MsgInfo?) {

    /**
     * The excerpted message: content is the text, image or voice url; ppt_url and small_ppt_url
     * are set for a PPT page.
     */
    @Keep
    data class MsgInfo(
            var content: String?,
            var ppt_url: String?,
            var small_ppt_url: String?,
            var meta: MsgMeta?)

    /**
     * length is the voice length in seconds.
     */
    @Keep
    data class MsgMeta(
            var length: Int?)
}
