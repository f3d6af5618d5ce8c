package com.elvovik.xuanwu

import android.app.Activity

/**
 * TrackEvent.fromActivity reads this key as the oid field.
 */
fun Activity.setXuanwuOId(oid: String) {
    intent.putExtra("oid", oid)
}

/**
 * TrackEvent and Heartbeat read this key as the referer.
 */
fun Activity.setReferer(referer: String) {
    intent.putExtra("Xuanwu_referer", referer)
}
