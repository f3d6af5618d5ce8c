/*
 * Runs one live lecture room. For role type 20 it pushes the local camera through LivePushManager;
 * in the other states it plays a stream URL in LiveVideoView. LiveLectureHelper loads the
 * classroom and calls back into the public methods here (showStateInfo, timerDelayEnter,
 * enterRoom, setPlayUrl, updateMsgRv, realExit and others), and room events arrive through the
 * TRTCListener overrides. The scene methods swap the overlay inside stateLayout. Chat rows reach
 * rvMsg in batches through a PublishSubject. Flying items wait in three linked lists, and three
 * interval timers each move one item at a time into their own RecyclerView.
 */
package com.calvonia.lecture.activity

import android.animation.Animator
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.transition.Scene
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.animation.BaseAnimation
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.base.util.DeviceUtil
import com.calvonia.classroom.helper.CallReceiver
import com.calvonia.classroom.helper.TimeHelper
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.DiscussMsg
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.LiveMessageModel
import com.calvonia.classroom.model.MsgPromotionModel
import com.calvonia.classroom.model.Option
import com.calvonia.config.constant.Constants
import com.calvonia.extension.animateVisibleOrGone
import com.calvonia.extension.animateVisibleOrInvisible
import com.calvonia.util.connectBottomToBottom
import com.calvonia.util.connectBottomToTop
import com.calvonia.util.connectEndToEndWithViews
import com.calvonia.util.connectEndToStart
import com.calvonia.util.connectTopToTop
import com.calvonia.extension.dp2px
import com.calvonia.extension.loadImage
import com.calvonia.extension.scrollToBottom
import com.calvonia.util.setFullScreenImmersive
import com.calvonia.extension.setVisibleOrGone
import com.calvonia.extension.setVisibleOrInvisible
import com.calvonia.lecture.adapter.LiveDanmukuAdapter
import com.calvonia.lecture.adapter.MsgAndDiscussAdapter
import com.calvonia.lecture.fragment.RecommendDialogFragment
import com.calvonia.lecture.fragment.TeacherMsgListDialogFragment
import com.calvonia.lecture.helper.LectureMessageHelper
import com.calvonia.lecture.helper.LiveLectureHelper
import com.calvonia.lecture.helper.LiveVideoSceneHelper
import com.calvonia.main.receiver.NetworkChangeBroadcastReceiver
import com.calvonia.player.BgPlayerHelper
import com.calvonia.trackLecturePlay
import com.calvonia.utils.livepush.LivePushManager
import com.calvonia.widget.dialog.VideoConfigDialog
import com.calvonia.widget.touch.TouchAnimator
import com.calvonia.widget.view.LiveVideoView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.player.PlayerFactory
import com.tencent.live.TRTCListener
import com.tencent.rtmp.ui.TXCloudVideoView
import com.util.StatusBarUtil
import com.util.ViewClickObservable
import com.util.display.NetworkUtil
import com.util.display.ScreenUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import kotlinx.android.synthetic.main.activity_live_lecture.tv_back_to_bottom
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import tv.danmaku.ijk.media.exo2.Exo2PlayerManager
import android.animation.AnimatorSet
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.view.animation.AccelerateInterpolator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.lecture.fragment.DanmukuManagerBSDialogFragment
import com.calvonia.util.scrollToLast
import com.calvonia.util.showOrHideWithScale
import io.reactivex.functions.Predicate

/**
 * Registered with LivePushManager only for role type 20 (in initAnchorPusher) and removed in
 * onDestroy; a non-anchor instance therefore receives the TRTCListener callbacks only through code
 * that calls them directly.
 */
class LiveLectureActivity : BaseActivity(), TRTCListener {

    /**
     * Created and registered only for role type 20; it stays null otherwise, which onDestroy
     * checks before unregistering.
     */
    private var callReceiver: CallReceiver? = null

    /**
     * Set by setPlayUrl to the mode the player was last set up with. While it is false, a press on
     * the flying-message list clicks the start button.
     */
    private var isLive: Boolean = false

    /**
     * addToRvDanmuku sorts models by action into one of three queues, and each scheduler pops from
     * the front, so items appear in arrival order within each queue.
     */
    private val danmukuLinkedList by lazy { LinkedList<MsgPromotionModel>() }
    /**
     * Window in milliseconds during which incoming chat messages are gathered before they go into
     * rvMsg in one insert.
     */
    private var msgFlushInterval = 700L
    private val rewardLinkedList by lazy { LinkedList<MsgPromotionModel>() }
    /**
     * Tick periods of the three schedulers. Each tick shows at most one queued item, so five
     * queued likes at 3500 ms take about 17.5 s to appear in full, however fast they arrived.
     */
    private var danmukuInterval = 3500L
    private val purchaseLinkedList by lazy { LinkedList<MsgPromotionModel>() }
    private var purchaseInterval = 4500L
    private var rewardInterval = 3500L

    /**
     * Holds classroomInfo, playUrl, recommendIds and the anchor and manager flags that this
     * activity and MessageItemClickListener read.
     */
    val mLiveHelper: LiveLectureHelper by lazy { LiveLectureHelper(this) }
    private val mSceneHelper: LiveVideoSceneHelper by lazy { LiveVideoSceneHelper(this) }
    private val videoConfigsDialog: VideoConfigDialog by lazy { VideoConfigDialog(this) }

    private var networkReceiver: NetworkChangeBroadcastReceiver? = null

    /**
     * Counts granted results within one onRequestPermissionsResult call; it is reset to 0 at the
     * end of that call.
     */
    private var permissionGrantCount = 0

    private var mRoleType: Int = 0
    private var mRoomId: String? = null
    private var userId: String? = null
    private var streamId: String? = null
    /**
     * Always in 0..2 because cycleResolution steps it modulo 3.
     */
    private var resolutionIndex = 0

    companion object {
        /**
         * 用于权限申请
         */
        var REQ_PERMISSION_CODE = 0x1000

        /**
         * Opens the room in role type 20, which is the only role for which initAnchorPusher sets
         * up pushing. roomId is sent as text and parsed back with toInt in onCreate, so it must be
         * a non-null number.
         */
        @JvmStatic
        fun startAsAnchor(context: Context, roomId: Int?) {
            val intent = Intent(context, LiveLectureActivity::class.java)
            intent.putExtra("user_id", AppCache.getAccount().id.toString())
            intent.putExtra("room_id", roomId.toString())
            intent.putExtra("role_type", 20)
            context.startActivity(intent)
        }
    }

    /**
     * Built in onCreate once rvMsg exists, because it is handed the adapter's message list.
     * Positions in its callbacks index that list.
     */
    private var lectureMessageHelper: LectureMessageHelper? = null
    /**
     * Created on first use by addToRvMsg, which means no batching subscription exists until the
     * first chat message arrives.
     */
    private var msgSubject: PublishSubject<IMMessage>? = null
    private var liveCloudView: TXCloudVideoView? = null
    private var videoPlayer: LiveVideoView? = null
    private var stateLayout: FrameLayout? = null
    private var userAvatarView: ImageView? = null
    private var liveroomNameView: TextView? = null
    private var tvPopular: TextView? = null
    private var tvNetDelay: TextView? = null
    private var tvTimer: TextView? = null
    private var ivCloseLive: ImageView? = null
    private var ivLiveData: View? = null
    private var tipView: TextView? = null
    private var imageCover: ImageView? = null
    private var signalView: View? = null
    private var ivVideoStart: ImageView? = null

    private var discussRootLayout: FrameLayout? = null
    private var tvBackToBottom: TextView? = null
    /**
     * When true, batched inserts stop auto-scrolling rvMsg to the bottom. Touches on the list set
     * it, and it is cleared when the anchor or a manager sends their own message or when
     * PanelCloseClickListener runs.
     */
    private var userScrolling: Boolean = false
    private var teacherMsgDialogFragment: TeacherMsgListDialogFragment? = null
    private var teacherMsgIcon: View? = null

    private var buyRedDot: TextView? = null
    private var recommendDialog: RecommendDialogFragment? = null
    private var bugListIcon: ImageView? = null

    private var rvDanmuku: RecyclerView? = null
    private var rvPurchase: RecyclerView? = null
    private var rvReward: RecyclerView? = null
    private var rvMsg: RecyclerView? = null

