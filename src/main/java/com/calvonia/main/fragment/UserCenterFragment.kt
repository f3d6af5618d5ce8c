/*
 * Shows the signed-in user's account page: a header with avatar, name, intro and shortcut rows,
 * above a RecyclerView whose rows are built from a user-center API model. onCreateView wires the
 * top bar, header and list; onActivityCreated first shows the model cached for the current
 * account, then fetches a fresh one. Each fetch result is cached, turned into the shared items
 * list by buildUserCenterItems and pushed to the adapter and header by refreshViews. Taps on the
 * header, on adapter child views and on button models lead to web pages or activities, and some of
 * those activity results trigger a reload.
 */
package com.calvonia.main.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.AppCache
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.WeikeApplicationLike
import com.calvonia.XuanwuTracker
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.fragment.BaseFragment
import com.calvonia.base.util.DeepLinkUtils
import com.calvonia.cache.activity.MyDownloadActivity
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.activity.CreateLectureActivity
import com.calvonia.lecture.fragment.RewardBSDialogFragment
import com.calvonia.main.activity.MainActivity
import com.calvonia.main.activity.TeacherCenterActivity
import com.calvonia.main.adapter.UserCenterAdapter
import com.calvonia.main.model.BtnModel
import com.calvonia.main.model.UserCenterAPIModel
import com.calvonia.main.model.UserCenterModel
import com.calvonia.network.ApiService
import com.calvonia.network.audio.ApiConfig
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.activity.MyRecordActivity
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.settings.activity.GeneralSettingActivity
import com.calvonia.settings.activity.GeneralSettingWebActivity
import com.calvonia.webview.BaseX5WebActivity
import com.makeramen.roundedimageview.RoundedImageView
import com.util.StatusBarUtil
import com.util.display.DateUtil
import com.util.display.ScreenUtil
import com.util.toast.ToastUtil

import io.reactivex.functions.Consumer

/**
 * Serves as the pull-to-refresh listener, the child-click listener and the adapter's button
 * listener. The header must be inflated before the list is set up, and apiModel must be set before
 * any row click or rebuild, since those paths dereference it with !!.
 */
