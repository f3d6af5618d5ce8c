package com.calvonia.base;

import android.os.Message;

import com.calvonia.base.activity.BaseActivity;

/**
 * A screen or page driven by a presenter: the presenter reaches the hosting activity through
 * getMContext and hands every result to updateView as a Message (what = the kind of result,
 * obj/arg1 = its data).
 */
public interface IView {

    BaseActivity getMContext();

    void updateView(Message msg);
}
