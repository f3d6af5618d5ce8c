/*
 * A panel that shows a lecture's introduction HTML in a WebView, or an empty placeholder when
 * there is none. The host adds or reveals it with showIn and hides it with hideFrom. Tapping the
 * close button, tapping the root view, or a back press routed through handleBackPress hides the
 * panel rather than removing it. setLectureIntro may run before the view exists: the text is
 * stored, and refreshContent runs again in onViewCreated once the views are bound. The WebView is
 * built in code and is destroyed along with the view.
 */
package com.calvonia.lecture.fragment

import android.os.Bundle
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.calvonia.R
import com.calvonia.utils.HtmlUtils
import com.calvonia.webview.HeightReportWebViewClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

class LectureIntroFragment : Fragment() {

    private var rootView: View? = null

    private var webView: WebView? = null
    private var containerLayout: LinearLayout? = null
    private var emptyView: View? = null

    private var lectureIntro: String? = null

    /**
     * Set after the first refresh; until then handleBackPress leaves the back press to the caller.
     */
    private var viewCreated = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_lecture_intro, container, false)
        bindViews(rootView!!)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            this.view?.setBackgroundColor(ContextCompat.getColor(it, R.color.transparent_50))
        }
        // Renders any intro stored by setLectureIntro before the view existed.
        refreshContent()
        viewCreated = true
    }

    private fun bindViews(rootView: View) {
        rootView.findViewById<TextView>(R.id.lecture_count).apply {
            this.text = "课程介绍"
        }

        containerLayout = rootView.findViewById(com.shifang.edu.R.id.fl_container)

        // The safe call skips setting the placeholder text and image if the layout has no empty
        // view.
        emptyView = rootView.findViewById<View>(R.id.empty_view)?.apply {
            findViewById<TextView>(R.id.message).text = "暂无介绍"
            findViewById<ImageView>(R.id.image).setImageResource(R.drawable.icon_empty_indro)
        }

        // onDestroyView clears the webView field, so each new view gets a fresh WebView here.
        containerLayout?.addView(getOrCreateWebView())

        rootView.findViewById<View>(R.id.close).setOnClickListener {
            close()
        }

        // handleBackPress reuses this listener through performClick to close the panel.
        rootView.setOnClickListener {
            close()
        }
    }

    private fun close() {
        fragmentManager?.let {
            hideFrom(it)
        }
    }

    fun setLectureIntro(lectureIntro: String?) {
        this.lectureIntro = lectureIntro
        refreshContent()
    }

    private fun refreshContent() {
        // let runs on null too, and the null case goes through isNullOrEmpty into the first
        // branch, so the it!! below never sees null.
        lectureIntro.let {
            if (it.isNullOrEmpty()) {
                webView?.visibility = View.GONE
                emptyView?.visibility = View.VISIBLE
            } else {
                webView?.visibility = View.VISIBLE
                emptyView?.visibility = View.GONE
                webView?.apply {
                    // The HTML goes through HtmlUtils.injectImageStyle first and loads with a null
                    // base URL.
                    loadDataWithBaseURL(null, HtmlUtils.injectImageStyle(it!!), "text/html", "utf-8", null)
                }
            }
        }
    }

    fun showIn(supportFragmentManager: FragmentManager, @IdRes containerId: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        // The choice between add and show rests on the tag alone, so it assumes no other fragment
        // uses this tag in the same manager.
        if (supportFragmentManager.findFragmentByTag("LectureIntroFragment") == null) {
            transaction.add(containerId, this@LectureIntroFragment, "LectureIntroFragment")
        } else {
            transaction.show(this@LectureIntroFragment)
        }
        // commit throws if the host has already saved its state, unlike the commit in hideFrom.
        transaction.commit()
    }

    fun hideFrom(supportFragmentManager: FragmentManager) {
        // A panel that is already hidden needs no transaction.
        if (!isHidden) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.hide(this@LectureIntroFragment)
            // The page releases the panel while its screen is destroyed, after its state is saved.
            transaction.commitAllowingStateLoss()
        }
    }

    private fun getOrCreateWebView(): WebView {
        if (webView == null) {
            webView = WebView(activity).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                webViewClient = HeightReportWebViewClient()
                settings.domStorageEnabled = true
                settings.javaScriptEnabled = true
                // SINGLE_COLUMN fits content to the view width, and the height wraps the content.
                settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            }
        }
        return webView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        webView?.apply {
            try {
                // The steps run in order: stop loading, detach the child views, drop the client,
                // destroy, then clear the field so getOrCreateWebView builds a new one; any error
                // is only printed.
                stopLoading()
                removeAllViewsInLayout()
                removeAllViews()
                webViewClient = null
                destroy()
                webView = null
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        clearViewCache()
    }

    fun handleBackPress(): Boolean {
        // true means the panel did nothing with the press, and false means it consumed the press
        // by closing itself.
        return if (isHidden || !viewCreated) {
            true
        } else {
            rootView?.performClick()
            false
        }
    }

    private var viewCache: HashMap<Any, Any>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }
}
