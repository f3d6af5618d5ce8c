/*
 * Lists the cached lectures of one channel and shows how much storage the cache uses against what
 * is still free. Both the lecture list and the storage figures are read on an RxJava IO thread and
 * handed to the main thread, and each subscription goes into the base activity's composite
 * disposable. Edit mode is toggled by the menu item, a long press, the back key and a confirmed
 * delete, while ChannelDownloadedItemAdapter holds the selection and drives the select-all
 * checkbox, delete button and message view. EventBus progress and removal events patch rows in
 * place. Tapping a row whose file exists opens the offline player on the whole list; a missing
 * file offers to drop the record.
 */
package com.calvonia.cache.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.transition.TransitionManager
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
import com.calvonia.cache.adapter.ChannelDownloadedItemAdapter
import com.calvonia.cache.base.DownloadManager
import com.calvonia.cache.model.DownloadInfo
import com.calvonia.channel.model.ChannelModel
import com.calvonia.network.GsonFactory
import com.calvonia.offlineplayer.OfflineVideoPlayerActivity
import com.calvonia.offlineplayer.PlayerModel
import com.util.file.FileUtil
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File

/**
 * channelId and liveRoomId come from the extras set by start and stay null until loadData reads
 * them.
 */
class ChannelDownloadedActivity : BaseActivity() {

    private var channelId: String? = null
    private var liveRoomId: String? = null
    /**
     * Replaced by a newly inflated view each time addHeader runs.
     */
    private var headerView: View? = null

    private lateinit var itemAdapter: ChannelDownloadedItemAdapter
    /**
     * Stays null until the options menu is created, so the menu updates before then do nothing.
     */
    private var deleteMenuItem: MenuItem? = null

    companion object {
        @JvmStatic
        fun start(context: Context, channelId: String, title: String?, liveRoomId: String) {
            val intent = Intent(context, ChannelDownloadedActivity::class.java)
            intent.putExtra("channelId", channelId)
            intent.putExtra("liveRoomId", liveRoomId)
            intent.putExtra("title", title)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_channel_downloaded)

        // initViews must run first because loadData's callbacks use the lateinit itemAdapter, and
        // reading it before setupAdapter assigns it throws UninitializedPropertyAccessException.
        initViews()
        loadData()
        loadCacheSize()
    }

    private fun initViews() {
        setupToolbar(intent.getStringExtra("title"))
        setupAdapter()
        bindListeners()
    }

