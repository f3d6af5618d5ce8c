/*
 * Introduces the two lecture kinds through picture previews and then hands off to lecture
 * creation. start opens this screen for a result under UserCenterFragment.LectureRequestCode. Any
 * child screen that returns RESULT_OK makes this screen return RESULT_OK to its own caller and
 * close, so a successful creation travels back through both screens.
 */
package com.calvonia.lecture.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.main.fragment.UserCenterFragment
import com.calvonia.widget.dialog.FullPicturePreviewDialog
import com.calvonia.widget.touch.TouchAnimator
import com.widget.toolbar.ToolbarConfig
import kotlinx.android.synthetic.main.activity_intro_lecture.*

class IntroLectureActivity : BaseActivity() {
    companion object {
        /**
         * The caller must be an Activity because the screen is started for a result, and the
         * request code it later receives is UserCenterFragment.LectureRequestCode.
         */
        fun start(context: Activity) {
            context.startActivityForResult(Intent(context, IntroLectureActivity::class.java), UserCenterFragment.LectureRequestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro_lecture)
        setupToolbar()
        setupClickListeners()
    }

    private fun setupClickListeners() {
        // Each preview opens a full-screen dialog holding one drawable. The views are nullable
        // synthetic lookups, so a view missing from the layout simply gets no listener.
        tv_preview_live_lecture?.setOnClickListener {
            FullPicturePreviewDialog(this, arrayListOf(R.drawable.intro_live_lecture)).show()
        }
        tv_preview_record_lecture?.setOnClickListener {
            FullPicturePreviewDialog(this, arrayListOf(R.drawable.intro_record_lecture)).show()
        }
        tv_go?.setOnClickListener {
            CreateLectureActivity.startForResult(this, 3, -1, -1)
        }

        // While a preview label is pressed it dims to 0.8 alpha. Whether the label's click
        // listener still fires depends on the value returned by animateAlpha, because an onTouch
        // that returns true keeps the view's own click handling from running.
        tv_preview_record_lecture?.setOnTouchListener(RecordPreviewTouchListener)
        tv_preview_live_lecture?.setOnTouchListener(LivePreviewTouchListener)
    }

    private object RecordPreviewTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return TouchAnimator.helper.animateAlpha(v, event, pressedAlpha = 0.8f)
        }
    }

    private object LivePreviewTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return TouchAnimator.helper.animateAlpha(v, event, pressedAlpha = 0.8f)
        }
    }

    private fun setupToolbar() {
        val config = ToolbarConfig()
        config.titleRes = R.string.intro_lecture
        setToolBar(R.id.toolbar, config)
    }

    // Only resultCode is checked, not requestCode, so a RESULT_OK from any screen started here
    // also closes this one.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }
}
