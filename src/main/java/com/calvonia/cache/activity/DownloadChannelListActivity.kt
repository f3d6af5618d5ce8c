/*
 * Shows one channel's lectures page by page so the user can select them and queue them for
 * download. onCreate connects the downloader when allowed, reads the channel and live room ids
 * from the launch intent and loads page 1. Pull-to-refresh reloads page 1, and the adapter's
 * load-more loads the next page. Each fetched page gets its download state from DownloadManager
 * and its channel details on an io thread, and is then set or appended on the main thread. Tapping
 * toggles selection only for lectures not yet queued. The bottom button queues the selection, and
 * a matching bus event refreshes every row's download flags.
 */
package com.calvonia.cache.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValuePair
import com.calvonia.cache.adapter.LectureAdapter
import com.calvonia.cache.base.DownloadManager
import com.calvonia.cache.model.OfflineList
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.liulishuo.filedownloader.model.FileDownloadStatus
import com.util.log.LogUtil
import com.util.toast.ToastUtil
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.TimeUnit

class DownloadChannelListActivity : BaseActivity() {

    private var channelId: String? = null
    private var liveRoomId: String? = null
    /**
     * Last page requested. A top load resets it to 1, each load-more increments it before the
     * request, and a failed load-more rolls it back.
     */
    private var page = 1

    /**
     * Latest fetched response. bindLectures reads its lectures, cover, total, title and page count
     * from here.
     */
    private var mChannelInfoModel: OfflineList? = null
    private lateinit var itemAdapter: LectureAdapter

    override fun needShowMediaControl(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_channel_list)

        // When canDownload() is false, the downloader is not connected here and the bottom
        // download button below does nothing.
        if (canDownload())
            DownloadManager.getInstance().connectDownloader()

