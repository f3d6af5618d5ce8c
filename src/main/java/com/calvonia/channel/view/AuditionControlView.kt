/*
 * Plays the audio of a list of lectures in a collapsible control panel that shows a seek bar and
 * elapsed and total times. A list selection flows through handleItemClick to loadLectureAudio, and
 * then through playLectureAt to playAudioAt, which chains the lecture's audio files in order and
 * moves on to the next list item through playNext. Progress from the player is turned into a
 * position across all of the lecture's audio files by calculatePosition and
 * calculateTotalDuration. Dragging the seek bar maps that position back to one file and an offset
 * in seekTo. lectureAudio, durationMs and the adapter's playingPosition are the state these paths
 * share, and PlayStateListener is told of each change in playback.
 */
package com.calvonia.channel.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.transition.ChangeTransform
import android.transition.Fade
import android.transition.TransitionManager
import android.transition.TransitionSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.calvonia.R
import com.calvonia.base.util.AudioUtil
import com.calvonia.channel.adapter.AuditionPlayListAdapter
import com.calvonia.lecture.activity.RecordLectureDetailActivity
import com.calvonia.lecture.model.LectureAudioModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.player.model.BgPlayerAudio
import com.calvonia.record.utils.AudioPlayer
import com.calvonia.record.utils.EmptyPlayerListener
import com.util.string.SpanStringUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

/**
 * A FrameLayout that inflates its own layout and owns a single AudioPlayer, which is reused for
 * every lecture and every audio file it plays.
 */
@Deprecated(message = "4.17.1 开始不在使用，使用全局播放器替代")
class AuditionControlView(context: Context) : FrameLayout(context), View.OnClickListener {
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var audioPlayer: AudioPlayer
    private lateinit var seekBar: SeekBar
    private lateinit var readTime: TextView
    private lateinit var timeAll: TextView
    private lateinit var openLectures: ImageView
    // 当前播放课程列表
    private lateinit var layoutLectures: FrameLayout
    private lateinit var lecturesCount: TextView
    private lateinit var recyclerView: RecyclerView
    private var playStateListener: PlayStateListener? = null
    private var lectureAudio: LectureAudioModel? = null
    private lateinit var seekSubject: PublishSubject<Boolean>
    private var currentPosition: Int = 0
    private lateinit var mAdapter: AuditionPlayListAdapter
    /**
     * The lecture's total length in milliseconds; -1 means it has not been computed yet, and 0
     * means the lecture has one audio file or fewer, so raw per-file progress is shown instead.
     */
    private var durationMs = -1

    interface PlayStateListener {
        fun onPlayStart()
        fun onPlayStop()
        fun onLearnClick()

        fun onLoadStart()

        fun onPositionChanged(position: Int)
    }

    init {
        // The layout is inflated without attaching it and then added by hand, and bindViews must
        // run before any other method touches the lateinit views.
        rootLayout = LayoutInflater.from(context).inflate(R.layout.popup_audition_layout, this, false) as ConstraintLayout // 绑定控件事件，初始化数据
        bindViews(rootLayout)
        addView(rootLayout)

        audioPlayer = AudioPlayer()
        seekSubject = PublishSubject.create()
        // Values pushed into seekSubject end up in audioPlayer.setAutoStart. They pass through the
        // throttleFirst operator with a 500 ms argument first, so several quick pushes need not each
        // reach the player.
        seekSubject.throttleFirst(500L, TimeUnit.MILLISECONDS).subscribe(Consumer { autoStart ->
            audioPlayer.setAutoStart(autoStart!!)
        })
    }

    fun setPlayStateListener(state: PlayStateListener) {
        playStateListener = state
    }

    /**
     * autoPlay controls only whether the "not uploaded" toast appears; the check on uploaded
     * content is made for every video-mode or audio-mode item.
     */
    private fun handleItemClick(adapter: AuditionPlayListAdapter, position: Int, autoPlay: Boolean) {
        val lectureItem = adapter.getItem(position) ?: return
        if (("video" == lectureItem.lecture_mode) or ("audio" == lectureItem.lecture_mode)) {//音频或视频课
            if (!mAdapter.getItem(position)!!.isHas_uploaded_content) {// 未上传
                if (autoPlay) {
                    ToastUtil.showNormal(context, context.getString(R.string.lecture_no_upload_tinps_student))
                }
                return
            }
        }
        // Auto-start is turned on before the purchase check, so a later load begins playback as
        // soon as it is ready.
        audioPlayer.setAutoStart(true)
        // 是否可以收听
        val playable = mAdapter.isPlayable(lectureItem)
        // When isPlayable returns true, the purchase dialog is shown and nothing is loaded.
        if (playable) {
            showMessageDialog(context.getString(R.string.channel_need_buy))
            return
        }
        // Choosing the item that is already playing does nothing, which avoids reloading and
        // restarting the same lecture.
        if (mAdapter.playingPosition != position) {
            mAdapter.playingPosition = position
            loadLectureAudio(lectureItem.id, position)
        }
    }

