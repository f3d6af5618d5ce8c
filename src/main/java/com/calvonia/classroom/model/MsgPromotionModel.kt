/*
 * Models a promotion notice in a classroom chat room and converts it to and from IMMessage.
 * fromReward builds a "reward" model from an incoming IMMessage, copying its account into User and
 * its content into Body. toTextMsg goes the other way and builds a text IMMessage whose account
 * comes from User. Body and User are nested Parcelable holders, so the whole model can travel in a
 * Parcel.
 */
package com.calvonia.classroom.model

import android.os.Parcelable
import android.support.annotation.Keep
import com.calvonia.base.model.BaseAccountModel
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
open class MsgPromotionModel(open var action: String?,
                             open var body: Body?,
                             open var user: User?,
                             open var type: String?,
                             var chatRoomId: String?,
                             var fromSelf: Boolean = false)
    : Parcelable {

    fun isRobot(): Boolean {
        // A null body or a null robot flag counts as not a robot.
        return body?.robot ?: false
    }

    private fun isContentHasNickName(): Boolean {
        if (body?.content.isNullOrBlank() || user?.nickname.isNullOrBlank()) return false
        var content = body?.content!!
        // Only the first MAX_NAME_LENGTH characters of the nickname are searched for, e.g.
        // nickname "Alexandria" makes content "Alexan sent a gift" match on "Alexan".
        var nickname = user?.nickname!!.substring(0, Math.min(user?.nickname!!.length, MAX_NAME_LENGTH))
        return content.contains(nickname)
    }

    fun toTextMsg(): IMMessage {
        val contentEllipsize = (if (user?.nickname?.length ?: 0 > MAX_NAME_LENGTH) MAX_NAME_WITH_DOT_LENGTH else user?.nickname?.length)
        // When the content contains the nickname, keep only as many characters as the shown nickname takes up
        val content: String? = if (contentEllipsize ?: 0 > 0 && isContentHasNickName())
            body?.content?.take(contentEllipsize!!)?.toString()
        else
            body?.content
        return IMMessage().also {
            // A missing user id becomes -1, and avatar_url is passed as both avatar arguments.
            it.account = BaseAccountModel.create(0, user?.id ?: -1, user?.avatar_url, user?.avatar_url, user?.nickname)
            it.type = "text"
            it.content = content
        }
    }

    @Keep
    @Parcelize
    data class Body(var content: String? = null,
                    var robot: Boolean? = null,
                    var type: String? = null,
                    var id: Int = 0,
                    var fee: Int = 0,
                    var receiver: User? = null,
                    var count: Int = 0)
        : Parcelable


    @Keep
    @Parcelize
    data class User(var id: Int?,
                    var nickname: String?,
                    var avatar_url: String?)
        : Parcelable

    companion object {
        const val MAX_NAME_LENGTH = 6;
        /**
         * Six name characters plus three more, 9 in all.
         */
        const val MAX_NAME_WITH_DOT_LENGTH = MAX_NAME_LENGTH + 3;

        /**
         * Only the message's content, account and lecture_id are read; action, type and fromSelf
         * are fixed.
         */
        fun fromReward(imMessage: IMMessage): MsgPromotionModel {
            return MsgPromotionModel(action = "reward",
                    body = Body(content = imMessage.content.toString()),
                    user = User(id = imMessage.account.id, nickname = imMessage.account.nickname, avatar_url = imMessage.account.avatar_url),
                    type = "PROMOTION_NOTICE_MESSAGE",
                    chatRoomId = imMessage.lecture_id.toString(),
                    fromSelf = false);
        }

    }

}
