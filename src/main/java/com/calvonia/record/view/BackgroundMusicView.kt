/*
 * Shows the chosen background music on a recording screen: its title, a play/pause button, a
 * volume seek bar and a played/total time label. Once setRecordUtil links a RecordManager, the
 * view takes that manager's session as its player, registers itself as a listener, and restores
 * the music and volume saved in PreferenceHelper. Picking music through playMusic can store it,
 * hands a cached proxy URL to the manager and swaps this view in for addMusicView. The listener
 * callbacks only update the play icon and the time label, posting each change to the main thread.
 */
package com.calvonia.record.view

import android.content.Context
import android.support.v7.widget.AppCompatImageView
import android.text.TextUtils
import android.transition.TransitionManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.calvonia.R
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.record.model.Music
import com.calvonia.record.model.getCacheUrl
import com.calvonia.record.utils.MediaUtils
import com.calvonia.record.utils.RecordManager
import com.calvonia.record.utils.VideoCacheManager
import com.calvonia.widget.dialog.BgMusicDialog
import com.calvonia.widget.touch.TouchAnimator
import com.util.string.GsonKit
import com.util.toast.ToastUtil

import io.reactivex.android.schedulers.AndroidSchedulers

import me.shetj.a.d
import me.shetj.b.b

class BackgroundMusicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), View.OnClickListener, b {

    /**
     * Optional collaborators set by the host; while they are null, the dialog calls and the swap
     * with addMusicView are skipped.
     */
    private var musicDialog: BgMusicDialog? = null
    private var addMusicView: LinearLayout? = null

    /**
     * Null until setRecordUtil is called; every recording action in this view is skipped while it
     * is null.
     */
    private var recordUtil: RecordManager? = null

    fun setAddMusicView(addMusicView: LinearLayout) {
        this.addMusicView = addMusicView
    }

    fun setDialog(musicDialog: BgMusicDialog) {
        this.musicDialog = musicDialog
    }

