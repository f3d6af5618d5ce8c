/*
 * Shows a bottom-sheet share panel. It has a header list of share targets and, unless isManager is
 * set or the content data is null or empty, a second horizontal row. The BottomSheetDialog is
 * built by createDialog the first time any method reads dialog. The description is read from
 * listener only at that moment, so listener should be assigned before the first showPanel call.
 * Clicks from both rows go to listener.onItemClicked. updateFavouriteState edits the second row's
 * favourites entry in place, and dismissPanel also cancels the scroll-nudge animator.
 */
package com.calvonia.share.widget

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.share.adapter.SharePanelAdapter
import com.calvonia.share.model.BaseShareItemModel
import com.calvonia.util.visibleOrGone
import com.util.display.ScreenUtil

class SharePanelDialog(private val context: Context,
                       private val isManager: Boolean,
                       private var isNeedDesc: Boolean,
                       private var sharePanelHeaderData: List<BaseShareItemModel>,
                       private var sharePanelContentData: List<BaseShareItemModel>?) {
    /**
     * getDescription is consulted only while the dialog is being created. onItemClicked receives
     * the clicked adapter, so position indexes that adapter's own list.
     */
    interface SharePanelListener {
        fun getDescription(): SpannableStringBuilder?
        fun onItemClicked(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    private var rootView: View? = null
    private var diyRecyclerView: RecyclerView? = null
    private var shareAdapter: SharePanelAdapter? = null
    /**
     * Plays a nudge right, then a nudge back left, on rv_share. The set's 800 ms duration is
     * applied to both children. Each frame scrolls by the current animated value (0 to 35), so
     * offsets accumulate frame by frame. Looking up rv_share through dialog builds the dialog if
     * it does not exist yet.
     */
    private val animatorLazy = lazy {
        val forwardAnimator = ValueAnimator.ofFloat(0f, 35f)
        forwardAnimator.addUpdateListener { animation ->
            forwardAnimator.duration = 400
            val x = (animation.animatedValue as Float).toInt()
            dialog.findViewById<RecyclerView?>(R.id.rv_share)?.smoothScrollBy(x, 0)
        }
        val backAnimator = ValueAnimator.ofFloat(0f, 35f)
        backAnimator.duration = 400
        backAnimator.addUpdateListener { animation ->
            val x = (animation.animatedValue as Float).toInt()
            dialog.findViewById<RecyclerView?>(R.id.rv_share)?.smoothScrollBy(-x, 0)
        }
        AnimatorSet().apply {
            duration = 800
            play(forwardAnimator).before(backAnimator)
        }
    }
    /**
     * Position of the last tapped item in the second row, or -1 before any tap. It is set together
     * with rootView.
     */
    private var selectedIndex: Int = -1
    private val dialogLazy = lazy {
        createDialog()
    }
    var listener: SharePanelListener? = null

    fun showPanel(isNeedAnimation: Boolean) {
        // The first read of dialog runs createDialog. The isShowing check keeps repeated calls
        // from showing it twice.
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun dismissPanel() {
        if (dialog.isShowing) {
            dialog.dismiss()
        }
        // isStarted also covers an animator still in its start delay.
        if (animator.isRunning || animator.isStarted) {
            animator.cancel()
        }
    }

    fun updateFavouriteState(isFav: Boolean) {
        (diyRecyclerView?.adapter as? SharePanelAdapter)?.let {
            // Takes the first item whose platform equals "favourites". If there is none, the call
            // only refreshes the list.
            it.data.firstOrNull { it.platform == "favourites" }?.apply {
                iconRes = if (isFav) R.drawable.ic_faved_share_panel else R.drawable.ic_fav_share_panel
                itemTitle = if (isFav) "已收藏" else "收藏"
            }
        }
        // Items are changed in place, so a full refresh is needed to redraw the new icon and
        // title.
        diyRecyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Reading either delegated property builds its lazy value on first use.
     */
    private val animator: AnimatorSet by animatorLazy

    private val dialog: BottomSheetDialog by dialogLazy

    private fun createDialog(): BottomSheetDialog {
        val dialog = BottomSheetDialog(context, R.style.transparent_video_bottom_dialog_fragment_style)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.dialog_share_panel, null)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.rv_share)
        diyRecyclerView = dialogView.findViewById(R.id.rv_diy)
        dialogView.findViewById<View>(R.id.close).setOnClickListener { dismissPanel() }

        val isNoExtraData = sharePanelContentData.isNullOrEmpty()
        if (!isNeedDesc) {
            dialogView.findViewById<View>(R.id.tv_des).visibility = View.GONE
        } else {
            dialogView.findViewById<TextView>(R.id.tv_des).apply {
                // The description is fetched here only. With no listener, or a null or empty
                // result, visibleOrGone receives false.
                visibleOrGone(listener?.getDescription().isNullOrEmpty().not())
                text = listener?.getDescription()
            }
        }
        // In this branch the header becomes a wrap-content 4-column grid; for example, 6 items
        // fill one row of 4 and a second row of 2. Otherwise the header becomes a 95 dp horizontal
        // strip above a divider and the second row.
        if (isManager || isNoExtraData) {
            dialogView.findViewById<View>(R.id.view_divider).visibility = View.GONE
            diyRecyclerView?.visibility = View.GONE
            recyclerView.layoutParams = recyclerView.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
            recyclerView.layoutManager = GridLayoutManager(recyclerView.context, 4)
        } else {
            dialogView.findViewById<View>(R.id.view_divider).visibility = View.VISIBLE
            recyclerView.layoutParams = recyclerView.layoutParams.apply { height = ScreenUtil.dp2px(95f) }
            val layout = LinearLayoutManager(recyclerView.context)
            layout.orientation = LinearLayoutManager.HORIZONTAL
            recyclerView.layoutManager = layout

            diyRecyclerView?.let {
                it.visibility = View.VISIBLE
                val layout = LinearLayoutManager(it.context)
                layout.orientation = LinearLayoutManager.HORIZONTAL
                it.layoutManager = layout
                // isNoExtraData is false in this branch, so the emptyList fallback only satisfies
                // the nullable type.
                val contentAdapter = SharePanelAdapter(sharePanelContentData ?: emptyList())
                // Keeps the tapped content position and its view on this object. Header clicks
                // below do not update them.
                contentAdapter.setOnItemClickListener { adapter, view, position ->
                    selectedIndex = position
                    rootView = view
                    listener?.onItemClicked(adapter, view, position)
                }
                it.adapter = contentAdapter
            }
        }
        // The header adapter is built in every mode, and its clicks are forwarded unchanged.
        shareAdapter = SharePanelAdapter(sharePanelHeaderData)
        shareAdapter?.setOnItemClickListener { adapter, view, position ->
            listener?.onItemClicked(adapter, view, position)
        }
        recyclerView.adapter = shareAdapter
        dialog.setContentView(dialogView)
        return dialog
    }
}
