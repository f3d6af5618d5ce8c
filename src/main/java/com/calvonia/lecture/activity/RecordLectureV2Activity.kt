/*
 * Hosts a lecture-listening screen that loads a lecture through a LecturePresenter and shows one
 * of several page views, chosen by the lecture's record type and the viewer's role. The presenter
 * reports back through updateView with Message codes. Code 1 carries a LectureInfoModel: it sets
 * up the toolbar, download icon and floating menu, rebinds the bottom pay panel, and picks or
 * reuses a page. Codes that updateView does not list go straight to the current page. Lifecycle
 * calls are relayed to the page, and the presenter's isChannelPanelEnabled flag is true only
 * between onResume and onPause. onCreate must run first, because later code dereferences the
 * presenter and bottom panel it builds with !!.
 */
package com.calvonia.lecture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.design.widget.FloatingActionButton
import android.support.transition.Scene
import android.support.transition.TransitionManager
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.calvonia.R
import com.calvonia.account.fragment.BindPhoneDialogFragment
import com.calvonia.base.IView
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.model.BaseDiscountModel
import com.calvonia.cache.base.DownloadManager
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.PPT
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.helper.LectureMenuHelper
import com.calvonia.lecture.helper.LecturePayPanel
import com.calvonia.lecture.helper.LecturePresenter
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.lecture.page.AudioLectureListenerPage
import com.calvonia.lecture.page.AudioLectureNormalOutPage
import com.calvonia.lecture.page.BaseVideoPage
import com.calvonia.lecture.page.LecturePageView
import com.calvonia.lecture.page.LecturePlayerPage
import com.calvonia.lecture.page.VideoLectureListenerPage
import com.calvonia.lecture.page.VideoLectureNormalPage
import com.calvonia.main.fragment.ActivityPanel
import com.calvonia.main.fragment.NoteInputPopup
import com.calvonia.media.activity.PictureViewPagerActivity
import com.calvonia.player.BgPlayerHelper
import com.calvonia.room.helper.LiveroomHelper
import com.calvonia.utils.MedalDialogHelper
import com.calvonia.util.isAudioRecord
import com.calvonia.util.isAuthor
import com.calvonia.util.isDefaultLecture
import com.calvonia.util.isListener
import com.calvonia.util.isManager
import com.calvonia.util.isResellDescNeeded
import com.calvonia.util.isVideoRecord
import com.calvonia.util.getLectureId
import com.calvonia.util.setVisibleOrGone
import com.calvonia.util.toMessage
import com.util.StatusBarUtil
import com.util.display.ScreenUtil
import com.util.storage.StorageUtil
import com.util.toast.ToastUtil
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.widget.popupwindow.ShareResellPopupWindow
import com.widget.toolbar.ToolbarConfig
import com.zhihu.matisse.Matisse
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import io.reactivex.Flowable

/**
 * 听课页面
 */
open class RecordLectureV2Activity : BaseActivity(), View.OnClickListener, IView {

    /**
     * Built on first access. onBackPressed reads isShowing on every back press, so that call can
     * create it even if codes 39 or 40 never arrived. The save callback only shows a success
     * toast.
     */
    private val takeNoteDialog by lazy {
        NoteInputPopup(this, findViewById(R.id.root_layout), -1, {
            ToastUtil.showSuccess(this, "笔记保存成功")
        })
    }

    /**
     * Built lazily; onBackPressed forces creation on the first back press. The first callback
     * reloads the discussion from 0 and sends code 28 to the page. The third hides the coupon
     * badge and returns whether either the video or the background player is playing. The fourth
     * shows the badge again and sends code 31 or 32 back through updateView. The fifth pauses both
     * players only when isOpenPanel and openLecture are both true.
     */
    private val dialogView by lazy {
        ActivityPanel(
                this, findViewById(R.id.root_layout),
                {
                    mPresenter?.loadDiscussion(0)
                    mCurrentPage?.updateView(1.toMessage(28))
                },
                null,
                {
                    couponLayoutInfo?.setVisibleOrGone(false)
                    GSYVideoManager.instance().isPlaying || BgPlayerHelper.getInstance().isPlaying
                },
                { isQuestion, from, isOpenChannelDetailPage ->
                    couponLayoutInfo?.setVisibleOrGone(true)
                    if (isQuestion) {
                        if (mCurrentLecture?.isAudioRecord() == true) {
                            updateView(Message().apply { what = 31 })
                        } else {
                            updateView(Message().apply { what = 31 })
                        }
                    } else if (from == "video_end") {
                        // Code 32 needs all three conditions: from equals "video_end", the page is
                        // a VideoLectureListenerPage, and isOpenChannelDetailPage is false.
                        if (mCurrentPage is VideoLectureListenerPage && !isOpenChannelDetailPage) {
                            updateView(Message().apply { what = 32 })
                        }
                    }

                },
                { openLecture, isOpenPanel ->
                    if (isOpenPanel) {
                        if (openLecture) {
                            BgPlayerHelper.getInstance().pausePlayback()
                            pauseVideoPage()
                        }
                    }
                }
        )
    }

