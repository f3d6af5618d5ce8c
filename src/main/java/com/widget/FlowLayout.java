/*
 * FlowLayout: setData builds one TextView tag per word, and the measure and layout passes place
 * those tags. onMeasure and onLayout walk the children with the same row-breaking rule and the
 * same spacing, so they reach the same rows only while both rules stay alike. A change to wrapping
 * in one pass must be made in the other too. spacing is used both between tags in a row and
 * between rows.
 */
package com.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvonia.uikit.R;
import com.util.display.ScreenUtil;

import java.util.List;

/**
 * Lays words out as tags, left to right, starting a new row when the next tag would not fit. Used
 * for the hot search words; a tap on a tag hands its word to the listener.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Receives the tapped word.
     */
    public interface OnItemClickListener {
        void onItemClick(String word);
    }

    /**
     * Pixel gap used both horizontally between tags and vertically between rows.
     */
    private final int spacing = ScreenUtil.dp2px(10.0F);

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the tags with one per word.
     */
    public void setData(List<String> words, OnItemClickListener listener) {
        // Old tags are dropped first, so repeated calls replace the words rather than add to them.
        removeAllViews();
        int padH = ScreenUtil.dp2px(12.0F);
        int padV = ScreenUtil.dp2px(5.0F);
        for (final String word : words) {
            TextView tag = new TextView(getContext());
            tag.setText(word);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tag.setTextColor(ContextCompat.getColor(getContext(), R.color.classroom_second_text_color));
            tag.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.weike_main_background));
            tag.setPadding(padH, padV, padH, padV);
            // Each tag's lambda captures its own word; with a null listener a tap does nothing.
            tag.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onItemClick(word);
                }
            });
            addView(tag);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // measureChild takes this group's padding off the spec, so each tag is measured
            // against the inner width.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            // With maxWidth 300 and spacing 10, tags of width 120, 120 and 100 end at x 130, then
            // 260, and the third would reach 360, so it starts a new row. The x > 0 check puts an
            // over-wide tag alone on its row instead of leaving an empty row first.
            if (!unbounded && x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            x += w + spacing;
            // x - spacing drops the gap added after the last tag, giving the true right edge of
            // the row.
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        // Unbounded width reports the widest row plus padding; any other mode takes the full given
        // width, whatever the content needs.
        int width = unbounded ? widest + getPaddingLeft() + getPaddingRight() : MeasureSpec.getSize(widthMeasureSpec);
        // resolveSize holds the content height within what the height spec allows.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Same break test as in onMeasure, so a tag lands on the row that was counted when the
            // height was measured.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
