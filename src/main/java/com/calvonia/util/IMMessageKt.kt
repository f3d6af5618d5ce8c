/*
 * Finds the first message with a given id in a possibly null list; the marked lookup also requires
 * meta.is_mark to equal 1.
 */
@file:JvmName("IMMessageKt")

package com.calvonia.util

import com.calvonia.classroom.model.IMMessage

@JvmName("findById")
fun List<IMMessage>?.findMessageById(id: Int): IMMessage? {
    return this?.firstOrNull { it.id == id }
}

@JvmName("findNoteMessage")
fun List<IMMessage>?.findMarkedMessageById(id: Int): IMMessage? {
    val nMessage: IMMessage? = this?.firstOrNull { it.id == id }
    return nMessage?.takeIf {
        it.meta?.is_mark == 1
    }
}
