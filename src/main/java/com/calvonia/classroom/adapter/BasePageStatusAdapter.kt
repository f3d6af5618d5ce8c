/*
 * Base list adapter that owns one placeholder view, installed as the list's empty view, and
 * switches it between loading, empty and error states. attachEmptyView must run before any show
 * method, because each of them looks up children in the lateinit placeholder. Every state toggles
 * the same three children: a Lottie animation, an icon and a text. Loading shows only the
 * animation, while empty and error show the icon and text with taps routed to emptyClick or retry.
 * The setters change the empty icon and text used by later showEmpty calls.
 */
package com.calvonia.classroom.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R

abstract class BasePageStatusAdapter<T>(private val context:Context,
                           layout: Int,
                           dataList: List<T>):BaseQuickAdapter<T, BaseViewHolder>(layout,dataList) {

    private val data = dataList
    /**
     * Inflated once and reused; a show method called before attachEmptyView throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var placeHolderView: View

    private val animationViewId = R.id.animationView
    private val iconViewId = R.id.iv_tips
    private val textViewId = com.shifang.edu.R.id.tv_tips
    private var emptyText:String? = null
    private var emptyIconRes = R.drawable.weike_icon_empty
    private val errorIconRes = R.drawable.ic_message_failed
    private val errorText:String? =null
    private val loadingText:String? = "正在加载中"

    /**
     * The click listeners read these properties when tapped, so assigning them after showEmpty or
     * showError still takes effect.
     */
    var emptyClick:()->Unit={}
    var retry:()->Unit={}


    fun getAppContext():Context{
        return context
    }

    fun attachEmptyView(context:Context){
        if(!::placeHolderView.isInitialized) {
            // Inflated with a null parent, so layout params declared on the layout's root are not
            // applied.
            placeHolderView = LayoutInflater.from(context).inflate(R.layout.empty_note_list, null)
        }
        emptyView = placeHolderView
    }

    fun setEmptyIconRes(emptyIconRes: Int) {
        this.emptyIconRes = emptyIconRes
    }

    fun setEmptyText(emptyText: String?) {
        this.emptyText = emptyText
    }

    open fun showLoading() {
        placeHolderView.findViewById<LottieAnimationView>(animationViewId).let {
            it.visibility = View.VISIBLE
            // Playback starts only if the animation is not already running, so repeated calls do
            // not restart it.
            if (it.isAnimating() == false) {
                it.playAnimation()
            }
        }
        placeHolderView.findViewById<ImageView>(iconViewId).let {
            it.visibility = View.GONE
            // Clearing listeners drops the handlers left over from a previous empty or error
            // state.
            it.setOnClickListener(null)
        }
        placeHolderView.findViewById<TextView>(textViewId).let {
            it.visibility = View.GONE
            it.setOnClickListener(null)
        }
    }

    open fun showEmpty(list: List<T>?) {

        placeHolderView.findViewById<LottieAnimationView>(animationViewId).let {
            it.visibility = View.GONE
            if (it.isAnimating() ) {
                it.cancelAnimation()
            }
        }
        placeHolderView.findViewById<ImageView>(iconViewId).let {
            it.visibility = View.VISIBLE
            it.setImageResource(emptyIconRes)
            it.setOnClickListener { emptyClick() }
        }
        placeHolderView.findViewById<TextView>(textViewId).let {
            it.visibility = View.VISIBLE
            // emptyText is null until setEmptyText is called, so by default the text view is
            // blank.
            it.text = emptyText
            it.setOnClickListener { emptyClick() }
        }
    }

    open fun showError(e: Exception?) {
        placeHolderView.findViewById<LottieAnimationView>(animationViewId).let {
            it.visibility = View.GONE
            if (it.isAnimating() ) {
                it.cancelAnimation()
            }
        }
        placeHolderView.findViewById<ImageView>(iconViewId).let {
            it.visibility = View.VISIBLE
            it.setImageResource(errorIconRes)
            it.setOnClickListener { retry() }
        }
        placeHolderView.findViewById<TextView>(textViewId).let {
            it.visibility = View.VISIBLE
            it.text = errorText
            it.setOnClickListener { retry() }
        }
    }
}
