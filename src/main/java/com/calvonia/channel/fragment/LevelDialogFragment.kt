/*
 * Shows a dialog for a numeric level passed through the fragment arguments. newInstance stores the
 * level, onCreate reads it back, and onCreateView uses it to pick one of eight drawables.
 * onCreateView also wires the clicks to the base class listener's onConfirm or onCancel.
 * onViewCreated then starts an endless rotation on the flash image and calls showOrHideWithScale
 * on the main image.
 */
package com.calvonia.channel.fragment

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.calvonia.R
import com.calvonia.base.fragment.BaseDialogFragment
import com.calvonia.util.loadSimpleImage
import com.calvonia.util.setVisibleOrInvisible
import com.calvonia.util.showOrHideWithScale

class LevelDialogFragment : BaseDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(level: Int) = LevelDialogFragment().apply {
            val bundle = Bundle()
            bundle.putInt("level", level)
            this.arguments = bundle
        }
    }

    private var level = 0
    private var mainImage: ImageView?=null
    private var flashImage: ImageView?=null
    private lateinit var rootContainer: View

    /**
     * Turns from 0 to 359 degrees about the view's center every 7500 ms at constant speed,
     * restarting forever.
     */
    private val rotateAnimation =
        RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
            duration = 7500
            interpolator = LinearInterpolator()
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Tapping outside the dialog cancels it.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
        arguments?.run {
            // A missing key gives 0, which falls to the else branch below and shows bg_lv_8.
            level = getInt("level", 0)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // attachToRoot is false because the DialogFragment attaches the returned view itself.
        rootContainer = inflater.inflate(R.layout.dialog_fragment_level, container, false)
        // Taps on the root that no child handles confirm, as the exit icon does, while the main
        // image and share button cancel.
        rootContainer.setOnClickListener {
            listener?.onConfirm()
        }

        flashImage = rootContainer.findViewById(R.id.iv_bg_flash)

        mainImage = rootContainer.findViewById(R.id.iv_main)
        // Levels 1 to 7 each map to their own drawable; any other value, such as 0, 9 or -1, uses
        // bg_lv_8.
        val drawableRes = when (level) {
            1 -> R.drawable.bg_lv_1
            2 -> R.drawable.bg_lv_2
            3 -> R.drawable.bg_lv_3
            4 -> R.drawable.bg_lv_4
            5 -> R.drawable.bg_lv_5
            6 -> R.drawable.bg_lv_6
            7 -> R.drawable.bg_lv_7
            else -> R.drawable.bg_lv_8
        }
        mainImage?.loadSimpleImage(placeholder = drawableRes)
        mainImage?.setOnClickListener {
            listener?.onCancel()
        }
        setVisibleOrInvisible(mainImage, false)

        rootContainer.findViewById<View>(R.id.btn_share).setOnClickListener {
            listener?.onCancel()
        }

        rootContainer.findViewById<ImageView>(R.id.iv_exit).setOnClickListener {
            listener?.onConfirm()
        }

        return rootContainer
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so both images have already been looked up; the animation is a
        // field, so the same instance is reused if the view is recreated.
        flashImage?.startAnimation(rotateAnimation)
        mainImage?.showOrHideWithScale(true)


    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    private var cache: HashMap<Any?, Any?>? = null

    fun clearCache() {
        cache?.clear()
    }
}
