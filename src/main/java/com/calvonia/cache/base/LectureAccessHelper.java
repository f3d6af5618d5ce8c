/*
 * Decides whether a user may open a lecture. canAccessLecture takes the lecture type and the role
 * flags from its models and passes them to canAccessByType, where managers and lecturers are
 * always allowed and everyone else is judged by the type. Two further checks read the lecture
 * grant and the channel grant from a LectureInfoModel, and each returns false for a missing
 * lecture or a missing access record.
 */
package com.calvonia.cache.base;

import com.calvonia.channel.model.ChannelAccessModel;
import com.calvonia.lecture.model.LectureAccessModel;
import com.calvonia.lecture.model.LectureInfoModel;
import com.calvonia.lecture.model.LectureModel;
import com.calvonia.lecture.model.LectureRoleModel;

public class LectureAccessHelper {

    public static boolean canAccessLecture(
            LectureRoleModel roleModel,
            LectureModel lectureModel,
            boolean lectureVerified,
            boolean passwordVerified,
            boolean channelVerified) {
        return canAccessByType(lectureModel.getLecture_type(),
                roleModel.isIs_manager(),
                roleModel.isIs_lecturer(),
                lectureVerified,
                passwordVerified,
                channelVerified);
    }

    public static boolean canAccessByType(String accessType,
                                          boolean isManager,
                                          boolean isLecture,
                                          boolean lectureVerified,
                                          boolean passwordVerified,
                                          boolean channelVerified) {
        // Managers and lecturers return here, before the type is read, so for them a null type is
        // never switched on.
        if (isManager || isLecture) {
            return true;
        }

        boolean accessible = false;

        // A null type throws NullPointerException in this switch. Any type not listed leaves the
        // result false.
        switch (accessType) {

            case "pay_lecture":
            case "pay_channel":
                // Any one of the three checks grants access. For example, "pay_channel" with only
                // channelVerified returns true, while "password_lecture" with only channelVerified
                // returns false.
                accessible = lectureVerified || passwordVerified || channelVerified;
                break;
            case "password_lecture":
                accessible = passwordVerified;
                break;
            case "open_lecture":
                accessible = true;
                break;
        }

        return accessible;
    }

    /**
     * Returns true only when the lecture and its access record both exist and the record reports a
     * grant.
     */
    public static boolean hasLectureAccess(LectureInfoModel lecture) {
        if (lecture == null) {
            return false;
        }

        if (isLectureGranted(lecture.getLecture_access())) {
            return true;
        }

        return false;
    }

    private static boolean isLectureGranted(LectureAccessModel accessModel) {
        return accessModel != null && accessModel.isGranted();
    }

    /**
     * Works like hasLectureAccess, but reads the channel access record instead.
     */
    public static boolean hasChannelAccess(LectureInfoModel lecture) {
        if (lecture == null) {
            return false;
        }
        if (isChannelGranted(lecture.getChannel_access())) {
            return true;
        }
        return false;
    }

    private static boolean isChannelGranted(ChannelAccessModel accessModel) {
        return accessModel != null && accessModel.isGranted();
    }
}
