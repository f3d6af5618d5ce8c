/*
 * Draws its own text instead of the base TextView and cross-animates from the previous string to
 * the new one whenever the text changes. setText records the outgoing string and starts a 0-to-1
 * animator. Each animator tick stores the progress and invalidates the view, so onDraw paints the
 * old string fading out and the new one fading in. animateType chooses the scale and movement for
 * that transition. setTextColor keeps the outgoing colour so the old string fades in its own
 * colour, and with enableAnimation off the current text is simply drawn centred.
 */
package com.calvonia.widget.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import com.calvonia.R

class AnimationTextView : TextView {
    /**
     * Position of the most recent drawText; the fallback branch of onDraw redraws at it.
     */
    private var textX: Float = 0.toFloat()
    private var textY: Float = 0.toFloat()

    /**
     * Reused bounds buffer filled by getTextBounds in onDraw and in the attribute constructor.
     */
    private val textBounds: Rect by lazy { Rect() }
    private var progress: Float = 0.toFloat()
    /**
     * Separate anti-aliased Paint, because text is painted here rather than through the base
     * layout; size, colour and alpha are reset for each string drawn.
     */
    private val paint: Paint by lazy { Paint().apply { isAntiAlias = true } }
    /**
     * Last string handed to drawText; the fallback branch of onDraw draws it again.
     */
    private var displayText: String = ""
    /**
     * Text shown before the latest setText; empty until the text first changes, so the outgoing
     * pass draws nothing at first.
     */
    private var previousText: String = ""
    /**
     * Colour in effect before the latest setTextColor, used for the outgoing string.
     */
    private var lastTextColor = Color.BLACK
    /**
     * One animator per view, reused for every text change.
     */
    private val animator: ValueAnimator = ObjectAnimator.ofFloat(0f, 1f).apply {
        interpolator = AccelerateDecelerateInterpolator()
        addUpdateListener { animation ->
            progress = animation.animatedValue as Float
            invalidate()
        }
    }

    private var halfTextHeight: Int = 0

    /**
     * Selects one of the five modes handled in onDraw (1 to 5); any other value repeats the
     * previous frame's last drawText.
     */
    @AnimationType
    var animateType: Int = 1
    var enableAnimation: Boolean = true

