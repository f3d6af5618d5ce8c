/*
 * Static helpers for live rooms: getting a room id from channel or lecture data, and following or
 * unfollowing a room through ApiService. When a follow or unfollow succeeds, the caller's callback
 * runs first. Then a TaggedValueBox is posted on the default EventBus with the room id in a
 * Bundle, so other listeners can react.
 */
package com.calvonia.room.helper

import android.content.Context
import android.os.Bundle
import com.calvonia.R
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.channel.model.ChannelInfoModel
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.ApiService
import com.calvonia.network.observer.LoadingObserver
import com.util.toast.ToastUtil
import org.greenrobot.eventbus.EventBus
import java.util.HashMap

class LiveroomHelper {
    companion object {
        /**
         * JvmOverloads and JvmStatic let Java code call this as a static method and leave out any
         * trailing arguments.
         */
        @JvmOverloads
        @JvmStatic
        fun getRoomId(
                channelInfo: ChannelInfoModel? = null,
                isImchat: Boolean = false,
                currentLecture: LectureInfoModel? = null): Int {
            // Channel info wins when both are given. If channelInfo is null, currentLecture must be
            // non-null or this throws. A set src_liveroom is used in preference to liveroom.
            val roomId: Int = if (channelInfo == null) {
                (currentLecture!!.src_liveroom ?: currentLecture.liveroom).id
            } else {
                (channelInfo.src_liveroom ?: channelInfo.liveroom).id
            }
            return roomId
        }

        /**
         * The tips default is read from resources through the given context, and only when the
         * caller passes no text.
         */
        @JvmOverloads
        @JvmStatic
        fun followLiveroom(
                context: Context,
                liveroomId: Int,
                chatId: Int = -1,
                onSuccess: () -> Unit = {},
                tips: String = context.getString(R.string.followed_liveroom_tips)) {
            // Extra request parameters; the map stays empty unless a chat id is given.
            val map = HashMap<String, Any>()
            // -1 is the default and means no chat; for example, chatId 12 sends fr=room and
            // chatid=12 with the follow request.
            if (chatId != -1) {
                map["fr"] = "room"
                map["chatid"] = chatId
            }
            ApiService.getInstance().postFollowLiveroom(liveroomId, map)
                    .subscribe(object : LoadingObserver<Any>(context) {

                        // Order on success: the caller's onSuccess runs first, then the success
                        // toast, then the follow event.
                        override fun onResult(res: Any) {
                            onSuccess.invoke()
                            ToastUtil.showSuccess(context, tips)
                            postFollowEvent(liveroomId)
                        }
                    })
        }

        @JvmOverloads
        @JvmStatic
        fun unfollowLiveroom(
                context: Context,
                liveroomId: Int, onSuccess: () -> Unit = {}) {
            val map = HashMap<String, Any>()
            // Unlike following, this never sends extra parameters, and success shows no toast.
            ApiService.getInstance().unfollowLiveroom(liveroomId, map)
                    .subscribe(object : LoadingObserver<Any>(context) {

                        override fun onResult(res: Any) {
                            onSuccess.invoke()
                            postUnfollowEvent(liveroomId)
                        }
                    })
        }

        // Broadcasts that the liveroom was followed (event type 3)
        fun postFollowEvent(liveroomId: Int) {
            val bundle = Bundle()
            // Subscribers read the room id under the key liveroom_id; the unfollow event uses the
            // same key.
            bundle.putInt("liveroom_id", liveroomId)
            EventBus.getDefault().post(
                    TaggedValueBox<Bundle>(3, bundle)
            )
        }

        // Broadcasts that the liveroom was unfollowed (event type 4)
        private fun postUnfollowEvent(liveroomId: Int) {
            val bundle = Bundle()
            bundle.putInt("liveroom_id", liveroomId)
            EventBus.getDefault().post(
                    TaggedValueBox<Bundle>(4, bundle)
            )
        }
    }
}
