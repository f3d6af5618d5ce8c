/*
 * Lists the locally stored audio records for a lecture and sends a chosen one to the classroom as
 * a voice message. onCreate sets up the enter transition and reads the lecture, live room and
 * optional reply-target extras. It then builds the adapter and loads the records on an io thread,
 * handing them to the main thread. EventBus events keep the list in step with record inserts,
 * removals and changes. sendClassroomFileMessage posts a local message event, uploads multipart
 * fields through ApiService and, on success, updates the adapter, the database and the reply
 * state.
 */
package com.calvonia.record.activity

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.transition.Fade
import android.transition.Slide
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Window

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.helper.MessageFactory
import com.calvonia.classroom.model.DiscussMsg
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.SendMessageModel
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.adapter.RecordListAdapter
import com.calvonia.record.model.Record
import com.calvonia.record.model.RecordDbUtils
import com.calvonia.record.model.SendRecordDbUtils
import com.calvonia.record.utils.MediaUtils
import com.calvonia.record.utils.ResultCallback
import com.calvonia.widget.dialog.RecordOptionsDialog
import com.util.log.LogUtil
import com.util.string.GsonKit
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.HashMap

import kotlin.jvm.JvmStatic

import kotlinx.android.synthetic.main.activity_record_list.*

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RecordListActivity : BaseActivity() {

    /**
     * Created in initView. onStop, onDestroy and every click handler dereference it, so any of
     * them running before initFromIntent would throw UninitializedPropertyAccessException.
     */
    private lateinit var recordAdapter: RecordListAdapter

    /**
     * Stays -1 when the extra is absent. It is used as a string key for upload states and sent as
     * the form field "id".
     */
    private var lectureId = -1

    /**
     * Only forwarded to MyRecordActivity when the record area is tapped.
     */
    private var liveRoomId = -1


    /**
     * Optional reply target. When non-null, the next upload carries reply fields. It is cleared
     * after a successful send, so only that send replies.
     */
    private var discussMsg: DiscussMsg? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestFeature has to run before setContentView, because Android rejects window features
        // once content has been added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

            val transitionSet = TransitionSet()

            transitionSet.addTransition(Slide(Gravity.BOTTOM))
            transitionSet.addTransition(Fade())
            window.enterTransition = transitionSet
        }

        setContentView(R.layout.activity_record_list)
        // This reads the extras and creates recordAdapter in initView. loadRecords dereferences the
        // lateinit adapter, so this call must come first.
        initFromIntent()
        loadRecords()
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }

    private fun initFromIntent() {
        lectureId = intent.getIntExtra("lectureId", -1)
        liveRoomId = intent.getIntExtra("liveRoomId", -1)
        val discussMsgStr = intent.getStringExtra("discussMsg")
        // A missing or blank extra leaves discussMsg null, so messages are sent without a reply.
        if (!discussMsgStr.isNullOrBlank()) {
            discussMsg = GsonKit.jsonToBean(discussMsgStr, DiscussMsg::class.java)
        }
        initToolBar()
        initView()
    }

    private fun loadRecords() {
        recordAdapter.setLectureId(lectureId)

        // Runs on the io scheduler. It reads every stored record and this lecture's sent list, and
        // pushes the upload states into the adapter before emitting the records once.
        val observableOnSubscribe = FlowableOnSubscribe<List<Record>> {
            val allRecord = RecordDbUtils.getInstance().allRecord
            val sendList = SendRecordDbUtils.getInstance().getSendList(lectureId.toString())
            recordAdapter.setUploadStates(sendList)
            it.onNext(allRecord)
        }
        val disposable = Flowable.create(observableOnSubscribe, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<List<Record>> {
                    override fun accept(t: List<Record>?) {
                        // Animates the swap from the empty list to the loaded data.
                        TransitionManager.beginDelayedTransition(recycler_view)
                        recordAdapter.setNewData(t)
                        // The empty view is attached only after data arrives, so the adapter shows
                        // it when the loaded list is empty.
                        setupEmptyView()
                    }
                }, ErrorConsumer)
        compositeDisposable.add(disposable)
    }

    /**
     * Load errors are only logged. The list stays empty, and no empty view is attached because
     * setupEmptyView runs only on success.
     */
    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(throwable: Throwable?) {
            LogUtil.debug("record", throwable?.message)
        }
    }

    private fun initToolBar() {
        val build = ToolbarConfig()
        build.titleRes = R.string.my_record
        setToolBar(R.id.toolbar, build)
    }

    private fun initView() {
        recordAdapter = RecordListAdapter(mutableListOf())
        recordAdapter.openLoadAnimation()
        recordAdapter.bindToRecyclerView(recycler_view)
        // While the adapter's sending flag is set, taps only show a warning tip.
        recordAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (!recordAdapter.sending.get()) {
                if (view.id == R.id.tv_more) {
                    recordAdapter.resumePlayback()
                    val record = recordAdapter.getItem(position)
                    // Adapter positions include header rows, so the header count is added. For
                    // example, with 1 header, item 2 lives at holder position 3.
                    RecordOptionsDialog(this, position, record, recycler_view.findViewHolderForAdapterPosition(adapter.headerLayoutCount + position) as BaseViewHolder, null).show()
                }
            } else {
                showTipMessage(TipPopupWindow.Tip.WARNING, "正在发送,请稍后！")
            }
        }
        // Uses the same sending guard as item clicks before opening MyRecordActivity in onlyRecord
        // mode.
        rl_record_view?.setOnClickListener {
            if (!recordAdapter.sending.get()) {
                recordAdapter.resumePlayback()
                MyRecordActivity.start(this@RecordListActivity, "onlyRecord", liveRoomId)
            } else {
                showTipMessage(TipPopupWindow.Tip.WARNING, "正在发送,请稍后！")
            }

        }
    }

    private fun setupEmptyView() {
        // Inflated with no parent each time a load succeeds, replacing any earlier empty view.
        val emptyView = LayoutInflater.from(this).inflate(R.layout.empty_record_view2, null)
        recordAdapter.emptyView = emptyView
    }

    /**
     * Dispatches on event.index and ignores any other index. 1281 prepends the newest record from
     * the database and scrolls to the top. 1282 removes the item at the Int position carried in
     * value. 1284 refreshes the item equal to value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun refreshData(event: TaggedValueSlot<*>) {
        when (event.index) {
            1281 -> {
                RecordDbUtils.getInstance().lastRecord?.let {
                    recordAdapter.addData(0, it)
                    recycler_view?.scrollToPosition(0)
                }
            }
            1282 -> {
                // value must be an Int, otherwise the cast throws ClassCastException.
                recordAdapter.remove(event.value as Int)
            }
            1284 -> {
                val index = recordAdapter.data.indexOf(event.value)
                if (index != -1) {
                    // Offset by the header count. With 1 header and a match at index 3, row 4 is
                    // notified.
                    recordAdapter.notifyItemChanged(index + recordAdapter.headerLayoutCount)
                }
            }
        }
    }

    /**
     * Wraps the lecture id and the JSON form of the message in a Bundle posted under tag 33.
     */
    private fun postMessageEvent(message: IMMessage) {
        val bundle = Bundle()
        bundle.putInt("lecture_id", lectureId)
        bundle.putString("meassge", GsonKit.objectToJson(message))
        EventBus.getDefault().post(TaggedValueBox<Bundle>(33, bundle))
    }

    /**
     * The local message is posted before the upload starts. timestamp must parse as a Double, so
     * "12.5" becomes 12.5 on the message and is sent unchanged as "ts". A non-numeric value throws
     * before anything is posted.
     */
    fun sendClassroomFileMessage(audioUrl: String, localUrl: String, timestamp: String, callBack: ResultCallback<String>) {
        val message = MessageFactory.createVoiceMessage(File(localUrl), MediaUtils.getDurationSeconds(this, localUrl).toLong())
        message.lecture_id = lectureId
        message.timestamp = timestamp.toDouble()
        message.msgStatus = 257
        postMessageEvent(message)

        // Every field is a multipart/form-data text part keyed by the server's field name. length
        // is recomputed from the same local file as the message duration.
        val hashMap = HashMap<String, RequestBody>()
        hashMap["id"] = RequestBody.create(MediaType.parse("multipart/form-data"), lectureId.toString())
        hashMap["type"] = RequestBody.create(MediaType.parse("multipart/form-data"), "voice")
        hashMap["from"] = RequestBody.create(MediaType.parse("multipart/form-data"), "mobile")
        hashMap["status"] = RequestBody.create(MediaType.parse("multipart/form-data"), "send")
        hashMap["play_url"] = RequestBody.create(MediaType.parse("multipart/form-data"), audioUrl)
        hashMap["length"] = RequestBody.create(MediaType.parse("multipart/form-data"), MediaUtils.getDurationSeconds(this, localUrl).toString())
        hashMap["ts"] = RequestBody.create(MediaType.parse("multipart/form-data"), timestamp)
        // The reply text is the author's nickname, a full-width colon, then the content. It is
        // stored on the message and sent as "reply".
        discussMsg?.let {
            message.replyMsgId = it.id
            message.meta.reply = it.account.nickname + "：" + it.content
            hashMap["reply"] = RequestBody.create(MediaType.parse("multipart/form-data"), message.meta.reply)
        }
        // onTerminateDetach drops references to the observer once the stream ends.
        ApiService.getInstance().sendMessage(lectureId, null, hashMap).onTerminateDetach()
                .subscribe(object : ToastDialogObserver<SendMessageModel>(this) {
                    override fun onResult(result: SendMessageModel) {
                        // A response without a message updates nothing and never calls the
                        // callback.
                        result.message?.let {
                            it.lecture_id = lectureId
                            onSendSucceeded(it)
                            // Records the upload state for this local path under the lecture id
                            // string, and marks the record released for "live" in the database.
                            recordAdapter.putState(localUrl, lectureId.toString())
                            RecordDbUtils.getInstance().updateRelease(localUrl, lectureId, "live")
                            callBack.onSuccess("发送成功")
                            LectureEventReporter.reportLecture(lectureId, it.type)
                            clearReplyTarget()
                        }
                    }

                    override fun onFailure(ex: ApiException) {
                        callBack.onFailure(ex.msg)
                        onSendFailed()
                    }

                    // Tracking the upload disposable here lets it be disposed together with the
                    // list-loading subscription.
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Clears the adapter's sending flag so taps, the record button and back
                        // navigation work normally again.
                        recordAdapter.sending.set(false)
                    }

                })
    }

    /**
     * Forgets the reply target and posts tag 6 with an empty "danmaku" string for this lecture.
     */
    private fun clearReplyTarget() {
        discussMsg = null
        val bundle = Bundle()
        bundle.putInt("lecture_id", lectureId)
        bundle.putString("danmaku", "")
        EventBus.getDefault().post(TaggedValueBox<Bundle>(6, bundle))
    }

    private fun onSendFailed() {
        onSendResult("NO")
    }

    /**
     * Refreshes the classroom header, then re-posts the server's copy of the message with status
     * 258 under tag 35.
     */
    private fun onSendSucceeded(message: IMMessage) {
        ClassroomHeaderHelper.refresh()
        message.msgStatus = 258
        val bundle = Bundle()
        bundle.putInt("lecture_id", lectureId)
        bundle.putString("meassge", GsonKit.objectToJson(message))
        EventBus.getDefault().post(TaggedValueBox<Bundle>(35, bundle))
        onSendResult("YES")
    }


    /**
     * While sending, a confirmation dialog is shown. Its positive button calls the superclass
     * directly, because calling this override again would only reopen the dialog.
     */
    override fun onBackPressed() {
        if (recordAdapter.sending.get()) {
            CustomDialog.Builder(this)
                    .setTitle("退出提示")
                    .setContent("正在发送语音,是否退出发送界面，退出后将继续发送？")
                    .setNegativeText("取消")
                    .setPositiveText("退出")
                    .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                    .setPositiveListener(object : CustomDialog.ButtonClickListener {
                        override fun onClick(dialog: CustomDialog, which: String) {
                            super@RecordListActivity.onBackPressed()
                        }
                    })
                    .show()
        } else
            super.onBackPressed()
    }



    private fun onSendResult(result: String) {

    }

    override fun onDestroy() {
        // Releases the adapter before the base class is torn down.
        recordAdapter.release()
        TipPopupWindow.release()
        super.onDestroy()
    }

    override fun onStop() {
        // Pauses playback whenever the activity leaves the screen.
        recordAdapter.pausePlayback()
        super.onStop()
    }

    companion object {
        @JvmStatic
        fun start(context: Context, lectureId: Int, liveRoomId: Int, discussMsg: DiscussMsg?) {
            val intent = Intent(context, RecordListActivity::class.java)
            intent.putExtra("lectureId", lectureId)
            intent.putExtra("liveRoomId", liveRoomId)
            // The tracker key gets the caller's page name from BaseActivity, or the plain class
            // name for any other context.
            if (context is BaseActivity) {
                intent.putExtra("tracker_helper_intent_key_from_activity_page", context.getFromName())
            } else {
                intent.putExtra("tracker_helper_intent_key_from_activity_page", context.javaClass.simpleName)
            }
            if (discussMsg != null) {
                intent.putExtra("discussMsg", GsonKit.objectToJson(discussMsg))
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                context.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(context as Activity).toBundle())
            } else {
                context.startActivity(intent)
            }
        }
    }
}
