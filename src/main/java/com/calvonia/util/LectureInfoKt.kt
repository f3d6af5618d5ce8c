/*
 * Derives access, media, pricing and schedule facts from a LectureInfoModel and its nested
 * lecture, channel, role, access and media records, and gives schedule status codes for three
 * other lecture models. Most properties accept a null receiver and return false, an empty value or
 * a default code, with the literal on the left of each string comparison so a missing field yields
 * false. Composite checks such as isListener, isBackgroundPlayable and isPublicChannelLecture are
 * built from the simple role and type flags, so changing one flag changes them too. The schedule
 * properties read ServerTime or the device clock on every call, so the same model can give
 * different answers over time. The plain functions at the end expose the properties in call form.
 */
@file:JvmName("LectureInfoKt")

package com.calvonia.util

import android.os.Build
import com.calvonia.cache.base.LectureAccessHelper
import com.calvonia.channel.model.ChannelLectureModel
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.model.BgPlayerAudio
import com.calvonia.player.model.BgPlayerModel
import com.calvonia.room.model.LiveroomDiyLectureModel
import com.calvonia.room.model.LiveroomLectureModel

val LectureInfoModel?.isPictureMode: Boolean
    get() = "picture" == this?.lecture?.image_mode

val LectureInfoModel?.isDefaultLecture: Boolean
    get() = "default" == this?.lecture?.lecture_mode

val LectureInfoModel?.isManager: Boolean
    get() = this?.role?.isIs_manager ?: false

val LectureInfoModel?.isRelay: Boolean
    get() = this?.lecture?.isIs_relay ?: false

/**
 * True only for a live-room VIP role on a lecture that is not relayed; a null receiver, role or
 * lecture flag gives false.
 */
val LectureInfoModel?.isLiveroomVip: Boolean
    get() = this?.role?.isIs_liveroom_vip == true && !(this?.lecture?.isIs_relay ?: false)

val LectureInfoModel?.isLectureAccessGranted: Boolean
    get() = this?.lecture_access?.isGranted == true

val LectureInfoModel?.isChannelAccessGranted: Boolean
    get() = this?.channel_access?.isGranted == true

val LectureInfoModel?.isOpenChannel: Boolean
    get() = "open_channel" == this?.channel?.channel_type

val LectureInfoModel?.isOpenLecture: Boolean
    get() = "open_lecture" == this?.lecture?.lecture_type

/**
 * Needs a non-null receiver; hands role, lecture and the three computed flags to
 * LectureAccessHelper.canAccessLecture, which alone decides the result.
 */
val LectureInfoModel.isAuthor: Boolean
    get() = LectureAccessHelper.canAccessLecture(this.role, this.lecture, isLiveroomVip, isLectureAccessGranted, isChannelAccessGranted)

val LectureInfoModel.isListener: Boolean
    get() {
        // With no channel at all, the answer is exactly isAuthor, as it is when neither the
        // channel nor the lecture is open.
        if (null == channel) {
            return isAuthor
        }
        if (!isOpenChannel && !isOpenLecture) {
            return isAuthor
        }
        // Only a restricted channel holding an open lecture without channel access reaches here,
        // and isAuthor is never consulted: a VIP on a non-relay channel gets true, a VIP on a
        // relay channel false, a non-VIP false.
        if (!isOpenChannel && isOpenLecture && !isChannelAccessGranted) {
            return if (isLiveroomVip) {
                // 转载的专栏不按直播间会员处理
                !channel.isIs_relay
            } else {
                false
            }
        }
        // Open channels, and restricted channels with an open lecture and channel access granted,
        // fall back to isAuthor.
        return isAuthor
    }

/**
 * Dereferences lecture with no null check, unlike the nullable-receiver properties.
 */
val LectureInfoModel.lectureId: Int
    get() = lecture.id

val LectureInfoModel?.isLecturerNotManager: Boolean
    get() = this?.role?.isIs_lecturer == true && !isManager

