/*
 * Paints a band space pixels high directly above the first attached child, in dividerColor, with
 * the inset ends painted in backgroundColor. getItemOffsets reserves no room, so the band is drawn
 * over whatever lies above that child. Because it uses child index 0, after scrolling the band
 * follows the topmost attached child rather than adapter position 0.
 */
package com.calvonia.base.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 在第一个子项顶部绘制一段间隙
 */
public class HeaderItemDecoration extends RecyclerView.ItemDecoration {
    private DecorationStyle style;
    private Paint headerPaint;
    private Paint sidePaint;

    public HeaderItemDecoration(Context context, @NonNull DecorationStyle style) {
        this.style = style;
        headerPaint = new Paint();
        // Colors are resolved into paints once here, so later color edits on the style do not
        // change what is drawn.
        headerPaint.setColor(context.getResources().getColor(style.dividerColor));
        sidePaint = new Paint();
        sidePaint.setColor(context.getResources().getColor(style.backgroundColor));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Adds no offsets; the band needs room above the first child from padding or another
        // decoration to be seen.
        super.getItemOffsets(outRect, view, parent, state);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int childCount = parent.getChildCount();
        int width = parent.getWidth();
        float left = style.startInset;
        float right = width - style.endInset;

        // With no attached children there is nothing to anchor the band to.
        if (childCount < 1) {
            return;
        }

        View child = parent.getChildAt(0);
        // The band ends at the child's top edge and extends space pixels upward; e.g. a child top
        // of 40 with space 10 gives 30..40.
        float top = child.getTop() - style.space;
        float bottom = child.getTop();
        c.drawRect(left, top, right, bottom,headerPaint);

        //画左右留白部分
        if (style.startInset > 0) {
            c.drawRect(0, top, left, bottom, sidePaint);
        }

        if (style.endInset > 0) {
            c.drawRect(right, top, width, bottom, sidePaint);
        }
    }
}
