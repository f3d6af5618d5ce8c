/*
 * Shows a cancelable, titleless dialog with a three-page intro carousel and a go button. Tapping
 * the button or any page image opens the lecture intro screen and closes the dialog. The pages are
 * PageIntroFragment children held by childFragmentManager, and each one calls back into
 * openLectureActivity here, so that method is the one exit path shared by the button and the
 * pages.
 */
package com.calvonia.main.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.R
import com.calvonia.lecture.activity.IntroLectureActivity
import com.calvonia.main.adapter.WeikeFragmentPagerAdapter

class IntroCreateLectureFragment : DialogFragment() {

    private var goButton: TextView? = null

    companion object Factory {

        @JvmStatic
        fun createInstance(): IntroCreateLectureFragment {
            val args = Bundle()

            val fragment = IntroCreateLectureFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        isCancelable = true
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val activity = inflater.inflate(R.layout.fragment_intro_lecture, container, false)

        goButton = activity.findViewById(com.shifang.edu.R.id.tv_go)
        val viewPager = activity.findViewById<ViewPager>(R.id.viewPager)
        if (viewPager != null) {
            // The order of this list is the swipe order, and each page carries its own drawable,
            // title and description in its arguments.
            val list = mutableListOf<Fragment>()
            list.add(PageIntroFragment.newInstance(R.drawable.image_intro_lecture_1, "音视频互动授课", "课程听众无上限，内容永久保存"))
            list.add(PageIntroFragment.newInstance(R.drawable.image_intro_lecture_2, "平台助力推广", "强大的营销功能，裂变传播与分销"))
            list.add(PageIntroFragment.newInstance(R.drawable.image_intro_lecture_3, "收益超快结算", "收益7天内可提现免手续费"))
            val titles = mutableListOf<String>()
            // childFragmentManager makes this dialog the pages' parentFragment, and their image
            // click depends on that.
            viewPager.adapter = WeikeFragmentPagerAdapter(childFragmentManager, list, titles)
        }
        goButton?.setOnTouchListener(TouchFeedbackListener.instance)
        goButton?.setOnClickListener {
            openLectureActivity()
        }
        return activity
    }

    fun openLectureActivity() {
        // activity!! throws if the fragment is no longer attached when this runs.
        IntroLectureActivity.start(activity!!)
        dismiss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
