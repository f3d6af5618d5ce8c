/*
 * Stores tracking values as extras on an activity's intent, where TrackEvent.fromActivity and
 * Heartbeat creation later read them.
 */
package com.elvovik.xuanwu

import android.app.Activity

fun setXuanwuOId(activity: Activity, oid: String) {
    activity.intent.putExtra("oid", oid)
}

fun Activity.setReferer(referer: String) {
    intent.putExtra("Xuanwu_referer", referer)
}
