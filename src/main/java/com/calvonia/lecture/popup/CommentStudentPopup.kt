/*
 * Shows a full-screen comment input dialog for a student in a live lecture that the user cannot
 * cancel. onCreateView wires up the text field, the send button and the tappable background. When
 * the dialog appears, a message sent to handler 100 ms later opens the keyboard. Send clicks go to
 * SendClickListener with this popup as the CommentHost, which exposes the field, the sending flag
 * and classroomInfo. classroomInfo is read from lectureHelper, so it stays null until
 * setLectureHelper is called.
 */
package com.calvonia.lecture.popup

import android.app.Dialog
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import com.calvonia.R
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.lecture.helper.LiveLectureStudentHelper
import com.util.display.ScreenUtil
import java.util.concurrent.atomic.AtomicBoolean

class CommentStudentPopup : DialogFragment(), CommentHost {
    companion object {
        fun newInstance(): CommentStudentPopup {
            val popup = CommentStudentPopup()
            // Back presses and outside touches do not close the dialog; the root tap listener in
            // onCreateView dismisses it instead.
            popup.setCancelable(false)
            return popup
        }
    }

    internal var lectureHelper: LiveLectureStudentHelper? = null

    private var rootView: View? = null

    override var editText: EditText? = null
    private set
    internal var sendView: View? = null
    private set

    /**
     * Handles the delayed message from the show listener: it opens the keyboard and applies the
     * root size again. Returning false passes the message on to the default handleMessage, which
     * does nothing.
     */
    val handler: Handler = Handler(Handler.Callback {
        editText?.let { ClassroomHeaderHelper.showKeyboard(it) }
        rootView?.let {
            val displayMetrics = Resources.getSystem().displayMetrics
            it.layoutParams = FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels - ScreenUtil.getStatusBarHeight())
        }
        false
    })

    /**
     * Exposed through CommentHost and starts as false.
     */
    override val sending = AtomicBoolean(false)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! throws if the fragment is not attached. The window spans the full width and
        // wraps its content height.
        val dialog = Dialog(context!!, R.style.transparent_dialog_fragment_style)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val currentView =  inflater.inflate(R.layout.popupwindow_live_video_comment, null)

        editText = currentView.findViewById(R.id.edit_content)

        sendView = currentView.findViewById(R.id.tv_send)
        // Starts disabled because the field is empty. The watcher toggles it after every edit, so
        // clearing the text disables it again.
        sendView?.isEnabled = false

        editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                sendView?.isEnabled = !TextUtils.isEmpty(editable.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // Looks up the same tv_send view again and attaches the click handler, passing both the
        // button and this popup.
        sendView = currentView.findViewById<View>(R.id.tv_send)?.apply {
            setOnClickListener(SendClickListener(this, this@CommentStudentPopup))
        }

        rootView = currentView.findViewById(R.id.root)
        rootView?.let {
            val displayMetrics = Resources.getSystem().displayMetrics
            // For example, a 1080x1920 screen with a 72 px status bar gives a root of 1080x1848.
            it.layoutParams = FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels - ScreenUtil.getStatusBarHeight())

            // A tap on the root area hides the keyboard before calling dismissAllowingStateLoss().
            it.setOnClickListener {
                ClassroomHeaderHelper.hideKeyboard(editText)
                dismissAllowingStateLoss()
            }
        }

        currentView.findViewById<View>(R.id.linearLayout_root)?.apply {
            addOnLayoutChangeListener(LayoutChangeListener(this, this@CommentStudentPopup))
        }

        // getDialog() is available here because onCreateDialog runs before onCreateView. Nothing
        // is posted when editText is null.
        getDialog().setOnShowListener { editText?.let { handler.sendEmptyMessageDelayed(0, 100) } }

        return currentView
    }

    override val classroomInfo: ClassroomInfo?
        get() = lectureHelper?.classroomInfo

    fun setLectureHelper(liveLectureHelper: LiveLectureStudentHelper) {
        this.lectureHelper = liveLectureHelper
    }

    fun show(manager: FragmentManager) {
        show(manager, "CommentStudentPopup")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
