/*
 * Runs the student's view of a live or recorded lecture: one video player, a scene layer for
 * loading, error and status states, and an overlay of chat, three timed tickers, floating like
 * emojis, coupons and recommendation cards. onCreate wires the views, then processIntent reads
 * "room_id", shows the loading scene and asks LiveLectureStudentHelper to load the classroom; the
 * results come back through public methods such as showUserInfo, showStateInfo, updateMsgRv and
 * setPlayUrl. Live events reach msgListener from a LectureMessageHelper built on the chat
 * adapter's data list. Chat and likes pass through time-buffered RxJava subjects, while promotion
 * events wait in three queues that are drained one item per tick. Portrait and full-screen
 * arrangements are made by cloning ConstraintSets, editing them and applying them under short
 * transitions, and like taps are batched through the base handler with MSG_KEY_CHECK_LIKE_COUNT.
 */
package com.calvonia.lecture.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Path
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.transition.AutoTransition
import android.transition.Scene
import android.transition.Transition
import android.transition.TransitionManager
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.animation.BaseAnimation
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.channel.fragment.LiveCouponDialogFragment
import com.calvonia.channel.model.AppAcceptCouponModel
import com.calvonia.classroom.helper.CallReceiver
import com.calvonia.classroom.helper.ScreenRotateHelper
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.DiscussMsg
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.classroom.model.MsgPromotionModel
import com.calvonia.classroom.model.Option
import com.calvonia.config.constant.Constants
import com.calvonia.ext.alignBottomTo
import com.calvonia.ext.animVisibleOrGone
import com.calvonia.ext.animVisibleOrInvisible
import com.calvonia.ext.connectBottom
import com.calvonia.ext.connectBottomTo
import com.calvonia.ext.connectLeft
import com.calvonia.ext.connectLeftTo
import com.calvonia.ext.connectRight
import com.calvonia.ext.connectRightTo
import com.calvonia.ext.connectStartTo
import com.calvonia.ext.connectTop
import com.calvonia.ext.connectTopTo
import com.calvonia.ext.dp2px
import com.calvonia.ext.hideStatusBar
import com.calvonia.ext.isLiveroomOwner
import com.calvonia.util.loadAvatar
import com.calvonia.util.loadCover
import com.calvonia.ext.scrollToLast
import com.calvonia.ext.visibleOrGone
import com.calvonia.ext.visibleOrInvisible
import com.calvonia.lecture.adapter.LiveDanmukuAdapter
import com.calvonia.lecture.adapter.MsgAndDiscussAdapter
import com.calvonia.lecture.fragment.RecommendDialogFragment
import com.calvonia.lecture.fragment.RewardBSDialogFragment
import com.calvonia.lecture.fragment.TeacherMsgListDialogFragment
import com.calvonia.lecture.helper.LiveLectureStudentHelper
import com.calvonia.lecture.helper.LectureMessageHelper
import com.calvonia.lecture.helper.LiveLectureSceneHelper
import com.calvonia.main.receiver.NetworkChangeBroadcastReceiver
import com.calvonia.player.BgPlayerHelper
import com.calvonia.room.activity.LiveroomDetailActivity
import com.calvonia.utils.app.state.AppState
import com.calvonia.utils.floatvideo.FloatVideoManager
import com.calvonia.widget.touch.TouchAnimator
import com.calvonia.widget.utils.PointPairGenerator
import com.calvonia.widget.view.CustomVideoView2
import com.calvonia.widget.view.LiveVideoViewStudent
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.util.StatusBarUtil
import com.util.ViewClickObservable
import com.util.display.NetworkUtil
import com.util.display.ScreenUtil
import com.util.display.DateUtil
import com.util.log.LogUtil
import com.util.string.PriceFormatter
import com.util.toast.ToastUtil
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager

/**
 * Most state lives in nullable view fields filled by the init methods that onCreate calls, so
 * later code reaches them with safe calls. The unchecked-cast suppression covers the
 * request-header map cast passed to setUpLazy.
 */
@Suppress("UNCHECKED_CAST")
class LiveLectureStudentActivity : BaseActivity() {
    /**
     * Root ConstraintLayout holding the player, the state layer and the overlay;
     * showOtherRootLayout uses it as the transition root, while the layout methods look the same
     * view up again by id.
     */
    private var rootLayout: ConstraintLayout? = null
    private var flClsControl: View? = null
    /**
     * Host for the floating emoji views: showEmojiAnim adds each one when its animation starts and
     * removes it when it ends, and applyLikeDisplayRx takes the start and end points from its
     * width and height.
     */
    internal var flEmojiContainer: ViewGroup? = null
    /**
     * Inflated on the first lecture or channel card and added to the overlay. Its visibility
     * decides which of the two coupon tips may show, and its tag receives the card id when it is
     * inflated.
     */
    private var recommendCardLayout: ViewGroup? = null

    /**
     * Raw "room_id" extra. Several paths call toInt() on it through !!, so by then it must be
     * present and parse as an Int, or those calls throw.
     */
    private var mLectureId: String? = null

    /**
     * Cleared in onDestroy, which is why delayed callbacks reach it only through safe calls.
     */
    private var videoPlayer: LiveVideoViewStudent? = null
    /**
     * Scene root whose content is swapped with TransitionManager.go for the loading, error and
     * classroom-status scenes; recorded playback hides it in setPlayUrl, and showIdleLayout makes
     * it visible again.
     */
    private var stateLayout: FrameLayout? = null
    private var userImage: ImageView? = null
    private var liveroomName: TextView? = null
    private var tvPopular: TextView? = null
    private var netDelayView: TextView? = null
    private var tipView: TextView? = null
    /**
     * Read only by showOtherRootLayout: while it is visible, a tap may hide the overlay even
     * during recorded playback.
     */
    private var startView: ImageView? = null

    ////other fragment
    private var otherRoot: ConstraintLayout? = null

    /**
     * Cast button, made visible only once recorded playback is set up in setPlayUrl.
     */
    private var ivTv: View? = null
    /**
     * Toggled together with the overlay; in the small layout the player and the state layer are
     * tied to it with a 20dp margin.
     */
    private var bgView: View? = null
    /**
     * Visible only in the full layout for a live video that is wider than it is tall; a click
     * returns to the small layout and rebuilds the play scene.
     */
    private var ivCloseFull: View? = null
    /**
     * Follow button; updateSubscribeStatus hides it and drops its click listener once the viewer
     * is a fan or the liveroom owner.
     */
    private var subscribeStatusView: View? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Shown while the chat list can still scroll down, that is, while rows sit below the visible
     * ones; a click hides it and jumps to the last row.
     */
    private var tvBackToBottom: TextView? = null
    private var subscribeFlFrame: FrameLayout? = null
    /**
     * Chat list. getMsgList hands this adapter's data list to LectureMessageHelper in onCreate,
     * and msgListener applies the helper's positions for replace and remove to this same adapter.
     */
    internal var rvMsg: RecyclerView? = null
    /**
     * Three ticker lists: plain promotion events, rewards and coupon clicks, and purchases. Each
     * list receives items only from its own queue and interval loop.
     */
    private var rvDanmuku: RecyclerView? = null
    private var rvPurchase: RecyclerView? = null
    private var rvReward: RecyclerView? = null

    private var ivTeacherMessage: View? = null
    /**
     * Red dot over the buy-list icon. updateRecommendIcon stores the current recommendation count
     * as an Int in its tag, which the card handlers read back and the coupon flow tests for null.
     */
    private var tvBuyReddot: TextView? = null
    private var ivBuyList: ImageView? = null

    /**
     * Mask over the cover, shown for live thumbnails and hidden for recorded ones.
     */
    private var viewMaskVideoPlay: View? = null

    //输入点赞发红包
    private var tvInput: View? = null

    /**
     * Coupon icon. Its click opens the coupon dialog with whatever couponId holds at that moment,
     * and the dialog listener hides it once a coupon is used.
     */
    private var ivCoupon: ImageView? = null
    /**
     * Two coupon tips, one inside the recommendation card and one beside the buy-list icon. Each
     * handler shown here turns the card tip on only while the card is visible and the side tip
     * only while it is not, so no single call shows both.
     */
    private var tvCardLayoutCouponTip: TextView? = null
    private var tvCouponTip: TextView? = null
    /**
     * Created on first use and reused afterwards; its listener is attached only at creation.
     */
    private var couponDialog: LiveCouponDialogFragment? = null
    /**
     * Coupon reported by the dialog's onCouponLoaded; while it is non-null, showing or closing the
     * card brings up the matching tip.
     */
    private var acceptedCoupon: AppAcceptCouponModel? = null

    /**
     * Cached dialog fragments; before creating one, the show methods also look for an instance
     * already held by the fragment manager under its tag.
     */
    private var teacherMsgDialogFragment: TeacherMsgListDialogFragment? = null
    private var recommendDialogFragment: RecommendDialogFragment? = null

    /**
     * Built in onCreate only when a room id is present; msgListener is attached right after
     * construction.
     */
    private var msgHelper: LectureMessageHelper? = null

    /**
     * One 200ms AutoTransition shared by overlay toggling and state-scene changes, assigned in the
     * init block so it exists before onCreate runs.
     */
    private lateinit var sceneTransition: Transition

    /**
     * Both subjects are created on the first chat message or the first like, by
     * applyMsgOrderedDisplayRx and applyLikeDisplayRx.
     */
    private var msgSubject: PublishSubject<IMMessage>? = null
    private var likePublishSubject: PublishSubject<MsgPromotionModel>? = null

    /**
     * True while the helper has asked for automatic full mode; passed to the play scene, mixed
     * into the thumbnail URL, and reset by applyVideoSmall.
     */
    private var autoChange = false // 视频是否全屏
    /**
     * Fed from onTouchEvent, so only touches that no child consumed reach it; a confirmed single
     * tap toggles the overlay.
     */
    private var gestureDetector: GestureDetector? = null

    /**
     * While true, chat batches do not auto-scroll and like batches launch no emoji. Lifting a
     * finger leaves it true whenever the list is not at its bottom.
     */
    internal var isUserTouchingMsgList = false       // 用户是否正在查看讨论列表
    internal var isUserTouchingLike = false
    /**
     * Like-burst window: a burst counts as finished once more than this many ms have passed since
     * the last release.
     */
    internal var likeCountTimeOut = 300L         //300ms 没有lick事件发生，就认为用户已经点完了
    /**
     * Time of the latest like-button release, written by LikeTouchListener and compared in
     * handleMessage.
     */
    internal var likeStartTime = 0L
    /**
     * Likes gathered in the current burst; set back to zero after each sendLikeMessage.
     */
    internal var pendingLikeCount: Int = 0
    /**
     * Buffer windows for chat and likes: everything that arrives within one window is handled as
     * one batch.
     */
    private var msgDebounceMs = 700L
    private var likeDebounceMs = 500L

