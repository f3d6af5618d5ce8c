/*
 * Shows a teacher dashboard for one live room: a header with the room's avatar, name and
 * verification state, and a list of count and service items drawn by TeacherCenterAdapter. On
 * create it reads the requested room id and the caller's name from the intent, restores the cached
 * account and user center, and builds the list. loadLiveroom then settles on a room and starts
 * independent requests, and each reply refreshes one part of the adapter. currentLiveroomId is the
 * state that every loader, click handler and URL reads, and userCenterModel supplies the room
 * list, ownership and toolbar content. Scrolling past a threshold switches the toolbar between a
 * transparent and a white style, and child screens or bus events reload only the counts they
 * affect.
 */
package com.calvonia.main.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.calvonia.R
import com.calvonia.AppCache
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.base.event.ContentItem
import com.calvonia.base.model.BaseAccountModel
import com.calvonia.base.model.BaseLiveroomModel
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.channel.activity.CreateChannelActivity
import com.calvonia.channel.model.ChannelListModel
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.lecture.activity.CreateLectureActivity
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.main.adapter.OnInnerItemClickListener
import com.calvonia.main.adapter.TeacherCenterAdapter
import com.calvonia.main.model.UserCenterAPIModel
import com.calvonia.network.ApiService
import com.calvonia.network.audio.ApiConfig
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.activity.MyRecordActivity
import com.calvonia.room.activity.CommentManagementActivity
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.room.activity.RefundActivity
import com.calvonia.room.model.DiscussCountModel
import com.calvonia.room.model.LectureListModel
import com.calvonia.room.model.LiveroomBannerListModel
import com.calvonia.room.model.LiveroomBasicDataModel
import com.calvonia.room.model.LiveroomDataCenterModel
import com.calvonia.room.model.RefundCountModel
import com.calvonia.share.activity.ShareCardActivity
import com.calvonia.util.loadAvatar
import com.calvonia.util.loadVerifyIcon
import com.calvonia.webview.BaseX5WebActivity
import com.calvonia.widget.dialog.LiveroomListDialogFragment
import com.calvonia.widget.touch.TouchAnimator
import com.makeramen.roundedimageview.RoundedImageView
import com.util.StatusBarUtil
import com.util.display.ScreenUtil
import com.util.log.LogUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.TipPopupWindow

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Also receives item clicks from the adapter through OnInnerItemClickListener. Every handler reads
 * currentLiveroomId when the click happens, so after a room switch later clicks go to the new room
 * without rebinding any listener.
 */
class TeacherCenterActivity : BaseActivity(), OnInnerItemClickListener {

    /**
     * True while the white toolbar style is shown. expandToolbar and collapseToolbar flip it and
     * return early when it already has the value they would set. The room switch handler also
     * checks it to decide whether the toolbar title must show the new room at once.
     */
    private var toolbarExpanded = false
    /**
     * The order matters. readExtras must run before loadLiveroom so that selectedLiveroomId is
     * known when the room is resolved. initViews must run before any request, because every loader
     * updates teacherCenterAdapter through ?. and would skip its update while the adapter is still
     * null. currentLiveroomId is still -1 here, so the first loadLiveroom always fetches the user
     * center first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_center)
        StatusBarUtil.setTranslucentStatus(this)
        readExtras()
        loadCachedAccount()
        initViews()
        loadLiveroom(currentLiveroomId, false)
    }


    /**
     * Runs on the main thread. Code 1 reloads the lecture count and code 2 reloads the channel
     * count for the current room. A null event or any other code does nothing. When this screen
     * was opened from LiveroomDetailActivity, it also sets its own result to OK so that caller can
     * see something changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ContentItem<*>?) {
        when (event?.code) {
            1 -> {
                if (fromPage == LiveroomDetailActivity::class.java.simpleName) {
                    setResult(Activity.RESULT_OK)
                }
                loadLectureCount(currentLiveroomId)
            }
            2 -> {
                if (fromPage == LiveroomDetailActivity::class.java.simpleName) {
                    setResult(Activity.RESULT_OK)
                }
                loadChannelCount(currentLiveroomId)
            }
        }
    }

    /**
     * Cleared whenever a child screen returns with any result other than RESULT_OK.
     */
    private var needRefresh = false