    private fun bindListeners() {
        findViewById<TextView>(R.id.btn_del).setOnClickListener {
            showDeleteConfirmDialog()
        }

        // Unchecking clears the selection only when every item is selected. If the box is
        // unchecked from code while only some items are selected, that partial selection stays.
        findViewById<CheckBox>(R.id.checkbox_del_all).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                itemAdapter.selectAll()
            } else {
                if (itemAdapter.isAllSelected()) {
                    itemAdapter.clearSelection()
                }
            }
        }
    }

    private fun showDeleteConfirmDialog() {
        CustomDialog.Builder(this)
                .setTitle("删除提示")
                .setContent("确定要删除所选内容吗？")
                .setNegativeText("取消")
                .setPositiveText("确定删除")
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    // Deletes the selection, then leaves edit mode, which hides the bottom bar and
                    // unchecks select-all. Next it hides the menu item if no rows remain. Finally
                    // it posts indices 1794 and 1795 with null values on the default EventBus.
                    override fun onClick(dialog: CustomDialog, input: String) {
                        itemAdapter.deleteSelected()
                        toggleDeleteMode()
                        updateDeleteMenuVisibility()

                        EventBus.getDefault().post(TaggedValuePair(1794, null))
                        EventBus.getDefault().post(TaggedValuePair(1795, null))
                    }
                }).show()
    }

    /**
     * The IDs are read here, on the main thread, before the chain starts, because the IO-thread
     * map reads the channelId field.
     */
    private fun loadData() {
        channelId = intent.getStringExtra("channelId")
        liveRoomId = intent.getStringExtra("liveRoomId")

        val disposable = Flowable.just(1)
                .subscribeOn(Schedulers.io())
                .map(Function<Int, List<DownloadInfo>> { DownloadManager.getInstance().queryInfos(channelId) })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(Consumer<List<DownloadInfo>> { infos ->
                    if (infos.size > 0) {
                        val gson = GsonFactory.createGson()
                        val model = gson.fromJson<ChannelModel>(infos[0].rawJson, ChannelModel::class.java)
                        addHeader(model.channel_lecture_count > infos.size, channelId!!, liveRoomId!!)
                    } else {
                        addHeader(true, channelId!!, liveRoomId!!)
                    }
                })
                .subscribe(Consumer<List<DownloadInfo>> { downloadInfos ->
                    updateDeleteMenuVisibility()
                    // doOnNext has already attached any header before this runs, so the header and
                    // the new data animate together.
                    TransitionManager.beginDelayedTransition(findViewById<RecyclerView>(R.id.recyclerView))
                    itemAdapter.setNewData(downloadInfos)
                }, LoadErrorLogger)

        compositeDisposable.add(disposable)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: TaggedValuePair<*>) {
        when (event.index) {
            // progress update of a cached lecture
            1796 -> {
                // Every row with a matching lectureId gets the new progress. The adapter position
                // adds headerLayoutCount because the header occupies the adapter slots before the
                // data: with one header, data index 2 is adapter position 3.
                val info = event.value as DownloadInfo
                val downloadInfos = itemAdapter.data
                for (downloadInfo in downloadInfos) {
                    if (downloadInfo.lectureId == info.lectureId) {
                        downloadInfo.progress = info.progress
                        TransitionManager.beginDelayedTransition(findViewById<RecyclerView>(R.id.recyclerView))
                        val index = itemAdapter.data.indexOf(downloadInfo)
                        itemAdapter.notifyItemChanged(index + itemAdapter.headerLayoutCount)
                    }
                }
            }
            // a lecture was removed, drop it from the list
            1797 -> {
                // The event carries the lecture ID as an Int, while rows hold it as a String,
                // hence the toString comparison.
                val lectureId = event.value as Int
                val downloadInfos = itemAdapter.data
                for (downloadInfo in downloadInfos) {
                    if (downloadInfo.lectureId == lectureId.toString()) {
                        itemAdapter.remove(itemAdapter.data.indexOf(downloadInfo))
                        // The loop stops after the first removal, so it never keeps iterating a
                        // list it has just changed.
                        break
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun addHeader(show: Boolean,
                          channelId: String,
                          liveRoomId: String) {
        // The header is inflated and given its click handler even when it is not attached.
        // Clicking opens DownloadChannelListActivity for this channel and live room.
        headerView = LayoutInflater.from(this).inflate(R.layout.cache_channel_download_header, null)
        headerView?.setOnClickListener {
            DownloadChannelListActivity.start(this, channelId, liveRoomId)
        }
        if (show) {
            itemAdapter.setHeaderView(headerView)
        }
    }

    private fun setupToolbar(title: String?) {
        title?.let {
            val config = ToolbarConfig().apply { this.title = it }
            setToolBar(R.id.toolbar, config)
        }
    }

    @SuppressLint("InflateParams")
    private fun setupAdapter() {
        itemAdapter = ChannelDownloadedItemAdapter(ArrayList())
        // bind select views
        itemAdapter.setSelectionViews(
                findViewById(R.id.checkbox_del_all),
                findViewById(R.id.btn_del),
                findViewById(R.id.tv_select_msg))

        itemAdapter.bindToRecyclerView(findViewById(R.id.recyclerView))
        itemAdapter.openLoadAnimation()
        itemAdapter.setHeaderAndEmpty(true)

        // bind listeners
        itemAdapter.setOnItemClickListener { _, view, position ->
            handleItemClick(position, view)
        }

        itemAdapter.setEmptyView(LayoutInflater.from(this).inflate(R.layout.empty_data_new_view, null))

        // The long press first flips edit mode, then handles the press as a click in the new mode.
        // Entering edit mode this way selects the pressed row; if edit mode was already on, it
        // turns off and the row opens normally. Returning true consumes the long press.
        itemAdapter.setOnItemLongClickListener { _, view, position ->
            toggleDeleteMode()
            handleItemClick(position, view)
            true
        }
    }

    private fun handleItemClick(position: Int, view: View) {
        if (itemAdapter.isEditMode()) {
            itemAdapter.toggleItemSelection(position)
        } else {
            val downloadInfos = itemAdapter.data
            val info = downloadInfos[position]
            if (info != null) {
                // The player gets every row plus the tapped position, so playback can move across
                // the whole list. The preview view is passed along for the shared transition.
                if (File(info.fileSavePath).exists()) {
                    val model = buildPlayerModel(downloadInfos, position)
                    val previewView = view.findViewById<View>(R.id.iv_preview)
                    OfflineVideoPlayerActivity.startShareView(this, model, previewView)
                } else {
                    showRemoveMissingDialog(info, position)
                }
            }
        }
    }

    private fun buildPlayerModel(items: List<DownloadInfo>, position: Int): PlayerModel {
        val list = ArrayList<PlayerModel.MediaModel>()
        for (item in items) {
            list.add(toMediaModel(item))
        }
        // Both IDs must be numeric strings, or toInt throws NumberFormatException.
        return PlayerModel(liveRoomId!!.toInt(), this.channelId!!.toInt(), position, list)
    }

    private fun showRemoveMissingDialog(info: DownloadInfo, position: Int) {
        CustomDialog.Builder(this)
                .setTitle("删除记录")
                .setContent("当前课程缓存丢失，将删除当前记录！")
                .setPositiveText("确定")
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener { _, _ ->
                    if (itemAdapter.data.size > position) {
                        itemAdapter.remove(position)
                    }
                    DownloadManager.getInstance().deleteInfosByLectureId(info.lectureId)
                    showTipMessage(TipPopupWindow.Tip.INFO, "删除成功")
                }.show()
    }

    private fun toMediaModel(info: DownloadInfo): PlayerModel.MediaModel {
        return PlayerModel.MediaModel(
                info.label,
                info.url,
                File(info.fileSavePath).toURI().toString(),
                if (info.isAudio) "audio" else "video",
                info.lectureId.toInt()
        )
    }

    private fun updateDeleteMenuVisibility() {
        deleteMenuItem?.let {
            // The menu item shows only while the list has rows, so an empty list offers no edit
            // mode.
            it.isVisible = itemAdapter.data.size > 0
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_del, menu)
        // The item is kept so the edit-mode code can change its title and visibility later.
        deleteMenuItem = menu?.findItem(R.id.menuDel)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuDel) {
            toggleDeleteMode()
        }

        return super.onOptionsItemSelected(item)
    }

    private fun toggleDeleteMode() {
        // toggleEditMode returns the new state; true means edit mode was just entered and the
        // bottom bar slides in.
        val showBottom = itemAdapter.toggleEditMode()
        if (showBottom) {
            findViewById<RelativeLayout>(R.id.frame_del).apply {
                visibility = View.VISIBLE
                animation = AnimationUtils.loadAnimation(this@ChannelDownloadedActivity, R.anim.push_bottom_in)
            }
            findViewById<TextView>(R.id.btn_del).apply {
                // The delete button starts enabled only if something is already selected, such as
                // the row picked by a long press.
                isEnabled = itemAdapter.getSelectedCount() > 0
            }

            deleteMenuItem?.setTitle(R.string.cancel)
            updateDeleteMenuVisibility()
        } else {
            findViewById<RelativeLayout>(R.id.frame_del).apply {
                visibility = View.GONE
                animation = AnimationUtils.loadAnimation(this@ChannelDownloadedActivity, R.anim.push_bottom_out)
            }
            deleteMenuItem?.setTitle(R.string.menu_title_del)
            // Unchecking select-all triggers its listener, which clears the selection only when
            // every row is selected.
            findViewById<CheckBox>(R.id.checkbox_del_all).isChecked = false
            updateDeleteMenuVisibility()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun loadCacheSize() {
        val observable = Flowable.just(1)
                .subscribeOn(Schedulers.io())
                .map(CacheSizeLoader)
                .observeOn(AndroidSchedulers.mainThread())

        val disposable = observable.subscribe(Consumer<HashMap<String, Long>> { map ->
            val availableExternalSize = map["availableExternalSize"]!!
            val totalCacheSize = map["totalCacheSize"]!!

            // Display disk cache information
            val scale = (availableExternalSize + totalCacheSize) / Int.MAX_VALUE + 1
            findViewById<ProgressBar>(R.id.progressBar_sd_card).max = ((availableExternalSize + totalCacheSize) / scale).toInt()
            findViewById<ProgressBar>(R.id.progressBar_sd_card).progress = (totalCacheSize / scale).toInt()
            findViewById<TextView>(R.id.tv_sdcard_info).text = "已缓存" + FileUtil.formatSize(totalCacheSize) +
                    "，剩余 " + FileUtil.formatSize(availableExternalSize) + "可用"
        }, CacheSizeErrorLogger)

        compositeDisposable.add(disposable)
    }

    override fun onBackPressed() {
        // In edit mode, back only leaves edit mode instead of closing the screen.
        if (itemAdapter.isEditMode()) {
            toggleDeleteMode()
        } else {
            super.onBackPressed()
        }
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }
}
