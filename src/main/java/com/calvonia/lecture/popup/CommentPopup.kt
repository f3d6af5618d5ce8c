/*
 * A full-width dialog fragment collects a comment and exposes its EditText, an in-flight flag and
 * the current ClassroomInfo through CommentHost. Three listeners act on it: SendClickListener
 * posts the text, SendCommentCallback clears the flag and closes the popup, and
 * LayoutChangeListener closes it when the keyboard drops. Once the dialog shows, a short delayed
 * message opens the keyboard and resizes the tap-to-dismiss root. Call setLiveLectureHelper before
 * the user sends, or classroomInfo stays null.
 */
package com.calvonia.lecture.popup

import android.app.Dialog
import android.content.DialogInterface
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
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import com.calvonia.R
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.lecture.helper.LiveLectureHelper
import com.util.display.ScreenUtil
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 评论弹窗 覆盖视频界面
 *
 * Dialog host for posting a comment message to the live classroom.
 */
class CommentPopup : DialogFragment(), CommentHost {

    private var sendView: View? = null
    private var rootView: View? = null
    /**
     * Exposed through CommentHost so the send listener and callback can read or clear the text and
     * hide the keyboard.
     */
    override var editText: EditText? = null
    /**
     * Stays null until setLiveLectureHelper is called; until then classroomInfo is null and the
     * send path falls back to lecture id -1.
     */
    internal var liveLectureHelper: LiveLectureHelper? = null
    /**
     * Shared in-flight guard: SendClickListener sets it before a request, and SendCommentCallback
     * resets it on both success and failure.
     */
    override val sending = AtomicBoolean(false)

    companion object {
        fun create(): CommentPopup {
            val popup = CommentPopup()
            // Back press and outside touches do not cancel the dialog, so it closes only through a
            // root tap, the layout listener or a successful send.
            popup.setCancelable(false)
            return popup
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // context!! requires the fragment to be attached; the window is made full width with
        // content height.
        val dialog = Dialog(context!!, R.style.transparent_dialog_fragment_style)
        val window = dialog.window
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.popupwindow_live_video_comment, null)
        editText = view.findViewById(R.id.edit_content)
        sendView = view.findViewById(R.id.tv_send)
        // Send starts disabled, and the watcher re-enables it whenever the text becomes non-empty.
        sendView?.isEnabled = false
        editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                sendView?.isEnabled = !TextUtils.isEmpty(editable.toString())
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })
        sendView = view.findViewById(R.id.tv_send)
        // Passing this as a CommentPopup selects the constructor that routes clicks to the
        // multipart send path.
        sendView?.setOnClickListener(SendClickListener(sendView!!, this))
        rootView = view.findViewById(R.id.root)
        rootView?.let {
            val displayMetrics = Resources.getSystem().displayMetrics
            // Root fills the screen width and the screen height minus the status bar; a tap
            // anywhere on it hides the keyboard and dismisses the popup.
            it.layoutParams = FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels - ScreenUtil.getStatusBarHeight())
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    ClassroomHeaderHelper.hideKeyboard(editText)
                    dismissAllowingStateLoss()
                }
            })
        }
        // Dismisses the popup once this layout's on-screen position shows the keyboard has gone.
        view.findViewById<View>(R.id.linearLayout_root)
            ?.let { it.addOnLayoutChangeListener(LayoutChangeListener(it, this)) }
        // getDialog() is already set here because DialogFragment runs onCreateDialog before
        // onCreateView.
        getDialog().setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog: DialogInterface?) {
                if (editText != null) {
                    // The 100 ms delay lets the dialog window appear before the keyboard is
                    // requested; message code 0 is ignored by the handler's callback.
                    handler.sendEmptyMessageDelayed(0, 100)
                }
            }
        })
        return view
    }

    /**
     * Runs on the looper of the thread that constructs the fragment; it shows the keyboard and
     * reapplies the root size, and returning false leaves handleMessage to run as well.
     */
    val handler = Handler(Handler.Callback {
        editText?.let {
            ClassroomHeaderHelper.showKeyboard(it)
        }
        rootView?.let {
            val displayMetrics = Resources.getSystem().displayMetrics
            it.layoutParams = FrameLayout.LayoutParams(displayMetrics.widthPixels, displayMetrics.heightPixels - ScreenUtil.getStatusBarHeight())
        }
        false
    })

    /**
     * Read from the helper on every access, so it always reflects the helper's current classroom.
     */
    override val classroomInfo: ClassroomInfo?
        get() = liveLectureHelper?.classroomInfo

    fun setLiveLectureHelper(liveLectureHelper: LiveLectureHelper) {
        this.liveLectureHelper = liveLectureHelper
    }

    fun show(fm: FragmentManager) {
        show(fm, "commentPopup")
    }
}
