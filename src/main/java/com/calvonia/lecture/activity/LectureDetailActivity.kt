package com.calvonia.lecture.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.support.design.widget.FloatingActionButton
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.IView
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.model.BaseDiscountModel
import com.calvonia.base.util.InviteParamsUtil
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.lecture.helper.LectureActionBar
import com.calvonia.lecture.helper.LectureBuyButtonHelper
import com.calvonia.lecture.helper.LectureMenuHelper
import com.calvonia.lecture.helper.LecturePresenter
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.ApiService
import com.calvonia.network.HttpResult
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.order.activity.CashierActivity
import com.calvonia.util.isLecturer
import com.calvonia.util.isLiveVideo
import com.calvonia.util.isManager
import com.calvonia.util.lectureId
import com.calvonia.util.loadCover
import com.calvonia.util.setVisibleOrGone
import com.calvonia.utils.MedalDialogHelper
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import java.util.HashMap

/**
 * 课程详情页
 *
 * The page of a live lecture (a classroom or a live video lecture) before it is entered: cover,
 * title, start time, popularity and live room, the action bar (intro, favourite, download,
 * discussions, notes), the limited-price countdown and the buy / password / sign-up / enter
 * buttons. LecturePresenter loads the lecture from the extras (lecture_id, map, is_new_resell,
 * sid, lfr) and posts its results to updateView, as on the recorded lecture page. Buying goes
 * through the cashier; entering is offered only where the lecture's access rules allow it.
 */
class LectureDetailActivity : BaseActivity(), IView {

    private var mPresenter: LecturePresenter? = null
    private var buyButtonHelper: LectureBuyButtonHelper? = null
    private var actionBar: LectureActionBar? = null
    private var menuHelper: LectureMenuHelper? = null

    /**
     * 当前课程信息, null until the presenter has loaded it
     */
    private var mCurrentLecture: LectureInfoModel? = null

    private var contentView: View? = null
    private var stateView: TextView? = null
    private var bottomLayout: View? = null
    private var coverView: ImageView? = null
    private var nameView: TextView? = null
    private var timeView: TextView? = null
    private var popularView: TextView? = null
    private var liveroomView: TextView? = null
    private var limitTimeView: TextView? = null

    private var shouldShowMedal = true