    /**
     * Added to LectureMessageHelper in onCreate and removed in onDestroy. Each override calls
     * super and then routes the event: chat-like items go to rvMsg, while coupons, likes,
     * promotion lists and purchases go to the flying queues. Changes to the message list are
     * mirrored into the teacher message dialog once it exists; before that the null-safe calls
     * skip it.
     */
    private val messageListener = object : LectureMessageHelper.DefaultListener() {
        override fun onSubscribe(subscribe: MsgPromotionModel) {
            super.onSubscribe(subscribe)
            // Subscriptions, fake texts and visitors all become ordinary chat rows through
            // toTextMsg.
            addToRvMsg(subscribe.toTextMsg())
        }

        override fun onCoupon(coupon: MsgPromotionModel) {
            super.onCoupon(coupon)
            addToRvDanmuku(coupon)
        }

        override fun onFakeText(fakeModel: MsgPromotionModel) {
            super.onFakeText(fakeModel)
            addToRvMsg(fakeModel.toTextMsg())
        }

        override fun onOpenPromotionList(openPromotionList: MsgPromotionModel) {
            super.onOpenPromotionList(openPromotionList)
            addToRvDanmuku(openPromotionList)
        }

        override fun onOptionSet(option: Option) {
            super.onOptionSet(option)
            // The helper is updated even when no teacher message dialog has been created yet.
            mLiveHelper.onOptionChanged(option)
            teacherMsgDialogFragment?.updateOption(option)
        }

        override fun onMessageRemoved(message: IMMessage?, position: Int) {
            super.onMessageRemoved(message, position)
            rvMsg?.stopScroll()
            // position indexes the adapter's data, which is the same list LectureMessageHelper was
            // given in onCreate.
            val adapter = rvMsg?.adapter as? MsgAndDiscussAdapter
            adapter?.remove(position)
            // The same four card types that raise the recommend badge lower it here.
            when(message?.type){
                "liveroom_card","channel_card","camp_card","lecture_card"->onRecommendCardRemoved(message!!.meta.id)
            }
            teacherMsgDialogFragment?.removeMessage(message)
        }

        override fun onMessageSent(newMessage: IMMessage, isLocal: Boolean) {
            super.onMessageSent(newMessage, isLocal)
            // Rewards never become chat rows. The when below sends them only to the reward queue
            // through fromReward, while the four card types also raise the recommend badge.
            if(newMessage.type != "reward"){
                addToRvMsg(newMessage)
            }
            when(newMessage.type){
                "liveroom_card","channel_card","camp_card","lecture_card"->onRecommendCardAdded(newMessage.meta.id)
                "reward"-> addToRvDanmuku(MsgPromotionModel.fromReward(newMessage))
            }
            teacherMsgDialogFragment?.addMessage(newMessage)
        }

        override fun onDiscuss(item: DiscussMsg) {
            super.onDiscuss(item)
            // A discuss item is wrapped as a text IMMessage with from = "discuss", and
            // MessageItemClickListener later uses that value to open the danmu manager sheet. A
            // null room id gives lecture_id 0.
            addToRvMsg(IMMessage().apply {
                this.id = item.id
                this.lecture_id = mRoomId?.toInt()?:0
                this.content = item.content
                this.account = item.account
                this.from = "discuss"
                this.type = "text"
            })
        }

        override fun onVisitor(visitor: MsgPromotionModel) {
            super.onVisitor(visitor)
            addToRvMsg(visitor.toTextMsg())
        }

        override fun onLike(like: MsgPromotionModel) {
            super.onLike(like)
            addToRvDanmuku(like)
        }

        /**
         * 用户购买商品回调
         */
        override fun onPurchase(purchase: MsgPromotionModel) {
            super.onPurchase(purchase)
            addToRvDanmuku(purchase)
        }

        override fun onMessageChangedFlag(position: Int, message: IMMessage?, isMark: Boolean) {
            super.onMessageChangedFlag(position, message, isMark)
            teacherMsgDialogFragment?.updateMessageState(message, isMark)
        }

        override fun onMessageAtPositionFlag(position: Int, message: IMMessage?, accountId: Int, isLike: Boolean) {
            super.onMessageAtPositionFlag(position, message, accountId, isLike)
            teacherMsgDialogFragment?.updateMessageFlag(message, accountId, isLike)
        }

        override fun onMessageAtPosition(position: Int, message: IMMessage?, sender: Int, action: Int) {
            super.onMessageAtPosition(position, message, sender, action)
            teacherMsgDialogFragment?.updateMessageAction(message, sender, action)
        }

        override fun onMessageAdded(newMessage: IMMessage, position: Int) {
            super.onMessageAdded(newMessage, position)
            rvMsg?.stopScroll()
            val adapter = rvMsg?.adapter as? MsgAndDiscussAdapter
            // setData replaces the row at position instead of inserting a new one.
            adapter?.setData(position,newMessage)
            teacherMsgDialogFragment?.updateMessage(newMessage)
        }

        override fun onMessageUpdated(position: Int, flag: Int, message: IMMessage?) {
            super.onMessageUpdated(position, flag, message)
            // A flag of -1 removes nothing; any other value is used as the adapter position to
            // remove.
            if(flag != -1){
                rvMsg?.stopScroll()
                val adapter = rvMsg?.adapter as? MsgAndDiscussAdapter
                adapter?.remove(flag)
            }
        }

        override fun onPopularChanged(count: Int) {
            super.onPopularChanged(count)
            // Counts from 10000 upward use the vague string with count / 10000f, so 25000 passes
            // 2.5. A count of 9999 uses the exact string with 9999.
            tvPopular?.text = if(count >= 10000){getString(R.string.weike_detail_vague_popular,count / 10000f)}
            else {getString(R.string.weike_detail_definite_popular,count)}
        }

        override fun onMessageCountChanged(count: Int) {
            super.onMessageCountChanged(count)
            // Ends playback for this room. The player is released, and attend_status becomes "01"
            // when count is 0 and "02" otherwise. After 500 ms on the main thread the live-data
            // icon appears and the closed scene is shown, which also stops the live push.
            videoPlayer?.release()
            mLiveHelper.classroomInfo?.lecture?.remark?.attend_status = if(count == 0)"01" else "02"
            AndroidSchedulers.mainThread().scheduleDirect({
                ivLiveData?.setVisibleOrGone(true)
                showClosedScene()
            },500L,TimeUnit.MILLISECONDS)
        }
    }

