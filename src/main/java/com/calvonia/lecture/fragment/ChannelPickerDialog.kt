/*
 * Shows a bottom sheet listing a live room's top-level channels, loads them from the API one page
 * at a time, and reports the chosen channel to a ChannelPickerListener. Building the dialog during
 * construction sets up the adapter, its load-more callback and the empty view, and requests page 1
 * at once. Each response is filtered by RootChannelFilter on an IO thread, then merged into both
 * the local channels list and the adapter on the main thread. pageNumber, canLoadMore and
 * isLoadingMore are shared by these callbacks, refresh and the empty-view retry.
 */
package com.calvonia.lecture.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.channel.activity.CreateChannelActivity
import com.calvonia.channel.model.ChannelBasicListModel
import com.calvonia.lecture.adapter.CreateLectureChannelListAdapter
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.util.ViewClickObservable
import com.widget.LoadMoreView2
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable
import io.reactivex.Observable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class ChannelPickerDialog(
        private val fragment: Fragment,
        private val liveroomId: Int
) :
        View.OnClickListener,
        BaseQuickAdapter.OnItemClickListener {
    private lateinit var cancelView: TextView
    private lateinit var goCreateChannelView: TextView
    private lateinit var recyclerView: RecyclerView
    private var adapter: CreateLectureChannelListAdapter? = null
    private lateinit var emptyDataView: View;
    private lateinit var loadingTextView: TextView
    private lateinit var loadingProgressBar: ProgressBar
    /**
     * Current page, starting at 1: load-more increments it before its request, a failed request
     * decrements it, and refresh or an empty-view click resets it to 1.
     */
    private val pageNumber = AtomicInteger(1)
    /**
     * Turned off once a response shows no page beyond pageNumber; while it is off, loadPage sends
     * nothing until refresh or a failure turns it back on.
     */
    private val canLoadMore = AtomicBoolean(true);
    private val isLoadingMore = AtomicBoolean(false)
    /**
     * Holds every in-flight channel request, so that refresh can cancel them all.
     */
    private val disposables = CompositeDisposable()
    /**
     * Filled alongside the adapter by mergeChannels; selectChannel reads the picked row from it by
     * adapter position.
     */
    private var channels: ArrayList<ChannelBasicListModel.ChannelsBean>? = null
    private var selectedIndex = -1
    private var listener: ChannelPickerListener? = null

    /**
     * Channel to select automatically once it shows up in loaded data, or -1 for none.
     */
    private var pendingChannelId: Int = -1

    fun setListener(listener: ChannelPickerListener?) {
        this.listener = listener
    }

    /**
     * Must stay below the fields above, because createDialog runs loadPage during construction,
     * and loadPage reads pageNumber, canLoadMore and disposables; declared after this line, they
     * would still be null. fragment.context!! throws if the fragment is not attached.
     */
    private val dialog: BottomSheetDialog = createDialog(fragment.context!!)

    init {
        // Ties the requests and the window to the host fragment's lifetime, without watching child
        // fragments; with no fragment manager, nothing is registered.
        fragment.fragmentManager?.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f !== fragment) return
                fm.unregisterFragmentLifecycleCallbacks(this)
                // dispose, unlike clear, also cancels any request added afterwards.
                disposables.dispose()
                dialog.dismiss()
            }
        }, false)
    }

    private fun createDialog(context: Context): BottomSheetDialog {
        val dialog = BottomSheetDialog(context, R.style.transparent_bottom_dialog_fragment_style)
        val view = LayoutInflater.from(context)
                .inflate(
                        R.layout.fragment_create_record_channel_list,
                        null
                )

        setupRecyclerView(view)

        cancelView = view.findViewById(R.id.cancel)
        cancelView.setOnClickListener(this)

        goCreateChannelView = view.findViewById(R.id.tv_go_create_channel)
        goCreateChannelView.setOnClickListener(this)


        dialog.setContentView(view)

        return dialog
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view)
        adapter = CreateLectureChannelListAdapter(channels)
        adapter!!.onItemClickListener = this;
        adapter!!.setLoadMoreView(LoadMoreView2())
        // onFailure decrements the page again, so a retried load-more asks for the same page.
        adapter!!.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                isLoadingMore.set(true)
                loadPage(pageNumber.incrementAndGet())
            }
        }, recyclerView)
        setupEmptyView(this.adapter!!)
        recyclerView.adapter = this.adapter
        loadPage(pageNumber.get())
    }

    @SuppressLint("CheckResult")
    private fun setupEmptyView(adapter: CreateLectureChannelListAdapter) {
        emptyDataView = View.inflate(
                fragment.context,
                R.layout.weike_create_record_lecture_channel_list_fragment_empty_data_view,
                null
        )
        loadingTextView = emptyDataView.findViewById(R.id.message)
        loadingProgressBar = emptyDataView.findViewById(R.id.loading_progress)
        // Clicks on the empty view or its message reload the first page, at most once per second
        Observable.create(object : ViewClickObservable(emptyDataView, loadingTextView) {

        })
                .throttleFirst(1, TimeUnit.SECONDS)
                .doOnNext(object : Consumer<View> {
                    override fun accept(t: View) {
                        pageNumber.set(1)
                        loadPage(pageNumber.get())
                    }
                })
                .subscribe()
        adapter.setEmptyView(emptyDataView)
    }


    /**
     * Reloads from page 1 and remembers channelId, so that the first loaded row with that id is
     * picked without closing the dialog. Clearing disposables first stops an older response from
     * being merged into the new list, and canLoadMore is reopened in case the last page had been
     * reached.
     */
    fun refresh(channelId: Int) {
        this.pendingChannelId = channelId;
        disposables.clear()
        canLoadMore.compareAndSet(false, true)
        channels?.clear()
        adapter?.setNewData(null)
        pageNumber.set(1)
        loadPage(pageNumber.get())
    }

    fun setSelectedChannelId(channelId: Int) {
        adapter?.setSelectedChannelId(channelId)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.cancel -> {
                this.dismiss()
            }
            R.id.tv_go_create_channel -> {
                CreateChannelActivity.startForResult(
                        fragment,
                        liveroomId,
                        false
                )
            }
        }
    }

    fun show() {
        this.dialog.show()
    }

    /**
     * Sends nothing once the last page has been reached.
     */
    private fun loadPage(page: Int) {
        if (canLoadMore.get()) {
            val query = HashMap<String, Any>()
            query["has_relay"] = 1
            query["is_all"] = 1
            query["level"] = "list_basic"
            query["page"] = page
            query["filtered"] = 1
            ApiService.getInstance().getChannelBasicList(liveroomId, query)
                    .observeOn(Schedulers.io())
                    .map(RootChannelFilter)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : ToastDialogObserver<ChannelBasicListModel>(fragment.activity, false) {
                        override fun onSubscribe(d: Disposable) {
                            disposables.add(d)
                            super.onSubscribe(d)
                        }

                        override fun onResult(channelBasicListModel: ChannelBasicListModel) {
                            // Compares with pageNumber, not page: with num_pages 3, page 2 keeps
                            // loading open, while page 3 closes it.
                            if (channelBasicListModel.num_pages > pageNumber.get()) {
                                canLoadMore.set(true)
                            } else {
                                canLoadMore.set(false)
                            }
                            onChannelsLoaded(ArrayList(channelBasicListModel.channels))
                            // A load-more response marks the footer as complete or ended, while a
                            // first-page response sets the ended state only when it is the last
                            // page.
                            if (isLoadingMore.get()) {
                                if (canLoadMore.get()) {
                                    adapter!!.loadMoreComplete();
                                } else {
                                    adapter!!.loadMoreEnd();
                                }
                            } else {
                                if (!canLoadMore.get()) {
                                    adapter!!.loadMoreEnd()
                                }
                            }
                            showEmptyState()
                        }

                        override fun onFailure(e: ApiException?) {
                            val msg = e?.msg ?: ""
                            showErrorState(msg)
                            if (isLoadingMore.get()) {
                                adapter!!.loadMoreFail()
                            }
                            // Steps back so the page is fetched again: a failed page 2 leaves
                            // pageNumber at 1, and the next load-more asks for 2 once more.
                            pageNumber.decrementAndGet()
                            canLoadMore.set(true)
                        }
                    })
        }
    }

    /**
     * Updates the listener's empty state only for page 1, so an empty later page changes nothing.
     */
    private fun onChannelsLoaded(
            list: ArrayList<ChannelBasicListModel.ChannelsBean>?
    ) {
        if (list == null || list.isEmpty()) {
            if (pageNumber.get() == 1) {
                listener?.onEmptyChanged(true)
            }
            return
        }

        mergeChannels(list)

        if (pageNumber.get() == 1) {
            adapter?.let {
                listener?.onEmptyChanged(it.data.isEmpty())
            }
        }
    }

    /**
     * Outside load-more, the local list starts afresh, but the adapter is only ever added to,
     * which is why refresh empties it with setNewData(null) first.
     */
    private fun mergeChannels(list: ArrayList<ChannelBasicListModel.ChannelsBean>?) {
        if (!isLoadingMore.get()) {
            if (channels == null) {
                channels = ArrayList()
            } else {
                channels!!.clear()
            }
        }
        if (list != null && !list.isEmpty()) {
            channels!!.addAll(list)
            adapter!!.addData(list)
            // selectChannel sees the pending id, keeps the dialog open, and clears it.
            if (pendingChannelId != -1) {
                for (bean in adapter!!.data) {
                    if (bean.id == pendingChannelId) {
                        val index = adapter!!.data.indexOf(bean)
                        selectChannel(index)
                    }
                }
            }
        }
    }

    private fun showEmptyState() {
        loadingTextView.text = "没有可供创建课程的专栏，请新建专栏"
        loadingProgressBar.visibility = View.INVISIBLE
        emptyDataView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismiss()
            }
        })
    }

    private fun showErrorState(message: String?) {
        // With no rows loaded, a retry hint appears; otherwise the empty-state text is used.
        if (channels?.isNotEmpty() != true) {
            loadingTextView.text = "$message\n 请点击重试"
            loadingProgressBar.visibility = View.INVISIBLE
        } else {
            showEmptyState()
        }
    }


    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, v: View, position: Int) {
        selectChannel(position)
    }

    /**
     * Closes the dialog for a user tap, or just consumes the pending id for an automatic pick,
     * then highlights the row. listener must be set before any row is selected.
     */
    fun selectChannel(position: Int) {
        listener!!.onChannelSelected(this.channels!![position], position)
        if (pendingChannelId == -1) {
            dialog.dismiss()
        } else {
            pendingChannelId = -1
        }
        adapter?.setSelectedPosition(position)

    }

    /**
     * Hides rather than dismisses, so show brings back the same dialog with its loaded rows.
     */
    fun dismiss() {
        this.dialog.hide();
    }

    /**
     * Returns the adapter's own list rather than a copy, or null if there is no adapter.
     */
    fun getChannels(): MutableList<ChannelBasicListModel.ChannelsBean>? {
        return adapter?.data
    }


    interface ChannelPickerListener {
        fun onChannelSelected(channel: ChannelBasicListModel.ChannelsBean, position: Int)
        fun onEmptyChanged(empty: Boolean)
    }

}