    private fun loadLectureAudio(lectureId: Int, position: Int) {
        playStateListener?.onLoadStart()

        val params = HashMap<String, Any>()

        // The LoadingObserver flags are passed through as they stand; on success, the result
        // replaces lectureAudio before playback starts.
        ApiService.getInstance().getLectureAudio(lectureId, params).subscribe(object : LoadingObserver<LectureAudioModel>(context, true, false, true) {

            override fun onResult(lectureAudioModel: LectureAudioModel) {
                lectureAudio = lectureAudioModel
                // The cached total is cleared so that calculateTotalDuration runs again for the
                // newly loaded lecture's audio list.
                durationMs = -1
                playLectureAt(position)
            }

            override fun onFailure(ex: ApiException) {
                playStateListener?.onPlayStop()
                // On a failed load, the whole control is hidden, and a 404 code also shows a toast
                // that the lecture is gone.
                visibility = View.GONE

                if (ex.code == 404) {
                    ToastUtil.showError(context, "该课程已被删除~")
                }
            }

        })
    }

    /**
     * Stops any current audio and reports the new position first, then chooses what to do from the
     * lecture's mode; each branch that cannot play anything hides the control.
     */
    private fun playLectureAt(position: Int) {
        resetPlayback()
        updatePosition(position)

        val bgAudios = lectureAudio?.audios
        // A video lecture is never played here: uploaded videos open the detail screen, and the
        // control is hidden in both cases.
        if (lectureAudio?.lecture?.lecture_mode == "video") { // 视频
            if (mAdapter.getItem(position)!!.isHas_uploaded_content) // 上传
            // 直接跳转
            {
                RecordLectureDetailActivity.start(context, lectureAudio?.lecture?.id!!)
            } else
            // 未上传
            {
                ToastUtil.showNormal(context, context.getString(R.string.lecture_no_upload_tinps_student))
            }
            visibility = View.GONE
            return
        } else if (lectureAudio?.lecture?.lecture_mode == "audio") { // 音频
            if (mAdapter.getItem(position)!!.isHas_uploaded_content) // 上传
            // 音频
            {
                if (!AudioUtil.hasAudios(bgAudios) || !AudioUtil.hasUrl(bgAudios?.get(0))) { // 无音频
                    visibility = View.GONE
                    ToastUtil.showNormal(context, "当前课程暂无音频！")
                    return
                }
                playAudios(bgAudios)
            } else
            // 未上传
            {
                ToastUtil.showNormal(context, context.getString(R.string.lecture_no_upload_tinps_student))
                visibility = View.GONE
            }
            return
        } else {
            // For lectures with no lecture_mode match, image_mode "audio" needs a URL on the first
            // audio file, while other image modes only need a non-empty audio list.
            if (lectureAudio?.lecture?.image_mode == "audio") {
                if (!AudioUtil.hasAudios(bgAudios) || !AudioUtil.hasUrl(bgAudios?.get(0))) { // 无音频
                    visibility = View.GONE
                    ToastUtil.showNormal(context, "当前课程暂无音频！")
                    return
                }
                playAudios(bgAudios)
            } else {
                if (!AudioUtil.hasAudios(bgAudios)) { // 无音频
                    ToastUtil.showNormal(context, "当前课程暂无音频！")
                    visibility = View.GONE
                    return
                }
                playAudios(bgAudios)
            }
            return
        }
    }

    /**
     * 停止播放器。
     */
    private fun resetPlayback() {
        audioPlayer.stop()
        playStateListener?.onPlayStop()
        seekSubject.onNext(true)
        updateTimeText(0, 0)
    }

    /**
     * Always starts with the lecture's first audio file; a null list does nothing and fires no
     * listener callbacks.
     */
    private fun playAudios(bgAudios: List<BgPlayerAudio>?) {
        if (bgAudios == null) {
            return
        }

        playStateListener?.onLoadStart()

        playAudioAt(bgAudios, 0)
    }

    private fun updatePosition(position: Int) {
        playStateListener?.onPositionChanged(position)
        currentPosition = position
    }