    /**
     * The call order matters. rvMsg must exist before LectureMessageHelper receives its data list,
     * and parseIntentExtras must run before initAnchorPusher (which reads mRoleType) and before
     * loadClassroom (which reads mRoomId). Without a numeric room_id extra, the !! and toInt here
     * throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_lecture)
        StatusBarUtil.setTranslucentStatus(this)
        setPortraitLayout()
        initViews()
        initControlButtons()
        initRecyclerViews()
        initBugListView()
        initAnchorLive()
        parseIntentExtras()
        showLoadingScene()
        initAnchorPusher()
        // Any playback held by BgPlayerHelper is stopped before this room loads its own stream.
        BgPlayerHelper.getInstance().stopPlayback()
        mLiveHelper.loadClassroom(mRoomId!!.toInt(),false)
        lectureMessageHelper = LectureMessageHelper(mRoomId!!.toInt(),getMessageList(),this).apply {
            addListener(messageListener)
        }
    }

    /**
     * When a rotation arrives here, the constraint set for the new orientation is applied along
     * with the matching system bar mode: immersive full screen in landscape, a translucent status
     * bar in portrait.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if(newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE){
            applyLandscapeLayout()
            setFullScreenImmersive(this)
        }else{
            setPortraitLayout()
            StatusBarUtil.setTranslucentStatus(this)
        }
    }

    /**
     * When focus returns, the bar mode is reapplied. It is chosen by requestedOrientation, which
     * switchLandscape sets, rather than by the current configuration.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if(requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                setFullScreenImmersive(this)
            }else{
                StatusBarUtil.setTranslucentStatus(this)
            }
        }
    }

    /**
     * Clones the current constraints of root, edits them and applies them back, so any constraint
     * not named here keeps its earlier value. In portrait the back button sits 5 dp below the
     * status bar, and the discussion panel is 57.33% wide and 25% high at 85% vertical bias. The
     * danmu and reward lists take the full width, and the input bar moves to 96% vertical bias
     * with a 15 dp margin.
     */
    private fun setPortraitLayout(){
        val root=findViewById<ConstraintLayout>(R.id.root)
        val constraintSet=ConstraintSet()
        constraintSet.clone(root)
        constraintSet.connectTopToTop(R.id.iv_back, margin = ScreenUtil.getStatusBarHeight() + dp2px(5))
        constraintSet.setVerticalBias(R.id.fl_rv_discuss_root,0.85f)
        constraintSet.setHorizontalBias(R.id.fl_rv_discuss_root,0.5f)
        constraintSet.constrainPercentWidth(R.id.fl_rv_discuss_root,0.5733f)
        constraintSet.constrainPercentHeight(R.id.fl_rv_discuss_root,0.25f)
        constraintSet.connectBottomToBottom(R.id.fl_rv_discuss_root)
        constraintSet.connectTopToTop(R.id.fl_rv_discuss_root)
        constraintSet.connect(R.id.fl_rv_discuss_root, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        constraintSet.constrainPercentWidth(R.id.fl_rv_danmu_root,1.0f)
        constraintSet.constrainPercentWidth(R.id.recycler_reward,1.0f)
        constraintSet.clear(R.id.tv_input, ConstraintSet.END)
        constraintSet.setVerticalBias(R.id.tv_input,0.96f)
        constraintSet.connectEndToEndWithViews(R.id.tv_input, 0, margin = dp2px(15))
        constraintSet.applyTo(root)
    }

    /**
     * In landscape the discussion panel loses its top and end links, narrows to 26.47% of the
     * width and sits above the input bar. The danmu and reward lists take half the width, and the
     * input bar ends 31 dp before the interact button at 91% vertical bias.
     */
    private fun applyLandscapeLayout(){
        val root=findViewById<ConstraintLayout>(R.id.root)
        val constraintSet=ConstraintSet()
        constraintSet.clone(root)
        constraintSet.clear(R.id.fl_rv_discuss_root,ConstraintSet.END)
        constraintSet.clear(R.id.fl_rv_discuss_root,ConstraintSet.TOP)
        constraintSet.constrainPercentWidth(R.id.fl_rv_discuss_root,0.2647f)
        constraintSet.connectBottomToTop(R.id.fl_rv_discuss_root,R.id.tv_input)
        constraintSet.constrainPercentWidth(R.id.fl_rv_danmu_root,0.5f)
        constraintSet.constrainPercentWidth(R.id.recycler_reward,0.5f)
        constraintSet.clear(R.id.tv_input,ConstraintSet.START)
        constraintSet.connectEndToStart(R.id.tv_input, R.id.iv_interact, margin = dp2px(31))
        constraintSet.setVerticalBias(R.id.tv_input,0.91f)
        constraintSet.applyTo(root)
    }

    /**
     * Everything here is for role type 20 only. The pusher renders into liveCloudView, phone-state
     * broadcasts pause the live, network changes are watched, and this activity becomes a
     * LivePushManager listener. On a low-end device one cycleResolution step moves the level from
     * 0 to 1.
     */
    private fun initAnchorPusher() {
        // 主播身份才初始化推流
        if (mRoleType == 20) {
            mLiveHelper.initPusher(this, liveCloudView)
            registerCallReceiver()
            registerNetworkReceiver()
            LivePushManager.addListener(this)
            if (DeviceUtil.isLowEndDevice()) {
                cycleResolution()
            }
        }
    }

    /**
     * The teacher message button always opens the list with id -1, which means the sheet opens at
     * the latest message.
     */
    private fun initAnchorLive() {
        val view=findViewById<View>(R.id.iv_teacher_message)
        TouchAnimator.attachTouchAnimations(view)
        view.setOnClickListener {
            showTeacherMsgList(-1)
        }
        teacherMsgIcon=view
    }

    private fun showTeacherMsgList(messageId: Int) {
        // The dialog is reused first, then recovered by tag after recreation, and only then
        // created from classroomInfo, with the teacher messages the live list holds so far (later
        // ones are added as they come). Before the classroom has loaded it stays null and the
        // show call is a no-op.
        teacherMsgDialogFragment=teacherMsgDialogFragment?:(supportFragmentManager.findFragmentByTag("teachermsglistdialogfragment") as? TeacherMsgListDialogFragment) ?: mLiveHelper.classroomInfo?.let {
            TeacherMsgListDialogFragment.create(it).apply { getMessageList().filter { message -> message.from == "message" }.forEach { message -> addMessage(message) } }
        }
        // The sheet opens at the message's row; -1 (no message) opens it at the latest.
        teacherMsgDialogFragment?.run { show(supportFragmentManager,"teachermsglistdialogfragment",LectureMessageHelper.findIndexById(getMessages(), messageId)) }
    }

    /**
     * The recommend icon and its red dot are kept so that updateRecommendIcon can show, hide and
     * count them.
     */
    private fun initBugListView() {
        val view=findViewById<ImageView>(R.id.iv_bug_list)
        TouchAnimator.attachTouchAnimations(view)
        view.setOnClickListener { showRecommendDialog() }
        bugListIcon=view
        buyRedDot=findViewById(R.id.tv_buy_red_dot)
    }

    /**
     * The interact and more buttons delegate to the helper's panels. The input button goes through
     * throttleFirst, so only the first click in each 1 s window opens the input dialog, which is
     * anchored on the input view's parent.
     */
    private fun initControlButtons(){
        findViewById<View>(R.id.iv_interact).run {
            TouchAnimator.attachTouchAnimations(this)
            setOnClickListener { mLiveHelper.showInteractPanel() }
        }
        val view=findViewById<View>(R.id.iv_more)
        TouchAnimator.attachTouchAnimations(view)
        view.setOnClickListener { mLiveHelper.showMorePanel() }
        val input=findViewById<View>(R.id.tv_input)
        TouchAnimator.attachTouchAnimations(input)
        Observable.create(object : ViewClickObservable(findViewById(R.id.tv_input)) {})
            .throttleFirst(1L,TimeUnit.SECONDS)
            .doOnNext {
                mLiveHelper.showInputDialog(it.parent as? View)
            }
            .subscribe()
    }

    /**
     * Looks up the views that the scene, timer, network and live-control methods use later. The
     * close button stops the live push directly through LivePushManager.
     */
    private fun initViews(){
        findViewById<View>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.iv_share).setOnClickListener { mLiveHelper.share() }
        liveCloudView = findViewById<TXCloudVideoView>(R.id.live_cloud_view)
        videoPlayer = findViewById<LiveVideoView>(R.id.video_player)
        videoPlayer?.setIsTouchWigetFull(true)
        stateLayout = findViewById(R.id.fl_state)
        imageCover = findViewById(R.id.iv_cover)
        userAvatarView = findViewById(R.id.iv_user_image)
        liveroomNameView = findViewById(R.id.tv_liveroom_name)
        tvPopular = findViewById(R.id.tv_popular)
        tvNetDelay = findViewById(R.id.tv_net_delay)
        tipView = findViewById(R.id.tv_tip)

        val iv_live_data = findViewById<View>(R.id.iv_live_data)
        TouchAnimator.attachTouchAnimations(iv_live_data)
        iv_live_data.setOnClickListener { mLiveHelper.showLiveData() }
        ivLiveData = iv_live_data

        tvTimer = findViewById(R.id.tv_timer)
        ivCloseLive = findViewById<ImageView>(R.id.iv_close_live)?.apply {
            TouchAnimator.attachTouchAnimation(this)
            setOnClickListener { LivePushManager.stopLive() }
        }
        signalView = findViewById(R.id.iv_isStart)
        ivVideoStart = findViewById(R.id.start)
    }

