/*
 * Loads a recorded audio file passed in as JSON, draws its waveform and lets the user place start
 * and end markers over it. The user can submit the marked range as an FFmpeg split job, listen to
 * the result, and then save or discard it. Loading runs on an Rx chain that opens a SoundFile,
 * feeds the waveform, builds a MediaPlayer and then calls onAudioLoaded to enable the controls.
 * Touch, fling, marker moves and playback progress all write to shared fields (scrollOffset,
 * targetOffset, flingVelocity, the marker X values), and updatePlaybackUi reads them to redraw;
 * waveformDraw also calls it. Each cut becomes the input of the next cut and the file that is
 * played, and leaving split mode deletes it and reverts to the record's original audio.
 */
package com.calvonia.record.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.annotation.IntDef
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Toast

import com.AppContextHolder
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.audioedit.Job
import com.calvonia.audioedit.MarkerView
import com.calvonia.audioedit.SoundFile
import com.calvonia.audioedit.WaveformView
import com.calvonia.audioedit.FFmpegManager
import com.calvonia.audioedit.FFmpegManager.JobCallbackAdapter
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.record.model.Record
import com.calvonia.record.utils.MediaUtils
import com.util.file.FileUtil
import com.util.log.LogUtil
import com.util.string.GsonKit
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.TipPopupWindow.Tip
import com.widget.toolbar.ToolbarConfig

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus

import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

import kotlinx.android.synthetic.main.activity_audio_edit.*

