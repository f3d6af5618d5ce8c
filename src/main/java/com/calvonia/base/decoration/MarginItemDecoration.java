package com.calvonia.base.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gives every item the same fixed offsets on all four sides and draws nothing.
 */
public class MarginItemDecoration extends RecyclerView.ItemDecoration {
    private int left;
    private int top;
    private int right;
    private int bottom;

    private MarginItemDecoration(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }


    /**
     * With space 8, neighbouring items end up 16 apart, because one item's bottom offset adds to
     * the next item's top offset.
     */
    public static MarginItemDecoration createUniform(int space) {
        return new MarginItemDecoration(space, space, space, space);
    }

    public static MarginItemDecoration createWithMargins(int left, int top, int right, int bottom) {
        return new MarginItemDecoration(left, top, right, bottom);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(left, top, right, bottom);
    }
}