    /**
     * Runs past the end of the list into the next lecture, so an empty audio list moves on to the
     * next item at once.
     */
    private fun playAudioAt(audios: List<BgPlayerAudio>, index: Int) {
        if (index >= audios.size) {
            playStateListener?.onPlayStop()
            playNext()//播放下一个课程
            return
        }
        visibility = View.VISIBLE
        val audio = audios[index]
        audioPlayer.playOrToggle(audio.url, object : EmptyPlayerListener() {
            override fun onPrepared(audio: String?) {
                super.onPrepared(audio)
                playStateListener?.onPlayStart()
            }

            override fun onPlay() {
                super.onPlay()
                playStateListener?.onPlayStart()
            }

            // Chains to the next file in the same lecture and returns true; on the last file it
            // returns false, and onComplete then moves to the next lecture.
            override fun onCompletionCheck(player: AudioPlayer?): Boolean {
                if (index + 1 < audios.size) {
                    playAudioAt(audios, index + 1)
                    return true
                }
                return false
            }

            override fun onComplete() {
                super.onComplete()
                playStateListener?.onPlayStop()
                playNext()//播放下一个课程
            }

            override fun onPause() {
                super.onPause()
                playStateListener?.onPlayStop()
            }

            override fun onProgress(progress: Int, total: Int) {
                super.onProgress(progress, total)
                updateProgress(progress, total)

            }

            override fun onStop() {
                super.onStop()
                playStateListener?.onPlayStop()
            }
        })
    }