    /**
     * Stays open on an empty input and while the password is checked; messages 12 and 13 close it
     * or show the server's warning.
     */
    private val passwordDialog: CustomDialog by lazy {
        CustomDialog.Builder(this)
                .setTitle(R.string.input_password_title)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener { dialog, _ ->
                    if (TextUtils.isEmpty(dialog.inputText)) {
                        dialog.setWarning(getString(R.string.input_password_empty))
                    } else {
                        mPresenter?.checkLecturePassword(dialog.inputText)
                    }
                }
                .setNegativeListener { dialog, _ -> dialog.dismiss() }
                .setAutoDismiss(false)
                .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT).create()
    }

    override fun getMContext(): BaseActivity = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lecture_detail)
        findViewById<View>(R.id.iv_back).setOnClickListener { onBackPressed() }
        contentView = findViewById(R.id.sv_content)
        stateView = findViewById<TextView>(R.id.tv_state).apply {
            setOnClickListener { reloadLecture() }
        }
        bottomLayout = findViewById(R.id.bottomLayout)
        coverView = findViewById(R.id.iv_cover)
        nameView = findViewById(R.id.tv_lecture_name)
        timeView = findViewById(R.id.tv_time)
        popularView = findViewById(R.id.tv_popular)
        liveroomView = findViewById<TextView>(R.id.tv_liveroom_name).apply {
            setOnClickListener { mPresenter?.openLiveroomDetail(mCurrentLecture) }
        }
        limitTimeView = findViewById(R.id.tv_limit_time)

        mPresenter = LecturePresenter(this, this).apply {
            registerReceivers()
        }
        buyButtonHelper = LectureBuyButtonHelper(this, bottomLayout!!).apply { bindViews() }
        actionBar = LectureActionBar(this, this, findViewById(R.id.ll_action_bar), mPresenter).apply { bindViews() }
        menuHelper = LectureMenuHelper(this, findViewById(R.id.fab_menu), mPresenter!!, false)
        reloadLecture()
    }

    /**
     * Shows the loading state and lets the presenter read the extras and load the lecture again.
     */
    private fun reloadLecture() {
        stateView?.text = "加载中..."
        stateView?.setVisibleOrGone(true)
        mPresenter?.parseIntent(intent)
    }

    override fun updateView(message: Message) {
        when (message.what) {
            1 -> bindLecture(message.obj as LectureInfoModel)
            12 -> passwordDialog.dismiss()
            // An HttpResult keeps the dialog open with its message; any other payload closes it.
            13 -> {
                val msg = message.obj
                if (msg is HttpResult<*>) passwordDialog.setWarning(msg.msg) else passwordDialog.dismiss()
            }
            17 -> actionBar?.onMessage(message)
            22 -> showErrorView()
            // The channel coupon the presenter picked, or null when none applies.
            25 -> (message.obj as? BaseDiscountModel)?.let { buyButtonHelper?.applyChannelCoupon(it) }
            38 -> if (message.arg1 == mCurrentLecture?.lectureId) actionBar?.setTakeNoteCount(message.obj as Int)
            42 -> showPasswordDialog(4097)
        }
    }

    private fun bindLecture(info: LectureInfoModel) {
        mCurrentLecture = info
        stateView?.setVisibleOrGone(false)
        contentView?.setVisibleOrGone(true)
        bottomLayout?.setVisibleOrGone(true)
        val lecture = info.lecture
        coverView?.loadCover(lecture?.cover_url)
        nameView?.text = lecture?.name
        timeView?.text = if (TextUtils.isEmpty(lecture?.start_time)) "" else "开课时间：" + lecture?.start_time
        popularView?.text = getString(R.string.weike_detail_definite_popular, lecture?.popular ?: 0)
        liveroomView?.text = info.liveroom?.name
        buyButtonHelper?.updateLectureInfo(info)
        actionBar?.setLectureInfo(info)
        menuHelper?.lectureInfo = info
        // Only managers see the floating management menu.
        findViewById<FloatingActionButton>(R.id.fab_menu)?.visibility = if (info.isManager) View.VISIBLE else View.GONE
        if (shouldShowMedal && intent.getBooleanExtra("isShowMedal", false)) {
            shouldShowMedal = false
            MedalDialogHelper.showMedalDialog(this, true, R.layout.dialog_layout_medal_view)
        }
    }

    private fun showErrorView() {
        contentView?.setVisibleOrGone(false)
        bottomLayout?.setVisibleOrGone(false)
        stateView?.text = "加载失败，点击重试"
        stateView?.setVisibleOrGone(true)
    }

    /**
     * Message 1001 from LectureBuyButtonHelper carries the milliseconds left of the limited price;
     * the countdown is redrawn every second until it runs out.
     */
    override fun handleMessage(msg: Message) {
        if (msg.what != 1001) {
            return
        }
        val left = msg.obj as? Long ?: return
        if (left <= 0L) {
            limitTimeView?.setVisibleOrGone(false)
            return
        }
        val seconds = left / 1000
        limitTimeView?.text = String.format("限时价 剩余 %02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60)
        limitTimeView?.setVisibleOrGone(true)
        // A newer countdown replaces the running one.
        handler.removeMessages(1001)
        handler.sendMessageDelayed(handler.obtainMessage(1001, left - 1000L), 1000L)
    }

    /**
     * 去收银台: buys the lecture, or its channel when isChannel is set.
     */
    fun goCashier(isChannel: Boolean) {
        val info = mCurrentLecture ?: return
        startActivity(CashierActivity.BuyFromLecture(this, info, InviteParamsUtil.getMapExtra(intent), isChannel))
    }

    /**
     * Asks for the lecture password (request 4097 is the password lecture's button).
     */
    fun showPasswordDialog(requestCode: Int) {
        if (requestCode == 4097 && isResume) {
            passwordDialog.show()
        }
    }

    /**
     * 免费报名: signs the viewer up for the open lecture, then reloads it so the button turns into
     * the classroom entrance.
     */
    fun showSubscribeLectureDialog() {
        val info = mCurrentLecture ?: return
        CustomDialog.Builder(this)
                .setTitle("免费报名")
                .setContent("报名后即可进入课堂学习，确定报名吗？")
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener { _, _ ->
                    ApiService.getInstance().subscribeLecture(info.lectureId, HashMap<String, Any>())
                            .subscribe(object : LoadingObserver<Any>(this) {
                                override fun onResult(result: Any) {
                                    ToastUtil.showSuccess(this@LectureDetailActivity, "报名成功")
                                    reloadLecture()
                                }
                            })
                }
                .show()
    }

    /**
     * 进入课堂: a live video lecture opens the live screen (as the anchor for its manager or
     * lecturer; isAuthor only says the lecture may be entered), any other lecture the classroom.
     */
    fun goClassroom() {
        val info = mCurrentLecture ?: return
        if (info.isLiveVideo) {
            if (info.isManager || info.isLecturer) {
                LiveLectureActivity.startAsAnchor(this, info.lectureId)
            } else {
                LiveLectureStudentActivity.startLiveLecture(this, info.lectureId)
            }
        } else {
            ClassroomActivity.start(this, info.lectureId, InviteParamsUtil.getMapExtra(intent))
        }
    }

    fun checkLecturePushState() {
        mPresenter?.showPushDialog()
    }

    /**
     * 删除课程: the server first checks that the lecture may be deleted, then the lecturer confirms.
     */
    fun checkDeleteLecture() {
        val info = mCurrentLecture ?: return
        ApiService.getInstance().checkLectureDeletable(info.lectureId, HashMap<String, Any>())
                .subscribe(object : LoadingObserver<Any>(this) {
                    override fun onResult(result: Any) {
                        CustomDialog.Builder(this@LectureDetailActivity)
                                .setTitle("删除课程")
                                .setContent("删除后不可恢复，确定删除该课程吗？")
                                .setNegativeText(R.string.cancel)
                                .setPositiveText(R.string.ok)
                                .setPositiveListener { _, _ -> deleteLecture(info.lectureId) }
                                .show()
                    }
                })
    }

    private fun deleteLecture(lectureId: Int) {
        ApiService.getInstance().deleteLecture(lectureId, HashMap<String, Any>())
                .subscribe(object : LoadingObserver<HttpResult<Any>>(this) {
                    override fun onResult(result: HttpResult<Any>) {
                        if (result.isSuccess) {
                            ToastUtil.showSuccess(this@LectureDetailActivity, "删除成功")
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            ToastUtil.showError(this@LectureDetailActivity, result.msg)
                        }
                    }
                })
    }

    override fun onBackPressed() {
        // An open intro is closed first.
        if (actionBar?.handleBackPress() != false) {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        actionBar?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        actionBar?.release()
        mPresenter?.unregisterReceivers()
    }

    companion object {

        @JvmStatic
        fun newIntent(context: Context, lectureId: Int, map: HashMap<String, *>?): Intent {
            val intent = Intent(context, LectureDetailActivity::class.java)
            intent.putExtra("lecture_id", lectureId)
            if (map != null) {
                intent.putExtra("map", map)
            }
            return intent
        }

        @JvmStatic
        fun start(context: Context?, lectureId: Int) {
            context ?: return
            context.startActivity(newIntent(context, lectureId, null))
        }

        @JvmStatic
        fun start(context: Context?, lectureId: Int, map: HashMap<String, *>?) {
            context ?: return
            context.startActivity(newIntent(context, lectureId, map))
        }

        /**
         * Opened right after the lecture was created; isShowMedal asks for the medal dialog.
         */
        @JvmStatic
        fun start(context: Context?, lectureId: Int, isShowMedal: Boolean) {
            context ?: return
            context.startActivity(newIntent(context, lectureId, null).putExtra("isShowMedal", isShowMedal))
        }

        @JvmStatic
        fun startForResult(activity: Activity, lectureId: Int, requestCode: Int, map: HashMap<String, *>?) {
            activity.startActivityForResult(newIntent(activity, lectureId, map), requestCode)
        }

        /**
         * A lecture shared for resell: the sid and the live room it came from (lfr) go with it.
         */
        @JvmStatic
        fun startForResult(activity: Activity, lectureId: Int, requestCode: Int, isNewResell: Boolean, sid: String?, liveroomId: Int, map: HashMap<String, *>?) {
            activity.startActivityForResult(newIntent(activity, lectureId, map)
                    .putExtra("is_new_resell", isNewResell)
                    .putExtra("sid", sid)
                    .putExtra("lfr", liveroomId), requestCode)
        }
    }
}
