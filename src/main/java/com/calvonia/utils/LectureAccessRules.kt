/*
 * Answers whether the current user may enter a lecture, judging by the lecture type, the user's
 * role and the access flags of a lecture model; a few predicates read the lecture type of a
 * classroom instead. Every check tolerates null: a null model, or any null field along the chain,
 * yields false. hasEntryAccess combines the role and access predicates according to the lecture
 * type.
 */
package com.calvonia.utils

import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.lecture.model.LectureInfoModel

/**
 *
 * 关于判断课程进入权限
 */

class LectureAccessRules {
    companion object checks {

        @JvmStatic
        fun isPayLecture(classroomInfo: ClassroomInfo?): Boolean {
            return "pay_lecture" == classroomInfo?.lecture?.lecture_type
        }

        @JvmStatic
        fun isPayChannel(classroomInfo: ClassroomInfo?): Boolean {
            return "pay_channel" == classroomInfo?.lecture?.lecture_type
        }

        @JvmStatic
        fun isPasswordLecture(classroomInfo: ClassroomInfo?): Boolean {
            return "password_lecture" == classroomInfo?.lecture?.lecture_type
        }

        @JvmStatic
        fun isRelayLecture(classroomInfo: ClassroomInfo?): Boolean {
            return classroomInfo?.lecture?.isIs_relay ?: false
        }

        @JvmStatic
        fun isLectureAccessGranted(data: LectureInfoModel?): Boolean {
            return data?.lecture_access?.isGranted ?: false
        }

        @JvmStatic
        fun isVipNotRelay(data: LectureInfoModel?): Boolean {
            // Elvis binds tighter than &&, so this reads as (vip or false) and not (relay or
            // false); a VIP whose relay flag is null counts as not relay and passes.
            return data?.role?.isIs_liveroom_vip ?: false && !(data?.lecture?.isIs_relay ?: false)
        }

        @JvmStatic
        fun isChannelAccessGranted(data: LectureInfoModel?): Boolean {
            return data?.channel_access?.isGranted ?: false
        }

        @JvmStatic
        fun isManager(data: LectureInfoModel?): Boolean {
            return data?.role?.isIs_manager ?: false
        }

        @JvmStatic
        private fun isLecturer(data: LectureInfoModel?): Boolean {
            return data?.role?.isIs_lecturer ?: false
        }

        @JvmStatic
        fun isLiveroomPassed(data: LectureInfoModel?): Boolean {
            return data?.liveroom?.is_pass ?: false
        }

        /**
         * 是否有入场权限
         */
        @JvmStatic
        fun hasEntryAccess(data: LectureInfoModel?): Boolean {
            // Managers and lecturers may enter every lecture, whatever its type or grants.
            if (isManager(data) || isLecturer(data)) {
                return true
            }

            // Example: for a pay_channel lecture, a user who is neither a VIP nor granted the
            // lecture but has channel access gets true; an unknown or null type gives false.
            return when (data?.lecture?.lecture_type) {
                // - 密码课：
                "password_lecture" -> isLectureAccessGranted(data)
                // - 公开课：
                "open_lecture" -> true
                // - 付费课：
                "pay_lecture", "pay_channel" -> isVipNotRelay(data) ||  		// 是直播间VIP，不是转播课
                        isLectureAccessGranted(data) || 	// 有课程进入权限
                        isChannelAccessGranted(data)    	// 有频道进入权限
                else -> false
            }
        }
    }
}
