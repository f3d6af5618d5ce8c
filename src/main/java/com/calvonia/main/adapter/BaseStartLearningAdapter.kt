/*
 * Base adapter for start-learning lists that gives subclasses two span builders: one colours a
 * text tail with the theme colour, the other indents only the first line.
 */
package com.calvonia.main.adapter

import android.support.v4.content.ContextCompat
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R

abstract class BaseStartLearningAdapter<T>(dataList: ArrayList<T>, layoutId: Int, private val cpbId: Int = 0, private val tvId: Int = 0)
    : BaseQuickAdapter<T, BaseViewHolder>(layoutId, dataList) {


    /**
     * 从第6个字符起标为主题色
     */
    fun highlightText(text: String): SpannableString? {
        val spannableString = SpannableString(text)
        // The span runs from index 5 to the end, so text needs at least 5 characters; for "开课时间："
        // plus a time, only the time is coloured. EXCLUSIVE_INCLUSIVE lets text appended at the
        // end take the colour.
        spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.start_learning_main_color)), 5, text.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        return spannableString
    }

    /**
     * 首行缩进
     */
    fun indentText(text: String, firstLineIndent: Int): SpannableString? {
        val spannableString = SpannableString(text)
        // Only the firstLineIndent line moves right by firstLineIndent pixels; wrapped lines start at 0.
        spannableString.setSpan(LeadingMarginSpan.Standard(firstLineIndent, 0), 0, text.length, 0)
        return spannableString
    }




}
