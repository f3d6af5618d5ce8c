/*
 * Spaces the items of a grid so that each column gets the same total horizontal room and each row
 * is followed by a gap. getItemOffsets takes the adapter position, optionally drops the first item
 * from the count, derives the column, and splits spacing between the left and right offsets.
 * Adjacent columns' offsets add up to one full spacing. Instances are built only through the
 * static factories.
 */
package com.calvonia.base.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Number of columns; used as the divisor for the column and the left/right split, so it must
     * be above zero.
     */
    private int spanCount;
    private int spacing;
    private boolean skipFirstItem;
    /** 是否在loading中时跳过装饰 */
    private boolean skipWhileLoading;
    /** 是否在第一排设置顶部留白 */
    private boolean includeTop = true;

    /**
     *
     * @param spanCount 一行个数
     * @param spacing item 之间的距离
     * @param skipFirstItem 是否跳过第一个item（其余位置前移一位）
     * @param skipWhileLoading 是否在loading中时跳过装饰
     * @param includeTop 是否在第一排设置顶部留白
     */
    private GridSpacingItemDecoration(int spanCount, int spacing, boolean skipFirstItem, boolean skipWhileLoading, boolean includeTop) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.skipFirstItem = skipFirstItem;
        this.skipWhileLoading = skipWhileLoading;
        this.includeTop = includeTop;
    }

    /**
     * Returns a decoration whose first row gets a spacing-high top gap, with no item skipped and
     * no loading check.
     */
    public static GridSpacingItemDecoration createWithTopEdge(int spanCount, int spacing, boolean skipFirstItem) {
        return new GridSpacingItemDecoration(spanCount, spacing, false, false, true);
    }

    /**
     * Builds a decoration with no top gap on the first row and no loading check.
     */
    public static GridSpacingItemDecoration createWithEdgeFlag(int spanCount, int spacing, boolean skipFirstItem) {
        return createWithEdges(spanCount, spacing, skipFirstItem, false);
    }

    public static GridSpacingItemDecoration createWithEdges(int spanCount, int spacing, boolean skipFirstItem, boolean skipWhileLoading){
        return new GridSpacingItemDecoration(spanCount, spacing, skipFirstItem, skipWhileLoading, false);
    }

    /**
     * Returns the same result as createWithEdgeFlag given the same first three arguments.
     */
    public static GridSpacingItemDecoration createWithEdgesIgnoringFlag(int spanCount, int spacing, boolean skipFirstItem, boolean skipWhileLoading, boolean includeTop){
        return createWithEdges(spanCount, spacing, skipFirstItem, false);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position

        // With skipFirstItem, the first item gets no offsets and the rest are laid out as if it were
        // absent.
        if (skipFirstItem && position == 0) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        RecyclerView.Adapter adapter = parent.getAdapter();
        // Only a BaseQuickAdapter can report loading; with any other adapter this check is passed
        // over and offsets are applied.
        if (skipWhileLoading && adapter != null && adapter instanceof BaseQuickAdapter) {
            BaseQuickAdapter quickAdapter = (BaseQuickAdapter) adapter;
            if (quickAdapter.isLoading()) {
                // While loading, every item gets zero offsets.
                super.getItemOffsets(outRect, view, parent, state);
                return;
            }
        }

        int column;

        if (skipFirstItem) {
            // Shifts the remaining items back by one, so with spanCount 2 adapter position 1 lands
            // in column 0 and position 2 in column 1.
            position--;
        }

        column = position % spanCount; // item column

        if (skipFirstItem) {
            // Integer split of spacing: with spanCount 3 and spacing 30, columns 0, 1 and 2 get
            // left/right of 30/10, 20/20 and 10/30. Each item gets 40, and the gaps between
            // columns are 10+20 and 20+10, so 30 each.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            // Only items in the first row can get a top offset; later rows are separated by the
            // bottom offset of the row above.
            if (position < spanCount) { // top edge
                if (includeTop) {
                    outRect.top = spacing;
                } else {
                    outRect.top = 0;
                }
            }
            // Every row, the last included, gets a full spacing below it.
            outRect.bottom = spacing; // item bottom
        } else {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount) { // top edge
                if (includeTop) {
                    outRect.top = spacing;
                } else {
                    outRect.top = 0;
                }
            }
            outRect.bottom = spacing;
        }
    }

}
