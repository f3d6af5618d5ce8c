package com.calvonia.utils

import android.app.Activity
import com.calvonia.R
import com.util.toast.ToastUtil

/**
 * Tells the user the follow went through, once the classroom learns the viewer now follows the
 * live room.
 */
object FollowTips {

    @JvmStatic
    fun show(activity: Activity) {
        if (activity.isFinishing) return
        ToastUtil.showSuccess(activity, activity.getString(R.string.followed_liveroom_tips))
    }
}
