package com.calvonia.record.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.transition.Fade
import android.transition.Scene
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.AppContextHolder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.record.model.Music
import com.calvonia.record.model.Record
import com.calvonia.record.model.RecordDbUtils
import com.calvonia.record.utils.IntEventListener
import com.calvonia.record.utils.MediaUtils
import com.calvonia.record.utils.RecordButtonHelper
import com.calvonia.record.utils.RecordCallback
import com.calvonia.record.view.BackgroundMusicView
import com.calvonia.widget.dialog.BgMusicDialog
import com.util.toast.ToastUtil
import com.widget.toolbar.ToolbarConfig
import org.greenrobot.eventbus.EventBus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 我的录音：录音和录音列表两个场景。
 *
 * Opened with start(context, type, liveRoomId): "record" opens on the recorder, "recordList" on
 * the lists of published and draft recordings (RecordPage), "onlyRecord" (from a classroom's
 * record list) only records and closes once the recording is saved. A finished take opens
 * AudioEditActivity to be heard and cut; its save (1546, or 1543 after a cut) stores the
 * recording as a draft and posts 1281, its re-record (1545) brings the recorder back. The list
 * page talks back through an IntEventListener: 0 go to the recorder, 2 record on at the end of
 * the chosen draft, 6 a recording was copied, 7 and 8 the drafts or the published tab is shown.
 * The release button shows with the drafts and posts 1289, on which the draft list opens the
 * batch release for liveRoomId.
 */
class MyRecordActivity : BaseActivity() {

    var liveRoomId = -1

    /**
     * Whether the drafts tab is shown, the one the release button works on.
     */
    var isShowRelease = false

    private var type = TYPE_RECORD
    private lateinit var sceneRoot: ViewGroup
    private lateinit var recordScene: Scene
    private var recordPage: RecordPage? = null
    private var listShown = false

    private lateinit var recordHelper: RecordButtonHelper
    private lateinit var timeView: TextView
    private lateinit var stateView: TextView
    private lateinit var recordButton: ImageView
    private lateinit var resetView: TextView
    private lateinit var finishView: TextView
    private lateinit var releaseView: TextView
    private lateinit var musicView: BackgroundMusicView

    /**
     * Path of the take being recorded; null while no take runs.
     */
    private var savePath: String? = null

    /**
     * The draft the next take is added to (event 2); null for a new recording.
     */
    private var continueRecord: Record? = null

    private val pageListener = IntEventListener { event ->
        when (event) {
            0 -> {
                continueRecord = null
                showRecordScene()
            }
            2 -> recordPage?.currentRecord?.let {
                continueRecord = it
                showRecordScene()
            }
            6 -> recordPage?.switchTab(draftTabIndex())
            7 -> {
                isShowRelease = true
                updateReleaseView()
            }
            8 -> {
                isShowRelease = false
                updateReleaseView()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_record)
        type = intent.getStringExtra(KEY_TYPE) ?: TYPE_RECORD
        liveRoomId = intent.getIntExtra(KEY_LIVE_ROOM_ID, -1)
        initToolbar()
        sceneRoot = findViewById(R.id.fl_record_root)
        initRecordScene()
        if (type == TYPE_RECORD_LIST) {
            showListScene()
        } else {
            showRecordScene()
        }
    }

    private fun initToolbar() {
        val config = ToolbarConfig()
        config.titleRes = R.string.my_record
        setToolBar(R.id.toolbar, config)
        releaseView = findViewById(R.id.tv_release)
        releaseView.setOnClickListener {
            EventBus.getDefault().post(TaggedValueSlot(1289, 0))
        }
    }

    private fun initRecordScene() {
        val layout = LayoutInflater.from(this).inflate(R.layout.scene_my_record, sceneRoot, false) as ViewGroup
        recordScene = Scene(sceneRoot, layout)
        timeView = layout.findViewById(R.id.tv_record_time)
        stateView = layout.findViewById(R.id.tv_record_state)
        recordButton = layout.findViewById(R.id.iv_record)
        resetView = layout.findViewById(R.id.tv_record_reset)
        finishView = layout.findViewById(R.id.tv_record_finish)
        musicView = layout.findViewById(R.id.bg_music_view)

        recordHelper = RecordButtonHelper(recordButton, TakeCallback())
        recordButton.setOnClickListener { toggleRecording() }
        resetView.setOnClickListener { discardTake() }
        // Stops the take and keeps it; the recorder reports it through onSuccess.
        finishView.setOnClickListener { recordHelper.finishRecording() }

        val listView: View = layout.findViewById(R.id.tv_record_list)
        listView.visibility = if (type == TYPE_ONLY_RECORD) View.GONE else View.VISIBLE
        listView.setOnClickListener { showListScene() }

        // The chosen track plays under the recording; the dialog's pick reaches the panel here.
        val addMusicView: LinearLayout = layout.findViewById(R.id.ll_add_music)
        val musicDialog = BgMusicDialog(this)
        musicDialog.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { adapter, _, position ->
            (adapter.getItem(position) as? Music)?.let { musicView.playMusic(it, true) }
        })
        musicView.setAddMusicView(addMusicView)
        musicView.setDialog(musicDialog)
        musicView.setRecordUtil(recordHelper.getRecorder())
        addMusicView.setOnClickListener { musicDialog.show() }
        updateRecordViews()
    }

