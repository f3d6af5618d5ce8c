/*
 * Top-level Android view helpers, exported to Java as ViewUtilsKt, that toggle visibility, size
 * views through their layout params, enter immersive full screen, hide the keyboard, load cover
 * images with Glide, show an enlarged-text overlay on double tap and animate views in and out by
 * scaling. The visibility setters and the scale pair check the current state first, so a call that
 * matches it writes nothing or starts no animation. The layout helpers all create fresh
 * ViewGroup.LayoutParams when the view has none, and otherwise change the existing params and
 * assign them back so the view is laid out again. The receiver-style wrappers at the end delegate
 * to the two-argument functions.
 */
@file:JvmName("ViewUtilsKt")

package com.calvonia.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.view.GestureDetectorCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.calvonia.R
import com.calvonia.channel.fragment.TextEnlargeDialogView
import com.util.display.ScreenUtil

/**
 * 设置为可见时将 View 改为 VISIBLE，否则改为 INVISIBLE；
 * 已是目标状态时不重复设置
 */
fun setVisibleOrInvisible(view: View?, isVisible: Boolean) {
    if (isVisible) {
        // A null view passes this test, but the safe call turns the write into a no-op, so null is
        // accepted silently.
        if (view == null || view.visibility != View.VISIBLE) {
            view?.visibility = View.VISIBLE
        }
    } else {
        if (view == null || view.visibility != View.INVISIBLE) {
            view?.visibility = View.INVISIBLE
        }
    }
}

/**
 * Same pattern as setVisibleOrInvisible, but hides with GONE, so the hidden view also stops taking
 * layout space.
 */
fun setVisibleOrGone(view: View?, isVisible: Boolean) {
    if (isVisible) {
        if (view == null || view.visibility != View.VISIBLE) {
            view?.visibility = View.VISIBLE
        }
    } else {
        if (view == null || view.visibility != View.GONE) {
            view?.visibility = View.GONE
        }
    }
}

/**
 * Sets each vararg view first and the single view last, always choosing between VISIBLE and
 * INVISIBLE and never GONE; null entries are skipped.
 */
fun setVisibilityForViews(view: View?, isVisible: Boolean, vararg views: View?) {
    views.forEach { v ->
        if (isVisible) {
            if (v == null || v.visibility != View.VISIBLE) {
                v?.visibility = View.VISIBLE
            }
        } else {
            if (v == null || v.visibility != View.INVISIBLE) {
                v?.visibility = View.INVISIBLE
            }
        }
    }

    if (isVisible) {
        if (view == null || view.visibility != View.VISIBLE) {
            view?.visibility = View.VISIBLE
        }
    } else {
        if (view == null || view.visibility != View.INVISIBLE) {
            view?.visibility = View.INVISIBLE
        }
    }
}

/**
 * Does nothing for a null field; otherwise closes the keyboard attached to the field's window and
 * then drops the field's focus.
 */
fun Activity.hideSoftInputMethod(text: EditText?) {
    if (text != null) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.hideSoftInputFromWindow(text.windowToken, 0)
        text.clearFocus()
    }
}

fun setFullScreenImmersive(activity: Activity) {
    // Below KitKat the function returns without changing anything.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        val decorView = activity.window.decorView
        // Lays content out behind the status and navigation bars and hides both; with the sticky
        // immersive flag, a swipe shows the bars only briefly before they hide again.
        val decorOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        decorView.systemUiVisibility = decorOptions
        // The bar colour setters exist only from Lollipop, so on KitKat the bars keep their
        // default colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // lollipop
            activity.window.statusBarColor = Color.TRANSPARENT
            activity.window.navigationBarColor = Color.TRANSPARENT
        }
    }
}

fun View.setAspectRatio16x9() {
    // The height is the screen width times 9/16; for example, a width of 1920 gives 1920 / 16 * 9
    // = 1080.
    val expectedHeight = (ScreenUtil.screenWidth / 16 * 9 + 0.5f).toInt()
    val layoutParams = layoutParams
    // With no params the view gets MATCH_PARENT width; existing params keep their width and only
    // the height changes.
    if (layoutParams == null) {
        this.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                expectedHeight)
    } else if (layoutParams.height != expectedHeight) {
        // Assigning the params back makes the view lay itself out again; skipping the write when
        // the height already matches avoids an extra layout pass.
        layoutParams.height = expectedHeight
        this.layoutParams = layoutParams
    }
}

fun View.setCoverAspectRatio() {
    // The height is the screen width divided by 1.75, rounded; for example, 1080 / 1.75 = 617.14,
    // plus 0.5 is 617.64, which truncates to 617.
    val expectedHeight = (ScreenUtil.screenWidth / 1.75f + 0.5f).toInt()
    val layoutParams = layoutParams
    if (layoutParams == null) {
        this.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                expectedHeight)
    } else if (layoutParams.height != expectedHeight) {
        layoutParams.height = expectedHeight
        this.layoutParams = layoutParams
    }
}

