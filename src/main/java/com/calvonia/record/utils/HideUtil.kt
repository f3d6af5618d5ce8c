/*
 * Hides the soft keyboard when the user touches outside the focused EditText. The static init
 * methods build an instance whose constructor walks the content tree once. It attaches touch
 * listeners to scroll views, list views, RecyclerViews, clickable non-edit TextViews and the root
 * itself. Each listener forwards the event to dispatchTouchEvent and returns false, so the view
 * still handles the touch normally. Only views present at init get a listener. hideSoftKeyboard
 * hides the keyboard on demand for whichever view has focus.
 */
package com.calvonia.record.utils

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.IBinder
import android.support.annotation.Keep
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView

/**
 * 全局触摸隐藏键盘
 */
@Keep
class HideUtil private constructor(activity: Activity, group: ViewGroup?) {

    /**
     * With no group given, the activity's android.R.id.content frame is the root; only children
     * already attached at this point are visited.
     */
    init {
        val content = if (group == null) activity.findViewById<ViewGroup>(android.R.id.content) else group

        //scrollView
        attachTouchListeners(content, activity)
        // The root gets a listener too, so touches that no child consumes, such as on bare
        // background, also reach dispatchTouchEvent.
        content!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                dispatchTouchEvent(activity, event)
                return false
            }
        })
    }

    /**
     * 递归为滚动视图、列表和可点击的文本设置触摸监听
     */
    private fun attachTouchListeners(viewGroup: ViewGroup?, activity: Activity) {
        if (viewGroup == null) return
        var i = 0
        val len = viewGroup.childCount
        while (i < len) {
            val cur = viewGroup.getChildAt(i)

            // ScrollView, AbsListView and RecyclerView get a listener and are not descended into,
            // so their children get none; any other ViewGroup is recursed into.
            if (cur is ScrollView) {
                cur.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        dispatchTouchEvent(activity, event)
                        return false
                    }
                })
            } else if (cur is AbsListView) {
                cur.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        dispatchTouchEvent(activity, event)
                        return false
                    }
                })
            } else if (cur is RecyclerView) {
                cur.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        dispatchTouchEvent(activity, event)
                        return false
                    }
                })
            } else if (cur is ViewGroup) {
                attachTouchListeners(cur, activity)
            }
            // This check runs regardless of the branch above, because a clickable TextView
            // consumes its touches and the root listener would then never see them; EditTexts are
            // excluded so tapping a field never hides the keyboard.
            if (cur.isClickable && cur is TextView && cur !is EditText) {
                cur.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(view: View, event: MotionEvent): Boolean {
                        dispatchTouchEvent(activity, event)
                        return false
                    }
                })
            }
            i++
        }
    }


    /**
     * Acts only on ACTION_DOWN, so one gesture hides the keyboard at most once; it returns false
     * so callers never consume the event.
     */
    fun dispatchTouchEvent(mActivity: Activity, ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = mActivity.currentFocus
            //输入框外点击影藏键盘
            if (view != null && isShouldHideInput(view, ev)) {
                hideSoftInput(mActivity, view.windowToken)
            }
        }
        return false
    }

    /**
     * 判断是否需要隐藏键盘::点击位置是否在EditText外，true 是
     */
    private fun isShouldHideInput(v: View, event: MotionEvent): Boolean {
        // Example: an EditText at screen (100,200) sized 300x50 gives rect (100,200,400,250); a
        // touch at raw (120,260) is outside it, so the keyboard hides.
        if (v is EditText) {
            val rect = Rect()
            val loc = IntArray(2)
            v.getLocationOnScreen(loc)
            rect.set(loc[0], loc[1], loc[0] + v.width, loc[1] + v.height)
            val contain = rect.contains(event.rawX.toInt(), event.rawY.toInt())
            return !contain
        }
        // A focused view that is not an EditText always counts as outside.
        return true
    }


    private fun hideSoftInput(mActivity: Activity, token: IBinder?) {
        //  关闭键盘
        if (token != null) {
            // Runs only with a window token; HIDE_NOT_ALWAYS leaves a keyboard that was shown with
            // SHOW_FORCED open.
            val manager = mActivity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Each init builds an instance only for the listeners its constructor attaches; the instance
     * itself is not kept.
     */
    companion object {
        @JvmStatic
        fun init(activity: Activity) {
            HideUtil(activity, null)
        }

        @JvmStatic
        fun init(activity: Activity, content: ViewGroup) {
            HideUtil(activity, content)
        }

        /**
         * 隐藏键盘
         */
        @JvmStatic
        fun hideSoftKeyboard(activity: Activity) {
            // Does nothing when no view has focus, since the window token comes from that view.
            val view = activity.currentFocus
            if (view != null) {
                val manager =
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
    }


}
