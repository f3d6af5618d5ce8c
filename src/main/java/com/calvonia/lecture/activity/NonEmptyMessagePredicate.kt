/*
 * An RxJava Predicate that passes only non-empty IMMessage lists, such as in a filter step.
 */
package com.calvonia.lecture.activity

import com.calvonia.classroom.model.IMMessage

import io.reactivex.functions.Predicate

object NonEmptyMessagePredicate : Predicate<List<IMMessage>> {
    override fun test(t: List<IMMessage>) = t.isNotEmpty()
}
