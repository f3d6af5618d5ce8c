/*
 * Shows the download tasks held by the DownloadManager singleton, with a header that carries a
 * task count and one pause-all/start-all toggle, a bottom bar for cancelling selected tasks, and a
 * storage usage bar. onCreate builds the views first, then binds listeners and fills the list,
 * then loads storage stats. The adapter is handed a PublishSubject so item operations can push a
 * value, and the header label is then recomputed on the main thread from whether any download is
 * running. EventBus events with index 1792 refresh the list after a short delay, and cancelling
 * selected tasks posts an event with index 1795. The adapter's edit-mode flag decides whether a
 * tap selects a row or acts on it, and the menu item, a long press and the back key each switch
 * that mode.
 */
package com.calvonia.cache.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValuePair
import com.calvonia.cache.adapter.TaskItemAdapter
import com.calvonia.cache.base.DownloadCache
import com.calvonia.cache.base.DownloadManager
import com.calvonia.cache.base.RecyclerViewNoBugLinearLayoutManager
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.settings.activity.GeneralSettingActivity
import com.util.display.NetworkUtil
import com.util.display.ScreenUtil
import com.util.file.FileUtil
import com.util.log.LogUtil
import com.widget.dialog.CustomDialog
import com.widget.toolbar.ToolbarConfig

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Flowable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DownloadingActivity : BaseActivity() {

    // 观察者模式
    private lateinit var publishSubjectAll: PublishSubject<Int>
    /**
     * The label is both display and state: the click handler branches on the current text.
     */
    private var tvDownloadAll: TextView? = null
    // 适配器
    private lateinit var itemAdapter: TaskItemAdapter
    /**
     * Stays null until onCreateOptionsMenu assigns it, so earlier visibility updates are skipped
     * by the safe call.
     */
    private var menuDelete: MenuItem? = null
    /**
     * Inflated once in bindListeners; the count updates and the header removal in onDownloadEvent
     * all work on this same instance.
     */
    private var headView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloading)
        // initView must come first because setupRecyclerView creates the lateinit itemAdapter that
        // initData uses; reversing the calls would throw UninitializedPropertyAccessException.
        initView()
        initData()
        loadStorageInfo()
    }

    private fun initView() {
        setupToolbar()
        setupRecyclerView()
        initDeleteBar()
    }

    private fun initData() {
        bindListeners()
        refreshList()
        updateMenuVisibility()
    }

    override fun getWillScrollView(): View {
        return findViewById(R.id.recyclerView)
    }

    private fun refreshList() {
        val taskList = DownloadManager.getInstance().downloadInfos
        // Replaces the adapter content with the manager's current task list.
        itemAdapter.setNewData(taskList)
        updateMenuVisibility()
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun bindListeners() {
        // 判断有没有下载任务
        val hasTasks = DownloadManager.getInstance().hasDownloads()

        val context: Context = this
        headView = LayoutInflater.from(context).inflate(R.layout.cache_downloading_header, null)
        // The header is attached only when tasks exist at creation; otherwise only the empty view
        // is set, though headView is still inflated so the toggle lookup below still finds its
        // view.
        if (hasTasks) {
            updateCountHeader()
            itemAdapter.setHeaderView(headView)
        } else {
            itemAdapter.emptyView = LayoutInflater.from(context).inflate(R.layout.empty_data_new_view, null)
        }

        // 全部暂停或开始
        tvDownloadAll = headView?.findViewById(R.id.tv_download_all)
        // The pause label pauses everything at once and swaps the text; the start label goes
        // through resumeAllDownloads, which may refuse. Any other text does nothing.
        tvDownloadAll?.setOnClickListener {
            val switchSt = tvDownloadAll?.text
            if (switchSt == "全部暂停") {
                DownloadManager.getInstance().pauseAll()
                tvDownloadAll?.text = "全部开始"
            } else if (switchSt == "全部开始") {
                resumeAllDownloads()
            }
        }

        // 这里需要切换到主线程操作
        publishSubjectAll = PublishSubject.create()
        // The emitted value is ignored and the label is rebuilt from isAnyDownloading on the main
        // thread, so callers may emit from any thread.
        publishSubjectAll.observeOn(AndroidSchedulers.mainThread()).doOnNext({ _ ->
            if (tvDownloadAll != null) {
                tvDownloadAll!!.text = when (DownloadManager.getInstance().isAnyDownloading()) {
                    true -> "全部暂停"
                    false -> "全部开始"
                }
            }
        }).subscribe()

        // 其他操作需要刷新全部开始 按钮
        itemAdapter.setOperationSubject(publishSubjectAll)
        // Initial push so the label matches the current state as soon as binding finishes.
        publishSubjectAll.onNext(1)
    }

    // 在 WiFi 下或允许使用移动数据时恢复全部下载，否则提示去设置
    private fun resumeAllDownloads() {
        // Resuming is allowed on Wi-Fi or when key_allow_mobile_data_download is true, with false
        // as the default. Example: on mobile data with the preference unset, the value is false,
        // the dialog opens and the label stays unchanged.
        val allowNetDownload = NetworkUtil.isWifi(this) || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false)
        if (allowNetDownload) {
            // The label flips before the resume runs, so the UI responds at once.
            tvDownloadAll?.text = "全部暂停"
            // resumeAll runs inside the map step, and the adapter is redrawn on the main thread
            // afterwards so each row shows its new status.
            Flowable.just(1)
                    .map({
                        DownloadManager.getInstance().resumeAll()
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        itemAdapter.notifyDataSetChanged()
                    }
                    .subscribe()
        } else {
            showMobileDataDialog()
        }
    }

    private fun showMobileDataDialog() {
        CustomDialog.Builder(this)
                .setTitle("下载提示")
                .setContent(R.string.string_go_wifi_setting)
                .setNegativeText("取消")
                .setPositiveText("去设置")
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, button: String) {
                        // The positive button opens GeneralSettingActivity, where the mobile-data
                        // preference can be changed.
                        GeneralSettingActivity.start(this@DownloadingActivity)
                    }
                })
                .show()
    }

    @SuppressLint("SetTextI18n")
    private fun updateCountHeader() {
        // The count comes from the manager's list, not the adapter data. Example: 3 tasks gives
        // "共3条".
        val taskSize = DownloadManager.getInstance().downloadInfos.size
        headView?.findViewById<TextView>(R.id.tv_download_size)!!.text = "共" + taskSize + "条"
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: TaggedValuePair<*>?) {
        // 这里是延时处理
        val downEvent: Int? = event?.index
        // Only index 1792 is handled. The refresh waits 15 ms and then runs on the main thread,
        // and an event whose value is null is dropped.
        if (downEvent != null && downEvent == 1792) {
            Flowable.just(1)
                    .delay(15L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { _ ->
                                if (event?.value != null) {
                                    itemAdapter.notifyDataSetChanged()
                                    updateCountHeader()
                                    // When the last task is gone, the header is swapped for the
                                    // empty view so the count and toggle are no longer shown.
                                    if (itemAdapter.data.size <= 0) {
                                        itemAdapter.removeHeaderView(headView)
                                        itemAdapter.emptyView = LayoutInflater.from(this).inflate(R.layout.empty_data_new_view, null)
                                    }
                                    updateMenuVisibility()
                                }
                            },
                            { throwable -> LogUtil.info("cache", throwable.message) })
        }
    }

    private fun initDeleteBar() {
        // The delete button only opens the confirmation dialog; nothing is removed until it is
        // confirmed.
        findViewById<TextView>(R.id.btn_del).setOnClickListener { confirmCancel() }

        // Checking selects every item. Unchecking clears the selection only while isAllSelected is
        // true; otherwise the current selection is kept.
        findViewById<CheckBox>(R.id.checkbox_del_all).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                itemAdapter.selectAll()
            else if (itemAdapter.isAllSelected) {
                itemAdapter.clearSelection()
            }
        }
    }

    private fun confirmCancel() {
        CustomDialog.Builder(this)
                .setTitle("提示")
                .setContent("确定要取消下载所选内容吗？")
                .setNegativeText("取消")
                .setPositiveText("确定删除")
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, button: String) {
                        // Order: remove the selected tasks, leave edit mode, hide the menu if
                        // nothing is left, refresh the count, then broadcast index 1795 with a
                        // null value. onDownloadEvent ignores that index and null values.
                        itemAdapter.deleteSelectedTasks()
                        toggleDeleteMode()
                        updateMenuVisibility()
                        updateCountHeader()
                        EventBus.getDefault().post(TaggedValuePair(1795, null))
                    }
                })
                .show()
    }

    private fun setupToolbar() {
        val baseToolbar = ToolbarConfig()
        baseToolbar.titleRes = R.string.downloading
        setToolBar(R.id.toolbar, baseToolbar)
    }

    private fun setupRecyclerView() {
        // The adapter starts with an empty list and is given the select-all checkbox, the delete
        // button and the selection message view.
        itemAdapter = TaskItemAdapter(ArrayList())
        itemAdapter.bindSelectionViews(findViewById(R.id.checkbox_del_all), findViewById(R.id.btn_del),
            findViewById<TextView>(R.id.tv_select_msg))

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // The layout manager is set before bindToRecyclerView attaches the adapter.
        val layoutManager = RecyclerViewNoBugLinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        itemAdapter.bindToRecyclerView(findViewById(R.id.recyclerView))
        itemAdapter.openLoadAnimation()
        itemAdapter.setHeaderAndEmpty(false)
        itemAdapter.setOnItemClickListener { _, view, position ->
            onItemTap(position, view)
        }
        // A long press switches delete mode and then applies the tap in the new mode, so the
        // pressed row is toggled when entering edit mode. Returning true consumes the press so no
        // click follows.
        itemAdapter.setOnItemLongClickListener { _, view, position ->
            // 长按切换删除模式
            toggleDeleteMode()
            onItemTap(position, view)
            true
        }
    }

    private fun onItemTap(position: Int, view: View) {
        // In edit mode the tap toggles the row, the checkbox takes toggleItem's result, and the
        // delete button is enabled only while at least one row is selected.
        if (itemAdapter.isEditMode) {
            val checkBox = findViewById<CheckBox>(R.id.checkbox_del_all)
            val button = findViewById<TextView>(R.id.btn_del)
            checkBox.isChecked = itemAdapter.toggleItem(position)
            button.isEnabled = itemAdapter.selectedCount > 0
        } else {
            itemAdapter.onActionClick(view)
        }
    }

    private fun updateMenuVisibility() {
        // The delete menu item is shown only while the adapter holds data.
        menuDelete?.isVisible = itemAdapter.data.isNotEmpty()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_del, menu)
        menuDelete = menu?.findItem(R.id.menuDel)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuDel) {
            toggleDeleteMode()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun toggleDeleteMode() {
        // toggleEditMode returns the new mode. Entering slides the bar in, sets the button state,
        // retitles the menu to cancel and offsets the controls by 60dp. Leaving reverses this, and
        // it unchecks the select-all box, which fires its listener.
        val on = itemAdapter.toggleEditMode()
        if (on) {
            findViewById<RelativeLayout>(R.id.frame_del).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.frame_del).animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in)

            val button = findViewById<TextView>(R.id.btn_del)
            button.isEnabled = (itemAdapter.selectedCount > 0)
            menuDelete?.setTitle(R.string.cancel)
            updateControlPosition(ScreenUtil.dp2px(60f))
        } else if (!on) {
            findViewById<RelativeLayout>(R.id.frame_del).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.frame_del).animation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out)
            menuDelete?.setTitle(R.string.menu_title_del)
            val checkBox = findViewById<CheckBox>(R.id.checkbox_del_all)
            checkBox.isChecked = false

            updateControlPosition(0)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadStorageInfo() {
        // Stats are read on the io scheduler and applied to views on the main thread.
        compositeDisposable.add(
                Flowable.just(1)
                        .subscribeOn(Schedulers.io())
                        .map { DownloadCache.getCacheStats() }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                { value ->
                                    val availableExternalSize = value["availableExternalSize"]
                                    val totalFileSize = value["totalCacheSize"]
                                    // Both values are divided by 1024 before use: max is free plus
                                    // cached, and progress is cached. Example: 2,048,000 free and
                                    // 1,024,000 cached gives max 2000 + 1000 = 3000 and progress
                                    // 1000, a third full.
                                    findViewById<ProgressBar>(R.id.progressBar_sd_card).max = (availableExternalSize!! / 1024).toInt() + (totalFileSize!! / 1024).toInt()
                                    findViewById<ProgressBar>(R.id.progressBar_sd_card).progress = (totalFileSize / 1024).toInt()
                                    findViewById<TextView>(R.id.tv_sdcard_info).text = "已缓存" + FileUtil.formatSize(totalFileSize) + "，剩余 " + FileUtil.formatSize(availableExternalSize) + "可用"
                                },
                                { throwable ->
                                    LogUtil.wtf("cache", throwable.message)
                                }
                        )
        )
    }

    override fun onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the screen.
        if (itemAdapter.isEditMode)
            toggleDeleteMode()
        else
            super.onBackPressed()
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            // Launches this screen from any context.
            context.startActivity(Intent(context, DownloadingActivity::class.java))
        }
    }
}
