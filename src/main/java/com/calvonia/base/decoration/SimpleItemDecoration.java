/*
 * Reserves gaps between RecyclerView items and paints dividers into them, either below items in
 * vertical lists or to the right of items otherwise. All settings are copied from a
 * DecorationStyle at construction. getItemOffsets and onDrawOver share the same empty-data check,
 * so nothing is painted where no room was reserved. includeFirst decides both whether adapter
 * position 0 gets a bottom gap and which of the two draw methods runs.
 */
package com.calvonia.base.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class SimpleItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Vertical gap: bottom offset of each item and height of each painted divider.
     */
    private int spacing;

    private int crossSpacing; //水平方向item间距

    /**
     * Compared with RecyclerView.VERTICAL; any other value takes the horizontal paths.
     */
    private int orientation;

    private Paint dividerPaint;

    private Paint backgroundPaint;

    /**
     * startInset and endInset indent vertical dividers from the left and right; the indented ends
     * are painted with backgroundPaint.
     */
    private int startInset;

    private int endInset;

    /**
     * topInset and bottomInset set the top and bottom edges of horizontal dividers.
     */
    private int topInset;

    private int bottomInset;

    private boolean hideWhenEmpty;

    /**
     * Boxed flag, unboxed in each comparison; copied from the style.
     */
    private Boolean includeFirst = false;


    //配置上下间隙有ItemViewType限制
    private boolean useTypeStyles = false;
    private DecorationStyle style;
    private ArrayList<Integer> itemViewTypes;

    /**
     * Colors become paints once and the numbers are copied, so edits to the style object after
     * construction have no effect here.
     */
    private SimpleItemDecoration(Context context, @NonNull DecorationStyle style) {
        dividerPaint = new Paint();
        dividerPaint.setColor(context.getResources().getColor(style.dividerColor));

        backgroundPaint = new Paint();
        backgroundPaint.setColor(context.getResources().getColor(style.backgroundColor));

        orientation = style.orientation;
        spacing = style.space;
        startInset = style.startInset;
        endInset = style.endInset;
        //默认水平布局时item间距
        crossSpacing = style.crossSpace;
        topInset = style.topInset;
        bottomInset = style.bottomInset;
        hideWhenEmpty = style.hideWhenEmpty;
        includeFirst = style.includeFirst;

    }

    //默认垂直分割线，item间距为1，左边距10
    public static SimpleItemDecoration create(Context context, @NonNull DecorationStyle style) {
        return new SimpleItemDecoration(context, style);
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        //空数据时不留间距
        if (hideWhenEmpty) {
            // Only a BaseQuickAdapter's data is checked; with any other adapter the offsets are
            // applied even for an empty list.
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter instanceof BaseQuickAdapter) {
                List data = ((BaseQuickAdapter) adapter).getData();
                if (data == null || data.isEmpty()) {
                    super.getItemOffsets(outRect, view, parent, state);
                    return;
                }
            }
        }

        if (orientation == RecyclerView.VERTICAL) {
            int position = parent.getChildAdapterPosition(view);
            // With includeFirst off, adapter position 0 gets no bottom gap and every other item
            // gets spacing below it.
            if (includeFirst || position != 0) {
                outRect.bottom = spacing;
            }
        } else {
            // Horizontal lists give every item, the last included, a crossSpacing gap on its
            // right.
            outRect.right = crossSpacing;
        }


    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (hideWhenEmpty) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter instanceof BaseQuickAdapter) {
                List data = ((BaseQuickAdapter) adapter).getData();
                if (data == null || data.isEmpty()) {
                    return;
                }
            }
        }

        // The choice matches getItemOffsets: when position 0 gets no offset, drawDividers also
        // paints nothing for it.
        if (includeFirst) {
            drawDividersFromFirst(c, parent, state);
        } else {
            drawDividers(c, parent, state);
        }
    }


    /**
     * Paints vertical dividers below children with an adapter position above 0, and horizontal
     * ones to the right of children that are neither the first nor the last adapter item; the last
     * attached child is never painted.
     */
    private void drawDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = 0;
        int index = 0;
        float top = 0;
        float bottom = 0;
        float left = 0;
        float right = 0;

        if (orientation == RecyclerView.VERTICAL) {
            childCount = parent.getChildCount();
            int width = parent.getWidth();
            left = startInset;
            right = width - endInset;
            //最后一条不用画分割线
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                index = parent.getChildAdapterPosition(child);

                // A zero-size rectangle draws nothing, so position 0 and children without an
                // adapter position (-1) get no strip.
                if (index <= 0) {
                    c.drawRect(0, 0, 0, 0, dividerPaint);
                } else {


                    int itemViewType = parent.getAdapter().getItemViewType(index);

                    // The strip fills the bottom offset that getItemOffsets reserved below this
                    // child.
                    top = child.getBottom();
                    bottom = child.getBottom() + spacing;


                    //拦截情况：当允许单独配置时并且不是以上情况
                    if (useTypeStyles && itemViewTypes.contains(itemViewType)) {
                        left = style.startInset;
                        right = width - style.endInset;
                        bottom = child.getBottom() + style.space;
                    } else if (right != width - endInset) {
                        left = startInset;
                        right = width - endInset;
                        bottom = child.getBottom() + spacing;
                    }

                    c.drawRect(left, top, right, bottom, dividerPaint);

                    //画左右留白部分
                    if (startInset > 0) {
                        c.drawRect(0, top, left, bottom, backgroundPaint);
                    }

                    if (endInset > 0) {
                        c.drawRect(right, top, width, bottom, backgroundPaint);
                    }
                }

            }
        } else {
            //水平间距
            childCount = parent.getChildCount();
            int height = parent.getHeight();
            top = topInset;
            bottom = height - bottomInset;

            //最后一条不用画分割线
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                index = parent.getChildAdapterPosition(child);

                // Skips the first and last adapter items and draws nothing without a layout
                // manager; their right offsets are still reserved but left unpainted.
                if (index == 0 || parent.getLayoutManager() == null || parent.getLayoutManager().getItemCount() - 1 == index) {
                    continue;
                }


                int itemViewType = parent.getAdapter().getItemViewType(index);
                // The strip spans the right offset: with height 200, topInset 10, bottomInset 20,
                // child right 300 and crossSpacing 20 it is the rectangle 300,10 to 320,180.
                left = child.getRight();
                right = child.getRight() + crossSpacing;
                //拦截情况：当允许单独配置时并且不是以上情况
                if (useTypeStyles && itemViewTypes.contains(itemViewType)) {
                    top = style.topInset;
                    right = child.getRight() + style.crossSpace;
                    bottom = height - style.space;
                } else if (top != topInset) {
                    top = topInset;
                    right = child.getRight() + crossSpacing;
                    bottom = height - bottomInset;
                }

                c.drawRect(left, top, right, bottom, dividerPaint);


            }
        }
    }


    /**
     * Paints like drawDividers but without the position checks: every attached child except the
     * last gets a strip, adapter position 0 included.
     */
    private void drawDividersFromFirst(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = 0;
        int index = 0;
        float top = 0;
        float bottom = 0;
        float left = 0;
        float right = 0;

        if (orientation == RecyclerView.VERTICAL) {
            childCount = parent.getChildCount();

            int width = parent.getWidth();
            left = startInset;
            right = width - endInset;
            //最后一条不用画分割线
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                index = parent.getChildAdapterPosition(child);


                int itemViewType = parent.getAdapter().getItemViewType(index);

                // Here position 0 also gets a strip, matching the bottom offset that includeFirst
                // gives it.
                top = child.getBottom();
                bottom = child.getBottom() + spacing;

                //拦截情况：当允许单独配置时并且不是以上情况
                if (useTypeStyles && itemViewTypes.contains(itemViewType)) {
                    left = style.startInset;
                    right = width - style.endInset;
                    bottom = child.getBottom() + style.space;
                } else if (right != width - endInset) {
                    left = startInset;
                    right = width - endInset;
                    bottom = child.getBottom() + spacing;
                }

                c.drawRect(left, top, right, bottom, dividerPaint);

                //画左右留白部分
                if (startInset > 0) {
                    c.drawRect(0, top, left, bottom, backgroundPaint);
                }

                if (endInset > 0) {
                    c.drawRect(right, top, width, bottom, backgroundPaint);
                }

            }
        } else {
            //水平间距
            childCount = parent.getChildCount();
            int height = parent.getHeight();
            top = topInset;
            bottom = height - bottomInset;

            //最后一条不用画分割线
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);
                index = parent.getChildAdapterPosition(child);


                int itemViewType = parent.getAdapter().getItemViewType(index);
                left = child.getRight();
                right = child.getRight() + crossSpacing;
                //拦截情况：当允许单独配置时并且不是以上情况
                if (useTypeStyles && itemViewTypes.contains(itemViewType)) {
                    top = style.topInset;
                    right = child.getRight() + style.crossSpace;
                    bottom = height - style.space;
                } else if (top != topInset) {
                    top = topInset;
                    right = child.getRight() + crossSpacing;
                    bottom = height - bottomInset;
                }

                c.drawRect(left, top, right, bottom, dividerPaint);


            }
        }
    }

}