    /**
     * Sets up four lists: rvMsg for chat, plus the danmu, reward and purchase lists that play each
     * added item as a one-off fade. The schedulers start last because their ticks read these
     * adapters.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initRecyclerViews() {
        // Tapping the label scrolls to the newest message and hides the label again.
        tvBackToBottom = tv_back_to_bottom?.apply {
            setOnClickListener {
                rvMsg?.scrollToBottom(true)
                animateVisibleOrInvisible(false)
            }
        }

        discussRootLayout = findViewById(R.id.fl_rv_discuss_root)
        rvMsg = findViewById<RecyclerView>(R.id.recycler_discuss).apply msg@{
            // With the item animator set to null, the batched inserts from initMsgSubject appear
            // without the default change animations.
            itemAnimator = null
            layoutManager = LinearLayoutManager(this@LiveLectureActivity)
            adapter = MsgAndDiscussAdapter(ArrayList()).apply {
                closeLoadAnimation()
                bindToRecyclerView(this@msg)
                setOnItemClickListener(MessageItemClickListener(this, this@msg, this@LiveLectureActivity))
            }
            // On API 21 and above the overscroll glow is tinted transparent, since
            // EdgeEffect.setColor exists from that level. Older versions keep the default glow.
            edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
                override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                    return EdgeEffect(view.context).apply {
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                            color=ContextCompat.getColor(this@LiveLectureActivity,R.color.transparent)
                        }
                    }
                }
            }
            addOnScrollListener(object : RecyclerView.OnScrollListener(){
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Once scrolling settles, the back-to-bottom label is visible only if the list
                    // can still scroll down, meaning newer rows lie below.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        tvBackToBottom?.let {v->
                            val bottom= rvMsg?.canScrollVertically(1) == true
                            v.animateVisibleOrInvisible(bottom)
                        }
                    }
                }
            })
            // While a finger is down or moving, userScrolling is true, so batched inserts do not
            // pull the list to the bottom. On release it stays true only if the list is not
            // already at the bottom. Returning false leaves the RecyclerView's own scrolling
            // working.
            setOnTouchListener { _, event ->
                when(event.actionMasked){
                    MotionEvent.ACTION_DOWN,MotionEvent.ACTION_MOVE->{
                        userScrolling=true
                        tvBackToBottom?.let {v->
                            v.animateVisibleOrInvisible(rvMsg?.canScrollVertically(1) == true)
                        }
                    }
                    MotionEvent.ACTION_UP,MotionEvent.ACTION_CANCEL->{
                        userScrolling= rvMsg?.canScrollVertically(1) == true
                        tvBackToBottom?.let {v->
                            v.animateVisibleOrInvisible(rvMsg?.canScrollVertically(1) == true)
                        }
                    }
                }
                false
            }
        }
        rvDanmuku = findViewById<RecyclerView>(R.id.recycler_danmu).apply danmu@{
            itemAnimator = null
            layoutManager = LinearLayoutManager(this@LiveLectureActivity)
            // The keyframe fractions come from the 1200 ms total: the item fades in by 150/1200 =
            // 0.125, holds until 1100/1200 ≈ 0.917 and then fades out. The sum equals
            // setDuration(1200), so changing a phase also means changing that duration.
            val fadeIn = 150L
            val stay = 950L
            val fadeOut = 100L
            adapter = LiveDanmukuAdapter(ArrayList()).apply {
                // 淡入、停留、淡出
                openLoadAnimation(object : BaseAnimation {
                    override fun getAnimators(view: View): Array<Animator> {
                        val total = (fadeIn + stay + fadeOut).toFloat()
                        return arrayOf(ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofKeyframe(View.ALPHA,
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(fadeIn / total, 1f),
                            Keyframe.ofFloat((fadeIn + stay) / total, 1f),
                            Keyframe.ofFloat(1f, 0f))))
                    }
                })
                setDuration(1200)
                bindToRecyclerView(this@danmu)
            }
            // Returns true for every touch, so this list cannot be scrolled by hand. A press while
            // isLive is false is forwarded as a click on the start button.
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN && !isLive) {
                    ivVideoStart?.performClick()
                }
                true
            }
        }
        rvReward = findViewById<RecyclerView>(R.id.recycler_reward).apply reward@{
            itemAnimator = null
            layoutManager = LinearLayoutManager(this@LiveLectureActivity)
            val fadeIn = 150L
            val stay = 950L
            val fadeOut = 100L
            adapter = LiveDanmukuAdapter(ArrayList()).apply {
                openLoadAnimation(object : BaseAnimation {
                    override fun getAnimators(view: View): Array<Animator> {
                        val total = (fadeIn + stay + fadeOut).toFloat()
                        return arrayOf(ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofKeyframe(View.ALPHA,
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(fadeIn / total, 1f),
                            Keyframe.ofFloat((fadeIn + stay) / total, 1f),
                            Keyframe.ofFloat(1f, 0f))))
                    }
                })
                setDuration(1200)
                bindToRecyclerView(this@reward)
            }
            // Returning false hands touches on to the RecyclerView unchanged.
            setOnTouchListener { _, _ ->
                false
            }
        }
        rvPurchase = findViewById<RecyclerView>(R.id.recycler_purchase).apply purchase@{
            itemAnimator = null
            layoutManager = LinearLayoutManager(this@LiveLectureActivity)
            // total must equal fadeIn + fadeOut + stay (32 + 16 + 1500 = 1548) and match
            // setDuration. The keys work out to 32/1548 ≈ 0.021 and 1532/1548 ≈ 0.990, so nearly
            // the whole run is spent fully visible.
            val fadeIn = 32L
            val fadeOut = 16L
            val stay = 1500L
            val total = 1548L
            adapter = LiveDanmukuAdapter(ArrayList()).apply {
                openLoadAnimation(object : BaseAnimation {
                    override fun getAnimators(view: View): Array<Animator> {
                        val length = total.toFloat()
                        return arrayOf(ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofKeyframe(View.ALPHA,
                            Keyframe.ofFloat(0f, 0f),
                            Keyframe.ofFloat(fadeIn / length, 1f),
                            Keyframe.ofFloat((length - fadeOut) / length, 1f),
                            Keyframe.ofFloat(1f, 0f))))
                    }
                })
                setDuration(1548)
                bindToRecyclerView(this@purchase)
            }
            setOnTouchListener { _, _ ->
                false
            }
        }
        startRewardScheduler()
        startPurchaseScheduler()
        startDanmakuScheduler()
    }

    /**
     * Proceeds only when checkAndRequestPermissions returns true and the network is connected.
     * Only a start without the delay is tracked as lv_start_ck.
     */
    fun startLive(isDelay: Boolean) {
        if (mLiveHelper.checkAndRequestPermissions(this)) {
            if (!checkNetworkConnected()) return
            mLiveHelper.startLive(isDelay)
            if(!isDelay){
                trackLecturePlay(this,"lv_start_ck",mRoomId!!.toInt())
            }
        }
    }

    /**
     * With delay, the countdown label counts down before the room is entered. Without delay, the
     * local preview starts and the room is entered at once. The live scene is shown first in both
     * cases.
     */
    fun timerDelayEnter(delay: Boolean) {
        showLiveScene()
        if (delay) {
            tvTimer?.setVisibleOrInvisible(true)
            // 3 秒倒计时后进入直播
            compositeDisposable?.add(Flowable.interval(0L, 1L, TimeUnit.SECONDS).take(4L)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete {
                    tvTimer?.setVisibleOrInvisible(false)
                    if (!isResume) {
                        LivePushManager.pauseLive()
                    }
                }.doOnNext {
                    // interval(0, 1 s).take(4) emits 0, 1, 2 and 3, so the label reads 3, 2, 1, 0.
                    // The guard keeps the label from going negative.
                    if (3L - it >= 0L) {
                        tvTimer?.text = (3L - it).toString()
                    }
                    // On the last tick the room is entered and the notice text is sent only if the
                    // screen is resumed; otherwise the replay scene is shown instead. Completion
                    // then hides the label and, if the screen is still not resumed, pauses the
                    // live.
                    if (it == 3L) {
                        if (isResume) {
                            tryEnterLiveRoom()
                            mLiveHelper.classroomInfo?.lecture?.run {
                                LectureMessageHelper.sendFakeText(this.id,"星河学堂提倡绿色直播，请勿直播色情，暴力或反动内容。")
                            }
                        } else {
                            showReplayScene()
                        }
                    }
                }.subscribe())
        } else {
            LivePushManager.startPreview(liveCloudView)
            tryEnterLiveRoom()
        }
    }

    fun showTip(msg: String) {
        tipView?.setVisibleOrInvisible(true)
        tipView?.text = msg
    }

    fun showStateInfo(classroomInfo: ClassroomInfo?, mClassroomStatus: Int) {
        mSceneHelper.loadBlurredCover(classroomInfo, imageCover)
        // Being in the room takes priority over the status code. Codes 257 and 258 show the
        // pre-live scene, and 259 shows the closed scene, with the live-data icon only when
        // attend_status is "01". Any other code leaves the overlay as it is.
        if (LivePushManager.isInRoom) {
            ivCloseLive?.setVisibleOrGone(true)
            showLiveScene()
            return
        }
        when (mClassroomStatus) {
            257, 258 -> {
                showPreliveScene(classroomInfo)
            }
            259 -> {
                ivCloseLive?.setVisibleOrGone(false)
                ivLiveData?.setVisibleOrGone(classroomInfo?.lecture?.remark?.attend_status == "01")
                showClosedScene()
            }
        }
    }

    /**
     * Each extra overwrites its field only when present (a non-null string, or a non-zero role),
     * so a missing extra keeps the default. The helper then receives whatever values result.
     */
    private fun parseIntentExtras() {
        val intent = intent
        if (intent != null) {
            if (intent.getStringExtra("user_id") != null)
                userId = intent.getStringExtra("user_id")
            if (intent.getStringExtra("room_id") != null)
                mRoomId = intent.getStringExtra("room_id")
            if (intent.getIntExtra("role_type", 0) != 0)
                mRoleType = intent.getIntExtra("role_type", 0)
            if (intent.getStringExtra("stream_id") != null)
                streamId = intent.getStringExtra("stream_id")
            mLiveHelper.setRoomParams(userId, mRoomId, streamId, mRoleType)
        }
    }

