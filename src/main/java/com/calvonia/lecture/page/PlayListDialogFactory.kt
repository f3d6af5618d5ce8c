package com.calvonia.lecture.page

import android.app.Activity
import com.calvonia.base.model.BaseLectureModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.widget.dialog.RecordAudioPagePlayListBottomSheetDialog

/**
 * Builds the "Play list" dialog for the page's current [LectureInfoModel]
 * and wires its item click listener.
 */
internal class PlayListDialogFactory(
    val page: BaseAudioPage,
) : () -> RecordAudioPagePlayListBottomSheetDialog {

    override fun invoke(): RecordAudioPagePlayListBottomSheetDialog {
        // The page context must be an Activity and lectureInfo must be non-null, otherwise this
        // throws. The dialog starts with an empty lecture list.
        val activity = page.mContext as Activity
        val dialog = RecordAudioPagePlayListBottomSheetDialog(
            activity, ArrayList<BaseLectureModel>(), page.lectureInfo!!,
        )
        dialog.setItemClickListener(PlayListItemClickListener(dialog, this))
        return dialog
    }
}