fun View.setAspectRatio16x9ByPpt() {
    // Works like setAspectRatio16x9, but uses the screen width minus 28dp converted to pixels as
    // the width basis.
    val expectedHeight = ((ScreenUtil.screenWidth - ScreenUtil.dp2px(28F)) / 16 * 9 + 0.5f).toInt()
        if (layoutParams == null) {
            layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    expectedHeight)
            return
        }
        if (layoutParams.height != expectedHeight) {
            layoutParams.height = expectedHeight
            // Assigning the view's own params back runs setLayoutParams again, so the new height
            // takes effect.
            layoutParams = layoutParams
        }
}

/**
 * Loads the url twice: first as a bitmap, to read its size and choose a scale type, then a second
 * time straight into the view with the same options. The default cover shows while loading and
 * after a failure.
 */
fun ImageView.loadCoverImage(url: String) {
    val imageView = this
    val options =
            RequestOptions()
                    .placeholder(R.drawable.placeholder_list_default_cover)
                    .error(R.drawable.placeholder_list_default_cover)
    Glide.with(imageView.context)
            .asBitmap()
            .load(url)
            .apply(options)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    super.onLoadFailed(errorDrawable)
                    imageView.setImageDrawable(
                            ContextCompat.getDrawable(imageView.context,
                                    R.drawable.placeholder_list_default_cover))
                }

                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    val expectedRatio = 16f / 9 // 16:9
                    // Compares the ratios with exact float equality; for example, 1920x1080
                    // matches 16f/9 and crops to fill, while 1280x721 falls back to FIT_CENTER.
                    val actualRatio = resource.width.toFloat() / resource.height
                    imageView.scaleType =
                            if (expectedRatio == actualRatio) {
                                ImageView.ScaleType.CENTER_CROP
                            } else {
                                ImageView.ScaleType.FIT_CENTER
                            }
                    Glide.with(imageView.context)
                            .load(url)
                            .apply(options)
                            .into(imageView)
                }

                override fun onLoadStarted(placeholder: Drawable?) {
                    super.onLoadStarted(placeholder)
                    imageView.setImageDrawable(
                            ContextCompat.getDrawable(imageView.context,
                                    R.drawable.placeholder_list_default_cover))
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    super.onLoadCleared(placeholder)
                    // Clears the image when Glide clears the bitmap request.
                    imageView.setImageDrawable(null)
                }
            })
}

/**
 * Returns early for a null receiver, a missing content frame or blank content. Otherwise it
 * replaces the view's touch listener with one that opens a TextEnlargeDialogView on double tap.
 */
fun View?.showEnlargeTextOnDoubleTap(
        context: Activity,
        content: String?,
        onShow: (dialogView: TextEnlargeDialogView) -> Unit) {
    val view = this ?: return
    val decorView = context.window.decorView.rootView.findViewById<View>(android.R.id.content)
            ?: return
    if (content.isNullOrBlank()) {
        return
    }
    // DownGestureListener claims every down event, which the detector needs before it can report
    // the second tap.
    val gestureDetector = GestureDetectorCompat(view.context, DownGestureListener())
    gestureDetector.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
        override fun onDoubleTapEvent(e: MotionEvent?): Boolean {
            return false
        }

        override fun onSingleTapConfirmed(e: MotionEvent?): Boolean {
            return false
        }

        // Builds the overlay, adds it to the first child of the activity's content frame, shows
        // it, and then passes it to onShow so the caller can adjust it.
        override fun onDoubleTap(e: MotionEvent?): Boolean {
            val dialogView = TextEnlargeDialogView(context)
            dialogView.content = content
            (((context.window.decorView.rootView.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)) as ViewGroup)
                    .addView(dialogView)
            dialogView.show()
            onShow(dialogView)
            return true
        }
    })
    // GestureTouchListener returns false, so the view still gets its own clicks and long presses.
    view.setOnTouchListener(GestureTouchListener(gestureDetector))
}

fun View?.showWithScale(
        fromScaleX: Float = 0f,
        fromScaleY: Float = 0f,
        pivotX: Float = 0.5f,
        pivotY: Float = 0.5f
) {
    val view = this ?: return
    // An already visible view is left alone, so repeated calls do not restart the animation.
    if (view.visibility == View.VISIBLE) {
        return
    }

    // A GONE view scales only vertically, because X starts at 1. With the defaults, an INVISIBLE
    // view grows from 0 to full size on both axes.
    val actualFromScaleX = if (view.visibility == View.GONE) 1f else fromScaleX
    val scaleAnim = ScaleAnimation(
            actualFromScaleX, 1f,
            fromScaleY, 1f,
            Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY
    )
    scaleAnim.duration = 400
    // The overshoot interpolator makes the view briefly grow past full size during the 400 ms
    // before it settles.
    scaleAnim.interpolator = OvershootInterpolator()

    scaleAnim.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
            // The view must be visible as soon as the animation starts, or the growth would not be
            // drawn.
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
            }
        }

        override fun onAnimationEnd(animation: Animation?) {
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }
    })

    view.startAnimation(scaleAnim)
}

