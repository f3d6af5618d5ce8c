/*
 * Shows a like icon next to a count and switches colors and icon between a liked and an unliked
 * state. The constructor reads colors, drawables, icon size and corner radii from styled
 * attributes, then inflates the like_button layout and keeps its icon and count views. bindLike
 * picks the liked or unliked path from the model's is_like flag. It always sets likeCount before
 * the show methods copy that text into the count view. bindCount changes only the number,
 * animating up or down against the value currently displayed.
 */
package com.calvonia.widget.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView

import com.calvonia.R
import com.calvonia.classroom.model.Like

import me.shetj.qmui.layout.QMUILinearLayout

class LikeButton : QMUILinearLayout {

    private var iconWidth = 5
    private var iconHeight = 5
    private var unlikeColor = ContextCompat.getColor(context, android.R.color.darker_gray)
    private var likeColor = ContextCompat.getColor(context, android.R.color.holo_orange_dark)
    /**
     * Any value longer than three characters is capped, so "1000" becomes "999+" while "999" and
     * "-12" are kept as given.
     */
    var likeCount = ""
        set(value) {
            field = if (value.length > 3) {
                "999+"
            } else {
                value
            }
        }
    /**
     * Each lazy height reads the layout height at first access rather than at construction, so
     * before layout it is 0.
     */
    private val finalHeight by lazy {
        height
    }
    private val initialHeight by lazy {
        height
    }
    var enableTextAnimation = false

    private var onStartLike = {}
    private var onEndLike = {}
    private var onStartUnLike = {}
    private var onEndUnLike = {}

    /**
     * The radius is animated from startRadius to endRadius alongside the icon rotation; both radii
     * are read at first access, after the constructor has loaded them.
     */
    private val morphAnimator by lazy {
        AnimatorSet().apply {
            playTogether(
                    createRadiusAnimator(this@LikeButton, startRadius, endRadius),
                    createRotationAnimator(iconView))
            interpolator = AccelerateDecelerateInterpolator()
            addListener(animatorListener(
                    startListener = {
                    },
                    endListener = {
                    }
            ))
        }

    }

    private val revertAnimator by lazy {
        AnimatorSet().apply {
            playTogether(
                    createRadiusAnimator(this@LikeButton, endRadius, startRadius),
                    createWidthAnimator(this@LikeButton, collapsedWidth, expandedWidth),
                    createHeightAnimator(this@LikeButton, finalHeight, initialHeight))
            duration = 150
            interpolator = AccelerateDecelerateInterpolator()

            addListener(animatorListener(
                    startListener = {
                    },
                    endListener = {
                    }
            ))
        }
    }

    /**
     * The icon's target size is captured at first access, so accessing this before layout yields 0
     * to 0 animators.
     */
    private val iconGrowAnimator by lazy {
        AnimatorSet().apply {
            playTogether(
                    createWidthAnimator(iconView, 0, iconView.width),
                    createHeightAnimator(iconView, 0, iconView.height))
            duration = 250
            interpolator = OvershootInterpolator()
            addListener(animatorListener(
                    startListener = {
                    },
                    endListener = {
                    }
            ))
        }
    }

    private var likeDrawable: Drawable? = null
    private var unlikeDrawable: Drawable? = null

    private var startRadius = 0F
    private var endRadius = 0F
    private var expandedWidth: Int = 0
    private var collapsedWidth: Int = 0
    private lateinit var iconView: ImageView
    private lateinit var countView: AnimationTextView

    constructor(context: Context?) : this(context, null)

