/*
 * Shows one intro page made of a rounded image loaded with Glide, a title and a description, all
 * taken from the arguments Bundle that newInstance fills under the keys image, title and des.
 * Tapping the image asks the parent IntroCreateLectureFragment to open the lecture screen.
 */
package com.calvonia.main.fragment

import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bumptech.glide.Glide
import com.calvonia.R
import com.makeramen.roundedimageview.RoundedImageView

class PageIntroFragment : Fragment() {

    companion object Factory {
        @JvmStatic
        fun newInstance(@DrawableRes image: Int, title: String, des: String): PageIntroFragment {
            val args = Bundle()
            // Arguments are kept when the fragment is re-created, so the page can be rebuilt from
            // them without going through the factory again.
            args.putInt("image", image)
            args.putString("title", title)
            args.putString("des", des)

            val fragment = PageIntroFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = inflater.inflate(R.layout.fragment_page_intro, container, false)
        bindViews(activity)
        return activity
    }

    private fun bindViews(view: View) {
        val imageView = view.findViewById<RoundedImageView>(R.id.iv_intro_image)
        // With no arguments, nothing is loaded, no text is set and the image is not made
        // clickable.
        arguments?.apply {
            Glide.with(this@PageIntroFragment)
                    .load(getInt("image"))
                    .into(imageView)

            val titleTv = view.findViewById<TextView>(com.shifang.edu.R.id.tv_title)
            titleTv.text = getString("title")
            val desTv = view.findViewById<TextView>(R.id.tv_des)
            desTv.text = getString("des")
            // The cast requires this page to be a child of IntroCreateLectureFragment; under any
            // other parent the click throws.
            imageView.setOnClickListener {
                (parentFragment as IntroCreateLectureFragment).openLectureActivity()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