    /**
     * Must be called after construction to wire up the manager, because nothing is played or
     * restored before it. The seek bar listener maps each progress percentage to a volume scale,
     * e.g. 45 gives 45 / 300 = 0.15, and saves the value only when the drag ends, so positions
     * passed during the drag are not stored.
     */
    fun setRecordUtil(value: RecordManager?) {
        recordUtil = value
        player = value?.getRecorderSession()
        value?.addListener(this)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                voiceView.text = "$progress%"
                value?.setVolumeScale(progress / volumeScale)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    value?.setVolumeScale(it.progress / volumeScale)
                    voiceView.text = "${it.progress}%"
                    saveVolume(it.progress)
                }
            }
        })
        // The listener is already installed, so setting the progress can fire onProgressChanged.
        // The text and volume are still set directly in case the saved value equals the current
        // progress and no callback runs. With nothing saved this is 30, which gives a volume scale
        // of 0.1.
        val savedVolume = savedVolume
        seekBar.progress = savedVolume
        voiceView.text = "$savedVolume%"
        value?.setVolumeScale(savedVolume / volumeScale)
        // Restores the last saved music without saving it again or showing the switch toast, and
        // marks it as selected in the dialog.
        bgMusic?.let {
            playMusic(it, false)
            musicDialog?.setBgMusic(it)
        }
    }

    /**
     * Music currently loaded; null means nothing is chosen, and the play button then does nothing.
     */
    private var currentMusic: Music? = null

    // Divisor turning the seek bar percentage into the player's volume
    private val volumeScale = 300f
    /**
     * Taken from the manager's recorder session in setRecordUtil, and null until then.
     */
    private var player: d? = null

    private var playButton: AppCompatImageView

    private var changeButton: TextView

    private var seekBar: SeekBar

    private var musicNameView: TextView

    private var voiceView: TextView

    private var timeView: TextView

    init {
        // Inflated without a parent and then added as the only child, so this FrameLayout wraps
        // the whole layout.
        val inflate: View = LayoutInflater.from(context).inflate(R.layout.bg_music_view, null)
        playButton = inflate.findViewById(R.id.iv_play)
        changeButton = inflate.findViewById(R.id.iv_change)
        seekBar = inflate.findViewById(R.id.seekBar)
        musicNameView = inflate.findViewById(R.id.tv_music_name)
        voiceView = inflate.findViewById(R.id.tv_voice)
        timeView = inflate.findViewById(R.id.tv_time_progress)
        addView(inflate)

        playButton.setOnClickListener(this)
        changeButton.setOnClickListener(this)
        // Fades the change button while it is pressed, and returns the animator's result as the
        // touch handling result.
        changeButton.setOnTouchListener { v, event ->
            TouchAnimator.animateAlpha(changeButton, event, pressedAlpha = 0.8f)
        }

    }

    /**
     * Hides this view in favour of addMusicView with an animated transition. It then forgets the
     * music and overwrites the stored entry, so bgMusic yields null and no music is restored
     * later. The cast needs the view to be attached to a ViewGroup parent.
     */
    fun clearMusic() {
        if (visibility == VISIBLE) {
            TransitionManager.beginDelayedTransition(parent as ViewGroup)
            visibility = GONE
            addMusicView?.visibility = View.VISIBLE
        }
        currentMusic = null
        PreferenceHelper.putString("record_bg_music", "")
    }

    fun resetProgress() {
        val music = currentMusic ?: return
        // Resets only the elapsed half of the label and keeps the track's duration as stored on
        // the music.
        timeView.text = MediaUtils.formatClock(0) + "/" + music.duration
    }

    //是否存储当前点击的音乐
    fun playMusic(music: Music, save: Boolean) {
        // Music without a URL is ignored entirely, with no change to state, labels or visibility.
        if (music.url == null) {
            return
        }
        if (save) {
            // The toast appears only when a previous track is replaced, not for the first choice.
            if (currentMusic != null) {
                ToastUtil.showSuccess(context, "已切换背景音乐", Toast.LENGTH_SHORT)
            }
            saveMusic(music)
        }
        currentMusic = music
        musicNameView.text = music.title
        timeView.text = MediaUtils.formatClock(0) + "/" + music.duration
        // Points the manager at the cached proxy URL before the view is revealed.
        loadCachedUrl(music)
        // Reveals the view only when it was hidden, swapping it with addMusicView under an
        // animated transition.
        if (this.visibility == View.GONE) {
            TransitionManager.beginDelayedTransition(parent as ViewGroup)
            visibility = VISIBLE
            addMusicView?.visibility = View.GONE
        }
        musicDialog?.dismiss()
    }

    private fun saveMusic(music: Music) {
        PreferenceHelper.putString("record_bg_music", GsonKit.objectToJson(music))
    }

    /**
     * Reads back from JSON the music stored by saveMusic; an empty stored value means there is
     * none.
     */
    private val bgMusic: Music?
        get() {
            val bgMusicStr: String = PreferenceHelper.getString("record_bg_music", "");
            if (TextUtils.isEmpty(bgMusicStr)) {
                return null
            }
            return GsonKit.jsonToBean(bgMusicStr, Music::class.java)
        }

    private fun releasePlayer() {
        player?.h();
    }

    private fun saveVolume(volume: Int) {
        PreferenceHelper.putInt("record_bg_music_volume", volume)
    }

    /**
     * Stored seek bar percentage, 30 when it was never saved.
     */
    private val savedVolume: Int
        get() {
            return PreferenceHelper.getInt("record_bg_music_volume", 30)
        }

    /**
     * The play button does nothing until both a music and a manager are set. When the manager
     * cannot pause, recording is started and playback resumed. Otherwise the player's state
     * decides which call is made, and in one branch the manager is marked cancelled.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.iv_play -> {
                if (currentMusic != null) {
                    recordUtil?.let { recordManager ->
                        if (!recordManager.canPause()) {
                            recordManager.start()
                            resumePlayback()
                        } else {
                            player?.let {
                                if (!it.a()) {
                                    it.e()
                                    recordUtil?.cancelled = true
                                } else {
                                    if (it.b()) {
                                        it.g()
                                    } else {
                                        it.h()
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // Stops the player and pauses recording before the picker dialog opens, so nothing
            // plays while a new track is chosen.
            R.id.iv_change -> {
                releasePlayer()
                recordUtil?.pauseRecording()
                musicDialog?.show()

            }
        }
    }

    /**
     * Shares the first two branches of the play click but does nothing in the remaining case. It
     * then re-applies the seek bar volume, e.g. progress 60 gives 0.2.
     */
    private fun resumePlayback() {
        player?.let {
            if (!it.a()) {
                it.e()
                recordUtil?.cancelled = true
            } else {
                if (it.b()) {
                    it.g()
                }
            }
        }
        recordUtil?.setVolumeScale(seekBar.progress / volumeScale)
    }

    /**
     * Routes the music's cache URL through VideoCacheManager and gives the resulting proxy URL to
     * the manager as its cache path, then re-applies the current volume.
     */
    private fun loadCachedUrl(music: Music) {
        val proxyUrl = VideoCacheManager.getInstance().getProxyUrl(context, music.getCacheUrl())
        recordUtil?.setCachePath(proxyUrl)
        recordUtil?.setVolumeScale(seekBar.progress / volumeScale)
    }

    /**
     * Errors are ignored, so the icon and labels keep their last state.
     */
    override fun a(throwable: Exception) {
    }

    /**
     * Each listener callback posts its view update to the main thread, because views may be
     * changed only there, whichever thread the manager calls from. This callback and d() show the
     * pause icon.
     */
    override fun a(url: String, duration: Int) {
        AndroidSchedulers.mainThread().scheduleDirect {
            playButton.setImageResource(R.drawable.icon_pause_bg_music)
        }
    }

    /**
     * c(), e() and f() each switch back to the play icon.
     */
    override fun c() {
        AndroidSchedulers.mainThread().scheduleDirect {
            playButton.setImageResource(R.drawable.icon_play_bg_music)
        }
    }

    override fun d() {
        AndroidSchedulers.mainThread().scheduleDirect {
            playButton.setImageResource(R.drawable.icon_pause_bg_music)
        }
    }

    override fun e() {
        AndroidSchedulers.mainThread().scheduleDirect {
            playButton.setImageResource(R.drawable.icon_play_bg_music)
        }
    }

    override fun f() {
        AndroidSchedulers.mainThread().scheduleDirect {
            playButton.setImageResource(R.drawable.icon_play_bg_music)
        }
    }

    /**
     * Converts milliseconds to whole seconds with integer division before formatting, e.g. 65999
     * and 125000 become 65 and 125.
     */
    override fun a(currentDuration: Int, totalDuration: Int) {
        AndroidSchedulers.mainThread().scheduleDirect {
            timeView.text = MediaUtils.formatClock(currentDuration / 1000) + "/" + MediaUtils.formatClock(totalDuration / 1000)
        }
    }

}
