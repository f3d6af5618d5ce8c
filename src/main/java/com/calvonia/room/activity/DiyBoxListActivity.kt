/*
 * Shows the paged contents of one box in a live room and opens a detail screen for a tapped entry.
 * Launch extras supply the room, the box, the title and the viewer's manager and VIP flags. A
 * pull-to-refresh, the delayed first load and an OK result from a channel screen all restart at
 * page 1. The adapter's load-more callback fetches the next page with the same request. Each
 * successful response goes through onDataLoaded, which replaces or extends the shared items list
 * depending on loadingMore, then hands that list to the adapter along with a role model built from
 * the flags.
 */
package com.calvonia.room.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.room.adapter.LiveroomDetailAdapter
import com.calvonia.room.model.BoxListModel
import com.calvonia.room.model.BoxShowListModel
import com.calvonia.room.model.LiveroomDiyChannelModel
import com.calvonia.room.model.LiveroomDiyLectureModel
import com.calvonia.room.model.LiveroomRoleModel
import com.calvonia.room.model.LiveroomTypeModel
import com.util.string.GsonKit
import com.util.toast.ToastUtil
import com.widget.LoadMoreFooterView
import com.widget.toolbar.ToolbarConfig
import java.util.ArrayList
import java.util.HashMap

/**
 * Registers itself as the adapter's item click listener, so taps on rows arrive in onItemClick.
 */
class DiyBoxListActivity : BaseActivity(), BaseQuickAdapter.OnItemClickListener {
    private var liveroomId: Int = 0
    private var boxId: Int = 0
    private var boxName: String? = null
    /**
     * Holds the number of the next page to request: reloadFirstPage sets it to 1, and each
     * successful response bumps it, so after page 1 loads it reads 2.
     */
    private var page: Int = 0
    private var adapter: LiveroomDetailAdapter? = null
    /**
     * Stays null until the first successful response; updateBoxItems then creates it and keeps
     * reusing the same instance.
     */
    private var items: MutableList<LiveroomTypeModel>? = null
    private var boxListModel: BoxListModel? = null

    private var manager: Boolean = false
    private var liveroomVip: Boolean = false

    private var loadingMore: Boolean = false
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null
    private val pageSize = 10
    private val channelRequestCode = 4
    private val lectureRequestCode = 5

