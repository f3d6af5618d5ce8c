/*
 * Holds the public, mutable settings that the divider decorations read: colors as resource ids,
 * orientation, gap sizes, insets and flags. The constructor sets the defaults: a vertical 1-pixel
 * divider with a 10dp start inset, a white background and both ends included. Callers change
 * fields before passing the object on.
 */
package com.calvonia.base.decoration;

import android.support.annotation.ColorRes;
import android.support.v7.widget.RecyclerView;

import com.calvonia.R;
import com.util.display.ScreenUtil;

public class DecorationStyle {
    @ColorRes
    public int dividerColor;
    @ColorRes
    public int backgroundColor;
    public int orientation;
    public int space;
    public int crossSpace;
    public int startInset;
    public int endInset;
    public int topInset;
    public int bottomInset;
    //列表无数据时不留间距
    public boolean hideWhenEmpty;
    public boolean includeFirst;
    public boolean includeLast;

    public DecorationStyle(){
        dividerColor = R.color.weike_main_divider;
        backgroundColor = R.color.white;
        orientation = RecyclerView.VERTICAL;
        // space and crossSpace are used as pixel values by the decorations that read them; only
        // startInset is converted from dp here.
        space = 1;
        crossSpace = 20;
        startInset = ScreenUtil.dp2px(10.0F);
        endInset = 0;
        topInset = 0;
        bottomInset = 0;
        hideWhenEmpty = false;
        includeFirst = true;
        includeLast = true;
    }
}
