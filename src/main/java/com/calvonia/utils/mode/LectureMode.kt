package com.calvonia.utils.mode

import com.calvonia.classroom.model.ClassroomInfo

/**
 * The classroom modes a lecture's lecture_mode can name besides default, live_v, audio and video:
 * voice only ("voice"), star teacher ("star"), PPT with a star teacher ("ppt_star") and webinar
 * ("webinar"). The classroom hides its "more" menu in these modes. A missing lecture is in none.
 */
fun isVoiceMode(info: ClassroomInfo?): Boolean = "voice" == info?.lecture?.lecture_mode

fun isStarMode(info: ClassroomInfo?): Boolean = "star" == info?.lecture?.lecture_mode

fun isPptStarMode(info: ClassroomInfo?): Boolean = "ppt_star" == info?.lecture?.lecture_mode

fun isWebinarMode(info: ClassroomInfo?): Boolean = "webinar" == info?.lecture?.lecture_mode
