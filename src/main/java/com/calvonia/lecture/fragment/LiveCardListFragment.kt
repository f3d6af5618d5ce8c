/*
 * Shows a paged list of cards for one lecture and lets the user send a chosen card to the message
 * stream or open its detail page. The cards are channels, lectures or liverooms, picked by
 * cardType. newInstance puts lectureId and cardType into the arguments, and onCreate copies them
 * into fields. fetchData calls loadCards, which asks for one page at the current pageIndex,
 * replaces or appends the adapter data, and stores next_offset back into pageIndex. Tapping the
 * action child confirms and then calls sendCard. sendCard posts the item id with a server
 * timestamp and then tells a parent CardInfoBSDialogFragment.
 */
package com.calvonia.lecture.fragment

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.classroom.adapter.LiveChannelCardAdapter
import com.calvonia.classroom.adapter.LiveLectureCardAdapter
import com.calvonia.classroom.adapter.LiveLiveroomCardAdapter
import com.calvonia.classroom.model.CardInfo
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.activity.LectureDetailActivity
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.setSize
import com.calvonia.utils.livepush.LivePushManager
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

class LiveCardListFragment : BaseRvFragment() {
    override fun createAdapter(): BaseQuickAdapter<*, *> {
        // If an adapter is already attached to recyclerView, that instance is returned, so later
        // calls such as the one in onViewCreated get the adapter that already holds the data.
        // Otherwise the adapter is chosen by cardType, and any value other than 2 or 3, including
        // 1 and the default 0, gives the channel adapter.
        return if (recyclerView?.adapter != null) recyclerView?.adapter as BaseQuickAdapter<*, *> else when (cardType) {
            2 -> {
                LiveLectureCardAdapter(emptyList())
            }
            3 -> {
                LiveLiveroomCardAdapter(emptyList())
            }
            else -> {
                LiveChannelCardAdapter(emptyList())
            }
        }
    }

    override fun createItemDecoration(): RecyclerView.ItemDecoration {
        return SimpleItemDecoration.create(context, DecorationStyle())
    }

    override fun fetchData() {
        loadCards()
    }

    override fun createEmptyView(): View {
        val emptyView = super.createEmptyView()
        // The message view is looked up with a nullable result, so a layout without R.id.message
        // keeps its default text.
        emptyView.findViewById<TextView>(R.id.message)?.text = "暂无推荐内容，点击底部加号-「课程推广」推荐课程吧"
        return emptyView
    }

