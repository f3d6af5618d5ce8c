/*
 * Groups static helpers for press feedback on views. Some attach ready-made touch listeners, and
 * others are meant to be called from a caller's own onTouch with each event. The attach methods
 * replace each view's existing touch listener. The animate methods drive the view's property
 * animator and optionally notify a TouchCallback, and all of them return false so the event keeps
 * flowing.
 */
package com.calvonia.widget.touch

import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

/**
 * 触摸效果框架代码
 */
class TouchAnimator {

  companion object TouchHelper {
    /**
     * The companion itself, for callers that write TouchAnimator.helper.x(...) (Java included).
     */
    @JvmField
    val helper = this

    /**
     * 缩放处理, 按下缩小，松开恢复
     * pressedScaleX: 按下时按钮缩放大小
     * normalScaleX: 松开时缩放大小
     * duration: 动画执行时间
     */
    @JvmStatic
    fun animateScale(v: View, event: MotionEvent,
                     normalScaleX: Float = 1f, pressedScaleX: Float = 0.9f,
                     normalScaleY: Float = 1f, pressedScaleY: Float = 0.9f,
                     duration: Long = 200,
                     callback: TouchCallback? = null
    ): Boolean {
      // Only down, up and cancel are handled, so a move leaves the scale wherever the last
      // animation put it.
      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          callback?.onPress()
          v.animate().scaleX(pressedScaleX).scaleY(pressedScaleY).setDuration(duration).setInterpolator(AccelerateDecelerateInterpolator()).start()
        }
        MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_UP -> {
          callback?.onRelease()
          v.animate().scaleX(normalScaleX).scaleY(normalScaleY).setDuration(duration).setInterpolator(AccelerateDecelerateInterpolator()).start()
        }
      }
      // Returning false lets the view still receive its click after the animation starts.
      return false
    }

    /**
     * 初始化
     */
    @JvmStatic
    fun attachScaleListener(vararg views: View) {
      for (view in views) {
        view.setOnTouchListener(ScaleTouchListener)
      }
    }

    /**
     * Same as attachScaleListener: each view shrinks while pressed.
     */
    @JvmStatic
    fun attachTouchAnimation(vararg views: View) {
      attachScaleListener(*views)
    }

    /**
     * Same as attachScaleListener: each view shrinks while pressed.
     */
    @JvmStatic
    fun attachTouchAnimations(vararg views: View) {
      attachScaleListener(*views)
    }

    /**
     * 触摸效果中的独立依赖（例如：一个tv发生触摸事件，同时icon也发生对应效果）
     */
    @JvmStatic
    fun attachGroupScaleListener(vararg familyViews: View) {
      for (view in familyViews) {
        // Each view gets its own listener over the same array, so touching any one of them
        // animates the whole group.
        view.setOnTouchListener(ScaleGroupTouchListener(familyViews))
      }
    }

    /**
     * 透明度效果动画
     * duration: 动画执行时间
     */
    @JvmStatic
    @JvmOverloads
    fun animateAlpha(v: View, event: MotionEvent,
                     normalAlpha: Float = 1f, pressedAlpha: Float = 0.5f,
                     duration: Long = 200,
                     callback: TouchCallback? = null
    ): Boolean {
      when (event.action) {
        MotionEvent.ACTION_DOWN -> {
          // Cancelling first stops a running fade, so the new fade starts from the current alpha.
          v.animate().cancel()
          v.animate().alpha(pressedAlpha).setDuration(duration).setInterpolator(AccelerateDecelerateInterpolator()).start()
          // The callback runs after the animation starts here, whereas animateScale calls it
          // before.
          callback?.onPress()
        }
        MotionEvent.ACTION_CANCEL,
        MotionEvent.ACTION_UP -> {
          v.animate().cancel()
          v.animate().alpha(normalAlpha).setDuration(duration).setInterpolator(AccelerateDecelerateInterpolator()).start()
          callback?.onRelease()
        }
      }
      return false
    }
  }


  /**
   * callback method executed when the given event is catched
   */
  interface TouchCallback {
    fun onPress()

    fun onRelease()
  }
}
