package com.calvonia.lecture.popup

import android.view.View
import com.calvonia.classroom.helper.ClassroomHeaderHelper

/**
 * Watches the comment popup's layout bounds; when the layout's on-screen
 * top is non-zero and not below the new top of the changed view, hides the
 * keyboard and dismisses the popup. References to the outer popup resolve
 * through [popup].
 */
internal class LayoutChangeListener(
    private val linearLayoutRoot: View,
    private val popup: CommentHost,
) : View.OnLayoutChangeListener {

    override fun onLayoutChange(
        view: View,
        left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int,
        oldTop: Int, oldRight: Int, oldBottom: Int,
    ) {
        val positionOnScreenMainRl = IntArray(2)
        // MainRl 即主页面的根view，key为positionOnScreenMainRl[1]的值大于0代表主页面
        // 已经将软键盘推起来了，否则代表隐藏了
        linearLayoutRoot.getLocationOnScreen(positionOnScreenMainRl)
        // This check runs on every layout pass. A screen y of 0 never triggers it. Otherwise it
        // triggers when the layout's y is at or above the changed view's new top.
        if (positionOnScreenMainRl[1] != 0 && positionOnScreenMainRl[1] <= top) { //小于等于的时候顶出来了
            ClassroomHeaderHelper.hideKeyboard(popup.editText)
            popup.dismissAllowingStateLoss()
        }
    }
}
