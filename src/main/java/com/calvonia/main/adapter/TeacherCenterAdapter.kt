/*
 * Drives a sectioned teacher-center list in which each row is a TeacherCenterBean holding a title
 * and a nested grid of buttons. At construction, positionMap records which data index holds each
 * row type (101–106). convert then dispatches on that type to a binder that builds an inner grid
 * adapter and forwards taps to innerItemClickListener as integer codes. Callers push fresh server
 * data through the update methods, which find the target row in positionMap, change its buttons'
 * extra or redDot text or swap the row, and notify the adapter position offset by
 * headerLayoutCount. Row 102's banner-setting button is added or removed from the last channel and
 * multi-class all_count values, and a stored preference limits its first red dot to one showing.
 */
package com.calvonia.main.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.util.MultiTypeDelegate
import com.calvonia.R
import com.calvonia.base.decoration.GridSpacingItemDecoration
import com.calvonia.channel.model.ChannelListModel
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.room.model.DiscussCountModel
import com.calvonia.room.model.LectureListModel
import com.calvonia.room.model.LiveroomBannerListModel
import com.calvonia.room.model.LiveroomBasicDataModel
import com.calvonia.room.model.RefundCountModel
import com.util.display.ScreenUtil
import com.util.log.LogUtil

/**
 * The row list defaults to buildTeacherCenterMenu(), and the update methods find rows by their
 * type, so each type should appear at most once in it.
 */
