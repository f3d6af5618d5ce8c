/*
 * Shows a medal in a full-screen transparent dialog and forwards taps to the inherited listener's
 * onConfirm or onCancel. onCreate reads the medal from the fragment arguments before onCreateView
 * uses it. onCreateView sets the activated flag and keeps references to the views that
 * onViewCreated and the animations use later. An activated medal triggers a claim request. On
 * Lollipop and later it then flies the medal image along a curve with scaling and a Y-axis spin,
 * and only then reveals the text, the buttons and a spinning flash. Medals that are not activated
 * get neither the request nor the animations.
 */
package com.calvonia.channel.fragment

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Camera
import android.graphics.Path
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.DialogFragment
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.fragment.BaseDialogFragment
import com.calvonia.main.model.LearnStatModel.MedalInfo
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.util.loadSimpleImage
import com.calvonia.util.setVisibilityForViews
import com.calvonia.util.setVisibleOrInvisible
import com.calvonia.utils.DeviceModelChecker
import com.util.toast.ToastUtil

class FestivalMedalDialogFragment : BaseDialogFragment() {

    /**
     * Set in onCreateView from the medal status. It decides the image URL, the button label, what
     * clicks do, and whether onViewCreated claims and animates the medal.
     */
    private var activated = false
    /**
     * Called from onDismiss before the superclass runs, on every dismissal; the default does
     * nothing.
     */
    var dismissAction: () -> Unit = {}

    private var titleView: TextView? = null
    private var tipsView: TextView? = null
    private var shareButton: Button? = null
    /**
     * Null when the arguments lack the key. The texts and image URL are then null, activated stays
     * false and receiveMedal returns before sending anything.
     */
    private var medal: MedalInfo? = null

    /**
     * Assigned in onCreateView; onViewCreated and EntranceRunnable read it, so neither may run
     * before the view is inflated.
     */
    private lateinit var rootContainer: View
    private var mainImage: ImageView? = null
    private var exitButton: ImageView? = null
    private var flashImage: ImageView? = null

    /**
     * Turns the flash one full turn about its centre every 7.5 seconds, forever, after a 300 ms
     * delay.
     */
    private val rotateAnimation = RotateAnimation(
            0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f
    ).apply {
        duration = 7500
        interpolator = LinearInterpolator()
        repeatCount = Animation.INFINITE
        repeatMode = Animation.RESTART
        startOffset = 300
    }
    /**
     * With repeatCount 1 the 200 ms fade-in plays twice, restarting from transparent each time.
     */
    private val fadeAnimation = AlphaAnimation(0f, 1f).apply {
        duration = 200
        repeatCount = 1
        repeatMode = Animation.RESTART
        interpolator = FastOutSlowInInterpolator()
    }

    /**
     * Built with false, so each child keeps its own interpolator: linear for the rotation,
     * fast-out-slow-in for the fade.
     */
    private val flashAnimationSet = AnimationSet(false).apply {
        addAnimation(rotateAnimation)
        addAnimation(fadeAnimation)
    }