val LectureInfoModel?.isDefaultLectureMode: Boolean
    get() = "default" == this?.lecture?.lecture_mode

val LectureInfoModel?.isLiveVideo: Boolean
    get() = "live_v" == this?.lecture?.lecture_mode
val LectureInfoModel?.isAudioOrVideoMode: Boolean
    get() = "audio" == this?.lecture?.lecture_mode || "video" == this?.lecture?.lecture_mode

/**
 * These two need a non-null receiver and lecture, unlike isAudioOrVideoMode, which tolerates both
 * being null.
 */
fun LectureInfoModel.isVideoRecord(): Boolean {
    return this.lecture.lecture_mode == "video"
}

fun LectureInfoModel.isAudioRecord(): Boolean {
    return this.lecture.lecture_mode == "audio"
}

/**
 * Both ready flags return false for a null receiver, so a null receiver gives false here.
 */
fun LectureInfoModel?.isMediaReady(): Boolean {
    return isAudioReady || isVideoReady
}

val LectureInfoModel.lectureStatus: Int
    get() {
        if (lecture.status == "approved") {
            // The ServerTime string is parsed as a double, so a non-numeric value throws
            // NumberFormatException; it is scaled by 1000, as start_timestamp is on the next line.
            val now = java.lang.Double.parseDouble(ServerTime.formatServerTime()) * 1000
            // Example: start_timestamp 100 and server time 99 compare 100000 > 99000, giving 257;
            // equal times give 258.
            return if (lecture.start_timestamp * 1000 > now) 257 else 258
        }
        // Any status other than "approved" gives 259 regardless of time.
        return 259
    }

/**
 * Ready needs both a non-empty audio URL and status "normal"; a URL with status "checking" is not
 * ready.
 */
val LectureInfoModel?.isAudioReady: Boolean
    get() = !this?.audio_info?.getAudio_url().isNullOrEmpty() && "normal" == this?.audio_info?.getAudio_status()

/**
 * Same rule for video: a non-empty file id plus status "normal".
 */
val LectureInfoModel?.isVideoReady: Boolean
    get() = !this?.video_info?.getQcloud_video_file_id().isNullOrEmpty() && "normal" == this?.video_info?.getStatus()

/**
 * Returns an empty string when video_info is absent, so callers get a non-null value.
 */
val LectureInfoModel.videoId: String
    get() = if (video_info == null) "" else video_info.qcloud_video_file_id

val LectureInfoModel.videoState: String
    get() = if (video_info == null) "" else video_info.status

val LectureInfoModel?.isLecturer: Boolean
    get() = this?.role?.isIs_lecturer ?: false


/**
 * A null receiver yields null; otherwise a new model is built on each call.
 */
fun LectureInfoModel?.toBgPlayerModel(): BgPlayerModel? {
    var playerModel: BgPlayerModel? = null
    if (this != null) {
        playerModel = BgPlayerModel()

        playerModel.lectureId = this.lecture.id
        // Missing audio info gives an empty URL and zero length rather than null.
        val audioUrl = this.audio_info?.audio_url ?: ""
        val audioLength = this.audio_info?.audio_length ?: 0
        // Recorded audio or video lectures get a single track keyed by the lecture id; all other
        // modes get the shared list from BgPlayerHelper plus a live track with id -1000.
        if (isAudioOrVideoMode) {
            playerModel.audio = BgPlayerAudio(this.lecture.id, audioUrl, audioLength)
            playerModel.audioList = null
            playerModel.liveAudio = null
        } else {
            playerModel.audio = null
            playerModel.audioList = BgPlayerHelper.getInstance().audioList
            playerModel.liveAudio = BgPlayerAudio(-1000, audioUrl, audioLength)
        }
    }
    return playerModel
}

