/*
 * Answers two yes/no questions about a chat message. A null message or null meta gives false for
 * both.
 */
package com.calvonia.util

import com.calvonia.classroom.model.IMMessage

object IMMessageHelper {

    @JvmStatic
    fun isTranslated(message: IMMessage?): Boolean {
        return when {
            message?.meta?.translateStatus == 2 -> true
            else -> false
        }
    }

    @JvmStatic
    fun isVoice(message: IMMessage?): Boolean {
        return when {
            message?.type == "voice" -> true
            else -> false
        }
    }
}
