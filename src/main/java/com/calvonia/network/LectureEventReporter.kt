/*
 * Sends fire-and-forget usage statistics through the stats API. Each report builds a fresh
 * parameter map with an event type, a fixed android_app source and the relevant ids. It then
 * subscribes to getAppStats without handlers, so callers never see the outcome. sourceOf turns a
 * screen's simple class name into the label sent as the from field.
 */
package com.calvonia.network

import android.app.Activity
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.classroom.activity.ClassroomActivity
import com.calvonia.main.activity.MainActivity
import com.calvonia.main.activity.SplashActivity
import com.calvonia.main.activity.TeacherCenterActivity
import com.calvonia.main.fragment.UserCenterFragment
import com.calvonia.record.activity.BatchCreateActivity
import com.calvonia.record.activity.MyRecordActivity
import com.calvonia.room.activity.LiveroomDetailActivity
import java.util.HashMap

object LectureEventReporter {
    @JvmStatic
    fun reportLecture(lectureId: Int, type: String) {
        // The lecture type sent is "default".
        reportMessageSent(lectureId, type, "default")
    }

    @JvmStatic
    fun reportMessageSent(lectureId: Int, msgType: String, lectureType: String) {
        val params = HashMap<String, Any>()
        params["type"] = "send_message"
        params["source"] = "android_app"
        params["lecture_id"] = lectureId
        params["message_type"] = msgType
        params["lecture_type"] = lectureType
        // Subscribing starts the call; the response is ignored.
        ApiService.getInstance().getAppStats(params).subscribe()
    }

    @JvmStatic
    fun reportLectureCreated(lectureId: Int, lectureType: String, fromClass: String) {
        val params = HashMap<String, Any>()
        params["type"] = "create_lecture"
        params["source"] = "android_app"
        params["lecture_id"] = lectureId
        params["lecture_type"] = lectureType

        // The from field is omitted for an empty class name. Otherwise the name goes through
        // sourceOf, so an unlisted name still sends an empty from.
        if (fromClass.isNotEmpty()) {
            params["from"] = sourceOf(fromClass)
        }

        ApiService.getInstance().getAppStats(params).subscribe()
    }

    @JvmStatic
    fun reportChannelCreated(channelId: Int) {
        val params = HashMap<String, Any>()
        params["type"] = "create_channel"
        params["source"] = "android_app"
        params["channel_id"] = channelId

        ApiService.getInstance().getAppStats(params).subscribe()
    }

    @JvmStatic
    fun reportAudioUpload(lectureId: Int, fromClass: String) {
        val params = HashMap<String, Any>()
        params["type"] = "upload_audio"
        params["source"] = "android_app"
        params["lecture_id"] = lectureId
        // Unlike reportLectureCreated, fromClass is sent as given, not mapped through sourceOf.
        if (fromClass.isNotEmpty()) {
            params["from"] = fromClass
        }

        ApiService.getInstance().getAppStats(params).subscribe()
    }

    /**
     * Reports a live event (start or close of a live lecture) for a live room, with the screen it
     * came from.
     */
    @JvmStatic
    fun report(activity: Activity, type: String, liveroomId: Int) {
        val params = HashMap<String, Any>()
        params["type"] = type
        params["source"] = "android_app"
        params["liveroom_id"] = liveroomId
        // The from field is always sent here, and an activity with no matching label sends an
        // empty string.
        params["from"] = sourceOf(activity.javaClass.simpleName)

        ApiService.getInstance().getAppStats(params).subscribe()
    }

    /**
     * Matches on simple class name only, so any class sharing a listed simple name gets the same
     * label. For example, "MyRecordActivity" and "BatchCreateActivity" both give record, while
     * null or any unlisted name gives an empty string.
     */
    @JvmStatic
    fun sourceOf(className: String?): String {
        return if (className == TeacherCenterActivity::class.java.simpleName) {
            "lecture_center"
        } else if (className == MyRecordActivity::class.java.simpleName || className == BatchCreateActivity::class.java.simpleName) {
            "record"
        } else if (className == ChannelDetailActivity::class.java.simpleName) {
            "channel"
        } else if (className == LiveroomDetailActivity::class.java.simpleName) {
            "liveroom"
        } else if (className == UserCenterFragment::class.java.simpleName) {
            "account_center"
        } else if (className == MainActivity::class.java.simpleName) {
            "one_key"
        } else if (className == SplashActivity::class.java.simpleName) {
            "deep_link"
        } else if (className == ClassroomActivity::class.java.simpleName) {
            "want_create"
        } else {
            ""
        }
    }
}
