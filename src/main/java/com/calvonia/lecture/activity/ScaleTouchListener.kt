/*
 * Drives a press-and-release control. A press shrinks the view and counts one pending like. A
 * release restores the view's scale, restarts the delayed like-count check on the activity's
 * handler and starts an emoji animation in the emoji container. It writes pendingLikeCount,
 * likeStartTime and isUserTouchingLike on the activity.
 */
package com.calvonia.lecture.activity

import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

class ScaleTouchListener(
        private val targetView: View,
        private val scaleDown: Float,
        private val scaleUp: Float,
        private val activity: LiveLectureStudentActivity
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                v.animate()
                        .scaleX(scaleDown)
                        .scaleY(scaleDown)
                        .setDuration(80)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()
                activity.pendingLikeCount += 1
                activity.likeStartTime = System.currentTimeMillis()
                activity.isUserTouchingLike = true
                // Returning true on down is what lets this listener receive the following UP or
                // CANCEL event.
                return true
            }
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_UP -> {
                v.animate()
                        .scaleX(scaleUp)
                        .scaleY(scaleUp)
                        .setDuration(150)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()
                // Removing before re-sending keeps one check pending from this path, so each
                // release pushes it back by likeCountTimeOut and a burst of taps is checked once,
                // after the last release.
                activity.handler.removeMessages(LiveLectureStudentActivity.MSG_KEY_CHECK_LIKE_COUNT)
                activity.handler.sendEmptyMessageDelayed(LiveLectureStudentActivity.MSG_KEY_CHECK_LIKE_COUNT, activity.likeCountTimeOut)
                activity.isUserTouchingLike = false
                activity.flEmojiContainer?.let { container ->
                    val startPoint = PointF((container.width / 2).toFloat(), container.height.toFloat())
                    val endPoint = PointF((container.width / 2).toFloat(), 0f)
                    activity.showEmojiAnim(startPoint, endPoint, activity.flEmojiContainer?.width ?: targetView.width)
                }
                return false
            }
            else -> return false
        }
    }
}
