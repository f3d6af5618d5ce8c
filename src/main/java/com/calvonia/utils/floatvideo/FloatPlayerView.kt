/*
 * Hosts one FloatingVideo child that fills a frame whose drawing is clipped to a rounded
 * rectangle. playUrl starts the stream and registers callbacks that report the playing state of
 * FloatVideoManager.lectureId to TimeHelper. Both a play error and a finished stream schedule a
 * restart three seconds later through retryPlay, and pendingRetry holds at most one waiting
 * restart. onSizeChanged rebuilds the clip path that dispatchDraw applies, and detaching cancels
 * any waiting restart.
 */
package com.calvonia.utils.floatvideo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import com.calvonia.classroom.helper.TimeHelper
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.setVisibleOrInvisible
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.listener.GSYVideoProgressListener

class FloatPlayerView: FrameLayout {

    /**
     * Corner radius in pixels, converted from 5 and used for both axes of the rounded clip.
     */
    private val cornerRadius = CountTextFormatter.toPixels(5).toFloat()

    private var clipPath: Path? = null

    private var clipBounds: RectF? = null

    private var video: FloatingVideo? = null

    private var pendingRetry: Runnable? = null

    /**
     * Each constructor runs initViews, so the path, bounds and child exist before playUrl,
     * onSizeChanged or dispatchDraw dereference them with !!.
     */
    constructor(context: Context?):super(context!!){
        initViews()
    }

    constructor(context: Context?,attrs: AttributeSet?):super(context!!,attrs){
        initViews()
    }

    constructor(context: Context?,attrs: AttributeSet?,defStyleAttr: Int):super(context!!,attrs,defStyleAttr){
        initViews()
    }

    private fun initViews() {
        clipPath = Path()
        clipBounds = RectF()
        video = FloatingVideo(context)
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT).apply {
            gravity = Gravity.CENTER
        })
    }

    fun playUrl(url: String){
        video!!.setUp(url,false,"")
        video!!.setIsTouchWiget(false)
        video!!.startPlayLogic()
        video!!.setShowPauseCover(true)
        // lectureId is null only before FloatVideoManager.setData first runs; after that it holds
        // the lecture id or -1, so these blocks reach TimeHelper.
        video?.setVideoAllCallBack(object : GSYSampleCallBack(){
            // Only this callback also marks the lecture as current; the others only switch its
            // playing flag.
            override fun onPrepared(url: String?, vararg objects: Any?) {
                super.onPrepared(url, *objects)
                FloatVideoManager.lectureId?.let {
                    TimeHelper.getInstance().setCurLectureId(it)
                    TimeHelper.getInstance().setPlaying(it, true)
                }
            }

            override fun onClickResume(url: String?, vararg objects: Any?) {
                super.onClickResume(url, *objects)
                FloatVideoManager.lectureId?.let {
                    TimeHelper.getInstance().setPlaying(it, true)
                }
            }

            override fun onClickStop(url: String?, vararg objects: Any?) {
                super.onClickStop(url, *objects)
                FloatVideoManager.lectureId?.let {
                    TimeHelper.getInstance().setPlaying(it, false)
                }
            }

            override fun onPlayError(url: String?, vararg objects: Any?) {
                super.onPlayError(url, *objects)
                retryPlay(url)
                FloatVideoManager.lectureId?.let {
                    TimeHelper.getInstance().setPlaying(it, false)
                }
            }

            // Completion hides the video and schedules the same restart as an error, so the stream
            // replays after three seconds.
            override fun onAutoComplete(url: String?, vararg objects: Any?) {
                super.onAutoComplete(url, *objects)
                video?.setVisibleOrInvisible(false)
                video?.setPlayingState(false)
                retryPlay(url)
                FloatVideoManager.lectureId?.let {
                    TimeHelper.getInstance().setPlaying(it, false)
                }
            }
        })

        video?.setGSYVideoProgressListener(object : GSYVideoProgressListener{
            // The first progress tick after a restart makes the hidden video visible again.
            override fun onProgress(progress: Int, secProgress: Int, currentPosition: Int, duration: Int) {
                video?.setVisibleOrInvisible(true)
                video?.setPlayingState(true)
            }
        })
    }

    // Restarts playback of the given url after a short delay.
    private fun retryPlay(url: String?){
        // Cancels any earlier waiting restart, so repeated errors leave one queued.
        pendingRetry?.let { video?.removeCallbacks(it) }
        val retry = Runnable {
            // Cleared when it runs, so onDetachedFromWindow cancels only a restart that is still
            // waiting.
            pendingRetry = null
            video?.setUp(url,false,"")
            video?.startPlayLogic()
        }
        pendingRetry = retry
        video?.postDelayed(retry,3000)

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.i("FloatPlayerView","onAttachedToWindow")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.i("FloatPlayerView","onDetachedFromWindow")
        // The child video is detached before this runs, so the retry is removed through this view.
        pendingRetry?.let { removeCallbacks(it) }
        pendingRetry = null
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // For example, a 320 by 180 view gets a rounded rectangle from (0,0) to (320,180).
        clipPath?.reset()
        clipBounds?.set(0f,0f,w.toFloat(),h.toFloat())
        clipPath?.addRoundRect(clipBounds,cornerRadius,cornerRadius,Path.Direction.CW)
    }

    // Clips the children to the rounded outline.
    override fun dispatchDraw(canvas: Canvas) {
        // save and restore keep the clip to the children drawn here.
        canvas.save()
        canvas.clipPath(clipPath!!)
        super.dispatchDraw(canvas)
        canvas.restore()
    }
}
