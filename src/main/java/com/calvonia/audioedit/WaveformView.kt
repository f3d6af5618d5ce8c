package com.calvonia.audioedit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.calvonia.R

/**
 * 绘制录音的波形图。
 *
 * One waveform pixel is one decoder frame of the SoundFile (samplesPerFrame samples, about 26 ms
 * at 44.1 kHz), drawn zoom screen pixels wide. The page scrolls it through setOffsets and keeps
 * the markers and the play head itself; this view converts between waveform pixels and time,
 * draws the frames, the selection between the markers and the play head, and reports touches,
 * flings and pinches to its WaveformListener. After a cut, setSelection drops the frames of the
 * cut span so the waveform matches the new file; reset brings back the frames of the original.
 */
class WaveformView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    /**
     * 波形图的触摸、缩放和绘制回调
     */
    interface WaveformListener {
        fun waveformTouchStart(x: Float)

        fun waveformTouchMove(x: Float)

        fun waveformTouchEnd()

        fun waveformFling(x: Float)

        /**
         * Called at the end of every draw, so the page can move the waveform on for the next one.
         */
        fun waveformDraw()

        fun waveformZoomIn()

        fun waveformZoomOut()
    }

    /**
     * Screen pixels per waveform pixel.
     */
    val zoom: Int = 1

    /**
     * While true the play head is drawn at playPos instead of the centre line.
     */
    var playingSelection: Boolean = false

    /**
     * Play position in waveform pixels, used while playingSelection.
     */
    var playPos: Int = 0

    private var listener: WaveformListener? = null
    private var soundFile: SoundFile? = null
    private var originalFrames = IntArray(0)
    private val frames = FrameList(0)
    private var peak = 1
    private var density = 1f

    private var showSelection = false
    private var playing = false
    private var selectionStart = 0
    private var selectionEnd = 0
    private var offset = 0

    private val linePaint = Paint()
    private val selectedLinePaint = Paint()
    private val playbackPaint = Paint()

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
            listener?.waveformFling(velocityX)
            return true
        }
    })

    private val scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var startSpan = 0f

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            startSpan = detector.currentSpan
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Only a clear pinch counts: the fingers must move 20% apart or together.
            if (detector.currentSpan > startSpan * 1.2f) {
                listener?.waveformZoomIn()
            } else if (detector.currentSpan < startSpan * 0.8f) {
                listener?.waveformZoomOut()
            }
        }
    })

    init {
        linePaint.isAntiAlias = false
        linePaint.color = ContextCompat.getColor(context, R.color.waveform_unselected)
        selectedLinePaint.isAntiAlias = false
        selectedLinePaint.color = ContextCompat.getColor(context, R.color.waveform_selected)
        playbackPaint.isAntiAlias = false
        playbackPaint.color = ContextCompat.getColor(context, R.color.waveform_playback_indicator)
    }

    fun setListener(listener: WaveformListener) {
        this.listener = listener
    }

    /**
     * Keeps the file the frames come from; its sample rate fixes how long one waveform pixel is.
     */
    fun setSoundFile(soundFile: SoundFile) {
        this.soundFile = soundFile
    }

    /**
     * The frame peaks of the whole file, as SoundFile decoded them. They are also kept for reset.
     */
    fun setFramesForSync(frames: IntArray) {
        originalFrames = frames
        this.frames.clear()
        this.frames.addAll(frames)
        updatePeak()
        postInvalidate()
    }

    /**
     * Drops the frames between startSec and endSec, as the cut that ended there removed them from
     * the file.
     */
    fun setSelection(startSec: Double, endSec: Double) {
        val from = Math.max(0, secondsToPixels(startSec))
        val to = Math.min(frames.size(), secondsToPixels(endSec))
        if (from < to) {
            frames.removeRange(from, to)
            updatePeak()
        }
        invalidate()
    }

    /**
     * Back to the frames of the original file, with the scroll and the play head at the start.
     */
    fun reset() {
        frames.clear()
        frames.addAll(originalFrames)
        updatePeak()
        offset = 0
        playPos = 0
        playingSelection = false
        invalidate()
    }

    /**
     * Line widths follow the screen density.
     */
    fun setDensity(density: Float) {
        this.density = density
        playbackPaint.strokeWidth = density
        invalidate()
    }

    /**
     * The width of the waveform in waveform pixels, that is its number of frames.
     */
    fun getMaxPos(): Int {
        return frames.size()
    }

    fun pixelsToSeconds(pixels: Int): Double {
        return pixels * secondsPerFrame()
    }

    fun pixelsToMs(pixels: Int): Int {
        return (pixelsToSeconds(pixels) * 1000 + 0.5).toInt()
    }

    fun msToPixels(ms: Int): Int {
        return secondsToPixels(ms / 1000.0)
    }

    fun setShowSelection(show: Boolean) {
        showSelection = show
    }

    fun setPlaying(playing: Boolean) {
        this.playing = playing
    }

    /**
     * start and end are the marker centres in screen pixels, offset the scroll in waveform pixels.
     */
    fun setOffsets(start: Int, end: Int, offset: Int) {
        selectionStart = start
        selectionEnd = end
        this.offset = offset
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleGestureDetector.onTouchEvent(event)
        // A fling ends the gesture by itself, so touch end is not reported after it.
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.waveformTouchStart(event.x)
            MotionEvent.ACTION_MOVE -> listener?.waveformTouchMove(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.waveformTouchEnd()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerY = height / 2
        val maxHalfHeight = centerY - (4 * density).toInt()
        val values = frames.toArray()
        var x = 0
        while (x < width) {
            val index = x / zoom + offset
            if (index >= 0 && index < values.size) {
                // Frame peaks are scaled to the loudest frame, so it fills the height.
                val half = values[index] * maxHalfHeight / peak
                val paint = if (showSelection && x >= selectionStart && x < selectionEnd) selectedLinePaint else linePaint
                canvas.drawLine(x.toFloat(), (centerY - half).toFloat(), x.toFloat(), (centerY + half + 1).toFloat(), paint)
            }
            x++
        }
        // The play head: at playPos while a selection plays, else the centre line the page scrolls
        // the waveform under.
        val playX = if (playingSelection) ((playPos - offset) * zoom).toFloat() else (width / 2).toFloat()
        if (playing || !playingSelection) {
            canvas.drawLine(playX, 0f, playX, height.toFloat(), playbackPaint)
        }
        listener?.waveformDraw()
    }

    private fun secondsPerFrame(): Double {
        val sampleRate = soundFile?.sampleRate ?: 0
        val samplesPerFrame = soundFile?.samplesPerFrame ?: 1152
        // Without a sample rate the decoder's usual 26 ms per frame is assumed.
        return if (sampleRate > 0) samplesPerFrame.toDouble() / sampleRate else 0.026
    }

    private fun secondsToPixels(seconds: Double): Int {
        return (seconds / secondsPerFrame() + 0.5).toInt()
    }

    private fun updatePeak() {
        peak = Math.max(1, frames.toArray().maxOrNull() ?: 1)
    }
}