    /**
     * Only RESULT_OK results do any work. Each request code maps to a single reload for
     * currentLiveroomId, so returning from the refund screen re-fetches only the refund count.
     * REQUEST_CODE_VERIFY reloads the user center, which redraws the header's verification state.
     * Codes with no case here, such as the VIP code, the live room info code and 257, get only the
     * setResult below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            needRefresh = false
            return
        }
        // The result goes back only when the caller was LiveroomDetailActivity. The match uses the
        // simple class name that start() stored in fromPage.
        if (fromPage == LiveroomDetailActivity::class.java.simpleName) {
            setResult(Activity.RESULT_OK)
        }
        when (requestCode) {
            REQUEST_CODE_TEACHER_CENTER_DISCUSS -> {
                loadDiscussCount(currentLiveroomId)
            }
            REQUEST_CODE_TEACHER_CENTER_REFUND -> {
                loadRefundCount(currentLiveroomId)
            }
            REQUEST_CODE_VERIFY -> {
                loadUserCenter(currentLiveroomId)
            }
            REQUEST_CODE_CHANNEL_LIST -> {
                loadChannelCount(currentLiveroomId)
            }
            REQUEST_CODE_LECTURE_LIST -> {
                loadLectureCount(currentLiveroomId)
            }
            //刷新banner
            AddLiveroomBannerActivity.REQUEST_CODE_LAUNCHER, LiveroomBannerSettingActivity.REQUEST_CODE_BANNER_SEEING -> {
                loadBanners(currentLiveroomId)
            }
        }
    }

    /**
     * Latest user center: it is first seeded from the cache, then replaced by every successful
     * reply from loadUserCenter or from the -1 branch of loadLiveroom.
     */
    private var userCenterModel: UserCenterAPIModel? = null
    /**
     * Re-fetches the user center and redraws the header for liveroomId without changing
     * currentLiveroomId. The header is redrawn only if the reply contains that room. The switch
     * button is shown only when getLiveroomList returns more than one room.
     */
    private fun loadUserCenter(liveroomId: Int) {
        ApiService.getInstance().getUserCenter(HashMap())
                .subscribe(object : ToastDialogObserver<UserCenterAPIModel>(this) {
                    override fun onFailure(ex: ApiException) {
                        // On failure only the refresh spinner stops, and the previous
                        // userCenterModel is kept.
                        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                    }

                    override fun onResult(apiModel: UserCenterAPIModel) {
                        userCenterModel = apiModel

                        when {
                            // Empty branch on purpose: having an own room is enough to go on, and
                            // matching here keeps the when from reaching the managed-room check. A
                            // model with neither an own room nor any managed room shows an error
                            // and stops before the header is touched.
                            userCenterModel?.my_liveroom != null -> {
                            }
                            userCenterModel?.manage_liverooms.isNullOrEmpty() -> {
                                showError(-1, "数据错误，请稍后刷新试试")
                                return
                            }
                        }

                        userCenterModel?.run {
                            findLiveroomById(liveroomId)?.let {
                                updateHeaderInfo(it)
                                showHeaderAvatar(it)
                            }
                            val liveroomList = this.getLiveroomList()
                            setSwitchVisible(liveroomList.size > 1)
                        }
                    }

                })
    }

    /**
     * The verification group is shown only for verify_type 0, and the header avatar is always
     * loaded when a URL exists. For example, at a scroll offset of 200 both the header and toolbar
     * avatars load, and at 100 only the header one loads. A null avatar_url skips both loads but
     * still sets the group's visibility.
     */
    private fun showHeaderAvatar(liveroomModel: BaseLiveroomModel) {
        findViewById<Group>(R.id.group_identify).visibility = if (liveroomModel.verify_type != 0) View.GONE else View.VISIBLE
        val avatarUrl = liveroomModel.avatar_url
        if (avatarUrl != null) {
            findViewById<RoundedImageView>(R.id.iv_avatar).loadAvatar(avatarUrl)
            val computeVerticalScrollOffset = findViewById<RecyclerView>(R.id.recycler_view).computeVerticalScrollOffset()
            // The toolbar avatar is loaded only while the white toolbar showing it is on screen.
            if (computeVerticalScrollOffset > SCROLL_DOWN_THRESHOLD) {
                findViewById<RoundedImageView>(R.id.iv_avatar_tool_bar).loadAvatar(avatarUrl)
            }
        }
    }

    /**
     * Cached account from AppCache. Its id is the key for the cached user center.
     */
    private var accountModel: BaseAccountModel? = null

    /**
     * Gives userCenterModel a value from the cache so the toolbar and the switch button have data
     * before any reply arrives. With no cached account, userCenterModel stays null until a request
     * returns.
     */
    private fun loadCachedAccount() {
        accountModel = AppCache.getAccount()

        accountModel?.let {
            userCenterModel = AppCache.getUserCenter(it.id)
        }

    }

    /**
     * Last banner list, already sorted by descending _priority. Its size decides whether item 21
     * opens the banner settings screen or the add-banner screen.
     */
    private var bannerListModel: LiveroomBannerListModel? = null

    /**
     * Total from the last successful lecture count request. While it is 0, which is also its value
     * before the first reply, item 19 opens lecture creation instead of the lecture list.
     */
    private var lectureListCount: Int = 0

    /**
     * Total from the last successful channel count request. While it is 0, item 18 opens channel
     * creation instead of the channel sort page.
     */
    private var channelListCount: Int = 0

    /**
     * Last refund count, which is also passed to the adapter under item code 36.
     */
    private var refundCountModel: RefundCountModel? = null

    /**
     * Null until initViews. A failed count request leaves the adapter's previous values as they
     * were.
     */
    private var teacherCenterAdapter: TeacherCenterAdapter? = null