    /**
     * Read from the intent on every access; false when the extra is absent.
     */
    private val isFromChannel: Boolean
        get() = intent.getBooleanExtra("isFromChannel", false)

    /**
     * 页面显示内容View
     */
    private var mCurrentPage: LecturePageView? = null

    /**
     * 听课请求帮助类
     */
    private var mPresenter: LecturePresenter? = null
    /**
     * 底部控制区域帮助类
     */
    private var bottomHelper: LecturePayPanel? = null
    /**
     * 当前听课信息
     */
    private var mCurrentLecture: LectureInfoModel? = null

    /**
     * 分销分享弹出窗口
     */
    private var sharePopup: ShareResellPopupWindow? = null

    /**
     * 听课标题栏
     */
    private var toolbarView: Toolbar? = null

    /**
     * 优惠券布局
     */
    private var couponLayoutInfo: LinearLayout? = null

    /**
     * 优惠券信息
     */
    private var couponInfoText: TextView? = null

    /**
     * 下载按钮
     */
    var downloadItem: MenuItem? = null

    /**
     * 分享按钮
     */
    private var shareItem: MenuItem? = null

    /**
     * 听课对象是否已经重新加载
     */
    private var hasLectureLoaded = false

    /**
     * Cleared the first time the medal dialog is shown, so it appears at most once per activity
     * instance.
     */
    private var shouldShowMedal = true

    /**
     * Starts false and only toggleTrialMode changes it. handleLectureInfo, switchPage and the
     * bottom panel binding read it on each code-1 message.
     */
    private var isTrialMode = false
        get() = field

    private var floatingMenuHelper: LectureMenuHelper? = null

    override fun getMContext(): BaseActivity = this

    /**
     * Order matters here. The loading scene is placed in fl_container before parseIntent runs, and
     * the bottom panel and floating menu receive mPresenter!!, so the presenter must be built
     * before either of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_lecture_v2)
        StatusBarUtil.setStatusBarLightMode(this)
        setupToolbar()
        mPresenter = LecturePresenter(this, this@RecordLectureV2Activity).apply {
            registerReceivers()
            this@RecordLectureV2Activity.showLoadingView()
            parseIntent(this@RecordLectureV2Activity.intent)
        }
        bottomHelper = LecturePayPanel(this, findViewById(R.id.bottomLayout), mPresenter!!)
        bottomHelper!!.bindViews()

        floatingMenuHelper = LectureMenuHelper(this, findViewById(com.shifang.edu.R.id.fab_menu), mPresenter!!, isFromChannel)
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }

    /**
     * Code 41 starts a 4-second timer on the main thread, held in compositeDisposable. When it
     * fires, the dialog shows only if three things hold: the screen is resumed
     * (isChannelPanelEnabled), shouldShowMedal is still true, and the intent extra isShowMedal is
     * true. If the screen is paused at that moment, nothing is retried.
     */
    private fun scheduleMedalDialog() {
        compositeDisposable.add(Flowable.timer(4L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (mPresenter?.isChannelPanelEnabled == true) {
                        if (shouldShowMedal && intent.getBooleanExtra("isShowMedal", false)) {
                            shouldShowMedal = false
                            MedalDialogHelper.showMedalDialog(this, true, R.layout.dialog_layout_medal_view)
                        }
                    }
                })
    }

    /**
     * 初始化标题栏
     */
    private fun setupToolbar() {
        toolbarView = findViewById(R.id.toolbar)
        setToolBar(R.id.toolbar, ToolbarConfig())
    }

