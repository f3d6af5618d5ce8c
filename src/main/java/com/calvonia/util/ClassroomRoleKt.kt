/*
 * Reads the manager and lecturer flags from a classroom info's role. A null info or role counts as
 * neither, and a manager is never also reported as a lecturer.
 */
package com.calvonia.util

import com.calvonia.classroom.model.ClassroomInfo

fun isManager(info: ClassroomInfo?): Boolean {
    return info?.role?.isIs_manager ?: false
}

fun isLecturer(info: ClassroomInfo?): Boolean {
    return (info?.role?.isIs_lecturer ?: false) && !isManager(info)
}

/** isManager / isLecturer read as properties of the classroom info. */
val ClassroomInfo?.isManager: Boolean
    @JvmName("isManagerOfInfo") get() = isManager(this)

val ClassroomInfo?.isLecturer: Boolean
    @JvmName("isLecturerOfInfo") get() = isLecturer(this)