fun View?.hideWithScale(
        isHideGone: Boolean = false,
        toScaleX: Float = 0f,
        toScaleY: Float = 0f,
        pivotX: Float = 0.5f,
        pivotY: Float = 0.5f
) {
    val view = this ?: return
    // Only a visible view animates out; views that are already hidden are left unchanged.
    if (view.visibility != View.VISIBLE) {
        return
    }

    val scaleAnim = ScaleAnimation(
            1f, toScaleX,
            1f, toScaleY,
            Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY
    )
    scaleAnim.duration = 200
    scaleAnim.interpolator = AccelerateDecelerateInterpolator()
    scaleAnim.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationRepeat(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            // isHideGone chooses GONE, which frees the layout space; otherwise the view ends
            // INVISIBLE and keeps its space.
            if (isHideGone && view.visibility != View.GONE) {
                view.visibility = View.GONE
            } else if (view.visibility != View.INVISIBLE) {
                view.visibility = View.INVISIBLE
            }
        }

        override fun onAnimationStart(animation: Animation?) {
        }
    })
    view.startAnimation(scaleAnim)
}

fun View?.showOrHideWithScale(
        isShow: Boolean,
        fromScaleX: Float = 0f,
        fromScaleY: Float = 0f,
        toScaleX: Float = 0f,
        toScaleY: Float = 0f,
        pivotX: Float = 0.5f,
        pivotY: Float = 0.5f) {
    if (isShow) {
        this?.showWithScale(fromScaleX, fromScaleY, pivotX, pivotY)
    } else {
        // The hide branch ends with the view INVISIBLE.
        this?.hideWithScale(false, toScaleX, toScaleY, pivotX, pivotY)
    }
}

fun View?.showOrHideWithScaleTop(
        isShow: Boolean,
        fromScaleX: Float = 0f,
        fromScaleY: Float = 0f,
        toScaleX: Float = 0f,
        toScaleY: Float = 0f,
        pivotX: Float = 0.5f,
        pivotY: Float = 0.5f) {
    if (isShow) {
        this?.showWithScale(fromScaleX, fromScaleY, pivotX, pivotY)
    } else {
        // Unlike showOrHideWithScale, this variant hides the view as GONE.
        this?.hideWithScale(true, toScaleX, toScaleY, pivotX, pivotY)
    }
}

fun assignViewId(view: View?) {
    val validated = view ?: return
    // Any existing id is overwritten with a new one from View.generateViewId; a null view is
    // ignored.
    validated.id = View.generateViewId()
}

fun setMarginsAndMatchParent(
        view: View?,
        leftMargin: Int = 0,
        topMargin: Int = 0,
        rightMargin: Int = 0,
        bottomMargin: Int = 0
) {
    val targetView = view ?: return
    // With no params, plain LayoutParams are created when all margins are zero, and
    // MarginLayoutParams are created when any margin is set.
    if (targetView.layoutParams == null) {
        targetView.layoutParams =
                if (leftMargin == 0 && topMargin == 0 && rightMargin == 0 && bottomMargin == 0) {
                    ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
                } else {
                    ViewGroup.MarginLayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT)
                            .apply { setMargins(leftMargin, topMargin, rightMargin, bottomMargin) }
                }
    } else {
        val params = targetView.layoutParams
        (params as? ViewGroup.MarginLayoutParams)?.setMargins(leftMargin, topMargin, rightMargin, bottomMargin)
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Assigning the params back makes the view lay itself out again.
        targetView.layoutParams = params
    }
}

/**
 * width and height are passed through unchanged as pixel sizes or as the MATCH_PARENT and
 * WRAP_CONTENT constants; a null view is ignored.
 */
fun setSize(view: View?, width: Int, height: Int) {
    val targetView = view ?: return
    if (targetView.layoutParams == null) {
        targetView.layoutParams = ViewGroup.LayoutParams(width, height)
    } else {
        val lp = targetView.layoutParams
        lp?.width = width
        lp?.height = height
        targetView.layoutParams = lp
    }
}

/** setVisibleOrGone / setVisibleOrInvisible called on the view. */
fun View?.visibleOrGone(isVisible: Boolean) = setVisibleOrGone(this, isVisible)

/**
 * Receiver form of setVisibleOrInvisible, so a nullable view can call it directly.
 */
fun View?.visibleOrInvisible(isVisible: Boolean) = setVisibleOrInvisible(this, isVisible)

/** setVisibleOrGone / setVisibleOrInvisible in the receiver form, view?.setVisibleOrGone(flag). */
@JvmName("setVisibleOrGoneOn")
fun View?.setVisibleOrGone(isVisible: Boolean) = setVisibleOrGone(this, isVisible)

/**
 * Without the JvmName, this function and the two-argument setVisibleOrInvisible would compile to
 * the same static Java signature and clash.
 */
@JvmName("setVisibleOrInvisibleOn")
fun View?.setVisibleOrInvisible(isVisible: Boolean) = setVisibleOrInvisible(this, isVisible)