    /**
     * 设置toolbar是否隐藏
     * @param isHidden Boolean
     */
    private fun setToolbarHidden(isHidden : Boolean){
        // INVISIBLE keeps the toolbar's space in the layout, so the content below does not shift.
        // Code 21 supplies the Boolean in obj.
        if (isHidden) {
            toolbarView?.visibility = View.INVISIBLE
        } else {
            toolbarView?.visibility = View.VISIBLE
        }
    }

    /**
     * Acts only on a complete back or escape press that was tracked and not canceled. It goes back
     * when there is no page or the page's handleBackPress returns true. Otherwise it returns false
     * and leaves the event unconsumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) && event.isTracking && !event
                        .isCanceled) {
            if (mCurrentPage == null || mCurrentPage?.handleBackPress() == true) {
                onBackPressed()
                return true
            }
        }
        return false
    }

    /**
     * Both menus are inflated into the same menu, and their items are kept for handleLectureInfo.
     * handleLectureInfo reaches them through ?., so it leaves them untouched until this method has
     * run.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_download_light_v2, menu)
        menuInflater.inflate(R.menu.menu_share_light_v2, menu)
        downloadItem = menu.findItem(R.id.download)
        shareItem = menu.findItem(R.id.share)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Returns the superclass result, so selecting an item here does not mark it as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.download -> downloadCurrentLecture()
            R.id.share -> mPresenter?.showShareDialog(mCurrentLecture)
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * 下载文件
     */
    private fun downloadCurrentLecture() {
        // For video pages, the page's current video file is passed along. The player is paused
        // only when downloadLecture returns true. All other pages use the overload without a file.
        if (mCurrentPage is BaseVideoPage) {
            val page = mCurrentPage as BaseVideoPage
            if (LectureActionHelper.downloadLecture(this, mCurrentLecture, page.currentVideoFile)) {
                page.pausePlayer()
            }

        } else {
            LectureActionHelper.downloadLecture(this, mCurrentLecture)
        }
    }

    /**
     * 分销分享弹框
     * @param content String
     */
    private fun showShareResellPopupWindow(content: String) {
        // The popup is built once with the first content string. A later content string takes
        // effect only after dismissSharePopup has cleared the reference.
        if (sharePopup == null) {
            sharePopup = ShareResellPopupWindow(this, content)
        }
        // Calling this again while the popup is showing closes it. The popup is shown only if the
        // toolbar exists and the activity is not destroyed, placed at the top end, 1dp and 60dp
        // from the corner.
        if (sharePopup!!.isShowing) {
            sharePopup!!.dismiss()
        } else if (findViewById<Toolbar>(R.id.toolbar) != null && !isDestroyed) {
            sharePopup!!.showAtLocation(
                    findViewById<View>(R.id.toolbar),
                    Gravity.END or Gravity.TOP,
                    ScreenUtil.dp2px(1f),
                    ScreenUtil.dp2px(60f))
        }
    }

    /**
     * 关闭弹窗
     */
    private fun dismissSharePopup() {
        // Runs only while the popup is showing. The finally block clears the reference even if
        // dismiss throws, so the next show builds a fresh popup with new content.
        if (sharePopup != null && sharePopup!!.isShowing) {
            try {
                sharePopup!!.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (sharePopup != null) {
                    sharePopup = null
                }
            }
        }
    }