class TeacherCenterAdapter(
        teacherCenterBeanList: MutableList<TeacherCenterBean> = buildTeacherCenterMenu()
) : BaseQuickAdapter<TeacherCenterBean, BaseViewHolder>(teacherCenterBeanList) {
    /**
     * Receives every tap from the nested grids and the "more" links as the clicked view plus an
     * integer code that identifies the button to the caller.
     */
    var innerItemClickListener: OnInnerItemClickListener? = null
        set(value) {
            field = value
        }

    private val beanList: MutableList<TeacherCenterBean> = teacherCenterBeanList

    /**
     * Maps a row type to its index in data, not its adapter position, so callers add
     * headerLayoutCount before notifying. It is filled once in init and patched only by
     * updateServicesItem, so it matches data only while rows keep their indices.
     */
    private val positionMap = HashMap<Int, Int>()

    /**
     * The last banner list passed with button type 21; refreshBannerCount reads its size.
     */
    private var bannerListModel: LiveroomBannerListModel? = null

    // The last all_count seen for channels and for multi-classes, as each update passes only one
    // of the two lists.
    private var channelCount = 0
    private var multiClassCount = 0

    init {
        // If two rows share a type, the later index wins.
        data.forEachIndexed { index, it ->
            positionMap[it.type] = index
        }

        // The view type comes from itemType, or 107 for a null item, while convert dispatches on
        // type; all six registered view types share one layout.
        multiTypeDelegate = object : MultiTypeDelegate<TeacherCenterBean>() {
            override fun getItemType(item: TeacherCenterBean?): Int {
                return getBeanItemType(item)
            }

            fun getBeanItemType(item: TeacherCenterBean?): Int {
                return item?.itemType ?: 107
            }
        }

        multiTypeDelegate.registerItemType(101, R.layout.item_services_teacher_center)
                .registerItemType(102, R.layout.item_services_teacher_center)
                .registerItemType(103, R.layout.item_services_teacher_center)
                .registerItemType(104, R.layout.item_services_teacher_center)
                .registerItemType(105, R.layout.item_services_teacher_center)
                .registerItemType(106, R.layout.item_services_teacher_center)
    }


    override fun convert(helper: BaseViewHolder?, item: TeacherCenterBean?) {
        convertItem(helper, item)
    }

    protected fun convertItem(helper: BaseViewHolder?, item: TeacherCenterBean?) {
        // A null holder or item draws nothing.
        if (helper == null || item == null) return

        when (item.type) {
            101 -> {
                bindDataCenterItem(helper, item)
            }

            102 -> {
                bindNormalGridItem(helper, item)
            }

            103 -> {
                bindPlainGridItem(helper, item)
            }

            104 -> {
                bindStaticGridItem(helper, item)
            }

            105 -> {
                bindWeikeServiceItem(helper, item)
            }

            106 -> {
                bindTeachingTipsItem(helper, item)
            }

            else -> {
                // Types outside 101–106 are left unbound.
                handleUnknownType()
            }
        }
    }

    private fun bindDataCenterItem(helper: BaseViewHolder?, item: TeacherCenterBean) {
        helper?.run {
            // Without stats the grid keeps whatever it had, while the title and the "more" link
            // are still bound.
            item.stats?.let { model ->
                getView<RecyclerView>(com.shifang.edu.R.id.recycler_view).apply {
                    // A new layout manager and inner adapter are built on every bind, so a
                    // recycled holder never keeps the previous row's buttons.
                    layoutManager = GridLayoutManager(mContext, 2)
                    adapter = DataCenterAdapter(buildStatItems(model)).apply {
                        // getDataCenterButtonCode receives the clicked view as well as the
                        // position, unlike the other grids' code lookups.
                        setOnItemClickListener { _, view, position ->
                            innerItemClickListener?.onInnerItemClick(view, getDataCenterButtonCode(position, view))
                        }
                    }
                    // Holders are rebound while scrolling, and without this guard each bind would
                    // stack one more 10dp spacing decoration.
                    if (itemDecorationCount == 0) {
                        addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(2, ScreenUtil.dp2px(10f), false))
                    }
                }
            }
            // Shows the "more" link and reports code 1 for it through innerItemClickListener.
            addOnClickListener(R.id.tv_go_more).apply { setText(com.shifang.edu.R.id.tv_title, item.title) }.getView<TextView>(R.id.tv_go_more).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    innerItemClickListener?.onInnerItemClick(this@apply, 1)
                }
            }
        }
    }

    private fun bindNormalGridItem(helper: BaseViewHolder?, item: TeacherCenterBean) {
        helper?.run {
            item.btnsData?.let { btnsDataModelList ->
                getView<RecyclerView>(com.shifang.edu.R.id.recycler_view).apply {
                    // This is a four-column grid. The buttons are copied into a new ArrayList, so
                    // later edits to btnsData appear only after this row is rebound, which the
                    // update methods trigger with notifyItemChanged.
                    layoutManager = GridLayoutManager(mContext, 4)
                    adapter = DisplayManagerAdapter(ArrayList(btnsDataModelList), R.layout.inner_item_normal_teacher_center).apply {
                        setOnItemClickListener { _, view, position ->
                            innerItemClickListener?.onInnerItemClick(view, getPrimaryButtonCode(position))
                        }
                    }
                }
            }
            // setGone with false hides the "more" link in rows 102 to 105.
            setGone(R.id.tv_go_more, false).setText(com.shifang.edu.R.id.tv_title, item.title)
        }
    }


    /**
     * Same grid as bindNormalGridItem; only the click codes come from getMarketingButtonCode.
     */
    private fun bindPlainGridItem(helper: BaseViewHolder?, item: TeacherCenterBean) {
        helper?.run {
            item.btnsData?.let { btnsDataModelList ->
                getView<RecyclerView>(com.shifang.edu.R.id.recycler_view).apply {
                    layoutManager = GridLayoutManager(mContext, 4)
                    adapter = DisplayManagerAdapter(ArrayList(btnsDataModelList), R.layout.inner_item_normal_teacher_center).apply {
                        setOnItemClickListener { _, view, position ->
                            innerItemClickListener?.onInnerItemClick(view, getMarketingButtonCode(position))
                        }
                    }
                }
            }
            setGone(R.id.tv_go_more, false).setText(com.shifang.edu.R.id.tv_title, item.title)
        }
    }


    /**
     * Same four-column grid again, with codes from getManagerButtonCode.
     */
    private fun bindStaticGridItem(helper: BaseViewHolder?, item: TeacherCenterBean) {
        helper?.run {
            item.btnsData?.let { btnsDataModelList ->
                getView<RecyclerView>(com.shifang.edu.R.id.recycler_view).apply {
                    layoutManager = GridLayoutManager(mContext, 4)
                    adapter = DisplayManagerAdapter(ArrayList(btnsDataModelList), R.layout.inner_item_normal_teacher_center).apply {
                        setOnItemClickListener { _, view, position ->
                            innerItemClickListener?.onInnerItemClick(view, getManagerButtonCode(position))
                        }
                    }
                }
            }
            setGone(R.id.tv_go_more, false).setText(com.shifang.edu.R.id.tv_title, item.title)
        }
    }


    /**
     * This is a two-column grid with WeikeServiceAdapter and its own inner layout; codes come from
     * getServiceButtonCode.
     */
    private fun bindWeikeServiceItem(helper: BaseViewHolder?, item: TeacherCenterBean) {
        helper?.run {
            item.btnsData?.let { btnsDataModelList ->
                getView<RecyclerView>(com.shifang.edu.R.id.recycler_view).apply {
                    layoutManager = GridLayoutManager(mContext, 2)
                    adapter = WeikeServiceAdapter(ArrayList(btnsDataModelList), R.layout.inner_item_weike_services_teacher_center).apply {
                        setOnItemClickListener { _, view, position ->
                            innerItemClickListener?.onInnerItemClick(view, getServiceButtonCode(position))
                        }
                    }
                    if (itemDecorationCount == 0) {
                        addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(2, ScreenUtil.dp2px(10f), false))
                    }
                }
            }
            setGone(R.id.tv_go_more, false).setText(com.shifang.edu.R.id.tv_title, item.title)
        }
    }


    /**
     * Built like the services row but with the tips layout and getGuideButtonCode, and this row
     * shows its "more" link.
     */
    private fun bindTeachingTipsItem(helper: BaseViewHolder?, item: TeacherCenterBean) {
        helper?.run {
            item.btnsData?.let { btnsDataModelList ->
                getView<RecyclerView>(com.shifang.edu.R.id.recycler_view).apply {
                    layoutManager = GridLayoutManager(mContext, 2)
                    adapter = WeikeServiceAdapter(ArrayList(btnsDataModelList), R.layout.inner_item_teaching_tips_teacher_center).apply {
                        setOnItemClickListener { _, view, position ->
                            innerItemClickListener?.onInnerItemClick(view, getGuideButtonCode(position))
                        }
                    }
                    if (itemDecorationCount == 0) {
                        addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(2, ScreenUtil.dp2px(10f), false))
                    }
                }
            }
            addOnClickListener(R.id.tv_go_more).apply { setText(com.shifang.edu.R.id.tv_title, item.title) }.getView<TextView>(R.id.tv_go_more).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    // The tips "more" link reports code 85.
                    innerItemClickListener?.onInnerItemClick(this@apply, 85)
                }
            }
        }
    }

    /**
     * Replaces row 101 with the bean built by buildDailyStats, and setData also refreshes that
     * item. Nothing happens when there is no 101 row.
     */
    fun updateLiveroomBasicData(liveroomBasicData: LiveroomBasicDataModel) {
        positionMap[101]?.also {
            setData(it, buildDailyStats(liveroomBasicData))
        }
    }


    //更新数量
    fun updateCountItems(
            buttonType: Int,
            liveroomAllData: TeacherCenterBean.BtnsDataModel? = null,
            lectureChannelList: ChannelListModel? = null,
            lectureBigChannelList: LectureListModel? = null,
            discussCount: DiscussCountModel? = null,
            bannerListModel: LiveroomBannerListModel? = null
    ) {
        // Updates one button of row 102, chosen by buttonType. Type 17 swaps in liveroomAllData,
        // 18 and 19 put the channel or big-channel total_count in extra, and 20 puts the unread
        // discussion count in redDot. A null payload for the chosen type leaves the button
        // unchanged, but the banner entry is still rechecked and the row still redrawn.
        if (positionMap[102] == null) {
            return
        }
        val bean = data[positionMap[102]!!]
        bean?.let {
            when (buttonType) {
                17 -> {
                    liveroomAllData?.let {
                        replaceButton(bean, getButtonIndex(buttonType), liveroomAllData)
                    }
                }

                18 -> {
                    if (lectureChannelList != null) {
                        val count = lectureChannelList.total_count
                        bean?.btnsData?.get(getButtonIndex(buttonType))?.run {
                            extra = formatCount(count)
                        }
                    }
                }

                19 -> {
                    if (lectureBigChannelList != null) {
                        val count = lectureBigChannelList.total_count
                        bean?.btnsData?.get(getButtonIndex(buttonType))?.run {
                            extra = formatCount(count)
                        }
                    }
                }

                20 -> {
                    if (discussCount != null) {
                        bean?.btnsData?.get(getButtonIndex(buttonType))?.run {
                            redDot = formatCount(discussCount.unread_count)
                        }
                    }
                }

                else -> {}
            }

            updateBannerEntry(bean, buttonType, lectureChannelList, lectureBigChannelList, bannerListModel)
        }
        // positionMap holds data indices, so the header count is added to reach the adapter
        // position; for example, index 1 with one header notifies position 2.
        notifyItemChanged(positionMap[102]!! + headerLayoutCount)
    }

    /**
     * Decides whether row 102 carries the banner-setting button, type 21, and fills its badge.
     */
    private fun updateBannerEntry(bean: TeacherCenterBean?, buttonType: Int, lectureChannelList: ChannelListModel?, lectureBigChannelList: LectureListModel?, bannerListModel: LiveroomBannerListModel?) {
        // 查找已有的轮播图设置入口（类型 21）
        val bannerItem: TeacherCenterBean.BtnsDataModel? = bean?.btnsData?.firstOrNull { it.type == 21 }
        val bannerEntryExists = bannerItem != null
        when (buttonType) {
            // Each call passes only one list; the other one's count is the last one seen. For
            // example, type 18 with all_count 0 after a big-channel all_count of 2 keeps the
            // banner entry.
            18, 19 -> {
                lectureChannelList?.let { channelCount = it.all_count }
                lectureBigChannelList?.let { multiClassCount = it.all_count }
                // With both counts zero the entry is removed, or nothing changes if it is already
                // absent.
                if (channelCount == 0 && multiClassCount == 0) {
                    if (bannerEntryExists) {
                        bean?.btnsData?.remove(bannerItem!!)
                        LogUtil.info("TeacherCenterAdapter::setUpBannerItem", "remove banner item")
                    } else {
                        // This return only leaves this method; updateCountItems still notifies the
                        // row.
                        return
                    }
                } else {
                    // A non-zero count makes sure the entry exists. No banner list is passed here,
                    // so the entry's badge text is left as it was.
                    updateBannerSetting(bean, bannerEntryExists)
                }
            }

            21 -> {
                // Stored for refreshBannerCount before the entry is set up and badged.
                this.bannerListModel = bannerListModel
                updateBannerSetting(bean, bannerEntryExists, bannerListModel)
            }

            else -> {}
        }
    }

    /**
     * Appends the type 21 button when it is missing, then fills its badge if a banner list is
     * given.
     */
    private fun updateBannerSetting(bean: TeacherCenterBean?, bannerEntryExists: Boolean, bannerListModel: LiveroomBannerListModel? = null) {
        if (!bannerEntryExists) {
            bean?.btnsData?.add(TeacherCenterBean.BtnsDataModel(
                    "轮播图设置", "", R.drawable.ic_liveroom_banner_teacher_center, "", "", "", 0,
                    21)
            )
        }

        if (bannerListModel != null) {
            bean?.btnsData?.get(getButtonIndex(21))?.apply {
                // The stored flag limits the red dot to one showing. The first call with a banner
                // list shows it and sets the flag; later calls clear it and put the formatted
                // count in extra instead.
                val shouldShowAll = !PreferenceHelper.getBoolean("hasShowLiveroomRedDot", false)
                if (shouldShowAll) {
                    // For example, no banners or a null list gives "...", and three banners give
                    // "3".
                    if (bannerListModel.banners?.size ?: 0 == 0) {
                        redDot = "..."
                    } else {
                        redDot = bannerListModel.banners?.size.toString()
                    }
                    PreferenceHelper.putBoolean("hasShowLiveroomRedDot", true)
                } else {
                    redDot = ""
                    // A null banners list leaves extra empty.
                    extra = bannerListModel.banners?.run {
                        formatCount(this.size)
                    } ?: ""
                }
            }
        }
    }

    /**
     * Clears the banner red dot and shows the raw size of the last stored banner list, or "0" if
     * none was stored. Unlike updateBannerSetting, it does not pass the size through formatCount.
     */
    fun refreshBannerCount() {
        if (positionMap[102] == null) {
            return
        }
        val bean = data[positionMap[102]!!]
        bean.btnsData?.get(getButtonIndex(21))?.apply {
            redDot = ""
            extra = bannerListModel?.banners?.size?.toString() ?: "0"
            // The row is redrawn only when a type 21 button was found.
            notifyItemChanged(positionMap[102]!! + headerLayoutCount)
        }
    }

    // 更新退款数量
    fun updateRefundCount(
            buttonType: Int,
            liveroomAllData: TeacherCenterBean.BtnsDataModel? = null,
            refundCount: RefundCountModel? = null
    ) {
        // Same pattern as updateCountItems, for row 103. Types 33 to 35 swap in liveroomAllData,
        // and 36 sets redDot from the refund total_count; no banner handling follows.
        if (positionMap[103] == null) {
            return
        }
        val bean = data[positionMap[103]!!]
        bean?.also {
            when (buttonType) {
                33, 34, 35 -> {
                    liveroomAllData?.let {
                        replaceButton(bean, getButtonIndex(buttonType), liveroomAllData)
                    }
                }

                36 -> {
                    if (refundCount != null) {
                        bean?.btnsData?.get(getButtonIndex(buttonType))?.run {
                            redDot = formatCount(refundCount.total_count)
                        }
                    }
                }

                else -> {}
            }
        }
        notifyItemChanged(positionMap[103]!! + headerLayoutCount)
    }

    /**
     * Rebuilds the services row. With hasAddedHome it holds two buttons, whose last constructor
     * arguments are 65 and 66; otherwise it holds only the one with 66.
     */
    fun updateServicesItem(hasAddedHome: Boolean) {
        positionMap[105]?.also {
            // The old row is removed and its map entry dropped before the replacement is built.
            remove(it)
            positionMap.remove(105)

            val servicesBean = if (hasAddedHome) {
                TeacherCenterBean(
                        "微课服务",
                        null,
                        arrayListOf(
                                TeacherCenterBean.BtnsDataModel(
                                        "我要上首页", "去申请", R.drawable.ic_want_to_go_home_page_teacher_center, "", "", "", R.drawable.bg_gradient_go_home_page_teacher_center, 65
                                ),
                                TeacherCenterBean.BtnsDataModel(
                                        "专属客服", "去咨询", R.drawable.ic_custom_services_teacher_center, "", "", "", R.drawable.bg_gradient_custom_service_teacher_center, 66
                                )
                        ),
                        105
                )
            } else {
                TeacherCenterBean(
                        "微课服务",
                        null,
                        arrayListOf(
                                TeacherCenterBean.BtnsDataModel(
                                        "专属客服", "去咨询", R.drawable.ic_custom_services_teacher_center, "", "", "", R.drawable.bg_gradient_custom_service_teacher_center, 66
                                )
                        ),
                        105
                )
            }

            // The bean is inserted before the current last row, not at the old index. For example,
            // with rows 0..5 and 105 at index 4, removal leaves 0..4 and the bean goes in at index
            // 4. Only the 105 entry is rewritten; every other map entry keeps its earlier index.
            addData(data.size - 1, servicesBean)
            positionMap[servicesBean.type] = data.indexOf(servicesBean)
        }
    }

    private fun handleUnknownType() {


    }

}
