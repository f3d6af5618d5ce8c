/*
 * Wraps a SpeedSeekBar inflated from a layout together with a TextView popup that floats above the
 * thumb while the user drags. The attribute-reading constructor fills the thumb, text-size and
 * background fields first, and setupViews then copies them onto the inflated children, so those
 * fields must be set before setupViews runs. During a drag the seek bar's listeners drive the
 * popup. Starting and stopping tracking shows and hides it through a delayed transition, thumb
 * movement recenters it horizontally, and time-text changes update its label only while it is
 * visible.
 */
package com.calvonia.widget.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.calvonia.R
import com.util.display.ScreenUtil

class BubbleSeekBarLayout : FrameLayout {

    private val screenWidth: Int by lazy {
        ScreenUtil.screenWidth
    }
    /**
     * Pixel defaults converted from sp; the one- and three-argument constructors read no
     * attributes, so they keep these values.
     */
    private var drawTextSize: Int = ScreenUtil.sp2px(8f)
    private var popUpTextSize = ScreenUtil.sp2px(12f)
    /**
     * Fallback popup label used when onTimeTextChanged receives null; it is refreshed from the
     * seek bar on every touch event.
     */
    private var currentTimeStr: String = "00:00/00:00"

    var seekBar: SpeedSeekBar? = null
    private var popUpView: TextView? = null
    private var thumbMaxHeight: Float = 0f
    private var thumbMaxWidth: Float = 0f
    private var thumbDrawable: Drawable? = null
    private var popUpBackground: Drawable? = null

    constructor(context: Context) : super(context) {
        setupViews()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // indices into R.styleable.BubbleSeekBarLayout
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBarLayout)
        // Attributes are read by position in R.styleable.BubbleSeekBarLayout, so reordering the
        // declare-styleable entries changes what each index reads. Defaults are raw pixels, not
        // dp, except the popup text size, which stays 14sp.
        thumbMaxHeight = typedArray.getDimension(5, 8f)
        thumbMaxWidth = typedArray.getDimension(7, 8f)
        // toInt truncates toward zero, so a 10.7px dimension becomes 10.
        drawTextSize = typedArray.getDimension(6, 10f).toInt()
        thumbDrawable = typedArray.getDrawable(4)
        popUpTextSize = typedArray.getDimension(2, ScreenUtil.sp2px(14f).toFloat()).toInt()
        popUpBackground = typedArray.getDrawable(0)
        // Recycled before setupViews because every value it needs has already been copied into
        // fields.
        typedArray.recycle()
        setupViews()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupViews()
    }

    /**
     * Inflates the layout straight into this FrameLayout, so both children become its own children
     * and can be found by id.
     */
    private fun setupViews() {
        View.inflate(context, R.layout.bubble_seek_bar, this).apply {
            val seekBarTmp = findViewById<SpeedSeekBar>(R.id.sb_custom_seek_bar)
            seekBarTmp.thumbMaxHeight = thumbMaxHeight
            seekBarTmp.thumbMaxWidth = thumbMaxWidth
            seekBarTmp.drawTextSize = drawTextSize
            // Overrides the thumb only when an attribute supplied one; otherwise the layout's own
            // thumb stays.
            thumbDrawable?.let { seekBarTmp.setThumb(it) }
            seekBar = seekBarTmp

            val popUpViewTmp = findViewById<TextView>(R.id.tv_pop_up_custom_seek_bar)
            popUpViewTmp.setTextSize(TypedValue.COMPLEX_UNIT_PX, popUpTextSize.toFloat())
            popUpBackground?.let { popUpViewTmp.background = it }
            popUpView = popUpViewTmp

            seekBar?.let {
                it.setOnThumbChange(object : SpeedSeekBar.ThumbChangeListener {
                    /**
                     * 每个滑动的item对应的label的位置
                     */
                    override fun onThumbPositionChanged(position: Int, progress: Int) {
                        // Centers the popup on the thumb: with the thumb at x=200 and a popup 61px
                        // wide, width/2 is 30 and x becomes 170. Before the first layout pass the
                        // width is 0, so the popup's left edge sits at the thumb.
                        popUpView?.let { view -> view.x = position.toFloat() - view.width / 2 }
                    }

                    @SuppressLint("ClickableViewAccessibility")
                    override fun onTimeTextChanged(timeText: String?) {
                        // Skipping updates while hidden means only an active drag changes the
                        // label.
                        if (popUpView?.visibility == View.VISIBLE) {
                            popUpView?.text = timeText ?: currentTimeStr
                        }
                    }
                })
                it.addOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                        // Starts a transition on the popup's parent so the visibility change that
                        // follows is animated rather than instant.
                        TransitionManager.beginDelayedTransition(popUpView?.parent as? ViewGroup)
                        popUpView?.visibility = View.VISIBLE
                    }
                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        TransitionManager.beginDelayedTransition(popUpView?.parent as? ViewGroup)
                        // INVISIBLE rather than GONE keeps the popup's space, so the layout does
                        // not shift when a drag ends.
                        popUpView?.visibility = View.INVISIBLE
                    }
                })
                // Copies the seek bar's current time text on each touch event and returns false,
                // so the seek bar still handles the touch itself.
                it.setOnTouchListener { _, _ ->
                    currentTimeStr = it.currentTimeStr
                    false
                }
            }
        }
    }
}
