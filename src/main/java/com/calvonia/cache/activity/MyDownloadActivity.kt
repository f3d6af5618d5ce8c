/*
 * Shows the user's downloaded lectures in a RecyclerView and lets them play, open or delete them.
 * An IO-thread load merges channel rows built from download-database records with single-lecture
 * rows from DownloadManager's infos, sorts them newest first and hands them to the adapter. An
 * optional header row is refreshed from a download summary polled every 800 ms, and is removed or
 * re-added as that summary's size drops to or rises above zero. In edit mode, selected rows and
 * the header checkbox feed a debounced PublishSubject, which computes the selection message that
 * drives the delete button and the select-all box. Deletes, storage-bar refreshes and EventBus
 * events keyed by integer index all end up changing the adapter's data on the main thread.
 */
package com.calvonia.cache.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.liulishuo.filedownloader.util.FileDownloadUtils
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValuePair
import com.calvonia.cache.adapter.ChannelLectureItemAdapter
import com.calvonia.cache.base.DownloadCache
import com.calvonia.cache.base.RecyclerViewNoBugLinearLayoutManager
import com.calvonia.cache.base.DownloadManager
import com.calvonia.cache.model.ChannelLectureInfo
import com.calvonia.cache.model.DownloadInfo
import com.calvonia.cache.model.Downloading
import com.calvonia.channel.model.ChannelModel
import com.calvonia.network.GsonFactory
import com.calvonia.offlineplayer.OfflineVideoPlayerActivity
import com.calvonia.offlineplayer.PlayerModel
import com.util.display.DateUtil
import com.util.display.ScreenUtil
import com.util.file.FileUtil
import com.util.log.LogUtil
import com.util.storage.DirTypes
import com.util.storage.StorageUtil
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_my_download.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Function    已下载课程页面
 */