    /**
     * Any touch on the screen closes the resell popup before the touch is dispatched normally.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        dismissSharePopup()
        return super.dispatchTouchEvent(ev)
    }

    /**
     * EventBus delivers each TaggedValueBox to both this method and onClassEvent, since both take
     * that type; each method branches on its own index values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: TaggedValueBox<*>) {
        val code = event.index
        if (code == 272) {
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        mCurrentPage?.onScreenStart()
    }

    override fun onResume() {
        super.onResume()
        // The flag stays true only while the screen is in the foreground; scheduleMedalDialog
        // checks it. Phone validation is fetched again on every resume.
        mPresenter?.isChannelPanelEnabled = true
        mPresenter?.fetchPhoneValidation()
        mCurrentPage?.onScreenResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tear-down releases, in turn, the popup, the bottom panel, the presenter's receivers and
        // the current page.
        dismissSharePopup()
        bottomHelper?.unbind()
        mPresenter?.unregisterReceivers()
        mCurrentPage?.detach()
    }

    override fun onPause() {
        super.onPause()
        mPresenter?.isChannelPanelEnabled = false
        mCurrentPage?.onScreenPause()
    }

    override fun onStop() {
        super.onStop()
        mCurrentPage?.onScreenStop()
    }

    /**
     * 消息处理
     * @param message Message
     */
    override fun updateView(message: Message) {
        // Codes 27, 29, 39 and 40 are dropped while the screen is not resumed. Every code not
        // listed here is forwarded unchanged to the current page, for example 33 and 34 from
        // onClassEvent.
        when (message.what) {
            1 -> {
                // Must be set before handleLectureInfo: scheduleResellPopup, which runs inside it,
                // returns early while this flag is false and clears it once the popup is
                // scheduled.
                hasLectureLoaded = true
                handleLectureInfo(message)
                // Runs after handleLectureInfo so that mCurrentLecture is already the new lecture
                // when switchPage checks isManager on it.
                switchPage(message)
                bottomHelper?.bindLecture(message.obj as LectureInfoModel, isTrialMode)
                floatingMenuHelper?.lectureInfo = message.obj as LectureInfoModel
            }
            3 -> {
            }
            4 -> showBindPhoneDialog(message)
            // Each of these codes flips trial mode and reloads. Two of them in a row restore the
            // original mode.
            18, 19, 23 -> toggleTrialMode()
            20 -> mCurrentPage?.refreshContent()
            42 -> mCurrentPage?.askForPassword()
            21 -> setToolbarHidden(message.obj as Boolean)
            22 -> showErrorView()
            24 -> downloadCurrentLecture()
            25 -> handleDiscountMessage(message)
            26 -> pauseVideoPage()
            // The page first receives code 35, then the panel opens. Code 27 passes obj as the
            // panel's second argument and code 29 as its third. The data bundle must hold a String
            // under "from", or the cast throws.
            27 -> {
                if (!isResume) {
                    return
                }
                mCurrentPage?.updateView(1.toMessage(35))

                val timeOp = message.data.get("from") as String
                dialogView.show(message.arg1, message.obj as String, null, timeOp)
            }
            29 -> {
                if (!isResume) {
                    return
                }
                mCurrentPage?.updateView(1.toMessage(35))

                val timeOp = message.data.get("from") as String
                dialogView.show(message.arg1, null, message.obj as String, timeOp)
            }
            // obj must be a PPT. The note popup also receives the room name and avatar of the
            // current lecture, which are null if no lecture has loaded.
            39 -> {
                if (!isResume) {
                    return
                }
                takeNoteDialog.show(message.arg1,
                        null,
                        message.obj as PPT,
                        mCurrentLecture?.liveroom?.name,
                        mCurrentLecture?.liveroom?.avatar_url,
                        "nt_show_from_page_listener")
            }
            40 -> {
                if (!isResume) {
                    return
                }
                // obj must be an IMMessage. The room name and avatar are passed as null here.
                val imMessage = message.obj as IMMessage

                takeNoteDialog.show(message.arg1,
                        imMessage,
                        null,
                        null,
                        null,
                        "nt_show_from_page_listener")
            }
            41 -> scheduleMedalDialog()
            else -> mCurrentPage?.updateView(message)
        }

    }

    /**
     * With no lecture loaded yet, only the flag flips. The next code-1 message then binds the page
     * and panel in the new mode.
     */
    private fun toggleTrialMode() {
        isTrialMode = !isTrialMode
        mCurrentLecture?.let {
            mPresenter?.loadLecture(it.getLectureId())
        }
    }

    private fun showErrorView() {
        // The error scene replaces everything in fl_container. Tapping it reloads the lecture from
        // the intent.
        val errorView = LayoutInflater.from(mContext).inflate(R.layout.weike_layout_error, null)
        errorView.setOnClickListener { reloadLecture() }
        TransitionManager.go(Scene(findViewById<FrameLayout>(R.id.fl_container), errorView), null)
    }

    private fun showLoadingView() {
        // The loading scene is also tappable and triggers the same reload as the error view.
        val loadingView = LayoutInflater.from(mContext).inflate(R.layout.weike_layout_loading, null)
        loadingView.setOnClickListener { reloadLecture() }
        TransitionManager.go(Scene(findViewById<FrameLayout>(R.id.fl_container), loadingView), null)
    }

