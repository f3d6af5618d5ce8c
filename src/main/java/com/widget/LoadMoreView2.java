package com.widget;

import com.calvonia.uikit.R;
import com.chad.library.adapter.base.loadmore.LoadMoreView;

/**
 * The load-more row of the app's lists: a spinner while the next page loads, a retry text after
 * a failed load and an end text when there is no more data. Type 2 drops the end row, for lists
 * that close with a footer of their own.
 */
public class LoadMoreView2 extends LoadMoreView {

    public static final int TYPE_END_GONE = 2;

    public LoadMoreView2() {
    }

    public LoadMoreView2(int type) {
        setLoadMoreEndGone(type == TYPE_END_GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.uikit_load_more_view;
    }

    @Override
    protected int getLoadingViewId() {
        return R.id.load_more_loading_view;
    }

    @Override
    protected int getLoadFailViewId() {
        return R.id.load_more_load_fail_view;
    }

    @Override
    protected int getLoadEndViewId() {
        return R.id.load_more_load_end_view;
    }
}
