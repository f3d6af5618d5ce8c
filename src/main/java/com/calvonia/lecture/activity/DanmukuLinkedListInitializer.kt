/*
 * Builds a new empty LinkedList of MsgPromotionModel on each invoke, so no two callers share one
 * list.
 */
package com.calvonia.lecture.activity

import com.calvonia.classroom.model.MsgPromotionModel

import java.util.LinkedList

object DanmukuLinkedListInitializer : () -> LinkedList<MsgPromotionModel> {
    override fun invoke(): LinkedList<MsgPromotionModel> = LinkedList()
}
