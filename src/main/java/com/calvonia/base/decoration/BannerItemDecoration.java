/*
 * Gives every RecyclerView item a fixed 10dp gap on its top edge and paints that gap white between
 * adjacent attached children. The constructor fills a DecorationStyle but keeps only its space as
 * dividerHeight, so the reserved offset and the painted strip share one height.
 */
package com.calvonia.base.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvonia.R;
import com.util.display.ScreenUtil;

public class BannerItemDecoration extends RecyclerView.ItemDecoration {

    private Paint dividerPaint;
    private int dividerHeight;

    public BannerItemDecoration(Context context) {
        DecorationStyle style = new DecorationStyle();
        style.dividerColor = R.color.white;
        style.space = ScreenUtil.dp2px(10.0F);
        style.includeFirst = false;
        style.includeLast = false;

        dividerPaint = new Paint();
        dividerPaint.setColor(context.getResources().getColor(R.color.white));
        dividerHeight = style.space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each item, the first included, gets the gap above it; the left, right and bottom offsets
        // stay zero.
        outRect.set(0, dividerHeight, 0, 0);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int childCount = parent.getChildCount();
        int width = parent.getWidth();

        //最后一条不用画分割线
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            parent.getChildAdapterPosition(child);

            // The strip runs from this child's bottom down by dividerHeight, which is where the
            // next child's top offset lies, across the full parent width.
            float dividerTop = child.getBottom();
            float dividerLeft = 0;
            float dividerBottom = child.getBottom() + dividerHeight;
            float dividerRight = width;
            c.drawRect(dividerLeft, dividerTop, dividerRight, dividerBottom, dividerPaint);
        }
    }
}