class MyDownloadActivity : BaseActivity() {
    /**
     * Opens the screen with a plain intent and no extras; everything shown is read from
     * DownloadManager.
     */
    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, MyDownloadActivity::class.java))
        }
    }

    /**
     * The header views below stay null until setupHeaderView runs; the checkBox!! uses elsewhere
     * depend on that call having run first.
     */
    private var tvSpeed: TextView? = null
    private var progressBar: ProgressBar? = null
    private var downloadSize: TextView? = null
    private var checkBox: CheckBox? = null
    private var headView: View? = null
    /**
     * Stays null until onCreateOptionsMenu, so updateMenuVisibility does nothing before the menu
     * exists.
     */
    private var menuItem: MenuItem? = null
    /**
     * Latest summary from the 800 ms poll, possibly null; its max is added to the selection size
     * when the header is checked.
     */
    private var downloading: Downloading? = null
    private lateinit var itemAdapter: ChannelLectureItemAdapter

    /**
     * Carries the adapter's current selection map to the summary pipeline; the header checkbox
     * also pushes into it.
     */
    private lateinit var publishSubject: PublishSubject<Map<Int, ChannelLectureInfo>>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_download)
        // The connect and database setup run only when canDownload() is true, and any exception
        // from them is caught and ignored, so the list below still loads.
        try {
            if (canDownload()) {
                DownloadManager.getInstance().connectDownloader()
                DownloadManager.getInstance().initDatabase(false)
            }
        } catch (e: Exception) {
        }
        // Paired with stopCacheThread in onDestroy.
        DownloadManager.getInstance().startCacheThread()
        setupToolbar()
        // setupAdapter must run before setupHeaderView, because the header's checkbox listener and
        // addHeaderView use the lateinit itemAdapter and publishSubject.
        setupAdapter()
        setupHeaderView()
        loadDownloadList()
        refreshStorageInfo()
    }

    private fun setupAdapter() {
        publishSubject = PublishSubject.create()
        itemAdapter = ChannelLectureItemAdapter(ArrayList())
        itemAdapter.setSelectionSubject(publishSubject)
        recyclerView.run {
            layoutManager = RecyclerViewNoBugLinearLayoutManager(this@MyDownloadActivity)
            itemAdapter.bindToRecyclerView(recyclerView)
            itemAdapter.openLoadAnimation()
            itemAdapter.setHeaderAndEmpty(false)
        }
        itemAdapter.setOnItemClickListener { _, view, position ->
            handleItemClick(position, view)
        }
        // The long press toggles edit mode before handling the click, so from normal mode the
        // pressed row gets selected instead of opened; from edit mode it leaves edit mode and then
        // opens the row. Returning true consumes the event.
        itemAdapter.setOnItemLongClickListener { adapter, view, position ->
            toggleEditMode()
            handleItemClick(position, view)
            true
        }
        //标记选中数量的Subscription
        publishSubject
                .debounce(20, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .map {
                    // Counts the selected rows, plus one for a checked header. Example: rows of 3
                    // MB and 5 MB plus a checked header whose summary max is 4 MB give a count of
                    // 3 and a size of 12 MB. The 20 ms debounce turns a burst such as selectAll
                    // into a single message.
                    var count = it.values.size
                    if (isHeaderChecked()) {
                        count += 1
                    }
                    var size = 0L
                    if (count > 0) {
                        for (p in it.keys) {
                            size += it.getValue(p).totalBytes
                        }
                        if (isHeaderChecked()) {
                            size += downloading?.max ?: 0L
                        }
                        return@map "已选择${count}条，共${FileUtil.formatSize(size)}"
                    } else "未选择"
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // The no-selection text acts as the selection state: any other message enables
                    // the delete button.
                    findViewById<TextView>(R.id.btn_del).isEnabled = it != "未选择"
                    findViewById<TextView>(R.id.tv_select_msg).text = it
                    // With no header, the select-all box mirrors isAllSelected(). With a header,
                    // it is checked only when every row and the header checkbox are both selected.
                    if (!hasDownloadingHeader()) findViewById<CheckBox>(R.id.checkbox_del_all).isChecked = itemAdapter.isAllSelected()
                    else {
                        findViewById<CheckBox>(R.id.checkbox_del_all).isChecked = if (itemAdapter.isAllSelected()) checkBox!!.isChecked else false
                    }
                }
        findViewById<TextView>(R.id.btn_del).setOnClickListener {
            showDeleteConfirm()
        }
        // Checking the box also checks the header, whose listener re-emits the selection.
        // Unchecking clears rows only when everything was selected. When the summary subscriber
        // unchecks this box after one row is deselected, isAllSelected() is already false, so the
        // other selections survive.
        findViewById<CheckBox>(R.id.checkbox_del_all).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                if (hasDownloadingHeader()) checkBox?.isChecked = true
                itemAdapter.selectAll()
            } else {
                if (itemAdapter.isAllSelected() && !hasDownloadingHeader()) itemAdapter.clearSelection()
                else if (itemAdapter.isAllSelected() && hasDownloadingHeader() && checkBox!!.isChecked) {
                    itemAdapter.clearSelection()
                    checkBox?.isChecked = false
                }
            }
            findViewById<TextView>(R.id.btn_del).isEnabled = findViewById<TextView>(R.id.tv_select_msg).text != "未选择"
        }
    }

    /**
     * The only header this screen adds is headView, so a count of 1 means the downloading header
     * is shown.
     */
    private fun hasDownloadingHeader(): Boolean {
        var isCheck = false
        // True exactly when the downloading header is attached.
        if (itemAdapter.headerLayoutCount == 1) {
            isCheck = true
        }
        return isCheck
    }

    //下载中的头部存在且被选中
    private fun isHeaderChecked(): Boolean {
        return hasDownloadingHeader() && checkBox!!.isChecked
    }

    private fun setupToolbar() {
        setToolBar(R.id.toolbar, ToolbarConfig().apply {
            titleRes = R.string.my_download
        })
    }

    @SuppressLint("SetTextI18n", "InflateParams")
    private fun setupHeaderView() {
        // The header is inflated once and reused; polling and showEmptyView add and remove this
        // same view.
        headView = LayoutInflater.from(this).inflate(R.layout.cache_my_download_header, recyclerView, false)
        checkBox = headView?.findViewById(R.id.checkbox_del)
        downloadSize = headView?.findViewById(R.id.tv_download_size)
        progressBar = headView?.findViewById(R.id.progressBar_download)
        tvSpeed = headView?.findViewById(R.id.task_status_tv)
        // Outside edit mode, and only when downloading is allowed, a tap opens the downloading
        // screen; otherwise the tap flips the header checkbox.
        headView?.setOnClickListener {
            if (!itemAdapter.isEditMode() && canDownload()) {
                DownloadingActivity.start(this)
            } else {
                checkBox!!.isChecked = !checkBox!!.isChecked
            }
        }
        // Re-emits the unchanged row selection so the summary pipeline recounts with the header's
        // new state.
        checkBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            publishSubject.onNext(itemAdapter.getSelectedItems())
        }
        // The guard keeps the header from being added twice; the poll below uses the same check.
        if (itemAdapter.headerLayoutCount == 0) {
            itemAdapter.addHeaderView(headView)
        }

        // Polls immediately and then every 800 ms. The summary is fetched on a computation thread
        // and applied on the main thread, and the subscription is registered in
        // compositeDisposable.
        val subscription = Flowable.interval(0, 800, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.computation())
                .map {
                    return@map DownloadManager.getInstance().getDownloadingSummary()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // This is stored even when null, and a null summary then adds 0 bytes to a
                    // checked header's selection size.
                    this.downloading = it
                    it?.run {
                        // A summary with size 0 removes the header and installs a fresh empty view
                        // on every tick until downloads appear.
                        if (size == 0) {
                            //headView removed
                            showEmptyView()
                        } else {
                            downloadSize?.text = "共${size}节课"
                            // The summary's long max and progress are narrowed with toInt for the
                            // ProgressBar.
                            progressBar?.max = max.toInt()
                            progressBar?.progress = progress.toInt()
                            tvSpeed?.text = "${speed}KB/S"
                            //headerView add back if absent
                            if (itemAdapter.headerLayoutCount == 0)
                                itemAdapter.addHeaderView(headView)
                        }
                    }
                }, {
                    LogUtil.wtf("cache", it.message)
                })
        compositeDisposable.add(subscription)
    }

    /**
     * Removing the header first means that, with no rows left, the adapter shows the new empty
     * view.
     */
    private fun showEmptyView() {
        itemAdapter.removeHeaderView(headView)
        itemAdapter.emptyView = LayoutInflater.from(this@MyDownloadActivity)
                .inflate(R.layout.empty_data_new_view, recyclerView, false)
    }

    private fun handleItemClick(position: Int, view: View) {
        // In edit mode every tap only toggles selection, whatever the row type.
        if (itemAdapter.isEditMode) {
            itemAdapter.toggleItemSelection(position)
        } else {
            itemAdapter.getItem(position)?.let { info ->
                if (info.isSingLecture) {
                    // For single lectures audioUrl holds the local save path (see toLectureInfo),
                    // so existence is checked on disk.
                    val videoFile = File(info.audioUrl)
                    if (videoFile.exists()) {
                        val playModel = toPlayerModel(info)
                        val sharedView = view.findViewById<View>(R.id.iv_preview)
                        // iv_preview is passed as the shared element for the player's transition.
                        OfflineVideoPlayerActivity.startShareView(this, playModel, sharedView)
                    } else {
                        // The delete-record dialog appears only for records more than 15 s old
                        // (1000 * 15 ms); a record created 5 s ago gets only the error tip.
                        if (DateUtil.nowMillis() - info.createTime > 1000 * 15) {
                            showDeleteTip(info, position)
                        }
                        showTipMessage(TipPopupWindow.Tip.ERROR, "缓存文件异常！")
                    }
                } else {
                    // Channel rows open their own downloaded-lecture list keyed by id, title and
                    // liveRoomId.
                    ChannelDownloadedActivity.start(this, info.id, info.title, info.liveRoomId)
                }
            }
        }
    }

    private fun toPlayerModel(info: ChannelLectureInfo): PlayerModel {
        // A one-item playlist that plays the local file URI; the lecture id must also parse as an
        // Int.
        val datas = arrayListOf(
                PlayerModel.MediaModel(info.title, info.url, File(info.audioUrl).toURI().toString(), if (info.isAudio) "audio" else "video", info.id.toInt())
        )
        // An empty channel id is treated as -1. Otherwise both ids must be decimal strings,
        // including the "-1" fallbacks. toInt throws on anything else.
        return PlayerModel(info.liveRoomId.toInt(), if (info.channelId.isEmpty()) -1 else info.channelId.toInt(), 0, datas)
    }

    private fun loadDownloadList() {
        // Emits one merged list from the IO thread without completing. Each DB record becomes a
        // channel row and each DownloadInfo becomes a single-lecture row.
        getCompositeSubscription().add(Flowable.create<ArrayList<ChannelLectureInfo>>({ emitter ->
            val list = ArrayList<ChannelLectureInfo>()
            val dbInfos = DownloadManager.getInstance().allDbRecords
            for (dbInfo in dbInfos) {
                // A fresh Gson instance is made per record; a record whose rawJson fails to parse
                // sends the error to the logging handler, and the list is not updated.
                val channel = GsonFactory.createGson().fromJson(dbInfo.a("rawJson"), ChannelModel::class.java)
                val info = ChannelLectureInfo()
                info.size = dbInfo.b("count").toString()
                info.title = channel.name
                info.isSingLecture = false
                info.id = dbInfo.a("channelId")
                info.createTime = dbInfo.c("createTime")
                // The record's url is used when the channel has no cover or an empty one.
                info.url = if (channel.cover_url == null || channel.cover_url.isEmpty()) dbInfo.a("url") else channel.cover_url
                info.channelId = dbInfo.a("channelId")
                // A zero sum is replaced by 10000, so totalBytes is never zero; toLectureInfo
                // applies the same rule.
                info.totalBytes = if (dbInfo.c("sum") == 0L) 10000L else dbInfo.c("sum")
                // A missing live room id becomes "-1", which toPlayerModel then parses as -1.
                info.liveRoomId = if (dbInfo.a("liveRoomId") == null) "-1" else dbInfo.a("liveRoomId")
                list.add(info)
            }
            val infos = DownloadManager.getInstance().allInfos
            for (item in infos) {
                addLecture(item, list)
            }
            emitter.onNext(list)
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .map<ArrayList<ChannelLectureInfo>> {
                    //降序排序
                    if (it.size > 1) it.sortByDescending { it.createTime }
                    // sortByDescending sorts in place and is stable, so createTimes 5, 9, 7 become
                    // 9, 7, 5 and ties keep their load order.
                    return@map it
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // setNewData replaces the whole list, so reloads also drop rows that are no
                    // longer stored.
                    itemAdapter.setNewData(it)
                    updateMenuVisibility()
                }, {
                    Log.e("cache", it.message)
                }))
    }

    private fun showDeleteTip(info: ChannelLectureInfo, position: Int) {
        // Informational only: no positive listener is set, so the record is not deleted here.
        CustomDialog.Builder(this)
                .setTitle("删除记录")
                .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                .setContent("当前课程缓存丢失，请稍后删除当前记录，重新下载！")
                .setPositiveText("确定")
                .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                .show()
    }

    private fun showDeleteConfirm() {
        // isHeaderChecked() must be read before toggleEditMode, which unchecks the header
        // checkbox. When the header is checked, all downloads are paused and then stopped and
        // cleared before the selected rows are deleted.
        val listener = CustomDialog.ButtonClickListener { _, _ ->
            if (isHeaderChecked()) {
                DownloadManager.getInstance().pauseAll()
                DownloadManager.getInstance().stopAndClearAll()
            }
            itemAdapter.deleteSelected()
            toggleEditMode()
            updateMenuVisibility()
            // Posts index 1795 with no value, then recomputes storage now that files are gone.
            EventBus.getDefault().post(TaggedValuePair(1795, null))
            refreshStorageInfo()
        }
        CustomDialog.Builder(this)
                .setTitle("删除提示")
                .setContent("确定要删除所选内容吗？")
                .setNegativeText("取消")
                .setPositiveText("确定删除")
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener(listener)
                .show()
    }

    private fun addLecture(info: DownloadInfo, list: ArrayList<ChannelLectureInfo>) {
        list.add(toLectureInfo(info))
    }

    /**
     * Builds a single-lecture row. audioUrl gets the local save path, a null channelId and a
     * liveRoomId of "0" both become "-1", and a zero totalBytes becomes 10000.
     */
    private fun toLectureInfo(info: DownloadInfo): ChannelLectureInfo {
        val cl = ChannelLectureInfo()
        cl.time = info.audio_length
        cl.title = info.label
        cl.isSingLecture = true
        cl.url = info.url
        cl.id = info.lectureId
        cl.progress = info.progress
        cl.channelId = if (info.channelId == null) "-1" else info.channelId
        cl.totalBytes = if (info.totalBytes == 0L) 10000L else info.totalBytes
        cl.isAudio = info.isAudio
        cl.audioUrl = info.fileSavePath
        cl.createTime = info.createTime
        cl.liveRoomId = if (info.liveRoomId == "0") "-1" else info.liveRoomId
        return cl
    }

    private fun updateMenuVisibility() {
        if (menuItem != null) {
            // The menu is shown while there are rows or a downloading header, so it appears when
            // only downloads are in progress.
            menuItem!!.isVisible = itemAdapter.data.size > 0 || hasDownloadingHeader()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: TaggedValuePair<*>?) {
        // Runs on the main thread. Indices 1792 and 1796 require a DownloadInfo value and 1797
        // requires an Int; any other type throws on the cast.
        if (event == null) return
        when (event.index) {
            1792 -> {
                // After a 200 ms delay the info is removed from downloadInfos. A lecture with an
                // empty or null channelId is inserted at the top; otherwise the whole list is
                // reloaded.
                Flowable.timer(200, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            event.value?.run {
                                val info = event.value as DownloadInfo
                                DownloadManager.getInstance().downloadInfos.remove(info)
                                //单课直接插入列表，频道课程重新加载
                                if (info.channelId == "" || info.channelId == null) itemAdapter.addData(0, toLectureInfo(info))
                                else loadDownloadList()
                                updateMenuVisibility()
                                refreshStorageInfo()
                            }
                        }, {
                            LogUtil.wtf("cache", it.message)
                        })
            }
            1794 -> {
                // Reloads the full list after a 50 ms delay.
                Flowable.timer(50, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({
                            loadDownloadList()
                        }, {
                            LogUtil.wtf("cache", it.message)
                        })
            }
            1796 -> {
                // Updates progress on the matching single-lecture rows in place.
                val data = event.value as DownloadInfo
                itemAdapter.data.forEach {
                    if (it.id == data.lectureId && it.isSingLecture) {
                        it.progress = data.progress
                        TransitionManager.beginDelayedTransition(recyclerView)
                        val indexOf = itemAdapter.data.indexOf(it)
                        // Adapter positions count the header, so data index 2 with a header
                        // becomes position 3.
                        itemAdapter.notifyItemChanged(indexOf + itemAdapter.headerLayoutCount)
                    }
                }
            }
            1797 -> {
                val cid = event.value as Int
                // Iterates over a copy so that remove() on the live data does not disturb the
                // loop; indexOf is looked up in the live list.
                itemAdapter.data.toList().forEach {
                    if (it.id == cid.toString() && it.isSingLecture) itemAdapter.remove(itemAdapter.data.indexOf(it))
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_del, menu)
        // The list may have loaded before the menu existed, so visibility is computed again here.
        menuItem = menu?.findItem(R.id.menuDel)
        updateMenuVisibility()
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menuDel) {
            // The same item switches between its cancel and delete titles as edit mode flips.
            toggleEditMode()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun toggleEditMode() {
        // The adapter's toggle returns the new mode. Entering shows the slide-in delete bar and
        // the header checkbox, and shifts the controls by 60 dp. Leaving hides them, and
        // unchecking the select-all box clears a full selection through its listener.
        val editMode = itemAdapter.toggleEditMode()
        if (editMode) {
            findViewById<RelativeLayout>(R.id.frame_del).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.frame_del).setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in))
            menuItem?.setTitle(R.string.cancel)
            findViewById<TextView>(R.id.btn_del).isEnabled = findViewById<TextView>(R.id.tv_select_msg).text != "未选择"
            checkBox?.visibility = View.VISIBLE
            updateControlPosition(ScreenUtil.dp2px(60f))
        } else if (!editMode) {
            findViewById<RelativeLayout>(R.id.frame_del).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.frame_del).setAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out))
            menuItem?.setTitle(R.string.menu_title_del)
            findViewById<CheckBox>(R.id.checkbox_del_all).isChecked = false
            checkBox?.visibility = View.GONE
            checkBox?.isChecked = false
            updateControlPosition(0)
        }
    }

    override fun getWillScrollView(): View {
        // Hands the list to BaseActivity as its scrolling view.
        return recyclerView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the cache thread started in onCreate.
        DownloadManager.getInstance().stopCacheThread()
    }

    @SuppressLint("SetTextI18n")
    private fun refreshStorageInfo() {
        // On the IO thread, empty cache directories are cleared before stats are read, so the
        // figures reflect the pruning. The bar's max is available KB plus cached KB, and its
        // progress is cached KB. Example: 2,048,000 bytes available and 1,024,000 cached give a
        // max of 3000 and progress of 1000, a one-third fill.
        val disp = Flowable.just(1)
                .subscribeOn(Schedulers.io())
                .map {
                    clearEmptyCache()
                    return@map DownloadCache.getCacheStats()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    val availableSize = it["availableExternalSize"]
                    val totalSize = it["totalCacheSize"]
                    progressBar_sd_card.max = (availableSize!! / 1024).toInt() +
                            (totalSize!! / 1024).toInt()
                    progressBar_sd_card.progress = (totalSize / 1024).toInt()
                    tv_sdcard_info.text = "已缓存${FileUtil.formatSize(totalSize)}，剩余 ${FileUtil.formatSize(availableSize)}可用"
                }, {
                    LogUtil.wtf("cache", it.message)
                })
        compositeDisposable.add(disp)
    }

    //清除没用into缓存
    private fun clearEmptyCache() {
        try {
            // Prunes only when the list is empty and nothing is downloading. It then clears empty
            // directories under <root>/.download/<account id>, for example <root>/.download/42,
            // and in the DOWNLOAD_CACHE directory. Exceptions are only logged.
            if (itemAdapter.data.size == 0 && DownloadManager.getInstance().downloadCount == 0) {
                val rootDir = FileDownloadUtils.getDefaultSaveRootPath()
                var path = rootDir + File.separator + ".download"
                path = path + File.separator + AppCache.getAccount().id.toString()
                FileUtil.clearEmptyDirs(File(path))
                val download_cache = File(StorageUtil.getDirPath(DirTypes.DOWNLOAD_CACHE))
                FileUtil.clearEmptyDirs(download_cache)
            }
        } catch (e: Exception) {
            Log.e("e", e.message)
        }
    }

    override fun onBackPressed() {
        // Back first leaves edit mode; only outside edit mode does it close the screen.
        if (itemAdapter.isEditMode) toggleEditMode()
        else super.onBackPressed()
    }
}
