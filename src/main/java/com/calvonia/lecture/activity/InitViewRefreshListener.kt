/*
 * On pull-to-refresh, calls the activity's applyVideoSmall and then reload, and clears the refresh
 * spinner as soon as reload returns.
 */
package com.calvonia.lecture.activity

import android.support.v4.widget.SwipeRefreshLayout

class InitViewRefreshListener(private val layout: SwipeRefreshLayout, private val activity: LiveLectureStudentActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        activity.applyVideoSmall()
        activity.reload()
        layout.setRefreshing(false)
    }
}
