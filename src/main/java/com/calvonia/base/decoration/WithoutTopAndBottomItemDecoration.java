/*
 * Reserves bottom or right gaps between RecyclerView items and paints dividers into them, with the
 * same offset rules, empty-data check and draw choice as SimpleItemDecoration. onDrawOver runs
 * drawDividersFromFirst when includeFirst is set and drawDividers otherwise. The two classes
 * differ in vertical drawDividersFromFirst, which also leaves out the child whose adapter position
 * equals the BaseQuickAdapter data size minus one.
 */
package com.calvonia.base.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class WithoutTopAndBottomItemDecoration extends RecyclerView.ItemDecoration {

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
     * startInset and endInset indent vertical dividers; the indented ends are painted with
     * backgroundPaint.
     */
    private int startInset;

    private int endInset;

    private int topInset;

    private int bottomInset;

    private boolean hideWhenEmpty;

    /**
     * Boxed flag, unboxed in each comparison; it picks both the position-0 offset and the draw
     * path.
     */
    private Boolean includeFirst = false;


    //配置上下间隙有ItemViewType限制
    private boolean useTypeStyles;
    private DecorationStyle style;
    private ArrayList<Integer> itemViewTypes;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //空数据时不留间距
        if (hideWhenEmpty) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            // Only a BaseQuickAdapter's data is checked; other adapters always get offsets.
            if (adapter instanceof BaseQuickAdapter) {
                List data = ((BaseQuickAdapter) adapter).getData();
                if (data == null || data.isEmpty()) {
                    // An empty list gets zero offsets.
                    super.getItemOffsets(outRect, view, parent, state);
                    return;
                }
            }
        }

        if (orientation == RecyclerView.VERTICAL) {
            int position = parent.getChildAdapterPosition(view);
            // With includeFirst off, adapter position 0 gets no bottom gap.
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
        // Same check as getItemOffsets, so nothing is painted where no room was reserved.
        if (hideWhenEmpty) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter instanceof BaseQuickAdapter) {
                List data = ((BaseQuickAdapter) adapter).getData();
                if (data == null || data.isEmpty()) {
                    return;
                }
            }
        }

        if (includeFirst) {
            drawDividersFromFirst(c, parent, state);
        } else {
            drawDividers(c, parent, state);
        }
    }


    private void drawDividers(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = 0;
        int index = 0;
        float top = 0;
        float bottom = 0;
        float left = 0;
        float right = 0;

        if (orientation == RecyclerView.VERTICAL) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter instanceof BaseQuickAdapter) {
                BaseQuickAdapter quickAdapter = (BaseQuickAdapter) adapter;
                quickAdapter.getHeaderLayoutCount();
                quickAdapter.getFooterLayoutCount();
            }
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

                    // The strip fills the bottom offset reserved below this child.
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
                // manager; their right offsets stay reserved but unpainted.
                if (index == 0 || parent.getLayoutManager() == null || parent.getLayoutManager().getItemCount() - 1 == index) {
                    continue;
                }


                int itemViewType = parent.getAdapter().getItemViewType(index);
                // The strip spans the right offset from the child's right edge, between topInset
                // and height minus bottomInset.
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
     * Vertical lists go over the attached children; with a BaseQuickAdapter they leave the last
     * data index undecorated. Horizontal lists behave like drawDividers, but with no skips.
     */
    private void drawDividersFromFirst(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int childCount = 0;
        int index = 0;
        float top = 0;
        float bottom = 0;
        float left = 0;
        float right = 0;

        if (orientation == RecyclerView.VERTICAL) {
            RecyclerView.Adapter adapter = parent.getAdapter();

            childCount = parent.getChildCount();
            // With any other adapter it stays the attached child count, so the skip below compares
            // an adapter position with childCount minus one.
            int itemCount = childCount;
            if (adapter instanceof BaseQuickAdapter) {
                BaseQuickAdapter quickAdapter = (BaseQuickAdapter) adapter;
                // With a BaseQuickAdapter, the last index is counted from the data items; the loop
                // still goes over the attached children only.
                itemCount = quickAdapter.getData().size();
            }


            int width = parent.getWidth();
            left = startInset;
            right = width - endInset;
            //最后一条不用画分割线
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                index = parent.getChildAdapterPosition(child);


                int itemViewType = parent.getAdapter().getItemViewType(index);

                top = child.getBottom();
                bottom = child.getBottom() + spacing;

                // E.g. with no header and five data items, position 4 gets no strip. Each header
                // shifts adapter positions, so with one header position 4 holds the fourth data
                // item.
                if (index == itemCount - 1) {
                    c.drawRect(0, 0, 0, 0, dividerPaint);
                } else {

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


                int itemViewType = parent.getAdapter().getItemViewType(index);
                // No position checks here, so the first and last adapter items get strips unless
                // the item is the last attached child.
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