    /**
     * Toggles the lecture list panel and flips the arrow icon between 0 and 180 degrees; on API 21
     * and later, beginDelayedTransition animates the change in visibility with the default
     * transition on rootLayout.
     */
    override fun onClick(v: View?) {
        if (v?.id == R.id.open_lectures) {
            if (layoutLectures.visibility == View.VISIBLE) {

                //动画
                var set: TransitionSet? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    set = TransitionSet()
                    val fade = Fade()
                    set!!.addTransition(fade)
                    set!!.addTransition(ChangeTransform())
                    TransitionManager.beginDelayedTransition(rootLayout)
                }


                layoutLectures.visibility = View.GONE // 收起
                openLectures.rotation = 0f
            } else {
                //动画
                var set: TransitionSet? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    set = TransitionSet()
                    val fade = Fade()
                    set!!.addTransition(fade)
                    set!!.addTransition(ChangeTransform())
                    TransitionManager.beginDelayedTransition(rootLayout)
                }

                layoutLectures.visibility = View.VISIBLE // 展开
                openLectures.rotation = 180f
            }
        }
    }

    /**
     * 进度条回调，转换为课程总进度(毫秒)。
     */
    private fun updateProgress(progress: Int, max: Int) {
        // Updates where progress is greater than max are dropped.
        if (progress <= max) {
            var showProgress = progress
            var showMax = max

            // For a lecture with several files, the per-file progress is replaced by the
            // lecture-wide position, capped at the lecture total; with one file, calculatePosition
            // returns 0 and the raw values are shown.
            val positionInMs = calculatePosition(progress, max)
            if (positionInMs > 0) {
                if (durationMs <= 0) {
                    durationMs = calculateTotalDuration()
                }

                if (durationMs > 0) {
                    showProgress = if (positionInMs > durationMs) durationMs else positionInMs
                    showMax = durationMs
                }
            }

            updateTimeText(showProgress, showMax)
        }
    }

    @SuppressLint("DefaultLocale")
    private fun updateTimeText(progress: Int, max: Int) {
        // Splits milliseconds into minutes and seconds, so 90000 becomes "01:30"; the seek bar's
        // progress and max use the same millisecond units, and negative values leave their label
        // unchanged.
        if (progress >= 0) {
            // progress
            val readTime1 = progress / 1000
            val startMinute = readTime1 / 60
            val startSecond = readTime1 % 60
            this.readTime.text = String.format("%02d:%02d", startMinute, startSecond)
            seekBar.progress = progress
        }
        if (max >= 0) {
            // max
            val readTime1 = max / 1000
            val startMinute = readTime1 / 60
            val startSecond = readTime1 % 60
            this.timeAll.text = String.format("%02d:%02d", startMinute, startSecond)
            seekBar.max = max
        }
    }

    /**
     * 获取课程总时长（毫秒）。
     */
    private fun calculateTotalDuration(): Int {
        val audios = lectureAudio?.audios!!
        if (audios.size <= 1) { // 一个音频不计算。
            return 0
        }
        var duration = 0
        for (audio in audios) {
            duration += audio.length * 1000
        }
        return duration
    }

    /**
     * 获取当前播放位置（课程总进度，毫秒）。
     *
     * 通过每个音频的进度计算。
     */
    private fun calculatePosition(progress: Int, max: Int): Int {
        val audios = lectureAudio?.audios!!
        if (audios.size <= 1) { // 一个音频不计算。
            return 0
        }
        var duration = 0

        val currAudio = audioPlayer.url
        var isCalculated = true // 标识课程总进度是否计算完成。
        for (audio in audios) {
            if (!isCalculated) {
                break
            }
            if (currAudio == audio.url) {
                duration += (progress.toDouble() / max * 1000.0 * audio.length).toInt()
                isCalculated = false
            } else {
                duration += audio.length * 1000
            }
        }
        return duration
    }

    /**
     * After the last item nothing happens, so playback simply stops.
     */
    private fun playNext() {
        val nextPosition = mAdapter.playingPosition + 1
        if (nextPosition < mAdapter.itemCount) {
            playItemAt(nextPosition, false)
        }
    }

    /**
     * Skips forward past every item for which isPlayable returns true, and shows the message
     * dialog when no later item is left. The recursive call uses the default doToast of true.
     */
    private fun playItemAt(position: Int, doToast: Boolean = true) {
        // 是否可以收听
        val playable = mAdapter.isPlayable(mAdapter.getItem(position))
        if (playable) {
            val nextPosition = position + 1
            if (nextPosition < mAdapter.itemCount) {
                playItemAt(nextPosition)
            } else {
                showMessageDialog("试听已结束")
            }
            return
        }

        handleItemClick(mAdapter, position, doToast)
    }

    /**
     * The dialog's only action button forwards to onLearnClick, leaving the listener to decide
     * what to do.
     */
    private fun showMessageDialog(message: String) {
        CustomDialog.Builder(context)
                .setTitle(message)
                .setContent(SpanStringUtil.highlight(context, "点击下方按钮即可学习所有课程", "下方按钮", R.color.channel_audition_color))
                .setPositiveText("我要学习")
                .setPositiveBackground(R.drawable.weike_dialog_btn_one_positive_selector)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog, name: String) {
                        playStateListener?.onLearnClick()
                    }
                }).show()
    }

    fun bindViews(rootView: View) {
        openLectures = rootView.findViewById<ImageView>(R.id.open_lectures) as ImageView

        seekBar = rootView.findViewById(R.id.seekBar) as SeekBar
        timeAll = rootView.findViewById(R.id.tv_time_all) as TextView
        readTime = rootView.findViewById(R.id.tv_read_time) as TextView

        this.openLectures.setOnClickListener(this)

        layoutLectures = rootView.findViewById(R.id.layout_lectures) as FrameLayout
        lecturesCount = rootView.findViewById(R.id.tv_lectures_count) as TextView
        // The list view's ID comes from a different R class than the other views.
        recyclerView = rootView.findViewById(com.shifang.edu.R.id.recycler_view) as RecyclerView

        // Tapping anywhere on the lecture panel acts as a tap on the arrow, so it collapses the
        // panel.
        layoutLectures.setOnClickListener {
            openLectures.performClick()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // During a drag, only the labels follow the thumb; the player is not moved until the
            // touch is released.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { //设置显示
                if (seekBar != null && fromUser) {
                    updateTimeText(progress, seekBar.max)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) { // 停止回调。
                // Progress callbacks are turned off while dragging so that player updates do not
                // pull the thumb back, and the current playing state is passed to auto-start so a
                // paused lecture stays paused after the seek.
                audioPlayer.setProgressEnabled(false)
                seekSubject.onNext(!audioPlayer.isNotPlaying)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) { //播放到改变的位置
                if (seekBar == null) {
                    return
                }

                val progress = seekBar.progress
                // Progress callbacks are turned back on before the null checks, so an early return
                // still leaves them on.
                audioPlayer.setProgressEnabled(true)
                if (lectureAudio == null || lectureAudio!!.audios == null) {
                    return
                }

                // With several files, the seek bar holds a lecture-wide position that must be
                // mapped to one file; with one file, it is already that file's position.
                if (lectureAudio!!.audios!!.size > 1) {
                    seekTo(progress)
                } else {
                    audioPlayer.seekTo(progress)
                }
            }
        })
    }

    /**
     * Subtracts file lengths until the position falls inside one file, then starts that file at
     * the remaining offset. With lengths 60, 120 and 90 and a progress of 150000, the first file
     * leaves 90000, which is less than 120000, so the second file starts at 90000. A position at
     * or past the total matches no file, and nothing happens.
     */
    fun seekTo(progress: Int) {
        val audios = lectureAudio?.audios!!
        if (audios.size <= 1) { // 一个音频不计算。
            return
        }
        var duration = progress
        var i = 0
        while (i < audios.size) {
            val audio = audios[i]
            val remaining = duration - audio.length * 1000
            if (remaining < 0) {
                playAudioAt(audios, i)
                // The seek position is set after playAudioAt has started the file.
                audioPlayer.setSeekPosition(duration)// 设置拖动值
                break
            }
            i++
            duration = remaining
        }
    }

}