fun LectureInfoModel.isNeedDesc(isAdmin: Boolean): Boolean {
    val resell = resell
    if (resell != null) {
        // Example: money 100 and percent 50 give 0.5, above 0.01, so true unless isAdmin; money 1
        // and percent 1 give 0.0001, so false.
        return resell.money * resell.percent / 10000f > 0.01f && !isAdmin
    }
    return false
}

val LectureInfoModel?.isRelayer: Boolean
    get() = this?.role?.isIs_relayer ?: false

/**
 * A null receiver or channel reads as id 0, giving false.
 */
val LectureInfoModel?.hasChannel: Boolean
    get() = (this?.channel?.id ?: 0) > 0

val LectureInfoModel?.isPasswordLecture: Boolean
    get() = "password_lecture" == this?.lecture?.lecture_type

val LectureInfoModel?.isPayLecture: Boolean
    get() = "pay_lecture" == this?.lecture?.lecture_type

val LectureInfoModel?.isPayChannel: Boolean
    get() = "pay_channel" == this?.lecture?.lecture_type

/**
 * Android 6.0 以下返回 false；否则按权限得出播放类型，类型为 3、5、6、7 时返回 true
 */
val LectureInfoModel?.isBackgroundPlayable: Boolean
    get() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false
        val isLectureManager = isManager
        val lectureType = this?.lecture?.lecture_type
        val playbackType: Int // -1 无法播放，1、2 无权限，3 音频播放 4 视频播放 5 图文音频播放 6 图文视频播放 7 其他图文
        // Managers and open lectures skip every access check and use the mode-derived playbackType
        // directly.
        if (isLectureManager) {
            playbackType = this.playbackType
        } else if (lectureType == "open_lecture") {
            playbackType = this.playbackType
        } else if (lectureType == "password_lecture") {
            // A password lecture without lecture access maps to 2, which is not in the playable
            // set.
            playbackType = if (isLectureAccessGranted) this.playbackType else 2
        } else if (lectureType == "password_lecture") {
            playbackType = if (isLiveroomVip || isLectureAccessGranted || isChannelAccessGranted) {
                this.playbackType
            } else {
                1
            }
        } else if (lectureType == "pay_lecture") {
            // Paid lectures and channels play for a live-room VIP or with either access grant;
            // otherwise 1, e.g. an unbought pay_lecture gives 1 and returns false.
            playbackType = if (isLiveroomVip || isLectureAccessGranted || isChannelAccessGranted) {
                this.playbackType
            } else {
                1
            }
        } else if (lectureType == "pay_channel") {
            playbackType = if (isLiveroomVip || isLectureAccessGranted || isChannelAccessGranted) {
                this.playbackType
            } else {
                1
            }
        } else {
            // Unrecognised or null lecture types map to -1 and are never playable.
            playbackType = -1
        }

        // Type 4 (recorded video) and the no-access codes are excluded; everything else is derived
        // from playbackType below.
        return playbackType == 3 || playbackType == 5 || playbackType == 6 || playbackType == 7
    }


/**
 * Never returns the negative or access codes; those come only from isBackgroundPlayable.
 */
val LectureInfoModel?.playbackType: Int
    get() {
        val lectureMode = this?.lecture?.lecture_mode
        // lecture_mode is checked first, so an audio lecture gives 3 even if image_mode is
        // "video".
        if ("audio" == lectureMode) {
            return 3
        } else if ("video" == lectureMode) {
            return 4
        } else {
            // Reached only for modes other than audio and video; a null receiver ends at 7.
            val imageMode = this?.lecture?.image_mode
            if ("audio" == imageMode) {
                return 5
            } else if ("video" == imageMode) {
                return 6
            }
        }
        return 7
    }

/**
 * True only when the lecture sits in a real channel (id above 0) that is not open, and the viewer
 * has no channel access, no manager, lecturer or VIP role.
 */
