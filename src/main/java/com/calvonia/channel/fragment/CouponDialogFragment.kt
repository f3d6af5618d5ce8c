/*
 * Shows a coupon dialog with a price taken from the fragment arguments and passes taps to a
 * host-set listener. newInstance stores the price, onCreate reads it back, and onCreateView
 * formats it into the layout and connects both the root view and the coupon button to
 * couponListener.
 */
package com.calvonia.channel.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.calvonia.R
import com.calvonia.widget.touch.TouchAnimator
import com.util.string.PriceFormatter

class CouponDialogFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(price: Int): CouponDialogFragment {
            val args = Bundle()
            // The key "prices" must match the one read in onCreate.
            args.putInt("prices", price)
            val fragment = CouponDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var rootView: View
    private var priceView: TextView? = null
    /**
     * Set by the host; while it is null, taps on the dialog do nothing.
     */
    var couponListener: CouponClickListener? = null
    private var price = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog.window?.attributes != null) {
            dialog.window?.attributes?.windowAnimations = R.style.coupon_dialog_animation
        }
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle must run before onCreateDialog builds the dialog, so it belongs here.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
        // If the arguments bundle or the key is missing, the price stays 0.
        price = arguments?.getInt("prices", 0) ?: 0
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.dialog_fragment_coupon, container, false)
        rootView.setOnClickListener {
            // view is read when the click happens, so it is the fragment's view returned below,
            // which is rootView.
            couponListener?.onCouponClick(view)
        }
        priceView = rootView.findViewById(R.id.tv_price)
        priceView?.text = PriceFormatter.formatPrice(true, price)
        val couponBtn = rootView.findViewById<ImageView>(R.id.btn_using_coupon)
        // The touch listener returns whatever animateScale returns.
        couponBtn.setOnTouchListener { v, event -> TouchAnimator.animateScale(v, event) }
        couponBtn.setOnClickListener {
            couponListener?.onCouponClick(view)
        }
        return rootView
    }

    interface CouponClickListener {
        fun onCouponClick(view: View?)
    }
}