    /**
     * A getter, so each access builds a new set and the title, tips and share button each animate
     * with their own instance.
     */
    private val contentAnimationSet get() = AnimationSet(true).apply {
        // The views grow from 30% out of their bottom centre.
        addAnimation(ScaleAnimation(0.3f, 1f, 0.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f))
        addAnimation(AlphaAnimation(0f, 1f))
        // The set shares its duration and interpolator with both children, so scale and fade run
        // together over 400 ms.
        duration = 400
        interpolator = AccelerateDecelerateInterpolator()
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A tap outside the content closes the dialog.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the dialog is built; onCreate comes before onCreateDialog, so the style
        // applies.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
        medal = arguments?.getParcelable(KEY_MEDAL)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val contentView = inflater.inflate(R.layout.dialog_fragment_medal_start_learning, container, false).apply {
            // Taps on the background that no child consumes count as confirm.
            setOnClickListener {
                listener?.onConfirm()
            }
        }.apply {
            rootContainer = this
        }

        // Only status 2 counts as activated; any other value or a null medal does not.
        activated = medal?.status == 2

        // The flash, texts and buttons start hidden and are revealed by onViewCreated or
        // playEntranceAnimations.
        contentView.findViewById<ImageView>(R.id.iv_bg_flash).apply {
            setVisibleOrInvisible(this, false)
            flashImage = this
        }

        contentView.findViewById<TextView>(com.shifang.edu.R.id.tv_title).apply {
            text = medal?.name
            setVisibleOrInvisible(this, false)
            titleView = this
        }

        contentView.findViewById<TextView>(com.shifang.edu.R.id.tv_tips).apply {
            text = medal?.rule_description
            setVisibleOrInvisible(this, false)
            tipsView = this
        }

        contentView.findViewById<ImageView>(R.id.iv_main).apply {
            // The main image is not hidden here. It loads the activated or the default artwork,
            // and its clicks only act on an activated medal.
            loadSimpleImage(if (activated) medal?.activate_url else medal?.default_url)
            setOnClickListener {
                if (activated) {
                    listener?.onCancel()
                }
            }
        }.apply {
            mainImage = this
        }

        contentView.findViewById<Button>(R.id.btn_share).apply {
            // An activated medal's button reports cancel, any other reports confirm.
            text = if (activated) "晒出我的荣耀" else "去学习"
            setVisibleOrInvisible(this, false)
            setOnClickListener {
                if (activated) {
                    listener?.onCancel()
                } else {
                    listener?.onConfirm()
                }
            }
        }.apply {
            shareButton = this
        }

        // The exit icon reports confirm, the same as a background tap.
        contentView.findViewById<ImageView>(R.id.iv_exit).apply {
            setVisibleOrInvisible(this, false)
            setOnClickListener {
                listener?.onConfirm()
            }
        }.apply {
            exitButton = this
        }

        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Stops if the fragment is already detached from its context.
        context ?: return
        if (!activated) {
            // Medals that are not activated skip the claim and the entrance, and their views are
            // shown directly.
            setVisibilityForViews(
                    mainImage,
                    true,
                    tipsView,
                    titleView,
                    shareButton,
                    exitButton
            )
        } else {
            receiveMedal()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mainImage != null) {
                // The root is measured and the runnable posted, so it runs after layout, when the
                // container size and the image position are known.
                rootContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                rootContainer.post(EntranceRunnable())
            } else {
                // Before Lollipop, or with no main image, the flight is skipped and the rest
                // appears with its own animations.
                playEntranceAnimations()
            }
        }
    }

    private fun receiveMedal() {
        val id = AppCache.getAccount().id
        // Without a medal id no request is sent; on success a toast confirms the claim.
        val medalId = medal?.medal_id ?: return
        ApiService.getInstance().postMedal(
                id,
                medalId
        ).subscribe(object : ToastDialogObserver<Any>(context) {

            override fun onFailure(e: ApiException?) {

            }

            override fun onResult(t: Any) {
                ToastUtil.showSuccess(this.context, "领取成功！")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // The window exists by onResume, so here it is stretched to the full screen and centred.
        dialog.apply {
            window?.apply {
                setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {
        dismissAction()
        super.onDismiss(dialog)
    }

    /**
     * Reveals the flash and starts its spin and fade, then shows the texts and buttons. The title,
     * tips and share button scale and fade in, while the exit icon just appears.
     */
    private fun playEntranceAnimations() {
        flashImage?.apply {
            setVisibleOrInvisible(this, true)
            startAnimation(flashAnimationSet)
        }
        tipsView?.apply {
            setVisibleOrInvisible(this, true)
        }
        titleView?.apply {
            setVisibleOrInvisible(this, true)
        }
        shareButton?.apply {
            setVisibleOrInvisible(this, true)
        }
        exitButton?.apply {
            setVisibleOrInvisible(this, true)
        }
        titleView?.apply {
            startAnimation(contentAnimationSet)
        }
        tipsView?.apply {
            startAnimation(contentAnimationSet)
        }
        shareButton?.apply {
            startAnimation(contentAnimationSet)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * An inner class, so it can reach the fragment's views. It must run after layout because it
     * reads sizes and positions.
     */
    private inner class EntranceRunnable : Runnable {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        override fun run() {
            setVisibleOrInvisible(mainImage, true)
            val container = rootContainer as ViewGroup
            val image: ImageView = mainImage!!
            // Example with a 1080x1920 container and a 400x400 image laid out at (340, 600): start
            // is (270, -200), control is (1080, 280), end is (340, 600). The image enters above
            // the top edge and bends right before settling in its laid-out place.
            val containerWidth: Int = container.width
            val containerHeight: Int = container.height

            val controlPoint = Point()
            controlPoint.x = containerWidth
            controlPoint.y = containerHeight / 4 - image.height / 2

            val endPoint = Point()
            endPoint.x = image.x.toInt()
            endPoint.y = image.y.toInt()

            val startPoint = Point()
            startPoint.y = 0 - image.height / 2
            startPoint.x = containerWidth / 4

            val point4 = Point()
            point4.x = containerWidth / 2 + image.width / 4
            point4.y = containerHeight / 4

            val point5 = Point()
            point5.x = containerWidth / 2 - image.width / 2
            point5.y = containerHeight / 4 - image.height

            val path = Path().apply {
                moveTo(startPoint.x.toFloat(), startPoint.y.toFloat())
                quadTo(controlPoint.x.toFloat(), controlPoint.y.toFloat(), endPoint.x.toFloat(), endPoint.y.toFloat())
            }
            // Drives both X and Y from the path, so the image follows the quadratic curve.
            val pathAnimation = ObjectAnimator.ofFloat(image, View.X, View.Y, path)
            // The evenly spaced keyframes grow the image from nothing past full size to 1.5, then
            // settle back at 1.0.
            val sizeAnimationX = ObjectAnimator.ofFloat(image, View.SCALE_X, 0.0f, 0.75f, 1.2f, 1.5f, 1.0f)
            val sizeAnimationY = ObjectAnimator.ofFloat(image, View.SCALE_Y, 0.0f, 0.75f, 1.2f, 1.5f, 1.0f)
            val duration = 1800L
            val entranceAnimator = AnimatorSet().apply {
                // The set's duration applies to every child, so all of them take 1800 ms.
                this.duration = duration
                interpolator = FastOutSlowInInterpolator()
            }
            // Huawei devices get no ROTATION_Y animator; their spin is started as a view animation
            // in onAnimationStart instead.
            if (!DeviceModelChecker.isHuaweiBrand()) {
                val rotate360Animation = ObjectAnimator.ofFloat(image, View.ROTATION_Y, 0f, 360f)
                entranceAnimator.playTogether(pathAnimation, sizeAnimationX, sizeAnimationY, rotate360Animation)
            } else {
                entranceAnimator.playTogether(pathAnimation, sizeAnimationX, sizeAnimationY)
            }
            entranceAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    if (DeviceModelChecker.isHuaweiBrand()) {
                        // On these devices the Y rotation runs as a view animation in the last part of the entrance
                        image.apply {
                            val rotateAnimation = Rotate3dAnimation(360)
                            // With 1800 ms, the spin waits 1080 ms and lasts 720 ms, so it ends
                            // together with the flight.
                            rotateAnimation.startOffset = (duration * 0.6).toLong()
                            rotateAnimation.duration = (duration * 0.4).toLong()
                            rotateAnimation.interpolator = FastOutSlowInInterpolator()
                            startAnimation(rotateAnimation)
                        }
                    }
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // The texts, buttons and flash appear only after the flight ends.
                    playEntranceAnimations()
                }

                override fun onAnimationCancel(animation: Animator?) {

                }

                override fun onAnimationRepeat(animation: Animator?) {

                }
            })
            entranceAnimator.start()
        }
    }

    /**
     * Spins a view about the vertical axis through its centre, using a Camera to build a 3D
     * rotation matrix.
     */
    class Rotate3dAnimation(private val degrees: Int = 360) : Animation() {
        private var centerX: Float = 0F
        private var centerY: Float = 0F
        private val camera = Camera()

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            // Integer division drops half a pixel on odd sizes: a width of 401 gives a centre of
            // 200.
            this.centerX = (width / 2).toFloat()
            this.centerY = (height / 2).toFloat()
        }

        override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            super.applyTransformation(interpolatedTime, t)
            val matrix = t?.matrix ?: return
            camera.save()
            // The angle grows with the interpolated time, e.g. 180 degrees at 0.5 when degrees is
            // 360.
            camera.rotateY(degrees * interpolatedTime)
            camera.getMatrix(matrix)
            camera.restore()
            // Moving the centre to the origin first and back afterwards makes the rotation pivot
            // on the view's centre instead of its left edge.
            matrix.preTranslate(-centerX, -centerY)
            matrix.postTranslate(centerX, centerY)
        }
    }

    companion object {

        /**
         * Shared by newInstance, which writes the medal, and onCreate, which reads it back.
         */
        private const val KEY_MEDAL = "medal"

        @JvmStatic
        fun newInstance(medal: MedalInfo): FestivalMedalDialogFragment {
            val bundle = Bundle()
            bundle.putParcelable(KEY_MEDAL, medal)
            val fragment = FestivalMedalDialogFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
