/*
 * Shows a cancelable, title-less intro dialog with a single "go" view that fades on touch and,
 * when clicked, closes the dialog and may open the record screen for a live room. onCreate reads
 * the room id from the arguments before onCreateView wires the click. The click therefore uses the
 * id that was passed in, or -1 when it is missing.
 */
package com.calvonia.main.fragment

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.record.activity.MyRecordActivity
import com.calvonia.widget.touch.TouchAnimator

class RecordIntroDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        isCancelable = true
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
        // A missing "liveroomId" key and a null arguments bundle both end as -1, which is passed
        // on to MyRecordActivity.start unchanged.
        liveRoomId = arguments?.getInt("liveroomId", -1)?:-1
    }

    private var goView: TextView? = null

    private var liveRoomId = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutInflater = inflater.inflate(R.layout.dialog_intro_record, container, false)
        this.goView = layoutInflater.findViewById<TextView>(com.shifang.edu.R.id.tv_go)
        goView?.setOnTouchListener(TouchFeedbackListener)
        goView!!.setOnClickListener {
            dismiss()
            // The cast throws ClassCastException if the hosting activity is not a BaseActivity.
            val activity = activity as BaseActivity
            // The record screen opens only when canDownload() allows it; otherwise the click does
            // nothing beyond dismiss().
            if (activity.canDownload()) {
                MyRecordActivity.start(activity, "record", liveRoomId)
            }
        }
        return layoutInflater
    }

    /**
     * A stateless singleton shared by every instance; whatever animateAlpha returns is handed back
     * as onTouch's consumed flag.
     */
    private object TouchFeedbackListener: View.OnTouchListener{
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            return TouchAnimator.helper.animateAlpha(v, event)
        }
    }

    companion object {

    }


    /**
     * Clears the cached view lookups of this fragment.
     */
    private var viewCache: HashMap<Any, Any>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Empties viewCache each time the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