    @SuppressLint("ClickableViewAccessibility")
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {

        if (context != null) {
            // Each attribute falls back to the default given beside it; the TypedArray must not be
            // touched after recycle below.
            context.obtainStyledAttributes(attrs, R.styleable.LikeButton)?.let {
                likeColor = it.getColor(R.styleable.LikeButton_like_bg_color,
                        ContextCompat.getColor(context, android.R.color.holo_orange_dark))

                likeDrawable = it.getDrawable(R.styleable.LikeButton_like_img)

                // getDimension returns pixels as a Float, truncated here, so 5.9px becomes 5.
                iconWidth = it.getDimension(R.styleable.LikeButton_like_img_width, 5F).toInt()

                unlikeColor = it.getColor(R.styleable.LikeButton_unlike_bg_color,
                        ContextCompat.getColor(context, android.R.color.darker_gray))

                unlikeDrawable = it.getDrawable(R.styleable.LikeButton_unlike_img)

                iconHeight = it.getDimension(R.styleable.LikeButton_unlike_img_height, 5F).toInt()

                startRadius = it.getDimension(R.styleable.LikeButton_like_view_start_radius, 13F)

                endRadius =it.getDimension(R.styleable.LikeButton_like_view_end_radius, 13F)

                it.recycle()
            }
        }

        // With this as root the layout is attached here and the returned view is this layout
        // itself, so the lookups below search this view.
        val view = View.inflate(context, R.layout.like_button, this)

        iconView = view.findViewById<ImageView>(R.id.iv_icon).apply {
            setImageDrawable(unlikeDrawable)
        }

        countView = view.findViewById<AnimationTextView>(R.id.tv_count).apply {
            text = ""
        }

        // Turning clipping off lets the icon's 1.5x scale bounce draw beyond its own bounds
        // instead of being cut off.
        clipChildren = false
        clipToPadding = false
        (view as? ViewGroup)?.apply {
            clipChildren = false
            clipToPadding = false
        }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The count is refreshed from likeCount first, so callers must set likeCount before calling
     * this.
     */
    fun showLiked() {
        animateCountUp()
        countView.setTextColor(likeColor)
        iconView.setImageDrawable(likeDrawable)
    }

    fun showUnliked() {
        animateCountDown()
        countView.setTextColor(unlikeColor)
        iconView.setImageDrawable(unlikeDrawable)
    }

    /**
     * likeCount is assigned first because showUnliked reads it for the count text.
     */
    private fun applyUnlikedCount(count: Int) {
        likeCount = count.toString()
        showUnliked()
    }

    private fun applyLikedCount(count: Int) {
        likeCount = count.toString()
        showLiked()
        // The bounce plays only on the liked path, not when a count drops.
        playScaleBounce(iconView)
    }

    private fun playScaleBounce(view: View) {
        // Scale runs 0 to 1.5 to 1 over 400ms, so the icon grows from nothing, overshoots by half
        // and settles.
        ValueAnimator.ofFloat(0F, 1.5F, 1F).apply {
            duration = 400
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                view.scaleX = it.animatedValue as Float
                view.scaleY = it.animatedValue as Float
            }
        }.start()
    }

    private fun animateCountUp() {
        countView.apply {
            enableAnimation = enableTextAnimation
            animateType = 2
            text = likeCount
            visibility = View.VISIBLE
            // A 0 spec is MeasureSpec.UNSPECIFIED, letting the text measure at its natural size.
            measure(0, 0)
        }
    }

    private fun animateCountDown() {
        countView.apply {
            enableAnimation = enableTextAnimation
            animateType = 3
            text = likeCount
            // the capped "999+" text is not a number but still has to stay visible
            visibility = if (likeCount != "999+" && (likeCount.toIntOrNull()
                            ?: 0) <= 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * 图标旋转
     */
    private fun createRotationAnimator(target: ImageView) =
            ObjectAnimator.ofFloat(target, "rotation", 0f, -45f).apply {
                // One REVERSE repeat turns the icon to -45 degrees and back to 0.
                repeatCount = 1
                repeatMode = ValueAnimator.REVERSE
            }


    /**
     * 背景变圆
     */
    private fun createRadiusAnimator(target: QMUILinearLayout, startValue: Float, endValue: Float) =
            ObjectAnimator.ofFloat(target, "radius", startValue, endValue)


    /**
     * 视图宽度动画
     */
    private fun createWidthAnimator(target: View, startValue: Int, endValue: Int) =
            ValueAnimator.ofInt(startValue, endValue).apply {
                // Each frame passes the current integer width to the target.
                addUpdateListener { animator -> target.setViewWidth(animator.animatedValue as Int) }
            }

    /**
     * 视图高度度动画
     */
    private fun createHeightAnimator(target: View, startValue: Int, endValue: Int) =
            ValueAnimator.ofInt(startValue, endValue).apply {
                addUpdateListener { animator -> target.setViewHeight(animator.animatedValue as Int) }
            }

    fun bindLike(like: Like?) {
        // A null model leaves the view unchanged.
        like ?: return
        if (like.is_like) {
            applyLikedCount(like.count)
        } else {
            applyUnlikedCount(like.count)
        }
    }

    fun bindCount(like: Like?) {
        like ?: return
        likeCount = like.count.toString()
        // The new count is compared with the number still shown, not with likeCount: shown "3" and
        // new 5 animates up, while an equal 3 animates down. Shown "999+" parses as 0.
        if (like.count > (countView.text.toString().toIntOrNull() ?: 0)) {
            animateCountUp()
        } else {
            animateCountDown()
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // Returning true for every event keeps touches from ever reaching the child views, so this
        // layout handles them itself.
        return true
    }
}