    /**
     * 处理听课信息
     */
    @SuppressLint("RestrictedApi")
    private fun handleLectureInfo(msg: Message) {
        // The panel is bound here and bound again in updateView right after this returns.
        mCurrentLecture = msg.obj as LectureInfoModel
        bottomHelper?.bindLecture(msg.obj as LectureInfoModel, isTrialMode)

        //调用分销信息
        scheduleResellPopup()
        mPresenter?.openChannelDetail()
        val lectureInfo = mCurrentLecture
        // The transparent, untitled toolbar in the else branch applies only to a listener who is
        // not a manager on an audio record. For example, that same listener on a video record that
        // is neither default nor in trial mode gets the title, the light background and a visible
        // download item.
        if (lectureInfo?.isListener() != true || lectureInfo.isManager() || lectureInfo?.isAudioRecord() != true) {
            if (lectureInfo?.isDefaultLecture() == true || isTrialMode) {
                toolbarView?.title = ""
                downloadItem?.isVisible = false
                toolbarView?.setBackgroundResource(R.color.transparent)
                StatusBarUtil.setStatusBarColorRes(this, R.color.weike_base_main_btn_text_normal)
            } else {
                toolbarView?.title = mCurrentLecture?.lecture?.name
                downloadItem?.isVisible = true
                toolbarView?.setBackgroundResource(R.color.bg_toolbar_light)
                StatusBarUtil.setStatusBarColorRes(this, R.color.bg_toolbar_light)
            }
        } else {
            toolbarView?.title = ""
            downloadItem?.isVisible = false
            toolbarView?.setBackgroundResource(R.color.transparent)
            StatusBarUtil.setStatusBarColorRes(this, R.color.weike_base_main_btn_text_normal)
        }

        // The floating menu shows only for managers, outside trial mode and not on a default
        // lecture.
        findViewById<FloatingActionButton>(R.id.fab_menu)?.visibility = if (mCurrentLecture.isManager() && !isTrialMode && !mCurrentLecture.isDefaultLecture()) {
            //频道管理员可以看到悬浮菜单栏
            View.VISIBLE
        } else {
            View.GONE
        }

        // The icon changes only when canDownload(false) passes and the lecture id is positive. A
        // missing lecture gives id 0, and the icon is then left as it was.
        if (canDownload(false)) {
            val cacheId = mCurrentLecture?.lecture?.id ?: 0
            if (cacheId > 0) {
                if (DownloadManager.getInstance().isLectureCached(mCurrentLecture!!.lecture!!.id)) {
                    downloadItem?.setIcon(R.drawable.icon_channel_down_ok)
                } else {
                    downloadItem?.setIcon(R.drawable.icon_channel_down)
                }
            }
        }
    }

