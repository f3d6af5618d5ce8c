/*
 * Provides a full-screen white overlay with large, centred, selectable text in a scroll view and a
 * close button at the bottom start. The view starts transparent. show() reveals it as a circle
 * growing from the parent's centre while fading it and the button in. hide(), also called by the
 * button, shrinks the circle and fades the view before setting GONE. The `expanded` flag, flipped
 * when each animation starts, turns repeated calls into no-ops, and below Lollipop the circle is
 * imitated by animating `path`, which onDraw clips the canvas to.
 */
package com.calvonia.channel.fragment

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.util.toPixels
import com.util.display.ScreenUtil
import com.util.log.LogUtil
import kotlin.math.sqrt

class TextEnlargeDialogView: FrameLayout {

    constructor(context: Context): super(context) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initViews()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        initViews()
    }
    private lateinit var fab: FloatingActionButton
    private lateinit var scrollView: ScrollView
    private lateinit var textView: TextView

    /**
     * Writes straight into the TextView, which exists from construction since every constructor
     * calls initViews.
     */
    var content: String? = ""
        set(value) {
            field = value
            textView.text = value
        }

    /**
     * Flipped at animation start rather than end, so a second show() during the reveal returns
     * early, and show() may interrupt a running hide().
     */
    private var expanded = false

    val isExpanded: Boolean
        get() = expanded

    private fun initViews() {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        background = ColorDrawable(ContextCompat.getColor(context, R.color.white))
        // Fully transparent until show() animates alpha up; the view itself is not hidden here.
        alpha = 0f

        scrollView = ScrollView(context).apply {
            val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            }
            layoutParams = lp
            setPadding(16.toPixels(), 0, 0, 0)
        }

        textView = TextView(context).apply {
            text = content
            textSize = 24f
            setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
            setPadding(0, 0, 0, 16.toPixels())
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(context, R.color.weike_text_main))
            setTextIsSelectable(true)
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                val margin = 16.toPixels()
                setMargins(margin, margin, margin, 0)
            }
            layoutParams = lp
        }

        fab = FloatingActionButton(context).apply {
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                val margin = 16.toPixels()
                gravity = Gravity.START or Gravity.BOTTOM
                setMargins(margin, margin, margin, margin)
            }
            layoutParams = lp
            setImageResource(R.drawable.ic_close_note_list)
            setBackgroundColor(Color.parseColor("#16161A"))
            // The close button only hides the overlay; nothing here removes it from its parent.
            setOnClickListener { this@TextEnlargeDialogView.hide() }
        }

        // The button is added after the scroll view so it is drawn over the text.
        addView(scrollView)
        addView(fab)
        scrollView.addView(textView)
    }


    private val paint by lazy { Paint().apply { color = Color.RED } }
    /**
     * Built lazily from the size at first access as a zero-radius circle; the pre-Lollipop
     * animators in show() and hide() replace it with a centred circle each frame.
     */
    private val path by lazy {
        Path().apply { addCircle(width.toFloat(), height.toFloat(), 0f, Path.Direction.CW) }
    }

    override fun onDraw(canvas: Canvas?) {
        // From Lollipop on, this clip is skipped, since the reveal is done by ViewAnimationUtils.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) canvas?.clipPath(path)
        super.onDraw(canvas)
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun show() {
        if (expanded) return

        // Requires a ViewGroup parent, whose size sets the reveal: for a 1080 x 1920 parent the
        // circle is centred at (540, 960) and grows from 0 to sqrt(1080*1080 + 1920*1920) ≈ 2203
        // px, the full diagonal, which covers the view from its centre.
        val parentWidth = (parent as ViewGroup).width
        val parentHeight = (parent as ViewGroup).height
        val anim: Animator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            anim = ViewAnimationUtils.createCircularReveal(this, parentWidth / 2, parentHeight / 2, 0f, sqrt((parentWidth * parentWidth + parentHeight * parentHeight).toFloat()))
        } else {
            anim = ValueAnimator.ofFloat(0f, sqrt((parentWidth * parentWidth + parentHeight * parentHeight).toFloat()))
            anim.addUpdateListener { valueAnimator ->
                val radius = valueAnimator.animatedValue as Float
                LogUtil.info("TextEnlargeDialogView::show", "radius = $radius")
                path.reset()
                path.addCircle((parentWidth / 2).toFloat(), (parentHeight / 2).toFloat(), radius, Path.Direction.CCW)
                path.close()
                postInvalidateOnAnimation()
            }
        }

        val animatorSet = AnimatorSet()

        // Sets the view's property; the local `alpha` declared next shadows it within this method.
        alpha = 1f
        val alpha = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f)//显示
        val fadeInX = ObjectAnimator.ofFloat(fab, "scaleX", 0f, 1f)
        val fadeInY = ObjectAnimator.ofFloat(fab, "scaleY", 0f, 1f)
        val fabAlpha = ObjectAnimator.ofFloat(fab, "alpha", 0f, 1f)
        animatorSet.interpolator = FastOutSlowInInterpolator()
        animatorSet.duration = 1000
        // All five animators share the 1000 ms duration and the interpolator set on the set.
        animatorSet.playTogether(alpha, fadeInX, fadeInY, fabAlpha, anim)
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                expanded = true
                // Undoes the GONE left by a previous hide().
                visibility = View.VISIBLE
            }
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {}
            override fun onAnimationCancel(animation: Animator?) {}
        })

        animatorSet.start()
        // Tracked only for shows that pass the expanded check.
        MTA.trackEvent("cl_text_enlarge_v")
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    fun hide() {
        // Unlike show(), the radius comes from this view's own size, running from the full
        // diagonal down to 0 over 350 ms.
        if (!expanded) return

        val anim: Animator?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            anim = ViewAnimationUtils.createCircularReveal(this, width / 2, height / 2, sqrt((width * width + height * height).toFloat()), 0f)
        } else {
            anim = ValueAnimator.ofFloat(sqrt((width * width + height * height).toFloat()), 0f)
            anim.addUpdateListener { valueAnimator ->
                val radius = valueAnimator.animatedValue as Float
                LogUtil.info("TextEnlargeDialogView::show", "radius = $radius")
                path.reset()
                path.addCircle((width / 2).toFloat(), (height / 2).toFloat(), radius, Path.Direction.CW)
                postInvalidateOnAnimation()
            }
        }

        val animatorSet = AnimatorSet()
        // Fades only to 0.35, so the shrinking circle stays partly visible until it closes.
        val alpha = ObjectAnimator.ofFloat(this, "alpha", 1f, .35f)

        animatorSet.interpolator = FastOutSlowInInterpolator()
        animatorSet.duration = 350
        animatorSet.playTogether(alpha, anim)

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
                expanded = false
            }
            override fun onAnimationRepeat(animation: Animator?) {
            }
            override fun onAnimationEnd(animation: Animator?) {
                // GONE is set only after the shrink finishes, so the animation stays visible,
                // and not at all if show() has started again meanwhile.
                if (!expanded) visibility = View.GONE
            }
            override fun onAnimationCancel(animation: Animator?) {
            }
        })
        animatorSet.start()
    }

}