    /**
     * Ticker periods. Each queue releases at most one item per period, so ten queued purchases
     * take about 45 seconds to appear at 4500ms.
     */
    private var danmukuDelayMs = 3500L
    private var purchaseDelayMs = 4500L

    private var rewardDelayMs = 3500L

    /**
     * Stays -1 until a "coupon_card" message supplies a code; it is handed to the coupon dialog
     * each time the dialog opens.
     */
    private var couponId = -1

    /**
     * Set by setPlayUrl. It decides whether a tap may hide the overlay, whether playback errors
     * retry, and whether the thumbnail is treated as live.
     */
    private var isLive: Boolean = true

    // 控制栏是否已经提示过
    private var clsControlShown = false

    /**
     * Both helpers are built lazily with this activity; the lecture helper holds the
     * classroomInfo, roles, playUrl and recommendation ids used throughout.
     */
    internal val mLiveHelper by lazy { LiveLectureStudentHelper(this) }
    private val mSceneHelper by lazy { LiveLectureSceneHelper(this) }

    /**
     * Ten like-emoji drawables; randomEmoji picks one uniformly with Random.nextInt(size), which
     * gives an index from 0 to 9.
     */
    private val emojiList = arrayListOf(R.drawable.ic_emoji_1_live, R.drawable.ic_emoji_2_live, R.drawable.ic_emoji_3_live,
        R.drawable.ic_emoji_4_live, R.drawable.ic_emoji_5_live, R.drawable.ic_emoji_6_live,
        R.drawable.ic_emoji_7_live, R.drawable.ic_emoji_8_live, R.drawable.ic_emoji_9_live,
        R.drawable.ic_emoji_10_live)

    private fun randomEmoji(): Int {
        val index = Random.nextInt(emojiList.size)
        return emojiList[index]
    }

    /**
     * Both receivers are registered from processIntent and unregistered in onDestroy.
     */
    private var networkReceiver: NetworkChangeBroadcastReceiver? = null

    private var callReceiver: CallReceiver? = null

    /**
     * MSG_KEY_CHECK_LIKE_COUNT is the Message.what value that LikeTouchListener posts and
     * handleMessage checks for like bursts.
     */
    companion object {
        const val MSG_KEY_CHECK_LIKE_COUNT = 18

        /**
         * Puts the id in as a string extra; a null roomId becomes the text "null" through
         * toString() rather than a missing extra.
         */
        @JvmStatic
        fun startLiveLecture(context: Context, roomId: Int?) {
            val intent = Intent(context, LiveLectureStudentActivity::class.java)
            intent.putExtra("room_id", roomId.toString())
            context.startActivity(intent)
        }
    }

    /**
     * The init block runs during construction, before onCreate.
     */
    init {
        sceneTransition = AutoTransition()
        sceneTransition.duration = 200
    }

    /**
     * FIFO queues filled by addToRvDanmuku and emptied from the head by the three interval loops.
     */
    private val danmukuLinkedList by lazy { LinkedList<MsgPromotionModel>() }
    private val rewardLinkedList by lazy { LinkedList<MsgPromotionModel>() }
    private val purchaseLinkedList by lazy { LinkedList<MsgPromotionModel>() }

    /**
     * Returns the chat adapter's own data list, or a new empty list when the adapter is missing;
     * anything added to that fallback list is not shown anywhere.
     */
    private fun getMsgList(): MutableList<IMMessage> = (rvMsg?.adapter as? MsgAndDiscussAdapter)?.data ?: ArrayList()

    /**
     * Each release posts two messages: an immediate one with arg1 0 and a delayed one with arg1 1
     * after likeCountTimeOut + 1 ms. For releases at 0, 100 and 200ms, the immediate checks raise
     * the count to 3. The delayed checks at 301 and 401ms see only 101 and 201ms since the last
     * release and do nothing, and the one at 501ms sees 301ms and sends 3.
     */
    override fun handleMessage(msg: Message?) {
        super.handleMessage(msg)
        when (msg?.what) {
            MSG_KEY_CHECK_LIKE_COUNT -> {
                // The batch is sent only when more than likeCountTimeOut ms have passed since the
                // last release and at least one like is pending. An immediate check arriving
                // earlier adds one instead; an early delayed check does nothing. After sending,
                // the count restarts at zero for the next burst.
                if (System.currentTimeMillis() - likeStartTime > likeCountTimeOut && pendingLikeCount > 0) {
                    // 这波点赞已结束
                    mLiveHelper.sendLikeMessage(pendingLikeCount)
                    pendingLikeCount = 0
                } else if (msg.arg1 == 0) {
                    pendingLikeCount++      // 当前时间点继续自增点赞数
                }
            }
        }
    }

    /////////////////////////////////////////////// life cycle /////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_lecture_student)

        // Paints the content area dark blue behind the player, the same color applyVideoFull gives
        // the player.
        window.decorView.findViewById<View>(android.R.id.content).setBackgroundResource(R.color.dark_blue)

        StatusBarUtil.setTranslucentStatus(this)
        // Applies the portrait overlay constraints before any view is wired.
        setSmallScreen()
        // 初始化属性
        initView()
        initTopLine()
        initTeacherMessage()
        // initBottomLine builds the chat adapter and starts the three ticker loops. It has to run
        // before the message helper below receives getMsgList(), or the helper would get an
        // unrelated empty list.
        initBottomLine()
        initRightLine()
        // 初始化Intent
        processIntent(intent)

        // Stops whatever BgPlayerHelper's shared instance is playing before this screen starts its
        // own playback.
        BgPlayerHelper.getInstance().stopPlayback()

