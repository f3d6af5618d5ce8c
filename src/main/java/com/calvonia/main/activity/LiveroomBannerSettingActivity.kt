/*
 * Lets the user view, reorder, delete and save the banners of one live room, and reports changes
 * back to the screen that launched it. onCreate reads the room id; initView builds the adapter and
 * its header, footer and listeners; loadBanners fetches the list, sorts it, keeps it as
 * originalBanners and gives the adapter a copy. Moves, drags and deletes change only the adapter's
 * data, and hasUnsavedChanges compares that data with the baseline. The back, refresh, edit and
 * add actions check that comparison first. Saving first deletes the ids the adapter has removed,
 * then sends the ordered id array, and marks the result RESULT_OK for the caller.
 */
package com.calvonia.main.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.decoration.BannerItemDecoration
import com.calvonia.main.adapter.LiveroomBannerSettingAdapter
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.room.model.LiveroomBannerListModel
import com.calvonia.room.model.LiveroomEditObjectModel
import com.util.display.ScreenUtil
import com.util.display.SystemUtil
import com.util.log.LogUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.FirstShowPopupWindow
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function

import kotlinx.android.synthetic.main.activity_liveroom_banner_setting.*
import kotlinx.android.synthetic.main.item_liveroom_empty_add.view.*

class LiveroomBannerSettingActivity : BaseActivity() {

