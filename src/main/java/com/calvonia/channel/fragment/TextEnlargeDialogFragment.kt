/*
 * Shows one string, read from the "text" argument, in a full-screen untitled dialog with its own
 * window animation, and dismisses it on a double tap on the text.
 */
package com.calvonia.channel.fragment

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonia.R

class TextEnlargeDialogFragment: DialogFragment() {

    private var text: String = ""


    private lateinit var viewCache: HashMap<Any, Any>
    fun clearViewCache() = if (::viewCache.isInitialized) viewCache.clear() else Unit

    companion object {}

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The window can be null here, in which case the dialog keeps its default animation.
        return super.onCreateDialog(savedInstanceState).apply {
            window?.let {
                it.attributes?.windowAnimations = R.style.textEnlarge_dialog_animation
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is picked by API level because the Material theme exists only from Lollipop
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Android lollipop
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
        } else {
            // Android KitKat
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen)
        }
        // A missing argument leaves the text empty.
        text = arguments?.getString("text") ?: ""
    }

    private var contentView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_fragment_text_enlarge, container, false)
        contentView = view.findViewById(com.shifang.edu.R.id.tv_content)
        contentView?.text = text
        // Two taps less than 750 ms apart dismiss the dialog: taps at 0 and 500 ms close it, while
        // taps at 0 and 900 ms only restart the timer at 900 ms.
        contentView?.setOnClickListener(object: View.OnClickListener {
            private var lastClick: Long = 0L
            private var clicked  = false
            override fun onClick(v: View?) {
                if (clicked && (System.currentTimeMillis() - lastClick) < 750) {
                    dismiss()
                } else {
                    clicked = true
                    lastClick = System.currentTimeMillis()
                }
            }

        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

}