    override fun onEvent(event: TaggedValueSlot<*>) {
        super.onEvent(event)
        // On 326, only while not pushing and while the delay label is visible, the play URL is
        // refreshed and played as non-live; an empty URL is ignored by setPlayUrl.
        when (event.index) {
            // 重新播放
            326 -> if (!LivePushManager.isInRoom && tvNetDelay?.visibility == View.VISIBLE) {
                mLiveHelper.refreshPlayUrl()
                setPlayUrl(mLiveHelper.playUrl ?: "", false)
            }
            // Inside the room this shows the offline scene; otherwise a visible, playing player
            // gets the error overlay with a retry button. Either way onStatisticsRtt(-1) switches
            // the label to its disconnected text.
            327 -> {
                if (LivePushManager.isInRoom && mLiveHelper.classroomInfo != null) {
                    showOfflineScene()
                } else if (videoPlayer?.isInPlayingState == true && videoPlayer?.visibility == View.VISIBLE) {
                    showError(true)
                }
                onStatisticsRtt(-1)
            }
        }
    }

    /**
     * The player is released before the push starts, so the stream and the push do not run
     * together. userId and mRoomId must already be set by parseIntentExtras. The landscape flag
     * comes from requestedOrientation.
     */
    fun enterRoom(userSig: String, streamId: String) {
        videoPlayer?.release()
        LivePushManager.startLive(userId!!, userSig, mRoomId!!.toInt(), streamId, true, requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    }

    /**
     * Offline, no entry is attempted and the offline scene is shown instead.
     */
    private fun tryEnterLiveRoom() {
        if (NetworkUtil.isNetworkConnected(this)) {
            tipView?.setVisibleOrInvisible(false)
            videoPlayer?.release()
            mLiveHelper.enterLiveRoom()
        } else {
            showOfflineScene()
        }
    }

    /**
     * Runs on the UI thread, so callers on any thread can use it. Type 0 marks attend_status "01",
     * reports "close" and opens the live data. Any other type marks "02", and for role type 20
     * posts TaggedValueBox(51, mRoomId). Both paths end in the closed scene.
     */
    fun realExit(type: Int) {
        runOnUiThread {
            ivCloseLive?.setVisibleOrGone(false)
            if (type == 0) {
                ivLiveData?.setVisibleOrGone(true)
                mLiveHelper.classroomInfo?.lecture?.remark?.attend_status = "01"
                mLiveHelper.reportAttendStatus("close")
                mLiveHelper.showLiveData()
            } else {
                mLiveHelper.classroomInfo?.lecture?.remark?.attend_status = "02"
                if (mRoleType == 20) {
                    EventBus.getDefault().post(TaggedValueBox(51, mRoomId))
                }
            }
            showClosedScene()
        }
    }

    /**
     * A null classroomInfo leaves the header unchanged. The popularity text follows the same 10000
     * threshold as onPopularChanged.
     */
    fun showUserInfo(classroomInfo: ClassroomInfo?) {
        if (classroomInfo != null) {
            userAvatarView?.loadImage(classroomInfo.liveroom.avatar_url)
            liveroomNameView?.text = classroomInfo.liveroom.name
            tvPopular?.text = if (classroomInfo.lecture.popular >= 10000) {
                getString(R.string.weike_detail_vague_popular, classroomInfo.lecture.popular / 10000f)
            } else {
                getString(R.string.weike_detail_definite_popular, classroomInfo.lecture.popular)
            }
        }
    }

    /**
     * An empty URL or a missing player does nothing, and isLive is left unchanged. Live mode uses
     * Exo2PlayerManager, starts at once and hides the controller. Non-live mode plays at once on
     * Wi-Fi and otherwise sets up lazily with referer headers; it also stops the push and shows
     * the player.
     */
    fun setPlayUrl(url: String, live: Boolean = true) {
        if (url.isNotEmpty() && videoPlayer != null) {
            isLive = live
            if (live) {
                PlayerFactory.setPlayManager(Exo2PlayerManager::class.java)
                videoPlayer?.setUp(url, false, "")
                videoPlayer?.startPlayLogic()
                videoPlayer?.hideController()
            } else {
                PlayerFactory.setPlayManager(com.shuyu.gsyvideoplayer.e.b::class.java)
                if (NetworkUtil.isWifi(this)) {
                    videoPlayer?.setUp(url, false, "")
                    videoPlayer?.startPlayLogic()
                } else {
                    videoPlayer?.setUpLazy(url, false, null, Constants.RequestHeaders.getRefererHeaders(), "")
                }
                LivePushManager.stopLive()
                showLivePlayer(true)
            }
            // While the stream loads, the lecture cover is shown in the player's thumbnail, and
            // only once classroomInfo is loaded.
            mLiveHelper.classroomInfo?.let {
                videoPlayer?.thumbImageViewLayout.setVisibleOrInvisible(true)
                Glide.with(this).asBitmap()
                    .load(it.lecture.cover_url)
                    .apply(RequestOptions.bitmapTransform(MultiTransformation(
                        com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                        jp.wasabeef.glide.transformations.b(25, 8))))
                    .into(videoPlayer?.thumbImageView as ImageView)
            }
            // The callback object is replaced on each call, so live holds the mode chosen by the
            // latest setPlayUrl.
            videoPlayer?.setReleaseWhenLossAudio(true)
            videoPlayer?.setVideoAllCallBack(object : GSYSampleCallBack() {
                // If the push entered the room while the stream was preparing, the live player is
                // released so that only the push remains. Otherwise the preview and speed test
                // stop and the player is shown. In both modes TimeHelper marks this lecture as
                // playing.
                override fun onPrepared(url: String?, vararg objects: Any) {
                    super.onPrepared(url, *objects)
                    if (live) {
                        if (LivePushManager.isInRoom) {
                            videoPlayer?.release()
                            return
                        }
                        mLiveHelper.onLivePlayPrepared()
                        LivePushManager.stopPreview()
                        LivePushManager.stopSpeedTest()
                        showLivePlayer(true)
                    }
                    TimeHelper.getInstance().setCurLectureId(mRoomId!!.toInt())
                    TimeHelper.getInstance().setPlaying(mRoomId!!.toInt(), true)
                }

                override fun onClickResume(url: String?, vararg objects: Any) {
                    super.onClickResume(url, *objects)
                    TimeHelper.getInstance().setPlaying(mRoomId!!.toInt(), true)
                }

                override fun onClickStop(url: String?, vararg objects: Any) {
                    super.onClickStop(url, *objects)
                    TimeHelper.getInstance().setPlaying(mRoomId!!.toInt(), false)
                }

                // Only a live stream retries, and only while the network is connected; a non-live
                // error just stops the playing mark.
                override fun onPlayError(url: String?, vararg objects: Any) {
                    super.onPlayError(url, *objects)
                    if (live && NetworkUtil.isNetworkConnected(this@LiveLectureActivity)) {
                        retryPlay(url)
                    }
                    TimeHelper.getInstance().setPlaying(mRoomId!!.toInt(), false)
                }

                // For role type 20 the end of a live stream brings back the local preview in place
                // of the player, and playback is tried again after 1.5 s.
                override fun onAutoComplete(url: String?, vararg objects: Any) {
                    super.onAutoComplete(url, *objects)
                    if (mRoleType == 20 && live) {
                        LivePushManager.startPreview(liveCloudView)
                        showLivePlayer(false)
                        imageCover.setVisibleOrGone(false)
                        mLiveHelper.onLivePlayCompleted()
                        retryPlay(url)
                    }
                    TimeHelper.getInstance().setPlaying(mRoomId!!.toInt(), false)
                }
            })
        }
    }

    /**
     * Waits 1500 ms and does nothing if retries are disabled or the activity is destroyed.
     * onDestroy disables retries, so a pending retry cannot restart playback after teardown.
     */
    private fun retryPlay(url: String?) {
        videoPlayer?.postDelayed({
            if (LivePushManager.playRetryEnabled.get() && !isDestroyed) {
                videoPlayer?.setUp(url, false, "")
                videoPlayer?.startPlayLogic()
            }
        }, 1500L)
    }

    /**
     * The player and the state overlay are mutually exclusive. The delay label and the cover
     * appear only while the player is hidden.
     */
    private fun showLivePlayer(visible: Boolean) {
        videoPlayer.setVisibleOrInvisible(visible)
        stateLayout?.setVisibleOrGone(!visible)
        imageCover.setVisibleOrGone(!visible)
        tvNetDelay?.setVisibleOrInvisible(!visible)
    }

    /**
     * The preview restarts even before the network check. If not yet in the room, the live starts
     * without the countdown; inside the room a toast is shown instead.
     */
    fun relink() {
        LivePushManager.startPreview(liveCloudView)
        if (!checkNetworkConnected()) {
            return
        }
        if (!LivePushManager.isInRoom) {
            ivCloseLive?.setVisibleOrGone(true)
            startLive(false)
        } else {
            ToastUtil.showNormal(this, "网络连接异常，请稍后再试")
        }
    }

    private fun checkNetworkConnected(): Boolean {
        if (!NetworkUtil.isNetworkConnected(this)) {
            ToastUtil.showNormal(this, "网络连接中断，请检查网络")
            return false
        }
        return true
    }

    /**
     * Toggles the orientation: when the requested orientation is not landscape, it becomes
     * landscape, and otherwise portrait. The push side is told about the same change.
     */
    fun switchLandscape(){
        if(isDestroyed){
            return
        }
        val isLandscape=requestedOrientation!=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        setLandscape(isLandscape)
        LivePushManager.updateLandscape(isLandscape)
    }

    /**
     * Sets the requested orientation and applies the matching constraint set directly rather than
     * waiting for onConfigurationChanged.
     */
    private fun setLandscape(isLandscape: Boolean){
        requestedOrientation=if(isLandscape)ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if(isLandscape){
            applyLandscapeLayout()
        }else{
            setPortraitLayout()
        }
    }

    fun selectResolution(){
        videoConfigsDialog.show()
    }

    /**
     * Steps through the levels 0 → 1 → 2 → 0, because (2 + 1) % 3 = 0.
     */
    private fun cycleResolution() {
        resolutionIndex = (resolutionIndex + 1) % 3
        LivePushManager.setResolutionLevel(resolutionIndex)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_PERMISSION_CODE) {
            for (result in grantResults) {
                // Preview only starts when every requested permission was granted.
                if (result == PackageManager.PERMISSION_GRANTED) {
                    // Only results carrying REQ_PERMISSION_CODE are counted.
                    permissionGrantCount++
                }
            }
            // Needs every result granted: with three permissions and two grants, 2 ≠ 3, so the
            // toast is shown and no preview starts. An empty result array gives 0 == 0.
            if (permissionGrantCount == permissions.size) {
                LivePushManager.startPreview(liveCloudView)
            } else {
                ToastUtil.showNormal(this, "需要您的授权，否则无法进行直播!", Toast.LENGTH_SHORT)
            }
            // Reset so the next permission result counts from zero.
            permissionGrantCount = 0
        }
    }

