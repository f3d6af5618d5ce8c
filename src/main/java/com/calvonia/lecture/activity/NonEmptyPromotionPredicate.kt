/*
 * An RxJava Predicate that lets through only non-empty lists of MsgPromotionModel, such as in a
 * filter step.
 */
package com.calvonia.lecture.activity

import com.calvonia.classroom.model.MsgPromotionModel

import io.reactivex.functions.Predicate

object NonEmptyPromotionPredicate : Predicate<List<MsgPromotionModel>> {
    override fun test(t: List<MsgPromotionModel>) = t.isNotEmpty()
}