class AudioEditActivity : BaseActivity(), View.OnClickListener,
        MarkerView.MarkerListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        WaveformView.WaveformListener {


    // Wires the toolbar, title, total-duration label, click handlers and waveform and marker
    // listeners. The split button stays invisible until showWaveformView reveals it once decoding
    // ends. List-sourced records start with the cancel look; exitSplitMode restores the re-record
    // look only for other sources.
    private fun initViews() {
        val cfg = ToolbarConfig()
        cfg.rightText = "试听"
        setToolBar(R.id.toolbar, cfg)

        tv_title.text = record?.audioName
        // formatTime truncates to tenths, so a 125.37 s file reads as 02:05.3.
        tv_time_code.text = "总时长: ${formatTime(MediaUtils.getDurationSecondsExact(this, record?.audio_url))}"

        btn_split.visibility = View.INVISIBLE
        btn_split.setOnClickListener(this)
        btn_cancel.setOnClickListener(this)
        btn_play.setOnClickListener(this)
        btn_save.setOnClickListener(this)
        btn_play_selection.setOnClickListener(this)

        // Tints the indeterminate spinner that shows while decoding or cutting.
        cpb_loading
                .indeterminateDrawable
                .setColorFilter(ContextCompat.getColor(this, R.color.weike_main_color_orange),
                        PorterDuff.Mode.MULTIPLY)

        wave_view.setListener(this)

        marker_view_start.setListener(this)
        marker_view_end.setListener(this)

        if (fromList) {
            // 编辑
            tv_tips_cancel.text = "取消"
            btn_cancel.background = ContextCompat.getDrawable(this, R.drawable.selector_weike_audio_edit_cancel)
        }
    }

    companion object {
        const val INTENT_AUDIO_EDIT_INPUT_FILE_PATH = "intent_audio_edit_input_file_path"
        /**
         * Seconds. enterSplitMode compares it times 1000 with the player duration in ms, while
         * validateSelection compares it with a duration in seconds.
         */
        const val MINIMUM_CLIP_TIME = 2


        /**
         * Source-retained annotation listing the three allowed source keys below.
         */
        @Retention(AnnotationRetention.SOURCE)
        @IntDef(value = [KEY_FROM_RECORD, KEY_FROM_LIST, KEY_NORMAL_RECORD])
        annotation class RecordFileFrom

        /**
         * readInputRecord maps a record id of 0 to this key, -1 to KEY_NORMAL_RECORD and any other
         * id to KEY_FROM_LIST.
         */
        const val KEY_FROM_RECORD = 0

        const val KEY_FROM_LIST = 1

        const val KEY_NORMAL_RECORD = -1


        /**
         * The record's audio_url must name an existing file; otherwise onCreate shows an error
         * toast and the screen finishes right away.
         */
        @JvmStatic
        fun start(context: Context, record: Record) {
            val intent = Intent(context, AudioEditActivity::class.java).apply {
                // The whole Record travels as JSON under this extra and is parsed back in
                // readInputRecord.
                putExtra(INTENT_AUDIO_EDIT_INPUT_FILE_PATH, GsonKit.objectToJson(record))
            }
            context.startActivity(intent)
        }
    }

    // Built lazily on first show. The positive button runs onSaveClicked, and the negative
    // listener's onClick body is empty.
    private val saveConfirmDialog: CustomDialog by lazy {
        CustomDialog.Builder(this)
                .setTitle("确定保存这段录音吗？")
                .setNegativeText("取消")
                .setPositiveText("保存")
                .setNegativeListener(getSaveConfirmDismissListener())
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, choice: String) {
                        onSaveClicked()
                    }
                })
                .create()
    }
    // Shown from the back key and from cancel while in split mode. For list records, Exit drops
    // the cut output and closes the page. For other records it only leaves split mode and keeps
    // the page open. Continue has an empty handler.
    private val exitSplitModeDialog: CustomDialog by lazy {
        CustomDialog.Builder(this)
                .setTitle("退出剪切")
                .setContent("当前剪切内容尚未保存，是否退出")
                .setNegativeText("退出")
                .setPositiveText("继续剪切")
                .setNegativeListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, choice: String) {
                        if (fromList) {
                            deleteOutputAndFinish()
                        } else {
                            exitSplitMode()
                        }
                    }
                })
                .setPositiveListener(getExitSplitDismissListener())
                .create()
    }
    // Same as exitSplitModeDialog, except that for non-list records Exit also closes the page; it
    // is shown from toolbar back.
    private val exitToolBarDialog: CustomDialog by lazy {
        CustomDialog.Builder(this)
                .setTitle("退出剪切")
                .setContent("当前剪切内容尚未保存，是否退出")
                .setNegativeText("退出")
                .setPositiveText("继续剪切")
                .setNegativeListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, choice: String) {
                        if (fromList) {
                            deleteOutputAndFinish()
                        } else {
                            exitSplitMode()
                            // exitSplitMode runs first so the cut output file is deleted before
                            // the page closes.
                            finish()
                        }
                    }
                })
                .setPositiveListener(getExitToolBarDismissListener())
                .create()
    }

    // scrollOffset captured at touch-down; waveformTouchMove adds the drag distance to it.
    private var touchStartOffset: Int = 0
    // Waveform frame at the left edge of the view, in units where the view centre is width/2/zoom
    // frames. It may go negative, down to minus half the view, so frame 0 can sit on the centre
    // line.
    private var scrollOffset: Int = 0
    private var touchStartX: Float = 0.toFloat()
    // Throttles the playback-driven scroll in updatePlaybackUi to at most once per 100 ms.
    private var lastUpdateTime: Long = 0
    // Upper frame bound read from wave_view.getMaxPos; it is refreshed after loading, after each
    // cut and after exitSplitMode.
    private var maxPos: Int = 0

    private var inputFile: File? = null
    private var isPlaying: Boolean = false
    private var fromList: Boolean = false
    // Set by onCompletion so that the next plain play re-prepares the file and starts from 0.
    // Cleared by startPlayback, onPrepared, onSeekComplete and onError.
    private var needPrepare: Boolean = false
    private var userScrolling: Boolean = false
    private var markerKeyPressed: Boolean = false
    // While true, updatePlaybackUi pauses playback and skips fling and easing, and setScrollTarget
    // ignores new targets.
    private var isTouching: Boolean = false
    // Track whether each marker's alpha is currently 1, so the show and hide branches in
    // updatePlaybackUi run only on a change.
    private var endMarkerShown: Boolean = false
    private var startMarkerShown: Boolean = false
    // False while a split job runs; onClick ignores further split presses until
    // showClipFinishedTip sets it back.
    private var clipFinished = true
    // File the player re-prepares from: the original audio, or the latest cut output once a cut
    // succeeds.
    private var currPlayFilePath = ""

    // One of the KEY_ constants set by readInputRecord; it picks the save path and event in
    // finishSaving and updateRecordAfterSave.
    private var recordSource: Int? = null

    // Left margins of the marker views in view pixels. The *TouchX copies below are snapshots
    // taken at markerTouchStart, and sync moves are measured from them.
    private var endMarkerX: Int = 0
    private var startMarkerX: Int = 0
    private var startMarkerTouchX: Int = 0
    private var endMarkerTouchX: Int = 0
    // Fling speed. Each update pass scrolls by velocity/30 and moves it 80 toward zero.
    private var flingVelocity: Int = 0
    // Scroll destination that updatePlaybackUi eases scrollOffset toward when no fling is active.
    private var targetOffset: Int = 0
    private var density: Float = 0.toFloat()
    private var soundFile: SoundFile? = null
    // Null until the first successful cut, then reused as the output path of every later cut.
    private var outputFilePath: String? = null
    private var mediaPlayer: MediaPlayer? = null
    private var record: Record? = null
    private var selectionMode: Boolean = false


    // Caches the handler property on first use. onSplitOutputReady dereferences it with !! while
    // the marker code uses ?.
    private val mainHandler: Handler? by lazy {
        handler
    }

    // The layout must be set before density is read and views are touched. A failed canDownload
    // check or a failed readInputRecord stops setup before any decoding starts.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audio_edit)
        cacheScreenDensity()
        if (!canDownload()) {
            exitPage()
            return
        }
        readInputRecord()
        // readInputRecord reports failure only by calling finish(), so this check is what stops
        // the rest of setup.
        if (isFinishing) {
            return
        }
        showLoadingState()
        showTips("正在加载文件，请稍后...")
        initViews()
        loadAudioFile()
    }

    // In split mode back asks for confirmation instead of leaving, because a cut may be unsaved.
    override fun onBackPressed() {
        if (selectionMode) {
            exitSplitModeDialog.show()
        } else {
            super.onBackPressed()
        }
    }

    // Stops SoundFile work, releases the player and cancels FFmpeg jobs under the class simple
    // name, the same tag startSplit gives its Job.
    override fun onDestroy() {
        if (soundFile != null) {
            soundFile!!.stop()
        }

        mediaPlayer?.release()

        FFmpegManager.cancel(javaClass.simpleName)
        super.onDestroy()
    }

    private fun getSaveConfirmDismissListener(): CustomDialog.ButtonClickListener {
        return SaveConfirmDismissListener()
    }

    private fun getExitSplitDismissListener(): CustomDialog.ButtonClickListener {
        return ExitSplitDismissListener()
    }

    private fun getExitToolBarDismissListener(): CustomDialog.ButtonClickListener {
        return ExitToolBarDismissListener()
    }

    // Density is handed to the waveform again in showWaveformView and onSplitOutputReady.
    private fun cacheScreenDensity() {
        val dm = DisplayMetrics()
        val wm = windowManager
        wm.defaultDisplay.getMetrics(dm)
        density = dm.density
    }

    // Error codes shown to the user: 1 for a missing or empty extra, 2 when the JSON parses to
    // null, 0 when the audio file does not exist.
    private fun readInputRecord() {
        val recordJson = intent?.getStringExtra(INTENT_AUDIO_EDIT_INPUT_FILE_PATH)
        if (recordJson.isNullOrEmpty()) {
            showErrorAndFinish(1, "文件不存在")
            return
        }

        record = GsonKit.jsonToBean(recordJson, Record::class.java)
        if (record == null) {
            showErrorAndFinish(2, "文件不存在")
            return
        }

        var source: Int?
        when (record?.id) {
            0 -> {
                source = KEY_FROM_RECORD
            }

            -1 -> {
                source = KEY_NORMAL_RECORD
            }

            else -> {
                source = KEY_FROM_LIST
            }
        }

        recordSource = source
        // fromList decides the dialog exits, the onAudioLoaded branch, whether the original file
        // is deleted on save, and the cancel button look.
        fromList = recordSource != null && recordSource == KEY_FROM_LIST
        inputFile = File(record!!.audio_url)
        // No return is needed here: this is the last step, and onCreate checks isFinishing next.
        if (inputFile == null || !inputFile!!.exists()) {
            showErrorAndFinish(0, "文件不存在")
        }
    }

    // Shows the spinner and disables the editing controls; showClipFinishedTip and onAudioLoaded
    // undo this.
    private fun showLoadingState() {
        cpb_loading.show()
        disableControls()
    }

    // Disables the waveform, both markers and the split, cancel, play and save buttons.
    private fun disableControls() {
        setViewsEnabled(false,
                wave_view,
                marker_view_start,
                marker_view_end,
                btn_split,
                btn_cancel,
                btn_play,
                btn_save)
    }

    private fun enableControls() {
        setViewsEnabled(true,
                wave_view,
                marker_view_start,
                marker_view_end,
                btn_split,
                btn_cancel,
                btn_play, btn_save)
    }

    private fun setViewsEnabled(enabled: Boolean, vararg views: View) {
        for (v in views) {
            v.isEnabled = enabled
        }
    }

    // Runs all alpha animations together over 150 ms. Callers use 0.65 to dim during a cut and 1
    // to restore afterwards.
    private fun animateViewsAlpha(alpha: Float, vararg views: View) {
        val animators = ArrayList<Animator>()
        for (v in views) {
            animators.add(ObjectAnimator.ofFloat(v, "alpha", alpha))
        }
        val set = AnimatorSet()
        set.duration = 150
        set.interpolator = AccelerateDecelerateInterpolator()
        set.playTogether(*animators.toTypedArray())
        set.start()
    }

    // The numeric code is prefixed to the toast text, for example "1: " followed by the message.
    private fun showErrorAndFinish(code: Int, message: String) {
        ToastUtil.showError(this, "$code: $message")
        finish()
    }

    // region 转换时长为时间字符串
    private fun formatTime(seconds: Double?): String {
        // A null duration is treated as zero, giving 00:00.0.
        var total = seconds
        if (total == null) {
            total = 0.0
        }
        // Whole minutes come from the truncated seconds. The remainder is formatted with at least
        // two integer digits and one decimal, rounding down, so 125.37 s becomes "02:" plus
        // "05.3". The default locale is used for the decimal separator.
        val minutePart = String.format("%02d:", total.toLong() / 60)
        val df = DecimalFormat("00.0")
        df.roundingMode = RoundingMode.DOWN
        return minutePart + df.format(total % 60)
    }
    // endregion

    /**
     * 音频编辑入口
     */
    override fun onClick(v: View?) {
        // Split button: while playing, it pauses and enters split mode. When idle in split mode,
        // it starts a cut only if the previous cut job has reported back. Otherwise it enters
        // split mode.
        when (v?.id) {
            com.shifang.edu.R.id.btn_split -> {
                if (isPlaying) {
                    pausePlayback()
                    enterSplitMode()
                } else {
                    if (selectionMode) {
                        //                        编辑完一遍所选内容才能继续编辑
                        if (clipFinished) {
                            LogUtil.info("AudioEditActivity::onClick", "clipFinished = $clipFinished")
                            startSplit()
                        } else {
                            LogUtil.info("AudioEditActivity::onClick", "clipFinished = $clipFinished")
                        }
                    } else {
                        enterSplitMode()
                    }
                }
            }
            com.shifang.edu.R.id.btn_cancel -> onCancelClicked()
            // Plain play starts near the centre line, while play-selection starts at the start
            // marker and stops at the end marker (see startPlayback and updatePlaybackUi).
            com.shifang.edu.R.id.btn_play -> startPlayback(false, false)
            com.shifang.edu.R.id.btn_play_selection -> startPlayback(true, false)
            com.shifang.edu.R.id.btn_save -> {
                // Saving always goes through the confirmation dialog, whose positive button calls
                // onSaveClicked.
                saveConfirmDialog.show()
            }
        }
    }

    /**
     * 录制完成点击重录
     */
    private fun showRerecordDialog() {
        // Confirming posts a tagged event, deletes the original input recursively and any cut
        // output, and then closes the page.
        CustomDialog.Builder(this)
                .setTitle("重新录制")
                .setContent("确定删除当前的录音，并重新录制吗？")
                .setShowChoiceInput(true)
                .setNegativeText("取消")
                .setPositiveText("重录")
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, choice: String) {
                        EventBus.getDefault().post(TaggedValueSlot(1545, 0))
                        FileUtil.deleteRecursive(inputFile)
                        FileUtil.deleteFile(outputFilePath)
                        finish()
                    }
                })
                .show()
    }

    /**
     * 开始截取
     */
    private fun enterSplitMode() {
        // A missing player counts as 0 ms. Audio shorter than MINIMUM_CLIP_TIME seconds (2000 ms)
        // shows the too-short tip and stays out of split mode.
        if ((mediaPlayer?.duration ?: 0) < MINIMUM_CLIP_TIME * 1000) {
            showTooShortTip()
            return
        }

        showTips("黄色区域的内容将会被剪掉")
        btn_split.text = "剪掉"
        selectionMode = true

        // Markers become visible, so the marker layout code in updatePlaybackUi starts positioning
        // them on the call below.
        setMarkersVisible(true)


        btn_save.visibility = View.VISIBLE


        btn_cancel.visibility = View.VISIBLE


        btn_play_selection.visibility = View.VISIBLE

        tv_tips_cancel.text = "取消"
        btn_cancel.background = ContextCompat.getDrawable(this, R.drawable.selector_weike_audio_edit_cancel)

        tv_tips_save.visibility = View.VISIBLE

        updatePlaybackUi()
        MTA.trackEvent("record_gocut")
    }

    /**
     * 取消：剪切模式下询问是否退出，否则询问是否重录
     */
    private fun onCancelClicked() {
        if (selectionMode) {
            exitSplitModeDialog.show()
        } else {
            showRerecordDialog()
        }
    }

    /**
     * 退出截取模式
     */
    private fun exitSplitMode() {
        // Reverts everything a cut changed: labels, markers, waveform extent, output file, player
        // source and duration label.
        tv_tips.visibility = View.INVISIBLE
        btn_split.text = "去剪切"
        selectionMode = false

        btn_play_selection.visibility = View.GONE

        setMarkersVisible(false)

        if (!fromList) {
            tv_tips_cancel.text = "重录"
            btn_cancel.background = ContextCompat.getDrawable(this, R.drawable.selector_rerecord)
        }

        // The waveform is reset and maxPos re-read because a cut may have changed the waveform's
        // extent.
        wave_view.reset()
        maxPos = wave_view.getMaxPos()

        updatePlaybackUi()

        // delete cut output file and revert back to original file
        FileUtil.deleteFile(outputFilePath)
        outputFilePath = null
        currPlayFilePath = record?.audio_url ?: ""

        // Pause first so the player is not playing when it is reset.
        pausePlayback()
        // Re-prepares synchronously on the original file. If that throws, the old player is
        // released and a fresh one is made, and MediaPlayer.create returns null on failure.
        try {
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(currPlayFilePath)
            mediaPlayer?.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            mediaPlayer?.release()
            mediaPlayer = createMediaPlayer(File(currPlayFilePath))
        }

        tv_time_code.text = "总时长：${formatTime(MediaUtils.getDurationSecondsExact(this, record?.audio_url))}"
    }

    /**
     * 删除输出文件，关闭编辑页
     */
    private fun deleteOutputAndFinish() {
        // Only the cut output is deleted; the original input file is left in place.
        FileUtil.deleteFile(outputFilePath)
        finish()
    }

    private fun setMarkersVisible(visible: Boolean) {
        if (visible) {
            marker_view_start.visibility = View.VISIBLE
            marker_view_end.visibility = View.VISIBLE
        } else {
            marker_view_start.visibility = View.INVISIBLE
            marker_view_end.visibility = View.INVISIBLE
        }
    }

    private fun showTips(text: String) {
        tv_tips.visibility = View.VISIBLE
        tv_tips.text = text
    }

    /**
     * 保存
     */
    private fun onSaveClicked() {
        // With a cut output on disk, the record is pointed at it and its length re-measured, and
        // non-list sources delete the original input. With no cut, the record is left unchanged
        // and finishSaving runs.
        MTA.trackRecordSave("record_cut_save")

        val outputExists = outputFilePath != null && File(outputFilePath!!).exists()
        if (outputExists) {
            record?.let { record ->
                record.audio_url = outputFilePath!!
                record.audioLength = MediaUtils.getDurationSeconds(this, outputFilePath!!)
            }

            if (!fromList) {
                // 非编辑录音
                FileUtil.deleteRecursive(inputFile)
            }
            updateRecordAfterSave()
        } else {
            finishSaving()
        }
    }

    // List-sourced records close silently. Every other source, including a null one, posts tag
    // 1546 with the record and shows a success toast.
    private fun finishSaving() {
        if (recordSource == null || recordSource != KEY_FROM_LIST) {
            EventBus.getDefault().post(TaggedValueSlot(1546, record))
            ToastUtil.showSuccess(this, "保存成功", Toast.LENGTH_SHORT)
        }
        finish()
    }

    // Event by source: list records get the cut suffix, their id reset to 0 and tag 1542. Fresh
    // recordings (KEY_FROM_RECORD) get the suffix and tag 1543. KEY_NORMAL_RECORD posts 1543 with
    // the name unchanged. A null source posts nothing. Each path marks userCut and ends with a
    // toast and finish.
    private fun updateRecordAfterSave() {
        record?.userCut = true

        if (recordSource == null || recordSource != KEY_FROM_LIST) {
            if (recordSource == null || recordSource != KEY_NORMAL_RECORD) {
                if (recordSource != null && recordSource == KEY_FROM_RECORD) {
                    record!!.audioName = "${record!!.audioName} 已剪切"
                    EventBus.getDefault().post(TaggedValueSlot(1543, record))
                }
            } else {
                EventBus.getDefault().post(TaggedValueSlot(1543, record))
            }
        } else {
            record!!.audioName = "${record!!.audioName} 已剪切"
            // With id 0, a reopened record maps to KEY_FROM_RECORD in readInputRecord.
            record!!.id = 0
            EventBus.getDefault().post(TaggedValueSlot(1542, record))
        }

        ToastUtil.showSuccess(this, "保存成功", Toast.LENGTH_SHORT)
        finish()
    }

    // Acts as a toggle, so a press while playing only pauses. Start position: selection play uses
    // the start marker's ms and returns if that is at or past the end. Plain play on a prepared
    // player uses the centre line. Resume or a needed re-prepare starts at 0.
    private fun startPlayback(fromStart: Boolean, resume: Boolean) {
        if (isPlaying) {
            pausePlayback()
            return
        }

        var startPos: Int

        if (fromStart) {
            startPos = wave_view.pixelsToMs(getStartMarkerFrame())
            if ((mediaPlayer?.duration ?: 0) - startPos <= 0) {
                return
            }
        } else if (!needPrepare && !resume) {
            startPos = wave_view.pixelsToMs(getCenterFrame())
            // If the centre is within 110 ms of the end, playback restarts from 0. For example,
            // with 30000 ms total and the centre at 29950 ms, 50 <= 110, so it starts at 0.
            if ((mediaPlayer?.duration ?: 0) - startPos <= 110) {
                startPos = 0
            }
        } else {
            startPos = 0
        }

        // After completion, plain play re-prepares currPlayFilePath, which starts at 0 with no
        // seek. Selection play seeks to the start marker instead.
        if (needPrepare && !fromStart) {
            try {
                mediaPlayer?.reset()
                mediaPlayer?.setDataSource(currPlayFilePath)
                mediaPlayer?.prepare()
            } catch (e: Exception) {
                e.printStackTrace()
                mediaPlayer?.release()
                mediaPlayer = createMediaPlayer(File(currPlayFilePath))
            }
        } else {
            mediaPlayer?.seekTo(startPos)
        }

        mediaPlayer?.start()
        // Resetting the timestamp delays the first playback-driven scroll by 100 ms.
        lastUpdateTime = System.currentTimeMillis()
        needPrepare = false
        isPlaying = true
        btn_play.setImageResource(R.drawable.ic_pause_record)
        tv_tips_play.text = "暂停"
        // playingSelection turns on the auto-pause at the end marker in updatePlaybackUi. Markers
        // show during selection play and are hidden during full play.
        wave_view.playingSelection = fromStart
        setMarkersVisible(fromStart)

        if (fromStart) {
            btn_play_selection.setImageResource(R.drawable.ic_pause_selection_audio_edit)
        }
        updatePlaybackUi()
    }

    @Synchronized
    private fun pausePlayback() {
        // Callable when nothing is playing: the player is paused only if it is playing, and the UI
        // state is reset every time.
        if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
            mediaPlayer?.pause()
        }
        // isPlaying and playingSelection are cleared before updatePlaybackUi runs below, so its
        // pause branches do not call back into this method.
        isPlaying = false
        wave_view.playingSelection = false
        btn_play.setImageResource(R.drawable.ic_play_audio_edit)
        btn_play_selection.setImageResource(R.drawable.ic_play_selection_audio_edit)
        tv_tips_play.text = "试听"
        setMarkersVisible(selectionMode || wave_view.playingSelection)
        userScrolling = false
        updatePlaybackUi()
    }

    private fun startSplit() {
        LogUtil.info("AudioEditActivity::goSplit", "goSplit")

        MTA.trackEvent("record_cut_cuted")
        // Blocks further split presses until a job callback or a failed validation sets
        // clipFinished back to true.
        clipFinished = false

        val startTime = getSelectionStartSeconds()
        val endTime = getSelectionEndSeconds()
        if (!validateSelection(startTime, endTime)) {
            clipFinished = true
            return
        }

        // The first cut reads the original input; later cuts read the previous output, so cuts
        // accumulate.
        val inputPath = chooseOutputPath(inputFile?.absolutePath, outputFilePath)

        // The Job tag matches the FFmpegManager.cancel call in onDestroy.
        val job = Job.Builder(javaClass.simpleName)
                .setName("mission_type_split")
                .setInputs(inputPath!!)
                .setOutput(orDefaultPath(outputFilePath))
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setEffect(object : JobCallbackAdapter() {
                    override fun onStart() {
                        super.onStart()
                        // The UI callbacks go through runOnUiThread, so the job may invoke them
                        // from any thread.
                        runOnUiThread { onSplitStarted() }
                    }

                    override fun onCancelled() {
                        super.onCancelled()
                        showClipFinishedTip("剪切取消", Tip.WARNING)
                    }

                    override fun onError(code: Int, msg: String) {
                        super.onError(code, msg)
                        showClipFinishedTip("剪切失败：$code, $msg", Tip.ERROR)
                    }

                    override fun onSuccess(output: String) {
                        super.onSuccess(output)
                        runOnUiThread {
                            // Both paths switch to the new output before the player is reloaded in
                            // onSplitOutputReady.
                            outputFilePath = output
                            currPlayFilePath = output
                            onSplitOutputReady(startTime, endTime, output)
                        }
                    }
                }).build()

        FFmpegManager.submit(job)
    }

    private fun showClipFinishedTip(text: String, tip: Tip) {
        // Set at once on the calling thread, while the UI restore is posted to the main thread.
        clipFinished = true
        LogUtil.info("AudioEditActivity::showFinishView", "clipFinished = $clipFinished")
        runOnUiThread {
            showTipMessage(tip, text)
            showWaveformView()
            fadeInEditButtons()
            enableControls()

            showTips("黄色区域的内容将会被剪掉")
        }
    }

    // Reuses the existing output path when set, otherwise asks AppContextHolder for a new one.
    private fun orDefaultPath(outputFilePath: String?): String {
        return outputFilePath ?: AppContextHolder.newOutputPath()
    }

    private fun validateSelection(startTime: Double, endTime: Double): Boolean {
        // Selection times are rounded to tenths, so this rejects equal or reversed markers. The
        // checks run in order: too narrow, end at or before 0, start past the end, audio under 2
        // s, and finally whole-file selections.
        if (startTime == endTime || (endTime - startTime) < .05) {
            showTipMessage(Tip.WARNING, "请增大剪切间距")
            return false
        }

        if (endTime <= 0) {
            showTipMessage(Tip.WARNING, "请选择剪切区域")
            return false
        }

        val df = DecimalFormat("00.0", DecimalFormatSymbols(Locale.US))
        val duration = df.format((mediaPlayer?.duration ?: 0).toDouble() / 1000).toDouble()
        if (startTime >= duration) {
            showTipMessage(Tip.WARNING, "请选择剪切区域")
            return false
        }

        if (duration < MINIMUM_CLIP_TIME) {
            showTooShortTip()
            return false
        }

        // Rejects a range covering the whole file, from at or before 0 to at or past the end.
        if (endTime >= duration && startTime <= 0) {
            showTipMessage(Tip.WARNING, "请缩小剪切区域")
            return false
        }

        return true
    }

    private fun showTooShortTip() {
        showTipMessage(Tip.WARNING, "低于 $MINIMUM_CLIP_TIME 秒的音频不支持剪切哦～")
    }

    // End marker frame converted to seconds and rounded to one decimal; Locale.US keeps the text
    // parseable.
    private fun getSelectionEndSeconds(): Double {
        val endMarkerFrame = getEndMarkerFrame()
        val df = DecimalFormat("00.0", DecimalFormatSymbols(Locale.US))
        return df.format(wave_view.pixelsToSeconds(endMarkerFrame)).toDouble()
    }

    private fun getSelectionStartSeconds(): Double {
        val startMarkerFrame = getStartMarkerFrame()
        val df = DecimalFormat("00.0", DecimalFormatSymbols(Locale.US))
        return df.format(wave_view.pixelsToSeconds(startMarkerFrame)).toDouble()
    }

    // Dims and disables the controls while FFmpeg runs; showClipFinishedTip restores them.
    private fun onSplitStarted() {
        showLoadingState()

        showTips("正在剪辑中，请稍后...")

        animateStartButtons()
    }

    private fun onSplitOutputReady(startSec: Double, endSec: Double, output: String) {
        // Duration of the audio before this cut, captured before the player is reset to the new
        // output.
        val leftDuration = mediaPlayer?.duration ?: 0

        try {
            mediaPlayer?.reset()
            mediaPlayer?.setDataSource(output)
            mediaPlayer?.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            mediaPlayer?.release()
            mediaPlayer = createMediaPlayer(File(output))
        }

        // Hands the cut range to the waveform and re-reads maxPos, since the waveform's extent may
        // have changed.
        wave_view.setSelection(startSec, endSec)
        wave_view.setDensity(density)
        maxPos = wave_view.getMaxPos()

        tv_time_code.text = "总时长：${formatTime(MediaUtils.getDurationSecondsExact(this, output))}"

        showClipFinishedTip("剪切完成", Tip.INFO)

        // Posted to run after this pass. It compares the cut end with the old duration minus half
        // a view's worth of ms. If the cut reached into that last half view, the view scrolls to
        // maxPos minus half the view, the farthest clampScrollOffset allows. For example, with
        // 60000 ms and a half view of 5000 ms, any end past 55 s scrolls.
        mainHandler!!.post {
            val halfWidthMs = wave_view.pixelsToMs(wave_view.width / 2 / wave_view.zoom)
            if (endSec > (leftDuration - halfWidthMs) / 1000) {
                scrollToPosition(maxPos - wave_view.width / (2 * wave_view.zoom))
            }
            updatePlayTimeText(getCenterFrame())
        }

        updatePlaybackUi()
    }

    // Dims the four edit buttons to 0.65 alpha during a cut.
    private fun animateStartButtons() {
        animateViewsAlpha(0.65f,
                btn_split,
                btn_cancel,
                btn_play,
                btn_save)
    }

    private fun fadeInEditButtons() {
        animateViewsAlpha(1f,
                btn_split,
                btn_cancel,
                btn_play,
                btn_save)
    }

    private fun loadAudioFile() {
        if (inputFile != null) {
            // FFmpeg debug output follows the stored developer-device preference.
            FFmpegManager.setDebug(PreferenceHelper.getBoolean("key_is_develop_device", false))
            decodeAudioFile(inputFile!!)
        }
    }

    // Decodes on the io scheduler and reports progress on the main thread. When the stream
    // completes, it builds the player back on io and then calls onAudioLoaded on the UI thread.
    private fun decodeAudioFile(audioFile: File) {
        val disposable =
                Observable.just(audioFile)
                        .flatMap(Function<File, Observable<SoundFile>> { _ ->
                            val soundFile = SoundFile.openFile(audioFile.absolutePath)
                                    ?: return@Function Observable.error<SoundFile>(OutOfMemoryError())
                            // A null openFile result is turned into OutOfMemoryError above, so
                            // doOnError shows the memory message with code 5.
                            this@AudioEditActivity.soundFile = soundFile
                            wave_view.setSoundFile(soundFile)
                            Observable.just(soundFile)
                        })
                        .flatMap(SoundDurationFunction.instance)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(Consumer<Double> { progress: Double ->
                            tv_progress.text = if (progress.compareTo(99) > 0) "100 %" else progress.toInt().toString() + "%"
                        })
                        .doOnError(Consumer<Throwable> { throwable ->
                            if (throwable is OutOfMemoryError) {
                                showErrorAndFinish(5, "内存不足，请清理一下内存再试试吧")
                            } else {
                                showErrorAndFinish(6, "加载出错，请截图给客服^_^\n${throwable.message}")
                            }
                        })
                        .observeOn(Schedulers.io())
                        .doOnComplete(Action {
                            // The waveform gets its frames and the player is built only if
                            // decoding produced a SoundFile.
                            if (soundFile != null) {
                                wave_view.setFramesForSync(soundFile!!.waveformFrames.toArray())
                                mediaPlayer = createMediaPlayer(audioFile)
                                currPlayFilePath = audioFile.absolutePath
                                runOnUiThread { onAudioLoaded() }
                            }
                        })
                        .subscribe(Consumer<Double> { }, Consumer<Throwable> { })

        compositeDisposable.add(disposable)
    }

    private fun createMediaPlayer(file: File): MediaPlayer? {
        // MediaPlayer.create returns an already prepared player, or null when it fails; every
        // listener routes back to this activity.
        val mediaPlayer = MediaPlayer.create(this, Uri.fromFile(file)) ?: return null
        mediaPlayer.setOnSeekCompleteListener(this)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnPreparedListener(this)
        mediaPlayer.setOnErrorListener(this)
        return mediaPlayer
    }

    // Re-enables the controls, shows the waveform, sets the initial scroll and marker positions
    // and draws once.
    private fun onAudioLoaded() {
        enableControls()

        tv_tips.visibility = View.INVISIBLE
        showWaveformView()
        resetWaveformState()
        layoutMarkers()
        updatePlaybackUi()

        // List records go straight to split mode. Others auto-play from 0, because resume=true
        // selects startPos 0.
        if (fromList) {
            enterSplitMode()
        } else {
            startPlayback(false, true)
        }
    }

    private fun showWaveformView() {
        cpb_loading.hide()
        tv_progress.visibility = View.GONE
        wave_view.setDensity(density)
        if (wave_view.visibility != View.VISIBLE) {
            wave_view.visibility = View.VISIBLE
        }

        if (btn_split.visibility != View.VISIBLE) {
            btn_split.visibility = View.VISIBLE
        }
    }

    /**
     * 重置波形图_状态
     */
    private fun resetWaveformState() {
        // scrollOffset starts at 0 and the target is minus half the view, so the next passes ease
        // frame 0 onto the centre line. For example, width 1080 at zoom 1 gives a target of -540.
        maxPos = wave_view.getMaxPos()
        isTouching = false
        scrollOffset = 0
        targetOffset = -(wave_view.width / (2 * wave_view.zoom))
        flingVelocity = 0
    }

    /**
     * 布局_标记
     */
    private fun layoutMarkers() {
        // The start marker is centred on the view and the end marker sits one marker width right
        // of centre, capped at the view width. For example, width 1080 and marker width 60 give
        // 510 and 600.
        startMarkerX = wave_view.width / 2 - marker_view_start.width / 2
        endMarkerX = wave_view.width / 2 + marker_view_start.width

        if (endMarkerX > wave_view.width) {
            endMarkerX = wave_view.width
        }
    }

    private fun chooseOutputPath(inputPath: String?, outputPath: String?): String? {
        return outputPath ?: inputPath
    }

    private fun exitPage() {
        finish()
    }

    /**
     * 更新播放界面
     */
    @Synchronized
    private fun updatePlaybackUi() {
        // 播放波形图
        if (!wave_view.playingSelection && isPlaying && System.currentTimeMillis() - lastUpdateTime > 100) {
            // Full playback only: at most every 100 ms, this pass sets the scroll target so the
            // current play position sits on the centre line.
            lastUpdateTime = System.currentTimeMillis()

            val time = mediaPlayer?.currentPosition ?: 0
            // A position past the duration pauses and ends this pass early.
            if (time > (mediaPlayer?.duration ?: 0)) {
                pausePlayback()
                return
            }

            val centerPos = wave_view.msToPixels(time)
            val centerOffset = centerPos - wave_view.width / 2 / wave_view.zoom
            // diff is how far the view must scroll to centre the playhead. Visible markers are
            // re-placed at their touch-down position plus diff, through the sync path.
            val diff = centerOffset - scrollOffset

            setScrollTarget(centerOffset)
            tv_play_time_code.text = formatTime(time.toDouble() / 1000)

            if (marker_view_start.visibility == View.VISIBLE) {
                moveStartMarker(diff.toFloat(), true)
            }

            if (marker_view_end.visibility == View.VISIBLE) {
                moveEndMarker(diff.toFloat(), true)
            }

            userScrolling = true
        }

        // Selection play pauses once the position reaches the end marker's ms; until then it moves
        // the waveform's play cursor.
        if (wave_view.playingSelection) {
            // Auto Pause
            val endMs = wave_view.pixelsToMs(getEndMarkerFrame())
            if ((mediaPlayer?.currentPosition ?: 0) >= endMs) {
                pausePlayback()
            } else {
                wave_view.playPos = wave_view.msToPixels(mediaPlayer?.currentPosition ?: 0)
            }
        }

        // Pause while the waveform or a marker is being touched
        if (isPlaying && isTouching) {
            pausePlayback()
        }

        var diff = 0
        var change = false

        // Fling: each pass scrolls by velocity/30 and decays velocity by 80. For example, 1000
        // moves 33 and leaves 920, and once the speed is 80 or less it stops. The offset is
        // clamped to the same range as clampScrollOffset, and hitting an edge stops the fling.
        if (!isTouching) {
            if (flingVelocity != 0) {
                diff = flingVelocity / 30
                if (flingVelocity > 80) {
                    flingVelocity -= 80
                } else if (flingVelocity < -80) {
                    flingVelocity += 80
                } else {
                    flingVelocity = 0
                }

                scrollOffset += diff

                if (scrollOffset > maxPos - wave_view.width / (wave_view.zoom * 2)) {
                    scrollOffset = maxPos - wave_view.width / (wave_view.zoom * 2)
                    flingVelocity = 0
                }

                if (scrollOffset < -(wave_view.width / (wave_view.zoom * 2))) {
                    scrollOffset = -(wave_view.width / (wave_view.zoom * 2))
                    flingVelocity = 0
                }
                // The target follows the fling so that easing does not pull the view back
                // afterwards.
                targetOffset = scrollOffset
                change = true
            } else {
                // Easing: a tenth of the remaining distance per pass, and at least 1 pixel. For
                // example, 200 moves 20 and 7 moves 1.
                diff = targetOffset - scrollOffset
                if (diff > 10) {
                    diff /= 10
                } else if (diff > 0) {
                    diff = 1
                } else if (diff < -10) {
                    diff /= 10
                } else if (diff < 0) {
                    diff = -1
                }
                change = diff != 0

                scrollOffset += diff
            }
        }

        // Places the start marker by left margin. If it lies fully left of the view it is hidden
        // with alpha 0 and pinned at 0. Showing it again is posted to the handler so the alpha is
        // restored after this pass.
        if (marker_view_start.visibility == View.VISIBLE) {
            var startX = startMarkerX
            if (startX + marker_view_start.width >= 0) {
                if (!startMarkerShown) {
                    mainHandler?.postDelayed({
                        startMarkerShown = true
                        marker_view_start.alpha = 1f
                    }, 0)
                }
            } else {
                if (startMarkerShown) {
                    marker_view_start.alpha = 0f
                    startMarkerShown = false
                }
                startX = 0
            }

            val lp = marker_view_start.layoutParams as ConstraintLayout.LayoutParams
            lp.marginStart = startX
            marker_view_start.layoutParams = lp
        }

        // Same positioning and hide or show rules for the end marker.
        if (marker_view_end.visibility == View.VISIBLE) {
            var endX = endMarkerX
            if (endX + marker_view_end.width >= 0) {
                if (!endMarkerShown) {
                    mainHandler?.postDelayed({
                        endMarkerShown = true
                        marker_view_end.alpha = 1f
                    }, 0)
                }
            } else {
                if (endMarkerShown) {
                    marker_view_end.alpha = 0f
                    endMarkerShown = false
                }

                endX = 0
            }

            val lp = marker_view_end.layoutParams as ConstraintLayout.LayoutParams
            lp.marginStart = endX
            marker_view_end.layoutParams = lp
        }

        // Markers keep their screen X while scrolling, so the non-sync calls only refresh their
        // time labels for the new frames.
        if (change) {
            moveStartMarker(diff.toFloat(), false)
            moveEndMarker(diff.toFloat(), false)
            updatePlayTimeText(getCenterFrame())
        }

        // Pushes the selection flag, playing state, marker centre X positions and scroll offset to
        // the waveform before redrawing.
        wave_view.setShowSelection(marker_view_start.visibility == View.VISIBLE)
        wave_view.setPlaying(isPlaying)
        wave_view.setOffsets(startMarkerX + marker_view_start.width / 2,
                endMarkerX + marker_view_end.width / 2,
                scrollOffset)

        wave_view.invalidate()
    }

    // Snapshots the finger position and scroll so moves are relative to touch-down, and stops any
    // fling.
    override fun waveformTouchStart(x: Float) {
        isTouching = true
        touchStartX = x
        touchStartOffset = scrollOffset
        flingVelocity = 0

        userScrolling = true
    }

    override fun waveformFling(x: Float) {
        isTouching = false
        targetOffset = scrollOffset
        // Negated so that a rightward fling scrolls back toward the start, matching the drag
        // direction in waveformTouchMove.
        flingVelocity = (-x).toInt()
        updatePlaybackUi()
    }

    override fun waveformTouchEnd() {
        isTouching = false
        // Pinning the target to the current offset stops easing from moving the view after
        // release.
        targetOffset = scrollOffset

        userScrolling = false
    }

    override fun waveformTouchMove(x: Float) {
        // Dragging left raises the offset. For example, start offset 100, touch at 500 and now 450
        // gives 150, before clamping.
        scrollOffset = clampScrollOffset((touchStartOffset + (touchStartX - x)).toInt())

        val startMarkerFrame = getStartMarkerFrame()
        val endMarkerFrame = getEndMarkerFrame()

        updateMarkerTime(marker_view_start, startMarkerFrame)
        updateMarkerTime(marker_view_end, endMarkerFrame)

        updatePlayTimeText(getCenterFrame())

        updatePlaybackUi()
    }

    // Each waveform draw re-runs the update pass, which keeps playback scrolling and easing going.
    override fun waveformDraw() {
        updatePlaybackUi()
    }

    // The argument is a frame, not a time. Seconds mod 60 are truncated to two decimals and then
    // formatted to one, so 125.378 s gives 5.37, which shows as 02:05.4. formatTime truncates
    // instead and would show 02:05.3.
    private fun updatePlayTimeText(time: Int) {
        var doubleTimeFindPixel = BigDecimal(wave_view.pixelsToSeconds(time) % 60)
                .setScale(2, RoundingMode.DOWN)
                .toDouble()
        val df = DecimalFormat("00.0")
        tv_play_time_code.text = String.format("%02d:",
                wave_view.pixelsToSeconds(time).toLong() / 60) + df.format(doubleTimeFindPixel)
    }

    /**
     * get center frame
     */
    private fun getCenterFrame(): Int {
        // View centre in frames plus the scroll offset. For example, width 1080 at zoom 2 gives
        // 270 plus scrollOffset.
        return wave_view.width / 2 / wave_view.zoom + scrollOffset
    }

    /**
     * get endMarker frame
     */
    private fun getEndMarkerFrame(): Int {
        // The selection ends at the end marker's indicatorLeft point, converted to frames.
        return (endMarkerX + marker_view_end.indicatorLeft) / wave_view.zoom + scrollOffset
    }

    /**
     * get startMarker frame
     */
    private fun getStartMarkerFrame(): Int {
        // The selection starts at the start marker's indicatorRight point, converted to frames.
        return (startMarkerX + marker_view_start.indicatorRight) / wave_view.zoom + scrollOffset
    }

    private fun updateMarkerTime(view: MarkerView, time: Int) {
        // Seconds truncated to four decimals and turned into whole ms. For example, 65.43219 s
        // gives 65432 ms, which shows as 01:05.4.
        val doubleTimeFindPixel = BigDecimal(wave_view.pixelsToSeconds(time))
                .setScale(4, RoundingMode.DOWN)
                .multiply(BigDecimal(1000))
                .toInt()

        // A frame past the audio's duration gets an empty label instead of a time.
        if (doubleTimeFindPixel > (mediaPlayer?.duration ?: 0)) {
            view.currentPos = ""
            return
        }

        val df = DecimalFormat("00.0")
        view.currentPos = (String.format("%02d:", doubleTimeFindPixel.toLong() / 1000 / 60) + df.format(doubleTimeFindPixel.toDouble() / 1000 % 60))
    }

    // Keeps the centre line inside frames 0 to maxPos. The offset ranges from minus half the view
    // to maxPos minus half the view, in frames.
    private fun clampScrollOffset(offset: Int): Int {
        var scrollOffset = offset
        if (scrollOffset < 0 - wave_view.width / (wave_view.zoom * 2)) {
            scrollOffset = 0 - wave_view.width / (2 * wave_view.zoom)
        } else if (scrollOffset > maxPos - wave_view.width / (wave_view.zoom * 2)) {
            scrollOffset = maxPos - wave_view.width / (2 * wave_view.zoom)
        }
        return scrollOffset
    }


    // Keeps a marker fully inside the view, from 0 to width minus the end marker's width; both
    // markers use the end marker's width.
    private fun clampMarkerX(markerPos: Int): Int {
        var markerPos = markerPos
        if (markerPos < 0) {
            markerPos = 0
        } else if (markerPos > wave_view.width - marker_view_end.width) {
            markerPos = wave_view.width - marker_view_end.width
        }
        return markerPos
    }

    override fun markerDraw() {}

    override fun markerTouchStart(marker: MarkerView, pos: Float) {
        userScrolling = true
        isTouching = true
        touchStartX = pos
        // Both markers are snapshotted, because moving one can push the other through the overlap
        // rule.
        startMarkerTouchX = startMarkerX
        endMarkerTouchX = endMarkerX
    }

    override fun markerTouchMove(marker: MarkerView, pos: Float) {
        val offset = pos - touchStartX

        if (marker === marker_view_start) {
            moveStartMarker(offset, true)
        } else if (marker === marker_view_end) {
            moveEndMarker(offset, true)
        }

        updatePlaybackUi()
    }

    private fun moveEndMarker(offset: Float, sync: Boolean) {
        if (sync) {
            // Positioned from the touch-down snapshot plus drag. If its indicator would reach the
            // start marker's indicator, it is set so the two coincide, which allows a zero-width
            // range but never a reversed one.
            endMarkerX = clampMarkerX((endMarkerTouchX + offset).toInt())
            if (startMarkerX + marker_view_start.indicatorRight >= endMarkerX + marker_view_end.indicatorLeft) {
                endMarkerX = startMarkerX + marker_view_start.indicatorRight - marker_view_end.indicatorLeft
            }
        }

        val endMarkerFrame = getEndMarkerFrame()
        updateMarkerTime(marker_view_end, endMarkerFrame)
    }

    private fun moveStartMarker(offset: Float, sync: Boolean) {
        if (sync) {
            // Mirror of moveEndMarker: the start indicator may meet the end indicator but not pass
            // it.
            startMarkerX = clampMarkerX((startMarkerTouchX + offset).toInt())
            if (startMarkerX + marker_view_start.indicatorRight >= endMarkerX + marker_view_end.indicatorLeft) {
                startMarkerX = endMarkerX + marker_view_end.indicatorLeft - marker_view_start.indicatorRight
            }
        }

        val startMarkerFrame = getStartMarkerFrame()
        updateMarkerTime(marker_view_start, startMarkerFrame)
    }

    override fun markerLeft(marker: MarkerView, velocity: Int) {
        markerKeyPressed = true

        // The start marker moves left by velocity and the end marker follows by the distance
        // actually moved. For example, start 10 with velocity 30 clamps to 0, so the end marker
        // moves only 10.
        if (marker === marker_view_start) {
            val saveX = startMarkerX
            startMarkerX = clampMarkerX(startMarkerX - velocity)
            endMarkerX = clampMarkerX(endMarkerX - (saveX - startMarkerX))
            scrollToStartMarker()
        }

        if (marker === marker_view_end) {
            // When both markers sit together they move left as one; otherwise only the end marker
            // moves.
            if (endMarkerX == startMarkerX) {
                startMarkerX = clampMarkerX(startMarkerX - velocity)
                endMarkerX = startMarkerX
            } else {
                endMarkerX = clampMarkerX(endMarkerX - velocity)
            }

            scrollToEndMarker()
        }

        updatePlaybackUi()
    }

    override fun markerRight(marker: MarkerView, velocity: Int) {
        markerKeyPressed = true

        // The start marker moves right and drags the end marker by the same amount; both are
        // capped at maxPos.
        if (marker === marker_view_start) {
            val saveX = startMarkerX
            startMarkerX += velocity
            if (startMarkerX > maxPos) {
                startMarkerX = maxPos
            }

            endMarkerX += startMarkerX - saveX
            if (endMarkerX > maxPos) {
                endMarkerX = maxPos
            }

            scrollToStartMarker()
        }

        if (marker === marker_view_end) {
            endMarkerX += velocity
            if (endMarkerX > maxPos) {
                endMarkerX = maxPos
            }

            scrollToEndMarker()
        }

        updatePlaybackUi()
    }

    override fun markerKeyUp() {
        markerKeyPressed = false
        updatePlaybackUi()
    }

    override fun markerFocus(marker: MarkerView) {
        markerKeyPressed = false
    }

    override fun markerEnter(marker: MarkerView) {
    }

    override fun markerTouchEnd(marker: MarkerView) {
        isTouching = false
        userScrolling = false
    }

    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    // The player is then re-prepared on the current file, or replaced if that fails.
    override fun onError(
            mp: MediaPlayer?,
            what: Int,
            extra: Int
    ): Boolean {
        isPlaying = false
        needPrepare = false

        wave_view.playingSelection = false

        btn_play.isEnabled = true
        btn_play.setImageResource(R.drawable.ic_play_audio_edit)
        showTipMessage(Tip.ERROR, "播放错误：$what \n $extra")

        try {
            mp?.reset()
            mp?.setDataSource(currPlayFilePath)
            mp?.prepare()
        } catch (e: Exception) {
            e.printStackTrace()
            mp?.release()
            mediaPlayer = createMediaPlayer(File(currPlayFilePath))
        }
        return true
    }

    override fun onPrepared(mp: MediaPlayer?) {
        btn_play.isEnabled = true
        needPrepare = false
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
        btn_play.isEnabled = true
        needPrepare = false
    }

    // needPrepare makes the next plain play re-prepare the file and start from 0. The markers go
    // back to showing only in split mode.
    override fun onCompletion(mp: MediaPlayer?) {
        btn_play.isEnabled = true
        isPlaying = false
        needPrepare = true

        wave_view.playingSelection = false
        setMarkersVisible(selectionMode)
        updatePlaybackUi()

        btn_play.setImageResource(R.drawable.ic_play_audio_edit)
        btn_play_selection.setImageResource(R.drawable.ic_play_selection_audio_edit)
        tv_tips_play.text = "试听"

        LogUtil.info("MediaPlayer", "播放完成")
    }

    override fun waveformZoomIn() {
    }

    override fun waveformZoomOut() {
    }

    private fun scrollToStartMarker() {
        // Targets an offset of the marker's X minus half the view width, then runs a pass so
        // easing begins.
        scrollToPosition(startMarkerX - wave_view.width / 2)
    }

    private fun scrollToEndMarker() {
        scrollToPosition(endMarkerX - wave_view.width / 2)
    }

    private fun scrollToPosition(position: Int) {
        setScrollTarget(position)
        updatePlaybackUi()
    }

    // Ignored while touching, so a programmatic scroll does not fight the user's drag.
    private fun setScrollTarget(offset: Int) {
        if (isTouching) {
            return
        }
        targetOffset = offset
    }

    // Empty handlers: the dialog buttons assigned these listeners do nothing beyond the dialog's
    // own handling.
    private inner class SaveConfirmDismissListener : CustomDialog.ButtonClickListener {
        override fun onClick(c: CustomDialog, text: String) {
        }
    }

    private inner class ExitSplitDismissListener : CustomDialog.ButtonClickListener {
        override fun onClick(c: CustomDialog, text: String) {
        }
    }

    private inner class ExitToolBarDismissListener : CustomDialog.ButtonClickListener {
        override fun onClick(c: CustomDialog, text: String) {
        }
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }

    // Toolbar back: in split mode it confirms through exitToolBarDialog, which closes the page on
    // Exit for every source.
    override fun navigateBack() {
        if (selectionMode) {
            exitToolBarDialog.show()
        } else {
            finish()
        }
    }
}