    /**
     * Results other than RESULT_OK are dropped before they reach the helper.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        mLiveHelper.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Listens for PHONE_STATE broadcasts, and its listener pauses the live.
     */
    private fun registerCallReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction("android.intent.action.PHONE_STATE")
        callReceiver = CallReceiver()
        callReceiver!!.setListener { LivePushManager.pauseLive() }
        registerReceiver(callReceiver, intentFilter)
    }

    /**
     * The receiver instance is created once and reused. unregisterNetworkReceiver nulls it, so
     * re-registering later builds a new one.
     */
    private fun registerNetworkReceiver() {
        if (networkReceiver == null) {
            networkReceiver = NetworkChangeBroadcastReceiver()
        }
        val filter = IntentFilter()
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, filter)
    }

    private fun unregisterNetworkReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver)
            networkReceiver = null
        }
    }

    /**
     * Retries are disabled before the push and players are released, so a pending retryPlay does
     * nothing. PlayerFactory is reset globally because its play manager is static and may have
     * been set to Exo2 here. The player reference is dropped, and the listeners and dialog are
     * released.
     */
    override fun onDestroy() {
        if (callReceiver != null) {
            unregisterReceiver(callReceiver)
            callReceiver = null
        }
        LivePushManager.setPlayRetryEnabled(false)
        TimeHelper.getInstance().reset()
        PlayerFactory.setPlayManager(com.shuyu.gsyvideoplayer.e.b::class.java)
        LivePushManager.removeListener(this)
        LivePushManager.stopLive()
        GSYVideoManager.releaseAllVideos()
        videoPlayer = null
        unregisterNetworkReceiver()
        lectureMessageHelper?.removeListener(messageListener)
        teacherMsgDialogFragment?.release()
        super.onDestroy()
    }

    /**
     * Asks the teacher message dialog to check its dismissed state each time the screen resumes.
     */
    override fun onResume() {
        super.onResume()
        mLiveHelper.onResume()
        teacherMsgDialogFragment?.checkDismissed()
    }

    override fun onStop() {
        // Leaving the screen in the room pauses the live, unless an interact-panel action opened
        // the next screen. It is also skipped when the teacher message dialog reports that it is
        // not dismissed. A null dialog counts as dismissed.
        if(mLiveHelper.isInteractDialogDismissed && LivePushManager.isInRoom){
            if(teacherMsgDialogFragment?.checkDismissed()!=false){
                LivePushManager.pauseLive()
            }
        }
        super.onStop()
    }

    /**
     * Inside the room, back opens the exit dialog instead of closing the screen.
     */
    override fun onBackPressed() {
        if(LivePushManager.isInRoom){
            mLiveHelper.showExitDialog()
        }else {
            super.onBackPressed()
        }
    }

    /**
     * Reloads the classroom behind the loading overlay; it does nothing while offline.
     */
    private fun retryEnterRoom() {
        if (checkNetworkConnected()) {
            showLoadingScene()
            mLiveHelper.loadClassroom(mRoomId!!.toInt(),false)
        }
    }

    /**
     * The speed test stops on the calling thread, and the UI changes run on the main thread.
     * Reaching live shows the close button, hides the player, starts the signal blink, schedules
     * timers and reports "attend".
     */
    override fun onStartLive() {
        LivePushManager.stopSpeedTest()
        runOnUiThread {
            ivCloseLive?.setVisibleOrGone(true)
            videoPlayer?.setVisibleOrInvisible(false)
            startSignalBlink()
            showLiveScene()
            mSceneHelper.scheduleTimers(mLiveHelper.classroomInfo)
            mLiveHelper.reportAttendStatus("attend")
        }
    }

    /**
     * When paused, the replay scene appears, and after 4 s, if still out of the room, the stream
     * URL is played as live. When resumed, the live scene returns. Each branch is tracked as pause
     * or continue.
     */
    override fun onPauseLive(paused: Boolean) {
        runOnUiThread{
            if(paused){
                AndroidSchedulers.mainThread().scheduleDirect({
                    if(!LivePushManager.isInRoom){
                        setPlayUrl(mLiveHelper.playUrl?:"",true)
                    }
                },4,TimeUnit.SECONDS)
                ivCloseLive?.setVisibleOrGone(false)
                showReplayScene()
                trackLecturePlay(this,"lv_pause_ck",mRoomId!!.toInt())
            }else{
                ivCloseLive?.setVisibleOrGone(true)
                showLiveScene()
                trackLecturePlay(this,"lv_conti_ck",mRoomId!!.toInt())
            }
        }
    }

    override fun onStatisticsRtt(rtt: Int) {
        var netRtt=rtt
        runOnUiThread {
            tvNetDelay?.text = "网络：" + netRtt + "ms"
            // Any negative value, or a lost network, is normalised to -1 and replaces the label
            // text. Because the check runs inside the lambda, it reads the connection state at
            // display time.
            if(netRtt<0 || !NetworkUtil.isNetworkConnected(this)){
                netRtt = -1
                tvNetDelay?.text ="网络：已断开"
            }
            tvNetDelay?.setVisibleOrInvisible(true)
            // 按延迟区间切换信号背景，延迟过高时提示
            tvNetDelay?.setBackgroundResource(when(netRtt){
                in 0..60->R.drawable.bg_live_video_net_10
                in 61..100->R.drawable.bg_live_video_net_50
                else->{
                    // Background by delay: 45 ms falls in 0..60, 80 ms in 61..100, and 150 ms in
                    // the last range without a toast. 250 ms gets the last background plus a
                    // warning toast. -1 gets the last background with no toast, since -1 is not
                    // above 200.
                    if (netRtt > 200) {
                        ToastUtil.showNormal(this, "当前网络较差,请检查网络情况")
                    }
                    R.drawable.bg_live_video_net_100
                }
            })
        }
    }

    /**
     * Type 0 only restarts the local preview, and only when the overlay is visible and the player
     * is GONE; any other type runs realExit.
     */
    override fun exit(type: Int) {
        if(type==0){
            if(stateLayout?.visibility==View.VISIBLE&&
                videoPlayer?.visibility==View.GONE){
                LivePushManager.startPreview(liveCloudView)
            }
        }else{
            realExit(type)
        }
    }

    /**
     * A lost connection changes the scene only while in the room.
     */
    override fun onConnectionLost() {
        runOnUiThread {
            if(LivePushManager.isInRoom){
                showOfflineScene()
            }
        }
    }

    override fun onConnectionRecovery() {
        runOnUiThread {
            showLiveScene()
        }
    }

    /**
     * Each scene method asks mSceneHelper for a scene built inside stateLayout and moves to it
     * with TransitionManager.go, which replaces the overlay's content.
     */
    private fun showLiveScene() {
        imageCover.setVisibleOrGone(false)
        stateLayout?.apply {
            TransitionManager.go(mSceneHelper.createPlayScene(this))
        }
    }

    private fun showReplayScene() {
        imageCover.setVisibleOrGone(true)
        stopSignalBlink()
        stateLayout?.apply {
            TransitionManager.go(mSceneHelper.createPauseScene(this,mLiveHelper.classroomInfo))
        }
    }

    private fun showPreliveScene(info: ClassroomInfo?) {
        imageCover.setVisibleOrGone(false)
        stateLayout?.apply {
            TransitionManager.go(mSceneHelper.createNoStartScene(this, info))
        }
    }

    private fun showOfflineScene() {
        ivCloseLive.setVisibleOrGone(false)
        imageCover.setVisibleOrGone(true)
        stopSignalBlink()
        stateLayout?.apply {
            TransitionManager.go(mSceneHelper.createErrorScene(this,mLiveHelper.classroomInfo))
        }
    }

    /**
     * Stops the push every time it runs, so reaching the closed scene always ends any live push.
     */
    private fun showClosedScene() {
        LivePushManager.stopLive()
        imageCover.setVisibleOrGone(true)
        stopSignalBlink()
        stateLayout?.setVisibleOrGone(true)
        stateLayout?.apply {
            TransitionManager.go(mSceneHelper.createFinishScene(this,mLiveHelper.classroomInfo))
        }
    }

    /**
     * Fades 1 → 0 in 400 ms and back again, repeating forever, which gives an 800 ms blink cycle
     * until stopSignalBlink clears it.
     */
    private fun startSignalBlink() {
        signalView.setVisibleOrGone(true)
        val aa = AlphaAnimation(1f, 0f)
        aa.duration = 400
        aa.repeatCount = Animation.INFINITE
        aa.repeatMode = Animation.REVERSE
        signalView?.animation = aa
    }

    private fun stopSignalBlink() {
        signalView.setVisibleOrGone(false)
        signalView?.clearAnimation()
    }

    // 更新消息列表
    fun updateMsgRv(info: ClassroomInfo, it: LiveMessageModel) {
        // Adds loaded history to rvMsg and sets the lecturers and roles used by row rendering and
        // click handling. Unless rvMsg's tag is true, the list jumps to its last row in a post
        // that runs after this call; an empty list is left where it is.
        val msgAdapter = rvMsg?.adapter as? MsgAndDiscussAdapter
        msgAdapter?.run {
            setLecturers(info.lecturers)
            addData(it.messages)
            setLecturerViewer(mLiveHelper.isAnchor)
            setManager(mLiveHelper.isManager)
            if(rvMsg?.tag!=true){
                rvMsg?.post {
                    if(data.isEmpty()){
                        return@post
                    }
                    rvMsg?.scrollToPosition(data.size-1)
                }
            }
        }
    }

    fun addToRvMsg(newMessage: IMMessage) {
        // When the anchor or a manager sends their own message, auto-scrolling is forced back on
        // so that they see it.
        if((mLiveHelper.isAnchor||mLiveHelper.isManager)&&newMessage.account.id==AppCache.getAccount().id){
            userScrolling=false
            tvBackToBottom?.animateVisibleOrInvisible(false)
        }
        if(msgSubject==null){
            initMsgSubject()
        }
        msgSubject?.onNext(newMessage)
    }

    /**
     * 飞屏添加
     */
    fun addToRvDanmuku(model: MsgPromotionModel) {

        // 主播和管理员不显示机器人消息
        if (model.isRobot() && (mLiveHelper.isAnchor || mLiveHelper.isManager) ) {
            return
        }
        // Routing by action: "purchase" goes to the purchase queue, "click_coupon" and "reward" go
        // to the reward queue, and every other action goes to the danmu queue. Robot items were
        // already dropped for the anchor and managers.
        when(model.action){
            "purchase"-> purchaseLinkedList.add(model)
            "click_coupon","reward"->rewardLinkedList.add(model)
            else ->danmukuLinkedList.add(model)
        }
    }

    private fun initMsgSubject(){
        // buffer emits every 700 ms whether or not anything arrived, so empty lists are filtered
        // out. Twelve messages inside one window become one addData of 12 rows and at most one
        // scroll. Emissions come from a timer thread, hence the switch to the main thread.
        msgSubject = PublishSubject.create()
        msgSubject?.let { subject ->
            // 按时间窗口批量刷新消息列表
            compositeDisposable.add(subject
                .buffer(msgFlushInterval,TimeUnit.MILLISECONDS)
                .filter { it.isNotEmpty() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    (rvMsg?.adapter as? MsgAndDiscussAdapter)?.addData(it)
                    if(!userScrolling){
                        rvMsg?.scrollToBottom(true)
                    }
                })
        }
    }

    /**
     * The badge count lives in buyRedDot's tag. A new id raises it by one, for example 2 → 3. An
     * id already in recommendIds raises it only from 0 to 1 and otherwise leaves it unchanged.
     */
    private fun onRecommendCardAdded(id:Int) {
        val numTag=buyRedDot?.tag
        val num=(numTag as? Int)?:0
        if (mLiveHelper.isRecommended(id)){
            if (num == 0)
                updateRecommendIcon(id,num + 1)
        }else{
            updateRecommendIcon(id,num+1)
        }
    }

    private fun onRecommendCardRemoved(id:Int) {
        val numTag=(buyRedDot?.tag)
        val num=(numTag as? Int)?:0
        // Decrements the count but never below 0.
        updateRecommendIcon(id,Math.max(num - 1, 0))
    }

    // 刷新重点推荐
    fun updateRecommendIcon(id: Int,count:Int,forceHide: Boolean =false) {
        // forceHide hides both views and leaves the tag and recommendIds unchanged. Otherwise
        // count becomes the tag and text. A count above 0 shows the list icon and records id,
        // while 0 hides only the red dot and removes id.
        if(forceHide){
            bugListIcon?.animateVisibleOrGone(false)
            buyRedDot?.animateVisibleOrGone(false)
            return
        }else if(count>0){
            bugListIcon?.animateVisibleOrGone(true)
        }
        buyRedDot?.run {
            animateVisibleOrGone(count>0)
            tag=count
            text=count.toString()
        }
        if(count>0){
            mLiveHelper.recommendIds.add(id)
        }else{
            mLiveHelper.recommendIds.remove(id)
        }
    }

    /**
     * With refresh false, the retry button is gone and taps on the overlay do nothing. stateLayout
     * must exist because of the !!. The overlay is made visible even if a scene had hidden it.
     */
    fun showError(refresh: Boolean = true) {
        val errorView = LayoutInflater.from(this).inflate(R.layout.weike_layout_live_error, null)
        errorView.findViewById<View>(R.id.bt_loader).run {
            setVisibleOrGone(refresh)
            setOnClickListener {
                retryEnterRoom()
            }
        }
        errorView.setOnClickListener {
            if(refresh){
                retryEnterRoom()
            }
        }
        // A transparent overlay keeps the cover beneath visible.
        errorView.setBackgroundColor(Color.TRANSPARENT)
        val scene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Scene(stateLayout!!, errorView) else Scene(stateLayout!!, errorView as ViewGroup)
        TransitionManager.go(scene)
        stateLayout?.setVisibleOrGone(true)
    }

    /**
     * The loading overlay replaces whatever scene stateLayout holds, with a transparent
     * background.
     */
    private fun showLoadingScene() {
        val loadingView = LayoutInflater.from(this).inflate(R.layout.weike_layout_loading, null)
        loadingView?.run {
            setBackgroundColor(Color.TRANSPARENT)
            val scene = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Scene(stateLayout, this) else Scene(stateLayout, this as ViewGroup)
            TransitionManager.go(scene)
        }
    }

    // 推荐的商品列表
    private fun showRecommendDialog() {
        // The dialog is reused, then recovered by its tag after recreation, and only then created
        // for the room. Without a room id nothing is shown.
        mRoomId?.run {
            recommendDialog = recommendDialog?:(supportFragmentManager.findFragmentByTag("recommenddialogfragment") as? RecommendDialogFragment)?:RecommendDialogFragment.newInstance(this.toInt())
            recommendDialog?.show(supportFragmentManager,"recommenddialogfragment")
        }
    }

    /**
     * Shown only while resumed; this builder sets no button actions, so the dialog only informs.
     */
    fun showTipFinishDialog(){
        if(isResume) {
            CustomDialog.Builder(this)
                .setTitle("温馨提示")
                .setContent("该直播即将到达,你选择的课程时长，将在15分钟后自动下播，请注意时间做好结束的准备;")
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.clear_cache_ok)
                .show()
        }
    }

    /**
     * The base activity's media control stays hidden on this screen.
     */
    override fun needShowMediaControl(): Boolean {
        return false
    }

    /**
     * A reconnect attempt changes nothing here; onConnectionRecovery restores the scene instead.
     */
    override fun onTryToReconnect() {
    }

    /**
     * The filter runs on the interval thread, while removeFirst runs on the main thread. The
     * second emptiness check guards removeFirst, which throws on an empty LinkedList.
     */
    private fun startDanmakuScheduler() {
        compositeDisposable.add(Observable.interval(danmukuInterval, TimeUnit.MILLISECONDS)
            .filter{danmukuLinkedList.isNotEmpty()}
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if(danmukuLinkedList.isEmpty()){
                    return@subscribe
                }
                val model=danmukuLinkedList.removeFirst()
                val adapter = rvDanmuku?.adapter as? LiveDanmukuAdapter
                adapter?.addData(model)
                rvDanmuku?.scrollToBottom(true)
            })
    }
    /**
     * This works like the danmu scheduler but uses the purchase queue, the 4500 ms period and
     * rvPurchase.
     */
    private fun startPurchaseScheduler() {
        compositeDisposable.add(Observable.interval(purchaseInterval, TimeUnit.MILLISECONDS)
            .filter{purchaseLinkedList.isNotEmpty()}
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if(purchaseLinkedList.isEmpty()){
                    return@subscribe
                }
                val model=purchaseLinkedList.removeFirst()
                (rvPurchase?.adapter as? LiveDanmukuAdapter)?.addData(model)
                rvPurchase?.scrollToBottom(true)
            })
    }

    /**
     * This works like the danmu scheduler but uses the reward queue, the 3500 ms period and
     * rvReward.
     */
    private fun startRewardScheduler() {
        compositeDisposable.add(Observable.interval(rewardInterval, TimeUnit.MILLISECONDS)
            .filter{rewardLinkedList.isNotEmpty()}
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                if(rewardLinkedList.isEmpty()){
                    return@subscribe
                }
                val model=rewardLinkedList.removeFirst()
                (rvReward?.adapter as? LiveDanmukuAdapter)?.addData(model)
                rvReward?.scrollToBottom(true)
            })
    }

    /**
     * Returns the adapter's data list, or a new empty list when rvMsg has no MsgAndDiscussAdapter
     * yet.
     */
    private fun getMessageList(): List<IMMessage> {
        return (rvMsg?.adapter as? MsgAndDiscussAdapter)?.data?:ArrayList()
    }

    /**
     * Closing the panel scrolls chat to its last row, turns auto-scrolling back on and hides the
     * panel with a scale animation.
     */
    private class PanelCloseClickListener(private val panel: TextView, val activity: LiveLectureActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.rvMsg?.let {
                it.scrollToLast()
            }
            activity.userScrolling = false
            panel.showOrHideWithScale(false)
        }
    }

    /**
     * Any click pauses the live push.
     */
    private object LiveClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            LivePushManager.pauseLive()
        }
    }

    /**
     * An incoming call pauses the live push, the same reaction that registerCallReceiver sets up.
     */
    private object CallStateListener : CallReceiver.CallListener {

        override fun onIncomingCall() {
            LivePushManager.pauseLive()
        }
    }

    /**
     * Each invocation returns a new, empty LinkedList; RewardListInitializer and
     * PurchaseListInitializer below do the same.
     */
    private object DanmukuListInitializer : () -> LinkedList<MsgPromotionModel> {
        override fun invoke(): LinkedList<MsgPromotionModel> {
            return LinkedList<MsgPromotionModel>()
        }
    }

    /**
     * Passes only non-empty batches, the same test initMsgSubject applies inline.
     */
    private object NonEmptyListFilter : Predicate<List<IMMessage>> {
        override fun test(list: List<IMMessage>): Boolean {
            return list.isNotEmpty()
        }
    }

    private object RewardListInitializer : () -> LinkedList<MsgPromotionModel> {
        override fun invoke(): LinkedList<MsgPromotionModel> {
            return LinkedList<MsgPromotionModel>()
        }
    }

    private object PurchaseListInitializer : () -> LinkedList<MsgPromotionModel> {
        override fun invoke(): LinkedList<MsgPromotionModel> {
            return LinkedList<MsgPromotionModel>()
        }
    }

    /**
     * Returns true, consuming every touch; BlockTouchListener below does the same.
     */
    private object ConsumeTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    private object BlockTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    /**
     * Only managers and lecturer viewers react to clicks. The classroom, its liveroom and its
     * lecture must all be loaded. Rows from "message" open the teacher list at that id, and rows
     * from "discuss" open the danmu manager sheet with the moderator flag.
     */
    private class MessageItemClickListener(private val msgAdapter: MsgAndDiscussAdapter, private val recycler: RecyclerView, val activity: LiveLectureActivity) : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            if (!msgAdapter.isManager() && !msgAdapter.isLecturerViewer()) {
                return
            }
            val msg = adapter.data[position] as IMMessage
            activity.mLiveHelper.classroomInfo ?: return
            activity.mLiveHelper.classroomInfo?.liveroom ?: return
            activity.mLiveHelper.classroomInfo?.lecture ?: return
            when (msg.from) {
                "message" -> activity.showTeacherMsgList(msg.id)
                "discuss" -> DanmukuManagerBSDialogFragment.newInstance(activity.mLiveHelper.classroomInfo!!.liveroom!!.id, activity.mLiveHelper.classroomInfo!!.lecture.id, msg, activity.mLiveHelper.isAnchor || activity.mLiveHelper.isManager).show(activity.supportFragmentManager, "DanmukuManagerBSDialogFragment")
            }
        }
    }

    private class SlideRightAnimation(private val mCreateDuration: Long, private val mBetweenDuration: Long, private val mDisappearDuration: Long) : BaseAnimation {
        override fun getAnimators(view: View?): Array<Animator> {
            // The item starts one root width to the right and eases in over mCreateDuration, waits
            // mBetweenDuration, then accelerates out to the left over mDisappearDuration. With a
            // 1080 px root it moves 1080 → 0, then 0 → -1080.
            val slideInAnimatorSet = AnimatorSet()

            //slide appear animator
            val slideAppearAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    *floatArrayOf(view!!.rootView.width.toFloat(), 0f))
                    .apply {
                        duration = mCreateDuration
                        interpolator = FastOutLinearInInterpolator()
                    }

            // slide disappear animator
            val slideDisappearAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    *floatArrayOf(0f, -view.rootView.width.toFloat()))
                    .apply {
                        startDelay = mBetweenDuration
                        duration = mDisappearDuration
                        interpolator = AccelerateInterpolator()
                    }

            slideInAnimatorSet.playSequentially(slideAppearAnimator, slideDisappearAnimator)
            return arrayOf(slideInAnimatorSet)
        }
    }

    private class SlideLeftAnimation(private val mCreateDuration: Long, private val mBetweenDuration: Long, private val mDisappearDuration: Long) : BaseAnimation {
        override fun getAnimators(view: View?): Array<Animator> {
            // Same motion as SlideRightAnimation: in from one root width on the right, then out
            // past the left edge, with the same three timing parameters.
            val slideInAnimatorSet = AnimatorSet()

            //slide appear animator
            val slideAppearAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    *floatArrayOf(view!!.rootView.width.toFloat(), 0f))
                    .apply {
                        duration = mCreateDuration
                        interpolator = FastOutLinearInInterpolator()
                    }

            // slide disappear animator
            val slideDisappearAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    *floatArrayOf(0f, -view.rootView.width.toFloat()))
                    .apply {
                        startDelay = mBetweenDuration
                        duration = mDisappearDuration
                        interpolator = AccelerateInterpolator()
                    }

            slideInAnimatorSet.playSequentially(slideAppearAnimator, slideDisappearAnimator)
            return arrayOf(slideInAnimatorSet)
        }
    }

    private class SlideAndFadeAnimation(private val mTranYDuration: Long, private val mFadeDuration: Long,
                                        private val mFadeStartDelay: Long, private val mDuration: Long) : BaseAnimation {
        /**
         * The item slides in from one root width on the left, then fades to transparent after
         * mFadeStartDelay. Setting the set's duration applies mDuration to both child animators in
         * place of mTranYDuration and mFadeDuration, while the start delay still applies.
         */
        override fun getAnimators(view: View?): Array<Animator> {
            val animatorSet = AnimatorSet()

            // translation animator
            val tranYAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                    -view!!.rootView.width.toFloat(), 0f)
                    .setDuration(mTranYDuration)

            // fade out
            view.alpha = 1F
            // Alpha is reset to 1 first so that a recycled, faded-out view starts opaque.
            val fadeOutAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f)
                    .setDuration(mFadeDuration)
                    .apply {
                        startDelay = mFadeStartDelay
                    }

            animatorSet.duration = mDuration
            animatorSet.playSequentially(tranYAnimator, fadeOutAnimator)
            return arrayOf(animatorSet)
        }

    }
}