@SuppressLint("InflateParams")
class UserCenterFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener,
    BaseQuickAdapter.OnItemChildClickListener, UserCenterAdapter.ItemClickListener {

    companion object {
        /**
         * The three request codes are passed to startForResult and matched again in
         * onActivityResult to decide whether to reload.
         */
        private const val REQUEST_EDIT_USER_INFO = 1
        private const val REQUEST_CREATE_LECTURE = 2
        private const val REQUEST_SETTINGS = 3
        private const val HEADER_RATIO_SMALL = 3.75f
        private const val HEADER_RATIO_LARGE = 6.293103f
        /**
         * Exposes the create-lecture request code (2) outside the class through a getter.
         */
        val LectureRequestCode: Int get() = REQUEST_CREATE_LECTURE
    }

    /**
     * Inflated once in initHeaderView and handed to the adapter as its header; setupOrderEntry
     * later looks up the coupon red dot and orders row inside it.
     */
    private var headerView: View? = null

    /**
     * Latest user-center data, taken from AppCache or from the network; it stays null until one of
     * them supplies it.
     */
    private var apiModel: UserCenterAPIModel? = null

    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var recyclerView: RecyclerView? = null

    private var adapter: UserCenterAdapter? = null

    private var avatarImage: RoundedImageView? = null
    private var nameText: TextView? = null
    private var descriptionText: TextView? = null
    /**
     * The same list instance is given to the adapter's constructor and to setNewData, and it is
     * cleared and refilled on every rebuild.
     */
    private val items = ArrayList<UserCenterModel>()

    init {
        containerId = R.id.content_layout
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_user_center, container, false)

        // Order matters: initHeaderView must run before initRecyclerView, or setHeaderView would
        // receive a null header.
        initTopBar(view)
        initHeaderView()
        initRecyclerView(view)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Cached data is drawn immediately, then the spinner is shown while the network fetch
        // runs.
        initData()
        swipeRefreshLayout!!.isRefreshing = true
        reloadUserCenter(true)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reads userVisibleHint after super has stored the new value, so the status bar is reset
        // only when the page becomes visible.
        if (userVisibleHint) {
            updateStatusBar()
        }
    }

    private fun updateStatusBar() {
        if (activity != null) {
            StatusBarUtil.clearStatusBarLightMode(activity!!)
        }
    }

    private fun initData() {
        loadAccountInfo()
    }

    override fun getScrollableView(): View? {
        return recyclerView
    }

    private fun loadAccountInfo() {
        // An id of 0 stands for no cached account, in which case there is no cache lookup and
        // nothing is drawn.
        val accountId = AppCache.getAccount()?.id ?: 0
        if (accountId == 0) {
            return
        }
        apiModel = AppCache.getUserCenter(accountId)
        if (apiModel == null) {
            return
        }
        buildUserCenterItems()
        refreshViews()
    }

    private fun reloadUserCenter(canUseCache: Boolean) {
        fetchUserCenter(canUseCache)
    }

    private fun initTopBar(view: View) {

        val statusBar = view.findViewById<View>(com.shifang.edu.R.id.status_bar)
        val setting = view.findViewById<View>(R.id.setting)

        statusBar.visibility = View.VISIBLE
        // Sizes the placeholder view to the system status bar height so the top bar content sits
        // below it.
        adjustStatusBarHeight(statusBar)
        setting.setOnClickListener { openSettingsPage() }


        // Only in develop mode: tapping the title fetches classroom info for a hard-coded id and
        // opens the reward bottom sheet with it.
        if (WeikeApplicationLike.isDebugByDevelopMode()) {
            view.findViewById<View>(R.id.tv_status_title).setOnClickListener {
                ApiService.getInstance().classroomInfoDefault(18290084)
                    .subscribe(object : Consumer<ClassroomInfo> {
                        override fun accept(t: ClassroomInfo) {
                            RewardBSDialogFragment.newInstance(t)
                                .show(fragmentManager, "RewardBSDialogFragment")
                        }
                    })
            }
        }
    }

    /**
     * Creates full-width params when the view has none; otherwise it writes the height back only
     * when it differs, because assigning layoutParams requests a new layout.
     */
    private fun adjustStatusBarHeight(view: View) {
        val params = view.layoutParams
        val height = ScreenUtil.getStatusBarHeight()
        if (params == null) {
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        } else if (params.height != height) {
            params.height = height
            view.layoutParams = params
        }
    }

    private fun initHeaderView() {

        // Inflated without a parent because the adapter attaches it; the class-level InflateParams
        // suppression covers this.
        headerView = LayoutInflater.from(context).inflate(R.layout.item_user_center_header, null, false)

        headerView?.apply {

            avatarImage = findViewById(com.shifang.edu.R.id.iv_avatar)
            nameText = findViewById(R.id.tv_name)
            descriptionText = findViewById(R.id.tv_description)

            findViewById<View>(R.id.view_personal_info_mask)?.setOnClickListener {
                startEditUserInfo()
            }

            findViewById<RelativeLayout>(R.id.rl_favourite)?.setOnClickListener {
                openFollowsWeb()
            }

            findViewById<RelativeLayout>(R.id.rl_like)?.setOnClickListener {
                openFavouritesWeb()
            }

            // The listener receives the header view so it can hide the coupon red dot inside it
            // after a tap.
            findViewById<RelativeLayout>(R.id.rl_coupons)?.setOnClickListener(CouponClickListener(this, this@UserCenterFragment))
        }
    }

    private fun initRecyclerView(view: View) {

        // Shown by the adapter when items is empty; its action button shows the spinner and
        // retries the fetch.
        val emptyView = LayoutInflater.from(context).inflate(R.layout.empty_data_view, null)
        emptyView.findViewById<TextView>(R.id.action).run {
            visibility = View.VISIBLE
            setOnClickListener {
                swipeRefreshLayout!!.isRefreshing = true
                reloadUserCenter(true)
            }
        }

        swipeRefreshLayout = view.findViewById(com.shifang.edu.R.id.swipe_refresh_layout)
        swipeRefreshLayout!!.setOnRefreshListener(this)
        swipeRefreshLayout!!.setColorSchemeResources(R.color.srl_color1_main_color, R.color.srl_color2_main_color, R.color.srl_color3_main_color)

        recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view)
        recyclerView?.layoutManager = LinearLayoutManager(context)
        adapter = UserCenterAdapter(items)
        adapter!!.setHeaderView(headerView)
        adapter!!.setEmptyView(emptyView)
        // Passing false keeps the header from being shown together with the empty view.
        adapter!!.setHeaderAndEmpty(false)
        adapter!!.onItemChildClickListener = this
        adapter!!.itemClickListener = this
        // The list is delivered whole by buildUserCenterItems, so paging is turned off.
        adapter!!.setEnableLoadMore(false)
        recyclerView!!.adapter = adapter
    }

    private fun startEditUserInfo() {
        BaseX5WebActivity.startForResult(this, getString(R.string.url_edit_user_info, ApiConfig.baseUrl), REQUEST_EDIT_USER_INFO)
    }

    private fun handleAdClick(target: String, adId: Int) {
        // parseLink yields an intent plus tracking type and target; when no intent results, the
        // click is neither tracked nor opened.
        val model = DeepLinkUtils.parseLink(activity, target)
        val intent = model.intent
        val mtaType = model.mtaType
        val mtaTarget = model.mtaTarget
        if (intent == null) {
            return
        }
        MTA.trackAdsClick(activity, "usercenter_ad_click", mtaType, mtaTarget, adId)
        startActivity(intent)
    }

    private fun openCreateLecture() {
        // -1 stands for no liveroom; for example, a liveroom id of 57 leads to
        // startForResult(this, 2, 57, -1).
        val roomId = apiModel?.my_liveroom?.id ?: -1
        if (roomId == -1) {
            CreateLectureActivity.startForResult(this, REQUEST_CREATE_LECTURE, -1, -1)
        } else {
            CreateLectureActivity.startForResult(this, REQUEST_CREATE_LECTURE, roomId, -1)
        }
    }

    private fun openFollowsWeb() {
        val url = getString(R.string.url_follows_web, ApiConfig.baseUrl)
        openWebUrl(url)
    }

    private fun openFavouritesWeb() {
        val url = getString(R.string.url_favourites_web, ApiConfig.baseUrl)
        openWebUrl(url)
    }

    private fun openMessageWeb() {
        val url = getString(R.string.url_message_web, ApiConfig.baseUrl)
        openWebUrl(url)
    }

    private fun openCouponsWeb() {
        val url = getString(R.string.url_coupon_web, ApiConfig.baseUrl)
        openWebUrl(url)
    }

    private fun openSettingsPage() {
        GeneralSettingActivity.startForResult(this, REQUEST_SETTINGS)
    }

    override fun onRefresh() {
        reloadUserCenter(true)
    }

    /**
     * Looks up the data item at the clicked position and dispatches on the tapped child view's id;
     * roomId falls back to -1 when the user has no liveroom.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {

        val item = this.adapter!!.getItem(position)
        if (item != null) {
            val roomId = apiModel!!.my_liveroom?.id ?: -1
            when (view?.id) {
                R.id.ads_layout, R.id.ads_image -> {//广告
                    // A row without an ad model passes an empty target and id -1, which
                    // handleAdClick ends when no intent is produced.
                    val target = item.adsModel?.target ?: ""
                    handleAdClick(target, item.adsModel?.id ?: -1)
                }
                R.id.btn_create_lecture_by_one_key -> {
                    openCreateLecture()
                    MTA.trackEvent("account_center_onekey")
                }
                R.id.rl_intro_create_lecture -> openIntroCreateLecture()
                R.id.btn_record -> {
                    MTA.trackEvent("record_view")
                    XuanwuTracker.trackFragment(this, "uc_record_ck")
                    // The record page opens only when the host BaseActivity's canDownload allows
                    // it; the cast assumes that host type.
                    if ((activity as BaseActivity).canDownload()) {
                        MyRecordActivity.start(this, "record", roomId)
                    }
                }
                R.id.btn_create_lecture -> openCreateLecture()
                R.id.btn_teacher_center -> {
                    // The preference defaults to true, so the first tap clears the teacher-center
                    // red dot and later taps leave it alone.
                    if (PreferenceHelper.getBoolean("user_center_teacher_center_red_dot", true)) {
                        PreferenceHelper.putBoolean("user_center_teacher_center_red_dot", false)
                    }
                    items.forEachIndexed { index, userCenterModel ->
                        if (userCenterModel.type == UserCenterModel.TYPE_SELF_TEACHER) {
                            // Adapter positions include header rows, so each teacher row is
                            // redrawn at index plus headerLayoutCount; with one header, a teacher
                            // row at index 1 becomes notifyItemChanged(2).
                            this.adapter?.notifyItemChanged(index + (this.adapter?.headerLayoutCount ?: 0))
                        }
                    }
                    openTeacherCenter(roomId)
                }
                R.id.view_liveroom_mask -> {
                    if (item.teacherModel == null) {
                        // The warning is only informational; the liveroom detail still opens with
                        // roomId, which may be -1.
                        ToastUtil.showWarning(context!!, "直播间数据为空")
                    }
                    LiveroomDetailActivity.start(activity, roomId)
                }
            }
        }
    }

    private fun openTeacherCenter(roomId: Int) {
        activity?.let {
            TeacherCenterActivity.start(it, roomId)
        }
    }

    private fun openIntroCreateLecture() {
        val fragment = IntroCreateLectureFragment.Factory.createInstance()
        if (activity != null) {
            fragment.show(childFragmentManager, "IntroCreateLectureFragment")
        }
    }

    /**
     * Pages handled natively each return early; any other page, or a null page, falls through to
     * opening the button's url, where an empty url gives a warning toast.
     */
    override fun onBtnClick(adapter: BaseQuickAdapter<*, *>, btnModel: UserCenterModel.BaseBtnModel, position: Int) {
        btnModel.page?.also {
            val page = it
            when (page) {
                "liveroom" -> {
                    LiveroomDetailActivity.start(activity, btnModel.liveroom_id)
                    return
                }
                "message" -> {
                    openMessageWeb()
                    return
                }
                "help" -> {
                    GeneralSettingWebActivity.goWhichSetting(activity, GeneralSettingWebActivity.TYPE_HELP_NOTES, btnModel.url)
                    return
                }
                "user_center_page_my_download" -> {
                    val isAppBackground = (activity as BaseActivity).canDownload()
                    if (isAppBackground) {
                        MyDownloadActivity.start(activity!!)
                        // Clears the download red dot in the model and in preferences, refreshes
                        // the main tab dot, and redraws the row shifted past the header rows.
                        btnModel.showRedDot = false
                        PreferenceHelper.putBoolean("key_red_dot_my_download", false)
                        refreshRecordRedDot()
                        adapter.notifyItemChanged(position + adapter.headerLayoutCount)
                    }
                    return
                }
                "user_center_page_record" -> {
                    val roomId = apiModel!!.my_liveroom?.id ?: -1
                    val isAppBackground = (activity as BaseActivity).canDownload()
                    if (isAppBackground) {
                        MyRecordActivity.start(this, "record", roomId)
                    }
                    return
                }

            }
        }

        val url = btnModel.url
        openWebUrl(url ?: "")

    }

    /**
     * Does nothing while detached; an empty url shows a warning instead of opening a web page.
     */
    private fun openWebUrl(url: String) {

        if (activity == null) {
            return
        }

        if (TextUtils.isEmpty(url)) {
            ToastUtil.showWarning(activity!!, getString(R.string.usercenter_no_url))
        } else {
            BaseX5WebActivity.start(activity, url)
        }
    }

    private fun fetchUserCenter(canUseCache: Boolean) {
        // Requests with an empty parameter map. On failure only the spinner stops; on success the
        // result is stored and cached before the rows are rebuilt.
        ApiService.getInstance().getUserCenter(HashMap())
            .subscribe(object : ToastDialogObserver<UserCenterAPIModel>(context) {
                override fun onFailure(ex: ApiException) {
                    swipeRefreshLayout!!.isRefreshing = false
                }

                override fun onResult(result: UserCenterAPIModel) {
                    apiModel = result
                    swipeRefreshLayout!!.isRefreshing = false
                    // Both caches are written before the rebuild, so the next loadAccountInfo for
                    // this account id sees this result.
                    cacheAccount()
                    cacheAccountWithId()
                    if (apiModel == null) {
                        return
                    }
                    buildUserCenterItems()
                    refreshViews()
                }
            })
    }

    /**
     * Rebuilds rows in a fixed order: an optional ad, then a student or teacher entry, then the
     * services and helper groups when btns is non-empty. apiModel must be non-null.
     */
    private fun buildUserCenterItems() {

        items.clear()

        //广告入口位
        val profileAd = AppCache.getAppConfig()?.profile_ad
        if (profileAd != null) {
            val currentTime = System.currentTimeMillis()
            // The ad counts only with an image url and when now lies inside
            // start_time..expire_time inclusive, compared in milliseconds; with start 1000 and
            // expire 2000, a now of 2000 still shows it.
            if (!TextUtils.isEmpty(profileAd.img_url) && currentTime >= profileAd.start_time && currentTime <= profileAd.expire_time) {
                //构造广告入位model
                val adModel = UserCenterModel(UserCenterModel.TYPE_AD, adsModel = profileAd)
                items.add(adModel)
            }
        }

        //开课入口位
        if (apiModel!!.my_liveroom == null) {
            items.add(UserCenterModel(UserCenterModel.TYPE_SELF_STUDENT))
        } else {
            // A user with a liveroom gets the type 2 teacher entry for it instead.
            apiModel!!.my_liveroom!!.let { items.add(UserCenterModel(UserCenterModel.TYPE_SELF_TEACHER, teacherModel = UserCenterModel.BaseBtnModel(name = it.name, icon = it.avatar_url, liveroom_id = it.id, verifyType = it.verify_type))) }
        }

        // btns is a list of rows; each non-null button is indexed by its page, and a later button
        // with the same page replaces an earlier one.
        apiModel?.btns?.let { listArray ->
            if (listArray.isNotEmpty()) {

                val serviceItems = ArrayList<UserCenterModel.BaseBtnModel>()
                val servicesModel = UserCenterModel(UserCenterModel.TYPE_SERVICES, servicesButtonModels = serviceItems)
                val helperItems = ArrayList<UserCenterModel.BaseBtnModel>()
                val helperModel = UserCenterModel(UserCenterModel.TYPE_HELPER, helperButtonModels = helperItems)

                // My Download always leads the services group and Message is always added; wallet,
                // resell and notes appear only when the server sent those pages.
                servicesModel.servicesButtonModels?.add(UserCenterModel.BaseBtnModel(iconRes = R.drawable.ic_user_center_my_download, name = "我的下载", page = "user_center_page_my_download"))

                val btnMap = HashMap<String, BtnModel>()
                listArray.forEach { item ->
                    item.forEach { btn ->
                        btn?.let {
                            btnMap[btn.page!!] = btn
                        }
                    }
                }
                //钱包
                val walletBtn = btnMap["wallet"]
                if (walletBtn != null) {
                    servicesModel.servicesButtonModels?.add(UserCenterModel.BaseBtnModel(iconRes = R.drawable.ic_user_center_wallet, name = walletBtn.name, page = walletBtn.page, url = walletBtn.url, icon = walletBtn.icon, extraMsg = getBadgeText(walletBtn.page!!)))
                }
                servicesModel.servicesButtonModels?.add(UserCenterModel.BaseBtnModel(iconRes = R.drawable.ic_user_center_msg, name = "消息", page = "message", extraMsg = getBadgeText("message")))
                //分销
                val resellBtn = btnMap["resell"]
                if (resellBtn != null) {
                    servicesModel.servicesButtonModels?.add(UserCenterModel.BaseBtnModel(iconRes = R.drawable.ic_user_center_resell, name = "分销记录", page = resellBtn.page, url = resellBtn.url, icon = resellBtn.icon, extraMsg = getBadgeText(resellBtn.page!!)))
                }
                //笔记
                btnMap["notes"]?.let { notesSetter ->
                    servicesModel.servicesButtonModels?.add(UserCenterModel.BaseBtnModel(iconRes = R.drawable.ic_user_center_notes, name = notesSetter.name, page = notesSetter.page, url = notesSetter.url, icon = notesSetter.icon, extraMsg = getBadgeText(notesSetter.page!!)))
                }

                //客服
                btnMap["customer_service"]?.let { csSetter ->
                    helperModel.helperButtonModels?.add(UserCenterModel.BaseBtnModel(iconRes = R.drawable.ic_user_center_custom_service, name = csSetter.name, page = csSetter.page, url = csSetter.url, icon = csSetter.icon))
                }
                //FAQ
                btnMap["help"]?.let { faqSetter ->
                    helperModel.helperButtonModels?.add(UserCenterModel.BaseBtnModel(iconRes = R.drawable.ic_user_center_faq, name = faqSetter.name, page = faqSetter.page, url = faqSetter.url, icon = faqSetter.icon))
                }

                // Both groups are added even when the helper group ends up with no buttons.
                items.add(servicesModel)
                items.add(helperModel)

                //我的订单
                setupOrderEntry(btnMap)
            }
        }
    }

    /**
     * Wallet and message return badge text when their stat is positive and an empty string when it
     * is zero or less; they return null when the stat is missing, and every other page gets an
     * empty string.
     */
    private fun getBadgeText(page: String): String? {
        when (page) {
            "wallet" -> {
                val balance = apiModel?.stats?.balance
                if (balance != null) {
                    return if (balance > 0) {
                        // balance is divided by 100 before formatting, so a balance of 1234 is
                        // formatted as 12.34.
                        getString(R.string.usercenter_balance, balance.toFloat() / 100)
                    } else {
                        ""
                    }
                }
            }
            "message" -> {
                val unreadCount = apiModel?.stats?.unread_message_count
                if (unreadCount != null) {
                    return if (unreadCount > 0) {
                        getString(R.string.usercenter_unread_message, unreadCount)
                    } else {
                        ""
                    }
                }
            }
            else -> return ""
        }

        // stats missing for wallet or message
        return null
    }

    private fun setupOrderEntry(map: HashMap<String, BtnModel>) {
        // With no stats or coupon count, this returns before the url is stored or the orders
        // listener is set.
        val couponsCount = apiModel?.stats?.coupon_number ?: return
        //红点显示
        if (couponsCount > 0) {
            headerView?.findViewById<View>(R.id.view_coupons_red_dot)?.apply {
                visibility = getCouponRedDotVisibility()
            }
        }

        // The bought url is stored even when it is empty.
        val url = map["bought"]?.url ?: ""
        PreferenceHelper.putString("key_order_pages_url", url)

        headerView?.findViewById<RelativeLayout>(R.id.rl_orders)?.setOnClickListener(OrdersClickListener(url, this@UserCenterFragment, map))
    }

    /**
     * Hides the coupon red dot once the coupons page was opened today by the current account.
     */
    private fun getCouponRedDotVisibility(): Int {
        val couponRedDotVisibility = AppCache.getAccount()?.run {
            // The key is the account id followed by today's formatted date, the same key
            // CouponClickListener sets to true, so the dot stays hidden for the rest of that day.
            if (PreferenceHelper.getBoolean(id.toString() + DateUtil.formatDate(System.currentTimeMillis()), false)) View.GONE else View.VISIBLE
        }
        // With no cached account the result falls back to View.VISIBLE, so the coupon red dot
        // shows when no account is known.
        return couponRedDotVisibility ?: View.VISIBLE
    }

    /**
     * Binds the header first, then swaps the list data, then clears the main tab's red-dot flag.
     */
    private fun refreshViews() {
        bindAccountInfo()
        refreshAdapter()
        clearMainActivityRedDot()
    }

    /**
     * 清除mainActivity的我的微课TAB的小红点
     */
    private fun clearMainActivityRedDot() {
        PreferenceHelper.putBoolean("key_red_dot_mainactivity", false)
    }

    private fun bindAccountInfo() {
        // The header is left untouched unless both account and stats are present.
        val account = apiModel!!.account ?: return
        val status = apiModel!!.stats ?: return

        nameText!!.text = account.nickname
        loadAvatar(account.avatar_url)

        descriptionText!!.text = if (TextUtils.isEmpty(account.introduction)) {
            "一句话形容美丽的自己"
        } else {
            // Windows line breaks become spaces so the intro shows as one line; a lone newline is
            // left as is.
            account.introduction.replace("\r\n", " ")
        }
    }

    private fun refreshAdapter() {
        // Stops any fling before the data is swapped; slideEdge takes the balance, or 0 without
        // stats.
        recyclerView!!.stopScroll()
        adapter!!.slideEdge = apiModel!!.stats?.balance ?: 0
        adapter!!.setNewData(items)
    }

    private fun cacheAccount() {
        if (apiModel != null && apiModel!!.account != null) {
            AppCache.setAccount(apiModel!!.account)
        }
    }

    /**
     * Stores the whole model under the account id, the key that loadAccountInfo reads.
     */
    private fun cacheAccountWithId() {
        if (apiModel != null && apiModel!!.account != null) {
            AppCache.setUserCenter(apiModel!!.account!!.id, apiModel)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The edit-info and create-lecture codes, and 16, always reload, whatever the result code.
        if (requestCode == 16 || requestCode == REQUEST_EDIT_USER_INFO || requestCode == REQUEST_CREATE_LECTURE) {
            reloadUserCenter(true)
        } else if (requestCode == REQUEST_SETTINGS) {

            // A settings result reloads only when it comes back RESULT_OK.
            when (resultCode) {
                Activity.RESULT_OK -> reloadUserCenter(true)
            }
        }
    }

    private fun loadAvatar(avatarUrl: String) {
        // The avatar view is null until the header has been inflated.
        if (avatarImage == null) {
            return
        }
        // The default avatar placeholder serves both while loading and when loading fails.
        Glide.with(context!!)
            .load(avatarUrl)
            .apply(requestOptions
                .placeholder(R.drawable.placeholder_default_avatar)
                .error(R.drawable.placeholder_default_avatar))
            .into(avatarImage!!)
    }

    override fun onEvent(mainThreadEvent: TaggedValueSlot<*>) {
        super.onEvent(mainThreadEvent)
        // Events dispatch on their index: 309 re-runs onInitView, and the two others reload with
        // canUseCache false.
        when (mainThreadEvent.index) {
            309 -> onInitView()
            1541 -> reloadUserCenter(false)
            3073 -> reloadUserCenter(false)
        }
    }

    /**
     * 显示微课tab的红点，当微课tab处于mainActivity中时才需调用
     */
    private fun refreshRecordRedDot() {
        // The tab red dot can be refreshed only when the host is MainActivity.
        if (activity is MainActivity) {
            (activity as MainActivity).setUpRecordRedDot()
        }
    }

    /**
     * Opens the url captured when setupOrderEntry ran; each later run installs a new listener with
     * the current url.
     */
    private class OrdersClickListener internal constructor(private val url: String, private val fragment: UserCenterFragment, private val map: HashMap<String, BtnModel>) : View.OnClickListener {

        override fun onClick(v: View) {
            fragment.openWebUrl(url)
        }
    }

    /**
     * Opens the coupons page, hides the header red dot, then records the per-account, per-day flag
     * that getCouponRedDotVisibility reads.
     */
    private class CouponClickListener internal constructor(private val header: View, private val fragment: UserCenterFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            fragment.openCouponsWeb()
            header.findViewById<View>(R.id.view_coupons_red_dot)?.apply {
                visibility = View.GONE
            }
            AppCache.getAccount()?.let {
                PreferenceHelper.putBoolean(it.id.toString() + DateUtil.formatDate(System.currentTimeMillis()), true)
            }
        }
    }
}