    private fun showRecordScene() {
        listShown = false
        TransitionManager.go(recordScene, Fade())
        updateRecordViews()
        updateReleaseView()
    }

    /**
     * The list page is built on first use; it stays registered on the bus until onDestroy. A
     * recording published there becomes a lecture of the live room the page was opened for.
     */
    private fun showListScene() {
        val page = recordPage ?: RecordPage(this, sceneRoot, pageListener,
                liveRoomId,
                intent.getIntExtra("classId", -1),
                intent.getIntExtra("channelId", -1)).also { recordPage = it }
        listShown = true
        TransitionManager.go(page.scene, Fade())
        updateReleaseView()
    }

    private fun updateReleaseView() {
        releaseView.visibility = if (listShown && isShowRelease) View.VISIBLE else View.GONE
    }

    /**
     * Drafts are the second tab, or the only one when the page shows drafts alone ("needClose").
     */
    private fun draftTabIndex(): Int = if (intent.getBooleanExtra("needClose", false)) 0 else 1

    /**
     * Starts a take, or pauses and resumes the running one. A take on a draft goes on at the end
     * of its file, with the elapsed time starting at the draft's length.
     */
    private fun toggleRecording() {
        if (!canRecord(true)) {
            return
        }
        if (savePath == null) {
            val record = continueRecord
            savePath = record?.audio_url ?: AppContextHolder.newRecordFilePath()
            recordHelper.seekTo(if (record != null) record.audioLength * 1000L else 0L)
        }
        recordHelper.startRecording(savePath!!)
        updateRecordViews()
    }

    /**
     * Drops the take. A new recording's file is deleted; a draft keeps its file.
     */
    private fun discardTake() {
        val path = savePath ?: return
        if (continueRecord == null) {
            recordHelper.discardRecording(path)
        } else {
            recordHelper.resetRecording()
        }
    }

    private fun updateRecordViews() {
        val running = savePath != null
        val recording = recordHelper.isRecording
        recordButton.setImageResource(if (recording) R.drawable.ic_pause_record else R.drawable.classroom_icon_record)
        val record = continueRecord
        stateView.text = when {
            recording -> "录音中"
            running -> "已暂停"
            record != null -> "继续录制：${record.audioName}"
            else -> "点击开始录音"
        }
        resetView.visibility = if (running) View.VISIBLE else View.INVISIBLE
        finishView.visibility = if (running) View.VISIBLE else View.INVISIBLE
    }