        // Views must exist before initData, because loading uses itemAdapter, which is lateinit
        // and created in initAdapter.
        initViews()
        initData()
    }

    private fun initViews() {
        initToolbar()
        initRefreshLayout()
        initAdapter()
        initBottomBar()
    }

    private fun initRefreshLayout() {
        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(
                R.color.srl_color1,
                R.color.srl_color2,
                R.color.srl_color3
            )
        }

        // A pull refresh restarts from page 1; the load observer clears the spinner on completion
        // or failure.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener {
            loadLectures(true)
        }
    }

    private fun initBottomBar() {
        findViewById<TextView>(R.id.btn_del).text = "下载"
        findViewById<TextView>(R.id.btn_del).setOnClickListener {
            if (canDownload()) {
                itemAdapter.downloadSelected()
                // After queuing, each row's flags are recomputed from DownloadManager, so newly
                // queued lectures show as downloading and can no longer be toggled.
                markDownloadState(itemAdapter.getData())
                itemAdapter.notifyDataSetChanged()
                ToastUtil.showSuccess(this, "添加下载成功！")
            }
        }

        // Unchecking clears the selection only while isAllSelected() still holds; otherwise the
        // current selection is kept.
        findViewById<CheckBox>(R.id.checkbox_del_all)
            .setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    itemAdapter.selectAllDownloadable()
                } else if (itemAdapter.isAllSelected()) {
                    itemAdapter.clearSelection()
                }
            }
    }

    private fun initData() {
        channelId = intent.getStringExtra("channelId")
        liveRoomId = intent.getStringExtra("liveRoomId")
        loadLectures(true)
    }

    private fun loadLectures(isTop: Boolean) {
        // Both ids come from the launch intent. Without either, the screen cannot load, so it
        // shows an error and closes.
        if (null == liveRoomId || null == channelId) {
            ToastUtil.showError(this, "课程信息错误，请稍后在试！")
            finish()
            return
        }

        // Example: the first load and each refresh request page 1; each load-more after that
        // requests 2, 3 and so on.
        if (isTop) {
            page = 1
        } else if (!isTop) {
            page++
        }

        val map = HashMap<String, String>()
        map["page"] = Integer.toString(page)
        ApiService.getInstance().getOfflineList(
            Integer.parseInt(liveRoomId!!),
            Integer.parseInt(channelId!!),
            map
        )
            .subscribe(object : ToastDialogObserver<OfflineList>(this, true) {

                // The response is stored first because bindLectures reads it from the field rather
                // than taking it as a parameter.
                override fun onResult(channelInfoModel: OfflineList) {
                    mChannelInfoModel = channelInfoModel
                    bindLectures(isTop, page)
                }

                override fun onComplete() {
                    super.onComplete()
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                            false
                }

                // A failed load-more undoes the increment, so the next attempt asks for the same
                // page again.
                override fun onFailure(ex: ApiException) {
                    if (!isTop) {
                        page--
                        itemAdapter.loadMoreFail()
                    }
                    findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                            false
                }
            })
    }

    private fun bindLectures(isTop: Boolean, page: Int) {
        // Does nothing if no response has been stored yet.
        mChannelInfoModel?.run {
            Observable.just(this.lectures)
                .subscribeOn(Schedulers.io())
                .map { lectures ->
                    for (lecture in lectures) {
                        // On the io thread, a lecture is marked as queued if getFirstInfoOfLecture
                        // returns a record, and as downloaded only when that record's state equals
                        // completed.
                        val downloadInfo = DownloadManager
                            .getInstance()
                            .getFirstInfoOfLecture(lecture.id)
                        if (downloadInfo != null) {
                            lecture.isDownload = true
                            lecture.isDownloaded = downloadInfo.state == FileDownloadStatus.completed.toInt()
                        } else {
                            lecture.isDownload = false
                        }
                        // 给每个课程设置课程列表id和livid
                        lecture.channelId = channelId
                        lecture.liveRoomId = liveRoomId
                        // cover, total and title resolve against the enclosing OfflineList through
                        // run, so every lecture on the page carries the channel's values.
                        lecture.cover = cover
                        lecture.total = total
                        lecture.channelName = title
                    }
                    lectures
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ lectures ->
                    if (isTop) {
                        // A top load replaces the list and installs the empty-state view; any
                        // later page is appended instead.
                        itemAdapter.setNewData(lectures)
                        itemAdapter.loadMoreComplete()
                        itemAdapter.setEmptyView(
                            LayoutInflater.from(this@DownloadChannelListActivity)
                                .inflate(R.layout.empty_data_new_view, null)
                        )
                    } else {
                        itemAdapter.addData(lectures)
                        itemAdapter.loadMoreComplete()
                    }

                    // Paging ends on the last page, whatever its size. With num_pages 3, page 3
                    // ends paging.
                    if (page >= this.num_pages) {
                        itemAdapter.loadMoreEnd()
                    }
                }, {
                    // Errors are only logged; the list stays as it was.
                    LogUtil.wtf("cache", it.message)
                })
        }
    }

    /**
     * Unlike the binding pass, this also resets isDownloaded to false when no record exists. It
     * mutates the items in place and returns the same list.
     */
    private fun markDownloadState(lectures: List<OfflineList.LecturesBean>): List<OfflineList.LecturesBean> {
        for (lecture in lectures) {
            val downloadInfo = DownloadManager.getInstance()
                .getFirstInfoOfLecture(lecture.id)

            if (downloadInfo != null) {
                lecture.isDownload = true
                lecture.isDownloaded = downloadInfo.state == FileDownloadStatus.completed.toInt()
            } else {
                lecture.isDownload = false
                lecture.isDownloaded = false
            }
        }
        return lectures
    }

    /**
     * With no queued record, a tap toggles selection. A completed download shows a finished
     * warning, and a queued but unfinished one shows an in-progress warning.
     */
    private fun onLectureClicked(position: Int) {
        val lectureListItem = itemAdapter.getItem(position)
        if (lectureListItem != null) {
            if (!lectureListItem.isDownload) {
                itemAdapter.toggleItemSelection(position)
            } else if (lectureListItem.isDownloaded) {
                showTipMessage(
                    TipPopupWindow.Tip.WARNING,
                    getString(R.string.lecture_download_finish)
                )
            } else {
                showTipMessage(
                    TipPopupWindow.Tip.WARNING,
                    getString(R.string.lecture_is_downloading)
                )
            }
        }
    }

    private fun initToolbar() {
        val config = ToolbarConfig()
        config.title = getString(R.string.download_more)
        setToolBar(R.id.toolbar, config)
    }

    private fun initAdapter() {
        itemAdapter = LectureAdapter(arrayListOf())
        itemAdapter.setSelectionViews(
            findViewById(R.id.checkbox_del_all),
            findViewById(R.id.btn_del),
            findViewById(R.id.tv_select_msg)
        )

        itemAdapter.bindToRecyclerView(findViewById(R.id.recyclerView))
        itemAdapter.openLoadAnimation()
        itemAdapter.setHeaderAndEmpty(false)
        itemAdapter.setOnItemClickListener { _, _, position ->
            onLectureClicked(position)
        }

        // Reaching the end of the RecyclerView triggers loadLectures(false), which requests the
        // next page.
        itemAdapter.setOnLoadMoreListener({
            loadLectures(false)
        }, findViewById(R.id.recyclerView))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_downloaded, menu)
        return super.onCreateOptionsMenu(menu)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadEvent(event: TaggedValuePair<*>) {
        // Only events whose index is 1795 are handled; all others are ignored.
        when (event.index) {
            1795 -> {
                //延时50毫秒执行更新所有数据
                Observable.timer(50, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // After the delay, every loaded row's flags are recomputed on the main
                        // thread and the whole list is redrawn.
                        markDownloadState(itemAdapter.getData())
                        itemAdapter.notifyDataSetChanged()
                    }, {
                        LogUtil.info("cache", it.message)
                    })
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The selection is still passed to the superclass, and its result is returned.
            R.id.menuDownloaded ->
                MyDownloadActivity.start(this)
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Both ids are put as strings and later parsed as integers by loadLectures, so callers
         * should pass numeric values.
         */
        @JvmStatic
        fun start(context: Context, channelId: String, liveRoomId: String) {
            val intent = Intent(context, DownloadChannelListActivity::class.java)
            intent.putExtra("channelId", channelId)
            intent.putExtra("liveRoomId", liveRoomId)
            context.startActivity(intent)
        }
    }
}
