/*
 * Offers a bottom sheet of four video configurations, with each TextView mapped to an index 0–3
 * stored in LivePushManager.currentVideo. On creation, the option matching the current index is
 * marked selected. Tapping an option moves the selection, stores the new index, closes the sheet
 * and shows a success toast with that option's text. Tapping elsewhere on the content view just
 * closes the sheet.
 */
package com.calvonia.widget.dialog

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.calvonia.R
import com.calvonia.utils.livepush.LivePushManager
import com.util.toast.ToastUtil

class VideoConfigDialog(private val context: Context) {

    /**
     * List position i corresponds to currentVideo == i, which updateSelection relies on when it
     * indexes by either value.
     */
    private val configViews: MutableList<View> = ArrayList(3)

    private val dialog: BottomSheetDialog = createDialog()

    private fun createDialog(): BottomSheetDialog {

        val bottomSheetDialog = BottomSheetDialog(context, R.style.transparent_page_bottom_dialog_fragment_style)
        val layoutInflater = LayoutInflater.from(context)
        val contentView = layoutInflater.inflate(R.layout.dialog_lecture_video_conifgs, null)
        // Clicks not consumed by an option fall through to the content view and close the sheet.
        contentView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })

        val configView1 = contentView.findViewById<TextView>(R.id.tv_config_1)
        configView1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                switchConfig(0, configView1)
            }
        })
        // The selected states are read once, at creation, so a later change to currentVideo made
        // elsewhere is not shown by this instance.
        configView1.setSelected(LivePushManager.currentVideo == 0)

        val configView2 = contentView.findViewById<TextView>(R.id.tv_config_2)
        configView2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                switchConfig(1, configView2)
            }
        })
        configView2.setSelected(LivePushManager.currentVideo == 1)

        val configView3 = contentView.findViewById<TextView>(R.id.tv_config_3)
        configView3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                switchConfig(2, configView3)
            }
        })
        configView3.setSelected(LivePushManager.currentVideo == 2)

        val configView4 = contentView.findViewById<TextView>(R.id.tv_config_4)
        configView4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                switchConfig(3, configView4)
            }
        })
        configView4.setSelected(LivePushManager.currentVideo == 3)

        // The add order must match the indexes passed to switchConfig, 0 to 3.
        configViews.add(configView1)
        configViews.add(configView2)
        configViews.add(configView3)
        configViews.add(configView4)

        bottomSheetDialog.setContentView(contentView)

        return bottomSheetDialog
    }

    /**
     * updateSelection must run before currentVideo is assigned, because it reads the old index to
     * clear. For example, with current 1 and a tap on option 3 (index 3), configViews[1] is
     * deselected, configViews[3] is selected, and then currentVideo becomes 3.
     */
    private fun switchConfig(position: Int, configView: TextView) {
        updateSelection(position)
        LivePushManager.currentVideo = position
        dismiss()
        ToastUtil.showSuccess(context, "已切换至：" + configView.getText())
    }

    private fun updateSelection(position: Int) {
        // Picking the option that is already current leaves the selection unchanged, but the sheet
        // still closes and the toast still shows.
        if (LivePushManager.currentVideo != position) {
            // Expects currentVideo to lie within 0..3, the range of the list.
            configViews.get(LivePushManager.currentVideo).setSelected(false)
            configViews.get(position).setSelected(true)
        }
    }

    /**
     * The guards make repeated calls no-ops.
     */
    fun show() {
        if (!dialog.isShowing)
            dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing)
            dialog.dismiss()
    }
}
