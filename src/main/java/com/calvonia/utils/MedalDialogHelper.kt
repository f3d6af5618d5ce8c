/*
 * Shows a full-screen medal dialog built from a caller's layout and plays its entrance animation
 * once the dialog is on screen. showMedalDialog inflates the layout, hides the secondary views and
 * shrinks the medal. On show, animateMedal grows and spins the medal, then fades the rest in. The
 * endless background spin is stored as a view tag so the dismiss listener can stop it.
 */
package com.calvonia.utils

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import com.calvonia.R
import com.calvonia.main.utils.LectureOpener

object MedalDialogHelper {

    /**
     * Turns 0 to 359 degrees every 7.5 s, linearly and without end, so the caller must keep the
     * animator and cancel it.
     */
    private fun startRotation(view: View): ObjectAnimator {
        return ObjectAnimator.ofFloat(view, "rotation", 0f, 359f).apply {
            repeatCount = ObjectAnimator.INFINITE
            duration = 7500
            interpolator = LinearInterpolator()
            start()
        }
    }

    /**
     * Stage one grows the medal from 0.3 to 1.25 over 1800 ms while turning it 720 degrees; when
     * it ends, stage two settles it at scale 1 and, as that starts, fades in the other views over
     * 800 ms and starts the background spin.
     */
    private fun animateMedal(ivMedal: View, bgMedal: View, medalTop: View, otherView: View) {
        ivMedal.animate()
                .scaleX(1.25f)
                .scaleY(1.25f)
                .run {
                    // On devices whose manufacturer contains HUAWEI, in any case, the medal turns
                    // in the screen plane instead of flipping about the Y axis.
                    if (!Build.MANUFACTURER.contains("HUAWEI", true))
                        rotationYBy(720f)
                    else
                        rotation(720f)
                }
                .withEndAction {
                    ivMedal.animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .withStartAction {
                                otherView.animate().alpha(1f).setDuration(800).start()
                                medalTop.animate().alpha(1f).setDuration(800).start()
                                // Keyed by R.id.iv_medal_bg so the dismiss listener can find and
                                // cancel the spin.
                                bgMedal.setTag(R.id.iv_medal_bg, startRotation(bgMedal))
                            }.start()
                }.setInterpolator(AccelerateDecelerateInterpolator())
                .setDuration(1800)
                .start()
    }

    @SuppressLint("InflateParams")
    @JvmStatic
    fun showMedalDialog(
            context: Activity,
            cancelable: Boolean,
            @LayoutRes layoutId: Int,
            callback: ((Dialog, View) -> Unit)? = null
    ): Dialog {
        // With a null parent the root's layout attributes are dropped, so setContentView supplies
        // MATCH_PARENT for both sides instead.
        val contentView = LayoutInflater.from(context).inflate(layoutId, null)
        val medalDialog = Dialog(context, R.style.dialog_style).apply {
            setCancelable(cancelable)
            // Touches outside never close the dialog; cancelable only governs the back key.
            setCanceledOnTouchOutside(false)
            setContentView(contentView, LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }

        // The layout given as layoutId must provide these ids as well as iv_close and tv_share.
        val ivMedal = contentView.findViewById<View>(R.id.iv_medal)
        val otherView = contentView.findViewById<View>(R.id.other_view)
        val medalTop = contentView.findViewById<View>(R.id.iv_medal_top)
        val bgMedal = contentView.findViewById<View>(R.id.iv_medal_bg)
        // 默认都不显示
        otherView.alpha = 0f
        medalTop.alpha = 0f
        // 默认勋章要缩小
        ivMedal.scaleX = 0.3f
        ivMedal.scaleY = 0.3f

        contentView.findViewById<View>(R.id.iv_close).setOnClickListener {
            medalDialog.dismiss()
        }
        contentView.findViewById<View>(R.id.tv_share).setOnClickListener {
            LectureOpener().open(context, 6, "default")
            medalDialog.dismiss()
        }

        // The animation starts on show rather than at creation, so it plays while visible; the
        // callback then gets the dialog and its inflated view.
        medalDialog.setOnShowListener {
            animateMedal(ivMedal, bgMedal, medalTop, otherView)
            callback?.invoke(medalDialog, contentView)
        }
        // However the dialog is closed, the medal animation and the endless spin stop with it.
        medalDialog.setOnDismissListener {
            ivMedal.animate().cancel()
            (bgMedal.getTag(R.id.iv_medal_bg) as? ObjectAnimator)?.cancel()
        }
        medalDialog.show()
        return medalDialog
    }
}

/**
 * MedalDialogHelper.showMedalDialog as a top-level call.
 */
fun showMedalDialog(context: Activity, cancelable: Boolean, @LayoutRes layoutId: Int): Dialog =
    MedalDialogHelper.showMedalDialog(context, cancelable, layoutId)