    /**
     * Builds the list with the header from createHeaderView and makes this activity the adapter's
     * inner click listener. It also wires the scroll-driven toolbar and pull-to-refresh. The
     * refresh spinner is left on; only loadBasicData's reply and the failure paths of the user
     * center requests turn it off.
     */
    private fun initViews() {
        setupToolbarClicks()
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        teacherCenterAdapter = TeacherCenterAdapter().apply {
            addHeaderView(createHeaderView())
            innerItemClickListener = this@TeacherCenterActivity
        }
        // With no item animator, count updates redraw the rows in place without change animations.
        recyclerView.itemAnimator = null
        recyclerView.adapter = teacherCenterAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Checking the count first means a second run of this code does not stack another
        // decoration and double the 15dp spacing.
        if (findViewById<RecyclerView>(R.id.recycler_view).itemDecorationCount == 0) {
            recyclerView.addItemDecoration(SimpleItemDecoration.create(this, DecorationStyle().apply {
                space = ScreenUtil.dp2px(15f)
                dividerColor = R.color.recycler_view_divider_color_teacher_center
                startInset = 0
                includeFirst = false
            }))
        }


        // Expands the toolbar once the offset passes SCROLL_DOWN_THRESHOLD while scrolling down.
        // It collapses only when an upward scroll reaches the very top. For example, scrolling
        // down to 300 turns the toolbar white, scrolling back up to 100 keeps it white, and only
        // reaching offset 0 with canScrollVertically(-1) false restores the transparent style.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Belongs to this listener only. It is reset at the top so the next downward pass can
            // expand again.
            private var scrollExpanded = false
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                if (dy > 0) {
                    //向下拉
                    val computeVerticalScrollOffset = recyclerView.computeVerticalScrollOffset()
                    if (computeVerticalScrollOffset > SCROLL_DOWN_THRESHOLD && !scrollExpanded) {
                        expandToolbar()
                        // This keeps the expand call from running on every scroll event past the
                        // threshold. expandToolbar also guards itself with toolbarExpanded.
                        scrollExpanded = true
                    }

                } else if (dy < 0) {
                    // 向上拉

                    //说明到顶了
                    if (!recyclerView.canScrollVertically(-1)) {
                        collapseToolbar()
                        scrollExpanded = false
                    }
                }
            }
        })

        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).apply {

            // Scale is on, the spinner starts at 44dp and it rests at 82dp, which keeps it clear
            // of the toolbar area.
            setProgressViewOffset(true, ScreenUtil.dp2px(44f), ScreenUtil.dp2px(40 + 42f))

            // On from the start, so it covers the first load that onCreate begins.
            isRefreshing = true
            setColorSchemeResources(R.color.srl_color1_main_color,
                    R.color.srl_color2_main_color,
                    R.color.srl_color3_main_color)

            // Reloads currentLiveroomId. If no room has been resolved yet the id is still -1, so
            // the user center is fetched again instead.
            setOnRefreshListener {
                loadLiveroom(currentLiveroomId, false)
            }
        }
    }


    /**
     * 滚动超过阈值时切换为白色工具栏，并显示当前直播间的头像和名称
     */
    private fun expandToolbar() {
        // This guard and the one in collapseToolbar keep the two calls alternating, so
        // the fade animation and the layout rules are applied only once per change.
        if (toolbarExpanded) {
            return
        }
        toolbarExpanded = true

        // The status bar is put into light mode to match the white background that follows.
        StatusBarUtil.setStatusBarLightMode(this)

        findViewById<RelativeLayout>(R.id.rl_tb_root_teacher_center).apply {
            // Starting at 0.7 alpha and animating to 1 over 200 ms gives a short fade instead of
            // an instant jump. collapseToolbar uses the same fade.
            alpha = 0.7f
            background = ContextCompat.getDrawable(this@TeacherCenterActivity, R.color.white)
            animate().alpha(1f).setDuration(200).start()
        }
        findViewById<View>(R.id.view_status_bar).apply {
            alpha = 0.7f
            background = ContextCompat.getDrawable(this@TeacherCenterActivity, R.color.white)
            animate().alpha(1f).setDuration(200).start()
        }
        findViewById<ImageView>(R.id.iv_shadow_masker).apply {
            visibility = View.VISIBLE
        }

        findViewById<ImageView>(R.id.tv_left_btn_toolbar).apply {
            setImageResource(R.drawable.ic_back_light)
        }


        findViewById<TextView>(R.id.tv_switch_liveroom_toolbar).apply {
            setTextColor(ContextCompat.getColor(this@TeacherCenterActivity, R.color.weike_main_color_orange))
            setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this@TeacherCenterActivity, R.drawable.ic_switch_red_teacher_center), null, null, null)
        }

        findViewById<TextView>(R.id.tv_title_toolbar).apply {
            //移除居中
            (layoutParams as RelativeLayout.LayoutParams).let {
                it.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                // END_OF and START_OF place the title between the toolbar avatar and the switch
                // button, so the name uses only the space between them.
                it.addRule(RelativeLayout.END_OF, this@TeacherCenterActivity.findViewById<RoundedImageView>(R.id.iv_avatar_tool_bar).id)
                it.addRule(RelativeLayout.START_OF, this@TeacherCenterActivity.findViewById<TextView>(R.id.tv_switch_liveroom_toolbar).id)
                it.addRule(RelativeLayout.CENTER_VERTICAL)
                it.marginStart = ScreenUtil.dp2px(5f)
                // Assigning layoutParams back makes the view apply the changed rules.
                layoutParams = it
            }
        }

        // The name and avatar are filled in only when userCenterModel contains the current room.
        // Otherwise the toolbar turns white but keeps its previous title text.
        userCenterModel?.let { userCenter ->
            val liveroomModel = userCenter.findLiveroomById(currentLiveroomId)
            liveroomModel?.run {

                findViewById<TextView>(R.id.tv_title_toolbar).apply {
                    setTextColor(ContextCompat.getColor(this@TeacherCenterActivity, R.color.weike_text_main))
                    text = this@run.name
                    textSize = 14f
                }

                findViewById<RoundedImageView>(R.id.iv_avatar_tool_bar).apply {
                    visibility = View.VISIBLE
                    loadAvatar(this@run.avatar_url)
                }
            }
        }

    }

    /**
     * Undoes expandToolbar: transparent background, hidden shadow, dark back icon, white switch
     * label and a centred title.
     */
    private fun collapseToolbar() {
        if (!toolbarExpanded) {
            return
        }
        toolbarExpanded = false


        findViewById<RelativeLayout>(R.id.rl_tb_root_teacher_center).apply {
            alpha = 0.7f
            background = ContextCompat.getDrawable(this@TeacherCenterActivity, R.color.transparent)
            animate().alpha(1f).setDuration(200).start()
        }
        findViewById<ImageView>(R.id.iv_shadow_masker).apply {
            visibility = View.GONE
        }
        findViewById<View>(R.id.view_status_bar).apply {
            alpha = 0.7f
            background = ContextCompat.getDrawable(this@TeacherCenterActivity, R.color.transparent)
            animate().alpha(1f).setDuration(200).start()
        }

        findViewById<ImageView>(R.id.tv_left_btn_toolbar).apply {
            setImageResource(R.drawable.ic_back_dark)
        }

        findViewById<TextView>(R.id.tv_switch_liveroom_toolbar).apply {
            setTextColor(ContextCompat.getColor(this@TeacherCenterActivity, R.color.white))
            setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this@TeacherCenterActivity, R.drawable.ic_switch_teacher_center), null, null, null)
        }

        // This undoes the rules added in expandToolbar. If END_OF or START_OF stayed,
        // CENTER_HORIZONTAL would not centre the title.
        findViewById<TextView>(R.id.tv_title_toolbar).apply {
            //居中处理
            (layoutParams as RelativeLayout.LayoutParams).let {
                it.removeRule(RelativeLayout.END_OF)
                it.removeRule(RelativeLayout.START_OF)
                it.marginStart = ScreenUtil.dp2px(0f)
                it.addRule(RelativeLayout.CENTER_HORIZONTAL)
                layoutParams = it
            }
        }

        // The fixed page title comes back and the toolbar avatar is hidden only when
        // userCenterModel contains the current room.
        userCenterModel?.let { userCenter ->
            val liveroomModel = userCenter.findLiveroomById(currentLiveroomId)

            liveroomModel?.run {

                findViewById<TextView>(R.id.tv_title_toolbar).apply {
                    setTextColor(ContextCompat.getColor(this@TeacherCenterActivity, R.color.white))
                    text = "讲师中心"
                    textSize = 18f
                }

                findViewById<RoundedImageView>(R.id.iv_avatar_tool_bar).apply {
                    visibility = View.GONE
                }
            }
        }
    }

    /**
     * The back button calls onBackPressed. The switch button does nothing while userCenterModel is
     * null.
     */
    private fun setupToolbarClicks() {
        findViewById<ImageView>(R.id.tv_left_btn_toolbar).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.tv_switch_liveroom_toolbar).setOnClickListener {
            userCenterModel?.run {
                showLiveroomPicker(this@TeacherCenterActivity, currentLiveroomId, object : LiveroomListDialogFragment.OnRoomSelectedListener {
                    override fun onRoomSelected(liveroomModel: BaseLiveroomModel) {
                        // Picking the room already shown returns early, so no request is repeated.
                        if (currentLiveroomId == liveroomModel.id) {
                            return
                        }
                        // currentLiveroomId is set before loadLiveroom, so the ownership check
                        // inside it and all later clicks use the new room. The true argument turns
                        // the spinner on.
                        currentLiveroomId = liveroomModel.id
                        loadLiveroom(liveroomModel.id, true)

                        val computeVerticalScrollOffset = findViewById<RecyclerView>(R.id.recycler_view).computeVerticalScrollOffset()
                        // When the white toolbar is showing, the new room's avatar and name go
                        // into it at once. Otherwise expandToolbar fills them in on the next
                        // expansion.
                        if (toolbarExpanded) {
                            updateToolbarTitle(liveroomModel)
                        }
                    }
                })
            }
        }
    }

    private fun updateToolbarTitle(liveroomModel: BaseLiveroomModel) {
        findViewById<RoundedImageView>(R.id.iv_avatar_tool_bar).loadAvatar(liveroomModel.avatar_url)
        findViewById<TextView>(R.id.tv_title_toolbar).text = liveroomModel.name
    }

    /**
     * -1 means no room has been resolved yet. Header entries return early on it, and loadLiveroom
     * takes it as a request to fetch the user center first.
     */
    private var currentLiveroomId: Int = -1

    /**
     * Room the caller asked for through start(). A value of -1 lets resolveLiveroomId pick the
     * first room with a valid id.
     */
    private var selectedLiveroomId: Int = -1
    /**
     * Simple class name of the context that called start(). It is compared with
     * LiveroomDetailActivity to decide whether results are sent back.
     */
    private var fromPage: String = ""
    /**
     * With no intent this returns early, and both fields keep their defaults.
     */
    private fun readExtras() {
        val extras = intent
        if (null == extras) {
            return
        }
        selectedLiveroomId = extras.getIntExtra("selected_liveroom_id", -1)
        fromPage = extras.getStringExtra("from")
    }

    /**
     * Loads in two stages. With -1 it fetches the user center, saves it, shows the first room in
     * the header, resolves which room to show and calls itself again with that id. With a real id
     * it starts seven independent requests; their replies can arrive in any order and each updates
     * its own part of the screen. For example, a requested id 42 with rooms [7, 9] resolves to 7,
     * and the second call then loads room 7.
     */
    private fun loadLiveroom(liveroomId: Int, needLoading: Boolean) {
        when (liveroomId) {
            -1 -> {

                ApiService.getInstance().getUserCenter(HashMap())
                        .subscribe(object : ToastDialogObserver<UserCenterAPIModel>(this) {
                            override fun onFailure(ex: ApiException) {
                                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                            }

                            override fun onResult(apiModel: UserCenterAPIModel) {
                                userCenterModel = apiModel

                                when {
                                    userCenterModel?.my_liveroom != null -> {
                                    }
                                    userCenterModel?.manage_liverooms.isNullOrEmpty() -> {
                                        showError(-1, "数据错误，请稍后刷新试试")
                                        return
                                    }
                                }

                                userCenterModel?.run {
                                    saveAccount()
                                    // The header first shows the first room, even if the caller
                                    // asked for another one. The recursive call's loadUserCenter
                                    // then redraws the header for the resolved room.
                                    currentLiveroomId = this.getLiveroomList().first().id
                                    updateHeaderInfo(this.getLiveroomList().first())
                                    setSwitchVisible(this.getLiveroomList().size > 1)

                                    // parsed from Intent: liveroomId
                                    val liveroomId = resolveLiveroomId(this, selectedLiveroomId)
                                    // -1 means resolution failed and resolveLiveroomId has already
                                    // shown an error, so nothing more is loaded.
                                    if (liveroomId != -1) {
                                        currentLiveroomId = liveroomId
                                        loadLiveroom(liveroomId, needLoading)
                                    }
                                }
                            }
                        })
            }
            else -> {
                // needLoading only turns the spinner on. Among these loaders, only loadBasicData's
                // reply and loadUserCenter's failure turn it off.
                if (needLoading) {
                    findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
                }
                loadBasicData(liveroomId)
                loadDiscussCount(liveroomId)
                loadRefundCount(liveroomId)
                loadChannelCount(liveroomId)
                loadLectureCount(liveroomId)
                loadUserCenter(liveroomId)
                loadBanners(liveroomId)

                // Ownership compares the user's own room id with currentLiveroomId. With no own
                // room, the -1 default does not match a resolved id, so managed rooms count as not
                // owned.
                val isOwner = (userCenterModel?.my_liveroom?.id ?: -1) == currentLiveroomId
                setAdapterExpanded(isOwner)

            }
        }
    }

    /**
     * Failure shows a tip with the exception message and keeps the stored list.
     */
    private fun loadBanners(liveroomId: Int) {
        ApiService.getInstance().getBannerList(liveroomId).subscribe(object : ToastDialogObserver<LiveroomBannerListModel>(this) {
            override fun onFailure(error: ApiException?) {
                error?.run {
                    printStackTrace()
                    showTipMessage(TipPopupWindow.Tip.ERROR, "数据错误：${this.message}，请刷新重试")
                }
            }

            override fun onResult(model: LiveroomBannerListModel) {

                LogUtil.info("LiveroomBannerSettingActivity::onNetworkResponse", "LiveroomBannerListModel = $model")

                // Highest _priority first, so priorities 1, 5 and 3 become 5, 3 and 1. A null
                // banners list stays null.
                model.banners = model.banners?.sortedByDescending { it._priority }?.toMutableList()
                bannerListModel = model
                // 21 is the banner item code that onInnerItemClick also uses. Only the last
                // argument carries data.
                teacherCenterAdapter?.updateCountItems(21, null, null, null, null, bannerListModel)

            }
        })
    }

    /**
     * Passes ownership to the adapter's service section.
     */
    private fun setAdapterExpanded(isOwner: Boolean) {
        teacherCenterAdapter?.updateServicesItem(isOwner)
    }

    /**
     * The switch button is hidden when only one room exists, because there is nothing to switch
     * to.
     */
    private fun setSwitchVisible(visible: Boolean) {
        findViewById<TextView>(R.id.tv_switch_liveroom_toolbar).apply {
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Fills the adapter header for one room, and returns early when the adapter or its header
     * layout is missing. For a room the user manages but does not own, it puts a marker icon after
     * the name and shows a tip naming the room where new lectures and channels will be created.
     * For the user's own room both the marker and the tip are removed.
     */
    private fun updateHeaderInfo(liveroomModel: BaseLiveroomModel) {

        val headerLayout = teacherCenterAdapter?.headerLayout ?: return

        headerLayout.findViewById<RoundedImageView>(R.id.iv_avatar).loadAvatar(liveroomModel.avatar_url)

        val nameView = headerLayout.findViewById<TextView>(R.id.tv_liveroom_name)
        nameView.text = liveroomModel.name
        val myLiveroomId = userCenterModel?.my_liveroom?.id ?: -1
        val isOwner = myLiveroomId == liveroomModel.id
        if (!isOwner) {
            nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_manager_liveroom_teacher_center), null)
            findViewById<TextView>(R.id.tv_manager_room_create_tips)?.run {
                text = "将会在「${liveroomModel.name.abbreviateName()}」的直播间创建专栏、课程"
            }
            findViewById<TextView>(R.id.tv_manager_room_create_tips)?.visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.tv_manager_room_create_tips)?.visibility = View.GONE
            nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        // Clicks on the unverified entry all go to openLiveroomVerify, which only opens
        // verification for the user's own room.
        val isUnVerify = liveroomModel.verify_type == 0
        // verify_type 0 is treated as unverified. In that case the identify entry gets scale touch
        // feedback and verification clicks, and the badge icon is hidden. Any other value hides
        // the entry and loads the badge for that type.
        if (isUnVerify) {
            TouchAnimator.helper.attachScaleListener(
                    findViewById<RoundedImageView>(R.id.iv_identify_bg),
                    findViewById<RoundedImageView>(R.id.iv_identify_bg),
                    findViewById<TextView>(R.id.tv_identify_desc),
                    findViewById<TextView>(R.id.tv_identify_tips)
            )
            bindIdentifyClicks(findViewById<RoundedImageView>(R.id.iv_identify_bg),
                    findViewById<TextView>(R.id.tv_identify_desc),
                    findViewById<TextView>(R.id.tv_identify_tips))
            TouchAnimator.helper.attachGroupScaleListener(
                    findViewById<RoundedImageView>(R.id.iv_identify_bg),
                    findViewById<TextView>(R.id.tv_identify_desc),
                    findViewById<TextView>(R.id.tv_identify_tips)
            )
            headerLayout.findViewById<Group>(R.id.group_identify).apply {
                visibility = View.VISIBLE
            }.setOnClickListener {
                openLiveroomVerify("请使用直播间创建者的账号进行认证")
            }

            headerLayout.findViewById<RoundedImageView>(R.id.iv_identify_icon).apply {
                visibility = View.GONE
            }
        } else {
            headerLayout.findViewById<Group>(R.id.group_identify).visibility = View.GONE
            headerLayout.findViewById<RoundedImageView>(R.id.iv_identify_icon).let {
                it.visibility = View.VISIBLE
                it.loadVerifyIcon(liveroomModel.verify_type)
            }
        }

    }

    /**
     * Gives each view passed in the same verification click, so a tap on any part of the entry
     * starts verification.
     */
    private fun bindIdentifyClicks(vararg views: View) {
        views.forEach {
            it.setOnClickListener {
                openLiveroomVerify("请使用直播间创建者的账号进行认证")
            }
        }
    }

    /**
     * Only the owner of the current room can verify it. With no own room (-1), or when the current
     * room is a different one, a one-button dialog shows the tip; for example, own room 7 with
     * current room 9 shows the dialog. Otherwise the verification page opens for a result, and
     * REQUEST_CODE_VERIFY makes onActivityResult reload the user center.
     */
    private fun openLiveroomVerify(tip: String) {
        val myLiveroomId = userCenterModel?.my_liveroom?.id ?: -1
        if (myLiveroomId == -1 || myLiveroomId != currentLiveroomId) {
            CustomDialog.Builder(this)
                    .setTitle(tip)
                    .setPositiveText(R.string.ok)
                    .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                    .setPositiveListener(CustomDialog.ButtonClickListener { dialog, _ -> dialog.dismiss() })
                    .show()
        } else {
            // The string resource is formatted with the API base URL and the current room id.
            val url = getString(R.string.url_liveroom_verify, ApiConfig.baseUrl, currentLiveroomId)
            BaseX5WebActivity.startForResult(this@TeacherCenterActivity, url, REQUEST_CODE_VERIFY)
        }
    }

    /**
     * Returns the room id to show, or -1 after showing an error. A requested id is kept only if
     * getLiveroomList contains it. Otherwise, and also when no room was requested, the first room
     * whose id is not -1 is taken. For example, a request for 9 with rooms [7, 9] gives 9, a
     * request for -1 gives 7, and a list where every id is -1 gives -1 and an error.
     */
    private fun resolveLiveroomId(userCenterModel: UserCenterAPIModel, defaultLiveroomId: Int): Int {
        when {
            userCenterModel.my_liveroom != null -> {
            }
            userCenterModel.manage_liverooms.isNullOrEmpty() -> {
                showError(-1, "数据错误，请稍后刷新试试")
                return -1
            }
        }

        var desId = defaultLiveroomId
        when (desId) {
            -1 -> {
                for (it in userCenterModel.getLiveroomList()) {
                    if (it.id != -1) {
                        desId = it.id
                        break
                    }
                }
                if (desId == -1) {
                    showError(-1, "数据错误，请稍后刷新试试")
                    return desId
                }
                return desId
            }
            else -> {
                val isExist = userCenterModel.getLiveroomList().any { it.id == defaultLiveroomId }
                when {
                    isExist -> {
                        return desId
                    }
                    else -> {
                        desId = -1
                        for (it in userCenterModel.getLiveroomList()) {
                            if (it.id != -1) {
                                desId = it.id
                                break
                            }
                        }
                        if (desId == -1) {
                            showError(-1, "数据错误，请稍后刷新试试")
                            return desId
                        }
                    }
                }
                return desId
            }
        }
    }

    /**
     * Shows an error tip formatted as code, colon, message. Callers pass -1 for local data errors
     * and the server code for failed requests.
     */
    private fun showError(code: Int, msg: String) {
        showTipMessage(TipPopupWindow.Tip.ERROR, "$code: $msg")
    }

    /**
     * Inflated with no parent, so the root's layout attributes are not applied at this point.
     * Every entry returns early while currentLiveroomId is -1, so taps made before the first load
     * do nothing.
     */
    private fun createHeaderView(): View {
        return layoutInflater.inflate(R.layout.header_teacher_center, null).apply {

            findViewById<TextView>(R.id.tv_my_content).setOnClickListener {
                if (currentLiveroomId == -1) {
                    return@setOnClickListener
                }
                LiveroomDetailActivity.start(this@TeacherCenterActivity, currentLiveroomId)
            }

            //我的记录
            findViewById<TextView>(R.id.tv_record).setOnClickListener {
                if (currentLiveroomId == -1) {
                    return@setOnClickListener
                }
                MyRecordActivity.start(this@TeacherCenterActivity, "record", currentLiveroomId)
            }


            //创建课程
            findViewById<TextView>(R.id.tv_create_lecture).setOnClickListener {
                if (currentLiveroomId == -1) {
                    return@setOnClickListener
                }

                openCreateLecture()
            }

            //创建专栏
            findViewById<TextView>(R.id.tv_create_channel).setOnClickListener {
                if (currentLiveroomId == -1) {
                    return@setOnClickListener
                }

                openCreateChannel()
            }

            // Set here so verification can start even before updateHeaderInfo first runs.
            findViewById<Group>(R.id.group_identify).apply {
                setOnClickListener {
                    openLiveroomVerify("请使用直播间创建者的账号进行认证")
                }
            }
        }
    }

    /**
     * Started with REQUEST_CODE_LECTURE_LIST, so a successful creation makes onActivityResult
     * reload the lecture count.
     */
    private fun openCreateLecture() {
        CreateLectureActivity.startForResult(this@TeacherCenterActivity, REQUEST_CODE_LECTURE_LIST, currentLiveroomId, -1)
    }

    /**
     * Started with REQUEST_CODE_CHANNEL_LIST, so a successful creation makes onActivityResult
     * reload the channel count.
     */
    private fun openCreateChannel() {
        CreateChannelActivity.startForResult(this@TeacherCenterActivity, currentLiveroomId, true, REQUEST_CODE_CHANNEL_LIST)
    }


    private var basicDataModel: LiveroomBasicDataModel? = null
    /**
     * Asks the data center for its basic section only. On success this is the one reply that stops
     * the refresh spinner, and a null basic_data leaves the adapter unchanged. On failure the
     * spinner also stops and the server code and message are shown.
     */
    private fun loadBasicData(liveroomId: Int) {
        val params: MutableMap<String, Any> = HashMap<String, Any>().apply {
            put("data_type", "basic")
        }
        ApiService.getInstance().getDataCenter(liveroomId, params)
                .subscribe(object : ToastDialogObserver<LiveroomDataCenterModel>(this) {
                    override fun onResult(model: LiveroomDataCenterModel) {
                        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                        basicDataModel = model.basic_data
                        basicDataModel?.run {
                            teacherCenterAdapter?.updateLiveroomBasicData(this)
                        }
                    }

                    override fun onFailure(e: ApiException) {
                        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
                        showError(e.code, e.msg)
                    }
                })
    }

    private var discussCountModel: DiscussCountModel? = null
    /**
     * Sends the invite parameters from the starting intent with the request. Failures are ignored
     * and the previous count stays on screen. 20 is the comment item code in onInnerItemClick.
     */
    private fun loadDiscussCount(liveroomId: Int) {

        val inviteParams = InviteParamsUtil.getMapExtra(intent)

        ApiService.getInstance().getDiscussCount(liveroomId, inviteParams)
                .subscribe(object : ToastDialogObserver<DiscussCountModel>(this, false) {
                    override fun onFailure(e: ApiException) {
                    }

                    override fun onResult(model: DiscussCountModel) {
                        discussCountModel = model
                        teacherCenterAdapter?.updateCountItems(20, null, null, null, discussCountModel, null)
                    }
                })
    }

    /**
     * Same pattern as loadDiscussCount. 36 is the refund item code in onInnerItemClick.
     */
    private fun loadRefundCount(liveroomId: Int) {
        val inviteParams = InviteParamsUtil.getMapExtra(intent)

        ApiService.getInstance().getRefundCount(liveroomId, inviteParams)
                .subscribe(object : ToastDialogObserver<RefundCountModel>(this, false) {
                    override fun onFailure(e: ApiException) {
                    }

                    override fun onResult(model: RefundCountModel) {
                        refundCountModel = model
                        teacherCenterAdapter?.updateRefundCount(36, null, refundCountModel)
                    }
                })

    }

    /**
     * Only the total is needed: limit 1 with need_all_count 1 asks for a single item plus
     * total_count. The _t timestamp makes every request's parameters differ. The total goes to the
     * adapter under code 18 and into channelListCount.
     */
    private fun loadChannelCount(liveroomId: Int) {
        val params: MutableMap<String, Any> = HashMap<String, Any>().apply {
            put("limit", 1)
            put("offset", 0)
            put("need_all_count", 1)
            put("_t", System.currentTimeMillis())
        }

        ApiService.getInstance().getChannelList(liveroomId, params)
                .subscribe(object : ToastDialogObserver<ChannelListModel>(this, false) {
                    override fun onFailure(e: ApiException) {
                    }

                    override fun onResult(model: ChannelListModel) {
                        teacherCenterAdapter?.updateCountItems(18, null, model, null, null, null)
                        channelListCount = model.total_count
                    }
                })

    }

    /**
     * Same single-item query as loadChannelCount, but against the lecture list. The total goes
     * under code 19 and decides where item 19 leads.
     */
    private fun loadLectureCount(liveroomId: Int) {
        val params: MutableMap<String, Any> = HashMap<String, Any>().apply {
            put("limit", 1)
            put("offset", 0)
            put("need_all_count", 1)
            put("_t", System.currentTimeMillis())
        }

        ApiService.getInstance().getLectureList(liveroomId, params)
                .subscribe(object : ToastDialogObserver<LectureListModel>(this, false) {
                    override fun onFailure(e: ApiException) {
                    }

                    override fun onResult(model: LectureListModel) {
                        teacherCenterAdapter?.updateCountItems(19, null, null, model, null, null)
                        lectureListCount = model.total_count
                    }
                })

    }

    /**
     * Dispatches on the item type code from the adapter. Most entries open a web page whose URL is
     * a string resource formatted with the API base URL and currentLiveroomId. Entries opened with
     * one of the REQUEST_CODE constants can reload their data when they return. Unknown types do
     * nothing.
     */
    override fun onInnerItemClick(view: View, type: Int) {
        when (type) {
            1, 3, 4, 5 -> {
                //数据统计
                BaseX5WebActivity.start(this@TeacherCenterActivity
                        , getString(R.string.url_liveroom_data_center, ApiConfig.baseUrl, currentLiveroomId))
            }
            2 -> {
                //粉丝详情
                BaseX5WebActivity.start(this@TeacherCenterActivity
                        , getString(R.string.url_teacher_center_followers, ApiConfig.baseUrl, currentLiveroomId))
            }
            17 -> {
                //直播间信息
                BaseX5WebActivity.startForResult(this@TeacherCenterActivity
                        , getString(R.string.url_liveroom_info, ApiConfig.baseUrl, currentLiveroomId), REQUEST_CODE_LIVEROOM_INFO)
            }
            18 -> {
                //专栏
                if (channelListCount <= 0) {
                    openCreateChannel()
                } else {
                    BaseX5WebActivity.startForResult(this@TeacherCenterActivity
                            , getString(R.string.url_teacher_center_channel_sort, ApiConfig.baseUrl, currentLiveroomId), REQUEST_CODE_CHANNEL_LIST)
                }
            }
            19 -> {
                //课程
                if (lectureListCount <= 0) {
                    openCreateLecture()
                } else {
                    BaseX5WebActivity.startForResult(this@TeacherCenterActivity
                            , getString(R.string.url_teacher_center_lecture_sort, ApiConfig.baseUrl, currentLiveroomId), REQUEST_CODE_LECTURE_LIST)
                }
            }
            20 -> {
                //评论
                CommentManagementActivity.startForResult(this@TeacherCenterActivity, currentLiveroomId, REQUEST_CODE_TEACHER_CENTER_DISCUSS)
            }
            21 -> {
                //首页banner设置
                if (PreferenceHelper.getBoolean("hasShowLiveroomRedDot", false)) {
                    PreferenceHelper.putBoolean("hasShowLiveroomRedDot", true)
                    teacherCenterAdapter?.refreshBannerCount()
                }
                // No banners, or an unknown list, leads to the add screen; one or more banners
                // lead to the settings screen. onActivityResult reloads the banners for both
                // screens' request codes.
                val count = bannerListModel?.banners?.size ?: 0
                if (count > 0) {
                    LiveroomBannerSettingActivity.startForResult(this@TeacherCenterActivity, currentLiveroomId)
                } else {
                    AddLiveroomBannerActivity.start(this@TeacherCenterActivity, currentLiveroomId, null, true)
                }
            }
            33 -> {
                //分享卡片
                val intent = ShareCardActivity.newIntent(this@TeacherCenterActivity, "liveroom", currentLiveroomId)
                startActivity(intent)
            }
            34 -> {
                //会员
                BaseX5WebActivity.startForResult(this@TeacherCenterActivity
                        , getString(R.string.url_liveroom_vip_setting, ApiConfig.baseUrl, currentLiveroomId), REQUEST_CODE_TEACHER_CENTER_VIP, InviteParamsUtil.getMapExtraOrNull(intent))
            }
            35 -> {
                //优惠券
                BaseX5WebActivity.startForResult(this@TeacherCenterActivity
                        , getString(R.string.url_liveroom_coupon, ApiConfig.baseUrl, currentLiveroomId), 257)
            }
            36 -> {
                //退款
                RefundActivity.startForResult(this@TeacherCenterActivity, currentLiveroomId, REQUEST_CODE_TEACHER_CENTER_REFUND)
            }
            49 -> {
                //管理员
                openManage(currentLiveroomId)
            }
            50 -> {
                //黑名单
                openBlacklist(currentLiveroomId)
            }
            65 -> {
                BaseX5WebActivity.startForResult(this@TeacherCenterActivity
                        , getString(R.string.url_teacher_center_go_home_page, ApiConfig.baseUrl, currentLiveroomId), 257)
            }
            66 -> {
                // The custom service URL is a plain string resource, so openWebPage's empty check
                // decides between a warning toast and opening the page.
                val url = getString(R.string.url_teacher_center_custom_services)
                openWebPage(url)
            }
            // Types 81 to 85 open fixed content items with a fixed inviter. Their target does not
            // depend on the current room.
            81 -> {
                RecordLectureDetailActivity.start(this@TeacherCenterActivity, 13047815, InviteParamsUtil.buildInviterParams(43059926))
            }
            82 -> {
                RecordLectureDetailActivity.start(this@TeacherCenterActivity, 13048801, InviteParamsUtil.buildInviterParams(43059926))
            }
            83 -> {
                RecordLectureDetailActivity.start(this@TeacherCenterActivity, 13048708, InviteParamsUtil.buildInviterParams(43059926))
            }
            84 -> {
                RecordLectureDetailActivity.start(this@TeacherCenterActivity, 13121608, InviteParamsUtil.buildInviterParams(43059926))
            }
            85 -> {
                ChannelDetailActivity.start(this@TeacherCenterActivity, 530684, InviteParamsUtil.buildInviterParams(43059926))
            }
        }
    }


    /**
     * The parameter has the same name as the field and hides it. Callers pass the field's value.
     */
    private fun openManage(currentLiveroomId: Int) {
        val url = getString(R.string.url_liveroom_manage, ApiConfig.baseUrl, currentLiveroomId)
        BaseX5WebActivity.startForResult(this@TeacherCenterActivity, url, 257)
    }

    /**
     * Like openManage, it uses request code 257, which has no case in onActivityResult.
     */
    private fun openBlacklist(currentLiveroomId: Int) {
        val url = getString(R.string.url_liveroom_blacklist, ApiConfig.baseUrl, currentLiveroomId)
        BaseX5WebActivity.startForResult(this@TeacherCenterActivity, url, 257)
    }

    private fun openWebPage(url: String) {
        if (TextUtils.isEmpty(url)) {
            ToastUtil.showWarning(this@TeacherCenterActivity, getString(R.string.usercenter_no_url))
        } else {
            BaseX5WebActivity.start(this@TeacherCenterActivity, url)
        }
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }

    /**
     * onActivityResult has a case for every request code here except VIP and LIVEROOM_INFO.
     */
    companion object {

        const val REQUEST_CODE_TEACHER_CENTER_DISCUSS = 121
        const val REQUEST_CODE_TEACHER_CENTER_VIP = 122
        const val REQUEST_CODE_TEACHER_CENTER_REFUND = 123
        const val REQUEST_CODE_VERIFY = 124
        const val REQUEST_CODE_CHANNEL_LIST = 125
        const val REQUEST_CODE_LECTURE_LIST = 126
        const val REQUEST_CODE_LIVEROOM_INFO = 127

        /**
         * Scroll offset in pixels beyond which the white toolbar applies. The scroll listener and
         * showHeaderAvatar both compare computeVerticalScrollOffset against it.
         */
        const val SCROLL_DOWN_THRESHOLD: Int = 150

        /**
         * Puts the room id and the caller's simple class name into the intent. fromPage later
         * compares that name with LiveroomDetailActivity. The tracker extra uses fromName when the
         * caller is a BaseActivity. A requestCode of -1 starts the screen normally. Any other code
         * uses startActivityForResult, but only when the context is an Activity; otherwise nothing
         * starts.
         */
        fun start(context: Context, liveroomId: Int, requestCode: Int = -1) {
            val intent = Intent(context, TeacherCenterActivity::class.java)
            intent.putExtra("selected_liveroom_id", liveroomId)
            intent.putExtra("from", context.javaClass.simpleName)

            if (context is BaseActivity) {
                intent.putExtra("tracker_helper_intent_key_from_activity_page", context.fromName)
            } else {
                intent.putExtra("tracker_helper_intent_key_from_activity_page", context.javaClass.simpleName)
            }

            if (requestCode == -1) {
                context.startActivity(intent)
            } else if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            }
        }
    }
}