val LectureInfoModel?.isPublicChannelLecture: Boolean
    get() = !isChannelAccessGranted && !isManager && !isLecturer && !isLiveroomVip && !isOpenChannel && hasChannel

val LectureInfoModel?.isOpenChannelType: Boolean
    get() = "open_channel" == this?.channel?.channel_type

val LectureInfoModel?.isAudioChecking: Boolean
    get() = "checking" == this?.audio_info?.audio_status

val LectureInfoModel?.isAudioTranscoding: Boolean
    get() = "transcode" == this?.audio_info?.audio_status

/**
 * Both failure statuses count as failed.
 */
val LectureInfoModel?.isAudioTranscodeFailed: Boolean
    get() = "transcode_fail" == this?.audio_info?.audio_status || "transcode_fail2" == this?.audio_info?.audio_status

val LectureInfoModel?.isAudioRejected: Boolean
    get() = "reject" == this?.audio_info?.audio_status

/**
 * Locked only when the lecture has not started, the viewer holds no subscription and is not a
 * manager.
 */
val LectureInfoModel?.isLockedForViewer
    get() = !isStarted && !isSubscribed && !isManager

val LectureInfoModel?.isSubscribed: Boolean
    get() = this?.lecture_access?.isSubscribed == true

/**
 * This uses the device clock, not ServerTime.formatServerTime(). A null receiver reads start 0, so it
 * counts as started, which makes isLockedForViewer false.
 */
val LectureInfoModel?.isStarted: Boolean
    get() = (this?.lecture?.start_timestamp ?: 0.toDouble()) * 1000 <= System.currentTimeMillis()

val LectureInfoModel?.hasActiveLimitMoney: Boolean
    get() {

        // A missing limit_money gives false; zero money still counts as active as long as the
        // expiry, scaled by 1000, is after the device clock.
        val limitMoney = this?.lecture?.limit_money ?: return false
        return limitMoney.money >= 0 && limitMoney.expire_timestamp * 1000 > System.currentTimeMillis()

    }

val LectureInfoModel?.hasActivePromoPrice: Boolean
    get() {
        val promoPrice = this?.channel?.promoprice ?: return false
        // Checks run in order: a negative price or a disabled promotion end it before any deadline
        // is read.
        if (promoPrice.price < 0) {
            return false
        }
        if(!promoPrice.isEnabled)
        {
            return false
        }
        // With no deadline set the promotion is active indefinitely; otherwise the scaled deadline
        // must be after the device clock.
        if (!promoPrice.isDeadline_enabled) {
            return true
        }
        return promoPrice.deadline_timestamp * 1000 > System.currentTimeMillis()
    }

val LectureInfoModel?.lectureDisplayStatus: Int
    get() {
        // A null receiver gives 257 rather than false-like defaults.
        if (this == null) {
            return 257
        }

        val remark = lecture?.remark
        // Without a remark only start time matters: future start gives 257, otherwise 258.
        if (remark == null) {
            val now = ServerTime.formatServerTime().toDouble() * 1000
            return if (lecture.start_timestamp * 1000 > now)
                257
            else
                258
        }

        val lectureStatus = lecture?.status

        // Only "closed" or "approved" lectures are timed; the close timestamp is compared to now
        // before the start time.
        if (lectureStatus == "closed" || lectureStatus == "approved") {

            val now = ServerTime.formatServerTime().toDouble() * 1000
            // Once the class close time is before now, the result is 259 even if the start time is
            // still ahead.
            if (remark.class_close_timestamp < now) {
                return 259
            }

            return if (lecture.start_timestamp * 1000 > now)
                257
            else
                258

        }

        // Any other status, such as a pending review, gives 259.
        return 259
    }

/**
 * Same decision tree as lectureDisplayStatus, reading the fields directly on LiveroomLectureModel.
 */
