/*
 * On an incoming call reported through CallReceiver, calls pause() on the result of c_2.a(), and
 * does nothing when that result is null.
 */
package com.calvonia.lecture.activity

import com.calvonia.classroom.helper.CallReceiver
import com.shuyu.gsyvideoplayer.c_2

object PausePlayerOnCallListener : CallReceiver.CallListener {
    override fun onIncomingCall() {
        c_2.a()?.pause()
    }
}
