/*
 * LoadMoreFooterView builds its row in code: a 48dp FrameLayout holding three centred TextViews,
 * stacked in the same spot. The base class finds the three parts through the ids returned by the
 * three id getters, so each id passed to part must match its getter. Only the shown part is then
 * visible.
 */
package com.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvonia.uikit.R;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.util.display.ScreenUtil;

/**
 * A text-only load-more row built in code: "loading", "tap to retry" or "no more", one at a time,
 * centred at the foot of the list.
 */
public class LoadMoreFooterView extends LoadMoreView {

    @Override
    public View createView(ViewGroup parent) {
        Context context = parent.getContext();
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ScreenUtil.dp2px(48.0F)));
        row.addView(part(context, R.id.load_more_footer_loading, R.string.uikit_load_more_loading));
        row.addView(part(context, R.id.load_more_footer_fail, R.string.uikit_load_more_fail));
        row.addView(part(context, R.id.load_more_footer_end, R.string.uikit_load_more_end));
        return row;
    }

    /**
     * Makes one centred 13sp label. setTextSize without a unit is in sp.
     */
    private TextView part(Context context, int id, int text) {
        TextView view = new TextView(context);
        view.setId(id);
        view.setText(text);
        view.setTextSize(13);
        view.setTextColor(ContextCompat.getColor(context, R.color.classroom_tips_text_color));
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }

    /**
     * The row is built in createView, not inflated.
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    protected int getLoadingViewId() {
        // Must be the same id given to the loading part in createView.
        return R.id.load_more_footer_loading;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.load_more_footer_fail;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.load_more_footer_end;
    }
}