    override fun getWillScrollView(): View? {
        return recyclerView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diy_list)
        readIntentExtras()
        initViews()
        // The spinner and the first request start 200 ms after creation; startRefreshing itself
        // posts once more before showing the spinner.
        handler.postDelayed({
            startRefreshing()
            reloadFirstPage()
        }, 200)
    }

    private fun readIntentExtras() {
        liveroomId = intent.getIntExtra("liveroom_id", 0)
        // A missing or non-positive room id shows a warning with the bad value and finishes the
        // screen.
        if (liveroomId <= 0) {
            ToastUtil.showWarning(this, getString(R.string.liveroom_id_invalid, liveroomId))
            finish()
            return
        }
        boxId = intent.getIntExtra("boxId", 0)
        boxName = intent.getStringExtra("boxName")
        manager = intent.getBooleanExtra("isManager", false)
        liveroomVip = intent.getBooleanExtra("isLiveroomVip", false)
    }

    private fun initViews() {
        setupToolbar()
        setupRecyclerView()
    }

    private fun setupToolbar() {
        val config = ToolbarConfig()
        config.title = boxName
        config.showBack = true
        config.backIcon = R.drawable.ic_back_light
        setToolBar(R.id.toolbar, config)
    }

    private fun setupRecyclerView() {
        swipeRefreshLayout = findView(com.shifang.edu.R.id.swipe_refresh_layout)
        swipeRefreshLayout!!.setOnRefreshListener {
            clearRequest()
            reloadFirstPage()
        }
        swipeRefreshLayout!!.setColorSchemeResources(R.color.srl_color1_main_color,
                R.color.srl_color2_main_color, R.color.srl_color3_main_color)
        // The user must pull 350 pixels before a refresh fires.
        swipeRefreshLayout!!.setDistanceToTriggerSync(350)

        recyclerView = findView(com.shifang.edu.R.id.recycler_view)
        // items is still null here; rows arrive later through setNewData in refreshAdapter.
        adapter = LiveroomDetailAdapter(items)

        adapter!!.onItemClickListener = this
        adapter!!.setLoadMoreView(LoadMoreFooterView())
        adapter!!.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                // This stays true until reloadFirstPage resets it. While it is true,
                // updateBoxItems appends to items instead of clearing them.
                loadingMore = true
                loadBoxList()
            }
        }, recyclerView)
        recyclerView!!.adapter = adapter
    }

    /**
     * Clearing loadingMore makes the next successful response replace the list rather than append
     * to it.
     */
    private fun reloadFirstPage() {
        loadingMore = false
        page = 1
        loadBoxList()
    }

    private fun loadBoxList() {
        val map = HashMap<String, Any>()
        map["pageSize"] = pageSize
        map["page"] = page
        map["level"] = "list_detail"
        ApiService.getInstance().getBoxList(liveroomId, boxId, map)//
                .subscribe(object : ToastDialogObserver<BoxListModel>(this) {
                    override fun onResult(model: BoxListModel) {
                        // The empty view is attached only after page 1 answers, so it cannot show
                        // before the first response arrives.
                        if (this@DiyBoxListActivity.page == 1) {
                            adapter!!.setEmptyView(R.layout.empty_box_list_view, recyclerView)
                        }
                        // The increment happens before onDataLoaded, so page already names the
                        // following page while the rows are being applied.
                        this@DiyBoxListActivity.page++
                        this@DiyBoxListActivity.boxListModel = model
                        onDataLoaded()
                        // With pageSize 10, a load-more page of 10 rows calls loadMoreComplete and
                        // a page of 4 calls loadMoreEnd. A refresh that returns 4 rows ends
                        // loading, while a refresh that returns 10 calls neither, which leaves
                        // load-more active.
                        if (loadingMore) {
                            if ((model.box_data?.size ?: 0) < pageSize) {
                                adapter!!.loadMoreEnd()
                            } else {
                                adapter!!.loadMoreComplete()
                            }
                        } else if ((model.box_data?.size ?: 0) < pageSize) {
                            adapter!!.loadMoreEnd()
                        }
                    }

                    // On failure page is not incremented, so the next attempt asks for the same
                    // page. The footer switches to its failed state, and onLoadFailed stops the
                    // spinner and shows the message.
                    override fun onFailure(ex: ApiException) {
                        adapter!!.loadMoreFail()
                        onLoadFailed(ex.msg)
                    }
                })
    }

    private fun updateBoxItems() {
        // A refresh or first load reuses or creates the list and empties it. A load-more keeps the
        // earlier rows and appends the new ones.
        if (!loadingMore) {
            if (items == null) {
                items = ArrayList()
            } else {
                items!!.clear()
            }
        }

        // onDataLoaded has already checked boxListModel for null. A null or empty box_data adds
        // nothing, so a refresh with no rows leaves the adapter an empty list.
        val boxData = boxListModel!!.box_data
        if (boxData != null && boxData.isNotEmpty()) {
            items!!.addAll(boxData)
        }
    }

    private fun refreshAdapter() {
        stopRefreshing()
        // The role model is rebuilt on every response from the two launch flags.
        val model = LiveroomRoleModel()
        model.isIs_manager = manager
        model.isIs_liveroom_vip = liveroomVip
        adapter!!.setRoleModel(model)
        // The adapter receives the same list instance each time, already cleared or extended by
        // updateBoxItems.
        adapter!!.setNewData(items)
    }

    private fun onDataLoaded() {
        if (boxListModel == null) {
            return
        }
        updateBoxItems()
        refreshAdapter()
    }

    private fun onLoadFailed(message: String) {
        stopRefreshingWithError(message)
    }

    /**
     * 开始刷新
     */
    private fun startRefreshing() {
        // The spinner is switched on only when it is not already showing, and the change is queued
        // on the handler.
        if (swipeRefreshLayout != null && !swipeRefreshLayout!!.isRefreshing) {
            handler.post { swipeRefreshLayout!!.isRefreshing = true }
        }
    }

    /**
     * 停止刷新
     */
    private fun stopRefreshingWithError(message: String) {
        // The error toast appears whether or not the spinner was showing.
        if (swipeRefreshLayout != null && swipeRefreshLayout!!.isRefreshing) {
            handler.post { swipeRefreshLayout!!.isRefreshing = false }
        }
        ToastUtil.showError(this, message, Toast.LENGTH_SHORT)
    }

    /**
     * 停止刷新
     */
    private fun stopRefreshing() {
        if (swipeRefreshLayout != null && swipeRefreshLayout!!.isRefreshing) {
            handler.post { swipeRefreshLayout!!.isRefreshing = false }
        }
    }

    override fun onItemClick(baseQuickAdapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // A position with no item is ignored; otherwise the item is cast to the box content type
        // before it is opened.
        val item = adapter!!.getItem(position) ?: return
        openItemDetail(item as BoxShowListModel.BoxListBean.ContentBean)
    }

    private fun trackItemClick(type: String) {
        val map = HashMap<String, String>()
        map["type"] = type
        MTA.trackIntentEventWithParams(intent, "li_bl_item_ck", map)
    }

    private fun openItemDetail(bean: BoxShowListModel.BoxListBean.ContentBean) {
        // Round-tripping obj_data through JSON turns the untyped payload into the typed channel or
        // lecture model chosen below.
        val json = GsonKit.objectToJson(bean.obj_data)
        // Only the type "channel" opens a channel; every other type is treated as a lecture.
        if (bean.type == "channel") {
            val model = GsonKit.jsonToBean(json, LiveroomDiyChannelModel::class.java)!!
            // For resold entries the longer overload also passes true, the entry's sid and this
            // room's id.
            if (model.isIs_new_resell) {
                ChannelDetailActivity.startForResult(this, model.id, channelRequestCode, true,
                        model.sid, liveroomId, InviteParamsUtil.getMapExtraOrNull(intent))
            } else {
                ChannelDetailActivity.startForResult(this, model.id, channelRequestCode,
                        InviteParamsUtil.getMapExtraOrNull(intent))
            }
            trackItemClick("channel")
        } else {
            val model = GsonKit.jsonToBean(json, LiveroomDiyLectureModel::class.java)!!
            // Lecture modes "default" and "live_v" open LectureDetailActivity; any other mode,
            // including null, opens RecordLectureDetailActivity.
            if ("default" == model.lecture_mode || "live_v" == model.lecture_mode) {
                if (model.isIs_new_resell) {
                    LectureDetailActivity.startForResult(this, model.id, lectureRequestCode, true,
                            model.sid, liveroomId, InviteParamsUtil.getMapExtraOrNull(intent))
                } else {
                    LectureDetailActivity.startForResult(this, model.id, lectureRequestCode,
                            InviteParamsUtil.getMapExtraOrNull(intent))
                }
            } else if (model.isIs_new_resell) {
                RecordLectureDetailActivity.startForResult(this, model.id, lectureRequestCode, true,
                        model.sid, liveroomId, InviteParamsUtil.getMapExtraOrNull(intent))
            } else {
                RecordLectureDetailActivity.startForResult(this, model.id, lectureRequestCode,
                        InviteParamsUtil.getMapExtraOrNull(intent))
            }
            trackItemClick("lecture")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or otherwise non-OK results change nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // Only channel screens trigger a reload; OK results for lectureRequestCode fall through
        // with no action.
        when (requestCode) {
            channelRequestCode -> reloadFirstPage()
        }
    }

    companion object {
        @JvmStatic
        fun startForResult(context: Activity, liveroomId: Int, boxId: Int, boxName: String, model: LiveroomRoleModel?,
                           requestCode: Int, map: HashMap<*, *>?) {
            // These extra keys must match the ones read in readIntentExtras.
            val intent = Intent(context, DiyBoxListActivity::class.java)
            intent.putExtra("liveroom_id", liveroomId)
            intent.putExtra("boxId", boxId)
            intent.putExtra("boxName", boxName)
            // The map is attached only when given. readIntentExtras never reads it, but the intent
            // carrying it is passed to InviteParamsUtil and MTA later.
            if (map != null) {
                intent.putExtra("map", map)
            }
            // A null role model launches the screen with both flags false.
            intent.putExtra("isManager", model?.isIs_manager ?: false)
            intent.putExtra("isLiveroomVip", model?.isIs_liveroom_vip ?: false)
            context.startActivityForResult(intent, requestCode)
        }
    }
}
