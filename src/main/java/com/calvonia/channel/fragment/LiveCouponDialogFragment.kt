/*
 * Shows a full-screen transparent dialog with an unopened coupon. Tapping it requests a coupon by
 * couponId, switches the before group for the after group, shows the price and starts a one-minute
 * countdown. If the user closes before a coupon exists, or when the countdown ends, the inner card
 * shrinks away. A small red packet image then flies on a curve from screen centre to the target
 * point captured in newInstance. After that the listener is told and the dialog dismisses. The
 * shared field coupon stays null until loading succeeds, and it decides whether closing dismisses
 * at once or plays the reward animation first.
 */
package com.calvonia.channel.fragment

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.graphics.Path
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.constraint.Group
import android.support.v4.app.DialogFragment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.calvonia.R
import com.calvonia.channel.model.AppAcceptCouponModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.setVisibleOrInvisible
import com.calvonia.util.showOrHideWithScale
import com.calvonia.widget.touch.TouchAnimator
import com.util.display.ScreenUtil
import com.util.string.PriceFormatter
import io.reactivex.disposables.Disposable
import kotlin.random.Random

class LiveCouponDialogFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(target: View?) = LiveCouponDialogFragment().apply {
            arguments = Bundle().apply {
                val targetPos = IntArray(2)
                target?.getLocationOnScreen(targetPos)
                targetPos[0] += (target?.width ?: 0) / 2
                putIntArray(KEY_TARGET_POS, targetPos)
            }
        }

        private const val KEY_TARGET_POS = "key_target_pos"

        /**
         * Short steps last 200 ms, and the flying reward lasts 1500 ms.
         */
        private const val ANIM_DURATION_SHORT = 200L
        private const val ANIM_DURATION_MIDDLE = 1500L

    }


    /**
     * onRewardShown gets false when the request fails, otherwise whether a coupon was loaded by
     * the time the reward animation ends.
     */
    interface CouponListener {

        fun onRewardShown(hasCoupon: Boolean)

        fun onCouponLoaded(coupon: AppAcceptCouponModel)

        // 立即使用
        fun onCouponUsed(coupon: AppAcceptCouponModel)
    }

    private var beforeGroup: Group? = null
    private var afterGroup: Group? = null
    private lateinit var maskView: ImageView
    private lateinit var openCouponView: ImageView
    private var insiderContainer: ViewGroup? = null
    private var secTextView: TextView? = null
    private var millTextView: TextView? = null
    private var afterPriceView: TextView? = null
    private var couponBgView: ImageView? = null

    private lateinit var rootContainer: View


    /**
     * Read from arguments in onCreate; playRewardAnimation falls back to the screen centre when it
     * is null.
     */
    private var targetPos: IntArray? = null

    /**
     * Null until the request succeeds; once set, it blocks further fetches and makes close and
     * mask taps dismiss directly.
     */
    private var coupon: AppAcceptCouponModel? = null

    var listener: CouponListener? = null
    /**
     * Sent to getAppAcceptCoupon, so it must be set before the first tap.
     */
    var couponId = 0

    /**
     * Assigned on subscribe; fetchCoupon starts no new request while this is present and not
     * disposed.
     */
    private var disposable: Disposable? = null


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            window?.apply {
                attributes?.windowAnimations = R.style.coupon_dialog_animation
            }
            // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach windows behind, and
            // clearing the dim keeps the screen behind undimmed.
            window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setCanceledOnTouchOutside(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before onCreateDialog builds the dialog, so the transparent, untitled style applies
        // to it.
        setStyle(STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
        targetPos = arguments?.getIntArray(KEY_TARGET_POS)
    }

    override fun onStart() {
        super.onStart()
        // The window is sized in onStart because the dialog exists by then. The full-screen size
        // lets the reward animation use whole-screen coordinates.
        dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootContainer = inflater.inflate(R.layout.dialog_fragment_coupon_live, container, false)
        // A tap anywhere on the root also requests the coupon, not only the open button.
        rootContainer.setOnClickListener {
            fetchCoupon()
        }
        beforeGroup = rootContainer.findViewById(R.id.group_before)
        setVisibleOrInvisible(beforeGroup, true)
        afterGroup = rootContainer.findViewById(R.id.group_after)
        setVisibleOrInvisible(afterGroup, false)

        openCouponView = rootContainer.findViewById(R.id.iv_open_coupon)
        TouchAnimator.helper.attachScaleListener(openCouponView)
        // Pulses the open button between 100% and 110% around its centre, 750 ms each way,
        // reversing forever until it is clicked.
        openCouponView.startAnimation(ScaleAnimation(1.0f, 1.1f,
                1.0f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 750
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        })
        openCouponView.setOnClickListener {
            openCouponView.clearAnimation()
            fetchCoupon()
        }


        secTextView = rootContainer.findViewById(R.id.tv_sec)
        millTextView = rootContainer.findViewById(R.id.tv_mill)
        afterPriceView = rootContainer.findViewById(R.id.tv_after_price)

        val useCouponView = rootContainer.findViewById<ImageView>(R.id.iv_using_coupon)
        useCouponView.setOnTouchListener { v, event -> TouchAnimator.helper.animateScale(v, event) }
        // Ignored until a coupon is loaded; otherwise it reports the coupon and closes.
        useCouponView.setOnClickListener {
            coupon?.let {
                listener?.onCouponUsed(it)
                closeDialog()
            }
        }

        insiderContainer = rootContainer.findViewById(R.id.cl_insider_container)

        val closeView = rootContainer.findViewById<ImageView>(R.id.iv_close)
        closeView.setOnClickListener {
            if (coupon != null)
                closeDialog()
            else {
                // Passes the window's root view, which the animation listener casts to FrameLayout
                // to host the reward image.
                playRewardAnimation(closeView.rootView)
            }
        }
        maskView = rootContainer.findViewById<ImageView>(R.id.iv_mask).apply {
            setOnClickListener {
                if (coupon != null)
                    closeDialog()
                else {
                    playRewardAnimation(rootView)
                }
            }
        }

        couponBgView = rootContainer.findViewById(R.id.iv_coupon_bg)

        return rootContainer
    }

    /**
     * Does nothing if the inner container was never found. Otherwise it scales the container to
     * zero over 200 ms, and only then builds and starts the flight and fade of the reward image
     * inside container.
     */
    private fun playRewardAnimation(container: View) {
        insiderContainer ?: return
        insiderContainer!!.animate().scaleY(0f).scaleX(0f)
                .setDuration(ANIM_DURATION_SHORT)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .withEndAction(object : Runnable {
                    override fun run() {
                        val rewardView = ImageView(context).apply {
                            setBackgroundResource(R.drawable.ic_reward_red_packet_live)
                            layoutParams = FrameLayout.LayoutParams(CountTextFormatter.toPixels(20), CountTextFormatter.toPixels(20)).apply {
                                gravity = Gravity.CENTER
                            }
                        }
                        setVisibleOrInvisible(rewardView, false)

                        // For a 1080×1920 screen the start point is (540, 960).
                        val startPoint = PointF((ScreenUtil.screenWidth / 2).toFloat(), (ScreenUtil.screenHeight / 2).toFloat())

                        val rewardTargetPoint = PointF((targetPos?.get(0) ?: ScreenUtil.screenWidth / 2).toFloat()
                                , (targetPos?.get(1) ?: ScreenUtil.screenHeight / 2).toFloat())


                        val path = Path().apply {
                            moveTo(startPoint.x, startPoint.y)
                            // The control point sits at 1.5 times the centre x (810 for width
                            // 1080), and CountTextFormatter.toPixels(100) above the target y. This
                            // bends the curve out to the right and above the target before it
                            // drops onto it.
                            val controlPoint = PointF(startPoint.x * 1.5f, rewardTargetPoint.y - CountTextFormatter.toPixels(100))
                            quadTo(controlPoint.x, controlPoint.y, rewardTargetPoint.x, rewardTargetPoint.y)
                        }

                        // Path-based ObjectAnimator.ofFloat needs API 21. Older devices animate
                        // translation in a straight line from centre to target instead.
                        val rewardTranslateAnimator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ObjectAnimator.ofFloat(rewardView, View.X, View.Y, path).apply {
                                duration = ANIM_DURATION_MIDDLE
                                interpolator = AccelerateDecelerateInterpolator()
                            }

                        } else {
                            // Offsets are target minus start, so a view laid out at the centre
                            // ends on the target; e.g. start (540, 960) to (340, 1200) gives -200
                            // x and 240 y.
                            val objYAnim = ObjectAnimator.ofFloat(rewardView, View.TRANSLATION_Y, rewardTargetPoint.y - startPoint.y)
                            val objXAnim = ObjectAnimator.ofFloat(rewardView, View.TRANSLATION_X, rewardTargetPoint.x - startPoint.x)
                            // Both translations start together and share the 1500 ms duration and
                            // interpolator set below.
                            val set = AnimatorSet().apply {
                                playTogether(objYAnim)
                                playTogether(objXAnim)
                            }
                            set.apply {
                                duration = ANIM_DURATION_MIDDLE
                                interpolator = AccelerateDecelerateInterpolator()
                            }
                        }
                        val alphaAnim = ObjectAnimator.ofFloat(rewardView, View.ALPHA, 0f)
                        // Starts at 1500 − 2×200 = 1100 ms and lasts 200 ms, so the image is fully
                        // transparent for the last 200 ms of the flight.
                        alphaAnim.startDelay = ANIM_DURATION_MIDDLE - 2 * ANIM_DURATION_SHORT
                        alphaAnim.duration = ANIM_DURATION_SHORT
                        val animSet = AnimatorSet().apply {
                            playTogether(rewardTranslateAnimator, alphaAnim)
                        }
                        animSet.addListener(object : Animator.AnimatorListener {
                            // The image is added only when the set starts and is revealed with a
                            // scale, since it was created invisible.
                            override fun onAnimationStart(animation: Animator?) {
                                (container as FrameLayout).addView(rewardView)
                                rewardView.showOrHideWithScale(true)
                            }


                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            // Removes the image before reporting and dismissing, whether or not a
                            // coupon was loaded.
                            override fun onAnimationEnd(animation: Animator?) {
                                (container as FrameLayout).removeView(rewardView)
                                listener?.onRewardShown(coupon != null)
                                closeDialog()
                            }

                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                        })
                        animSet.start()
                    }
                })
                .start()


    }


    /**
     * Counts down 60 s in 100 ms ticks. It is started only after a coupon loads and is cancelled
     * in onDestroyView.
     */
    private val timer = object : CountDownTimer(60 * 1000, 100) {
        override fun onFinish() {
            secTextView?.text = "00"
            millTextView?.text = "00"
            // When the countdown ends, the reward animation plays and then closes the dialog.
            playRewardAnimation(rootContainer)
        }

        override fun onTick(millisUntilFinished: Long) {
            // 1分钟后消失
            val sec = ((millisUntilFinished / 1000).toInt()).toString()
            secTextView?.text = if (sec.length >= 2) sec else "0$sec"
            millTextView?.text = "" + Random.nextInt(10) + Random.nextInt(10)
        }
    }

    private fun fetchCoupon() {
        // Skips when a coupon is already loaded or a request is still live, so repeated taps on
        // root and button send one request.
        if (coupon != null || disposable?.isDisposed == false) return
        ApiService.getInstance().getAppAcceptCoupon(couponId)
                .doOnSubscribe { disposable = it }
                .subscribe(object : ToastDialogObserver<AppAcceptCouponModel>(context) {
                    override fun onResult(t: AppAcceptCouponModel) {
                        // The listener hears about the coupon before the field is set and the
                        // views switch.
                        listener?.onCouponLoaded(t)
                        coupon = t
                        setVisibleOrInvisible(beforeGroup, false)
                        setVisibleOrInvisible(afterGroup, true)
                        couponBgView?.setBackgroundResource(R.drawable.bg_coupon_dialog_open_live)
                        // 开启
                        afterPriceView?.setText(PriceFormatter.formatWithUnit(
                                ((t.coupon?.price ?: 0) / 100.0).toString(),
                                "元", CountTextFormatter.spToPixels(40).toFloat(),
                                CountTextFormatter.spToPixels(14).toFloat()))
                        timer.start()
                    }

                    // On failure the dialog reports no coupon and closes without the reward
                    // animation.
                    override fun onFailure(e: ApiException?) {
                        listener?.onRewardShown(false)
                        closeDialog()
                    }
                })
    }


    /**
     * Every close path goes through here, and any exception from dismiss is rethrown unchanged.
     */
    private fun closeDialog() {
        try {
            dismiss()
        } catch (e: Throwable) {
            throw e
        }
    }

    override fun onDestroyView() {
        // Stops the pending request and the countdown so neither callback touches views after they
        // are destroyed.
        disposable?.dispose()
        timer.cancel()

        super.onDestroyView()
    }


}