    /**
     * A null obj hides and removes the coupon badge. Otherwise obj must be a BaseDiscountModel,
     * which is both shown and applied to the pay panel.
     */
    private fun handleDiscountMessage(msg: Message) {
        if (msg.obj == null) {
            showCouponView(false)
        } else {
            showCouponView(true, msg.obj as BaseDiscountModel)
            bottomHelper?.applyCoupon(msg.obj as BaseDiscountModel)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun showCouponView(isShow: Boolean, coupon: BaseDiscountModel? = null) {
        // Hiding removes the badge from its parent and clears the reference, so the next show
        // inflates it again and recomputes its position. The early return skips the visibility
        // line at the end.
        if (!isShow) {
            (couponLayoutInfo?.parent as? ViewGroup)?.run {
                removeView(couponLayoutInfo)
                couponLayoutInfo = null
            }
            return
        } else {
            // On first show the badge is added to the activity's content FrameLayout at the end
            // edge, 15dp from the right. Its tag is set to false, matching the resting state that
            // updateCouponLayout compares against.
            if (couponLayoutInfo == null) {
                couponLayoutInfo = LayoutInflater.from(this).inflate(R.layout.coupon_layout_info, null) as LinearLayout
                val decorView = window.decorView
                val contentView = decorView.rootView.findViewById<FrameLayout>(android.R.id.content)
                val param = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val location = IntArray(2)

                // Only these two page types supply an anchor: the screen y of the channel_info
                // view.
                if (mCurrentPage is VideoLectureNormalPage || mCurrentPage is AudioLectureNormalOutPage) {
                    mCurrentPage?.getTransitionScene()?.sceneRoot?.findViewById<ConstraintLayout>(R.id.channel_info)?.getLocationOnScreen(location)
                }
                // With no anchor, location[1] stays 0 and the top margin becomes 64% of the screen
                // height. For example, a 1920 px screen gives (1920 × 0.64).toInt() = 1228.
                param.setMargins(
                        0,
                        if (location[1] == 0) (ScreenUtil.screenHeight * 0.64).toInt() else location[1],
                        ScreenUtil.dp2px(15f),
                        0)
                param.gravity = Gravity.END
                couponLayoutInfo?.layoutParams = param
                contentView.addView(couponLayoutInfo)

                couponInfoText = couponLayoutInfo?.findViewById(R.id.coupon_info)
                couponLayoutInfo?.setOnClickListener(this)
                couponLayoutInfo?.tag = false
            }

            // The price is divided by 100 and shown with two decimals: 1990 becomes "¥19.90", and
            // a null coupon shows "¥0.00".
            couponInfoText?.text = String.format(Locale.getDefault(), "¥%.2f", (coupon?.price ?: 0) / 100f)
        }
        couponLayoutInfo?.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * 更新优惠券的位置
     * @param inScroll Boolean
     */
    fun updateCouponLayout(inScroll: Boolean) {
        // The tag holds the last inScroll value, so the badge animates only when that value
        // changes. Because the tag starts as false, a first call with false does nothing.
        if (couponLayoutInfo != null && inScroll != couponLayoutInfo?.tag) {
            // Scrolling moves the badge's left edge to the screen width, pushing it off-screen.
            // Otherwise it returns so its right edge sits 16dp in from the screen edge. For
            // example, with a 1080 px screen, a 200 px badge and 16dp = 48 px, x = 832.
            val toX = if (inScroll) {
                ScreenUtil.screenWidth.toFloat()
            } else {
                (ScreenUtil.screenWidth - couponLayoutInfo!!.width - ScreenUtil.dp2px(16f)).toFloat()
            }
            couponLayoutInfo?.tag = inScroll
            couponLayoutInfo?.animate()
                    ?.x(toX)
                    ?.setInterpolator(AccelerateDecelerateInterpolator())
                    ?.setDuration(300)
                    ?.start()
        }
    }

    /**
     * 绑定手机
     * @param msg Message
     */
    private fun showBindPhoneDialog(msg: Message) {
        // Only a Boolean false in obj opens the dialog; null or true does nothing. An existing
        // fragment found by tag is reused instead of being added again.
        if (msg.obj == false) {
            val fragment = supportFragmentManager.findFragmentByTag("BindPhoneDialogFragment") as BindPhoneDialogFragment?
            if (fragment == null) {
                BindPhoneDialogFragment().show(supportFragmentManager, "BindPhoneDialogFragment")
            } else {
                fragment.show()
            }
        }
    }

    /**
     * 切换视频和音频播放
     * @param msg Message
     */
    private fun switchPage(msg: Message) {
        val lectureInfo = msg.obj as LectureInfoModel
        // Because && binds tighter than ||, the listener pages are used in any of three cases: a
        // listener who is not a manager, trial mode, or a default lecture viewed by its author.
        // For example, a manager viewing a non-default video outside trial mode gets
        // VideoLectureNormalPage.
        mCurrentPage = if (lectureInfo.isListener() && !mCurrentLecture.isManager() || isTrialMode
                || lectureInfo.isDefaultLecture() && lectureInfo.isAuthor()) {
            // 听众或试听模式
            when {
                lectureInfo.isVideoRecord() ->
                    if (mCurrentPage is VideoLectureListenerPage) mCurrentPage
                    else {
                        // The old page is detached before a page of a different type
                        // replaces it; a page of the same type is reused.
                        mCurrentPage?.detach()
                        VideoLectureListenerPage(this, findViewById(R.id.fl_container), mPresenter)
                    }

                lectureInfo.isAudioRecord() ->

                    if (mCurrentPage is AudioLectureListenerPage) mCurrentPage
                    else {
                        mCurrentPage?.detach()
                        AudioLectureListenerPage(this, findViewById(R.id.fl_container), mPresenter)
                    }

                else -> if (mCurrentPage is LecturePlayerPage) {
                    mCurrentPage
                } else {
                    mCurrentPage?.detach()
                    LecturePlayerPage(this, findViewById(R.id.fl_container), mPresenter)
                }
            }

        } else {
            when {
                lectureInfo.isVideoRecord() ->
                    if (mCurrentPage is VideoLectureNormalPage) mCurrentPage
                    else {
                        mCurrentPage?.detach()
                        VideoLectureNormalPage(this, findViewById(R.id.fl_container), mPresenter)
                    }

                lectureInfo.isAudioRecord() ->
                    if (mCurrentPage is AudioLectureNormalOutPage) mCurrentPage
                    else {
                        mCurrentPage?.detach()
                        AudioLectureNormalOutPage(this, findViewById(R.id.fl_container), mPresenter)
                    }

                else -> if (mCurrentPage is LecturePlayerPage) {
                    mCurrentPage
                } else {
                    mCurrentPage?.detach()
                    LecturePlayerPage(this, findViewById(R.id.fl_container), mPresenter)
                }
            }
        }
        // Non-video lectures clear the presenter's isPlayerBound flag before the page's scene is
        // shown.
        if (!lectureInfo.isVideoRecord()) {
            mPresenter?.isPlayerBound = false
        }
        // The new page's scene replaces the container content. Then the code-1 message itself is
        // passed on to the page.
        TransitionManager.go(mCurrentPage!!.getTransitionScene(), null)
        mCurrentPage?.updateView(msg)
    }

    private fun pauseVideoPage() {
        // Pages that are not video pages are left alone. Code 26, the panel callback and a coupon
        // click all end up here.
        if (mCurrentPage is BaseVideoPage) {
            ((mCurrentPage as BaseVideoPage).pausePlayer())
        }
    }

    /**
     * 预览听课主页图片
     * @param urls ArrayList<String>
     * @param currentPosition Int
     */
    fun previewImage(urls: ArrayList<String>, currentPosition: Int) {
        PictureViewPagerActivity.start(this, urls, currentPosition)
    }

    /**
     * Uploads the recording this screen was opened with (extra mp3Url) for the loaded lecture,
     * when the lecture has no audio yet.
     */
    fun goUploadAudio() {
        // Returns without uploading when the intent has no mp3Url extra or no lecture has loaded
        // yet.
        val mp3Url = intent.getStringExtra("mp3Url") ?: return
        val lecture = mCurrentLecture ?: return
        mPresenter?.uploadLectureAudio(lecture, mp3Url = mp3Url, report = true)
    }

    /**
     * Asks the current page for the lecture password.
     */
    fun showCheckPasswordDialog() {
        mCurrentPage?.askForPassword()
    }

    /**
     * Opens the cashier for the loaded lecture.
     */
    fun goCashier() {
        mPresenter?.buyLecture()
    }

    /**
     * Reloads the lecture, so the page shows what was played meanwhile.
     */
    fun updatePlayData() {
        mPresenter?.reloadLecture()
    }

    /**
     * Turns the swipe-back gesture off while a seek bar is dragged and on again afterwards.
     */
    fun setSwipeEnable(enable: Boolean) {
        com.github.anzewei.parallaxbacklayout.b.a(this, false)?.setEnableGesture(enable)
    }

    fun checkLecturePushState() {
        mPresenter?.showPushDialog()
    }

    override fun onBackPressed() {
        // Each back press closes one layer, in order: the discussion panel, then the note popup,
        // then the page. When the page's handleBackPress returns false, the press is swallowed.
        when {
            dialogView.isShown() -> {
                dialogView.requestDismiss()
            }
            takeNoteDialog.isShowing() -> {
                takeNoteDialog.requestClose()
            }
            mCurrentPage == null || mCurrentPage!!.handleBackPress() -> {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Canceled results are ignored, except that a canceled photo pick clears the panel's
        // images.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == TAKE_NOTE_CHOOSE_PHOTO) {
                dialogView.setImages(emptyList())
            }
            return
        }
        when (requestCode) {
            // For request code 2, an is_finish flag in the result finishes this screen and passes
            // the same flag to its caller. Any other OK result reloads the lecture.
            PAGE_YOUZAN -> if (data != null && data.getBooleanExtra("is_finish", false)) {
                finishWithResult(true)
            } else {
                mPresenter?.reloadLecture()
            }
            // After phone binding, the lecture and the validation state are both fetched again,
            // and the page receives code 14 with a null obj.
            PHONE_BIND -> {
                mPresenter?.let {
                    it.reloadLecture()
                    it.fetchPhoneValidation()
                }
                if (mCurrentPage != null) {
                    val msg = Message()
                    msg.what = 14
                    msg.obj = null
                    mCurrentPage?.updateView(msg)
                }
            }

            TAKE_NOTE_CHOOSE_PHOTO -> {
                // Matisse reads the selected image paths from the result intent.
                dialogView.setImages(Matisse.obtainPathResult(data))
            }

            257 -> mPresenter?.reloadLecture()

            REQUEST_CODE_QRCODE -> {
                // An OK result here must carry an intent. A missing or empty Uri shows an error
                // toast; otherwise the Uri goes to the page as code 15.
                val path: Uri? = data!!.data
                if (path == null || TextUtils.isEmpty(path.toString())) {
                    ToastUtil.showError(this, "文件不存在")
                    return
                }
                if (mCurrentPage != null) {
                    val msg = Message()
                    msg.what = 15
                    msg.obj = path
                    mCurrentPage?.updateView(msg)
                }
            }
            else -> {
            }
        }
    }

    private fun finishWithResult(isFinish: Boolean) {
        // Only true is passed within this class. The false branch sets the result without closing
        // the screen.
        if (isFinish) {
            val resultIntent = Intent()
            resultIntent.putExtra("is_finish", true)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            setResult(Activity.RESULT_OK)
        }

    }

    override fun onClick(v: View?) {
        // Only the coupon badge registers this listener. A click pauses any video and starts a
        // purchase with the flag true.
        when (v?.id ?: 0) {
            R.id.coupon_layout_info -> {
                pauseVideoPage()
                mPresenter?.buyLecture(true)
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onEvent(mainThreadEvent: TaggedValueSlot<*>) {
        // Index 291 shows a download-success toast naming the camera folder label, and 292 shows a
        // failure toast. Any other index is ignored.
        when (mainThreadEvent.index) {
            291 ->
                ToastUtil.showSuccess(mContext,
                        mContext.getString(R.string.download_success_check_path, StorageUtil.getCameraDirLabel()))

            292 ->
                ToastUtil.showError(mContext,
                        mContext.getString(R.string.download_failed))


            else -> {
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClassEvent(event: TaggedValueBox<*>) {
        // Indices 3 and 4 act only when the Bundle's liveroom_id equals the current lecture's room
        // id. The value must be a Bundle holding an Int, or the casts throw. Matches go through
        // updateView, which forwards them to the page.
        when (event.index) {
            3 -> {
                if ((event.value as Bundle).get("liveroom_id") as Int != LiveroomHelper.getRoomId(currentLecture = mCurrentLecture)) {
                    return
                }
                updateView(Message().apply { what = 33 })
            }

            4 -> {
                if ((event.value as Bundle).get("liveroom_id") as Int != LiveroomHelper.getRoomId(currentLecture = mCurrentLecture)) {
                    return
                }
                updateView(Message().apply { what = 34 })
            }

            else -> {
            }

        }

    }


    /**
     * Request codes compared in onActivityResult. Code 257 is matched there as a literal instead.
     */
    companion object {
        private const val PAGE_YOUZAN = 2
        private const val TAKE_NOTE_CHOOSE_PHOTO = 25
        private const val PHONE_BIND = 9
        private const val REQUEST_CODE_QRCODE = 291
    }

    /**
     * 延时显示分销分享弹窗
     */
    private fun scheduleResellPopup() {
        // Runs at most once per code-1 message, because the loaded flag is cleared once the popup
        // is scheduled. When no description is needed, the flag stays set.
        val lecture: LectureInfoModel = mCurrentLecture ?: return
        if (!hasLectureLoaded) {
            return
        }

        if (isResellDescNeeded(lecture, mContext.intent.getBooleanExtra("is_new_resell", false))) {
            // The amount is money × percent / 10000. For example, money 1000 and percent 30 give
            // 3.0. The popup opens 500 ms later on the main thread.
            val msg = getString(R.string.share_resell_content, (lecture.resell.money * lecture.resell.percent) / 10000f)
            compositeDisposable.add(Flowable.timer(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { showShareResellPopupWindow(msg) })
            hasLectureLoaded = false
        }
    }

    /**
     * Shows the loading scene first, then restarts loading from the same intent. Both the error
     * view and the loading view call this when tapped.
     */
    private fun reloadLecture() {
        showLoadingView()
        mPresenter?.parseIntent(intent)
    }
}