    /**
     * super.onDraw is not called, so only the strings drawn here appear. Horizontal centring
     * subtracts half the measured width from width / 2.
     */
    override fun onDraw(canvas: Canvas?) {
        paint.getTextBounds(text.toString(), 0, text.toString().length, textBounds)
        // Half the bound height is added to the vertical middle to place the baseline, so the
        // glyphs sit roughly centred.
        halfTextHeight = textBounds.height() / 2

        // Current text only, at full size and opacity; progress is ignored here.
        if (!enableAnimation) {
            displayText = text.toString()
            paint.color = currentTextColor
            paint.alpha = 255
            paint.textSize = textSize
            textX = width / 2 - paint.measureText(text.toString()) / 2
            textY = (height / 2 + halfTextHeight).toFloat()
            canvas?.drawText(displayText, textX, textY, paint)
        } else {
            when (animateType) {
                // old text fades out while the new one fades in at the same place
                1 -> {
                    displayText = previousText
                    paint.color = lastTextColor
                    // Example at progress 0.25: old alpha (0.75 * 255).toInt() = 191 and new alpha
                    // 63, so the two sum to about 255 throughout.
                    paint.alpha = ((1 - progress) * 255).toInt()
                    paint.textSize = textSize
                    textX = width / 2 - paint.measureText(previousText) / 2
                    textY = (height + halfTextHeight - height / 2).toFloat()
                    canvas?.drawText(displayText, textX, textY, paint)

                    displayText = text.toString()
                    paint.color = currentTextColor
                    paint.alpha = (255 * progress).toInt()
                    paint.textSize = textSize
                    textX = width / 2 - paint.measureText(text.toString()) / 2
                    textY = (height + halfTextHeight - height / 2).toFloat()
                    canvas?.drawText(displayText, textX, textY, paint)
                }
                // old text shrinks upwards, new text grows in from the bottom
                2 -> {
                    displayText = previousText
                    paint.color = lastTextColor
                    paint.alpha = ((1 - progress) * 255).toInt()
                    // Old string shrinks from full size to 0 while its baseline rises from the
                    // middle at progress 0 to half a height above the top at progress 1.
                    paint.textSize = textSize * (1 - progress)
                    textX = width / 2 - paint.measureText(previousText) * (1 - progress) / 2
                    textY = (height * (1 - progress) + halfTextHeight - height / 2)
                    canvas?.drawText(displayText, textX, textY, paint)

                    displayText = text.toString()
                    paint.color = currentTextColor
                    paint.alpha = (255 * progress).toInt()
                    paint.textSize = textSize * progress
                    textX = width / 2 - paint.measureText(text.toString()) * progress / 2
                    // New baseline starts at height + halfTextHeight, below the view, and reaches
                    // the middle at progress 1.
                    textY = (height / 2 + (height / 2) * (1 - progress) + halfTextHeight)
                    canvas?.drawText(displayText, textX, textY, paint)
                }
                // old text shrinks downwards, new text grows in from the top
                3 -> {
                    displayText = previousText
                    paint.color = lastTextColor
                    paint.alpha = ((1 - progress) * 255).toInt()
                    paint.textSize = textSize * (1 - progress)
                    textX = width / 2 - paint.measureText(previousText) * (1 - progress) / 2
                    // Old baseline moves from the middle at progress 0 to height + halfTextHeight,
                    // below the view, at progress 1.
                    textY = (height / 2 + (height / 2) * progress + halfTextHeight)
                    canvas?.drawText(displayText, textX, textY, paint)

                    displayText = text.toString()
                    paint.color = currentTextColor
                    paint.alpha = (255 * progress).toInt()
                    paint.textSize = textSize * progress
                    textX = width / 2 - paint.measureText(text.toString()) * progress / 2
                    // New baseline starts at halfTextHeight near the top and reaches the middle at
                    // progress 1.
                    textY = (height / 2 * progress + halfTextHeight)
                    canvas?.drawText(displayText, textX, textY, paint)
                }
                // old text moves out to the right, new text comes in from the left
                4 -> {
                    displayText = previousText
                    paint.color = lastTextColor
                    paint.alpha = ((1 - progress) * 255).toInt()
                    paint.textSize = textSize * (1 - progress)
                    // Adding width / 2 * progress slides the old string from centred to the right
                    // edge by progress 1.
                    textX = width / 2 - paint.measureText(previousText) * (1 - progress) / 2 + width / 2 * progress
                    textY = (height / 2 + halfTextHeight).toFloat()
                    canvas?.drawText(displayText, textX, textY, paint)

                    displayText = text.toString()
                    paint.color = currentTextColor
                    paint.alpha = (255 * progress).toInt()
                    paint.textSize = textSize * progress
                    // Starts at x = 0, the left edge, and ends centred at progress 1, when size
                    // and measured width are full.
                    textX = 0 - paint.measureText(text.toString()) * progress / 2 + width / 2 * progress
                    textY = (height / 2 + halfTextHeight).toFloat()
                    canvas?.drawText(displayText, textX, textY, paint)
                }
                // old text moves out to the left, new text comes in from the right
                5 -> {
                    displayText = previousText
                    paint.color = lastTextColor
                    paint.alpha = ((1 - progress) * 255).toInt()
                    paint.textSize = textSize * (1 - progress)
                    // Subtracting width / 2 * progress moves the old string left until x reaches 0
                    // at progress 1.
                    textX = width / 2 - paint.measureText(previousText) * (1 - progress) / 2 - width / 2 * progress
                    textY = (height / 2 + halfTextHeight).toFloat()
                    canvas?.drawText(displayText, textX, textY, paint)

                    displayText = text.toString()
                    paint.color = currentTextColor
                    paint.alpha = (255 * progress).toInt()
                    paint.textSize = textSize * progress
                    // Starts at x = width, the right edge, and ends about centred at progress 1.
                    textX = width - paint.measureText(text.toString()) * progress / 2 - width / 2 * progress
                    textY = (height / 2 + halfTextHeight).toFloat()
                    canvas?.drawText(displayText, textX, textY, paint)
                }
                else -> {
                    // Repeats the last drawText with the string, position and paint left by the
                    // previous draw.
                    canvas?.drawText(displayText, textX, textY, paint)
                }
            }
        }
    }

    override fun setTextColor(color: Int) {
        // Read before super applies the new colour, so the outgoing string keeps its old colour.
        lastTextColor = currentTextColor
        super.setTextColor(color)
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val typedArray = context?.obtainStyledAttributes(attrs, R.styleable.AnimationTextView)
        typedArray?.let {
            // Attributes are read by styleable index; the size is kept only if larger than the one
            // the base constructor already set, so it can enlarge the text but not shrink it.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(typedArray.getDimension(2, 14f), this@AnimationTextView.textSize))
            enableAnimation = typedArray.getBoolean(0, true)
            animateType = typedArray.getInt(3, 1)
            // Recycled after the reads, as TypedArray requires; it must not be used afterwards.
            typedArray.recycle()
        }
        paint.getTextBounds(text.toString(), 0, text.toString().length, textBounds)
        halfTextHeight = textBounds.height() / 2
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setText(text: CharSequence?, type: BufferType?) {
        // Equal text returns early, leaving previousText and the running animation untouched.
        if (text == this@AnimationTextView.text) {
            return
        }
        // Captured before super.setText replaces the text; onDraw draws it as the outgoing string.
        previousText = this@AnimationTextView.text?.toString() ?: ""
        super.setText(text, type)
        // Restarts progress at 0. Each update invalidates, which drives onDraw. The animator is
        // still null while the base constructor applies the initial text.
        @Suppress("UNNECESSARY_SAFE_CALL")
        animator?.start()
    }

    companion object {
        /**
         * Source retention only, so it adds no runtime check on animateType values.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class AnimationType
    }
}
