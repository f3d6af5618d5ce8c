/*
 * Writes upload progress into the dialog's tv_progress view as a whole-number percentage each time
 * an UploadStreamData update arrives.
 */
package com.calvonia.lecture.page

import android.view.View
import android.widget.TextView
import com.calvonia.utils.upload.UploadStreamData
import com.shifang.edu.R
import com.widget.dialog.CustomDialog

/**
 * Shows upload progress as a percentage in the [CustomDialog]'s
 * progress text.
 */
internal class UploadProgressListener(
    private val dialog: CustomDialog,
) : (UploadStreamData) -> Unit {

    override fun invoke(uploadStreamData: UploadStreamData) {
        // Returns without doing anything when the dialog's layout has no tv_progress view, or when
        // that view is not a TextView.
        val tvProgress = dialog.findViewById<View>(R.id.tv_progress) ?: return
        if (tvProgress !is TextView) return
        // A progress of 0.427 gives 42.7, which toInt truncates to 42, so the label shows "42%".
        tvProgress.text = "${(uploadStreamData.progress * 100).toInt()}%"
    }
}