val LiveroomLectureModel?.liveroomLectureStatus: Int
    get() {
        if (this == null) {
            return 257
        }
        if (remark == null) {
            val now = ServerTime.formatServerTime().toDouble() * 1000
            return if (start_timestamp * 1000 > now)
                257
            else
                258
        }

        if (status == "closed" || status == "approved") {
            val now = ServerTime.formatServerTime().toDouble() * 1000
            if (remark.class_close_timestamp < now) {
                return 259
            }

            return if (start_timestamp * 1000 > now)
                257
            else
                258
        }

        return 259
    }

/**
 * Same decision tree again, on LiveroomDiyLectureModel.
 */
val LiveroomDiyLectureModel?.liveroomDiyLectureStatus: Int
    get() {
        if (this == null) {
            return 257
        }
        if (remark == null) {
            val now = ServerTime.formatServerTime().toDouble() * 1000
            return if (start_timestamp * 1000 > now)
                257
            else
                258
        }

        if (status == "closed" || status == "approved") {

            val now = ServerTime.formatServerTime().toDouble() * 1000
            if (remark.class_close_timestamp < now) {
                return 259
            }

            return if (start_timestamp * 1000 > now) 257 else 258

        }

        return 259
    }

/**
 * Same decision tree again, on ChannelLectureModel.
 */
val ChannelLectureModel?.channelLectureStatus: Int
    get() {
        if (this == null) {
            return 257
        }
        if (remark == null) {
            val now = ServerTime.formatServerTime().toDouble() * 1000
            return if (start_timestamp * 1000 > now)
                257
            else
                258
        }

        if (status == "closed" || status == "approved") {

            val now = ServerTime.formatServerTime().toDouble() * 1000
            if (remark.class_close_timestamp < now) {
                return 259
            }

            return if (start_timestamp * 1000 > now)
                257
            else
                258

        }

        return 259
    }

/**
 * Call forms of the properties above. Callers write isAuthor(info), info.isAuthor() or
 * getLectureId(info); each gives the property's value. The JVM names differ from the getters'.
 */
@JvmName("isDefaultLectureOf") fun isDefaultLecture(info: LectureInfoModel?) = info.isDefaultLecture
/**
 * The Call forms let Kotlin callers write info.isDefaultLecture() with a nullable info, returning
 * the property value.
 */
@JvmName("isDefaultLectureCall") fun LectureInfoModel?.isDefaultLecture() = isDefaultLecture
@JvmName("isManagerOf") fun isManager(info: LectureInfoModel?) = info.isManager
@JvmName("isManagerCall") fun LectureInfoModel?.isManager() = isManager
@JvmName("isRelayOf") fun isRelay(info: LectureInfoModel?) = info.isRelay
@JvmName("isLiveroomVipOf") fun isLiveroomVip(info: LectureInfoModel?) = info.isLiveroomVip
@JvmName("isLectureAccessGrantedOf") fun isLectureAccessGranted(info: LectureInfoModel?) = info.isLectureAccessGranted
@JvmName("isChannelAccessGrantedOf") fun isChannelAccessGranted(info: LectureInfoModel?) = info.isChannelAccessGranted
@JvmName("isOpenChannelOf") fun isOpenChannel(info: LectureInfoModel?) = info.isOpenChannel
@JvmName("isOpenLectureOf") fun isOpenLecture(info: LectureInfoModel?) = info.isOpenLecture
/**
 * Needs a non-null info, since the isAuthor property is defined only on a non-null receiver.
 */
