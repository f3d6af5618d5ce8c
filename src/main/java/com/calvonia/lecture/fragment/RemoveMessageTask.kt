/*
 * Takes a message out of the teacher message list, pausing background playback if that message is
 * playing and removing its row, image entry and cached audio file. A position of -1, meaning the
 * message was not found, leaves everything untouched.
 */
package com.calvonia.lecture.fragment

import com.calvonia.player.BgPlayerHelper
import java.io.File

class RemoveMessageTask(
        private val position: Int,
        private val fragment: TeacherMsgListDialogFragment,
        private val messageId: Int
) : Runnable {
    override fun run() {
        if (position != -1) {
            if (messageId == BgPlayerHelper.getInstance().currentMessageId) {
                fragment.pauseBgPlayer()
            }
            fragment.getMsgRecyclerView().prepareForRemove()
            fragment.classroomAdapter.remove(position)
            // Marks no row as playing, since the rows after the removed one have shifted down by
            // one.
            fragment.classroomAdapter.setPlayingPosition(-1)
            val imageIndex = fragment.indexOfImageMessage(messageId)
            if (imageIndex >= 0) {
                fragment.imageMessages.removeAt(imageIndex)
            }
            val file = File(fragment.getAudioCachePath(messageId))
            if (file.exists()) {
                file.delete()
            }
        }
    }
}
