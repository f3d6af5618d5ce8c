/*
 * A popup menu shown under a discussion message that offers delete, send-to-wall and block
 * actions, each of which calls back into the activity and then dismisses the popup. The init block
 * builds the content once and wires the click handlers. Each show() call stores the chosen message
 * and position for those handlers to use and re-applies which rows are visible. It then measures
 * the menu's width and, after a 200 ms delay, places the popup below the anchor with its triangle
 * pointing at the anchor's center. Delete and block only run after the user confirms in a dialog.
 */
package com.calvonia.classroom.discuss

import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.classroom.activity.DanmakuActivity
import com.calvonia.classroom.model.DiscussMsg
import com.calvonia.widget.view.TriangleIndicatorView
import com.util.display.ScreenUtil
import com.widget.dialog.CustomDialog

internal class DiscussMenuWindow(val activity: DanmakuActivity, private val isTeacher: Boolean) : PopupWindow(activity) {

    /**
     * Set by show() and read later by the click handlers, so show() must run before any action;
     * position stays -1 until then.
     */
    private var selectedMsg: DiscussMsg? = null
    private var position: Int = -1
    private lateinit var triangleIndicatorView: TriangleIndicatorView

    private var deleteView: View? = null
    private var onWallView: View? = null
    private var blackView: View? = null
    private var line1View: View? = null
    private var line2View: View? = null
    /**
     * Natural width of the content, measured on every show() because the visible rows change the
     * width.
     */
    private var menuWidth: Int = 0

    private fun initView(isTeacher: Boolean) {
        val contentView = View.inflate(activity, R.layout.popupwindow_discuss_menu, null)
        triangleIndicatorView = contentView.findViewById(R.id.root) as TriangleIndicatorView
        deleteView = contentView.findViewById(R.id.tv_del)
        onWallView = contentView.findViewById(R.id.tv_on_wall)
        blackView = contentView.findViewById(R.id.tv_black)
        line2View = contentView.findViewById(R.id.line_2)
        line1View = contentView.findViewById(R.id.line_1)

        // Hides the teacher-only rows at build time; show() applies the visibility rules again for
        // each message.
        if (!isTeacher) {
            deleteView?.visibility = View.GONE
            onWallView?.visibility = View.GONE
            blackView?.visibility = View.GONE
            line1View?.visibility = View.GONE
            line2View?.visibility = View.GONE

        }

        deleteView?.setOnClickListener {
            CustomDialog.Builder(activity)
                    .setTitle("温馨提示")
                    .setContent("你确定要删除该评论？")
                    .setShowChoiceInput(true)
                    .setNegativeText(R.string.cancel)
                    .setPositiveText(R.string.delete)
                    .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                    .setPositiveListener { customDialog, which ->
                        activity.deleteComment(position, selectedMsg)
                        dismiss()
                    }
                    .show()

        }
        onWallView?.setOnClickListener {
            activity.sendToWallMessage(position, selectedMsg)
            dismiss()
        }
        blackView?.setOnClickListener {
            CustomDialog.Builder(activity)
                    .setTitle("温馨提示")
                    .setContent("你确定要删除评论并拉黑该用户？")
                    .setShowChoiceInput(true)
                    .setNegativeText(R.string.cancel)
                    .setPositiveText(R.string.clear_cache_ok)
                    .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                    .setPositiveListener { customDialog, which ->

                        activity.blockAccount(position, selectedMsg)
                        dismiss()
                    }
                    .show()
        }
        setContentView(contentView)
    }

    fun show(anchor: View?, position: Int, item: DiscussMsg) {
        this.selectedMsg = item
        this.position = position
        // A message that is already published has no send-to-wall option, and its divider is
        // hidden with it.
        this.onWallView?.visibility = if (item.isPublished) View.GONE else View.VISIBLE
        this.line2View?.visibility = if (item.isPublished) View.GONE else View.VISIBLE
        if (!isTeacher) {
            // Non-teachers may delete only their own message, matched by the author's account id
            // against the cached account.
            deleteView?.visibility = if (item.account.id == AppCache.getAccount().id) View.VISIBLE else View.GONE
            onWallView?.visibility = View.GONE
            blackView?.visibility = View.GONE
            line1View?.visibility = View.GONE
            line2View?.visibility = View.GONE
        }

        // The popup is WRAP_CONTENT and not yet shown, so an UNSPECIFIED measure is the only way
        // to learn its width here.
        contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))


        menuWidth = contentView.measuredWidth

        if (anchor != null) {
            anchor.postDelayed({
                val xy = IntArray(2)
                anchor.getLocationOnScreen(xy)
                //计算当前popwindow的重心，使三角形居中anchorView
                triangleIndicatorView.indicatorCenterX = xy[0] - (ScreenUtil.screenWidth - menuWidth) + anchor.width / 2
                triangleIndicatorView.indicatorGravity = Gravity.TOP
                // END gravity anchors the popup 5 dp in from the right edge, and its top sits 5 dp
                // below the anchor's bottom.
                showAtLocation(anchor, Gravity.TOP or Gravity.END, ScreenUtil.dp2px(5f), xy[1] + anchor.height + ScreenUtil.dp2px(5f))
            }, 200)
        }
    }

    init {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        setBackgroundDrawable(ContextCompat.getDrawable(activity, R.color.transparent))
        animationStyle = R.style.discuss_popup_window_anim_style
        // Touches outside the popup can dismiss it, while the popup stays non-focusable so it
        // doesn't take input focus.
        isOutsideTouchable = true
        isFocusable = false
        initView(isTeacher)
    }
}