    // Baseline of the last successful load. It is null until the first load succeeds, and
    // hasUnsavedChanges treats that state as changed.
    private var originalBanners: List<LiveroomBannerListModel.Banner>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liveroom_banner_setting)
        val liveroomId = readLiveroomId()
        // -1 is the missing-id value used by readLiveroomId and startForResult. Such a
        // launch closes the screen without loading.
        if (-1 != liveroomId) {
            initView(liveroomId)
            loadBanners(liveroomId)
        } else {
            closeForInvalidId()
        }
    }

    override fun onStop() {
        super.onStop()
        // If the adapter's first-show tip popup is still showing, it is dismissed here so it does
        // not stay over a stopped activity.
        val recyclerView = recycler_view
        (recyclerView.adapter as? LiveroomBannerSettingAdapter)?.firstCreateShowPopupWindow?.dismiss()
    }

    override fun onBackPressed() {
        // With unsaved changes, a dialog asks before leaving. The negative button really exits;
        // the positive button only closes the dialog.
        if (hasUnsavedChanges) {
            CustomDialog.Builder(this)
                    .setTitle("提示")
                    .setContent("内容尚未保存，是否确定退出？")
                    .setNegativeText("退出")
                    .setPositiveText("我再想想")
                    .setNegativeListener(object : CustomDialog.ButtonClickListener {
                        override fun onClick(customDialog: CustomDialog, tag: String) {
                            // The qualified super call runs Activity's default back handling
                            // directly. Calling this class's onBackPressed instead would show the
                            // dialog again.
                            super@LiveroomBannerSettingActivity.onBackPressed()
                        }
                    })
                    .setPositiveListener(DISMISS_CLICK_LISTENER)
                    .create()
                    .show()
        } else {
            super.onBackPressed()
        }
    }

    // Whether the shown banner list differs from the last loaded one; true while nothing has been loaded.
    val hasUnsavedChanges: Boolean
        get() {
            val originalBanners = this.originalBanners
            return if (originalBanners != null) {
                // The adapter's data is the live, edited list; it is compared with the sorted
                // baseline through isBannerListChanged.
                val mAdapter = (recycler_view.adapter as? LiveroomBannerSettingAdapter)
                (mAdapter?.data as MutableList<LiveroomBannerListModel.Banner>?).isBannerListChanged(originalBanners)
            } else {
                true
            }
        }

    // Reports an invalid liveroom id and closes the screen.
    private fun closeForInvalidId() {
        ToastUtil.showError(this, "直播间 ID 非法，请稍后重试")
        finish()
    }

    // Liveroom id passed in the launching intent, or -1.
    private fun readLiveroomId(): Int = intent?.getIntExtra("liveroom_id", -1) ?: -1

    // Loads the room's banners and resets both the baseline and the adapter. It runs on first
    // open, on pull-to-refresh, after a save, and when the add screen returns an id.
    fun loadBanners(liveroomId: Int) {
        ApiService.getInstance().getBannerList(liveroomId)
                .subscribe(object : ToastDialogObserver<LiveroomBannerListModel>(this@LiveroomBannerSettingActivity) {
                    override fun onSubscribe(d: Disposable) {
                        // The spinner turns on when the request is subscribed and turns off in
                        // onCompleted.
                        swipe_refresh_layout.isRefreshing = true
                    }

                    override fun onCompleted() {
                        super.onCompleted()
                        swipe_refresh_layout.isRefreshing = false
                    }

                    override fun onResult(liveroomBannerList: LiveroomBannerListModel) {
                        LogUtil.info("LiveroomBannerSettingActivity::onNetworkResponse", "LiveroomBannerListModel = $liveroomBannerList")
                        // Sorted by _priority, highest first, before being kept as the baseline.
                        // This way an unchanged list compares equal to what the adapter shows;
                        // priorities 3, 1, 2 become 3, 2, 1. A missing list counts as empty.
                        liveroomBannerList.banners = liveroomBannerList.banners?.sortedWith(BannerPriorityComparator())?.toMutableList() ?: mutableListOf()
                        // The baseline and the model hold the same sorted list. showBanners hands
                        // the adapter a copy of it.
                        originalBanners = liveroomBannerList.banners
                        showBanners(liveroomBannerList)
                    }

                    // The error tip shows only when an exception object is passed in.
                    override fun onFailure(exception: ApiException?) {
                        exception?.let {
                            it.printStackTrace()
                            showTipMessage(TipPopupWindow.Tip.ERROR, "数据错误：${it.message}，请刷新重试")
                        }
                    }
                })
    }

    // ArrayList copies the banners, so moves and removals in the adapter never touch
    // originalBanners. If they shared one list, every edit would also change the baseline, and
    // hasUnsavedChanges could not see the edit. The save button is enabled only when at least one
    // banner is shown.
    private fun showBanners(liveroomBannerList: LiveroomBannerListModel) {
        val adapter = recycler_view.adapter as? BaseItemDraggableAdapter<LiveroomBannerListModel.Banner, *>
        adapter?.let {
            it.setNewData(ArrayList(liveroomBannerList.banners))
            btn_save.isEnabled = it.data.size > 0
        }
    }

    // Wires the list, drag support, pull-to-refresh and the save button. It must run before
    // loadBanners, because showBanners does nothing until recycler_view has an adapter.
    private fun initView(liveroomId: Int) {
        setupToolbar()
        recycler_view.layoutManager = LinearLayoutManager(this)
        val adapter = LiveroomBannerSettingAdapter(ArrayList(),
                createHeaderView(),
                createFooterView(liveroomId),
                FirstShowPopupWindow(this, R.drawable.bg_tips_liveroom_banner_sort))
        // Child clicks carry moves, edits and deletes for each row; the listener gets both the
        // adapter and this activity.
        adapter.onItemChildClickListener = BannerChildClickListener(adapter, this, liveroomId)
        recycler_view.adapter = adapter
        recycler_view.enableDrag(BannerDragListener(recycler_view, this, liveroomId))
        recycler_view.addItemDecoration(BannerItemDecoration(this))

        // The spinner is on from the start, and save stays disabled until showBanners enables it
        // for a non-empty list.
        swipe_refresh_layout.isRefreshing = true
        swipe_refresh_layout.setColorSchemeResources(R.color.srl_color1_main_color, R.color.srl_color2_main_color, R.color.srl_color3_main_color)
        swipe_refresh_layout.setOnRefreshListener(BannerRefreshListener(swipe_refresh_layout, this, liveroomId))
        btn_save.isEnabled = false
        btn_save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val adapter = recycler_view.adapter as? LiveroomBannerSettingAdapter
                // With removed ids, the deletes run first. BatchDeleteObserver calls the callback
                // in its onCompleted, which runs saveBanners(id, false), so the new order is sent
                // after the deletes. Without removed ids, the save runs at once.
                if (adapter != null && adapter.hasRemovedIds()) {
                    Observable.fromIterable(adapter.removedIds)
                            .flatMap(BatchDeleteMapper(liveroomId))
                            .subscribe(BatchDeleteObserver(this@LiveroomBannerSettingActivity,
                                    swipe_refresh_layout, liveroomId,
                                    { id, fromAdd -> saveBanners(id, fromAdd) },
                                    this@LiveroomBannerSettingActivity))
                } else {
                    saveBanners(liveroomId)
                }
            }
        })
    }

    // Sends one delete request for each id in banners, with the spinner shown, and calls
    // removeCallback(liveroomId, false) from onCompleted.
    private fun deleteBanner(liveroomId: Int, banners: ArrayList<Int>, removeCallback: (Int, Boolean) -> Unit, swipe_refresh_layout: SwipeRefreshLayout) {
        Observable.fromIterable(banners)
                .flatMap(BannerDeleteMapper(liveroomId))
                .subscribe(object : ToastDialogObserver<Any>(this@LiveroomBannerSettingActivity) {
                    override fun addDisposable(d: Disposable) {
                        super.addDisposable(d)
                        if (!swipe_refresh_layout.isRefreshing) {
                            swipe_refresh_layout.isRefreshing = true
                        }
                    }

                    override fun onFailure(exception: ApiException?) {
                        exception?.printStackTrace()
                        showTipMessage(TipPopupWindow.Tip.ERROR, "删除失败：${exception?.message}")
                    }

                    override fun onCompleted() {
                        super.onCompleted()
                        removeCallback.invoke(liveroomId, false)
                        if (swipe_refresh_layout.isRefreshing) {
                            swipe_refresh_layout.isRefreshing = false
                        }
                    }

                    override fun onResult(any: Any) {}
                })
    }

    // The banner at position is read from the adapter's data and handed to the add screen, which
    // is reused here for editing.
    fun openEditBanner(liveroomId: Int, adapter: BaseQuickAdapter<*, *>?, position: Int) {
        val banner = adapter?.data?.get(position) as LiveroomBannerListModel.Banner
        AddLiveroomBannerActivity.start(this, liveroomId, banner)
    }

    // Saves the current banner order; with fromAdd the save runs silently before opening the add screen.
    private fun saveBanners(liveroomId: Int, fromAdd: Boolean = false) {
        // The ids go in the adapter's current order, so that order is what gets saved. For
        // example, rows with ids 7, 4, 9 are sent as [7, 4, 9] with type "banner".
        val adapter = recycler_view.adapter as? BaseItemDraggableAdapter<*, *>
        adapter?.let {
            val imageIds = it.data.mapTo(java.util.ArrayList(it.data.size)) { (it as LiveroomBannerListModel.Banner).id }.toIntArray()

            // An empty list with fromAdd false sends no request: it sets RESULT_OK, reloads, and
            // shows the success dialog directly. An empty list with fromAdd true still sends the
            // empty array.
            if (imageIds.isEmpty() && !fromAdd) {
                setResult(Activity.RESULT_OK)
                loadBanners(liveroomId)
                showSaveSuccessDialog(liveroomId)
            } else {

                ApiService.getInstance().editLiveroomObject(liveroomId, imageIds, "banner")
                        .subscribe(object : ToastDialogObserver<LiveroomEditObjectModel>(this@LiveroomBannerSettingActivity) {
                            override fun onSubscribe(d: Disposable) {
                                super.onSubscribe(d)
                                // When the save runs before the add screen opens, every callback
                                // returns early, so no tip, button change, reload, dialog or
                                // result is produced.
                                if (fromAdd) {
                                    return
                                }
                                // Save stays disabled while the request is in flight, which stops
                                // a second tap from sending a second request.
                                btn_save.isEnabled = false
                                showTipMessage(TipPopupWindow.Tip.INFO, "保存中，请稍后")
                            }

                            override fun onCompleted() {
                                super.onCompleted()
                                if (fromAdd) {
                                    return
                                }
                                btn_save.isEnabled = true
                                setResult(Activity.RESULT_OK)
                            }

                            override fun onResult(any: LiveroomEditObjectModel) {
                                if (fromAdd) {
                                    return
                                }
                                // After a successful save, a reload makes the server list the new
                                // baseline, so hasUnsavedChanges turns false once the list comes
                                // back.
                                loadBanners(liveroomId)
                                showSaveSuccessDialog(liveroomId)
                            }

                            override fun onFailure(exception: ApiException?) {
                                if (fromAdd) {
                                    return
                                }
                                exception?.run {
                                    printStackTrace()
                                    showTipMessage(TipPopupWindow.Tip.ERROR, "保存失败，请稍后重试")
                                }
                            }
                        })
            }
        }
    }

    // Exit finishes this screen. Preview opens the live room detail screen and keeps this one on
    // the stack.
    private fun showSaveSuccessDialog(liveroomId: Int) {
        CustomDialog.Builder(this@LiveroomBannerSettingActivity)
                .setTitle("提示")
                .setContent("保存成功")
                .setNegativeText("退出")
                .setPositiveText("去预览")
                .setNegativeListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(customDialog: CustomDialog, tag: String) {
                        customDialog.dismiss()
                        finish()
                    }
                })
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(customDialog: CustomDialog, tag: String) {
                        customDialog.dismiss()
                        LiveroomDetailActivity.start(this@LiveroomBannerSettingActivity, liveroomId)
                    }
                })
                .create()
                .show()
    }

    // Hint header shown above the banner list.
    private fun createHeaderView(): View = TextView(this).apply {
        val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The header gets 16dp start and end margins and text stating a limit of five banners. No
        // code in this file checks that count.
        layoutParams.marginStart = ScreenUtil.dp2px(16f)
        layoutParams.marginEnd = ScreenUtil.dp2px(16f)
        setLayoutParams(layoutParams)
        gravity = Gravity.NO_GRAVITY
        text = "最多支持上传 5 张轮播图"
        setTextColor(ContextCompat.getColor(this.context, R.color.weike_text_third))
    }

    // The footer row opens the add screen. It is inflated with no parent, so its 145dp height and
    // 16dp margins on every side are set here by hand.
    private fun createFooterView(liveroomId: Int): View {
        val view = layoutInflater.inflate(R.layout.item_liveroom_empty_add, null)
        view.fl_banner_root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Adding is blocked while edits are unsaved, so the add screen never starts from
                // an order the server does not have.
                if (hasUnsavedChanges) {
                    showTipMessage(TipPopupWindow.Tip.WARNING, "请先保存后再去添加")
                } else {
                    // The silent save only starts the request. openAddBanner runs right after it,
                    // and nothing waits for the save's result.
                    saveBanners(liveroomId, true)
                    openAddBanner(liveroomId)
                }
            }
        })
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(145f))
        lp.setMargins(ScreenUtil.dp2px(16f), ScreenUtil.dp2px(16f), ScreenUtil.dp2px(16f), ScreenUtil.dp2px(16f))
        view.layoutParams = lp
        return view
    }

    private fun openAddBanner(liveroomId: Int) {
        AddLiveroomBannerActivity.start(this, liveroomId)
    }

    // Sets up the toolbar title.
    private fun setupToolbar() {
        setToolBar(R.id.toolbar, ToolbarConfig().apply {
            titleRes = R.string.liveroom_banner_tool_bar_title
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reacts only to a successful result for REQUEST_CODE_LAUNCHER. The list is reloaded only
        // when an id comes back, but the OK result is passed up either way.
        if (AddLiveroomBannerActivity.REQUEST_CODE_LAUNCHER == requestCode && Activity.RESULT_OK == resultCode) {
            // The reload uses the id from the returned intent, not the one this screen was started
            // with.
            data?.let {
                val liveroomId = it.getIntExtra("liveroom_id", -1)
                if (-1 != liveroomId) {
                    loadBanners(liveroomId)
                }
            }
            setResult(Activity.RESULT_OK)
        }
    }

    companion object {

        const val REQUEST_CODE_BANNER_SEEING = 1034

        /**
         * Launches this screen for REQUEST_CODE_BANNER_SEEING. An id of -1 is refused with a toast
         * and a log line, and nothing is started.
         */
        @JvmStatic
        fun startForResult(activity: Activity, liveroomId: Int) {
            if (-1 != liveroomId) {
                val intent = Intent(activity, LiveroomBannerSettingActivity::class.java)
                intent.putExtra("liveroom_id", liveroomId)
                activity.startActivityForResult(intent, REQUEST_CODE_BANNER_SEEING)
            } else {
                ToastUtil.showError(activity, "直播间 ID 错误，请刷新后重试")
                LogUtil.info("LiveroomBannerSettingActivity::start", "Liveroom id can not be -1")
            }
        }
    }

    // A stateless listener, shared by the dialogs, that only dismisses the dialog it is attached
    // to.
    private object DISMISS_CLICK_LISTENER : CustomDialog.ButtonClickListener {
        override fun onClick(customDialog: CustomDialog, tag: String) {
            customDialog.dismiss()
        }
    }

    override fun needShowMediaControl() = false

    // Handles the row controls by view id: move up, move down, edit, and delete.
    class BannerChildClickListener(private val adapter: LiveroomBannerSettingAdapter,
                                   private val activity: LiveroomBannerSettingActivity,
                                   private val liveroomId: Int) : BaseQuickAdapter.OnItemChildClickListener {
        override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>,
                                      view: View,
                                      position: Int) {
            when (view.id) {
                R.id.iv_move_up -> {
                    // The first position cannot move up, so a tip appears instead of a swap.
                    if (position != 0) {
                        adapter.swapItems(position, position - 1)
                    } else {
                        activity.showTipMessage(TipPopupWindow.Tip.INFO, "已经置顶")
                    }
                }
                R.id.iv_move_down -> {
                    // The last index is read from the listener's own adapter field. For example,
                    // with three banners, position 2 is last and only shows the tip.
                    if (position != (this.adapter.data.size - 1)) {
                        adapter.swapItems(position, position + 1)
                    } else {
                        activity.showTipMessage(TipPopupWindow.Tip.INFO, "已经置底")
                    }
                }
                R.id.fl_banner_root, com.shifang.edu.R.id.tv_banner_edit, com.shifang.edu.R.id.tv_title -> {
                    // Editing follows the same rule as adding: unsaved reordering or deletes must
                    // be saved first.
                    if (activity.hasUnsavedChanges) {
                        activity.showTipMessage(TipPopupWindow.Tip.WARNING, "请先保存后再编辑")
                    } else {
                        activity.openEditBanner(liveroomId, adapter, position)
                    }
                }
                R.id.tv_banner_delete -> {
                    (adapter as? LiveroomBannerSettingAdapter)?.run {
                        // The row is removed through the adapter, and the adapter's removedIds
                        // later decide whether the save button deletes before it saves.
                        removeBanner(position)
                    }
                }
            }
        }
    }

    class BannerDragListener(private val recyclerView: RecyclerView,
                             private val activity: LiveroomBannerSettingActivity,
                             private val liveroomId: Int) : OnItemDragListener {
        /**
         * The same 50 value is passed to vibrateFor when a drag starts and on each move.
         */
        private val vibrateDuration = 50
        override fun onItemDragMoving(source: RecyclerView.ViewHolder?, from: Int, target: RecyclerView.ViewHolder?, to: Int) {
            SystemUtil.vibrateFor(activity, vibrateDuration)
        }

        override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
            SystemUtil.vibrateFor(activity, vibrateDuration)
        }

        override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder?, pos: Int) {
            // Once a drag ends, every row is rebound so that each one reflects the list's new
            // order.
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    class BannerRefreshListener(private val swipe_refresh_layout: SwipeRefreshLayout,
                                private val activity: LiveroomBannerSettingActivity,
                                private val liveroomId: Int?) : SwipeRefreshLayout.OnRefreshListener {
        /**
         * A refresh would replace the edited list with server data, so it is refused while changes
         * are unsaved. The spinner the gesture turned on is switched off by hand.
         */
        override fun onRefresh() {
            if (activity.hasUnsavedChanges) {
                activity.showTipMessage(TipPopupWindow.Tip.WARNING, "请先保存后再刷新")
                swipe_refresh_layout.isRefreshing = false
            } else {
                activity.loadBanners(liveroomId!!)
            }
        }
    }

    // Observes the merged deletes that run before a save. Its fields are nullable but are
    // dereferenced with !!, so initView always passes non-null values.
    class BatchDeleteObserver(
            private val activity: LiveroomBannerSettingActivity?,
            private val swipe_refresh_layout: SwipeRefreshLayout?,
            private val liveroomId: Int?,
            private val removeCallback: (Int, Boolean) -> Unit,
            context: Context
    ) : ToastDialogObserver<Any>(context) {
        /**
         * The spinner starts when the subscription is set up, unless it is already spinning.
         */
        override fun addDisposable(d: Disposable) {
            super.addDisposable(d)
            if (!swipe_refresh_layout!!.isRefreshing) {
                swipe_refresh_layout!!.isRefreshing = true
            }
        }

        override fun onFailure(exception: ApiException?) {
            exception?.printStackTrace()
            activity!!.showTipMessage(TipPopupWindow.Tip.ERROR, "删除失败：${exception?.message}")
        }

        override fun onCompleted() {
            super.onCompleted()
            // In initView, removeCallback is saveBanners, so this call sends the new order once
            // the deletes complete.
            removeCallback.invoke(liveroomId!!, false)
            if (swipe_refresh_layout!!.isRefreshing) {
                swipe_refresh_layout!!.isRefreshing = false
            }
        }

        /**
         * Each delete's response is ignored; only completion and failure matter here.
         */
        override fun onResult(any: Any) {}
    }

    // Maps each banner id to one delete request. flatMap merges these requests, so their
    // completion order is not tied to id order.
    class BannerDeleteMapper(private val liveroomId: Int) : Function<Int, Observable<Any>> {
        override fun apply(bannerID: Int): Observable<Any> = ApiService.getInstance().deleteBanner(liveroomId, bannerID)
    }

    // Same mapping as BannerDeleteMapper; this is the one the save button uses.
    class BatchDeleteMapper(private val liveroomId: Int) : Function<Int, Observable<Any>> {
        override fun apply(bannerID: Int): Observable<Any> = ApiService.getInstance().deleteBanner(liveroomId, bannerID)
    }

    class BannerPriorityComparator : Comparator<LiveroomBannerListModel.Banner> {
        /**
         * The arguments are swapped so higher priorities sort first. For example, first with 1 and
         * second with 3 gives compareValues(3, 1) > 0, so first is placed after second.
         */
        override fun compare(first: LiveroomBannerListModel.Banner, second: LiveroomBannerListModel.Banner) = compareValues(second._priority, first._priority)
    }
}
