/*
 * Shows a bottom-sheet dialog that lists a live room's channels, loading them page by page from
 * the API and passing each response through TopLevelChannelFilter before it reaches the adapter.
 * Constructing the dialog builds the views and starts the first page request at once.
 * requestChannels shares pageNumber, hasNextPage and isLoadingMore with the load-more, retry and
 * reload paths, and every request's subscription goes into disposables so reload can cancel
 * pending pages. Selections go out through listener, and when the host activity is destroyed the
 * requests are disposed and the dialog is dismissed.
 */
package com.calvonia.record.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.channel.activity.CreateChannelActivity
import com.calvonia.channel.model.ChannelBasicListModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.adapter.BatchCreateChannelListAdapter
import com.util.ViewClickObservable
import com.widget.LoadMoreView2

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class RecordChannelListDialog(private val context: Activity,
                              private val liveroomId: Int) : View.OnClickListener, BaseQuickAdapter.OnItemClickListener {

    private var channelList: ArrayList<ChannelBasicListModel.ChannelsBean>? = null

    private var cancelView: TextView? = null
    private var createChannelView: TextView? = null
    /**
     * Channel to select automatically once a loaded page contains it; -1 means none, and also
     * means a selection will hide the dialog.
     */
    private var selectedChannelId = -1

    private var recyclerView: RecyclerView? = null
    private var adapter: BatchCreateChannelListAdapter? = null
    private lateinit var emptyDataView: View
    private lateinit var loadingTextView: TextView
    private lateinit var loadingProgressBar: ProgressBar
    private var emptyViewClicks: Disposable? = null

    interface ChannelSelectListener {
        fun onChannelClick(channelsBean: ChannelBasicListModel.ChannelsBean, index: Int)

        fun onChannelHasUpdate(isEmpty: Boolean)
    }

    var listener: ChannelSelectListener? = null

    /**
     * Page most recently requested, starting at 1; load-more increments it before requesting and a
     * failure steps it back.
     */
    private val pageNumber = AtomicInteger(1)
    /**
     * Starts true so the first request runs; requestChannels does nothing while this is false.
     */
    private val hasNextPage = AtomicBoolean(true)
    private val isLoadingMore = AtomicBoolean(false)

    private val disposables = CompositeDisposable()

    /**
     * Must stay below pageNumber, hasNextPage and disposables, because createDialog already calls
     * requestChannels while the object is being initialized.
     */
    private val dialog = createDialog(context)

    init {
        // Ties cleanup to the host activity, since the dialog itself is only ever hidden.
        context.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityDestroyed(activity: Activity) {
                // The callback sees every activity in the application, so only the one that
                // created this dialog triggers cleanup.
                if (activity !== context) return
                activity.application.unregisterActivityLifecycleCallbacks(this)
                disposables.dispose()
                emptyViewClicks?.dispose()
                dialog.dismiss()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
        })
    }

    private fun createDialog(context: Context): BottomSheetDialog {
        val dialog = BottomSheetDialog(context, R.style.transparent_bottom_dialog_fragment_style)

        val rootView = LayoutInflater.from(context).inflate(R.layout.fragment_create_record_channel_list_2, null)

        initRecyclerView(rootView)

        cancelView = rootView.findViewById(R.id.cancel)
        cancelView!!.setOnClickListener(this)

        createChannelView = rootView.findViewById(R.id.tv_go_create_channel)
        createChannelView!!.setOnClickListener(this)

        dialog.setContentView(rootView)

        return dialog
    }

    private fun initRecyclerView(rootView: View) {
        recyclerView = rootView.findViewById(com.shifang.edu.R.id.recycler_view)

        adapter = BatchCreateChannelListAdapter(channelList)
        adapter!!.onItemClickListener = this
        adapter!!.setLoadMoreView(LoadMoreView2())

        adapter!!.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                // Tells appendChannels to add to the current list rather than replace it, and
                // tells onResult to settle the load-more footer.
                isLoadingMore.set(true)

                requestChannels(pageNumber.incrementAndGet())
            }

        }, recyclerView)

        initEmptyView(adapter!!)

        recyclerView!!.adapter = adapter

        requestChannels(pageNumber.get())
    }

    @SuppressLint("CheckResult")
    private fun initEmptyView(adapter: BatchCreateChannelListAdapter) {
        emptyDataView = View.inflate(context, R.layout.weike_create_record_lecture_channel_list_fragment_empty_data_view, null)
        loadingTextView = emptyDataView.findViewById(R.id.message)
        loadingProgressBar = emptyDataView.findViewById(R.id.loading_progress)

        // Throttling means repeated taps within one second start only one retry, which restarts
        // from page 1.
        emptyViewClicks = Observable.create(ViewClickObservable(emptyDataView, loadingTextView))
                .throttleFirst(1, TimeUnit.SECONDS)
                .doOnNext(object : Consumer<View> {
                    override fun accept(t: View?) {
                        pageNumber.set(1)
                        requestChannels(pageNumber.get())
                    }
                })
                .subscribe()

        adapter.setEmptyView(emptyDataView)
    }

    /**
     * @param selectChannelId (-1 表示不论在dialog中是否手动选择 dialog都消失)
     */
    fun reload(selectChannelId: Int) {
        selectedChannelId = selectChannelId

        // Cancels in-flight page requests so a stale response cannot land in the cleared list.
        disposables.clear()

        // Re-enables paging if an earlier response had reached the last page.
        hasNextPage.compareAndSet(false, true)

        channelList?.clear()
        adapter?.setNewData(null)

        pageNumber.set(1)

        requestChannels(pageNumber.get())
    }

    fun refreshItem(channelId: Int) {
        adapter?.setCheckedChannelId(channelId)
    }

    private fun requestChannels(page: Int) {
        if (!hasNextPage.get()) {
            return
        }

        val params = HashMap<String, Any>()
        params["has_relay"] = 1
        params["is_all"] = 1
        params["level"] = "list_basic"
        params["page"] = page
        params["filtered"] = 1

        // The filter runs on the io thread, and results are delivered on the main thread where the
        // adapter is touched.
        ApiService.getInstance().getChannelBasicList(liveroomId, params)
                .observeOn(Schedulers.io())
                .map(TopLevelChannelFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ToastDialogObserver<ChannelBasicListModel>(context, false) {
                    override fun onSubscribe(d: Disposable) {
                        // Registering here lets reload and activity destruction cancel this
                        // request.
                        disposables.add(d)

                        super.onSubscribe(d)
                    }

                    override fun onResult(response: ChannelBasicListModel) {
                        // For example, with num_pages 3, page 2 leaves more to load, and page 3
                        // marks the end.
                        if (response.num_pages > pageNumber.get()) {
                            hasNextPage.set(true)
                        } else {
                            hasNextPage.set(false)
                        }

                        onChannelsLoaded(ArrayList(response.channels))

                        // After a load-more, the footer either waits for the next page or shows
                        // the end; after a first-page load, it only needs closing when there is no
                        // next page.
                        if (isLoadingMore.get()) {
                            if (hasNextPage.get()) {
                                adapter!!.loadMoreComplete()
                            } else {
                                adapter!!.loadMoreEnd()
                            }
                        } else {
                            if (!hasNextPage.get()) {
                                adapter!!.loadMoreEnd()
                            }
                        }

                        showEmptyView()
                    }

                    override fun onFailure(exception: ApiException?) {
                        showErrorMessage(exception?.msg ?: "")

                        if (isLoadingMore.get()) {
                            adapter!!.loadMoreFail()
                        }

                        // Steps the page back so the next load-more request asks for the failed
                        // page again.
                        pageNumber.decrementAndGet()
                        hasNextPage.set(true)
                    }
                })
    }

    private fun onChannelsLoaded(channels: ArrayList<ChannelBasicListModel.ChannelsBean>?) {
        // An empty first page reports an empty list to the listener; empty later pages change
        // nothing.
        if (channels == null || channels.isNullOrEmpty()) {
            if (pageNumber.get() == 1) {
                listener?.onChannelHasUpdate(true)
            }
            return
        }

        appendChannels(channels)

        if (pageNumber.get() == 1 && adapter != null) {
            // Reports emptiness from the adapter's data after appending, which only matters for
            // the first page.
            listener?.onChannelHasUpdate(adapter!!.data.isEmpty())
        }
    }

    private fun appendChannels(channels: ArrayList<ChannelBasicListModel.ChannelsBean>?) {
        // A fresh (non-load-more) load replaces the backing list, while load-more appends to it.
        if (!isLoadingMore.get()) {
            if (channelList == null) {
                channelList = ArrayList()
            } else {
                channelList!!.clear()
            }
        }

        if (channels != null && channels.isNotEmpty()) {
            channelList!!.addAll(channels)

            adapter!!.addData(channels)

            // Auto-selects the item whose id matches selectedChannelId; selectItem then resets
            // that id to -1.
            if (selectedChannelId != -1) {
                adapter!!.data.forEach { channelsBean ->
                    if (channelsBean.id == selectedChannelId) {
                        /**
                         * 选中
                         */
                        selectItem(adapter!!.data.indexOf(channelsBean))
                    }
                }
            }
        }
    }

    private fun showEmptyView() {
        loadingTextView.text = "没有可供创建课程的专栏，请新建专栏"
        loadingProgressBar.visibility = View.INVISIBLE

        // Tapping the empty area closes the dialog.
        emptyDataView.setOnClickListener {
            dismiss()
        }
    }

    private fun showErrorMessage(message: String) {
        // With nothing listed yet, the error text is replaced by the empty-state message;
        // otherwise the message offers a retry.
        if (channelList == null || channelList!!.isEmpty()) {
            showEmptyView()

            return
        }

        loadingTextView.text = "$message\n 请点击重试"
        loadingProgressBar.visibility = View.INVISIBLE
    }

    override fun onItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        selectItem(position)
    }

    fun selectItem(position: Int) {
        // Reads from channelList, which must hold the same items in the same order as the adapter
        // for the position to match.
        listener!!.onChannelClick(channelList!![position], position)

        // A user tap (no pending id) closes the dialog, while an automatic selection after load
        // keeps it open.
        if (selectedChannelId == -1) {
            dismiss()
        } else {
            //处理完选中逻辑重置
            selectedChannelId = -1
        }

        adapter?.setSelectedPosition(position)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cancel -> {
                dismiss()
            }

            R.id.tv_go_create_channel -> {
                // The dialog is hidden before the create-channel screen is started for a result on
                // the host activity.
                dismiss()

                //新建专栏
                CreateChannelActivity.startForResult(context, liveroomId, false)
            }
        }
    }

    fun getChannels(): MutableList<ChannelBasicListModel.ChannelsBean>? {
        // Returns the adapter's own data list, or null before the adapter exists.
        return adapter?.data
    }

    fun show() {
        dialog.show()
    }

    fun dismiss() {
        // Uses hide rather than dismiss so show can display the same dialog again; the real
        // dismiss happens only when the host activity is destroyed.
        dialog.hide()
    }
}
