package com.calvonia.widget.view

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet

/**
 * The pager the app's layouts name: a plain ViewPager that the app's own pagers extend, so the
 * screens can look them up under one type.
 */
open class BaseViewPager : ViewPager {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
