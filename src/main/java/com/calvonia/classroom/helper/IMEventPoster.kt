/*
 * Wraps chat and danmaku events for a lecture into a Bundle keyed by lecture id and posts them on
 * the default EventBus inside a TaggedValueBox, whose integer tag lets subscribers tell the event
 * kinds apart. Sent and failed messages share tag 35 and differ only in the msgStatus stamped on
 * the message before it is turned into JSON. Received messages use tag 33 and keep their status,
 * and danmaku clearing uses tag 6.
 */
package com.calvonia.classroom.helper

import android.os.Bundle
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.classroom.model.IMMessage
import com.util.string.GsonKit
import org.greenrobot.eventbus.EventBus

/**
 * IM相关Post封装
 */
class IMEventPoster {

    companion object {

        /**
         * POST 弹幕清理事件
         */
        @JvmStatic
        fun postDanmakuClear(lectureId: Int) {
            val bundle = Bundle()
            bundle.putInt("lecture_id", lectureId)
            // The key is present but holds no text, so subscribers get null for it.
            bundle.putString("danmaku", null)
            EventBus.getDefault().post(TaggedValueBox(6, bundle))
        }

        /**
         * POST 聊天消息发送事件
         */
        @JvmStatic
        fun postSent(msg: IMMessage, lectureId: Int) {
            // The status is written onto the caller's own object before serializing, so the caller
            // still sees it after posting; postFailed stamps 258 the same way.
            msg.msgStatus = 259
            val bundle = Bundle()
            bundle.putInt("lecture_id", lectureId)
            // Subscribers must read this exact key string to get the JSON back.
            bundle.putString("meassge", GsonKit.objectToJson(msg))
            EventBus.getDefault().post(TaggedValueBox(35, bundle))
        }

        /**
         * POST 聊天消息发送失败事件
         */
        @JvmStatic
        fun postFailed(msg: IMMessage, lectureId: Int) {
            msg.msgStatus = 258
            val bundle = Bundle()
            bundle.putInt("lecture_id", lectureId)
            bundle.putString("meassge", GsonKit.objectToJson(msg))
            EventBus.getDefault().post(TaggedValueBox(35, bundle))
        }

        /**
         * POST 聊天消息接收事件
         */
        @JvmStatic
        fun postReceived(msg: IMMessage, lectureId: Int) {
            val bundle = Bundle()
            bundle.putInt("lecture_id", lectureId)
            bundle.putString("meassge", GsonKit.objectToJson(msg))
            EventBus.getDefault().post(TaggedValueBox(33, bundle))
        }
    }
}