@JvmName("isAuthorOf") fun isAuthor(info: LectureInfoModel) = info.isAuthor
@JvmName("isAuthorCall") fun LectureInfoModel.isAuthor() = isAuthor
@JvmName("isListenerOf") fun isListener(info: LectureInfoModel) = info.isListener
@JvmName("isListenerCall") fun LectureInfoModel.isListener() = isListener
@JvmName("getLectureIdOf") fun getLectureId(info: LectureInfoModel) = info.lectureId
@JvmName("getLectureIdCall") fun LectureInfoModel.getLectureId() = lectureId
@JvmName("isLecturerNotManagerOf") fun isLecturerNotManager(info: LectureInfoModel?) = info.isLecturerNotManager
@JvmName("isLecturerNotManagerCall") fun LectureInfoModel?.isLecturerNotManager() = isLecturerNotManager
@JvmName("isDefaultLectureModeOf") fun isDefaultLectureMode(info: LectureInfoModel?) = info.isDefaultLectureMode
@JvmName("isLiveVideoOf") fun isLiveVideo(info: LectureInfoModel?) = info.isLiveVideo
@JvmName("isAudioOrVideoModeOf") fun isAudioOrVideoMode(info: LectureInfoModel?) = info.isAudioOrVideoMode
/**
 * Returns the lectureStatus code, including its 259 for unapproved lectures, not
 * lectureDisplayStatus.
 */
@JvmName("getLectureStatusCodeOf") fun getLectureStatusCode(info: LectureInfoModel) = info.lectureStatus
@JvmName("getVideoIdOf") fun getVideoId(info: LectureInfoModel) = info.videoId
@JvmName("getVideoStateOf") fun getVideoState(info: LectureInfoModel) = info.videoState
@JvmName("isLecturerOf") fun isLecturer(info: LectureInfoModel?) = info.isLecturer
@JvmName("isRelayerOf") fun isRelayer(info: LectureInfoModel?) = info.isRelayer
@JvmName("hasChannelOf") fun hasChannel(info: LectureInfoModel?) = info.hasChannel
@JvmName("hasChannelCall") fun LectureInfoModel?.hasChannel() = hasChannel
@JvmName("isPasswordLectureOf") fun isPasswordLecture(info: LectureInfoModel?) = info.isPasswordLecture
@JvmName("isPayLectureOf") fun isPayLecture(info: LectureInfoModel?) = info.isPayLecture
@JvmName("isPayChannelOf") fun isPayChannel(info: LectureInfoModel?) = info.isPayChannel
@JvmName("isBackgroundPlayableOf") fun isBackgroundPlayable(info: LectureInfoModel?) = info.isBackgroundPlayable
@JvmName("isPublicChannelLectureOf") fun isPublicChannelLecture(info: LectureInfoModel?) = info.isPublicChannelLecture
@JvmName("isOpenChannelTypeOf") fun isOpenChannelType(info: LectureInfoModel?) = info.isOpenChannelType
@JvmName("isLockedForViewerOf") fun isLockedForViewer(info: LectureInfoModel?) = info.isLockedForViewer
@JvmName("hasActiveLimitMoneyOf") fun hasActiveLimitMoney(info: LectureInfoModel?) = info.hasActiveLimitMoney
@JvmName("hasActivePromoPriceOf") fun hasActivePromoPrice(info: LectureInfoModel?) = info.hasActivePromoPrice

/** isNeedDesc under the name the callers use. */
fun isResellDescNeeded(info: LectureInfoModel, isAdmin: Boolean) = info.isNeedDesc(isAdmin)
@JvmName("isResellDescNeededCall") fun LectureInfoModel.isResellDescNeeded(isAdmin: Boolean) = isNeedDesc(isAdmin)

/** The viewer has bought the channel (channel access granted). */
fun isChannelVip(info: LectureInfoModel?) = info.isChannelAccessGranted

/** The viewer gives the lecture, so the channel is the viewer's own. */
fun isMyChannel(info: LectureInfoModel?) = info.isLecturer

/** The viewer may play the paid content: lecture or channel access, or a live-room VIP. */
fun isPurchased(info: LectureInfoModel?) = info.isLectureAccessGranted || info.isChannelAccessGranted || info.isLiveroomVip

/**
 * Routes to the extension function, so a null info gives false.
 */
@JvmName("isMediaReadyOf") fun isMediaReady(info: LectureInfoModel?) = info.isMediaReady()