        // processIntent finishes the activity when the extra is missing; mLectureId then stays
        // null and no message helper is built.
        val lectureId = mLectureId ?: return
        val msgEntry = LectureMessageHelper(lectureId.toInt(), getMsgList(), this)
        msgEntry.addListener(msgListener)
        msgHelper = msgEntry
    }

    override fun needShowMediaControl(): Boolean = false

    /**
     * Only processIntent runs again: it reloads the classroom for the new id and runs the receiver
     * registration again, while the LectureMessageHelper built in onCreate stays as it was.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        processIntent(intent)
    }

    /**
     * The detector's result is ignored, so super.onTouchEvent still decides the return value.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        gestureDetector?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    //手势监听，单击关闭或者打开其他控件
    private fun initView() {
        // Back goes through onBackPressed, and sharing is delegated to the helper.
        findViewById<View>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.iv_share).setOnClickListener { mLiveHelper.shareClassroom() }
        viewMaskVideoPlay = findViewById(R.id.view_mask_video_play)

        rootLayout = findViewById(R.id.root)
        // A single tap that is not part of a double tap toggles the overlay; returning false
        // leaves the event unconsumed.
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(event: MotionEvent?): Boolean {
                toggleOtherRootLayout()
                return false
            }
        })

        // The player's own controller stays hidden until setPlayUrl shows it for recorded
        // playback.
        videoPlayer = findViewById(R.id.video_player)
        videoPlayer?.hideController()
        videoPlayer?.setBackgroundResource(R.color.black)
        stateLayout = findViewById(R.id.fl_state)
        userImage = findViewById(R.id.iv_user_image)
        liveroomName = findViewById(R.id.tv_liveroom_name)
        tvPopular = findViewById(R.id.tv_popular)
        netDelayView = findViewById(R.id.tv_net_delay)
        tipView = findViewById(R.id.tv_tip)
        startView = findViewById(R.id.start)

        ////other fragment

        otherRoot = findViewById(R.id.other_root)
        ivTv = findViewById(R.id.iv_tv)
        ivTv?.setOnClickListener { videoPlayer?.castCurrentVideo() }
        bgView = findViewById(R.id.bg)
        flClsControl = findViewById(R.id.fl_cls_control)
        flEmojiContainer = findViewById(R.id.fl_emoji_container)
        ivCloseFull = findViewById(R.id.iv_close_full)
        // Leaving full mode also rebuilds the play scene, because the state layer was resized
        // along with the player.
        ivCloseFull?.setOnClickListener {
            applyVideoSmall()
            showStateLayout()
        }
        subscribeStatusView = findViewById(R.id.subscribeStatus)
        // The lambda reads couponId at click time, so it uses the latest code from a "coupon_card"
        // message.
        ivCoupon = findViewById<ImageView>(R.id.iv_coupon).let {
            it.setOnClickListener { showCouponDialog(couponId) }
            it
        }
        tvCouponTip = findViewById<TextView>(R.id.tv_coupon_tips).let {
            it.visibleOrGone = false
            it
        }
        // Looked up with a resource id from a separate R class and cast with as?, so the field
        // stays null if that view is absent or of another type; a pull calls reload.
        swipeRefreshLayout = (findViewById<View>(com.shifang.edu.R.id.swipe_refresh_layout) as? SwipeRefreshLayout)?.let {
            it.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    reload()
                }
            })
            it
        }
    }

    /**
     * Passes the current visibility as the hide flag: a visible overlay is hidden and a hidden one
     * is shown.
     */
    fun toggleOtherRootLayout() {
        showOtherRootLayout(otherRoot?.visibility == View.VISIBLE)
    }

    /**
     * Showing is always allowed, but hiding only when live or when the start button is visible.
     * During recorded playback with the start button gone, a tap that would hide does nothing and
     * the overlay stays up.
     */
    private fun showOtherRootLayout(hide: Boolean) {
        if (isLive || startView?.visibility == View.VISIBLE || !hide) {
            // beginDelayedTransition must come before the visibility changes so that the 200ms
            // transition animates them.
            TransitionManager.beginDelayedTransition(rootLayout, sceneTransition)
            otherRoot?.let { it.visibleOrGone = !hide }
            bgView?.let {
                it.visibleOrGone = !hide
            }
        }
    }

    /////////////////////////////////////////////// top line  /////////////////////////////////////////////////

    @SuppressLint("ClickableViewAccessibility")
    private fun initTopLine() {

        // like
        findViewById<View>(R.id.iv_like).let {
            // Likes are counted by touch rather than by click: the view scales to 1.5 while
            // pressed and back to 1.0 on release, and each release schedules the like-burst
            // checks.
            it.setOnTouchListener(LikeTouchListener(it, 1.5F, 1F))
        }

        // reward
        findViewById<View>(R.id.iv_reward).let {
            // The reward sheet opens only after the classroom has loaded; before that
            // classroomInfo is null and the click does nothing.
            TouchAnimator.attachScaleListener(it)
            it.setOnClickListener {
                mLiveHelper.classroomInfo?.let {
                    RewardBSDialogFragment.newInstance(it).show(supportFragmentManager, AppState.currentPageTag())
                }
            }
        }

        tvInput = findViewById<View>(R.id.tv_input).let {
            TouchAnimator.attachScaleListener(it)
            it
        }

        // throttleFirst lets the first tap in any one-second window open the comment popup and
        // drops the rest.
        Observable.create(ViewClickObservable(findViewById<View>(R.id.tv_input)))
            .throttleFirst(1L, TimeUnit.SECONDS)
            .doOnNext { mLiveHelper.showCommentPopup() }
            .subscribe()
    }

    /////////////////////////////////////////////// right line  /////////////////////////////////////////////////

    private fun initRightLine() {
        // Opening the recommendation list also sends a promotion message through the helper.
        ivBuyList = findViewById<ImageView>(R.id.iv_bug_list).let {
            TouchAnimator.attachScaleListener(it)
            it.setOnClickListener {
                showRecommendDialog()
                mLiveHelper.sendPromotionMessage()
            }
            it
        }
        tvBuyReddot = findViewById(R.id.tv_buy_red_dot)
    }

    /**
     * Opens the teacher message list with -1 as the target tab.
     */
    private fun initTeacherMessage() {
        ivTeacherMessage = findViewById<View>(R.id.iv_teacher_message).let {
            TouchAnimator.attachScaleListener(it)
            it.setOnClickListener { showTeacherMsgListDialog(-1) }
            it
        }
    }

    /////////////////////////////////////////////// bottom line  /////////////////////////////////////////////////

    @SuppressLint("ClickableViewAccessibility")
    private fun initBottomLine() {
        // The as? cast leaves the field null if the view is not a TextView.
        tvBackToBottom = (findViewById<View>(R.id.tv_back_to_bottom) as? TextView)?.let {
            it.setOnClickListener {
                tvBackToBottom?.visibleOrGone = false
                rvMsg?.scrollToPosition(getMsgList().size - 1)
            }
            it
        }

        subscribeFlFrame = findViewById(R.id.fl_rv_discuss_root)

        rvMsg = findViewById<RecyclerView>(R.id.recycler_discuss).let {
            // With the item animator removed, inserted, replaced and removed rows change without
            // RecyclerView's default animation.
            it.itemAnimator = null
            it.layoutManager = LinearLayoutManager(this)
            val adapter = MsgAndDiscussAdapter(arrayListOf())
            adapter.closeLoadAnimation()
            adapter.bindToRecyclerView(it)
            adapter.setOnItemClickListener { _, _, _ -> toggleOtherRootLayout() }
            it.adapter = adapter
            // On API 21 and above the overscroll glow is given a transparent color, so it is not
            // seen; older versions keep the default glow.
            it.setEdgeEffectFactory(object : RecyclerView.EdgeEffectFactory() {
                override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                    val effect = EdgeEffect(view.context)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        (effect).color = ContextCompat.getColor(this@LiveLectureStudentActivity,
                            R.color.transparent)
                    }
                    return effect
                }
            })
            // After each scroll settles, the back-to-bottom button shows exactly when the list can
            // still scroll down.
            it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        tvBackToBottom?.animVisibleOrGone(rvMsg?.canScrollVertically(1) == true)
                    }
                }
            })
            // Tracks whether the viewer is reading older messages. Down and move set the flag, and
            // up or cancel keeps it only if the list is not at its bottom. Returning false lets
            // the RecyclerView scroll normally.
            it.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                            isUserTouchingMsgList = true
                            tvBackToBottom?.animVisibleOrGone(rvMsg?.canScrollVertically(1) == true)
                        }
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            isUserTouchingMsgList = rvMsg?.canScrollVertically(1) == true
                            tvBackToBottom?.animVisibleOrGone(rvMsg?.canScrollVertically(1) == true)
                        }
                    }
                    return false
                }
            })
            it
        }
        // The three ticker lists share LiveDanmukuAdapter and differ only in the item animation
        // and adapter duration they are given.
        rvDanmuku = findViewById<RecyclerView>(R.id.recycler_danmu).let {
            it.itemAnimator = null
            it.layoutManager = LinearLayoutManager(this)
            val adapter = LiveDanmukuAdapter(arrayListOf())
            // Builds a 150ms fade-in, a 950ms hold and a 100ms fade-out, with the fade-out delayed
            // to start at 1100ms.
            adapter.openLoadAnimation(DanmukuItemAnimation(150L, 950L, 100L))
            adapter.setDuration(1200)
            adapter.bindToRecyclerView(it)
            it.adapter = adapter
            it
        }

        rvReward = findViewById<RecyclerView>(R.id.recycler_reward).let {
            it.itemAnimator = null
            it.layoutManager = LinearLayoutManager(this)
            val adapter = LiveDanmukuAdapter(arrayListOf())
            adapter.openLoadAnimation(RewardItemAnimation(150L, 950L, 100L))
            adapter.setDuration(1200)
            adapter.bindToRecyclerView(it)
            it.adapter = adapter
            it
        }

        rvPurchase = findViewById<RecyclerView>(R.id.recycler_purchase).let {
            it.itemAnimator = null
            it.layoutManager = LinearLayoutManager(this)
            val adapter = LiveDanmukuAdapter(arrayListOf())
            // The arguments are fade-in 32ms, slide 16ms, hold 1500ms and total 1548ms, which
            // leaves a 16ms fade-out starting at 1532ms; the adapter duration is set to 1644ms.
            adapter.openLoadAnimation(PurchaseItemAnimation(32L, 16L, 500 * 3L, 516 * 3L))
            adapter.setDuration((500 + 16 + 32) * 3)
            adapter.bindToRecyclerView(it)
            it.adapter = adapter
            it
        }
        // The loops start once, here, and their subscriptions go into compositeDisposable together
        // with the chat and like buffers.
        startRewardLoop()
        startPurchaseLoop()
        startDanmukuLoop()
    }

    /////////////////////////////////////////////// process intent /////////////////////////////////////////////////

    private fun processIntent(intent: Intent?) {
        // A null intent skips loading but still registers the receivers. A missing "room_id"
        // finishes the activity, shows an error toast and returns before registering anything.
        if (intent != null) {
            if (intent.getStringExtra("room_id") == null) {
                finish()
                ToastUtil.showError(this, "参数错误！")
                return
            }
            mLectureId = intent.getStringExtra("room_id")
            mLiveHelper.lectureId = mLectureId

            // The loading scene goes up before the load so the state layer has content while the
            // classroom is fetched.
            showLoadingLayout()
            mLiveHelper.loadClassroom(mLectureId!!.toInt())
        }
        // registerCallReceiver returns early after its first call, and registerIMReceiver reuses a
        // single receiver instance.
        registerCallReceiver()
        registerIMReceiver()
    }

    /**
     * Android calls this only when the activity handles orientation changes itself. Landscape gets
     * the full overlay and no status bar; anything else gets the portrait overlay and a
     * translucent status bar.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreen()
            hideStatusBar()
        } else {
            setSmallScreen()
            StatusBarUtil.setTranslucentStatus(this)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            initWindowExtraTranslucent()
        }
    }

    //状态栏的隐藏
    private fun initWindowExtraTranslucent() {
        // Each time focus returns, the status bar is set again from requestedOrientation rather
        // than from the current configuration.
        if (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            hideStatusBar()
        } else {
            StatusBarUtil.setTranslucentStatus(this)
        }
    }

    /////////////////////////////////////////////// layout changed in different orientation /////////////////////////////////////////////////

    private fun setSmallScreen() {
        // 小窗
        val otherRoot = findViewById<ConstraintLayout>(R.id.other_root)
        val rootLayout = findViewById<ConstraintLayout>(R.id.root)

        val baseSmall = ConstraintSet()
        baseSmall.clone(rootLayout)
        baseSmall.connectTop(R.id.iv_back, top = ScreenUtil.getStatusBarHeight() + dp2px(5))

        // Clones the overlay's current constraints, so anything not set here keeps whatever the
        // previous layout left.
        val set = ConstraintSet()
        set.clone(otherRoot)

        // 直播讨论区
        with(set) {
            // In portrait the chat area takes 57.33% of the overlay's width and 25% of its height;
            // it is tied to top and bottom with vertical bias 0.85 and pinned to the end edge.
            setVerticalBias(R.id.fl_rv_discuss_root, 0.85F)
            setHorizontalBias(R.id.fl_rv_discuss_root, 0.5F)
            constrainPercentWidth(R.id.fl_rv_discuss_root, 0.5733F)
            constrainPercentHeight(R.id.fl_rv_discuss_root, 0.25F)
            connectBottom(R.id.fl_rv_discuss_root)
            connectTop(R.id.fl_rv_discuss_root)
            connect(R.id.fl_rv_discuss_root, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }

        // Danmaku and reward rows take the full width. The input loses its end constraint and is
        // tied to the parent's right side with 15dp, near the bottom at bias 0.96.
        with(set) {
            // 第一：弹幕布局
            constrainPercentWidth(R.id.fl_rv_danmu_root, 1F)
            // 第二：打赏布局
            constrainPercentWidth(R.id.recycler_reward, 1F)
            // 第三：输入框
            clear(R.id.tv_input, ConstraintSet.END)
            setVerticalBias(R.id.tv_input, 0.96F)
            connectRightTo(R.id.tv_input, ConstraintSet.PARENT_ID, margin = dp2px(15))
        }

        set.applyTo(otherRoot)
    }

    private fun setFullScreen() {
        // 全屏
        val otherRoot = findViewById<ConstraintLayout>(R.id.other_root)

        val set = ConstraintSet()
        set.clone(otherRoot)

        // 直播讨论区
        with(set) {
            // In full mode the chat area drops its top and end ties, narrows to 26.47% of the
            // width and sits directly above the input.
            clear(R.id.fl_rv_discuss_root, ConstraintSet.END)
            clear(R.id.fl_rv_discuss_root, ConstraintSet.TOP)
            constrainPercentWidth(R.id.fl_rv_discuss_root, 0.2647F)
            connectBottomTo(R.id.fl_rv_discuss_root, R.id.tv_input)
        }

        // Danmaku and reward rows shrink to half width, and the input starts 31dp after the
        // close-full button at vertical bias 0.91.
        with(set) {
            // 第一：弹幕布局
            constrainPercentWidth(R.id.fl_rv_danmu_root, 0.5F)
            // 第二：打赏布局
            constrainPercentWidth(R.id.recycler_reward, 0.5F)
            // 第三：输入框
            clear(R.id.tv_input, ConstraintSet.START)
            connectStartTo(R.id.tv_input, R.id.iv_close_full, margin = dp2px(31))
            setVerticalBias(R.id.tv_input, 0.91F)
        }

        set.applyTo(otherRoot)
    }

    ///////START//////////////////////////////////// video operation /////////////////////////////////////////////////

    // 定时选择自动全屏
    private fun applyVideoCondition() {
        // Waits 350ms on the main thread, then switches to full mode only for portrait video:
        // 720x1280 goes full and 1280x720 stays small. The play scene is shown in both cases.
        AndroidSchedulers.mainThread().scheduleDirect({
            val vWidth = GSYVideoManager.instance().currentVideoWidth
            if (GSYVideoManager.instance().currentVideoHeight > vWidth) {
                applyVideoFull()
            }
            showStateLayout()
        }, 350L, TimeUnit.MILLISECONDS)
    }

    /**
     * Asks to hide the overlay, stretches the player and the state layer to all four parent edges
     * with no aspect ratio, and ends by showing the overlay again.
     */
    private fun applyVideoFull() {
        LogUtil.debug("live", "applyVideoFull")
        showOtherRootLayout(true)
        val rootLayout = findViewById<ConstraintLayout>(R.id.root)
        startAnimUnityScene(rootLayout)
        val vWidth = GSYVideoManager.instance().currentVideoWidth
        val vHeight = GSYVideoManager.instance().currentVideoHeight
        videoPlayer?.setBackgroundResource(R.color.dark_blue)
        // The close-full button appears only for live video wider than it is tall: live 1280x720
        // shows it, while live 720x1280 or any recorded video does not.
        ivCloseFull.visibleOrGone = isLive && vWidth > vHeight

        val playerSet = ConstraintSet()
        playerSet.clone(rootLayout)

        // 视频
        playerSet.connectTop(R.id.video_player)
        playerSet.connectBottom(R.id.video_player)
        playerSet.connectLeft(R.id.video_player)
        playerSet.connectRight(R.id.video_player)
        // setDimensionRatio(null) removes the 16:9 ratio set by applyVideoSmall so the view can
        // fill the parent.
        playerSet.setDimensionRatio(R.id.video_player, null)

        // 视频状态
        playerSet.connectTop(R.id.fl_state)
        playerSet.connectBottom(R.id.fl_state)
        playerSet.connectLeft(R.id.fl_state)
        playerSet.connectRight(R.id.fl_state)
        playerSet.setDimensionRatio(R.id.fl_state, null)
        playerSet.applyTo(rootLayout)

        // The video size is read before the layout change and passed to adjustOrientation 250ms
        // later, after the 200ms transition.
        AndroidSchedulers.mainThread().scheduleDirect({ videoPlayer?.adjustOrientation(vWidth, vHeight) }, 250L, TimeUnit.MILLISECONDS)

        showOtherRootLayout(false)
    }

    /**
     * Undoes applyVideoFull. It clears autoChange and forces portrait through setPlayRotate, which
     * also applies the portrait overlay. Player and state layer then get a 16:9 box spanning left
     * to right, 20dp from the bg view.
     */
    internal fun applyVideoSmall() {
        LogUtil.debug("live", "applyVideoSmall")
        autoChange = false
        videoPlayer?.setAutoChange(false)
        val rootLayout = findViewById<ConstraintLayout>(R.id.root)
        startAnimUnityScene(rootLayout)
        setPlayRotate(false)
        // The black background returns 250ms later, after the 200ms transition.
        AndroidSchedulers.mainThread().scheduleDirect({
            videoPlayer?.setBackgroundResource(R.color.black)
        }, 250L, TimeUnit.MILLISECONDS)
        ivCloseFull.visibleOrGone = false

        val playerSet = ConstraintSet()
        playerSet.clone(rootLayout)

        // 视频
        playerSet.connectLeft(R.id.video_player)
        playerSet.connectRight(R.id.video_player)
        playerSet.clear(R.id.video_player, ConstraintSet.BOTTOM)
        playerSet.connectTopTo(R.id.video_player, R.id.bg, margin = dp2px(20))
        playerSet.setDimensionRatio(R.id.video_player, "16:9")

        // 视频状态
        playerSet.connectLeft(R.id.fl_state)
        playerSet.connectRight(R.id.fl_state)
        playerSet.clear(R.id.fl_state, ConstraintSet.BOTTOM)
        playerSet.connectTopTo(R.id.fl_state, R.id.bg, margin = dp2px(20))
        playerSet.setDimensionRatio(R.id.fl_state, "16:9")

        playerSet.applyTo(rootLayout)
        showOtherRootLayout(false)
    }

    /**
     * Each layout switch animates the root for 200ms; when it ends and the player is not actively
     * playing, the cover is redrawn at the new size.
     */
    private fun startAnimUnityScene(root: ConstraintLayout) {
        TransitionManager.beginDelayedTransition(root, AutoTransition().apply {
            duration = 200
            addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition?) {
                    if (videoPlayer?.isActivePlayback() == false) {
                        showVideoPlayerThumbImg(isLive)
                    }
                }

                override fun onTransitionPause(transition: Transition?) {
                }

                override fun onTransitionResume(transition: Transition?) {
                }

                override fun onTransitionStart(transition: Transition?) {
                }

                override fun onTransitionCancel(transition: Transition?) {
                }
            })
        })
    }

    fun showUserInfo(classroomInfo: ClassroomInfo?) {
        if (classroomInfo != null) {
            userImage?.loadAvatar(classroomInfo.liveroom.avatar_url)
            liveroomName?.text = classroomInfo.liveroom.name
            // Popularity of 10000 or more is shown scaled, so 25300 passes 2.53 to the
            // vague-format string; below that the exact count is used.
            tvPopular?.text = if (classroomInfo.lecture.popular >= 10000) {
                getString(R.string.weike_detail_vague_popular, classroomInfo.lecture.popular / 10000F)
            } else {
                getString(R.string.weike_detail_definite_popular, classroomInfo.lecture.popular)
            }
        }
        // Runs even when classroomInfo is null, so the follow button still reflects the helper's
        // current state.
        updateSubscribeStatus()
    }

    fun showError(withButton: Boolean = true) {
        val errorView = LayoutInflater.from(this).inflate(R.layout.weike_layout_live_error, null)
        val refreshView = errorView.findViewById<View>(R.id.bt_loader)
        // visibleOrInvisible keeps the button's space in the layout while it is hidden.
        refreshView.visibleOrInvisible = withButton
        refreshView.setOnClickListener {
            reload()
        }
        // A tap anywhere on the error view reloads only when the button variant is shown.
        errorView.setOnClickListener {
            if (withButton) {
                reload()
            }
        }

        errorView.setBackgroundColor(Color.TRANSPARENT)
        // Scene(ViewGroup, View) exists from API 21; older versions need the layout itself as a
        // ViewGroup, hence the cast. stateLayout!! requires that view to have been found.
        val scene =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                Scene(stateLayout!!, errorView)
            else
                Scene(stateLayout!!, errorView as ViewGroup)
        TransitionManager.go(scene)
        stateLayout?.visibleOrInvisible = true
    }

    /**
     * The same scene swap as showError, but stateLayout's visibility is left unchanged.
     */
    private fun showLoadingLayout() {
        LayoutInflater.from(this).inflate(R.layout.weike_layout_loading, null)?.let {
            it.setBackgroundColor(Color.TRANSPARENT)
            TransitionManager.go(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                Scene(stateLayout as ViewGroup, it)
            else
                Scene(stateLayout as ViewGroup, it as ViewGroup))
        }
    }

    /**
     * A fan or the liveroom owner sees no follow button, and its listener is cleared; anyone else
     * gets a visible button whose click follows the liveroom.
     */
    fun updateSubscribeStatus() {
        if (subscribeStatusView == null) return
        val isFans = mLiveHelper.classroomInfo?.role?.isIs_fans() ?: false
        val alreadySubscribe = isFans || mLiveHelper.classroomInfo?.isLiveroomOwner() == true
        subscribeStatusView?.visibility = if (alreadySubscribe) View.GONE else View.VISIBLE
        subscribeStatusView?.setOnClickListener(if (alreadySubscribe) null else View.OnClickListener {
            mLiveHelper.followLiveroom()
        })
    }

    /**
     * Without a network only a warning toast appears and nothing reloads.
     */
    fun reload() {
        if (checkNetwork()) {
            showLoadingLayout()
            mLiveHelper.loadClassroom(mLectureId!!.toInt())
        }
    }

    /**
     * The status code picks the scene: 257 shows the no-start scene with the given info, 258 the
     * pause scene and 259 the finish scene; any other value leaves the current scene.
     */
    fun showStateInfo(classroomInfo: ClassroomInfo?, mClassroomStatus: Int) {
        showVideoPlayerThumbImg(isLive)
        when (mClassroomStatus) {
            257 -> showConnectingLayout(classroomInfo)
            258 -> showFinishedLayout()
            259 -> showIdleLayout()
        }
    }

    /**
     * 更新消息列表
     */
    fun updateMsgRv(info: ClassroomInfo, it: LiveMessageModel) {
        // Lecturer and manager flags are set on the adapter after the history batch is appended.
        val adapter = rvMsg?.adapter as? MsgAndDiscussAdapter
        if (adapter != null) {
            adapter.setLecturers(info.lecturers)
            adapter.addData(it.messages)
            // 更新禁言和踢人状态
            adapter.setLecturerViewer(mLiveHelper.isLecturer)
            adapter.setManager(mLiveHelper.isManager)
            // A view tag of true suppresses the jump; the empty check inside post covers a list
            // that is still empty when the post runs.
            if (rvMsg?.tag != true) {
                rvMsg?.post {
                    if (adapter.data.isEmpty()) return@post
                    rvMsg?.scrollToPosition(adapter.data.size - 1)
                }
            }
        }
    }

    /////////////////////////////////////////////// refresh view   /////////////////////////////////////////////////

    /**
     * 外部调用：增加学员讨论
     */
    fun addToRvMsg(newMessage: IMMessage) {
        // 是自己的发言才起作用
        if ((mLiveHelper.isLecturer || mLiveHelper.isManager) && newMessage.account.id == AppCache.getAccount().id) {
            // When a lecturer or manager posts, their own message clears the reading flag and
            // hides the back-to-bottom button so that the next batch scrolls into view.
            isUserTouchingMsgList = false
            tvBackToBottom?.animVisibleOrGone(false)
        }
        // The buffered subject is created on the first message; every message goes through it, and
        // none is added to the adapter directly.
        if (msgSubject == null) {
            applyMsgOrderedDisplayRx()
        }
        msgSubject?.onNext(newMessage)
    }

    /**
     * 外部调用：增加弹幕
     */
    fun addToRvDanmuku(model: MsgPromotionModel) {
        // Robot entries are dropped for lecturer and manager viewers. Routing is by action:
        // "purchase" goes to the purchase queue, "click_coupon" and "reward" to the reward queue,
        // and anything else to the danmaku queue.
        if (model.isRobot() && (mLiveHelper.isLecturer || mLiveHelper.isManager)) {
            return
        }
        when (model.action) {
            "purchase" -> {
                purchaseLinkedList.add(model)
            }
            "click_coupon", "reward" -> {
                rewardLinkedList.add(model)
            }
            else -> {
                danmukuLinkedList.add(model)
            }
        }
    }

    private fun showCouponDialog(couponId: Int) {
        // The dialog is built once, anchored to ivCoupon, with its listener set at the same time;
        // later calls reuse it.
        if (couponDialog == null) {
            couponDialog = LiveCouponDialogFragment.newInstance(ivCoupon)
            couponDialog?.listener = object : LiveCouponDialogFragment.CouponListener {
                override fun onCouponLoaded(couponModel: AppAcceptCouponModel) {
                    acceptedCoupon = couponModel
                    // The card tip shows only while the card is visible; otherwise the side tip
                    // shows, and only when the buy-list icon is visible.
                    val showCardCoupon = recommendCardLayout?.visibility == View.VISIBLE
                    tvCardLayoutCouponTip?.animVisibleOrGone(showCardCoupon)
                    tvCouponTip?.animVisibleOrGone(ivBuyList?.visibility == View.VISIBLE && !showCardCoupon)
                }

                // Using a coupon hides the coupon icon. For "liveroom" scope, a red-dot tag that
                // is not null (any count recorded, even 0) or a missing recommendation dialog
                // opens the dialog; otherwise the last recommended item decides where to go.
                override fun onCouponUsed(couponModel: AppAcceptCouponModel) {
                    ivCoupon?.let {
                        it.animVisibleOrGone(false)
                    }
                    when (couponModel.coupon?.scope) {
                        "lecture" -> {
                            couponModel.coupon?.lecture_id
                        }
                        "channel" -> {
                        }
                        "liveroom" -> {
                            if (tvBuyReddot?.tag != null || recommendDialogFragment == null) {
                                showRecommendDialog()
                                return
                            }
                            // Lecture cards open by lecture_mode: "live_v" and "default" go to
                            // LectureDetailActivity, "video" and "audio" to
                            // RecordLectureDetailActivity, and any other mode does nothing.
                            // Channel and liveroom cards open their detail screens, and other
                            // types show a toast.
                            recommendDialogFragment?.getLastRecommendObj()?.let {
                                when (it.type) {
                                    "lecture_card" -> {
                                        val id = it.meta?.id ?: return@let
                                        when (it.meta?.lecture_mode) {
                                            "live_v", "default" -> LectureDetailActivity.start(this@LiveLectureStudentActivity, id)
                                            "video", "audio" -> RecordLectureDetailActivity.start(this@LiveLectureStudentActivity, id)
                                        }
                                    }
                                    "channel_card" -> it.meta?.let { ChannelDetailActivity.start(this@LiveLectureStudentActivity, it.id) }
                                    "liveroom_card" -> it.meta?.let { LiveroomDetailActivity.start(this@LiveLectureStudentActivity, it.id) }
                                    else -> ToastUtil.showNormal(this@LiveLectureStudentActivity,
                                        "当前版本暂不支持，优惠券已保存，后续仍可用")
                                }
                            }
                        }
                    }
                }

                // The icon hides while the reward view shows and comes back when it closes; when
                // the view shows, the tips follow the same card-or-side rule as onCouponLoaded.
                override fun onRewardShown(isShowing: Boolean) {
                    ivCoupon?.let {
                        it.animVisibleOrGone(!isShowing)
                    }
                    if (!isShowing) {
                        return
                    }
                    val showCardCoupon = recommendCardLayout?.visibility == View.VISIBLE
                    tvCardLayoutCouponTip?.let {
                        it.animVisibleOrGone(showCardCoupon)
                    }
                    tvCouponTip?.let {
                        it.animVisibleOrGone(ivBuyList?.visibility == View.VISIBLE && !showCardCoupon)
                    }
                }
            }
        }
        // Returns when the dialog is already added, so a new couponId that arrives meanwhile is
        // not passed in.
        if (couponDialog!!.isAdded) {
            return
        }
        couponDialog?.couponId = couponId
        couponDialog?.show(supportFragmentManager, "livecoupondialogfragment")
    }

    /**
     * 收到推荐卡片消息
     */
    private fun onRecommendCardMessage(message: IMMessage) {
        // The card id keys both the red-dot count and recommendIds; the count is read from the red
        // dot's tag and defaults to 0.
        val id = message.meta.id
        val count = tvBuyReddot?.tag as? Int ?: 0
        showRecommendCardLayout(message)
        // The card always shows. An id the helper reports as recommended returns early, skipping
        // the count and the visitor posts, unless the count is 0; otherwise the count goes up by
        // one.
        if (mLiveHelper.isRecommended(id) && count != 0) {
            return
        }
        updateRecommendIcon(id, count + 1)
        // Shuffles the helper's accountList in place and passes the first five, or fewer if the
        // list is shorter, to postFakeVisitor with this lecture id, or -1 when the id does not
        // parse.
        mLiveHelper.accountList.takeIf { it.size >= 0 }?.let {
            it.shuffle()
            for (model in it.take(5)) {
                LectureMessageHelper.postFakeVisitor(mLectureId?.toIntOrNull() ?: -1, account = model)
            }
        }
    }

    /**
     * 推荐卡片消息被撤回
     */
    private fun onRecommendCardDeleted(message: IMMessage?) {
        // The count drops by one but never below 0, so 1 becomes 0, which hides the red dot and
        // removes the id from recommendIds. A null message uses id 0.
        val count = ((tvBuyReddot?.tag as? Int ?: 0) - 1).coerceAtLeast(0)
        updateRecommendIcon(message?.meta?.id ?: 0, count)
        if (message != null) {
            showRecommendCardLayout(message, false)
        }
    }

    private fun showRecommendCardLayout(message: IMMessage, show: Boolean = true) {
        // Only lecture and channel cards have a layout; other card types return here, although
        // onRecommendCardMessage still counts them.
        if (message.type != "lecture_card" && message.type != "channel_card") {
            return
        }
        val cardId = message.meta.id
        if (!show) {
            // The card hides only when the layout's tag equals this card's id; the side coupon tip
            // then returns if a coupon is held and the buy icon is visible.
            if ((recommendCardLayout?.tag as? Int) == cardId) {
                recommendCardLayout?.animVisibleOrGone(false, fromScale = 0.85F, toScale = 1.0F)
                tvCardLayoutCouponTip?.animVisibleOrGone(false)
                tvCouponTip?.animVisibleOrGone(ivBuyList?.visibility == View.VISIBLE && acceptedCoupon != null)
            }
            return
        }
        // On the first card the layout is inflated with a generated id so ConstraintSet can
        // reference it, added to the overlay hidden, and tied to the buy-list icon with bottoms
        // aligned and an 8dp gap.
        if (recommendCardLayout == null) {
            recommendCardLayout = layoutInflater.inflate(R.layout.dialog_recommend_card_live, null) as ViewGroup
            recommendCardLayout?.let {
                it.id = View.generateViewId()
                it.tag = cardId
                it.visibleOrGone = false
                it.setOnClickListener {
                    when (message.type) {
                        "lecture_card" -> {
                        }
                        "channel_card" -> {
                        }
                    }
                    mLiveHelper.sendPromotionMessage()
                }
            }
            otherRoot?.addView(recommendCardLayout)
            val set = ConstraintSet()
            set.clone(otherRoot)
            set.alignBottomTo(recommendCardLayout!!.id, R.id.iv_bug_list)
            set.connectLeftTo(recommendCardLayout!!.id, R.id.iv_bug_list, margin = dp2px(8))
            set.applyTo(otherRoot)
        }
        // isFree covers open lectures and pay lectures priced 0 or less; money defaults to 0 when
        // absent.
        var isLimitDiscount = false
        val money = message.meta?.money ?: 0
        var limitMoney = 0
        val isFree = message.meta?.lecture_type == "open_lecture" ||
            (message.meta?.lecture_type == "pay_lecture" && money <= 0)
        when (message.type) {
            "lecture_card" -> {
                val enabled = message.meta?.limit_money?.enabled ?: false
                // A lecture discount holds while it is enabled and expire_timestamp is not before
                // the current time in seconds; a missing timestamp counts as 0, so it reads as
                // expired.
                val expired = (message.meta?.limit_money?.expire_timestamp ?: 0) < DateUtil.getCurrentSeconds()
                isLimitDiscount = enabled && !expired
                if (isLimitDiscount) {
                    limitMoney = message.meta?.limit_money?.money ?: 0
                }
            }
            "channel_card" -> {
                val enabled = message.meta?.limit_money?.enabled ?: false
                val deadlineEnabled = message.meta?.limit_money?.deadline_enabled == true
                val expired = (message.meta?.limit_money?.deadline_timestamp ?: 0) < DateUtil.getCurrentSeconds()
                // A channel discount holds when it is enabled and either no deadline is set or the
                // deadline has not passed.
                isLimitDiscount = enabled && (!deadlineEnabled || deadlineEnabled && !expired)
                if (isLimitDiscount) {
                    limitMoney = message.meta?.limit_money?.price ?: 0
                }
            }
        }
        recommendCardLayout?.let {
            it.findViewById<TextView>(R.id.tv_name).text = message.meta.name
            it.findViewById<ImageView>(R.id.iv_cover).loadCover(message.meta.cover_url)
            // Amounts are divided by 100.0 for display, so limit 4900 and price 9900 show 49.0
            // against 99.0, with the original in grey. A free card shows the free label even when
            // a discount applies.
            it.findViewById<TextView>(R.id.tv_money).text = when {
                isFree -> "限时免费"
                isLimitDiscount -> PriceFormatter.format(getString(R.string.rmb_short, limitMoney / 100.0),
                    getString(R.string.rmb_short, money / 100.0), 1, Color.parseColor("#888888"))
                else -> PriceFormatter.formatPrice(true, money)
            }
            // The card-tip field is set to this layout's tip view each time a card is shown.
            tvCardLayoutCouponTip = it.findViewById<TextView>(R.id.tv_coupon_tips_card).also { tip ->
                tip.animVisibleOrGone(acceptedCoupon != null)
            }
            it.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
                recommendCardLayout?.animVisibleOrGone(false, fromScale = 0.85F, toScale = 1.0F)
                tvCardLayoutCouponTip?.animVisibleOrGone(false)
                tvCouponTip?.animVisibleOrGone(ivBuyList?.visibility == View.VISIBLE && acceptedCoupon != null)
            }
        }
        // Showing a card moves the coupon tip from beside the icon to inside the card.
        recommendCardLayout?.animVisibleOrGone(true)
        tvCardLayoutCouponTip?.animVisibleOrGone(acceptedCoupon != null)
        tvCouponTip?.animVisibleOrGone(false)
    }

    fun updateRecommendIcon(id: Int, count: Int, forceHide: Boolean = false) {
        // forceHide hides the icon and the dot without touching the tag or recommendIds.
        if (forceHide) {
            ivBuyList?.animVisibleOrInvisible(false)
            tvBuyReddot?.animVisibleOrInvisible(false)
            return
        }
        // A positive count shows the buy-list icon; a count of 0 hides only the red dot and leaves
        // the icon as it was.
        if (count > 0) {
            ivBuyList?.animVisibleOrInvisible(true)
        }
        tvBuyReddot?.let {
            it.animVisibleOrInvisible(count > 0)
            it.tag = count
            it.text = count.toString()
        }
        // recommendIds gains the id on a positive count and loses it at 0.
        if (count > 0) {
            mLiveHelper.recommendIds.add(id)
        } else {
            mLiveHelper.recommendIds.remove(id)
        }
    }

    private fun showRecommendDialog() {
        mLectureId?.let { lectureId ->
            val fragment = supportFragmentManager.findFragmentByTag("recommenddialogfragment") as? RecommendDialogFragment
            // Reuse order: the cached field, then an instance already in the fragment manager
            // under the tag, then a new one for this lecture id.
            if (recommendDialogFragment == null) {
                recommendDialogFragment = fragment
            }
            if (recommendDialogFragment == null) {
                recommendDialogFragment = RecommendDialogFragment.newInstance(lectureId.toInt())
            }
            recommendDialogFragment?.show(supportFragmentManager, "recommenddialogfragment")
        }
    }

    internal fun showTeacherMsgListDialog(targetTab: Int) {
        var fragment = supportFragmentManager.findFragmentByTag("teachermsglistdialogfragment") as? TeacherMsgListDialogFragment
        if (teacherMsgDialogFragment == null) {
            teacherMsgDialogFragment = fragment
        }

        // A new list needs classroomInfo, so nothing is shown before the classroom loads.
        if (teacherMsgDialogFragment == null) {
            teacherMsgDialogFragment = mLiveHelper.classroomInfo?.let { TeacherMsgListDialogFragment.create(it) }
        }

        teacherMsgDialogFragment?.show(supportFragmentManager, "teachermsglistdialogfragment", targetTab)
    }

    ////////////////////////////////state layout///////////////////////////////////////////////

    private fun showStateLayout() {
        // Builds the play scene; the scene helper also receives autoChange.
        stateLayout?.let { sceneLayout ->
            TransitionManager.go(mSceneHelper.createPlayScene(sceneLayout, autoChange), sceneTransition)
        }
    }

    private fun showConnectingLayout(info: ClassroomInfo?) {
        stateLayout?.let { sceneLayout ->
            TransitionManager.go(mSceneHelper.createNoStartScene(sceneLayout, info), sceneTransition)
        }
    }

    private fun showFinishedLayout() {
        stateLayout?.let { sceneLayout ->
            TransitionManager.go(mSceneHelper.createPauseScene(sceneLayout, mLiveHelper.classroomInfo), sceneTransition)
        }
    }

    /**
     * The ended state uses the helper's error scene.
     */
    private fun showEndedLayout() {
        stateLayout?.let { sceneLayout ->
            TransitionManager.go(mSceneHelper.createErrorScene(sceneLayout, mLiveHelper.classroomInfo), sceneTransition)
        }
    }

    /**
     * Recorded playback hides stateLayout, so it is made visible before the finish scene goes in.
     */
    private fun showIdleLayout() {
        stateLayout?.let {
            it.visibleOrInvisible = true
        }
        stateLayout?.let { sceneLayout ->
            TransitionManager.go(mSceneHelper.createFinishScene(sceneLayout, mLiveHelper.classroomInfo), sceneTransition)
        }
    }

    /**
     * 首次播放时短暂显示控制栏
     */
    private fun showClsControlOnce() {
        // Shows the control bar for 1.5 seconds once per activity instance; the flag is never
        // reset.
        if (!clsControlShown) {
            clsControlShown = true
            flClsControl.visibleOrGone = true
            AndroidSchedulers.mainThread().scheduleDirect({
                flClsControl.visibleOrGone = false
            }, 1500L, TimeUnit.MILLISECONDS)
        }
    }

    ////////////////////////////functional method/////////////////////////////////////////////

    private fun checkNetwork(): Boolean {
        if (!NetworkUtil.isNetworkConnected(this)) {
            ToastUtil.showWarning(this,
                "网络连接中断，请检查网络")
            return false
        }
        return true
    }

    /**
     * true switches to full mode, while false only stores the flag and leaves the layout as it is.
     */
    fun setAutoChange(isAutoChange: Boolean) {
        this.autoChange = isAutoChange
        videoPlayer?.setAutoChange(isAutoChange)
        if (isAutoChange) {
            applyVideoFull()
        }
    }

    fun setPlayUrl(url: String, isLive: Boolean = true) {
        // An empty url, such as the "" that onEvent passes for a null playUrl, or a missing player
        // makes this call do nothing.
        if (url.isEmpty() || videoPlayer == null) return
        this.isLive = isLive
        // For live streams the floating-window manager receives the classroom, url and player,
        // Exo2PlayerManager is selected in PlayerFactory, and playback starts at once.
        if (isLive) {
            FloatVideoManager.setData(mLiveHelper.classroomInfo, url, videoPlayer)
            PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
            videoPlayer?.setUp(url, false, "")
            videoPlayer?.startPlayLogic()
        } else {
            // Recorded lectures switch to another player manager, the same one onDestroy restores,
            // and to full mode. On Wi-Fi they start at once; otherwise setUpLazy with the referer
            // headers sets up the url without starting it here.
            PlayerFactory.setPlayManager(com.shuyu.gsyvideoplayer.e.b::class.java)
            applyVideoFull()
            if (NetworkUtil.isWifi(this)) {
                videoPlayer?.setUp(url, false, "")
                videoPlayer?.startPlayLogic()
            } else {
                videoPlayer?.setUpLazy(url, false, null, Constants.RequestHeaders.getRefererHeaders() as MutableMap<String, String>?, "")
            }
            // Recorded playback shows the player's controller, hides the state layer and shows the
            // cast button.
            videoPlayer?.showController()
            stateLayout.visibleOrGone = false
            ivTv.visibleOrGone = true
        }
        showVideoPlayerThumbImg(isLive)

        videoPlayer?.setIsLive(isLive)
        videoPlayer?.setReleaseWhenLossAudio(true)
        //设置触摸全屏功能
        videoPlayer?.setIsTouchWigetFull(true)

        //设置播放过程中的回调
        videoPlayer?.setVideoAllCallBack(object : GSYSampleCallBack() {
            // These callbacks capture this call's isLive argument. Once the stream is prepared,
            // live streams check mobile data and may switch to full mode, the control bar shows
            // once, and rotation is registered and enabled for both kinds.
            override fun onPrepared(url: String?, vararg objects: Any) {
                super.onPrepared(url, *objects)
                if (isLive) {
                    mLiveHelper.checkMobileData()
                    applyVideoCondition()
                }
                showClsControlOnce()
                //开始播放了才能旋转和全屏
                ScreenRotateHelper.getInstance().register(mLectureId!!.toInt())
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), true)
            }

            override fun onClickResume(url: String?, vararg objects: Any) {
                super.onClickResume(url, *objects)
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), true)
            }

            override fun onClickStop(url: String?, vararg objects: Any) {
                super.onClickStop(url, *objects)
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), false)
            }

            // Live errors retry after 3 seconds while a network is connected, and recorded errors
            // do not; rotation is disabled either way.
            override fun onPlayError(url: String?, vararg objects: Any) {
                super.onPlayError(url, *objects)
                if (isLive && NetworkUtil.isNetworkConnected(this@LiveLectureStudentActivity)) {
                    retryPlay(url)
                }
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), false)
            }

            // When a live stream ends, attend_status is set to "01" if it was null or empty, the
            // lecture status is updated, a retry is scheduled and the layout returns to small.
            override fun onAutoComplete(url: String?, vararg objects: Any) {
                super.onAutoComplete(url, *objects)
                if (isLive) {
                    val attendStatus = mLiveHelper.classroomInfo?.lecture?.remark?.attend_status
                    // attendStatus?.isEmpty() != false is true both for null and for "".
                    if (attendStatus?.isEmpty() != false) {
                        mLiveHelper.classroomInfo?.lecture?.remark?.attend_status = "01"
                    }
                    mLiveHelper.updateLectureStatus()
                    retryPlay(url)
                    if (isLive) {
                        applyVideoSmall()
                    }
                }
                showVideoPlayerThumbImg(isLive)
                //旋转方向重置
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), false)
            }
        })
        // Rotation is enabled when the stream is prepared, on a click resume and on an automatic
        // resume. It is disabled on stop, seek, error and pause, and on completion it follows
        // isActivePlayback().
        videoPlayer?.setListener(object : CustomVideoView2.PlayStateListener {
            override fun onStart() {}

            override fun onSpeedChanged(speed: Float) {}

            override fun onStop() {
                // 不能进行屏幕旋转
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), false)
            }

            override fun onSeekTo(position: Long) {
                // 不能进行屏幕旋转
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), false)
            }

            // A resume the viewer did not trigger registers and enables rotation again; a manual
            // one leaves it alone.
            override fun onResume(isActivePause: Boolean) {
                if (!isActivePause) {
                    //不是手动暂停，还是自动进行横竖屏
                    //开始播放了才能旋转和全屏
                    ScreenRotateHelper.getInstance().register(mLectureId!!.toInt())
                    ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), true)
                }
            }

            override fun onError(what: Int, extra: Int): Boolean {
                // 不能进行屏幕旋转
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), false)
                return true
            }

            override fun onComplete() {
                //播放完了不能旋转和全屏
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), videoPlayer!!.isActivePlayback())
            }

            override fun onPause(isActivePause: Boolean) {
                // 不能进行屏幕旋转
                ScreenRotateHelper.getInstance().setRotateEnable(mLectureId!!.toInt(), false)
            }
        })
    }

    private fun showVideoPlayerThumbImg(isLive: Boolean) {
        // Needs classroomInfo. The thumbnail layout is made visible even when the image load below
        // is skipped.
        val info = mLiveHelper.classroomInfo ?: return
        videoPlayer?.thumbImageView?.requestLayout()
        val thumbLayout: View? = videoPlayer?.thumbImageViewLayout
        thumbLayout.visibleOrGone = true
        // isResume comes from the base class; while it is false only the layout is shown and no
        // image is requested.
        if (!isResume) return

        // The query joins isLive, autoChange and the thumbnail height, for example
        // "?t=truefalse540", so a change in any of them gives a different request URL.
        val request = Glide.with(this).load("${info.lecture.cover_url}?t=${isLive}${autoChange}${videoPlayer?.thumbImageView?.height}")
        // Recorded covers get a center crop plus a second transformation from the
        // glide-transformations library; live covers load unchanged.
        if (!isLive) {
            request.apply(RequestOptions.bitmapTransform(
                MultiTransformation(com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                    jp.wasabeef.glide.transformations.b(25, 8))))
        }
        request.into(videoPlayer?.thumbImageView as ImageView)
        viewMaskVideoPlay.visibleOrGone = isLive
    }

    /**
     * 3秒后重新拉流
     */
    private fun retryPlay(url: String?) {
        // Runs on the player's handler. The retry happens only while the app is in the foreground
        // and the activity is not destroyed, and the thumbnail layout is then shown again.
        videoPlayer?.postDelayed({
            if (AppState.isForeground().get() && !isDestroyed) {
                videoPlayer?.setUp(url, false, "")
                videoPlayer?.startPlayLogic()
                val thumbLayout: View? = videoPlayer?.thumbImageViewLayout
                thumbLayout.visibleOrGone = true
            }
        }, 3000L)
    }

    fun switchLandscape() {
        if (isDestroyed) return
        // Landscape switches to portrait; anything else, including unspecified, switches to
        // landscape.
        val target = requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setPlayRotate(target)
    }

    /**
     * Sets the requested orientation and applies the matching overlay constraints at once, without
     * waiting for onConfigurationChanged.
     */
    private fun setPlayRotate(isPlayRotate: Boolean) {
        requestedOrientation = if (isPlayRotate) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (isPlayRotate) {
            setFullScreen()
        } else {
            setSmallScreen()
        }
    }

    ///////_END///////////////////////////////// video operation /////////////////////////////////////////////////

    /////////////////////////////////////////////// data operation /////////////////////////////////////////////////

    private val msgListener = object : LectureMessageHelper.DefaultListener() {
        // Every override calls super first and then maps the event onto views; visitor, subscribe
        // and fake-text events all become chat rows through addToRvMsg.
        override fun onVisitor(visitor: MsgPromotionModel) {
            super.onVisitor(visitor)
            addToRvMsg(visitor.toTextMsg())
        }

        override fun onMessageAdded(newMessage: IMMessage, position: Int) {
            super.onMessageAdded(newMessage, position)
            // stopScroll halts any fling before the row at position is replaced.
            rvMsg?.stopScroll()
            (rvMsg?.adapter as? MsgAndDiscussAdapter)?.setData(position, newMessage)
            teacherMsgDialogFragment?.updateMessage(newMessage)
        }

        // Option updates go to both the helper and the teacher dialog.
        override fun onOptionSet(option: Option) {
            super.onOptionSet(option)
            mLiveHelper.updateOptions(option)
            teacherMsgDialogFragment?.updateOption(option)
        }

        // Uses the same scaling as showUserInfo, so 12000 shows 1.2 in the vague format.
        override fun onPopularChanged(popular: Int) {
            super.onPopularChanged(popular)
            tvPopular?.text = if (popular >= 10000) {
                getString(R.string.weike_detail_vague_popular, popular / 10000F)
            } else {
                getString(R.string.weike_detail_definite_popular, popular)
            }
        }

        // Not an override: it updates the fan flag on classroomInfo and refreshes the follow
        // button.
        fun onFansChanged(isFans: Boolean) {
            mLiveHelper.classroomInfo?.role?.setIs_fans(isFans)
            updateSubscribeStatus()
        }

        override fun onMessageRemoved(message: IMMessage?, position: Int) {
            super.onMessageRemoved(message, position)
            // 更新讨论相关信息
            rvMsg?.stopScroll()
            (rvMsg?.adapter as? MsgAndDiscussAdapter)?.remove(position)
            // All four card types lower the count, but only lecture and channel cards can hide the
            // card layout.
            when (message?.type) {
                "liveroom_card", "channel_card", "camp_card", "lecture_card" -> onRecommendCardDeleted(message)
            }
            teacherMsgDialogFragment?.removeMessage(message)
        }

        override fun onMessageSent(newMessage: IMMessage, isHistory: Boolean) {
            super.onMessageSent(newMessage, isHistory)
            // Reward messages stay out of chat and go to addToRvDanmuku through fromReward; every
            // other type becomes a chat row, cards and coupon cards included.
            if (newMessage.type != "reward")
                addToRvMsg(newMessage)
            when (newMessage.type) {
                "liveroom_card" -> onRecommendCardMessage(newMessage)
                "reward" -> addToRvDanmuku(MsgPromotionModel.fromReward(newMessage))
                "channel_card" -> onRecommendCardMessage(newMessage)
                "camp_card" -> {
                    onRecommendCardMessage(newMessage)
                }
                "lecture_card" -> {
                    onRecommendCardMessage(newMessage)
                }
                "coupon_card" -> {
                    // meta.code must parse as an Int; the result becomes couponId and the dialog
                    // opens with it.
                    couponId = newMessage.meta.code.toInt()
                    showCouponDialog(couponId)
                }
            }
            // The teacher dialog receives every sent message, rewards included.
            teacherMsgDialogFragment?.addMessage(newMessage)
        }

        // Flag, state and action updates go only to the teacher dialog; the chat list is not
        // touched.
        override fun onMessageAtPositionFlag(position: Int, message: IMMessage?, accountId: Int, isLike: Boolean) {
            super.onMessageAtPositionFlag(position, message, accountId, isLike)
            teacherMsgDialogFragment?.updateMessageFlag(message, accountId, isLike)
        }

        override fun onMessageChangedFlag(position: Int, message: IMMessage?, isMark: Boolean) {
            super.onMessageChangedFlag(position, message, isMark)
            teacherMsgDialogFragment?.updateMessageState(message, isMark)
        }

        override fun onMessageAtPosition(position: Int, message: IMMessage?, accountId: Int, agreeOptionId: Int) {
            super.onMessageAtPosition(position, message, accountId, agreeOptionId)
            teacherMsgDialogFragment?.updateMessageAction(message, accountId, agreeOptionId)
        }

        // Releases the player, sets attend_status to "01" for status 0 and "02" for any other
        // value, then shows the finish scene after 500ms.
        override fun onMessageCountChanged(status: Int) {
            super.onMessageCountChanged(status)
            videoPlayer?.release()
            if (status == 0) {
                mLiveHelper.classroomInfo?.lecture?.remark?.attend_status = "01"
            } else {
                mLiveHelper.classroomInfo?.lecture?.remark?.attend_status = "02"
            }
            AndroidSchedulers.mainThread().scheduleDirect({ showIdleLayout() }, 500L, TimeUnit.MILLISECONDS)
        }

        override fun onOpenPromotionList(openPromotionList: MsgPromotionModel) {
            super.onOpenPromotionList(openPromotionList)
            val userId = openPromotionList.user?.id
            // Events from the current account are skipped; an event without a user id still goes
            // to the tickers.
            if (userId == null || userId != AppCache.getAccount().id) {
                addToRvDanmuku(openPromotionList)
            }
        }

        override fun onPurchase(purchase: MsgPromotionModel) {
            super.onPurchase(purchase)
            addToRvDanmuku(purchase)
        }

        // A discussion item becomes a text chat row marked "discuss"; lecture_id falls back to 0
        // when the room id does not parse.
        override fun onDiscuss(item: DiscussMsg) {
            super.onDiscuss(item)
            addToRvMsg(IMMessage().apply {
                id = item.id
                lecture_id = mLectureId?.toInt() ?: 0
                content = item.content
                account = item.account
                from = "discuss"
                type = "text"
            })
        }

        override fun onMessageUpdated(type: Int, position: Int, message: IMMessage?) {
            super.onMessageUpdated(type, position, message)
            // Only removal is handled, and only when a position is known; type and message are
            // ignored.
            if (position != -1) {
                rvMsg?.stopScroll()
                (rvMsg?.adapter as? MsgAndDiscussAdapter)?.remove(position)
            }
        }

        override fun onSubscribe(subscribe: MsgPromotionModel) {
            super.onSubscribe(subscribe)
            addToRvMsg(subscribe.toTextMsg())
        }

        override fun onFakeText(fakeModel: MsgPromotionModel) {
            super.onFakeText(fakeModel)
            addToRvMsg(fakeModel.toTextMsg())
        }

        override fun onCoupon(coupon: MsgPromotionModel) {
            super.onCoupon(coupon)
            addToRvDanmuku(coupon)
        }

        // Likes go through a buffered subject created on the first like rather than straight to
        // the animation.
        override fun onLike(like: MsgPromotionModel) {
            super.onLike(like)
            if (likePublishSubject == null) {
                applyLikeDisplayRx()
            }
            likePublishSubject?.onNext(like)
        }
    }

    /**
     * buffer emits a list every 700ms on RxJava's computation scheduler, empty lists included.
     * Empty lists are dropped, and each remaining batch is appended in one call on the main
     * thread, so twelve messages inside one window give one addData and one scroll.
     */
    private fun applyMsgOrderedDisplayRx() {
        msgSubject = PublishSubject.create()
        msgSubject?.let { msgSubject ->
            compositeDisposable.add(msgSubject
                .buffer(msgDebounceMs, TimeUnit.MILLISECONDS)
                .filter {
                    // 可以在这里过滤一下给定的文字消息
                    it.isNotEmpty()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { list ->
                    (rvMsg?.adapter as? MsgAndDiscussAdapter)?.addData(list)
                    // Auto-scroll is skipped while the viewer is reading older rows.
                    if (!isUserTouchingMsgList) {
                        rvMsg?.scrollToLast(true)
                    }
                })
        }
    }

    /**
     * interval first ticks after one full period; each tick moves at most one item from the head
     * of the queue into the list and scrolls to it.
     */
    private fun startDanmukuLoop() {
        compositeDisposable.add(Observable.interval(danmukuDelayMs, TimeUnit.MILLISECONDS)
            .filter { danmukuLinkedList.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Checked again on the main thread because the filter runs on the interval's
                // thread, before observeOn.
                if (danmukuLinkedList.isEmpty()) return@subscribe
                val item = danmukuLinkedList.removeFirst()
                (rvDanmuku?.adapter as? LiveDanmukuAdapter)?.addData(item)
                rvDanmuku?.scrollToLast(true)
            })
    }

    /**
     * The same pattern for purchases, at 4500ms.
     */
    private fun startPurchaseLoop() {
        compositeDisposable.add(Observable.interval(purchaseDelayMs, TimeUnit.MILLISECONDS)
            .filter { purchaseLinkedList.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (purchaseLinkedList.isEmpty()) return@subscribe
                val item = purchaseLinkedList.removeFirst()
                (rvPurchase?.adapter as? LiveDanmukuAdapter)?.addData(item)
                rvPurchase?.scrollToLast(true)
            })
    }

    /**
     * The same pattern for rewards and coupon clicks, at 3500ms.
     */
    private fun startRewardLoop() {
        compositeDisposable.add(Observable.interval(rewardDelayMs, TimeUnit.MILLISECONDS)
            .filter { rewardLinkedList.isNotEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if (rewardLinkedList.isEmpty()) return@subscribe
                val item = rewardLinkedList.removeFirst()
                (rvReward?.adapter as? LiveDanmukuAdapter)?.addData(item)
                rvReward?.scrollToLast(true)
            })
    }

    /**
     * Each non-empty 500ms batch launches a single emoji however many likes it holds, so twenty
     * likes in one window give one emoji.
     */
    private fun applyLikeDisplayRx() {
        likePublishSubject = PublishSubject.create()
        likePublishSubject?.let { likeSubject ->
            compositeDisposable.add(likeSubject
                .buffer(likeDebounceMs, TimeUnit.MILLISECONDS)
                .filter {
                    // 可以在这里过滤一下给定的文字消息
                    it.isNotEmpty()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val container = flEmojiContainer
                    // No emoji appears while the viewer is reading chat or before the container
                    // exists.
                    if (container != null && !isUserTouchingMsgList) {
                        // 仅在不看评论的情况下才启动动画
                        val startPoint = PointF((container.width / 2).toFloat(), container.height.toFloat())
                        // Start is the bottom center of the container and end the top center.
                        val endPoint = PointF((container.width / 2).toFloat(), 0F)
                        showEmojiAnim(startPoint, endPoint, container.width)
                    }
                })
        }
    }

    internal fun showEmojiAnim(startPoint: PointF, endPoint: PointF, width: Int) {
        val emoWidth = dp2px(32)
        val img = ImageView(this@LiveLectureStudentActivity)
        img.setBackgroundResource(randomEmoji())
        img.layoutParams = ViewGroup.LayoutParams(emoWidth, emoWidth)

        // The curve's x range runs from max(0, x - width/2) to min(x + width/2, width - 1.5 emoji
        // widths); for width 300, x 150 and a 96px emoji this gives 0 to 156. Random.nextDouble
        // needs the upper end above the lower, which holds for a centered start when the container
        // is wider than 1.5 emoji widths.
        val cStart = (startPoint.x.toInt() - width / 2).coerceAtLeast(0).toDouble()
        val cEnd = (startPoint.x.toInt() + width / 2).coerceAtMost(width - (emoWidth * 1.5F).toInt()).toDouble()

        val path = Path()
        path.moveTo(startPoint.x - emoWidth / 2, startPoint.y)
        // The path starts half an emoji left of the start point, bends through two generated
        // control points and ends at a random x within the range, at the top edge.
        val controls = PointPairGenerator.generatePoints(startPoint, endPoint, cStart, cEnd)
        val ctrlEndX = Random.nextDouble(cStart, cEnd).toFloat()
        path.cubicTo(controls[0].x, controls[0].y,
            controls[1].x, controls[1].y,
            ctrlEndX, endPoint.y)

        // On API 21 and above the view moves along the path for 3 seconds, decelerating. Older
        // versions animate translationX and translationY straight to the end point's coordinates
        // and ignore the path.
        val move: Animator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ObjectAnimator.ofFloat(img, View.X, View.Y, path).apply {
                duration = 3000
                interpolator = DecelerateInterpolator()
            }
        } else {
            val translateY = ObjectAnimator.ofFloat(img, View.TRANSLATION_Y, endPoint.y)
            val translateX = ObjectAnimator.ofFloat(img, View.TRANSLATION_X, endPoint.x)
            AnimatorSet().apply {
                playTogether(translateY)
                playTogether(translateX)
                duration = 3000
                interpolator = DecelerateInterpolator()
            }
        }

        // Scale up
        val scaleX = ObjectAnimator.ofFloat(img, View.SCALE_X, 0.5f, 1.5f, 1.0f).apply {
            duration = 1200
            interpolator = BounceInterpolator()
        }
        // Like scaleX, scaleY bounces from 0.5 to 1.5 to 1.0 over 1200ms while the view moves.
        val scaleY = ObjectAnimator.ofFloat(img, View.SCALE_Y, 0.5f, 1.5f, 1.0f).apply {
            duration = 1200
            interpolator = BounceInterpolator()
        }
        // Fade out
        val fadeOut = ObjectAnimator.ofFloat(img, View.ALPHA, 0f)
        // The fade starts at 3000 - 1500 = 1500ms and lasts 750ms, so the emoji is fully
        // transparent from 2250ms while the move runs on to 3000ms.
        fadeOut.startDelay = 3000L - 2 * 750L
        fadeOut.duration = 750

        val bouncer = AnimatorSet()
        bouncer.playTogether(move, scaleX, scaleY, fadeOut)
        // The view is added when the set starts and removed when it ends, so the container holds
        // only emojis in flight.
        bouncer.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                flEmojiContainer?.removeView(img)
            }

            override fun onAnimationCancel(animation: Animator?) {}

            override fun onAnimationStart(animation: Animator?) {
                flEmojiContainer?.addView(img)
            }
        })
        bouncer.start()
    }

    // base function
    override fun onEvent(event: TaggedValueSlot<*>) {
        super.onEvent(event)
        // Index 326 restarts live playback with the helper's playUrl, or an empty string when that
        // is null, and 327 shows the ended scene; other indices only reach super.
        when (event.index) {
            326 -> if (isLive) {
                setPlayUrl(mLiveHelper.playUrl ?: "")
            }
            327 -> showEndedLayout()
        }
    }

    ///////底层方法//////////////////////////////////////////////////////////////

    /**
     * 注册电话接受广播
     */
    private fun registerCallReceiver() {
        // Registered once per instance, with a listener that does nothing.
        if (callReceiver != null) return
        val phoneFilter = IntentFilter()
        phoneFilter.addAction("android.intent.action.PHONE_STATE")// 监听电话状态
        callReceiver = CallReceiver()
        callReceiver!!.setListener(CallReceiver.CallListener { })
        registerReceiver(callReceiver, phoneFilter)
    }

    /**
     * 注册网络变化的广播
     */
    private fun registerIMReceiver() {
        // One receiver instance is created and registered for connectivity changes.
        if (networkReceiver == null) {
            networkReceiver = NetworkChangeBroadcastReceiver()
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(networkReceiver, intentFilter)
    }

    private fun unregisterIMReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver)
            networkReceiver = null
        }
    }

    override fun onResume() {
        super.onResume()
        // 悬浮窗口
        if (FloatVideoManager.isShowing()) {
            // Returning to the page closes a floating window that is still showing.
            FloatVideoManager.release(true)
        }
    }

    /**
     * The live video goes on in the floating window while this page is away (onResume takes it
     * back), once the overlay permission is given; its request comes back in onActivityResult.
     */
    override fun onPause() {
        super.onPause()
        FloatVideoManager.resumeIfPermitted(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        FloatVideoManager.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        FloatVideoManager.clear()
        unregisterIMReceiver()
        if (callReceiver != null) {
            unregisterReceiver(callReceiver)
            callReceiver = null
        }
        GSYVideoManager.b()
        // PlayerFactory is set through a static call, so the manager chosen here is the one later
        // players start with.
        PlayerFactory.setPlayManager(com.shuyu.gsyvideoplayer.e.b::class.java)
        videoPlayer = null
    }

    /////////////////////////////////////////////// inner class /////////////////////////////////////////////////

    /**
     * 点赞按钮：按下放大，抬起恢复并统计点赞数
     */
    private inner class LikeTouchListener(
        private val view: View,
        private val pressedScale: Float,
        private val normalScale: Float
    ) : View.OnTouchListener {
        /**
         * Consumes every event, so the view never sees a click; ACTION_CANCEL counts as a release
         * too.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    isUserTouchingLike = true
                    view.scaleX = pressedScale
                    view.scaleY = pressedScale
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isUserTouchingLike = false
                    view.scaleX = normalScale
                    view.scaleY = normalScale
                    // The release time is recorded before the checks are posted, so both checks
                    // measure from it.
                    likeStartTime = System.currentTimeMillis()
                    handler?.sendEmptyMessage(MSG_KEY_CHECK_LIKE_COUNT)
                    // The delayed check carries arg1 1, so it can only flush and never count; the
                    // extra 1ms places it just past the window.
                    handler?.let { it.sendMessageDelayed(it.obtainMessage(MSG_KEY_CHECK_LIKE_COUNT, 1, 0), likeCountTimeOut + 1) }
                }
            }
            return true
        }
    }

    private class DanmukuItemAnimation(
        private val fadeInMs: Long,
        private val stayMs: Long,
        private val fadeOutMs: Long
    ) : BaseAnimation {
        /**
         * Fades in from 0 to 1, then fades out after a delay of fade-in plus hold, which is 150 +
         * 950 = 1100ms here.
         */
        override fun getAnimators(view: View): Array<Animator> {
            val fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0F, 1F).setDuration(fadeInMs)
            val fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1F, 0F).setDuration(fadeOutMs)
            fadeOut.startDelay = fadeInMs + stayMs
            return arrayOf(fadeIn, fadeOut)
        }
    }

    /**
     * Builds the same two animators as DanmukuItemAnimation but is a class of its own.
     */
    private class RewardItemAnimation(
        private val fadeInMs: Long,
        private val stayMs: Long,
        private val fadeOutMs: Long
    ) : BaseAnimation {
        override fun getAnimators(view: View): Array<Animator> {
            val fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0F, 1F).setDuration(fadeInMs)
            val fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1F, 0F).setDuration(fadeOutMs)
            fadeOut.startDelay = fadeInMs + stayMs
            return arrayOf(fadeIn, fadeOut)
        }
    }

    private class PurchaseItemAnimation(
        private val fadeInMs: Long,
        private val slideMs: Long,
        private val stayMs: Long,
        private val totalMs: Long
    ) : BaseAnimation {
        override fun getAnimators(view: View): Array<Animator> {
            val fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0F, 1F).setDuration(fadeInMs)
            // Slides in from one view width to the left; a view not yet laid out has width 0 and
            // does not move.
            val slideIn = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, -view.width.toFloat(), 0F).setDuration(slideMs)
            // The fade-out lasts total minus hold minus fade-in: 1548 - 1500 - 32 = 16ms.
            val fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, 1F, 0F).setDuration(totalMs - stayMs - fadeInMs)
            fadeOut.startDelay = fadeInMs + stayMs
            return arrayOf(fadeIn, slideIn, fadeOut)
        }
    }
}