    companion object {
        fun newInstance(lectureId: Int, cardType: Int): LiveCardListFragment {
            val fragment = LiveCardListFragment()
            val bundle = Bundle()
            bundle.putInt("lectureId", lectureId)
            bundle.putInt("cardType", cardType)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Read from the arguments in onCreate and sent as the lecture id in both the load request and
     * the send request.
     */
    private var lectureId = 0
    /** 1: channel, 2: lecture, 3: liveroom */
    private var cardType = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // The !! throws if the fragment was created without arguments, as happens when newInstance
        // is bypassed. A missing key reads as 0. These are assigned before the base onCreate so
        // they hold their values from then on.
        lectureId = arguments!!.getInt("lectureId", 0)
        cardType = arguments!!.getInt("cardType", 0)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = createAdapter()
        // Only channel and lecture lists get an explanatory header, and liverooms get none.
        val header = when (cardType) {
            1 -> "已设置拼团、转播的专栏暂不可推荐"
            2 -> "有所属专栏、加密的课程暂不可推荐"
            else -> ""
        }
        // The headerLayoutCount check keeps a second header from being added when the view is
        // rebuilt and the same adapter instance is reused.
        if (header.isNotEmpty() && adapter.headerLayoutCount <= 0) {
            val headerView = TextView(context)
            // The 32 is converted to pixels before it is used as the height.
            setSize(headerView, ViewGroup.LayoutParams.MATCH_PARENT, CountTextFormatter.toPixels(32))
            headerView.text = header
            headerView.setTextColor(ContextCompat.getColor(requireContext(), R.color.classroom_tips_text_color))
            headerView.textSize = 13f
            headerView.gravity = Gravity.CENTER
            adapter.addHeaderView(headerView)
        }
        adapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                // Clicks on a position with no item are ignored.
                if (adapter?.getItem(position) == null) {
                    return
                }
                // This label is used only in the confirmation text, and unknown types fall back to
                // the channel wording.
                val typeText = when(cardType) {
                    1 -> {
                        "专栏"
                    }
                    3 -> {
                        "直播间"
                    }
                    2 -> {
                        "课程"
                    }
                    else -> {
                        "专栏"
                    }
                }
                // Only the child view with id R.id.action reacts. Other child clicks do nothing.
                when (view?.id) {
                    R.id.action -> {
                        CustomDialog.Builder(context)
                                .setTitle("温馨提示")
                                .setContent("确定要发送该${typeText}到消息流吗？")
                                .setNegativeText(R.string.cancel)
                                .setPositiveText(R.string.ok)
                                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                                    override fun onClick(dialog: CustomDialog?, text: String?) {
                                        sendCard(position)
                                    }
                                })
                                .create()
                                .show()
                    }
                }
            }
        })
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // Outside a live room the detail page opens at once. Inside one, the user first
                // confirms, because the dialog warns that viewing details pauses the broadcast.
                if (!LivePushManager.isInRoom()) {
                    openDetail(adapter, position)
                    return
                }
                CustomDialog.Builder(context)
                        .setTitle("温馨提示")
                        .setContent("查看详情将暂停直播，您仍可返回继续直播")
                        .setNegativeText(R.string.cancel)
                        .setPositiveText(R.string.ok)
                        .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                        .setPositiveListener(object : CustomDialog.ButtonClickListener {
                            override fun onClick(dialog: CustomDialog?, text: String?) {
                                openDetail(adapter, position)
                            }
                        })
                        .create()
                        .show()
            }
        })
    }

    /**
     * Dispatches on the adapter's runtime class rather than on cardType. Each branch reads the id
     * at position from adapter.data. An adapter of any other class opens nothing.
     */
    private fun openDetail(adapter: BaseQuickAdapter<*, BaseViewHolder>, position: Int) {
        if (adapter is LiveChannelCardAdapter) {
            val channelId = adapter.data[position].id
            ChannelDetailActivity.start(context, channelId)
        } else if (adapter is LiveLectureCardAdapter) {
            val id = adapter.data[position].id
            LectureDetailActivity.start(context, id)
        } else if (adapter is LiveLiveroomCardAdapter) {
            val id = adapter.data[position].id
            LiveroomDetailActivity.start(context, id)
        }
    }

    /**
     * A cardType outside 1 to 3 puts no "type" into the request.
     */
    private fun loadCards() {
        val options = HashMap<String, Any>()
        when (cardType) {
            1 -> {
                options.put("type", "channel")
            }
            2 -> {
                options.put("type", "lecture")
            }
            3 -> {
                options.put("type", "liveroom")
            }
        }
        // The first page is requested without an offset. Later pages send the pageIndex that the
        // previous response stored.
        if (pageIndex > 0) {
            options.put("offset", pageIndex)
        }
        ApiService.getInstance().getCard(lectureId, options)
                .subscribe(object: LoadingObserver<CardInfo>(context, false) {
                    override fun onResult(result: CardInfo) {
                        // loadMoreEnabled is set from has_more before the data is applied, so the
                        // check below sees this page's value.
                        loadMoreEnabled = result.isHas_more
                        when (cardType) {
                            1 -> {
                                val adapter = recyclerView?.adapter as? LiveChannelCardAdapter
                                // A pageIndex of 0 or less means a first load, which replaces the
                                // data. Any larger value appends. For example, the first call runs
                                // with pageIndex 0, gets next_offset 20 and stores it. The next
                                // call then sends offset=20 and appends the rows it gets back.
                                if (pageIndex <= 0) {
                                    adapter?.setNewData(result.channels)
                                } else {
                                    adapter?.addData(result.channels)
                                }
                                // loadMoreEnd is called only when the server reports no more pages
                                // and an adapter of the expected class is attached.
                                if (!loadMoreEnabled && adapter!= null) {
                                    adapter.loadMoreEnd()
                                }
                            }
                            2 -> {
                                val adapter = recyclerView?.adapter as? LiveLectureCardAdapter
                                if (pageIndex <= 0) {
                                    adapter?.setNewData(result.lectures)
                                } else {
                                    adapter?.addData(result.lectures)
                                }
                                if (!loadMoreEnabled && adapter!= null) {
                                    adapter.loadMoreEnd()
                                }
                            }
                            3 -> {
                                val adapter = recyclerView?.adapter as? LiveLiveroomCardAdapter
                                if (pageIndex <= 0) {
                                    adapter?.setNewData(result.liverooms)
                                } else {
                                    adapter?.addData(result.liverooms)
                                }
                                if (!loadMoreEnabled && adapter!= null) {
                                    adapter.loadMoreEnd()
                                }
                            }
                        }
                        // pageIndex advances even when cardType matched no branch and nothing was
                        // shown.
                        pageIndex = result.next_offset
                    }
                })
    }

    private fun sendCard(position: Int) {
        val options = HashMap<String, Any>()
        // The request carries the formatted server time as "ts".
        val ts = ServerTime.formatServerTime()
        options.put("ts", ts)
        when (cardType) {
            1 -> {
                options.put("type", "channel")
                // Both !! operators throw if the attached adapter is not of the expected class or
                // if position has no item. The same pattern applies to the lecture and liveroom
                // branches below.
                options.put("channel_id", (recyclerView?.adapter as? LiveChannelCardAdapter)!!.getItem(position)!!.id)
            }
            2 -> {
                options.put("type", "lecture")
                options.put("lecture_id", (recyclerView?.adapter as? LiveLectureCardAdapter)!!.getItem(position)!!.id)
            }
            3 -> {
                options.put("type", "liveroom")
                options.put("liveroom_id", (recyclerView?.adapter as? LiveLiveroomCardAdapter)!!.getItem(position)!!.id)
            }
        }
        // The send request goes through sendCard with the type, the id and the ts.
        ApiService.getInstance().sendCard(lectureId, options)
                .subscribe(object : LoadingObserver<Any>(context) {
                    override fun onResult(result: Any) {
                        // Only after the request succeeds does the code report the sent message,
                        // show the success toast and notify the parent.
                        LectureEventReporter.reportMessageSent(lectureId, "card", "live_v")
                        ToastUtil.showSuccess(context, "发送成功！")
                        try {
                            // The as? cast yields null when the fragment is hosted by anything
                            // other than CardInfoBSDialogFragment, and then no callback is made.
                            // An exception thrown by onCardSent is caught and printed, so the
                            // success toast already shown still stands.
                            val parent = parentFragment as? CardInfoBSDialogFragment
                            parent?.onCardSent()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
    }

    /**
     * Only delegates to the base class and adds no cleanup of its own.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
