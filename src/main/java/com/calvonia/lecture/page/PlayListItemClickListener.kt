package com.calvonia.lecture.page

import android.text.TextUtils
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.base.model.BaseLectureModel
import com.calvonia.widget.dialog.RecordAudioPagePlayListBottomSheetDialog
import com.util.toast.ToastUtil

/**
 * Handles a click on a playlist item inside the
 * [RecordAudioPagePlayListBottomSheetDialog]. On click it:
 *
 * 1. Warns when the clicked item is missing.
 * 2. If the clicked item is the current lecture, just dismisses the dialog.
 * 3. Warns when the clicked item has no lecture mode.
 * 4. Otherwise calls [BaseAudioPage.resetForSwitch] and loads the clicked
 *    lecture through the page's presenter.
 *
 * The page is reached through [PlayListDialogFactory.page]. The [dialog]
 * reference is the specific dialog instance this listener was attached to.
 */
internal class PlayListItemClickListener(
    private val dialog: RecordAudioPagePlayListBottomSheetDialog,
    private val factory: PlayListDialogFactory,
) : BaseQuickAdapter.OnItemClickListener {

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
        // A null item at this position only shows a warning. Nothing is loaded and the dialog
        // stays open.
        val lectureModel = adapter.getItem(position) as BaseLectureModel? ?: run {
            ToastUtil.showWarning(factory.page.mContext, "数据出错")
            return
        }

        // Picking the lecture that is already current only dismisses the dialog. No reset or
        // reload happens.
        if (dialog.currentLectureId == lectureModel.id) {
            dialog.dismiss()
            return
        }
        if (TextUtils.isEmpty(lectureModel.lecture_mode)) {
            ToastUtil.showWarning(factory.page.mContext, "数据出错(lecture_mode为空)")
            return
        }

        // Page state is reset before the new lecture is requested. If the presenter is null the
        // load is skipped without notice, but the dialog is still dismissed.
        BaseAudioPage.resetForSwitch(factory.page)

        factory.page.presenter?.loadLecture(lectureModel.id)

        dialog.dismiss()
    }
}
