/*
 * Shows a cancelable, title-less dialog that offers two audio choices, record or local, and
 * reports the pick through AudioSelectListener. The host sets listener, and each click calls the
 * matching callback. With no listener set, the clicks do nothing. The dialog stays open after a
 * choice unless the listener closes it.
 */
package com.calvonia.main.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.calvonia.R

class SelectAudioDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        isCancelable = true
        return dialog
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.transparent_dialog_fragment_style)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val layoutInflator = inflater.inflate(R.layout.dialog_select_audio, container, false)

        val recordView = layoutInflator.findViewById<FrameLayout>(R.id.fl_record)
        recordView.setOnClickListener {
            listener?.onRecordSelected()
        }
        val localView = layoutInflator.findViewById<LinearLayout>(R.id.ll_local)
        localView.setOnClickListener {
            listener?.onLocalSelected()
        }
        return layoutInflator
    }

    /**
     * Read at click time, not when the view is built, so it can be set before or after the dialog
     * is shown.
     */
    var listener: AudioSelectListener? = null

    interface AudioSelectListener {
        fun onLocalSelected()

        fun onRecordSelected()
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