    /**
     * A take on a draft updates the draft through 1542. A new take becomes a record (id 0, so the
     * edit page treats it as just recorded) and opens in the edit page.
     */
    private fun onTakeFinished(path: String, seconds: Int) {
        savePath = null
        updateRecordViews()
        val draft = continueRecord
        if (draft != null) {
            continueRecord = null
            draft.audio_url = path
            draft.audioLength = draft.audioLength + seconds
            EventBus.getDefault().post(TaggedValueSlot(1542, draft))
            showListScene()
            return
        }
        val record = Record()
        record.user_id = AppCache.getAccount().id.toString()
        record.audio_url = path
        record.audioName = "录音 " + SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date())
        record.audioLength = seconds
        record.time = System.currentTimeMillis()
        record.userBackgroundMusic = musicView.visibility == View.VISIBLE
        AudioEditActivity.start(this, record)
    }

    /**
     * Stores the recording as a draft and shows it, or closes in "onlyRecord" mode, where the
     * classroom's list picks it up from 1281.
     */
    private fun saveRecord(record: Record) {
        RecordDbUtils.getInstance().save(record)
        EventBus.getDefault().post(TaggedValueSlot(1281, record))
        timeView.text = MediaUtils.formatClock(0)
        if (type == TYPE_ONLY_RECORD) {
            finish()
            return
        }
        showListScene()
        recordPage?.switchTab(draftTabIndex())
    }

    override fun onEvent(event: TaggedValueSlot<*>?) {
        super.onEvent(event)
        when (event?.index) {
            1543, 1546 -> saveRecord(event.value as Record)
            1545 -> {
                // The edit page has deleted the take; the recorder starts over.
                timeView.text = MediaUtils.formatClock(0)
                updateRecordViews()
            }
            1544 -> musicView.clearMusic()
        }
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }

    override fun onDestroy() {
        // A take still running is dropped, and the background music is let go.
        discardTake()
        recordHelper.stopRecording()
        recordPage?.unregisterBus()
        super.onDestroy()
    }

    /**
     * The recorder's events, handed to the views on the main thread.
     */
    private inner class TakeCallback : RecordCallback {
        override fun onStart() {
            runOnUiThread { updateRecordViews() }
        }

        override fun onProgress(progress: Int) {
        }

        override fun onProgressUpdate(progress: Int, total: Int) {
            runOnUiThread { timeView.text = MediaUtils.formatClock(progress) }
        }

        override fun onError(e: Exception) {
            runOnUiThread {
                savePath = null
                updateRecordViews()
                ToastUtil.showError(this@MyRecordActivity, "录音失败：" + e.message)
            }
        }

        override fun onSuccess(audioPath: String, duration: Int) {
            runOnUiThread { onTakeFinished(audioPath, duration) }
        }

        override fun onCancel() {
            runOnUiThread {
                savePath = null
                timeView.text = MediaUtils.formatClock(continueRecord?.audioLength ?: 0)
                updateRecordViews()
            }
        }

        override fun onComplete(audioPath: String, duration: Int) {
            runOnUiThread { onTakeFinished(audioPath, duration) }
        }

        override fun onFinish() {
        }
    }

    companion object {
        private const val KEY_TYPE = "type"
        private const val KEY_LIVE_ROOM_ID = "liveRoomId"
        private const val TYPE_RECORD = "record"
        private const val TYPE_RECORD_LIST = "recordList"
        private const val TYPE_ONLY_RECORD = "onlyRecord"

        /**
         * type is "record", "recordList" or "onlyRecord".
         */
        @JvmStatic
        fun start(context: Context, type: String, liveRoomId: Int) {
            context.startActivity(newIntent(context, type, liveRoomId))
        }

        @JvmStatic
        fun start(fragment: Fragment, type: String, liveRoomId: Int) {
            val context = fragment.context ?: return
            fragment.startActivity(newIntent(context, type, liveRoomId))
        }

        private fun newIntent(context: Context, type: String, liveRoomId: Int): Intent {
            return Intent(context, MyRecordActivity::class.java).apply {
                putExtra(KEY_TYPE, type)
                putExtra(KEY_LIVE_ROOM_ID, liveRoomId)
            }
        }
    }
}
