package com.calvonia.lecture.page

import com.calvonia.widget.dialog.VideoSpeedNewColorDialog

/**
 * Builds a new [VideoSpeedNewColorDialog], wires its item click
 * listener via [SpeedItemClickListener], and returns it.
 */
internal class SpeedDialogFactory(
    val page: BaseAudioPage,
) : () -> VideoSpeedNewColorDialog {

    /**
     * Each call builds a new dialog with its own listener tied to this factory's page.
     */
    override fun invoke(): VideoSpeedNewColorDialog {
        val dialog = VideoSpeedNewColorDialog(page.mContext)
        dialog.setItemClickListener(SpeedItemClickListener(dialog, this))
        return dialog
    }
}
